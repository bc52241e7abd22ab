/*
 * Writes a compressed stream bit by bit, runs GameCanvas's private decompress on it by reflection
 * and compares the output. A literal is a 0 bit and eight data bits; a copy is a 1 bit, the length
 * minus 2 in four bits (so 2 to 17 bytes) and a 12-bit offset.
 */
package avg_40;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The chapter pack's records 1 and 2: literal bytes and (length, offset) copies of earlier output. */
public class DecompressTest {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private int bits;
  private int bitCount;

  private void put(int value, int count) {
    for (int i = 0; i < count; i++) {
      // Bits go in lowest first, so bit i of value lands at the next free position of the current
      // byte.
      bits |= (value >> i & 1) << bitCount++;
      if (bitCount == 8) {
        bytes.write(bits);
        bits = 0;
        bitCount = 0;
      }
    }
  }

  private void literal(int b) {
    put(0, 1);
    put(b, 8);
  }

  private void copy(int length, int offset) {
    put(1, 1);
    put(length - 2, 4);
    put(offset, 12);
  }

  private byte[] decompress(int length) throws Exception {
    put(0, 7); // pad the last byte
    byte[] body = bytes.toByteArray();
    byte[] src = new byte[body.length + 2];
    // The 2-byte output length goes low byte first: 5008 is 0x1390, giving 0x90 and then 0x13.
    src[0] = (byte) length;
    src[1] = (byte) (length >> 8);
    System.arraycopy(body, 0, src, 2, body.length);
    Phone.start(Phone.freePort());
    Method method = GameCanvas.class.getDeclaredMethod("decompress", byte[].class);
    method.setAccessible(true);
    return Arrays.copyOf((byte[]) method.invoke(Phone.canvas, src), length);
  }

  @Test
  public void belowAndPast4095BytesOfOutputACopyTakesEarlierOutput() throws Exception {
    byte[] expected = new byte[5008];
    for (int i = 0; i < 5000; i++) {
      expected[i] = (byte) (i * 7 + i / 256);
    }
    for (int i = 0; i < 100; i++) {
      literal(expected[i]);
    }
    copy(3, 10); // below 4095 bytes of output the offset counts from the start
    System.arraycopy(expected, 10, expected, 100, 3);
    for (int i = 103; i < 5000; i++) {
      literal(expected[i]);
    }
    copy(8, 1000); // past them it counts from 4095 bytes back
    // 5000 - 4095 + 1000 is 1905, so the last eight bytes repeat output 1905 to 1912.
    System.arraycopy(expected, 5000 - 4095 + 1000, expected, 5000, 8);
    assertArrayEquals(expected, decompress(5008));
  }
}
