// Stand-in for ML Kit barcode (parcelable GeoPointInfo value).
package app.core;

import android.os.Parcel;

public class GeoPointInfo extends parcelable.BaseParcelable {
    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
