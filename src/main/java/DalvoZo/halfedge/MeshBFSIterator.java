/*
 * Walks half edges breadth-first from a start half edge over next and opposite links, using a FIFO
 * queue and marking each queued half edge by storing Boolean true as its user data.
 */
package DalvoZo.halfedge;

import java.util.Iterator;
import java.util.LinkedList;

public class MeshBFSIterator implements Iterator<HalfEdge>
{
    LinkedList<HalfEdge> todo = new LinkedList<HalfEdge>();

    public MeshBFSIterator(HalfEdge e)
    {
        todo.addLast(e);
        e.setUserData(new Boolean(true));
    }

    public boolean hasNext() {
        return !todo.isEmpty();
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public HalfEdge next() {
        HalfEdge res = todo.removeFirst();
        HalfEdge e = res.getNext();
        Object o = e.getUserData();
        // Anything other than Boolean true counts as unvisited; marks are never cleared, so a
        // later walk over the same half edges skips them.
        if (o == null ||!(o instanceof Boolean) || ((Boolean)o).booleanValue() != true) {
                e.setUserData(new Boolean(true));
                todo.add(e);
            }
        e = res.getOpposite();
        o = e.getUserData();
        if (o == null ||!(o instanceof Boolean) || ((Boolean)o).booleanValue() != true) {
                e.setUserData(new Boolean(true));
                todo.add(e);
            }
        return res;
    }
}
