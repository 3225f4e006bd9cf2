// Stand-in for the Facemorph library class LinearWarp, written for DalvoZo from its callers.
package Facemorph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * A piecewise-linear dense warp: the control points are Delaunay-triangulated (TessGen) and
 * each triangle is mapped affinely onto its counterpart. It keeps MultiscaleWarp's dense field,
 * sampling, composition and resampling; only the fit through the control pairs differs.
 */
public class LinearWarp extends MultiscaleWarp {
    private static final long serialVersionUID = 1L;

    private final boolean pinBorder;
    private Point2D.Float[] tessPoints = new Point2D.Float[0];
    private DelaunayTriangle[] tess = new DelaunayTriangle[0];

    /**
     * The identity warp over a w x h grid into a tw x th image. With pinBorder the four image
     * corners join every fit as fixed points, so the triangulation covers the whole grid.
     */
    public LinearWarp(int w, int h, int tw, int th, boolean pinBorder) {
        super(w, h, tw, th);
        this.pinBorder = pinBorder;
    }

    /**
     * Fits the warp through the first n pairs so that get(src[i]) = dst[i], linear inside each
     * triangle of the src points; pixels outside the triangulation keep the identity.
     */
    @Override
    public void interpolate(int n, Point2D.Float[] src, Point2D.Float[] dst, boolean sparse) {
        int m = n + (pinBorder ? 4 : 0);
        Point2D.Float[] a = new Point2D.Float[m], b = new Point2D.Float[m];
        for (int i = 0; i < n; i++) {
            a[i] = src[i];
            b[i] = dst[i];
        }
        if (pinBorder) {
            float[][] corners = { { 0, 0 }, { width - 1, 0 }, { 0, height - 1 }, { width - 1, height - 1 } };
            for (int i = 0; i < 4; i++) {
                a[n + i] = new Point2D.Float(corners[i][0], corners[i][1]);
                b[n + i] = new Point2D.Float(corners[i][0], corners[i][1]);
            }
        }
        float xmin = 0, xmax = width - 1, ymin = 0, ymax = height - 1;
        for (Point2D.Float p : a) {
            xmin = Math.min(xmin, p.x); xmax = Math.max(xmax, p.x);
            ymin = Math.min(ymin, p.y); ymax = Math.max(ymax, p.y);
        }
        tessPoints = a;
        tess = new TessGen().delaunay(a, m, xmin, xmax, ymin, ymax);
        xshift = new float[width * height];
        yshift = new float[width * height];
        for (int k = 0; k < tess.length && tess[k].v[0] != -1; k++) {
            int[] v = tess[k].v;
            Point2D.Float p0 = a[v[0]], p1 = a[v[1]], p2 = a[v[2]];
            double det = (p1.x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (p1.y - p0.y);
            if (det == 0) continue;
            int x0 = Math.max(0, (int) Math.floor(Math.min(p0.x, Math.min(p1.x, p2.x))));
            int x1 = Math.min(width - 1, (int) Math.ceil(Math.max(p0.x, Math.max(p1.x, p2.x))));
            int y0 = Math.max(0, (int) Math.floor(Math.min(p0.y, Math.min(p1.y, p2.y))));
            int y1 = Math.min(height - 1, (int) Math.ceil(Math.max(p0.y, Math.max(p1.y, p2.y))));
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++) {
                    double l1 = ((x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (y - p0.y)) / det;
                    double l2 = ((p1.x - p0.x) * (y - p0.y) - (x - p0.x) * (p1.y - p0.y)) / det;
                    double l0 = 1 - l1 - l2;
                    if (l0 < -1e-6 || l1 < -1e-6 || l2 < -1e-6) continue;
                    int i = x + y * width;
                    xshift[i] = (float) (l0 * b[v[0]].x + l1 * b[v[1]].x + l2 * b[v[2]].x - x);
                    yshift[i] = (float) (l0 * b[v[0]].y + l1 * b[v[1]].y + l2 * b[v[2]].y - y);
                }
        }
    }

    /** Sets the mapped position of pixel (x, y). */
    public void set(int x, int y, float mx, float my) {
        xshift[x + y * width] = mx - x;
        yshift[x + y * width] = my - y;
    }

    /** Takes the x and y shifts from two width x height images (the inverse of convert). */
    public void reconvert(FloatImage wx, FloatImage wy) {
        System.arraycopy(wx.getData(), 0, xshift, 0, xshift.length);
        System.arraycopy(wy.getData(), 0, yshift, 0, yshift.length);
    }

    /** A copy of the image with the last fit's triangulation drawn over it. */
    public Image drawTess(BufferedImage img) {
        BufferedImage res = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = res.getGraphics();
        g.drawImage(img, 0, 0, null);
        g.setColor(Color.red);
        for (int k = 0; k < tess.length && tess[k].v[0] != -1; k++)
            for (int j = 0; j < 3; j++) {
                Point2D.Float p = tessPoints[tess[k].v[j]], q = tessPoints[tess[k].v[(j + 1) % 3]];
                g.drawLine(Math.round(p.x), Math.round(p.y), Math.round(q.x), Math.round(q.y));
            }
        g.dispose();
        return res;
    }
}
