/*
 * Parcelable wrapper around one PendingIntent, written as a tagged block whose only field, id 1,
 * is the intent passed through writeParcelable with the caller's flags.
 */
package parcel;

import creators.ParcelCreator;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import parcelio.ParcelWriter;

import parcelables.ParcelBase;

public final class PendingIntentParcel extends ParcelBase {

    public static final Parcelable.Creator<PendingIntentParcel> CREATOR =
        new ParcelCreator(14);

    public final PendingIntent pendingIntent;

    public PendingIntentParcel(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // beginHeader and finishHeader bracket the single field, tied together by the returned
        // start position.
        int headerStart = ParcelWriter.beginHeader(dest, 20293);
        ParcelWriter.writeParcelable(dest, 1, this.pendingIntent, flags);
        ParcelWriter.finishHeader(dest, headerStart);
    }
}
