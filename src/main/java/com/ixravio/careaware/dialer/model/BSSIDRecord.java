/*
 * Pairs a BSSID string with the time it was recorded and passes both through Android parcels. The
 * public constructors reject null values and use the construction time when no time is given.
 * writeToParcel stores the string, and the Date as a Serializable, inside one Bundle, which the
 * Parcel constructor unpacks through CREATOR.
 */
package com.ixravio.careaware.dialer.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Date;

/**
 * Container for basic BSSID data.
 */
public class BSSIDRecord implements Parcelable {
    public BSSIDRecord(String BSSID) {
        // new Date() captures the current moment, so the record is stamped when it is created.
        this(BSSID, new Date());
    }

    public BSSIDRecord(String BSSID, Date timeStamp) {
        Preconditions.checkNotNull(timeStamp);
        Preconditions.checkNotNull(BSSID);

        changeDate = timeStamp;
        // The parameter named BSSID shadows the key constant of the same name, so this assigns the
        // caller's value, not the key.
        bssid = BSSID;
    }

    protected BSSIDRecord(Parcel in) {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        bssid = bundle.getString(BSSID);
        // Restores the Date written with putSerializable. This path does not apply the null checks
        // of the public constructors.
        changeDate = (Date) bundle.getSerializable(CHANGEDATE);
    }

    private final String bssid;
    private final Date changeDate;

    public Date getChangeDate() {
        return changeDate;
    }

    public String getBSSID() {
        return bssid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(BSSID, bssid);
        bundle.putSerializable(CHANGEDATE, changeDate);
        dest.writeBundle(bundle);
    }

    public static final Creator<BSSIDRecord> CREATOR = new Creator<BSSIDRecord>() {
        @Override
        public BSSIDRecord createFromParcel(Parcel in) {
            return new BSSIDRecord(in);
        }

        @Override
        public BSSIDRecord[] newArray(int size) {
            return new BSSIDRecord[size];
        }
    };

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("ChangeDate", CommonUtils.toISODateString(changeDate))
            .add("BSSID", bssid)
            .toString();
    }

    /**
     * Declared last but static, so the constructors and parcel methods above can use them; they
     * are the Bundle keys shared by the write and read sides.
     */
    private static final String BSSID = "BSSID";
    private static final String CHANGEDATE = "CHANGEDATE";
}
