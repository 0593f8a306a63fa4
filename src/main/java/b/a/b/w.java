package b.a.b;

import java.nio.charset.Charset;

final class w {

  public static final Charset a = Charset.forName("UTF-8");

  /** Compares {@code byteCount} bytes of both arrays starting at the given offsets. */
  public static boolean a(
      byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
    for (int i = 0; i < byteCount; i++) {
      if (a[i + aOffset] != b[i + bOffset]) return false;
    }
    return true;
  }

  /** Throws if {@code offset} and {@code byteCount} do not fit into {@code size}. */
  public static void b(long size, long offset, long byteCount) {
    if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
      throw new ArrayIndexOutOfBoundsException(
          String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
    }
  }

  /** Reverses the byte order of an int. */
  public static int c(int i) {
    return ((i & 0xff000000) >>> 24)
        | ((i & 0x00ff0000) >>> 8)
        | ((i & 0x0000ff00) << 8)
        | ((i & 0x000000ff) << 24);
  }

  /** Reverses the byte order of a short. */
  public static short d(short s) {
    int i = s & 0xffff;
    return (short) (((i & 0x00ff) << 8) | ((i & 0xff00) >>> 8));
  }

  /** Rethrows {@code t} without declaring it. */
  public static void e(Throwable t) {
    w.rethrow(t);
    throw null;
  }

  private static <T extends Throwable> void rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
