package DalvoZo.mdl;

import static org.junit.Assert.assertEquals;

import Facemorph.FloatImage;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import org.junit.Test;

/** Needs an X display for the offscreen GL warper (run under xvfb-run). */
public class GLGroupwiseImageRegistrationTest {

    /** Each face drawn into the mean frame through its grid, on the GPU, lines up in the mean. */
    @Test
    public void averageOfAlignedImagesKeepsThePattern() {
        int w = GroupwiseImageRegistrationTest.W, h = GroupwiseImageRegistrationTest.H;
        ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
        images.add(GroupwiseImageRegistrationTest.image(0));
        images.add(GroupwiseImageRegistrationTest.image(3));
        GLGroupwiseImageRegistration gir = new GLGroupwiseImageRegistration(images, 4, 5, 4);
        // The second face's grid points sit 3 pixels to the right, where its pattern is.
        for (Point2D.Float p : gir.partialWarps.get(1)) p.x += 3;
        FloatImage[] av = gir.calculateAverage(-1, gir.getInitialPoints());
        for (int y = 0; y < h - 1; y++)
            for (int x = 0; x < w - 4; x++)
                assertEquals("pixel " + x + "," + y, GroupwiseImageRegistrationTest.red(x, y), av[0].get(x, y), 1f);
    }
}
