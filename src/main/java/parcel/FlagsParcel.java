/*
 * Parcelable pair of a flag and a code, written as one tagged block. beginHeader opens the block,
 * each field gets an id and a 4-byte size header before its int, and finishHeader closes the block
 * using the start position.
 */
package parcel;

import creators.ParcelCreator;

import android.os.Parcel;
import android.os.Parcelable;

import parcelio.ParcelWriter;

import parcelables.ParcelBase;

public final class FlagsParcel extends ParcelBase {

    public static final Parcelable.Creator<FlagsParcel> CREATOR =
        new ParcelCreator(13);

    public final boolean enabled;

    public final int code;

    public FlagsParcel(int code, boolean enabled) {
        this.enabled = enabled;
        this.code = code;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerStart = ParcelWriter.beginHeader(dest, 20293);
        // Field 1 is enabled, written as 1 or 0, and field 2 is code; this is the reverse of the
        // constructor's argument order.
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(this.enabled ? 1 : 0);
        ParcelWriter.writeHeader(dest, 2, 4);
        dest.writeInt(this.code);
        ParcelWriter.finishHeader(dest, headerStart);
    }

}
