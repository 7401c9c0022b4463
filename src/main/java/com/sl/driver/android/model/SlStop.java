/*
 * A stop with its name, arrival time and pax, all kept as strings. Gson reads it from JSON, and as
 * a Parcelable it can be passed between Android components.
 */
package com.sl.driver.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SlStop implements Parcelable {

    @SerializedName("stop_name")
    @Expose
    private String stopName;
    @SerializedName("arr_time")
    @Expose
    private String arrTime;
    @SerializedName("pax")
    @Expose
    private String pax;

    public String getStopName() {
        return stopName;
    }

    public String getArrTime() {
        return arrTime;
    }

    public String getPax() {
        return pax;
    }

    /**
     * Reads the three strings in the order writeToParcel writes them; reordering either side mixes
     * up the fields.
     */
    protected SlStop(Parcel in) {
        stopName = in.readString();
        arrTime = in.readString();
        pax = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stopName);
        dest.writeString(arrTime);
        dest.writeString(pax);
    }

    /**
     * Android finds this field by the exact name CREATOR when it unparcels a SlStop.
     */
    public static final Parcelable.Creator<SlStop> CREATOR = new Parcelable.Creator<SlStop>() {
        @Override
        public SlStop createFromParcel(Parcel in) {
            return new SlStop(in);
        }

        @Override
        public SlStop[] newArray(int size) {
            return new SlStop[size];
        }
    };
}
