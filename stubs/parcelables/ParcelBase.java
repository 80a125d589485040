// Stand-in for Play Services AbstractSafeParcelable.
package parcelables;

import android.os.Parcelable;

public abstract class ParcelBase implements Parcelable {
    @Override
    public int describeContents() { return 0; }
}
