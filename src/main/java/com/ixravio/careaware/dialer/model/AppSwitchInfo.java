/*
 * Holds an app-switch application name and context string as an immutable value that can be passed
 * between Android components as a Parcelable. writeToParcel wraps both strings in one Bundle under
 * fixed keys, and the private Parcel constructor, reached through CREATOR, reads that Bundle back,
 * so the key constants tie the two sides together. equals and hashCode compare both fields, and
 * either field may be null because the constructor does not check.
 */
package com.ixravio.careaware.dialer.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class AppSwitchInfo implements Parcelable {

    /**
     * The write and read sides must use these same keys. If one is renamed without the other,
     * getString finds no entry and the restored field is null.
     */
    private static final String APP_SWITCH_APP_NAME = "APP_SWITCH_APP_NAME";
    private static final String APP_SWITCH_CONTEXT = "APP_SWITCH_CONTEXT";

    private final String appSwitchAppName;
    private final String appSwitchContext;

    public AppSwitchInfo(String appSwitchAppName, String appSwitchContext) {
        this.appSwitchAppName = appSwitchAppName;
        this.appSwitchContext = appSwitchContext;
    }

    public String getAppSwitchAppName() {
        return appSwitchAppName;
    }

    public String getAppSwitchContext() {
        return appSwitchContext;
    }

    @Override
    public int describeContents() {
        // 0 because the parcelled data is only strings and holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(APP_SWITCH_APP_NAME, appSwitchAppName);
        bundle.putString(APP_SWITCH_CONTEXT, appSwitchContext);
        dest.writeBundle(bundle);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("AppSwitchAppName", appSwitchAppName)
            .add("AppSwitchContext", appSwitchContext)
            .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain AppSwitchInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AppSwitchInfo that = (AppSwitchInfo) o;
        return Objects.equals(appSwitchAppName, that.appSwitchAppName) &&
            Objects.equals(appSwitchContext, that.appSwitchContext);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects hash alike.
        return Objects.hash(appSwitchAppName, appSwitchContext);
    }

    private AppSwitchInfo (Parcel in) {
        // Reads the single Bundle written by writeToParcel, using this class's loader. The fields
        // are assigned here, in a constructor, so they can stay final.
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        this.appSwitchAppName = bundle.getString(APP_SWITCH_APP_NAME);
        this.appSwitchContext = bundle.getString(APP_SWITCH_CONTEXT);
    }

    public static final Creator<AppSwitchInfo> CREATOR = new Creator<AppSwitchInfo>() {
        @Override
        public AppSwitchInfo createFromParcel(Parcel in) {
            return new AppSwitchInfo(in);
        }

        @Override
        public AppSwitchInfo[] newArray(int size) {
            return new AppSwitchInfo[size];
        }
    };
}
