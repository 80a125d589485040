package util;

/** Builds local_kv keys from an id, e.g. key(7, "conv:", ":max_server_id") gives "conv:7:max_server_id". */
public final class ConvKeys {
    private ConvKeys() {}

    public static String key(long id, String prefix) {
        return prefix + id;
    }

    public static String key(long id, String prefix, String suffix) {
        return prefix + id + suffix;
    }
}
