/*
 * Steps around a ring by moving from each half edge to the opposite of its next, until the walk
 * returns to the start half edge.
 */
package DalvoZo.halfedge;

import java.util.Iterator;

public class RingGroupIterator implements Iterator<HalfEdge>

{
    HalfEdge start;
    HalfEdge e;
    boolean atStart = true;

    public RingGroupIterator(HalfEdge e) {
        start = e;
        this.e = e;
    }

    public boolean hasNext() {
        return atStart || e != start;
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public HalfEdge next() {
        HalfEdge res = e;
        e = e.getNext().getOpposite();
        // Each step must reach a half edge with the start's vertex, or a RuntimeException ends the
        // walk.
        if (e.getVertex() != start.getVertex())
                throw new RuntimeException("Incorrect vertex in RingGroupIterator.next");
        atStart = false;
        return res;
    }
}
