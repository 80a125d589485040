/*
 * Immutable record of a version code, package name and package key, which serializes to JSON under
 * the short keys "v", "pn" and "pk".
 */
package app.payment;

import org.json.JSONException;
import org.json.JSONObject;

import errors.ErrorReporter;

public final class PaymentInfo {

    public final int versionCode;
    public final String packageKey;
    public final String packageName;

    public PaymentInfo(int v, String pn, String pk) {
        this.packageName = pn;
        this.versionCode = v;
        this.packageKey = pk;
    }

    @Override
    public final String toString() {
        // Produces "null" when toJson returns null.
        return String.valueOf(toJson(this));
    }

    public static JSONObject toJson(PaymentInfo info) {
        // A null info yields null rather than an exception, and so does a JSON failure after it
        // has been reported.
        if (info == null) return null;
        try {
            return new JSONObject()
                    .put("pn", info.packageName)
                    .put("v", info.versionCode)
                    .put("pk", info.packageKey);
        } catch (JSONException e) {
            ErrorReporter.report(e);
            return null;
        }
    }
}
