/*
 * Immutable bound value paired with a flag saying whether the value itself is included; the
 * factories fix that flag for callers.
 */
package gs1;

public final class Bound {

    public final boolean inclusive;

    public final int value;

    public Bound(int value, boolean inclusive) {
        this.inclusive = inclusive;
        this.value = value;
    }

    public static Bound exclusive(int value) {
        return new Bound(value, false);
    }

    public static Bound inclusive(int value) {
        return new Bound(value, true);
    }

}
