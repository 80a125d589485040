/*
 * Gives a file's last-use time as the modification time of a sibling "<path>.used" marker when it
 * exists, otherwise the file's own.
 */
package app.bridge;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastUsedTimeFunction implements ToLongFunction {
  @Override
  public long applyAsLong(Object value) {
    var source = (File) value;
    var marker = new File(source.getPath() + ".used");
    return marker.isFile() ? marker.lastModified() : source.lastModified();
  }
}
