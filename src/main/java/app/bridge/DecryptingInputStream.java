/*
 * Streams plaintext out of an EncryptedFile one 262144-byte block at a time, decrypting and
 * authenticating a block only when the read position first enters it and keeping just that block
 * in memory. The onAccess callback runs before each decrypt and each copy, so revoking access
 * makes the next read fail. Any failure closes this stream and the underlying file, which the
 * stream owns.
 */
package app.bridge;

import java.util.Arrays;

public final class DecryptingInputStream extends java.io.InputStream {
  public final EncryptedFile source;
  public final Runnable onAccess;
  /**
   * position is the absolute plaintext offset; remaining counts bytes left before the limit, not
   * to the end of the file.
   */
  public long position = 0;
  public long remaining;
  public int blockIndex;
  public byte[] plainBlock;
  public final byte[] singleByte = new byte[1];
  public boolean closed;

  public DecryptingInputStream(EncryptedFile source, long length, Runnable onAccess) {
    this.source = source;
    this.onAccess = onAccess;
    remaining = length;
    // -1 means no block is loaded, so the first read always decrypts.
    blockIndex = -1;
  }

  @Override
  public int read() throws java.io.IOException {
    return read(singleByte, 0, 1) < 0 ? -1 : singleByte[0] & 255;
  }

  @Override
  public int read(byte[] output, int offset, int length) throws java.io.IOException {
    var randomAccessFile = source.file;
    if (offset < 0 || length < 0 || length > output.length - offset)
      throw new IndexOutOfBoundsException();
    if (closed) throw new java.io.IOException("读取已关闭");
    if (length == 0) return 0;
    if (remaining == 0) return -1;
    try {
      onAccess.run();
      int index = (int) (position / 262144);
      if (blockIndex != index) {
        if (plainBlock != null) Arrays.fill(plainBlock, (byte) 0);
        // The last block may be short: with 300000 plaintext bytes, block 1 holds 300000 - 262144
        // = 37856 bytes.
        int size = (int) Math.min(262144, source.plaintextLength - (long) index * 262144);
        // 每块占用12字节nonce、密文和16字节认证标签。
        randomAccessFile.seek(source.headerLength + (long) index * 262172);
        byte[] nonce = new byte[12];
        byte[] block = new byte[size + 16];
        randomAccessFile.readFully(nonce);
        randomAccessFile.readFully(block);
        var cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            javax.crypto.Cipher.DECRYPT_MODE,
            source.key,
            new javax.crypto.spec.GCMParameterSpec(128, nonce));
        // The 32-byte AAD binds the format value, file id, block index and block length, so a
        // moved, swapped or truncated block fails the tag check.
        cipher.updateAAD(
            java.nio.ByteBuffer.allocate(32)
                .putLong(6363952708344955186L)
                .put(source.fileId)
                .putInt(index)
                .putInt(size)
                .array());
        plainBlock = cipher.doFinal(block);
        blockIndex = index;
      }
      int blockOffset = (int) (position % 262144);
      // Never copies past the limit or the end of the loaded block, so a read spanning a boundary
      // returns a short count and the next call loads the following block.
      int count =
          (int)
              Math.min(
                  Math.min(length, remaining), plainBlock.length - blockOffset);
      onAccess.run();
      System.arraycopy(plainBlock, blockOffset, output, offset, count);
      position += count;
      remaining -= count;
      return count;
    } catch (Exception error) {
      close();
      throw new java.io.IOException("附件验证或读取失败", error);
    }
  }

  @Override
  public long skip(long count) throws java.io.IOException {
    if (closed) throw new java.io.IOException("读取已关闭");
    try {
      onAccess.run();
    } catch (RuntimeException error) {
      close();
      throw new java.io.IOException("媒体访问已撤销", error);
    }
    // Skipping only moves the position; nothing is decrypted until the next read, and a negative
    // count skips nothing.
    count = Math.min(Math.max(0, count), remaining);
    position += count;
    remaining -= count;
    return count;
  }

  @Override
  public int available() {
    return (int) Math.min(remaining, Integer.MAX_VALUE);
  }

  @Override
  public void close() throws java.io.IOException {
    closed = true;
    Arrays.fill(singleByte, (byte) 0);
    if (plainBlock != null) Arrays.fill(plainBlock, (byte) 0);
    source.close();
  }
}
