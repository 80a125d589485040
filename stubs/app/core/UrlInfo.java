// Stand-in for ML Kit barcode (parcelable UrlInfo value).
package app.core;

import android.os.Parcel;

public class UrlInfo extends parcelable.BaseParcelable {
    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
