/*
 * Describes one colour setting (mode, name, hex, brightness, intensity) that can be passed between
 * components as a Parcelable. writeToParcel and readFromParcel must use the same field order:
 * mode, name, hex, brightness, intensity. If the two orders differ, a read puts values into the
 * wrong fields, or reads a string where an int was written. CREATOR rebuilds objects through the
 * Parcel constructor.
 */
package net.galtevan.bluelight.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 색 Entity 클래스<br><br>
 * Implements Parcelable 를 사용하여 BlueLightColors 객체를 Parcelable 로 전달 할 수 있도록 구현
 */
public class BlueLightColors implements Parcelable {

    private String name;
    private String hex;
    private int brightness;
    private int mode;
    private int intensity;

    public BlueLightColors() {
        super();
    }

    /**
     * Used by CREATOR; the parcel must have been written by writeToParcel so the field order
     * matches.
     */
    public BlueLightColors(final Parcel in) {
        readFromParcel(in);
    }

    /**
     * 객체 초기화
     * @param p
     */
    private void readFromParcel(final Parcel p) {
        this.mode = p.readInt();
        this.name = p.readString();
        this.hex = p.readString();
        this.brightness = p.readInt();
        this.intensity = p.readInt();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBrightness(final int brightness) {
        this.brightness = brightness;
    }

    public void setHex(final String hex) {
        this.hex = hex;
    }

    public String getHex() {
        return hex;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public int getIntensity() {
        return intensity;
    }

    /**
     * 객체 Parcelable 화
     * @param dest
     * @param flags
     */
    public void writeToParcel(final Parcel dest, final int flags) {
        // This order must match readFromParcel exactly; adding a field means adding it at the same
        // position in both methods.
        dest.writeInt(this.getMode());
        dest.writeString(this.getName());
        dest.writeString(this.getHex());
        dest.writeInt(this.getBrightness());
        dest.writeInt(this.getIntensity());
    }

    /**
     * Android finds the creator through this public static field; without it, unparcelling this
     * class fails.
     */
    public static final Parcelable.Creator<BlueLightColors> CREATOR = new Parcelable.Creator<BlueLightColors>() {
        public BlueLightColors createFromParcel(Parcel in) {
            return new BlueLightColors(in);
        }

        public BlueLightColors[] newArray(int size) {
            return new BlueLightColors[size];
        }
    };
}
