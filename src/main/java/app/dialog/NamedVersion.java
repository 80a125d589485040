/*
 * Parcelable value that pairs a name with a version, where a versionCode of -1 means "use the int
 * fallbackVersion instead". Equality, hashing, the string form and the parcel all use the
 * effective version from getVersionCode, not the raw fields. So two instances with different raw
 * fields can still compare equal. Reading back from a parcel is handed to ParcelCreator(14).
 */
package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import parcel.ParcelableBase;
import safeparcel.SafeParcelWriter;
import creator.ParcelCreator;
import objects.ToStringHelper;

public final class NamedVersion extends ParcelableBase {
    public final String name;
    public final int fallbackVersion;
    public final long versionCode;
    public static final Parcelable.Creator<NamedVersion> CREATOR = new ParcelCreator(14);

    /**
     * Passes -1 as fallbackVersion, so if versionCode is also -1 the effective version is -1.
     */
    public NamedVersion(long versionCode, String name) {
        this(-1, versionCode, name);
    }

    public NamedVersion(int fallbackVersion, long versionCode, String name) {
        this.name = name;
        this.fallbackVersion = fallbackVersion;
        this.versionCode = versionCode;
    }

    public final long getVersionCode() {
        // Example: versionCode -1 with fallback 5 gives 5; versionCode 7 gives 7 whatever the
        // fallback is.
        return this.versionCode == -1L ? (long)this.fallbackVersion : this.versionCode;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof NamedVersion)) {
            return false;
        } else {
            NamedVersion version = (NamedVersion)other;
            // Names match when both are null or both are equal strings; a null name never matches
            // a non-null one.
            return (this.name != null && this.name.equals(version.name) || this.name == null && version.name == null) && this.getVersionCode() == version.getVersionCode();
        }
    }

    @Override
    public final int hashCode() {
        // Hashes the effective version rather than versionCode, which keeps it consistent with
        // equals.
        return Arrays.hashCode(new Object[]{this.name, this.getVersionCode()});
    }

    @Override
    public final String toString() {
        ToStringHelper helper = new ToStringHelper(this);
        helper.add("name", this.name);
        helper.add("version", this.getVersionCode());
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeString(parcel, 1, this.name);
        SafeParcelWriter.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(this.fallbackVersion);
        // Field 3 holds the effective version, so a -1 versionCode is written as the fallback
        // value; the headers declare 4 bytes for the int and 8 for the long.
        long version = this.getVersionCode();
        SafeParcelWriter.writeFieldHeader(parcel, 3, 8);
        parcel.writeLong(version);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
