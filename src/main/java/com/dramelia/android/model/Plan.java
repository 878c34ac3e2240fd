/*
 * Plan record whose duration is a count of days kept as text, with a formatter that turns that
 * count into words. It is parcelled as five strings.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Plan implements Parcelable {

    /**
     * String values that a plan's type can be matched against; this class never compares them
     * itself.
     */
    public static final String TYPE_ONE_TIME = "one_time";
    public static final String TYPE_MEMBERSHIP = "membership";
    public static final String TYPE_PERSONAL_TRAINING = "personal_training";

    private String id;

    private String name;

    private String type;

    private String duration;

    private String price;

    public Plan() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDuration() {
        return duration;
    }

    public String getPrice() {
        return price;
    }

    /**
     * The duration, a number of days, in words: whole years or months where it divides evenly,
     * e.g. "30" gives "1 month" and "365" gives "1 year", else days.
     */
    public String getValidityString() {
        // A null duration and a non-numeric one such as "abc" give the same text; surrounding
        // spaces are trimmed first, so " 30 " still reads as 30.
        if (duration == null) return "No validity";
        int days;
        try {
            days = Integer.parseInt(duration.trim());
        } catch (NumberFormatException e) {
            return "No validity";
        }
        // Years are tried before months, so 730 gives "2 years", 60 gives "2 months", 360 gives
        // "12 months" and 45 gives "45 days"; zero and negative counts skip both tests, so 0 gives
        // "0 days".
        if (days > 0 && days % 365 == 0) {
            return plural(days / 365, "year");
        } else if (days > 0 && days % 30 == 0) {
            return plural(days / 30, "month");
        }
        return plural(days, "day");
    }

    private static String plural(int count, String unit) {
        // Only a count of exactly 1 stays singular; 0 and 2 both take the "s".
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: id, name, type, duration, price.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.duration);
        dest.writeString(this.price);
    }

    protected Plan(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.duration = in.readString();
        this.price = in.readString();
    }

    public static final Parcelable.Creator<Plan> CREATOR = new Parcelable.Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel source) {
            return new Plan(source);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };
}
