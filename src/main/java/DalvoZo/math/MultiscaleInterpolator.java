package DalvoZo.math;

import java.awt.geom.Point2D;
import java.util.Vector;

import javax.vecmath.Matrix3f;
import javax.vecmath.SingularMatrixException;
import javax.vecmath.Vector3f;

//----------------------------------------------------------------------------
/**
 * Implements multiscale linear interpolation to construct a smooth surface
 * from sparse data.  We find a coefficient matrix which minimizes the least
 * squared error between the interpolation and a set of input data points.  The
 * input data points must be inside the image plane.
 */
//----------------------------------------------------------------------------

public class MultiscaleInterpolator {
    /**
     * All per-pixel arrays have width*height entries, indexed as x + width*y.
     */
    int width, height;          // Height and width of interpolation plane
    int dim;                    // Dimension of the tuple
    /**
     * 1 where a data point fixes the pixel, 0 where it is a hole to fill; coarser levels hold
     * fractional weights before normalising.
     */
    float support[];            //  weights from nearby input data points
    float values[][];           //  input data points minus linear planar fit
    Vector3f linearModels[];    // Linear planar modes

    //------------------------------------------------------------------------
    /**
     * Constructor: width and height are dimensions of the image
     * to interpolate
     */
    //------------------------------------------------------------------------
    public MultiscaleInterpolator(int dim, int w, int h) {
        width = w;
        height = h;
        this.dim = dim;
        values = new float[dim][width*height];
        support = new float[width*height];
        linearModels = new Vector3f[dim];
    }

    //------------------------------------------------------------------------
    /**
     * Interpolate the sparse input data.  pos is a Vector of Point2D.Float's
     * giving the (x,y) position at which each input data point was found.
     * val is a vector of float[] tuples storing the data to interpolate.
     * val.elementAt(i) stores the values of the data at the position given by
     * pos.elementAt(i).
     */
    //------------------------------------------------------------------------
    public boolean interpolate(Vector pos, Vector val) {
        // Accumulates the normal equations of a least-squares plane v ≈ a·x + b·y + c, one plane
        // per dimension.
        Matrix3f mat = new Matrix3f();

        // Pairs are matched by index, so the two vectors must be the same length.
        if (pos.size() != val.size())
            return false;

        int n = pos.size();
        // Compute the linear model for each dimension
        for (int j = 0; j < dim; j++)
            linearModels[j] = new Vector3f();
        for (int i = 0; i < n; i++) {
            // Put the (x,y) data position into a class for easier processing
            Point2D.Float p = (Point2D.Float)pos.elementAt(i);
            float v[] = (float[])val.elementAt(i);
            // If some position didn't have the right number of dimensions, stop
            if (v.length != dim)
                return false;

            // Each point adds its outer product of (x, y, 1). Fewer than three non-collinear
            // points leave the sum singular.
            Matrix3f m = new Matrix3f(p.x*p.x, p.x*p.y, p.x,
            p.x*p.y, p.y*p.y, p.y,
            p.x    , p.y    , 1.0f);
            mat.add(m);
            for (int j = 0; j < dim; j++) {
                // Right-hand side: sums of x·v, y·v and v for each dimension.
                linearModels[j].x += p.x*v[j];
                linearModels[j].y += p.y*v[j];
                linearModels[j].z += v[j];
            }
        }

        // Solves for (a, b, c) by multiplying each right-hand side by the inverse of the summed
        // matrix.
        try {
            mat.invert();
        } catch (SingularMatrixException e) {
            return false;
        }
        for (int j = 0; j < dim; j++)
            mat.transform(linearModels[j]);

        // Second pass stores residuals from the plane, so the pyramid only has to smooth the
        // deviations. Points outside the grid still shaped the plane but store no residual.
        values = new float[dim][width*height];
        support = new float[width*height];
        for (int i = 0; i < n; i++) {
            Point2D.Float p = (Point2D.Float)pos.elementAt(i);
            // Rounded to the nearest pixel; two points landing on the same pixel leave only the
            // later one's value.
            int sx = Math.round(p.x), sy = Math.round(p.y); // Grid coordinates
            float v[] = (float[])val.elementAt(i);
            if (v.length != dim)
                return false;
            if (sx >= 0 && sx < width && sy >= 0 && sy < height) {
                int pix = sx + width*sy;
                support[pix] = 1.0f;        // Only count data points once
                for (int j = 0; j < dim; j++)
                    values[j][pix] = v[j] - (linearModels[j].x*p.x + linearModels[j].y*p.y + linearModels[j].z);
            }
        }

        interpolate();

        return true;
    }

    //------------------------------------------------------------------------
    /**
     * Interpolate the values in big
     */
    //------------------------------------------------------------------------
    int interpolate() {
        // Recursion ends once either side reaches 1. Each level halves both sizes, rounding up,
        // e.g. 5 → 3 → 2 → 1.
        if (width > 1 && height > 1) {
            MultiscaleInterpolator small = new MultiscaleInterpolator(dim,
            (width+1)/2, (height+1)/2);
            // big has the same size as this and holds the coarse solution expanded back to full
            // resolution.
            MultiscaleInterpolator big = new MultiscaleInterpolator(dim, width, height);
            small.reduce(this);
            small.interpolate();
            big.expand(small);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    int pix = x + y*width;
                    // Pixels with data keep their own residuals; only holes take the smoothed
                    // coarse value.
                    if (support[pix] == 0.0f)
                        for (int j = 0; j < dim; j++)
                            values[j][pix] = big.values[j][pix];
                }
        }
        return 1;
    }

    //------------------------------------------------------------------------
    /**
     * Reduce data in big array: assume everything else is the same
     */
    //------------------------------------------------------------------------
    public void reduce(MultiscaleInterpolator big) {
        // Binomial 1-4-6-4-1 kernel summing to 1. The 2-D weight is f[j]*f[i], so the full 5×5
        // kernel also sums to 1.
        float f[] = {1.0f/16, 4/16f, 6/16f, 4/16f, 1/16f}; // Filter weights
        int m = 2;
        int n = 5;
        // Must match the (w+1)/2 size used in interpolate(), and is also the number of samples
        // that reduce() writes.
        width = (big.width+1)/2;
        height = (big.height+1)/2;
        dim = big.dim;

        values = new float[dim][width*height];
        support = new float[width*height];
        // Values are zero at holes, so reducing them and then dividing by the reduced support
        // gives an average over known samples only.
        reduce(big.support, support, f, m, n, big.width, big.height, width, height);
        for (int j = 0; j < dim; j++) {
            reduce(big.values[j], values[j], f, m, n, big.width, big.height,
            width, height);
            divide(values[j], support);
        }
        // Afterwards support is 1 wherever any known sample fell under the kernel and 0 elsewhere.
        divide(support, support);
    }

    //------------------------------------------------------------------------
    /**
     * Reduce data in big array: output data is small.
     * Input arguments    Meaning
     *
     * float[] big     -- Input image
     * float[] small   -- Output image
     * float[] f         -- Filter coeffs
     * int m             -- Midpoint of filter size
     * int n             -- Size of filter kernel
     * int bw,bh      -- big width, height
     * int sw,sh      -- small width, height
     */
    //------------------------------------------------------------------------
    public void reduce(float[] big, float[] small, float[] f, int m, int n,
      int bw, int bh, int sw, int sh) {
        // Reflection period is twice the size. For example, with bw = 4, index -1 maps to 1, 4
        // maps to 3 and 5 maps to 2.
        int two_width = bw * 2;
        int two_height = bh * 2;
        int pix = 0;

        // Samples every other pixel in both directions, writing small in row order; that count
        // equals sw*sh only when sw = (bw+1)/2 and sh = (bh+1)/2.
        for (int y = 0; y < bh; y += 2) {
            for (int x = 0; x < bw; x += 2) {
                float sum = 0.0f;
                for (int j = 0, l = y-m; j < n; j++, l++) {
                    int z = Math.abs(l) % two_height;      // Mirror image
                    if (z >= bh)
                        z = two_height - z - 1;
                    for (int i = 0, k = x-m; i < n; i++, k++) {
                        int w = Math.abs(k) % two_width;   // Mirror image
                        if (w >= bw)
                            w = two_width - w - 1;
                        sum += f[j]*f[i]*big[w + z*bw];
                    }
                }
                small[pix] = sum;
                pix++;
            }
        }
    }

    //------------------------------------------------------------------------
    /**
     * Divide elements of array num by their counterparts in denom.
     * Return value of false signifies an error.
     */
    //------------------------------------------------------------------------
    public boolean divide(float num[], float denom[]) {
        if (num.length != denom.length)
            return false;
        for (int i = 0; i < num.length; i++)
            if (denom[i] != 0.0f)
                num[i] /= denom[i];
            else
                num[i] = 0.0f;                // Create holes where data doesn't exist
        return true;
    }

    //------------------------------------------------------------------------
    /**
     * Expand data in small array: assume everything else is the same
     */
    //------------------------------------------------------------------------
    int expand(MultiscaleInterpolator small) {

        // Weights sum to 2 per axis because only every other upsampled pixel is non-zero. Each
        // output pixel then receives either 6/8+1/8+1/8 or 4/8+4/8, i.e. 1.
        float filter[] = {1/8f, 4/8f, 6/8f, 4/8f, 1/8f}; // Filter weights
        int m = 2;
        int n = 5;

        // Uses this object's width and height, which must already be set by the constructor to the
        // target size.
        values = new float[dim][width*height];
        support = new float[width*height];
        for (int y = 0; y < small.height; y++)
            for (int x = 0; x < small.width; x++) {
                int X = 2*x;
                int Y = 2*y;
                // When this object's width is odd, 2*x stays in range; the guard also covers a
                // target smaller than twice the coarse size.
                if (X < width && Y < height) {         // Don't write out of range
                    int pix = X + Y*width;
                    int spix = x + y*small.width;
                    support[pix] = 1.0f;
                    for (int j = 0; j < dim; j++)
                        values[j][pix] = small.values[j][spix];
                }
            }
        convolve(filter, n, m);
        for (int j = 0; j < dim; j++)
            divide(values[j], support);
        return 1;
    }

    //------------------------------------------------------------------------
    /**
     * Convolve the current data with the given filter.
     */
    //------------------------------------------------------------------------
    void convolve(float filter[], int n, int m) {
        // Separable filter: x pass into tmp, then y pass back into this. Writing to a separate
        // array keeps each pass from reading its own output.
        MultiscaleInterpolator tmp = new MultiscaleInterpolator(dim, width, height);
        convolve_x(tmp, filter, n, m);
        tmp.convolve_y(this, filter, n, m);
    }

    //------------------------------------------------------------------------
    /**
     * Convolve the current data in the x direction with the given 1-D filter.
     */
    //------------------------------------------------------------------------
    void convolve_x(MultiscaleInterpolator output, float filter[], int n, int m) {
        convolve_x(support, output.support, filter, n, m, width, height);
        for (int j = 0; j < dim; j++)
            convolve_x(values[j], output.values[j], filter, n, m, width, height);
    }

    //------------------------------------------------------------------------
    /**
     * Convolve the current data in the x direction with the given 1-D filter.
     */
    //------------------------------------------------------------------------
    public void convolve_x(float input[], float output[], float filter[],
      int n, int m, int width, int height) {
        int two_width = width * 2;
        for (int y = 0, row = 0; y < height; y++, row += width)
            for (int x = 0; x < width; x++) {
                float sum = 0.0f;
                for (int i = 0, k = x-m; i < n; i++, k++) {
                    // Same reflection as in reduce: k = -1 reads column 1, and k = width reads
                    // column width-1.
                    int j = Math.abs(k) % two_width;   // Mirror image
                    if (j >= width)
                        j = two_width - j - 1;
                    sum += filter[i]*input[row + j];
                }
                output[row+x] = sum;
            }
    }

    //------------------------------------------------------------------------
    /**
     * Convolve the current values in the y direction with the given 1-D filter.
     */
    //------------------------------------------------------------------------
    void convolve_y(MultiscaleInterpolator output, float filter[], int n, int m) {
        convolve_y(support, output.support, filter, n, m, width, height);
        for (int j = 0; j < dim; j++)
            convolve_y(values[j], output.values[j], filter, n, m, width, height);
    }

    //------------------------------------------------------------------------
    /**
     * Convolve the current values in the y direction with the given 1-D filter.
     */
    //------------------------------------------------------------------------
    public void convolve_y(float input[], float output[], float filter[],
      int n, int m, int width, int height) {
        // Works on flat offsets, so the filter radius and the step become whole rows.
        m *= width;
        int two_height = width * height * 2;
        for (int x = 0; x < width; x++)
            for (int y = 0; y < width * height; y += width) {
                float sum = 0.0f;
                for (int i = 0, k = y-m; i < n; i++, k += width) {
                    int j = Math.abs(k) % two_height;   // Mirror image
                    if (j >= width*height)
                        j = two_height - j - width;
                    sum += filter[i]*input[j + x];
                }
                output[y + x] = sum;
            }
    }

    //------------------------------------------------------------------------
    /**
     * Get the interpolated (x,y) value.  Boundary cases return
     * the best linear guess based on the linear model fit to
     * the data.
     */
    //------------------------------------------------------------------------
    public float[] get(int x, int y) {
        float u[] = new float[dim];
        // Inside the grid, the smoothed residual is added back onto the plane. Outside it, only
        // the plane is returned.
        if (x >= 0 && x < width && y >= 0 && y < height) {
            int pix = x + y * width;
            for (int j = 0; j < dim; j++)
                u[j] = values[j][pix] + linearModels[j].x*x + linearModels[j].y*y
                + linearModels[j].z;
        } else
            for (int j = 0; j < dim; j++)
                u[j] = linearModels[j].x*x + linearModels[j].y*y + linearModels[j].z;
        return u;
    }

    //------------------------------------------------------------------------
    /**
     * Fast version of get.  Doesn't check bounds, so might generate an exception
     */
    //------------------------------------------------------------------------
    public float[] getNoCheck(int x, int y) {
        float u[] = new float[dim];
        // Stored values are residuals, so the plane is added back here as in get().
        int pix = x + y * width;
        for (int j = 0; j < dim; j++)
            u[j] = values[j][pix] + linearModels[j].x*x + linearModels[j].y*y
            + linearModels[j].z;
        return u;
    }

} // Class MultiscaleInterpolator
