package DalvoZo.mdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Facemorph.FloatImage;
import Facemorph.MultiscaleWarp;
import Facemorph.aam.CAAMSolver;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import org.junit.Test;

public class GroupwiseImageRegistrationTest {

    static final int W = 32, H = 24;

    /** A pattern with no straight run, so a misaligned copy shows in the average. */
    static int red(int x, int y) {
        return (x * x * 7 + y * 13) % 250;
    }

    /** Image a drawn shifted right by dx pixels. */
    static BufferedImage image(int dx) {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                img.setRGB(x, y, red(Math.max(0, x - dx), y) << 16 | 80 << 8 | 40);
        return img;
    }

    static GroupwiseImageRegistration registration() {
        ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
        images.add(image(0));
        images.add(image(3));
        return new GroupwiseImageRegistration(images, 10);
    }

    /** A bright disc, the face, on a flat grey ground, moved by (dx, dy). */
    static BufferedImage disc(int dx, int dy) {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                img.setRGB(x, y, Math.hypot(x - 14 - dx, y - 11 - dy) < 6 ? 0xe0c0a0 : 0x808080);
        return img;
    }

    /** Fits w as the translation (tx, ty) through a few control points. */
    static void translate(MultiscaleWarp w, float tx, float ty) {
        Point2D.Float[] src = { new Point2D.Float(2, 2), new Point2D.Float(12, 3), new Point2D.Float(5, 9), new Point2D.Float(9, 7) };
        Point2D.Float[] dst = new Point2D.Float[src.length];
        for (int i = 0; i < src.length; i++) dst[i] = new Point2D.Float(src[i].x + tx, src[i].y + ty);
        w.interpolate(src.length, src, dst, true);
    }

    /** Each face warped by its partial warp lines up, so the mean shows the pattern unblurred. */
    @Test
    public void averageOfAlignedImagesKeepsThePattern() {
        GroupwiseImageRegistration gir = registration();
        translate(gir.partialWarps.get(0), 0, 0);
        translate(gir.partialWarps.get(1), 3, 0);
        FloatImage[] av = gir.calculateAverage(-1);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W - 3; x++)
                assertEquals("pixel " + x + "," + y, red(x, y), av[0].get(x, y), 0.5f);
    }

    /** The half-size level's warps come up with their shifts doubled, at every pixel. */
    @Test
    public void upsampledWarpDoublesTheCoarseShift() {
        GroupwiseImageRegistration gir = registration();
        gir.lowres = gir.getLowRes();
        assertEquals(W / 2, gir.lowres.width);
        for (MultiscaleWarp w : gir.lowres.partialWarps) translate(w, 1.5f, -0.5f);
        gir.upsampleWarps();
        for (MultiscaleWarp w : gir.partialWarps)
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++) {
                    float[] u = w.get(x, y);
                    assertEquals(x + 3, u[0], 1e-3);
                    assertEquals(y - 1, u[1], 1e-3);
                }
    }

    /** A smooth face drawn shifted right by dx pixels, as three float planes. */
    static FloatImage[] smooth(double dx) {
        FloatImage[] f = new FloatImage[3];
        for (int k = 0; k < 3; k++) f[k] = new FloatImage(W, H);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                double v = 128 + 60 * Math.sin((x - dx) * 0.3) + 40 * Math.cos(y * 0.35);
                for (int k = 0; k < 3; k++) f[k].set(x, y, (float) v);
            }
        return f;
    }

    /**
     * One step of optimiseTaylor: the solver's update, added to the control points, moves a face
     * drawn 1.5 pixels to the right onto the average (compared off the right edge, which the warp
     * pulls from outside the image).
     */
    @Test
    public void taylorStepMovesTheFaceOntoTheAverage() {
        GroupwiseImageRegistration gir = registration();
        float[][] at = { { 8, 6 }, { 24, 6 }, { 8, 18 }, { 24, 18 }, { 16, 12 } };
        gir.pcount = at.length;
        gir.pts = new Point2D.Float[at.length];
        gir.initialPts = new Point2D.Float[at.length];
        double[] p = new double[2 * at.length];
        for (int i = 0; i < at.length; i++) {
            gir.pts[i] = new Point2D.Float(at[i][0], at[i][1]);
            gir.initialPts[i] = new Point2D.Float(at[i][0], at[i][1]);
            p[2 * i] = at[i][0];
            p[2 * i + 1] = at[i][1];
        }
        FloatImage[] average = smooth(0), face = smooth(1.5);
        CAAMSolver ts = gir.getCAAMSolver(average, gir.calculateDerivatives(average, 20));
        double[] update = ts.getUpdate(gir.vectorise(face));
        for (int i = 0; i < at.length; i++) {
            assertEquals("x step of point " + i, 1.5, update[2 * i], 0.5);
            assertEquals("y step of point " + i, 0, update[2 * i + 1], 0.5);
            p[2 * i] += update[2 * i];
            p[2 * i + 1] += update[2 * i + 1];
        }
        FloatImage[] moved = gir.getWarped(p, face);
        double before = 0, after = 0;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W - 2; x++) {
                before += Math.abs(face[0].get(x, y) - average[0].get(x, y));
                after += Math.abs(moved[0].get(x, y) - average[0].get(x, y));
            }
        assertTrue(after < before / 4);
    }

    /**
     * The exact warp of a face moved by (3, 2) takes the registration's error to almost nothing:
     * at the borders the warp pulls in the ground at the image's edge, not black.
     */
    @Test
    public void exactWarpOfAMovedFaceRemovesTheError() {
        ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
        images.add(disc(0, 0));
        images.add(disc(3, 2));
        GroupwiseImageRegistration gir = new GroupwiseImageRegistration(images, 10);
        double before = gir.calculateObjectiveFunction();
        translate(gir.partialWarps.get(1), 3, 2);
        assertTrue(gir.calculateObjectiveFunction() < before / 100);
    }
}
