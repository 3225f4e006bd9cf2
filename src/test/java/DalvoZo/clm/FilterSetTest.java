/*
 * Trains a one-point FilterSet on the Fourier transform of a seeded random 128x128 image, then
 * checks that a response search started 4 pixels off lands exactly on the training point.
 */
package DalvoZo.clm;

import static org.junit.Assert.assertEquals;

import Facemorph.Complex;
import Facemorph.FloatImage;
import Facemorph.Template;
import Facemorph.oesf.OESF;

import java.util.Random;

import org.junit.Test;

public class FilterSetTest {

    /** A filter trained at a template point on one frame responds with its peak at that point. */
    @Test
    public void trainedFilterPeaksAtTrainingPoint() {
        FloatImage img = new FloatImage(128, 128);
        // A fixed seed keeps the image, and so the result, the same on every run.
        Random r = new Random(3);
        for (int i = 0; i < 128 * 128; i++) img.getData()[i] = r.nextFloat() * 255;
        Complex[] data = OESF.convert(img);
        Complex.fftNd(data, new int[] { 128, 128 }, false);
        Template tem = new Template();
        tem.addPoint(40, 70);

        FilterSet fs = new FilterSet(1);
        fs.update(data, tem, 0);
        fs.updateResponses(img);
        // The search starts at (44, 66), 4 pixels from the trained point (40, 70) in both x and y,
        // and the check allows no error.
        double[] cqf = { 44, 66, 0, 0, 0, 0 };
        fs.getResponse(0, 1, cqf, 16);

        assertEquals(40, cqf[0], 0);
        assertEquals(70, cqf[1], 0);
    }
}
