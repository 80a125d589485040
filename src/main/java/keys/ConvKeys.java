package keys;

/** Per-account folder names, e.g. userPath(7, "chat-plain/u") gives "chat-plain/u7". */
public final class ConvKeys {
    private ConvKeys() {}

    public static String userPath(long userId, String prefix) {
        return prefix + userId;
    }

    // Stand-in members for the bundled library's type-key registry (app.core registrars); plain bodies.
    public static Object bind(Class<?> type, Object value) { return null; }

    public static Object withSlot(Object key, int slot) { return null; }

    public static void register(Object key) {}
}
