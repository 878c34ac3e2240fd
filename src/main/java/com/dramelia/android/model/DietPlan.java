/*
 * Carries one diet plan with a title, a calorie count, body text, a photo reference and two
 * timestamp strings, all exposed through getters only. Its Android Parcelable support flattens the
 * seven fields into a Parcel in a fixed order and rebuilds them in that same order.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No setters exist, so from outside the class a plan's fields are read-only once it is built.
 */
public class DietPlan implements Parcelable {

    private String id;

    private String title;

    private int calories;

    private String content;

    private String photo;

    private String createdOn;

    private String updatedOn;

    /**
     * Leaves every String field null and calories at 0.
     */
    public DietPlan() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCalories() {
        return calories;
    }

    public String getContent() {
        return content;
    }

    public String getPhoto() {
        return photo;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    @Override
    public String toString() {
        // Wraps calories in quotes like the String fields, so a plan of 450 kcal prints as
        // calories='450'.
        return "DietPlan{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", calories='" + calories + '\'' +
                ", content='" + content + '\'' +
                ", photo='" + photo + '\'' +
                ", createdOn='" + createdOn + '\'' +
                ", updatedOn='" + updatedOn + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format; the Parcel constructor must read the same types
        // in the same sequence, or later fields take the wrong values.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeInt(this.calories);
        dest.writeString(this.content);
        dest.writeString(this.photo);
        dest.writeString(this.createdOn);
        dest.writeString(this.updatedOn);
    }

    /**
     * Reads fields back in the exact order writeToParcel wrote them.
     */
    protected DietPlan(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.calories = in.readInt();
        this.content = in.readString();
        this.photo = in.readString();
        this.createdOn = in.readString();
        this.updatedOn = in.readString();
    }

    /**
     * Lets Android rebuild plans, or arrays of them, from a Parcel by calling the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<DietPlan> CREATOR = new Parcelable.Creator<DietPlan>() {
        @Override
        public DietPlan createFromParcel(Parcel source) {
            return new DietPlan(source);
        }

        @Override
        public DietPlan[] newArray(int size) {
            return new DietPlan[size];
        }
    };
}
