// Stand-in for the Facemorph library class haar.HaarReader, written for DalvoZo from its callers.
package Facemorph.haar;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A boosted cascade of Haar-like features (Viola-Jones), read from an OpenCV XML cascade file,
 * either the older layout (a haar classifier with size, stages, trees, feature/rects,
 * threshold, left_val/right_val or left_node/right_node) or the newer one (cascade with
 * width, height, stages of weakClassifiers with internalNodes and leafValues, and a features
 * list). detect scans an image at growing scales and returns the grouped detections.
 */
public class HaarReader {
    /** A weak classifier: a small tree of feature tests with leaf values. */
    private static class Tree {
        int[][][] rects;    // per node: rectangles {x, y, w, h}
        float[][] weights;  // per node: rectangle weights
        double[] threshold; // per node
        int[] left, right;  // per node: child node index, or -1 - leaf index
        double[] leaves;
        int[][][] scaledRects;     // per node: rectangles at the current scale
        double[][] scaledWeights;  // per node: their weights, the first one corrected

        /**
         * Scales the rectangles by s (kept inside a ww x wh window) and sets the first weight
         * so that the rounded rectangles still sum to zero on a flat window, as the unscaled
         * feature does.
         */
        void scale(double s, int ww, int wh) {
            int nodes = rects.length;
            scaledRects = new int[nodes][][];
            scaledWeights = new double[nodes][];
            for (int n = 0; n < nodes; n++) {
                int[][] r = rects[n];
                scaledRects[n] = new int[r.length][4];
                scaledWeights[n] = new double[r.length];
                double area0 = 0, rest = 0;
                for (int k = 0; k < r.length; k++) {
                    int rx = (int) Math.round(r[k][0] * s), ry = (int) Math.round(r[k][1] * s);
                    int rw = Math.min((int) Math.round(r[k][2] * s), ww - rx);
                    int rh = Math.min((int) Math.round(r[k][3] * s), wh - ry);
                    scaledRects[n][k] = new int[] { rx, ry, rw, rh };
                    scaledWeights[n][k] = weights[n][k];
                    if (k == 0) area0 = (double) rw * rh;
                    else rest += weights[n][k] * (double) rw * rh;
                }
                if (area0 > 0) scaledWeights[n][0] = -rest / area0;
            }
        }
    }

    private static class Stage {
        double threshold;
        List<Tree> trees = new ArrayList<Tree>();
    }

    private int winW, winH;
    private final List<Stage> stages = new ArrayList<Stage>();

    /** Reads the cascade in file; the flag (false at every call) plays no part here. */
    public HaarReader(String file, boolean flag) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Not an XML cascade: " + file, e);
        }
        Element root = doc.getDocumentElement();
        Element cascade = firstElement(root);
        if (cascade == null) throw new IOException("Empty cascade file: " + file);
        if (child(cascade, "features") != null) readNew(cascade);
        else readOld(cascade);
        if (stages.isEmpty() || winW <= 0 || winH <= 0) throw new IOException("No cascade in " + file);
    }

    private void readOld(Element cascade) throws IOException {
        double[] size = numbers(child(cascade, "size"));
        winW = (int) size[0];
        winH = (int) size[1];
        for (Element st : items(child(cascade, "stages"))) {
            Stage stage = new Stage();
            stage.threshold = numbers(child(st, "stage_threshold"))[0];
            for (Element tr : items(child(st, "trees"))) {
                List<Element> nodes = items(tr);
                Tree t = newTree(nodes.size());
                List<Double> leaves = new ArrayList<Double>();
                for (int n = 0; n < nodes.size(); n++) {
                    Element node = nodes.get(n);
                    Element feature = child(node, "feature");
                    setFeature(t, n, child(feature, "rects"), child(feature, "tilted"));
                    t.threshold[n] = numbers(child(node, "threshold"))[0];
                    t.left[n] = branch(node, "left", leaves);
                    t.right[n] = branch(node, "right", leaves);
                }
                t.leaves = toArray(leaves);
                stage.trees.add(t);
            }
            stages.add(stage);
        }
    }

    /** The child index of an old-layout node's branch, or -1 - leaf index for a value. */
    private static int branch(Element node, String side, List<Double> leaves) {
        Element n = child(node, side + "_node");
        if (n != null) return (int) numbers(n)[0];
        leaves.add(numbers(child(node, side + "_val"))[0]);
        return -leaves.size();
    }

    private void readNew(Element cascade) throws IOException {
        winW = (int) numbers(child(cascade, "width"))[0];
        winH = (int) numbers(child(cascade, "height"))[0];
        List<Element> features = items(child(cascade, "features"));
        for (Element st : items(child(cascade, "stages"))) {
            Stage stage = new Stage();
            stage.threshold = numbers(child(st, "stageThreshold"))[0];
            for (Element wc : items(child(st, "weakClassifiers"))) {
                double[] in = numbers(child(wc, "internalNodes"));
                int count = in.length / 4;
                Tree t = newTree(count);
                for (int n = 0; n < count; n++) {
                    Element f = features.get((int) in[4 * n + 2]);
                    setFeature(t, n, child(f, "rects"), child(f, "tilted"));
                    t.threshold[n] = in[4 * n + 3];
                    // Children above 0 are nodes; 0 or below name leaf -child.
                    t.left[n] = in[4 * n] > 0 ? (int) in[4 * n] : (int) in[4 * n] - 1;
                    t.right[n] = in[4 * n + 1] > 0 ? (int) in[4 * n + 1] : (int) in[4 * n + 1] - 1;
                }
                t.leaves = numbers(child(wc, "leafValues"));
                stage.trees.add(t);
            }
            stages.add(stage);
        }
    }

    private static Tree newTree(int nodes) {
        Tree t = new Tree();
        t.rects = new int[nodes][][];
        t.weights = new float[nodes][];
        t.threshold = new double[nodes];
        t.left = new int[nodes];
        t.right = new int[nodes];
        return t;
    }

    private static void setFeature(Tree t, int n, Element rects, Element tilted) throws IOException {
        if (tilted != null && numbers(tilted)[0] != 0)
            throw new IOException("Tilted Haar features are not supported");
        List<Element> rs = items(rects);
        t.rects[n] = new int[rs.size()][4];
        t.weights[n] = new float[rs.size()];
        for (int k = 0; k < rs.size(); k++) {
            double[] r = numbers(rs.get(k));
            for (int j = 0; j < 4; j++) t.rects[n][k][j] = (int) r[j];
            t.weights[n][k] = (float) r[4];
        }
    }

    /**
     * Windows of the image that pass every stage, scanned from the cascade's window size
     * upwards in steps of 1.1, grouped: hits that nearly coincide are averaged, and groups with
     * fewer than minNeighbours hits are dropped.
     */
    public List<Rectangle> detect(BufferedImage img, int minNeighbours) {
        int w = img.getWidth(), h = img.getHeight(), W = w + 1;
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        long[] sum = new long[W * (h + 1)], sq = new long[W * (h + 1)];
        for (int y = 0; y < h; y++) {
            long rs = 0, rq = 0;
            for (int x = 0; x < w; x++) {
                int p = rgb[x + y * w];
                int g = (int) Math.round(0.299 * ((p >> 16) & 255) + 0.587 * ((p >> 8) & 255) + 0.114 * (p & 255));
                rs += g;
                rq += g * g;
                sum[(x + 1) + (y + 1) * W] = sum[(x + 1) + y * W] + rs;
                sq[(x + 1) + (y + 1) * W] = sq[(x + 1) + y * W] + rq;
            }
        }
        List<Rectangle> hits = new ArrayList<Rectangle>();
        for (double s = 1; winW * s <= w && winH * s <= h; s *= 1.1) {
            int ww = (int) Math.round(winW * s), wh = (int) Math.round(winH * s);
            int step = Math.max(2, (int) Math.round(s));
            for (Stage stage : stages)
                for (Tree t : stage.trees) t.scale(s, ww, wh);
            for (int y = 0; y + wh <= h; y += step)
                for (int x = 0; x + ww <= w; x += step)
                    if (passes(sum, sq, W, x, y, ww, wh)) hits.add(new Rectangle(x, y, ww, wh));
        }
        return group(hits, minNeighbours);
    }

    /** Runs the cascade, scaled to the window size, on the window at (x, y) of size ww x wh. */
    private boolean passes(long[] sum, long[] sq, int W, int x, int y, int ww, int wh) {
        double area = (double) ww * wh;
        double mean = rectSum(sum, W, x, y, ww, wh) / area;
        double var = rectSum(sq, W, x, y, ww, wh) / area - mean * mean;
        double norm = var > 1 ? Math.sqrt(var) : 1;
        for (Stage stage : stages) {
            double total = 0;
            for (Tree t : stage.trees) {
                int n = 0;
                while (true) {
                    int[][] r = t.scaledRects[n];
                    double value = 0;
                    for (int k = 0; k < r.length; k++)
                        value += t.scaledWeights[n][k] * rectSum(sum, W, x + r[k][0], y + r[k][1], r[k][2], r[k][3]);
                    int next = value / area < t.threshold[n] * norm ? t.left[n] : t.right[n];
                    if (next < 0) {
                        total += t.leaves[-1 - next];
                        break;
                    }
                    n = next;
                }
            }
            if (total < stage.threshold) return false;
        }
        return true;
    }

    private static double rectSum(long[] ii, int W, int x, int y, int w, int h) {
        return ii[(x + w) + (y + h) * W] - ii[x + (y + h) * W] - ii[(x + w) + y * W] + ii[x + y * W];
    }

    /** Averages hits that nearly coincide (within a fifth of their size) and keeps large groups. */
    private static List<Rectangle> group(List<Rectangle> hits, int minNeighbours) {
        int n = hits.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                if (similar(hits.get(i), hits.get(j))) parent[find(parent, i)] = find(parent, j);
        int[] count = new int[n];
        long[][] acc = new long[n][4];
        for (int i = 0; i < n; i++) {
            int c = find(parent, i);
            Rectangle r = hits.get(i);
            count[c]++;
            acc[c][0] += r.x; acc[c][1] += r.y; acc[c][2] += r.width; acc[c][3] += r.height;
        }
        List<Rectangle> res = new ArrayList<Rectangle>();
        for (int c = 0; c < n; c++)
            if (count[c] > 0 && count[c] >= minNeighbours)
                res.add(new Rectangle((int) (acc[c][0] / count[c]), (int) (acc[c][1] / count[c]),
                        (int) (acc[c][2] / count[c]), (int) (acc[c][3] / count[c])));
        return res;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) i = parent[i] = parent[parent[i]];
        return i;
    }

    private static boolean similar(Rectangle a, Rectangle b) {
        double d = 0.2 * (Math.min(a.width, b.width) + Math.min(a.height, b.height)) * 0.5;
        return Math.abs(a.x - b.x) <= d && Math.abs(a.y - b.y) <= d
                && Math.abs(a.x + a.width - b.x - b.width) <= d && Math.abs(a.y + a.height - b.y - b.height) <= d;
    }

    // ------------------------------------------------------------------ XML helpers

    private static Element firstElement(Node parent) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) return (Element) c;
        return null;
    }

    private static Element child(Element parent, String name) {
        if (parent == null) return null;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && ((Element) c).getTagName().equals(name)) return (Element) c;
        return null;
    }

    /** The element children of parent (the "_" items of an OpenCV sequence). */
    private static List<Element> items(Element parent) {
        List<Element> res = new ArrayList<Element>();
        if (parent != null)
            for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof Element) res.add((Element) c);
        return res;
    }

    private static double[] numbers(Element e) {
        String text = e.getTextContent().trim();
        if (text.isEmpty()) return new double[0];
        String[] parts = text.split("\\s+");
        double[] res = new double[parts.length];
        for (int i = 0; i < parts.length; i++) res[i] = Double.parseDouble(parts[i]);
        return res;
    }

    private static double[] toArray(List<Double> l) {
        double[] res = new double[l.size()];
        for (int i = 0; i < res.length; i++) res[i] = l.get(i);
        return res;
    }
}
