/*
 * Book record filled by Gson from JSON field names, with created_on mapped onto createdOn, and
 * made Parcelable so it can travel in an Intent or Bundle.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Book implements Parcelable {

    private String id;

    private String title;

    private String description;

    @SerializedName("created_on")
    private String createdOn;

    /**
     * Gson builds instances through this no-argument constructor and then sets the private fields
     * directly.
     */
    public Book() {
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

    public String getCreatedOn() {
        return createdOn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel holds only values in sequence, so the reading constructor must take these four
        // strings in this same order; a new field has to be added to both.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.createdOn);
    }

    protected Book(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.createdOn = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild a Book, or an array of them, from a Parcel.
     */
    public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel source) {
            return new Book(source);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
