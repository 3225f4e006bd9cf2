// Stand-in for the Facemorph library class Template, written for DalvoZo from its callers.
package Facemorph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.util.Vector;

/**
 * A 2-D landmark template: points in image pixel co-ordinates (y down) and lines, each an open
 * polyline through point indices (a closed contour repeats its first index at the end).
 * <p>
 * The .tem file is text: the point count, then "x y" per point, then the line count, then per
 * line its index count followed by the indices. Numbers are separated by any white space.
 * <p>
 * getPoints(true) gives the points followed by SAMPLES evenly spaced points inside every segment
 * of every line, so two templates with the same lines give matching lists of equal length.
 */
public class Template implements Cloneable {

    /** Points sampled inside each line segment by getPoints(true). */
    static final int SAMPLES = 3;
    /** Half-size in pixels of the square patches fitPCA compares, and its search radius. */
    static final int PATCH = 5, SEARCH = 4;
    /** Rounds of search and shape fitting in fitPCA. */
    static final int ITERATIONS = 10;

    Vector<Point2D.Float> points = new Vector<Point2D.Float>();
    Vector<int[]> lines = new Vector<int[]>();

    public Template() {
    }

    public int size() {
        return points.size();
    }

    /** The live point i: changing it changes the template. */
    public Point2D.Float getPoint(int i) {
        return points.get(i);
    }

    /** The live point list. */
    public Vector<Point2D.Float> getPoints() {
        return points;
    }

    /**
     * The points alone (samples false, the live list) or followed by the points sampled along the
     * lines (samples true, a new list).
     */
    public Vector<Point2D.Float> getPoints(boolean samples) {
        if (!samples) {
            return points;
        }
        Vector<Point2D.Float> all = new Vector<Point2D.Float>(points);
        for (int[] line : lines) {
            for (int j = 0; j + 1 < line.length; j++) {
                Point2D.Float a = points.get(line[j]), b = points.get(line[j + 1]);
                for (int k = 1; k <= SAMPLES; k++) {
                    float t = k / (float) (SAMPLES + 1);
                    all.add(new Point2D.Float(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y)));
                }
            }
        }
        return all;
    }

    public void addPoint(float x, float y) {
        points.add(new Point2D.Float(x, y));
    }

    public void movePoint(int i, int x, int y) {
        points.get(i).setLocation(x, y);
    }

    /** Makes this a deep copy of t. */
    public void copy(Template t) {
        points = new Vector<Point2D.Float>();
        for (Point2D.Float p : t.points) {
            points.add(new Point2D.Float(p.x, p.y));
        }
        copySamples(t);
    }

    /** Takes t's lines, so getPoints(true) samples this template along the same lines as t. */
    public void copySamples(Template t) {
        lines = new Vector<int[]>();
        for (int[] line : t.lines) {
            lines.add(line.clone());
        }
    }

    @Override
    public Template clone() {
        Template t = new Template();
        t.copy(this);
        return t;
    }

    /** Loads a .tem file; a read failure is unchecked, as MorphOffscreen's caller handles none. */
    public void read(String file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            read(in);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Reads a .tem text, replacing the points and lines. */
    public void read(DataInputStream in) throws IOException {
        StreamTokenizer st = new StreamTokenizer(new BufferedReader(new InputStreamReader(in)));
        points = new Vector<Point2D.Float>();
        lines = new Vector<int[]>();
        int n = (int) PCA.readDouble(st);
        for (int i = 0; i < n; i++) {
            float x = (float) PCA.readDouble(st);
            addPoint(x, (float) PCA.readDouble(st));
        }
        int count = (int) PCA.readDouble(st);
        for (int l = 0; l < count; l++) {
            int[] line = new int[(int) PCA.readDouble(st)];
            for (int j = 0; j < line.length; j++) {
                line[j] = (int) PCA.readDouble(st);
            }
            lines.add(line);
        }
    }

    public void write(PrintStream out) {
        out.println(points.size());
        for (Point2D.Float p : points) {
            out.println(p.x + " " + p.y);
        }
        out.println(lines.size());
        for (int[] line : lines) {
            out.println(line.length);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < line.length; j++) {
                sb.append(j == 0 ? "" : " ").append(line[j]);
            }
            out.println(sb);
        }
        out.flush();
    }

    /** Saves the .tem file; a failure is printed, not thrown. */
    public void write(String file) {
        try {
            PrintStream out = new PrintStream(file);
            write(out);
            out.close();
        } catch (IOException e) {
            System.out.println("Cannot write template " + file + ": " + e);
        }
    }

    /** Moves every point to where the warp maps it. */
    public void warp(MultiscaleWarp w) {
        for (Point2D.Float p : points) {
            float[] q = w.sample(p.x, p.y);
            p.setLocation(q[0], q[1]);
        }
    }

    /** The square about the centre of the points' bounding box that holds them all; null if empty. */
    public Rectangle getBoundingSquare() {
        if (points.isEmpty()) {
            return null;
        }
        float[] b = bounds();
        float side = Math.max(b[2] - b[0], b[3] - b[1]);
        float cx = (b[0] + b[2]) / 2, cy = (b[1] + b[3]) / 2;
        return new Rectangle(Math.round(cx - side / 2), Math.round(cy - side / 2), Math.round(side), Math.round(side));
    }

    /** {minX, minY, maxX, maxY} of the points. */
    private float[] bounds() {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Point2D.Float p : points) {
            b[0] = Math.min(b[0], p.x);
            b[1] = Math.min(b[1], p.y);
            b[2] = Math.max(b[2], p.x);
            b[3] = Math.max(b[3], p.y);
        }
        return b;
    }

    /**
     * The index of the point nearest to image position (x, y) that lies within 5 screen pixels at
     * the given zoom, or -1.
     */
    public int hitZoomedPoint(int x, int y, float zoom) {
        int best = -1;
        double bestDist = 5 / zoom;
        for (int i = 0; i < points.size(); i++) {
            double d = points.get(i).distance(x, y);
            if (d <= bestDist) {
                best = i;
                bestDist = d;
            }
        }
        return best;
    }

    /** Draws the lines and points at (x*zx + xoff, y*zy + yoff). */
    public void drawZoomed(Graphics g, int xoff, int yoff, float zx, float zy) {
        g.setColor(Color.green);
        for (int[] line : lines) {
            for (int j = 0; j + 1 < line.length; j++) {
                Point2D.Float a = points.get(line[j]), b = points.get(line[j + 1]);
                g.drawLine(Math.round(a.x * zx) + xoff, Math.round(a.y * zy) + yoff,
                    Math.round(b.x * zx) + xoff, Math.round(b.y * zy) + yoff);
            }
        }
        g.setColor(Color.red);
        for (Point2D.Float p : points) {
            g.drawOval(Math.round(p.x * zx) + xoff - 2, Math.round(p.y * zy) + yoff - 2, 4, 4);
        }
    }

    /** Scales the points uniformly and centres them so that their bounding box fills w x h. */
    public void autoSize(int w, int h) {
        float[] b = bounds();
        float s = Math.min(w / Math.max(b[2] - b[0], 1e-6f), h / Math.max(b[3] - b[1], 1e-6f));
        float cx = (b[0] + b[2]) / 2, cy = (b[1] + b[3]) / 2;
        for (Point2D.Float p : points) {
            p.setLocation((p.x - cx) * s + w / 2f, (p.y - cy) * s + h / 2f);
        }
    }

    /** Maps every point by the affine transform that takes points a, b and c onto pa, pb and pc. */
    public void affineFit(Point2D.Float pa, Point2D.Float pb, Point2D.Float pc, int a, int b, int c) {
        Point2D.Float A = points.get(a), B = points.get(b), C = points.get(c);
        double det = A.x * (B.y - C.y) - A.y * (B.x - C.x) + (B.x * C.y - C.x * B.y);
        double[] mx = solve3(A, B, C, pa.x, pb.x, pc.x, det);
        double[] my = solve3(A, B, C, pa.y, pb.y, pc.y, det);
        for (Point2D.Float p : points) {
            p.setLocation(mx[0] * p.x + mx[1] * p.y + mx[2], my[0] * p.x + my[1] * p.y + my[2]);
        }
    }

    /** (u, v, w) with u*P.x + v*P.y + w = value at P for P = A, B, C, by Cramer's rule. */
    private static double[] solve3(Point2D.Float A, Point2D.Float B, Point2D.Float C,
            double va, double vb, double vc, double det) {
        double u = (va * (B.y - C.y) - A.y * (vb - vc) + (vb * C.y - vc * B.y)) / det;
        double v = (A.x * (vb - vc) - va * (B.x - C.x) + (B.x * vc - C.x * vb)) / det;
        double w = (A.x * (B.y * vc - C.y * vb) - A.y * (B.x * vc - C.x * vb) + va * (B.x * C.y - C.x * B.y)) / det;
        return new double[] {u, v, w};
    }

    /**
     * Least-squares similarity taking this template's points onto t's: t[i] ~ s*R*p[i] + T.
     * Fills R[0..1][0..1] (a rotation) and T[0..1], and returns the scale s.
     */
    public double rigidBodyFit(Template t, double[][] R, double[] T) {
        int n = points.size();
        double mx = 0, my = 0, tx = 0, ty = 0;
        for (int i = 0; i < n; i++) {
            mx += points.get(i).x;
            my += points.get(i).y;
            tx += t.points.get(i).x;
            ty += t.points.get(i).y;
        }
        mx /= n;
        my /= n;
        tx /= n;
        ty /= n;
        double a = 0, b = 0, norm = 0;
        for (int i = 0; i < n; i++) {
            double dx = points.get(i).x - mx, dy = points.get(i).y - my;
            double ex = t.points.get(i).x - tx, ey = t.points.get(i).y - ty;
            a += dx * ex + dy * ey;
            b += dx * ey - dy * ex;
            norm += dx * dx + dy * dy;
        }
        double r = Math.sqrt(a * a + b * b);
        double s = r / norm;
        double cos = r == 0 ? 1 : a / r, sin = r == 0 ? 0 : b / r;
        R[0][0] = cos;
        R[0][1] = -sin;
        R[1][0] = sin;
        R[1][1] = cos;
        T[0] = tx - s * (cos * mx - sin * my);
        T[1] = ty - s * (sin * mx + cos * my);
        return s;
    }

    /** A w x h image holding inside where the mask's contours through these points enclose, else outside. */
    public FloatImage getMask(Mask mask, int w, int h, float outside, float inside) {
        return getMask(mask.getContours(), mask.getDirections(), w, h, outside, inside);
    }

    /**
     * The same from contours of point indices, filled in order: a contour with direction true
     * sets its inside to inside, one with false cuts it back to outside.
     */
    public FloatImage getMask(Vector<Vector<Integer>> contours, Vector<Boolean> directions, int w, int h,
            float outside, float inside) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        for (int c = 0; c < contours.size(); c++) {
            Polygon poly = new Polygon();
            for (int i : contours.get(c)) {
                Point2D.Float p = points.get(i);
                poly.addPoint(Math.round(p.x), Math.round(p.y));
            }
            g.setColor(directions.get(c) ? Color.white : Color.black);
            g.fillPolygon(poly);
        }
        g.dispose();
        FloatImage fimg = new FloatImage(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                fimg.set_nocheck(x, y, (img.getRaster().getSample(x, y, 0) > 127) ? inside : outside);
            }
        }
        return fimg;
    }

    /**
     * Active shape search. Starting from this template (placed on the subject image, e.g. by
     * affineFit), each round moves every point to where the subject image best matches (normalised
     * cross-correlation) the average image around the same point of the average template, then
     * projects the moved points onto the shape model and back. The model holds x0, y0, x1, y1, ...
     * of templates in the average template's frame; weights are kept within three standard
     * deviations. Points a, b and c (eyes and mouth) place the model at the start.
     */
    public void fitPCA(FloatImage avImg, FloatImage subjImg, Template avTem, PCA pca, int a, int b, int c) {
        int n = points.size();
        double[] mean = pca.getMean();
        BigMat comps = pca.getComponents();
        Template model = new Template();
        for (int i = 0; i < n; i++) {
            model.addPoint((float) mean[2 * i], (float) mean[2 * i + 1]);
        }
        double[][] R = new double[2][2];
        double[] T = new double[2];
        double s = pick(model, a, b, c).rigidBodyFit(pick(this, a, b, c), R, T);
        place(model, s, R, T);

        Template target = new Template();
        for (int it = 0; it < ITERATIONS; it++) {
            // the average image seen at the subject's scale and rotation
            double[][] Ra = new double[2][2];
            double[] Ta = new double[2];
            double sa = avTem.rigidBodyFit(this, Ra, Ta);
            target.copy(this);
            for (int i = 0; i < n; i++) {
                Point2D.Float p = avTem.points.get(i), q = points.get(i);
                float[] ref = new float[(2 * PATCH + 1) * (2 * PATCH + 1)];
                int k = 0;
                for (int dy = -PATCH; dy <= PATCH; dy++) {
                    for (int dx = -PATCH; dx <= PATCH; dx++) {
                        // subject offset (dx, dy) back in the average image: R^T d / s
                        float ax = (float) (p.x + (Ra[0][0] * dx + Ra[1][0] * dy) / sa);
                        float ay = (float) (p.y + (Ra[0][1] * dx + Ra[1][1] * dy) / sa);
                        ref[k++] = avImg.sample(ax, ay);
                    }
                }
                double best = -2;
                for (int sy = -SEARCH; sy <= SEARCH; sy++) {
                    for (int sx = -SEARCH; sx <= SEARCH; sx++) {
                        double score = ncc(ref, subjImg, q.x + sx, q.y + sy);
                        if (score > best) {
                            best = score;
                            target.points.get(i).setLocation(q.x + sx, q.y + sy);
                        }
                    }
                }
            }
            // pose of the model on the targets, targets into the model frame, constrain, back
            s = model.rigidBodyFit(target, R, T);
            double[] y = new double[2 * n];
            for (int i = 0; i < n; i++) {
                double ux = target.points.get(i).x - T[0], uy = target.points.get(i).y - T[1];
                y[2 * i] = (R[0][0] * ux + R[1][0] * uy) / s - mean[2 * i];
                y[2 * i + 1] = (R[0][1] * ux + R[1][1] * uy) / s - mean[2 * i + 1];
            }
            double[] shape = mean.clone();
            for (int m = 0; m < pca.getCount(); m++) {
                double w = 0;
                for (int d = 0; d < 2 * n; d++) {
                    w += comps.get(m, d) * y[d];
                }
                double limit = 3 * Math.sqrt(pca.getVariance(m));
                w = Math.max(-limit, Math.min(limit, w));
                for (int d = 0; d < 2 * n; d++) {
                    shape[d] += w * comps.get(m, d);
                }
            }
            for (int i = 0; i < n; i++) {
                model.points.get(i).setLocation(shape[2 * i], shape[2 * i + 1]);
            }
            place(model, s, R, T);
        }
    }

    /** A template of points a, b and c of t. */
    private static Template pick(Template t, int a, int b, int c) {
        Template p = new Template();
        for (int i : new int[] {a, b, c}) {
            p.addPoint(t.points.get(i).x, t.points.get(i).y);
        }
        return p;
    }

    /** Sets this template's points to s*R*model + T. */
    private void place(Template model, double s, double[][] R, double[] T) {
        for (int i = 0; i < points.size(); i++) {
            Point2D.Float m = model.points.get(i);
            points.get(i).setLocation(s * (R[0][0] * m.x + R[0][1] * m.y) + T[0],
                s * (R[1][0] * m.x + R[1][1] * m.y) + T[1]);
        }
    }

    /** Normalised cross-correlation of ref with the square patch of img centred on (x, y). */
    private static double ncc(float[] ref, FloatImage img, float x, float y) {
        double sr = 0, si = 0, srr = 0, sii = 0, sri = 0;
        int k = 0;
        for (int dy = -PATCH; dy <= PATCH; dy++) {
            for (int dx = -PATCH; dx <= PATCH; dx++) {
                double r = ref[k++], v = img.sample(x + dx, y + dy);
                sr += r;
                si += v;
                srr += r * r;
                sii += v * v;
                sri += r * v;
            }
        }
        double cov = sri - sr * si / k, var = (srr - sr * sr / k) * (sii - si * si / k);
        return var > 0 ? cov / Math.sqrt(var) : 0;
    }
}
