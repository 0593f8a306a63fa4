/*
 * Builds a c from three q segments whose bytes together are DATA, and expects an s over it to
 * agree with an f holding the same nine bytes. The checks cover length, content, one indexed byte,
 * equality both ways and hash, a sub-range across segment edges and a range comparison. They also
 * cover an s shorter than the buffer and writing the bytes into a second c. offsetCheck covers
 * which size, offset and count triples w.b accepts.
 */
package b.a.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A byte string made of a buffer's segments (b.a.b.s) and the w helpers. */
public class SegmentedByteStringTest {

    private static final byte[] DATA = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    /** A buffer of three segments holding DATA, each starting at a non-zero position. */
    private static c buffer() {
        c buffer = new c();
        // Each array has a zero before its start position, so a read that ignored that position
        // would see a 0 where DATA has none.
        append(buffer, new q(new byte[]{0, 0, 1, 2, 3}, 2, 5, false, true));
        append(buffer, new q(new byte[]{0, 4, 5, 6, 7, 0}, 1, 5, false, true));
        append(buffer, new q(new byte[]{0, 8, 9}, 1, 3, false, true));
        // The byte count is set by hand because append never touches it. It must match the nine
        // bytes the segments hold.
        buffer.c = DATA.length;
        return buffer;
    }

    private static void append(c buffer, q segment) {
        // An empty buffer takes the segment as its head, with f and g pointing at itself. Later
        // segments go through c(...) called on the head's g.
        if (buffer.b_4 == null) {
            segment.f = segment;
            segment.g = segment;
            buffer.b_4 = segment;
        } else {
            buffer.b_4.g.c(segment);
        }
    }

    @Test
    public void segmentedMatchesPlain() {
        c buffer = buffer();
        s bytes = new s(buffer, DATA.length);
        f plain = new f(DATA.clone());

        assertTrue(buffer.b_4.d && buffer.b_4.f.d && buffer.b_4.g.d);
        assertEquals(9, bytes.o());
        assertArrayEquals(DATA, bytes.s());
        // Index 6 falls in the second segment, whose bytes are 4..7, so the expected value is 7.
        assertEquals(7, bytes.h(6));
        assertTrue(bytes.equals(plain));
        assertTrue(plain.equals(bytes));
        assertEquals(plain.hashCode(), bytes.hashCode());
        assertNotEquals(new f(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 0}), bytes);

        // Across the boundaries after bytes 3 and 7.
        f sub = bytes.q(2, 8);
        // The range 2..8 gives six bytes, 3 through 8, so the end is exclusive. The range starts
        // in the first segment and ends in the third.
        assertEquals(new f(new byte[]{3, 4, 5, 6, 7, 8}), sub);
        assertTrue(bytes.k(2, sub, 0, 6));
        assertFalse(bytes.k(3, sub, 0, 6));

        // Shorter than the buffer: only byteCount bytes.
        assertEquals(new f(new byte[]{1, 2, 3, 4, 5}), new s(buffer(), 5));

        // Write back to another buffer, then read it again.
        c other = new c();
        append(other, new q(new byte[]{42}, 0, 1, false, true));
        other.c = 1;
        // other already holds one byte, 42, so after u its count is 1 + 9 = 10, with DATA
        // following the 42.
        bytes.u(other);
        assertEquals(10, other.c);
        assertEquals(new f(new byte[]{42, 1, 2, 3, 4, 5, 6, 7, 8, 9}), new s(other, 10));
    }

    @Test
    public void offsetCheck() {
        // Size 9, offset 2, count 7 ends exactly at 9 and passes. Each bad row runs past the end
        // (2 + 8 = 10, or an offset of 10) or has a negative offset or count, and must throw.
        w.b(9, 2, 7);
        int thrown = 0;
        long[][] bad = {{9, 2, 8}, {9, 10, 0}, {9, -1, 1}, {9, 0, -1}};
        for (long[] r : bad) {
            try {
                w.b(r[0], r[1], r[2]);
            } catch (ArrayIndexOutOfBoundsException e) {
                thrown++;
            }
        }
        // Counting the throws makes the test fail if any single row slips through.
        assertEquals(bad.length, thrown);
    }
}
