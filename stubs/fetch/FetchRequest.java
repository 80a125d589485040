// Stand-in for a Kotlin coroutines producer-scope wrapper.
package fetch;

public class FetchRequest implements channels.Request {
    public FetchRequest(channels.Request scope, Object value, int flags) {}
}
