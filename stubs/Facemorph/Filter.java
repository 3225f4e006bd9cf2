// Stand-in for the Facemorph library class Filter, written for DalvoZo from its callers.
package Facemorph;

/**
 * A symmetric 1-D filter kernel of 2*half+1 taps, applied separably by Pyramid (for example
 * half 2 for 5 taps, 5 for 11 taps).
 */
public class Filter {

    /** Boundary mode read with the filter set from a filter file; kept with the filter. */
    public int bm;
    final int half;
    final float[] taps;

    public Filter(int half, float[] taps) {
        this.half = half;
        this.taps = taps;
    }

    /** Sum of the taps: the response to a constant signal. */
    float dcGain() {
        float s = 0;
        for (float t : taps) s += t;
        return s;
    }

    /** Alternating sum of the taps: the response at the highest frequency. */
    float nyquistGain() {
        float s = 0;
        for (int i = 0; i < taps.length; i++) s += ((i - half) % 2 == 0) ? taps[i] : -taps[i];
        return s;
    }

    /** dst = this kernel scaled by s along x then y of src, taps step pixels apart. */
    void convolve(FloatImage src, FloatImage dst, int step, float s) {
        float[] f = scaled(s);
        src.convolve_x(dst, f, half, step);
        dst.convolve_y(dst, f, half, step);
    }

    float[] scaled(float s) {
        float[] f = new float[taps.length];
        for (int i = 0; i < f.length; i++) f[i] = taps[i] * s;
        return f;
    }
}
