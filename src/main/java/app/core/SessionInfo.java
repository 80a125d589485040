/*
 * Parcelable holding an account id, a device name and an int version, written as fields 2, 3 and 4
 * inside an object header. The int gets an explicit 4-byte field header, and the string headers
 * come from writeString.
 */
package app.core;

public final class SessionInfo extends parcelable.BaseParcelable {
  public static final android.os.Parcelable.Creator<app.core.SessionInfo> CREATOR;
  public String accountId;
  public String deviceName;
  public int version;

  static {
    CREATOR = new ParcelCreator(6);
  }

  public SessionInfo() {}

  @Override
  public final void writeToParcel(android.os.Parcel parcel, int flags) {
    int header = app.core.ParcelWriter.beginObjectHeader(parcel, 20293);
    app.core.ParcelWriter.writeString(parcel, 2, this.accountId);
    app.core.ParcelWriter.writeString(parcel, 3, this.deviceName);
    app.core.ParcelWriter.writeHeader(parcel, 4, 4);
    parcel.writeInt(this.version);
    app.core.ParcelWriter.endObjectHeader(parcel, header);
  }
}
