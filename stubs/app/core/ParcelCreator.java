// Stand-in for ML Kit SafeParcel (merged Parcelable.Creator): only the constructor the code calls.
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelCreator implements Parcelable.Creator {
    public ParcelCreator(int kind) {}

    @Override
    public Object createFromParcel(Parcel in) { return null; }

    @Override
    public Object[] newArray(int size) { return null; }
}
