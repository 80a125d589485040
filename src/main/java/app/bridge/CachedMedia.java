/*
 * Snapshots a media file's size and modification time at registration so later checks can detect
 * any change.
 */
package app.bridge;

import java.io.File;

public final class CachedMedia {
  public final long id;
  public final File file;
  public final String mimeType;
  public final long size;
  public final long lastModified;

  public CachedMedia(long id, File file, String mimeType) {
    this.id = id;
    this.file = file;
    this.mimeType = mimeType;
    size = file.length();
    lastModified = file.lastModified();
  }
}
