/*
 * Notice record with a title, a message, an optional file reference and a creation time, read by
 * Gson (created_on maps to createdOn) and parcelled as five strings.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Notice implements Parcelable {

    private String id;

    private String title;

    private String message;

    private String file;

    @SerializedName("created_on")
    private String createdOn;

    /**
     * Gson creates the object through this constructor and then fills the private fields.
     */
    public Notice() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getFile() {
        return file;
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
        // The sequence id, title, message, file, createdOn must stay identical to the reads in the
        // Parcel constructor, since a Parcel carries no field names.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeString(this.file);
        dest.writeString(this.createdOn);
    }

    protected Notice(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.message = in.readString();
        this.file = in.readString();
        this.createdOn = in.readString();
    }

    /**
     * Static CREATOR that Android needs to rebuild Notice objects from a Parcel.
     */
    public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel source) {
            return new Notice(source);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };
}
