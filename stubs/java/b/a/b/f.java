/*
 * Stand-in for the bundled byte-string base class b.a.b.f (outside code, not shipped in this tree).
 * Holds only the members that b.a.b.s overrides or calls.
 */
package b.a.b;

import java.util.Arrays;

/** An immutable string of bytes; b.a.b.s is its segmented form. */
class f {
    /** The bytes; null in the segmented subclass, which keeps its own. */
    private final byte[] b;
    /** Cached hash code, 0 until computed. */
    int c;

    f(byte[] data) {
        b = data;
    }

    /** Not used by the callers in this tree; its meaning is not shown, so the stand-in has none. */
    public String a() {
        throw new UnsupportedOperationException("f.a() not in stand-in");
    }

    /** Returns the byte at {@code pos}. */
    public byte h(int pos) {
        return b[pos];
    }

    /** Not used by the callers in this tree; its meaning is not shown, so the stand-in has none. */
    public String i() {
        throw new UnsupportedOperationException("f.i() not in stand-in");
    }

    /** True if {@code byteCount} bytes from {@code offset} equal those of {@code other} from {@code otherOffset}. */
    public boolean k(int offset, f other, int otherOffset, int byteCount) {
        return other.l(otherOffset, b, offset, byteCount);
    }

    /** True if {@code byteCount} bytes from {@code offset} equal those of {@code other} from {@code otherOffset}. */
    public boolean l(int offset, byte[] other, int otherOffset, int byteCount) {
        return offset >= 0 && offset <= b.length - byteCount
                && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && w.a(b, offset, other, otherOffset, byteCount);
    }

    /** Not used by the callers in this tree; its meaning is not shown, so the stand-in has none. */
    public f m() {
        throw new UnsupportedOperationException("f.m() not in stand-in");
    }

    /** Not used by the callers in this tree; its meaning is not shown, so the stand-in has none. */
    public f n() {
        throw new UnsupportedOperationException("f.n() not in stand-in");
    }

    /** Returns the number of bytes. */
    public int o() {
        return b.length;
    }

    /** Returns the bytes from {@code beginIndex} up to {@code endIndex} (exclusive). */
    public f q(int beginIndex, int endIndex) {
        w.b(b.length, beginIndex, endIndex - beginIndex);
        return new f(Arrays.copyOfRange(b, beginIndex, endIndex));
    }

    /** Not used by the callers in this tree; its meaning is not shown, so the stand-in has none. */
    public f r() {
        throw new UnsupportedOperationException("f.r() not in stand-in");
    }

    /** Returns a copy of the bytes. */
    public byte[] s() {
        return b.clone();
    }

    /** Not used by the callers in this tree; its meaning is not shown, so the stand-in has none. */
    public String t() {
        throw new UnsupportedOperationException("f.t() not in stand-in");
    }

    /** Appends the bytes to {@code buffer} as one shared segment. */
    void u(c buffer) {
        q segment = new q(b, 0, b.length, true, false);
        if (buffer.b_4 == null) {
            segment.g = segment;
            segment.f = segment;
            buffer.b_4 = segment;
        } else {
            buffer.b_4.g.c(segment);
        }
        buffer.c += b.length;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof f && ((f) o).o() == b.length && ((f) o).l(0, b, 0, b.length);
    }

    @Override
    public int hashCode() {
        int result = c;
        if (result == 0) {
            result = Arrays.hashCode(b);
            c = result;
        }
        return result;
    }
}
