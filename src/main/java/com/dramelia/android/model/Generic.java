/*
 * Holds the data for one generic display item: two left text lines, two right text lines, an image
 * string or an icon, rounding and placeholder settings, and an attached object or JSON string.
 * Convenience constructors fill the unused slots with null and call one of two full constructors,
 * one taking an image string and one taking an icon. Only the String, boolean and int fields
 * travel through a Parcel; the icon and the attached object are not written, so a copy rebuilt
 * from a Parcel has both null.
 */
package com.dramelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dramelia.android.R;
import com.mikepenz.iconics.typeface.IIcon;

public class Generic implements Parcelable {
    private String id;
    private String leftLine1;
    private String leftLine2;
    private String rightLine1;
    private String rightLine2;
    private String image;
    private IIcon icon;

    /**
     * Starts true for every instance; the Parcel constructor then replaces it with the value that
     * was written.
     */
    private boolean isRoundedImage = true;
    /**
     * Defaults to the user drawable resource; the Parcel constructor replaces it with the written
     * resource id.
     */
    private int placeholderDrawable = R.drawable.ic_user;
    private Object object;
    private String json;

    /**
     * Reads in the same order writeToParcel writes, and never touches icon or object, so both stay
     * null after a round trip.
     */
    protected Generic(Parcel in) {
        this.id = in.readString();
        this.leftLine1 = in.readString();
        this.leftLine2 = in.readString();
        this.rightLine1 = in.readString();
        this.rightLine2 = in.readString();
        this.image = in.readString();
        // The boolean travels as one byte, and any non-zero byte reads back as true.
        this.isRoundedImage = in.readByte() != 0;
        this.placeholderDrawable = in.readInt();
        this.json = in.readString();
    }

    public Generic(String leftLine1, String leftLine2, String rightLine1, String rightLine2, String image) {
        // Calls the image form of the full constructor with a null id, so this item has no id
        // unless setId is called later.
        this(null, leftLine1, leftLine2, rightLine1, rightLine2, image);
    }

    public Generic(String id, String leftLine1, IIcon icon) {
        // A literal null as the third argument fits both this overload and the String one, so the
        // call will not compile without a cast to IIcon or String.
        this (id, leftLine1, null, null, null, icon);
    }

    public Generic(String id, String leftLine1, String image) {
        // Leaves the second left line and both right lines null, and uses the third argument as
        // the image.
        this (id, leftLine1, null, null, null, image);
    }

    /**
     * Sets the icon and leaves image null.
     */
    public Generic(String id, String leftLine1, String leftLine2, String rightLine1, String rightLine2, IIcon icon) {
        this.id = id;
        this.leftLine1 = leftLine1;
        this.leftLine2 = leftLine2;
        this.rightLine1 = rightLine1;
        this.rightLine2 = rightLine2;
        this.icon = icon;
    }

    /**
     * Sets the image and leaves icon null.
     */
    public Generic(String id, String leftLine1, String leftLine2, String rightLine1, String rightLine2, String image) {
        this.id = id;
        this.leftLine1 = leftLine1;
        this.leftLine2 = leftLine2;
        this.rightLine1 = rightLine1;
        this.rightLine2 = rightLine2;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLeftLine1() {
        return leftLine1;
    }

    public void setLeftLine1(String leftLine1) {
        this.leftLine1 = leftLine1;
    }

    public String getLeftLine2() {
        return leftLine2;
    }

    public void setLeftLine2(String leftLine2) {
        this.leftLine2 = leftLine2;
    }

    public String getRightLine1() {
        return rightLine1;
    }

    public void setRightLine1(String rightLine1) {
        this.rightLine1 = rightLine1;
    }

    public String getRightLine2() {
        return rightLine2;
    }

    public void setRightLine2(String rightLine2) {
        this.rightLine2 = rightLine2;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public IIcon getIcon() {
        return icon;
    }

    public void setIcon(IIcon icon) {
        this.icon = icon;
    }

    public boolean isRoundedImage() {
        return isRoundedImage;
    }

    public void setRoundedImage(boolean roundedImage) {
        isRoundedImage = roundedImage;
    }

    public int getPlaceholderDrawable() {
        return placeholderDrawable;
    }

    public void setPlaceholderDrawable(int placeholderDrawable) {
        this.placeholderDrawable = placeholderDrawable;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format; changing it means changing the Parcel constructor's
        // reads in step.
        dest.writeString(this.id);
        dest.writeString(this.leftLine1);
        dest.writeString(this.leftLine2);
        dest.writeString(this.rightLine1);
        dest.writeString(this.rightLine2);
        dest.writeString(this.image);
        // Encodes the boolean as byte 1 for true and 0 for false.
        dest.writeByte(this.isRoundedImage ? (byte) 1 : (byte) 0);
        dest.writeInt(this.placeholderDrawable);
        dest.writeString(this.json);
    }

    /**
     * Lets Android rebuild items, or arrays of them, from a Parcel by calling the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Generic> CREATOR = new Parcelable.Creator<Generic>() {
        @Override
        public Generic createFromParcel(Parcel source) {
            return new Generic(source);
        }

        @Override
        public Generic[] newArray(int size) {
            return new Generic[size];
        }
    };
}
