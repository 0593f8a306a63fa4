package b.a.b;

import java.util.Arrays;

/** A byte string that is made of usually two or more segments of a buffer. */
final class s extends f {
  /** The byte arrays of the segments. */
  final transient byte[][] g;
  /** End offset of each segment, followed by the start position of each segment in its array. */
  final transient int[] h;

  s(c buffer, int byteCount) {
    super(null);

    w.b(buffer.c, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    q s = buffer.b_4;
    int offset = 0;
    int segmentCount = 0;
    while (offset < byteCount) {
      if (s.c == s.b_4) {
        throw new AssertionError("s.limit == s.pos");
      }
      offset += (s.c - s.b_4);
      segmentCount++;
      s = s.f;
    }

    // Walk through the buffer again to assign segments and build the directory.
    g = new byte[segmentCount][];
    h = new int[segmentCount * 2];
    offset = 0;
    segmentCount = 0;
    s = buffer.b_4;
    while (offset < byteCount) {
      g[segmentCount] = s.a;

      offset += (s.c - s.b_4);
      // Despite sharing more bytes, only report having up to byteCount.
      if (offset > byteCount) {
        offset = byteCount;
      }
      h[segmentCount] = offset;
      h[g.length + segmentCount] =
          s.b_4;

      s.d = true;
      segmentCount++;
      s = s.f;
    }
  }

  /** Returns the index of the segment that holds byte {@code pos}. */
  private int segment(int pos) {
    int i = Arrays.binarySearch(h, 0, g.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private f toByteString() {
    return new f(s());
  }

  @Override
  public String a() {
    return toByteString().a();
  }

  @Override public boolean equals(Object o) {
    return o == this || o instanceof f && ((f) o).o() == o() && k(0, (f) o, 0, o());
  }

  @Override
  public byte h(int pos) {
    w.b(h[g.length - 1], pos, 1);
    int i = segment(pos);
    int segmentOffset = (i == 0) ? 0 : h[i - 1];
    int segmentPos = h[g.length + i];
    return g[i][pos - segmentOffset + segmentPos];
  }

  @Override public int hashCode() {

    int result = c;
    if (result != 0) return result;

    // Equivalent to Arrays.hashCode(s()).
    result = 1;
    int segmentOffset = 0;
    for (int s = 0, segmentCount = g.length; s < segmentCount; ++s) {
      byte[] segment = g[s];
      int segmentPos = h[segmentCount + s];
      int nextSegmentOffset = h[s];
      int segmentSize = nextSegmentOffset - segmentOffset;
      for (int i = segmentPos, limit = i + segmentSize; i < limit; i++) {
        result = 31 * result + segment[i];
      }
      segmentOffset = nextSegmentOffset;
    }

    c = result;
    return result;
  }

  @Override
  public String i() {
    return toByteString().i();
  }

  @Override public boolean k(int offset, f other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > o() - byteCount) {
      return false;
    }

    int s = segment(offset);
    while (byteCount > 0) {
      // Compute how much of the requested segment to compare.
      int segmentOffset = (s == 0) ? 0 : h[s - 1];
      int segmentPos = h[g.length + s];
      int segmentLimit = segmentOffset + (h[s] - segmentOffset);
      int stepSize = Math.min(byteCount, segmentLimit - offset);

      // Compare its contents with the other byte string.
      if (!other.l(otherOffset,
          g[s], offset - segmentOffset + segmentPos, stepSize)) {
        return false;
      }

      // Advance to the next segment.
      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      s++;
    }

    return true;
  }

  @Override public boolean l(int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > o() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    int s = segment(offset);
    while (byteCount > 0) {
      // Compute how much of the requested segment to compare.
      int segmentOffset = (s == 0) ? 0 : h[s - 1];
      int segmentPos = h[g.length + s];
      int segmentLimit = segmentOffset + (h[s] - segmentOffset);
      int stepSize = Math.min(byteCount, segmentLimit - offset);

      // Compare its contents with the other byte array.
      if (!w.a(g[s], offset - segmentOffset + segmentPos, other, otherOffset, stepSize)) {
        return false;
      }

      // Advance to the next segment.
      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      s++;
    }

    return true;
  }

  @Override
  public f m() {
    return toByteString().m();
  }

  @Override
  public f n() {
    return toByteString().n();
  }

  @Override
  public int o() {
    return h[g.length - 1];
  }

  @Override
  public f q(int beginIndex, int endIndex) {
    return toByteString().q(beginIndex, endIndex);
  }

  @Override
  public f r() {
    return toByteString().r();
  }

  @Override
  public byte[] s() {
    byte[] result = new byte[h[g.length - 1]];
    int position = 0;
    for (int s = 0, segmentCount = g.length; s < segmentCount; ++s) {
      int segmentPos = h[segmentCount + s];
      int nextSegmentOffset = h[s];
      int segmentSize = nextSegmentOffset - position;
      System.arraycopy(g[s], segmentPos, result, position, segmentSize);
      position = nextSegmentOffset;
    }
    return result;
  }

  @Override
  public String t() {
    return toByteString().t();
  }

  @Override 
  public String toString() {
    return toByteString().toString();
  }

  @Override void u(c buffer) {
    int segmentOffset = 0;
    for (int s = 0, segmentCount = g.length; s < segmentCount; ++s) {
      int segmentPos = h[segmentCount + s];
      int nextSegmentOffset = h[s];
      int segmentSize = nextSegmentOffset - segmentOffset;

      q segment = new q(g[s], segmentPos, segmentPos + segmentSize,
          true /* shared */, false /* owner */);
      if (buffer.b_4 == null) {
        segment.g = segment;
        segment.f = segment;
        buffer.b_4 = segment;
      } else {
        buffer.b_4.g.c(segment);
      }
      segmentOffset = nextSegmentOffset;
    }
    
    buffer.c += segmentOffset;
  }
}
