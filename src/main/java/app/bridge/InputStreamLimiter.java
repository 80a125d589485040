/*
 * Wraps a stream with a byte budget. Each successful read lowers remaining, and once it reaches
 * zero a single probe byte decides between a normal end of stream and an IOException.
 */
package app.bridge;

// Caps how many bytes can be read from the wrapped stream and fails once more data follows.
public final class InputStreamLimiter extends java.io.InputStream {
  public final java.io.InputStream source;
  public long remaining;

  @Override
  public final int read() throws java.io.IOException {
    // The one-byte read goes through the bulk read, so the budget and the probe apply the same
    // way.
    byte[] buffer = new byte[1];
    if (this.read(buffer, 0, 1) < 0) {
      return -1;
    }
    return buffer[0] & 0xFF;
  }

  @Override
  public final int read(byte[] bytes, int offset, int length) throws java.io.IOException {
    long left = this.remaining;
    var inputStream = this.source;
    // With a limit of 10, an 11-byte source throws on the probe after 10 bytes, while a 10-byte
    // source ends normally with -1.
    if (left <= 0) {
      if (inputStream.read() >= 0) {
        throw new java.io.IOException("\u804a\u5929\u6587\u4ef6\u8fc7\u5927");
      }
      return -1;
    }
    // The request is clamped to the bytes still allowed, so a single read can never overshoot the
    // budget.
    int read = inputStream.read(bytes, offset, (int) Math.min(length, left));
    // A result of 0 or -1 leaves the budget unchanged.
    if (read > 0) {
      this.remaining -= read;
    }
    return read;
  }

  public InputStreamLimiter(java.io.InputStream inputStream, long limit) {
    this.source = inputStream;
    this.remaining = limit;
  }
}
