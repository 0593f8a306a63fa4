/*
 * Stand-in for the bundled buffer class b.a.b.c (outside code, not shipped in this tree).
 * Holds only the members that b.a.b.s uses.
 */
package b.a.b;

/** A byte buffer kept as a circular list of segments. */
class c {
    /** Number of bytes held. */
    long c;
    /** First segment, or null when empty. */
    q b_4;
}
