// Stand-in for the Facemorph library class DelaunayTriangle, written for DalvoZo from its callers.
package Facemorph;

/**
 * One triangle of a triangulation: v holds the three point (vertex) indices and t the matching
 * texture-co-ordinate indices. In an array of triangles an entry with v[0] == -1 ends the list.
 */
public class DelaunayTriangle {
    public int[] v = new int[3];
    public int[] t = new int[3];
}
