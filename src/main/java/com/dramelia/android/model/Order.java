/*
 * Order record whose price, total and payment mode are all kept as text exactly as received. It is
 * filled by Gson (created_on maps to createdOn) and parcelled as six strings.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Order implements Parcelable {

    private String id;

    private String name;

    /**
     * Price and total are independent strings; nothing here computes one from the other.
     */
    private String price;

    private String total;

    private String mode;

    @SerializedName("created_on")
    private String createdOn;

    /**
     * Gson's entry point for building an Order before it sets the fields.
     */
    public Order() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getTotal() {
        return total;
    }

    public String getMode() {
        return mode;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Six strings in a fixed order that the Parcel constructor mirrors; adding or reordering a
        // field means changing both.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.price);
        dest.writeString(this.total);
        dest.writeString(this.mode);
        dest.writeString(this.createdOn);
    }

    protected Order(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.price = in.readString();
        this.total = in.readString();
        this.mode = in.readString();
        this.createdOn = in.readString();
    }

    /**
     * The static CREATOR that Android uses to recreate Orders from a Parcel.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
