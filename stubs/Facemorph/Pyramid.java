// Stand-in for the Facemorph library class Pyramid, written for DalvoZo from its callers.
package Facemorph;

/**
 * An undecimated (a trous) wavelet pyramid of one image plane. Level l (0 = finest) holds the
 * high-pass responses of the level-l smoothed image across x (horizontal[l]) and across y
 * (vertical[l]), with filter taps 2^l pixels apart; smooth holds what is left after all levels.
 * A magnitude pyramid (from magnitude or add_to_variance) keeps per-pixel band energy in
 * horizontal[l], zero in vertical[l], and no smooth image.
 */
public class Pyramid {

    public FloatImage smooth;
    public FloatImage[] horizontal = new FloatImage[0];
    public FloatImage[] vertical = new FloatImage[0];
    public int levels;
    /** The analysis filters of the last build_pyramid, used to refine the synthesis. */
    private Filter analysisH, analysisG;
    private static final int REFINE = 10;

    /** Starts a new pyramid on a copy of img (decomposed by build_pyramid). */
    public void setImage(FloatImage img) {
        smooth = img.copy();
        levels = 0;
        horizontal = new FloatImage[0];
        vertical = new FloatImage[0];
    }

    /** Splits smooth into n levels: G across x and y gives the bands, H on both axes the next smooth. */
    public void build_pyramid(Filter H, Filter G, int n) {
        analysisH = H;
        analysisG = G;
        levels = n;
        horizontal = new FloatImage[n];
        vertical = new FloatImage[n];
        FloatImage s = smooth;
        for (int l = 0; l < n; l++) {
            int step = 1 << l;
            horizontal[l] = new FloatImage();
            vertical[l] = new FloatImage();
            s.convolve_x(horizontal[l], G.taps, G.half, step);
            s.convolve_y(vertical[l], G.taps, G.half, step);
            FloatImage next = new FloatImage();
            H.convolve(s, next, step, 1f);
            s = next;
        }
        smooth = s;
    }

    /**
     * Synthesis: rebuilds the smooth image of each finer level from the coarser smooth image (H2
     * on both axes) and the two bands (K across the band's direction, L along it); the L1/K1
     * pair serves level 0 and L2/K2 the coarser levels. H2 and L are normalised to pass a
     * constant unchanged and K to pass the highest frequency unchanged. As such a filter set
     * only approximately inverts build_pyramid, the result is refined a few times by
     * synthesising what the analysis of the estimate still misses. n < 0 (or more than there
     * are) collapses every level; otherwise the n coarsest levels are collapsed and dropped.
     */
    public void collapse_pyramid(Filter H2, Filter L1, Filter K1, Filter L2, Filter K2, int n) {
        if (n < 0 || n > levels) n = levels;
        for (int l = levels - 1; l >= levels - n; l--) {
            int step = 1 << l;
            Filter L = l == 0 ? L1 : L2, K = l == 0 ? K1 : K2;
            FloatImage s = synthesise(smooth, horizontal[l], vertical[l], H2, L, K, step);
            for (int it = 0; analysisH != null && it < REFINE; it++) {
                FloatImage ds = new FloatImage(), dh = new FloatImage(), dv = new FloatImage();
                s.convolve_x(dh, analysisG.taps, analysisG.half, step);
                s.convolve_y(dv, analysisG.taps, analysisG.half, step);
                analysisH.convolve(s, ds, step, 1f);
                ds.scale(-1);
                ds.add(smooth);
                dh.scale(-1);
                dh.add(horizontal[l]);
                dv.scale(-1);
                dv.add(vertical[l]);
                s.add(synthesise(ds, dh, dv, H2, L, K, step));
            }
            smooth = s;
        }
        levels -= n;
        horizontal = java.util.Arrays.copyOf(horizontal, levels);
        vertical = java.util.Arrays.copyOf(vertical, levels);
    }

    private static FloatImage synthesise(FloatImage sm, FloatImage h, FloatImage v, Filter H2,
            Filter L, Filter K, int step) {
        FloatImage s = new FloatImage();
        H2.convolve(sm, s, step, 1f / H2.dcGain());
        float[] lf = L.scaled(1f / L.dcGain()), kf = K.scaled(1f / K.nyquistGain());
        FloatImage t = new FloatImage();
        h.convolve_x(t, kf, K.half, step);
        t.convolve_y(t, lf, L.half, step);
        s.add(t);
        v.convolve_x(t, lf, L.half, step);
        t.convolve_y(t, kf, K.half, step);
        s.add(t);
        return s;
    }

    public void copy(Pyramid p) {
        analysisH = p.analysisH;
        analysisG = p.analysisG;
        levels = p.levels;
        smooth = p.smooth == null ? null : p.smooth.copy();
        horizontal = new FloatImage[levels];
        vertical = new FloatImage[levels];
        for (int l = 0; l < levels; l++) {
            horizontal[l] = p.horizontal[l].copy();
            vertical[l] = p.vertical[l].copy();
        }
    }

    /** Turns the bands into local magnitudes sqrt(h^2 + v^2), held in horizontal. */
    public void magnitude() {
        for (int l = 0; l < levels; l++) {
            float[] h = horizontal[l].getData(), v = vertical[l].getData();
            for (int i = 0; i < h.length; i++) {
                h[i] = (float) Math.sqrt(h[i] * h[i] + v[i] * v[i]);
                v[i] = 0f;
            }
        }
    }

    /**
     * Running mean over n earlier pyramids and p of the band energy h^2 + v^2 (n = 0 starts
     * afresh with p's size and level count).
     */
    public void add_to_variance(Pyramid p, int n) {
        if (n == 0 || levels != p.levels) {
            n = 0;
            levels = p.levels;
            horizontal = new FloatImage[levels];
            vertical = new FloatImage[levels];
            for (int l = 0; l < levels; l++) {
                horizontal[l] = new FloatImage(p.horizontal[l].getWidth(), p.horizontal[l].getHeight());
                vertical[l] = new FloatImage(p.horizontal[l].getWidth(), p.horizontal[l].getHeight());
            }
            smooth = null;
        }
        for (int l = 0; l < levels; l++) {
            float[] e = horizontal[l].getData(), h = p.horizontal[l].getData(), v = p.vertical[l].getData();
            for (int i = 0; i < e.length; i++) e[i] = (n * e[i] + h[i] * h[i] + v[i] * v[i]) / (n + 1);
        }
    }

    /**
     * Rescales the bands so their local magnitude matches mag (level by level); mag holds
     * magnitudes when magnitudes is true and energies (variances) otherwise. Pixels with no
     * band signal stay as they are.
     */
    public void adaptAverage(Pyramid mag, boolean magnitudes) {
        for (int l = 0; l < Math.min(levels, mag.levels); l++) {
            float[] h = horizontal[l].getData(), v = vertical[l].getData(), t = mag.horizontal[l].getData();
            for (int i = 0; i < h.length; i++) {
                double m = Math.sqrt(h[i] * h[i] + v[i] * v[i]);
                if (m < 1e-6) continue;
                double target = magnitudes ? t[i] : Math.sqrt(Math.max(0, t[i]));
                h[i] *= target / m;
                v[i] *= target / m;
            }
        }
    }

    /** Filters every band with F on both axes, taps 2^l pixels apart at level l. */
    public void convolve(Filter F) {
        for (int l = 0; l < levels; l++) {
            F.convolve(horizontal[l], horizontal[l], 1 << l, 1f);
            F.convolve(vertical[l], vertical[l], 1 << l, 1f);
        }
    }

    /** this += w*p, band by band (and the smooth images when both have one). */
    public void addWeighted(Pyramid p, float w) {
        for (int l = 0; l < Math.min(levels, p.levels); l++) {
            horizontal[l].add(p.horizontal[l], w);
            vertical[l].add(p.vertical[l], w);
        }
        if (smooth != null && p.smooth != null) smooth.add(p.smooth, w);
    }

    public void scale(float s) {
        for (int l = 0; l < levels; l++) {
            horizontal[l].scale(s);
            vertical[l].scale(s);
        }
        if (smooth != null) smooth.scale(s);
    }

    /** Sum over all bands of the pixel products with p's bands. */
    public float dotProduct(Pyramid p) {
        double s = 0;
        for (int l = 0; l < Math.min(levels, p.levels); l++)
            s += horizontal[l].dotProduct(p.horizontal[l]) + vertical[l].dotProduct(p.vertical[l]);
        return (float) s;
    }
}
