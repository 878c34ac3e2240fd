/*
 * Weight entry read by Gson from JSON (created_on maps to createdOn) and parcelled as three
 * strings.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Health implements Parcelable {

    private String id;

    private String weight;

    @SerializedName("created_on")
    private String createdOn;

    /**
     * Lets Gson create an empty instance before it sets the fields.
     */
    public Health() {
    }

    public String getId() {
        return id;
    }

    public String getWeight() {
        return weight;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    /**
     * Appends the unit to the stored text unchanged, so "70" shows as "70 kg".
     */
    public String getWeightWithUnit() {
        return weight + " kg";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three strings go out in the order the Parcel constructor reads them back; changing
        // one side alone would shift every value.
        dest.writeString(this.id);
        dest.writeString(this.weight);
        dest.writeString(this.createdOn);
    }

    protected Health(Parcel in) {
        this.id = in.readString();
        this.weight = in.readString();
        this.createdOn = in.readString();
    }

    public static final Parcelable.Creator<Health> CREATOR = new Parcelable.Creator<Health>() {
        @Override
        public Health createFromParcel(Parcel source) {
            return new Health(source);
        }

        @Override
        public Health[] newArray(int size) {
            return new Health[size];
        }
    };
}
