/*
 * Checks that MovieMaker writes an AVI file from three small JPEG frames. The frames helper writes
 * three 16x8 images that each differ by one white pixel. The test makes the movie, checks the RIFF
 * and AVI tags at the start of the file, then finds the avih main header and reads its frame
 * count.
 */
package DalvoZo.capture;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MovieMakerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Three numbered 16x8 JPEG frames, as Preview saves them. */
    private File[] frames() throws Exception {
        File[] jpegs = new File[3];
        for (int i = 0; i < 3; i++) {
            BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
            // Pixel (i, 0) is set white, so each frame differs from the others.
            img.setRGB(i, 0, 0xffffff);
            jpegs[i] = new File(dir.getRoot(), "capture" + i + ".jpg");
            ImageIO.write(img, "jpg", jpegs[i]);
        }
        return jpegs;
    }

    /**
     * Naive byte search that returns the offset of the first match of the tag, or -1 if there is
     * none.
     */
    private static int indexOf(byte[] data, String tag) {
        byte[] t = tag.getBytes();
        outer:
        for (int i = 0; i + t.length <= data.length; i++) {
            for (int j = 0; j < t.length; j++) {
                if (data[i + j] != t[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A name ending in .avi gives an AVI movie of the three frames. */
    @Test
    public void makesAviMovieOfTheFrames() throws Exception {
        File avi = new File(dir.getRoot(), "turn.avi");
        new MovieMaker(16, 8, 2.5, avi, frames()).makeMovie();
        byte[] data = Files.readAllBytes(avi.toPath());
        assertEquals("RIFF", new String(data, 0, 4));
        assertEquals("AVI ", new String(data, 8, 4));
        int avih = indexOf(data, "avih");
        // After the 4-byte tag and 4-byte size come four 32-bit header fields, so the total frame
        // count starts 24 bytes after the tag; RIFF integers are little-endian.
        assertEquals(3, ByteBuffer.wrap(data, avih + 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }
}
