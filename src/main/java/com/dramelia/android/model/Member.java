/*
 * Models a membership record parsed from JSON through Gson's SerializedName keys: a membership
 * code, the member's own user info, a package and its expiry, and a trainer with a
 * personal-training expiry. The member and the trainer are both User objects, written into and
 * read from a Parcel as nested Parcelables. The fields leave and return in one fixed order, with a
 * User class loader on each nested read.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Member implements Parcelable {

    /**
     * Maps the JSON key membership_code onto this field.
     */
    @SerializedName("membership_code")
    private String membershipCode;

    /**
     * Maps the JSON key info, not user, onto this field.
     */
    @SerializedName("info")
    private User user;

    @SerializedName("package_name")
    private String packageName;

    @SerializedName("package_expires_on")
    private String packageExpiresOn;

    /**
     * Maps the trainer key onto a second User, separate from the member's own info.
     */
    @SerializedName("trainer")
    private User trainer;

    @SerializedName("pt_expires_on")
    private String ptExpiresOn;

    /**
     * Leaves all fields null; Gson or the Parcel constructor supplies the values.
     */
    public Member() {
    }

    public String getMembershipCode() {
        return membershipCode;
    }

    public User getUser() {
        return user;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageExpiresOn() {
        return packageExpiresOn;
    }

    public User getTrainer() {
        return trainer;
    }

    public String getPtExpiresOn() {
        return ptExpiresOn;
    }

    @Override
    public String toString() {
        return "Member{" +
                "membershipCode='" + membershipCode + '\'' +
                ", user=" + user +
                ", packageName='" + packageName + '\'' +
                ", packageExpiresOn='" + packageExpiresOn + '\'' +
                ", trainer=" + trainer +
                ", ptExpiresOn='" + ptExpiresOn + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.membershipCode);
        // Writes the nested User with its class name, so a null user reads back as null.
        dest.writeParcelable(this.user, flags);
        dest.writeString(this.packageName);
        dest.writeString(this.packageExpiresOn);
        dest.writeParcelable(this.trainer, flags);
        dest.writeString(this.ptExpiresOn);
    }

    protected Member(Parcel in) {
        this.membershipCode = in.readString();
        // Uses User's class loader so the nested object can be found when rebuilt in another
        // component.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.packageName = in.readString();
        this.packageExpiresOn = in.readString();
        // Reads the trainer in the fifth slot, after the two package strings, to match the write
        // order.
        this.trainer = in.readParcelable(User.class.getClassLoader());
        this.ptExpiresOn = in.readString();
    }

    /**
     * Lets Android rebuild members, or arrays of them, from a Parcel by calling the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };
}
