// Stand-in for ML Kit barcode (parcelable DriverLicenseInfo value).
package app.core;

import android.os.Parcel;

public class DriverLicenseInfo extends parcelable.BaseParcelable {
    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
