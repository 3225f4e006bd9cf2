package DalvoZo.halfedge;

/**
 * One directed side of a triangle edge; the two sides of a shared edge point at each other through
 * opposite.
 */
public class HalfEdge {
    /**
     * Marker value for triangle or vertex on a mesh border; nothing here assigns it.
     */
    public static int BOUNDARY = -1;

    private HalfEdge opposite;  // The half edge on the other triangle sharing this edge
    private HalfEdge next;      // The half edge clockwise around the current triangle
    private int      vertex;    // The vertex number where this half edge starts
    private int      triangle;  // The triangle to which this half edge belongs
    private Object   userData;  // Pointer to related information (eg texture coordinates)

    public HalfEdge()
    {}

    public HalfEdge(int vertex,int triangle)
    {
        this.vertex=vertex;
        this.triangle=triangle;
    }

    /**
     * Links are stored as given, so the caller must pair opposites both ways and close each next
     * loop.
     */
    public HalfEdge(int vertex,int triangle,HalfEdge opposite,HalfEdge next)
    {
       this.opposite=opposite;
       this.next=next;
       this.vertex=vertex;
       this.triangle=triangle;
    }

    public HalfEdge getOpposite()
    {
        return opposite;
    }

    public void setOpposite(HalfEdge opposite) {
        this.opposite = opposite;
    }

    public HalfEdge getNext() {
        return next;
    }

    public void setNext(HalfEdge next) {
        this.next = next;
    }

    public int getVertex() {
        return vertex;
    }

    public void setVertex(int vertex) {
        this.vertex = vertex;
    }

    public int getTriangle() {
        return triangle;
    }

    public void setTriangle(int triangle) {
        this.triangle = triangle;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
