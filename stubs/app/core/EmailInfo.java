// Stand-in for ML Kit barcode (parcelable EmailInfo value).
package app.core;

import android.os.Parcel;

public class EmailInfo extends parcelable.BaseParcelable {
    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
