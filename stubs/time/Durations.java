// Stand-in for a bundled library clock constant.
package time;

public class Durations {
    public static Object CLOCK;
}
