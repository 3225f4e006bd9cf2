/*
 * Fits a morphable model to a subject image by scoring parameter vectors for the GA base class.
 * Each call maps a normalised vector into the [min, max] range and passes it to the shared
 * MorphOffscreen with the shape and colour counts. It then recalculates, redraws and renders into
 * the current and stencil images. func turns that render into a negated, stencil-masked error
 * against the subject, while onIteration also redraws the canvas and writes a JPEG of the render.
 */
package DalvoZo.fitter;

import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;

public class GAFitter extends GA {

    public int shpCount, colCount;
    int debugCount = 0;

    FloatImage[] current;
    FloatImage[] subject;
    FloatImage stencil;
    double min[], max[];
    double p[];
    double s[];
    double lambda;

    MorphOffscreen morphOffscreen;

    public GAFitter(int scount, int ccount, boolean[] selected, FloatImage[] cur, FloatImage[] sub, double[] min, double[] max, double[] p, double[] s, double lambda, MorphOffscreen morphOffscreen) {
        super(selected);
        this.morphOffscreen = morphOffscreen;
        this.shpCount = scount;
        this.colCount = ccount;

        this.current = cur;
        this.subject = sub;
        // The stencil takes the size of the first current channel, and render fills it alongside
        // the three colour channels.
        this.stencil = new FloatImage(current[0].getWidth(), current[0].getHeight());
        this.min = min;
        this.max = max;
        this.lambda = lambda;
        this.p = p;
        this.s = s;
    }

    /**
     * Maps each normalised value into its own range: with min -2 and max 4, the value 0.5 becomes
     * 0.5*6 - 2 = 1. min and max must be at least as long as params.
     */
    public double[] convertParams(double[] params) {
        double[] newParams = new double[params.length];
        for (int i = 0; i < params.length; i++) {
            newParams[i] = params[i] * (max[i] - min[i]) + min[i];
        }
        return newParams;
    }

    /**
     * Inverse of convertParams: with the same range, 1 becomes (1 + 2) / 6 = 0.5. Each max[i] must
     * differ from min[i].
     */
    public double[] reconvertParams(double[] params) {
        double[] newParams = new double[params.length];
        for (int i = 0; i < params.length; i++) {
            newParams[i] = (params[i] - min[i]) / (max[i] - min[i]);
        }
        return newParams;
    }
   int iterationCount =0;
    @Override
public void onIteration(double[] params) {
    // updating render to vals
    double[] newParams = convertParams(params);
    morphOffscreen.setParameters(newParams, shpCount, colCount);
    morphOffscreen.recalculate();
    morphOffscreen.offscreenColourListener.setWeights(morphOffscreen.colourWeights);
    morphOffscreen.offscreenColour.display();
    morphOffscreen.canvas.display();
    morphOffscreen.render(current, stencil, subject);


    boolean debug = true;
    if (debug) {
        BufferedImage rendered = FloatImage.reconvertImage(current[0], current[1], current[2]);
        FloatImage stencil2 = stencil.shift(0, 200);
        FloatImage.reconvertImage(stencil2, stencil2, stencil2);

        try {
            // The counter advances on every call, so each iteration writes a new file in the
            // working directory. A write failure is only printed.
            FileOutputStream out = new FileOutputStream("iteration_image" + iterationCount++ + ".jpg");
            ImageToJpeg.writeJpeg(rendered, out, null);
            out.flush();
            out.close();
            debugCount++;
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}

    @Override
    public double func(double[] params) {
        // updating render to vals
        // calculate error ignoring gls
        double[] newParams = convertParams(params);
        morphOffscreen.setParameters(newParams, shpCount, colCount);
        morphOffscreen.recalculate();
        morphOffscreen.offscreenColourListener.setWeights(morphOffscreen.colourWeights);
        morphOffscreen.offscreenColour.display();
        morphOffscreen.render(current, stencil, subject);

        boolean debug = false;
        if (debug) {
            BufferedImage rendered = FloatImage.reconvertImage(current[0], current[1], current[2]);
            FloatImage stencil2 = stencil.shift(0, 200);
            FloatImage.reconvertImage(stencil2, stencil2, stencil2);

            try {
                FileOutputStream out = new FileOutputStream("S:\\Fitter\\fitting\\output_image" + debugCount + ".jpg");
                ImageToJpeg.writeJpeg(rendered, out, null);
                out.flush();
                out.close();
                debugCount++;
            } catch (Exception e) {
                System.out.println(e);
            }
        }

        for (int l = 0; l < 3; l++) {
        }
        double newError = 0;
        for (int l = 0; l < 3; l++) {
            // subtract works in place, so after this loop current holds the difference from the
            // subject, not the render.
            current[l].subtract(subject[l]);
            newError += current[l].dotProduct(current[l], stencil);
        }
        // The stencil dotted with itself is the normaliser. When it is zero, the error is left
        // unscaled, which avoids dividing by zero.
        double pixCount = stencil.dotProduct(stencil);
        if (pixCount != 0) {
            newError /= pixCount;
        }
        // penalise renders that cover only part of the image
        newError += (300*3.0)*(1-(pixCount / (stencil.getWidth() * stencil.getHeight())));
        // With a 640x480 stencil and pixCount 76800, the penalty adds 900 * (1 - 0.25) = 675. The
        // error is negated, so a closer fit gives a larger value.
        return -newError;
    }
}
