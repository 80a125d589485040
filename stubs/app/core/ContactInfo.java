// Stand-in for ML Kit barcode (parcelable ContactInfo value).
package app.core;

import android.os.Parcel;

public class ContactInfo extends parcelable.BaseParcelable {
    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
