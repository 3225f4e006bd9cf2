/*
 * Reads a PatchSet file that names a mean .fimg and one basis patch .fimg, and checks project
 * against hand-worked numbers. With a Version 1 header, the mean is subtracted from the strip, the
 * difference is weighted by the patch, and the mean is added back. The second file has no header,
 * so it has no mean, and the strip itself is projected. Both cases use a 2 by 2 strip and the same
 * unit-length patch.
 */
package DalvoZo.clm;

import static org.junit.Assert.assertEquals;

import Facemorph.FloatImage;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchSetTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A version-1 set: the mean and basis .fimg files load, and a strip projects onto the first patch. */
    @Test
    public void readsFimgPatchesAndProjects() throws Exception {
        FloatImage mean = new FloatImage(2, 2);
        FloatImage patch = new FloatImage(2, 2);
        for (int i = 0; i < 4; i++) {
            mean.getData()[i] = 10 + i;
            // The patch is (0, 0.6, 0.8, 0), whose squared length is 0.36 + 0.64 = 1, so one dot
            // product gives the weight exactly.
            patch.getData()[i] = i == 1 ? 0.6f : i == 2 ? 0.8f : 0f;
        }
        mean.write(new File(dir.getRoot(), "mean.fimg").getPath());
        patch.write(new File(dir.getRoot(), "patch_0.fimg").getPath());
        File set = dir.newFile("set.txt");
        try (PrintWriter pw = new PrintWriter(set)) {
            pw.println("Version 1");
            pw.println("mean.fimg 2.0");
            pw.println("1");
            pw.println("1.0 patch_0.fimg");
            pw.println("0");
        }

        PatchSet ps = new PatchSet();
        ps.read(set.getPath());
        FloatImage strip = new FloatImage(2, 2);
        // The mean is (10, 11, 12, 13), so only the second value differs from it.
        float[] s = { 10, 16, 12, 13 };
        System.arraycopy(s, 0, strip.getData(), 0, 4);
        FloatImage r = ps.project(strip);

        // strip - mean = (0, 5, 0, 0); weight 5*0.6 = 3 gives mean + 3*patch.
        float[] expect = { 10, 11 + 1.8f, 12 + 2.4f, 13 };
        for (int i = 0; i < 4; i++)
            assertEquals(expect[i], r.getData()[i], 1e-5f);

        // a set without a version header has no mean: the strip itself gives weight 16*0.6 + 12*0.8
        File bare = dir.newFile("bare.txt");
        try (PrintWriter pw = new PrintWriter(bare)) {
            pw.println("1");
            pw.println("1.0 patch_0.fimg");
            pw.println("0");
        }
        ps = new PatchSet();
        ps.read(bare.getPath());
        System.arraycopy(s, 0, strip.getData(), 0, 4);
        r = ps.project(strip);
        // The weight is 9.6 + 9.6 = 19.2, so the result is 19.2 times the patch: (0, 11.52, 15.36,
        // 0).
        float[] bareExpect = { 0, 19.2f * 0.6f, 19.2f * 0.8f, 0 };
        for (int i = 0; i < 4; i++)
            assertEquals(bareExpect[i], r.getData()[i], 1e-4f);
    }
}
