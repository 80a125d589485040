/*
 * Parcelable record of one barcode detection. It holds the format, raw and display values, value
 * type, corner points, optional typed payloads such as contact, URL, Wi-Fi, geo or license data,
 * raw bytes, an inverted flag and a zoom ratio. writeToParcel writes these as numbered fields
 * between a begin and an end object header, and CREATOR is the Parcelable.Creator that Android
 * uses to read them back.
 */
package app.core;

public final class DetectedBarcode extends parcelable.BaseParcelable {
  public static final android.os.Parcelable.Creator<app.core.DetectedBarcode> CREATOR;
  public app.core.PhoneInfo phone;
  public app.core.UrlInfo url;
  public app.core.WifiInfo wifi;
  public app.core.DriverLicenseInfo driverLicense;
  public byte[] rawBytes;
  public boolean inverted;
  public int format;
  public String rawValue;
  public String displayValue;
  public int valueType;
  public android.graphics.Point[] cornerPoints;
  public double zoomRatio;
  public app.core.GeoPointInfo geoPoint;
  public app.core.CalendarEventInfo calendarEvent;
  public app.core.ContactInfo contactInfo;
  public app.core.SessionInfo sessionInfo;
  public app.core.EmailInfo email;

  static {
    CREATOR = new ParcelCreator(10);
  }

  public DetectedBarcode() {}

  @Override
  public final void writeToParcel(android.os.Parcel parcel, int flags) {
    // The returned value is handed to endObjectHeader after the last field, which closes the
    // object opened here.
    int header = app.core.ParcelWriter.beginObjectHeader(parcel, 20293);
    // A primitive field gets an explicit header made of its field id and byte size, 4 for int and
    // 8 for double, before the raw value. The object and array fields get their headers from the
    // writer helpers.
    app.core.ParcelWriter.writeHeader(parcel, 2, 4);
    parcel.writeInt(this.format);
    app.core.ParcelWriter.writeString(parcel, 3, this.rawValue);
    app.core.ParcelWriter.writeString(parcel, 4, this.displayValue);
    app.core.ParcelWriter.writeHeader(parcel, 5, 4);
    parcel.writeInt(this.valueType);
    // Field ids 2 through 18 define the layout. Renumbering them or changing a field's type makes
    // the parcel unreadable to any reader that expects this layout.
    app.core.ParcelWriter.writeTypedArray(parcel, 6, this.cornerPoints, flags);
    app.core.ParcelWriter.writeParcelable(parcel, 7, this.geoPoint, flags);
    app.core.ParcelWriter.writeParcelable(parcel, 8, this.calendarEvent, flags);
    app.core.ParcelWriter.writeParcelable(parcel, 9, this.contactInfo, flags);
    app.core.ParcelWriter.writeParcelable(parcel, 10, this.sessionInfo, flags);
    app.core.ParcelWriter.writeParcelable(parcel, 11, this.email, flags);
    app.core.ParcelWriter.writeParcelable(parcel, 12, this.phone, flags);
    app.core.ParcelWriter.writeParcelable(parcel, 13, this.url, flags);
    app.core.ParcelWriter.writeParcelable(parcel, 14, this.wifi, flags);
    app.core.ParcelWriter.writeParcelable(parcel, 15, this.driverLicense, flags);
    app.core.ParcelWriter.writeByteArray(parcel, 16, this.rawBytes);
    app.core.ParcelWriter.writeHeader(parcel, 17, 4);
    // The boolean is stored as the int 1 or 0.
    parcel.writeInt(this.inverted ? 1 : 0);
    app.core.ParcelWriter.writeHeader(parcel, 18, 8);
    parcel.writeDouble(this.zoomRatio);
    app.core.ParcelWriter.endObjectHeader(parcel, header);
  }
}
