/*
 * Walks the half edges around one face by following next links from the start half edge until the
 * walk comes back to it.
 */
package DalvoZo.halfedge;

import java.util.Iterator;

public class FaceIterator implements Iterator<HalfEdge>{

    HalfEdge start;
    HalfEdge e;
    boolean atStart = true;

    public FaceIterator(HalfEdge e)
    {
        start = e;
        this.e = start;
    }

    public boolean hasNext()
    {
        // atStart lets the first call through even though e still equals start.
        return atStart || e != start;
    }

    public void remove()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public HalfEdge next()
    {
        HalfEdge res = e;
        e = e.getNext();
        atStart = false;
        return res;
    }
}
