// Stand-in for AndroidX activity (ActivityResultRegistry): only the member the code calls.
package sources;

public class Source {
    public calls.Call register(String key, factories.Factory contract, Object callback) { return null; }
}
