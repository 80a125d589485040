// Stand-in for AndroidX activity-compose (launcher holder): only the member the code calls.
package pipeline;

public class Holder {
    public calls.Call call;
}
