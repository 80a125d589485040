// Stand-in for ML Kit barcode (parcelable WifiInfo value).
package app.core;

import android.os.Parcel;

public class WifiInfo extends parcelable.BaseParcelable {
    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
