/*
 * Casts its argument to Long, then returns a new empty JSONArray each time.
 */
package app.bridge;

public final class JsonArrayFactory implements java.util.function.Function {
  @Override
  public final Object apply(Object obj) {
    var timestamp = (Long) obj;
    return new org.json.JSONArray();
  }
}
