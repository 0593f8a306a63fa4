/*
 * Stand-in for the bundled buffer segment class b.a.b.q (outside code, not shipped in this tree).
 * Holds only the members that b.a.b.s uses.
 */
package b.a.b;

/** One segment of a buffer: bytes {@code b_4} (inclusive) to {@code c} (exclusive) of {@code a}. */
final class q {
    final byte[] a;
    /** Position of the first readable byte. */
    int b_4;
    /** Position after the last readable byte. */
    int c;
    /** True if {@code a} is shared with another segment or byte string. */
    boolean d;
    /** Next segment in the list. */
    q f;
    /** Previous segment in the list. */
    q g;

    /** {@code owner} is taken for the callers' sake; nothing in this tree reads it. */
    q(byte[] data, int pos, int limit, boolean shared, boolean owner) {
        a = data;
        b_4 = pos;
        c = limit;
        d = shared;
    }

    /** Links {@code segment} in after this one and returns it. */
    q c(q segment) {
        segment.g = this;
        segment.f = f;
        f.g = segment;
        f = segment;
        return segment;
    }
}
