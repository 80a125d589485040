/*
 * Mutable pair of a long date and a JSObject item.
 */
package app.bridge;

public final class DatedItem {
  public long date;
  public com.getcapacitor.JSObject item;

  public DatedItem() {}
}
