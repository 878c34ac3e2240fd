/*
 * User profile read by Gson from JSON, with first_name and last_name mapped to the camel-case
 * fields, and carried through Parcels as eleven strings. Besides plain getters it derives display
 * text: a joined name, a gender-and-age line computed from dob against today's date, and a photo
 * address built through RESTClient.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dramelia.android.helper.RESTClient;
import com.dramelia.android.helper.Utils;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class User implements Parcelable {

    private String id;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    private String mobile;

    private String address;

    private String dob;

    private String gender;

    private String height;

    private String weight;

    private String photo;

    private String role;

    public User() {
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAddress() {
        return address;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    public String getPhoto() {
        return photo;
    }

    public String getRole() {
        return role;
    }

    public String getFullName() {
        // A missing part becomes empty and trim drops the leftover space, so a first name alone
        // gives no trailing blank, and two missing parts give "".
        String fullName = (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
        return fullName.trim();
    }

    /**
     * Gender followed by the whole years since dob, e.g. "Male, 24 years". Either part is left
     * out when it is missing or dob does not parse.
     */
    public String getGenderAndAge() {
        String genderAndAge = Utils.capitalize(gender);
        if (dob == null) return genderAndAge;
        try {
            Calendar born = Calendar.getInstance();
            // Locale.ENGLISH keeps the parse independent of the device locale; a dob that fails to
            // parse throws ParseException, and the age is left out.
            born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(dob));
            Calendar now = Calendar.getInstance();
            // The year difference comes first, then one is taken off when today's day of the year
            // is earlier than the birth day of the year, meaning this year's birthday has not come
            // yet.
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            // The comma appears only when gender text came first; an age of 1 is singular and
            // every other value, 0 included, reads "years".
            genderAndAge += (genderAndAge.isEmpty() ? "" : ", ") + age + (age == 1 ? " year" : " years");
        } catch (ParseException e) {
            Utils.logger("dob parse problem");
        }
        return genderAndAge;
    }

    /**
     * "" without a photo, so callers can test isEmpty() before loading or opening it.
     */
    public String getPhotoWithUrl() {
        if (photo == null || photo.isEmpty()) {
            return "";
        }
        // A non-empty photo value is handed to RESTClient.getUploadPath, and its result is
        // returned as it is.
        return RESTClient.getUploadPath(photo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Eleven strings in the order the Parcel constructor reads them; derived values such as
        // the full name are not stored.
        dest.writeString(this.id);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.mobile);
        dest.writeString(this.address);
        dest.writeString(this.dob);
        dest.writeString(this.gender);
        dest.writeString(this.height);
        dest.writeString(this.weight);
        dest.writeString(this.photo);
        dest.writeString(this.role);
    }

    protected User(Parcel in) {
        this.id = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.mobile = in.readString();
        this.address = in.readString();
        this.dob = in.readString();
        this.gender = in.readString();
        this.height = in.readString();
        this.weight = in.readString();
        this.photo = in.readString();
        this.role = in.readString();
    }

    /**
     * Android rebuilds User objects through this static CREATOR.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
