/*
 * Page record with text fields and a numeric amount, filled by Gson (created_on maps to createdOn)
 * and parcelled with the amount in its fixed position among the strings.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Page implements Parcelable {

    private String id;

    private String title;

    private String description;

    /**
     * A primitive, so when the key is absent from the JSON it stays at 0.0, never null.
     */
    private double amount;

    @SerializedName("created_on")
    private String createdOn;

    public Page() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public double getAmount() {
        return amount;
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
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        // writeDouble sits between the third and fourth strings, and readDouble must sit at that
        // same position in the Parcel constructor, or every later value is misread.
        dest.writeDouble(this.amount);
        dest.writeString(this.createdOn);
    }

    protected Page(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.amount = in.readDouble();
        this.createdOn = in.readString();
    }

    /**
     * Android rebuilds Page objects through this static CREATOR.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel source) {
            return new Page(source);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
