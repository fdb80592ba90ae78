/*
 * Reads two review-prompt values, an open count and a clicked flag, from a legacy key-value
 * settings file and the separate checksum file beside it. read picks the data size by format
 * version, maps that many bytes after a 4-byte prefix, and checks them against the stored CRC32
 * before handing them to decode. decode walks varint-prefixed key and value records with
 * readLength and readVarint. Any failure gives the shared EMPTY result.
 */
package world.toshibu.android;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

final class LegacyReviewSettings {
  private static final int MAX_SETTINGS_BYTES = 16 * 1024 * 1024;
  private static final byte[] COUNT_KEY =
      "pref_app_open_count".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] CLICK_KEY =
      "pref_rate_prompt_action_clicked".getBytes(StandardCharsets.US_ASCII);
  /**
   * Returned for every rejected or unreadable file: zero opens and not clicked.
   */
  private static final LegacyReviewSettings EMPTY = new LegacyReviewSettings(0, false);

  final int opens;
  final boolean clicked;

  private LegacyReviewSettings(final int opens, final boolean clicked) {
    this.opens = opens;
    this.clicked = clicked;
  }

  static LegacyReviewSettings read(final File root) {
    final File file = new File(root, "mmkv/SETTING");
    try (RandomAccessFile raw = new RandomAccessFile(file, "r");
        DataInputStream checksums =
            new DataInputStream(new FileInputStream(new File(file.getParentFile(), "SETTING.crc")))) {
      // The .crc file holds the checksum, the version and, from version 3, the data size.
      final byte[] crcData = new byte[112];
      // A checksum file shorter than 112 bytes makes readFully throw EOFException, which is an
      // IOException, so the result is EMPTY.
      checksums.readFully(crcData);
      final ByteBuffer crcInfo = ByteBuffer.wrap(crcData).order(ByteOrder.LITTLE_ENDIAN);
      final int version = crcInfo.getInt(4);
      // Only versions 0 to 4 are accepted, and version 4 also needs the eight bytes at offset 104
      // to be zero.
      if (version < 0
          || version > 4
          || (version == 4 && crcInfo.getLong(104) != 0)) {
        return EMPTY;
      }
      final int valueSize =
          version >= 3 ? crcInfo.getInt(28) : Integer.reverseBytes(raw.readInt());
      if (valueSize <= 0 || valueSize > MAX_SETTINGS_BYTES || valueSize > raw.length() - 4L) {
        return EMPTY;
      }
      final ByteBuffer data = raw.getChannel().map(FileChannel.MapMode.READ_ONLY, 4L, valueSize);
      final CRC32 checksum = new CRC32();
      checksum.update(data.duplicate());
      // getValue holds an unsigned 32-bit value, and the cast lets it match the signed int stored
      // at offset 0.
      return (int) checksum.getValue() == crcInfo.getInt(0) ? decode(data) : EMPTY;
    } catch (IOException | BufferUnderflowException | SecurityException ignored) {
      return EMPTY;
    }
  }

  private static LegacyReviewSettings decode(final ByteBuffer data) throws IOException {
    // The leading varint is not needed.
    readVarint(data);
    int opens = 0;
    boolean clicked = false;
    while (data.hasRemaining()) {
      final int keySize = readLength(data);
      if (keySize == 0) continue;
      byte[] key = null;
      // Keys of any other length stay null, so both equals checks below fail and their values are
      // skipped.
      if (keySize == COUNT_KEY.length || keySize == CLICK_KEY.length) {
        key = new byte[keySize];
        data.get(key);
      } else {
        ((Buffer) data).position(data.position() + keySize);
      }
      final int valueSize = readLength(data);
      final int valueEnd = data.position() + valueSize;
      if (Arrays.equals(key, COUNT_KEY) || Arrays.equals(key, CLICK_KEY)) {
        final int value = valueSize == 0 ? 0 : readVarint(data);
        // The varint must fill its value exactly; a size of 0 reads as 0.
        if (data.position() != valueEnd) {
          throw new IOException("Invalid MMKV review setting");
        }
        if (Arrays.equals(key, COUNT_KEY)) {
          // A later record for the same key overwrites an earlier one, and negative counts become
          // 0.
          opens = Math.max(0, value);
        } else {
          clicked = value != 0;
        }
      }
      ((Buffer) data).position(valueEnd);
    }
    return new LegacyReviewSettings(opens, clicked);
  }

  private static int readLength(final ByteBuffer data) throws IOException {
    final int length = readVarint(data);
    if (length < 0 || length > data.remaining()) {
      throw new IOException("Invalid MMKV record length");
    }
    return length;
  }

  private static int readVarint(final ByteBuffer data) throws IOException {
    int value = 0;
    // Groups of seven bits are stored lowest first, so bytes 0x96 0x01 give 0x16 | (1 << 7) = 150.
    for (int shift = 0; shift <= 28; shift += 7) {
      final byte current = data.get();
      // The fifth byte may only add bits 28 to 31, so a set high nibble ends the loop and throws.
      if (shift == 28 && (current & 0xf0) != 0) break;
      value |= (current & 0x7f) << shift;
      if ((current & 0x80) == 0) return value;
    }
    throw new IOException("Invalid MMKV varint");
  }
}
