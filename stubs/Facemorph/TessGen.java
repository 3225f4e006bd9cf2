// Stand-in for the Facemorph library class TessGen, written for DalvoZo from its callers.
package Facemorph;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Delaunay triangulation of 2-D points by incremental insertion (Bowyer-Watson), the points
 * taken in order of x so that triangles whose circumcircle lies wholly to the left of the
 * current point are set aside as finished.
 */
public class TessGen {

    /** A triangle being built, with its circumcircle. */
    private static class Tri {
        int a, b, c;
        double cx, cy, r2;
        boolean done;
    }

    /**
     * Triangulates the first n points, which lie within the box xmin..xmax, ymin..ymax. The
     * result holds the triangles (point indices in v, and the same in t) followed by one entry
     * with v[0] == -1. A point equal to an earlier one is left out.
     */
    public DelaunayTriangle[] delaunay(Point2D.Float[] pts, int n, float xmin, float xmax, float ymin, float ymax) {
        double[] px = new double[n + 3], py = new double[n + 3];
        for (int i = 0; i < n; i++) {
            px[i] = pts[i].x;
            py[i] = pts[i].y;
        }
        // A triangle well around the box holds every point; its corners are n, n+1, n+2.
        double dx = Math.max(xmax - xmin, 1e-6), dy = Math.max(ymax - ymin, 1e-6);
        double d = Math.max(dx, dy) * 100, mx = (xmin + xmax) / 2.0, my = (ymin + ymax) / 2.0;
        px[n] = mx - d; py[n] = my - d;
        px[n + 1] = mx + d; py[n + 1] = my - d;
        px[n + 2] = mx; py[n + 2] = my + d;

        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        final double[] fx = px, fy = py;
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer p, Integer q) {
                int c = Double.compare(fx[p], fx[q]);
                return c != 0 ? c : Double.compare(fy[p], fy[q]);
            }
        });

        ArrayList<Tri> open = new ArrayList<Tri>(), done = new ArrayList<Tri>();
        open.add(makeTri(n, n + 1, n + 2, px, py));
        ArrayList<int[]> edges = new ArrayList<int[]>();
        int last = -1;
        for (int k = 0; k < n; k++) {
            int p = order[k];
            if (last >= 0 && px[p] == px[last] && py[p] == py[last]) continue;
            last = p;
            edges.clear();
            for (int j = open.size() - 1; j >= 0; j--) {
                Tri t = open.get(j);
                double ex = px[p] - t.cx, ey = py[p] - t.cy;
                boolean remove = false;
                if (ex > 0 && ex * ex > t.r2) {
                    done.add(t);
                    remove = true;
                } else if (ex * ex + ey * ey < t.r2) {
                    edges.add(new int[] { t.a, t.b });
                    edges.add(new int[] { t.b, t.c });
                    edges.add(new int[] { t.c, t.a });
                    remove = true;
                }
                if (remove) {
                    open.set(j, open.get(open.size() - 1));
                    open.remove(open.size() - 1);
                }
            }
            // Edges shared by two removed triangles are inside the hole and go.
            boolean[] dup = new boolean[edges.size()];
            for (int i = 0; i < edges.size(); i++)
                for (int j = i + 1; j < edges.size(); j++) {
                    int[] e = edges.get(i), f = edges.get(j);
                    if ((e[0] == f[1] && e[1] == f[0]) || (e[0] == f[0] && e[1] == f[1])) {
                        dup[i] = true;
                        dup[j] = true;
                    }
                }
            for (int i = 0; i < edges.size(); i++)
                if (!dup[i]) open.add(makeTri(edges.get(i)[0], edges.get(i)[1], p, px, py));
        }
        done.addAll(open);

        ArrayList<DelaunayTriangle> res = new ArrayList<DelaunayTriangle>();
        for (Tri t : done) {
            if (t.a >= n || t.b >= n || t.c >= n) continue;
            DelaunayTriangle dt = new DelaunayTriangle();
            dt.v[0] = dt.t[0] = t.a;
            dt.v[1] = dt.t[1] = t.b;
            dt.v[2] = dt.t[2] = t.c;
            res.add(dt);
        }
        DelaunayTriangle end = new DelaunayTriangle();
        end.v[0] = -1;
        res.add(end);
        return res.toArray(new DelaunayTriangle[0]);
    }

    private static Tri makeTri(int a, int b, int c, double[] px, double[] py) {
        Tri t = new Tri();
        t.a = a; t.b = b; t.c = c;
        double ax = px[a], ay = py[a], bx = px[b], by = py[b], cx = px[c], cy = py[c];
        double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
        if (Math.abs(d) < 1e-30) {
            // Collinear corners: a circle through them is unbounded, so the triangle is never finished early.
            t.cx = (ax + bx + cx) / 3;
            t.cy = (ay + by + cy) / 3;
            t.r2 = Double.MAX_VALUE;
            return t;
        }
        double a2 = ax * ax + ay * ay, b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
        t.cx = (a2 * (by - cy) + b2 * (cy - ay) + c2 * (ay - by)) / d;
        t.cy = (a2 * (cx - bx) + b2 * (ax - cx) + c2 * (bx - ax)) / d;
        t.r2 = (ax - t.cx) * (ax - t.cx) + (ay - t.cy) * (ay - t.cy);
        return t;
    }
}
