/*
 * Opens an encrypted attachment read-only, authenticates its header and checks that the file
 * length matches the declared plaintext size, leaving the open file, block key, file id and
 * lengths for DecryptingInputStream. The first header format uses the given key for data blocks;
 * the second unwraps a per-file key stored after the header. Streams from openStream close this
 * object when they close.
 */
package app.bridge;

import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedFile implements Closeable {
  public final SecretKey key;
  public final byte[] fileId;
  public final long plaintextLength;
  public final int headerLength;
  public final RandomAccessFile file;

  public EncryptedFile(SecretKey key, File source)
      throws java.io.IOException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    file = new RandomAccessFile(source, "r");
    try {
      // 36 bytes: an 8-byte format value, a 4-byte block size that must be 262144, an 8-byte
      // plaintext length and a 16-byte file id.
      byte[] header = new byte[36];
      file.readFully(header);
      var headerBuffer = java.nio.ByteBuffer.wrap(header);
      long headerMagic = headerBuffer.getLong();
      if (headerMagic != 6363952708344955186L && headerMagic != 6363952708344955187L
          || headerBuffer.getInt() != 262144)
        throw new java.io.IOException("附件格式无效");
      plaintextLength = headerBuffer.getLong();
      fileId = new byte[16];
      headerBuffer.get(fileId);
      // 64 = 36 header + 12 nonce + 16 tag; 124 adds the 12-byte nonce and 48-byte wrapped key of
      // the second format.
      headerLength = headerMagic == 6363952708344955187L ? 124 : 64;
      // 第二种格式在头部后存有加密的文件密钥。
      if (headerMagic == 6363952708344955187L) {
        byte[] nonce = new byte[12];
        byte[] keyBlock = new byte[48];
        file.readFully(nonce);
        file.readFully(keyBlock);
        var cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            javax.crypto.Cipher.DECRYPT_MODE,
            key,
            new javax.crypto.spec.GCMParameterSpec(128, nonce));
        // Binding the wrapped key to the header bytes means it fails to unwrap under any other
        // header.
        cipher.updateAAD(header);
        byte[] fileKey = cipher.doFinal(keyBlock);
        try {
          this.key = new SecretKeySpec(fileKey, "AES");
        } finally {
          Arrays.fill(fileKey, (byte) 0);
        }
      } else {
        this.key = key;
      }
      byte[] headerNonce = new byte[12];
      byte[] headerTag = new byte[16];
      file.readFully(headerNonce);
      file.readFully(headerTag);
      var headerCipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      headerCipher.init(
          javax.crypto.Cipher.DECRYPT_MODE,
          this.key,
          new javax.crypto.spec.GCMParameterSpec(128, headerNonce));
      headerCipher.updateAAD(header);
      // Decrypting only the tag yields no data but authenticates the header under the key that
      // will decrypt the blocks.
      headerCipher.doFinal(headerTag);
      // Each block adds 28 bytes. Example: 300000 bytes gives 2 blocks, so a first-format file
      // must be 64 + 300000 + 56 = 300120 bytes; plaintext is capped at 80 MiB.
      long blockCount = (plaintextLength + 262143) / 262144;
      if (plaintextLength < 0
          || plaintextLength > 83886080L
          || file.length() != headerLength + plaintextLength + blockCount * 28)
        throw new java.io.IOException("附件长度无效");
    } catch (Exception error) {
      // No object is returned on failure, so the handle must be closed here.
      file.close();
      throw error;
    }
  }

  public static boolean isEncryptedFile(File source) throws java.io.IOException {
    try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
      // Only the first 8 bytes are checked; a true result does not mean the constructor will
      // succeed.
      if (input.length() < 8) return false;
      long magic = input.readLong();
      return magic == 6363952708344955186L || magic == 6363952708344955187L;
    }
  }

  @Override
  public void close() throws java.io.IOException {
    file.close();
  }

  public DecryptingInputStream openStream(long limit, Runnable onAccess) throws java.io.IOException {
    // limit is the end offset the stream may read to; callers wanting a range pass start + count
    // and then skip start.
    if (limit < 0 || 0 > plaintextLength || limit > plaintextLength)
      throw new java.io.IOException("读取范围无效");
    return new DecryptingInputStream(this, limit, onAccess);
  }
}
