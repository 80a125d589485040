/*
 * Plain mutable record describing one setting with string fields and an untyped extras map; it has
 * no logic.
 */
package app.settings;

import java.util.Map;

public final class SettingsHolder {
    public String key;
    public String value;
    public String type;
    public String source;

    public Map extras;

    public String label;
    public String hint;

}
