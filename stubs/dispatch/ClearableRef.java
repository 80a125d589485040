// Stand-in for a bundled library holder of two clearable references (used by tasks.DispatchRunnable).
package dispatch;

public class ClearableRef {
    public Object first;
    public Object second;
}
