// Stand-in for ML Kit barcode (parcelable CalendarEventInfo value).
package app.core;

import android.os.Parcel;

public class CalendarEventInfo extends parcelable.BaseParcelable {
    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
