package DalvoZo.mdl;

import static org.junit.Assert.assertEquals;

import DalvoZo.Template3D;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import javax.media.j3d.BranchGroup;
import javax.vecmath.Point3d;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs an X display, as Java 3D does for the template's spheres (run under xvfb-run). */
public class TemplateErrorTestTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Saves a .t3d beside name.obj holding the eyes 10 apart and a third point at (0, 10 + dy, 0). */
    String template(String name, double dy) throws Exception {
        Template3D t = new Template3D();
        BranchGroup bg = new BranchGroup();
        t.addPoint(new Point3d(0, 0, 0), bg);
        t.addPoint(new Point3d(10, 0, 0), bg);
        t.addPoint(new Point3d(0, 10 + dy, 0), bg);
        String obj = new File(dir.getRoot(), name + ".obj").getPath();
        t.saveTemplate(obj, false);
        return obj;
    }

    String list(String name, String entry) throws Exception {
        File f = new File(dir.getRoot(), name);
        try (PrintWriter w = new PrintWriter(f)) {
            w.println(entry);
        }
        return f.getPath();
    }

    /** A point 3 off with the eyes 10 apart, over 3 points, gives an error of 0.1. */
    @Test
    public void errorIsMeanDistanceOverEyeDistance() throws Exception {
        String hand = list("hand.txt", "\"" + template("hand", 0) + "\"");
        String auto = list("auto.txt", template("auto", 3).replace(".obj", ".jpg"));
        File csv = new File(dir.getRoot(), "errors.csv");
        TemplateErrorTest.main(new String[] { hand, auto, csv.getPath() });
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Trial, error", lines.get(0));
        assertEquals(2, lines.size());
        String[] cols = lines.get(1).split(",");
        assertEquals("0", cols[0]);
        assertEquals(0.1, Double.parseDouble(cols[1].trim()), 1e-9);
    }
}
