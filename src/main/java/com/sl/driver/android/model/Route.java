/*
 * A bus route with its fares, bus details, a pass value and a list of stops, filled from JSON by
 * Gson and passed between Android components as a Parcelable. The Gson annotations map each field
 * to its JSON key, and the getters and setters give plain access to the fields. writeToParcel and
 * the Parcel constructor are a matched pair: the constructor must read the fields in the same
 * order writeToParcel writes them. CREATOR is the entry point Android uses to rebuild a Route from
 * a parcel.
 */
package com.sl.driver.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Route implements Parcelable {

    @SerializedName("sl_route_id")
    @Expose
    private String slRouteId;
    @SerializedName("sl_route_base_fare")
    @Expose
    private String slRouteBaseFare;
    @SerializedName("sl_route_conv_fee")
    @Expose
    private String slRouteConvFee;
    @SerializedName("sl_route_gst")
    @Expose
    private String slRouteGst;
    @SerializedName("sl_route_discount")
    @Expose
    private String slRouteDiscount;
    @SerializedName("bus_id")
    @Expose
    private String busId;
    @SerializedName("bus_reg_no")
    @Expose
    private String busRegNo;
    @SerializedName("bus_model_no")
    @Expose
    private String busModelNo;
    @SerializedName("bus_seating")
    @Expose
    private String busSeating;
    /**
     * Typed as Object, so Gson fills it with whatever JSON shape arrives: a map for a JSON object,
     * a Double for a number, a String for text. writeToParcel then relies on Parcel.writeValue
     * accepting that runtime type.
     */
    @SerializedName("pass")
    @Expose
    private Object pass;
    /**
     * Stays null when the JSON has no sl_stops key, and the parcel code keeps a null list apart
     * from an empty one.
     */
    @SerializedName("sl_stops")
    @Expose
    private List<SlStop> slStops = null;

    public String getSlRouteId() {
        return slRouteId;
    }

    public void setSlRouteId(String slRouteId) {
        this.slRouteId = slRouteId;
    }

    public String getSlRouteBaseFare() {
        return slRouteBaseFare;
    }

    public void setSlRouteBaseFare(String slRouteBaseFare) {
        this.slRouteBaseFare = slRouteBaseFare;
    }

    public String getSlRouteConvFee() {
        return slRouteConvFee;
    }

    public void setSlRouteConvFee(String slRouteConvFee) {
        this.slRouteConvFee = slRouteConvFee;
    }

    public String getSlRouteGst() {
        return slRouteGst;
    }

    public void setSlRouteGst(String slRouteGst) {
        this.slRouteGst = slRouteGst;
    }

    public String getSlRouteDiscount() {
        return slRouteDiscount;
    }

    public void setSlRouteDiscount(String slRouteDiscount) {
        this.slRouteDiscount = slRouteDiscount;
    }

    public String getBusId() {
        return busId;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    public String getBusRegNo() {
        return busRegNo;
    }

    public void setBusRegNo(String busRegNo) {
        this.busRegNo = busRegNo;
    }

    public String getBusModelNo() {
        return busModelNo;
    }

    public void setBusModelNo(String busModelNo) {
        this.busModelNo = busModelNo;
    }

    public String getBusSeating() {
        return busSeating;
    }

    public void setBusSeating(String busSeating) {
        this.busSeating = busSeating;
    }

    public Object getPass() {
        return pass;
    }

    public void setPass(Object pass) {
        this.pass = pass;
    }

    public List<SlStop> getSlStops() {
        return slStops;
    }

    public void setSlStops(List<SlStop> slStops) {
        this.slStops = slStops;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field on only one side shifts every later read and corrupts the rest of the object.
     */
    protected Route(Parcel in) {
        slRouteId = in.readString();
        slRouteBaseFare = in.readString();
        slRouteConvFee = in.readString();
        slRouteGst = in.readString();
        slRouteDiscount = in.readString();
        busId = in.readString();
        busRegNo = in.readString();
        busModelNo = in.readString();
        busSeating = in.readString();
        // Counterpart of writeValue, which tags the value with its type so that readValue can
        // rebuild it here.
        pass = in.readValue(Object.class.getClassLoader());
        // The flag byte says whether a list follows. With 0x01 the stops are rebuilt using
        // SlStop's class loader; any other byte restores null. So a route written with no stops
        // list reads back as null, not as an empty list.
        if (in.readByte() == 0x01) {
            slStops = new ArrayList<SlStop>();
            in.readList(slStops, SlStop.class.getClassLoader());
        } else {
            slStops = null;
        }
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slRouteId);
        dest.writeString(slRouteBaseFare);
        dest.writeString(slRouteConvFee);
        dest.writeString(slRouteGst);
        dest.writeString(slRouteDiscount);
        dest.writeString(busId);
        dest.writeString(busRegNo);
        dest.writeString(busModelNo);
        dest.writeString(busSeating);
        dest.writeValue(pass);
        // Writes 0x00 alone for a null list, or 0x01 followed by the list, to match the flag check
        // in the Parcel constructor. An empty list is written as 0x01 plus a zero-length list.
        if (slStops == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(slStops);
        }
    }

    /**
     * Android finds this field by its exact name, CREATOR, to rebuild Route objects. That is why
     * it must stay public and static, and why it is marked unused even though it is used.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
}
