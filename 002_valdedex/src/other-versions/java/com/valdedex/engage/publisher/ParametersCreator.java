/*
 * Rebuilds Parameters objects from a Parcel through their Parcel constructor, and allocates typed
 * arrays for Android's Parcelable framework.
 */
package com.valdedex.engage.publisher;

import android.os.Parcel;
import android.os.Parcelable;

final class ParametersCreator implements Parcelable.Creator<Parameters> {

    @Override
    public Parameters createFromParcel(Parcel in) {
        return new Parameters(in);
    }

    @Override
    public Parameters[] newArray(int size) {
        return new Parameters[size];
    }
}
