/*
 * Parcelable index and flag written as one tagged block. Field 1 carries index as an int and field
 * 2 carries enabled as 1 or 0, each preceded by a header with a 4-byte size.
 */
package parcel;

import creators.ParcelCreator;

import android.os.Parcel;
import android.os.Parcelable;

import parcelio.ParcelWriter;

import parcelables.ParcelBase;

public final class IndexedFlagParcel extends ParcelBase {

    public static final Parcelable.Creator<IndexedFlagParcel> CREATOR =
        new ParcelCreator(15);

    public final int index;

    public final boolean enabled;

    public IndexedFlagParcel(int index, boolean enabled) {
        this.index = index;
        this.enabled = enabled;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The start position returned here must be handed to finishHeader to close the block.
        int headerStart = ParcelWriter.beginHeader(dest, 20293);
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(this.index);
        ParcelWriter.writeHeader(dest, 2, 4);
        dest.writeInt(this.enabled ? 1 : 0);
        ParcelWriter.finishHeader(dest, headerStart);
    }

}
