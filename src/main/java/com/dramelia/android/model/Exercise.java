/*
 * Exercise entry with an id, a title, a photo reference and a creation time, read by Gson from
 * JSON (created_on maps to createdOn) and parcelled as four strings.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Exercise implements Parcelable {

    private String id;

    private String title;

    private String photo;

    @SerializedName("created_on")
    private String createdOn;

    /**
     * Used by Gson, which fills the private fields after construction.
     */
    public Exercise() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPhoto() {
        return photo;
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
        // The write order here must match the read order in the Parcel constructor: id, title,
        // photo, createdOn.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.photo);
        dest.writeString(this.createdOn);
    }

    protected Exercise(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.photo = in.readString();
        this.createdOn = in.readString();
    }

    /**
     * Android uses this static CREATOR to unparcel Exercise objects and arrays.
     */
    public static final Parcelable.Creator<Exercise> CREATOR = new Parcelable.Creator<Exercise>() {
        @Override
        public Exercise createFromParcel(Parcel source) {
            return new Exercise(source);
        }

        @Override
        public Exercise[] newArray(int size) {
            return new Exercise[size];
        }
    };
}
