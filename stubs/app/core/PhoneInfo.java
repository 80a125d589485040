// Stand-in for ML Kit barcode (parcelable PhoneInfo value).
package app.core;

import android.os.Parcel;

public class PhoneInfo extends parcelable.BaseParcelable {
    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
