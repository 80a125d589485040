/*
 * Relays ImageDecoder's header callback to AlbumLibraryPlugin.configureDecoder, adding the sample
 * size and software-mode flag fixed at construction. The constructor takes sampleSize first, but
 * configureDecoder receives softwareMode first.
 */
package app.bridge;

public final class FrameDecodeListener implements android.graphics.ImageDecoder.OnHeaderDecodedListener {
  public final boolean softwareMode;
  public final int sampleSize;

  public FrameDecodeListener(int sampleSize, boolean softwareMode) {
    this.softwareMode = softwareMode;
    this.sampleSize = sampleSize;
  }

  @Override
  public final void onHeaderDecoded(android.graphics.ImageDecoder imageDecoder, android.graphics.ImageDecoder.ImageInfo imageInfo, android.graphics.ImageDecoder.Source source) {
    com.xq.app.AlbumLibraryPlugin.configureDecoder(this.softwareMode, this.sampleSize, imageDecoder, imageInfo, source);
  }
}
