package DalvoZo;
import Facemorph.PCA;
import Facemorph.Template;
import DalvoZo.batch.DefaultObjectGeometryFactory;
import DalvoZo.batch.ObjectGeometryFactory;
import DalvoZo.ui.EditTemplateToolBar;
import DalvoZo.ui.TypeInDialog;
import DalvoZo.util.TriangleSelectionJ3D;
import com.sun.j3d.utils.picking.PickCanvas;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Stack;
import java.util.Vector;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Morph;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Main window for 3D face analysis: shows the object geometry with its 3D template and selected
 * area, and runs the single and batch volume, template and PCA operations from its menus.
 */
public class DalvoZo2 extends javax.swing.JFrame implements MouseListener, MouseMotionListener, IDalvoZo {
    private PickCanvas templatePickCanvas;
    private Canvas3D canv;
    private float sphereSize = 1.0F;
    /**
     * Index of the template point waiting for a partner while pairing; -1 when none is pending.
     */
    private int start = -1;
    private Delineator del;
    private ObjectGeometry objGeom;
    private Template3D t3d = null;
    /**
     * Holds full copies of the template, pushed before each edit so that edit can be undone.
     */
    private Stack<Template3D> undoTemplateStack = new Stack<>();
    private TriangleSelectionJ3D selection;
    private BranchGroup areabg = null;
    private BranchGroup tbg = null;
    private BranchGroup tnbg = null;
    private TransformGroup objScale;
    float[] plane = {0.0F, 0.0F, 1.0F, 0.0F};
    Morph morph = null;
    private ObjectGeometryFactory objFactory=new DefaultObjectGeometryFactory();
	RotationDialog rDialog = null;
    private JCheckBoxMenuItem displayCheckbox;
    private JCheckBoxMenuItem displayNamesCheckbox;
    private EditTemplateToolBar editTemplateToolBar;
    private JToggleButton pairAllPointsButton;

    /**
     * Measures the volume between the face and a plane using the
     * marked or [re]created area
     */
    public void measureVolumeActionPerformed(ActionEvent evt) {
        float vol = selection.getVolumeToPlane(plane);
        System.out.println("Volume = " + vol);
        JOptionPane.showMessageDialog(this, "Volume to plane = " + vol, "Volume measurement result",
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Measures the volume between the face and the object geometry
     */
    public void measureVolumeToSurfaceActionPerformed(ActionEvent evt) {
        float vol = selection.getVolumeToSurface(objGeom);
        System.out.println("Volume = " + vol);
        JOptionPane.showMessageDialog(this, "Volume to surface = " + vol, "Volume measurement result",
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * saves an area file
     */
    public void saveAreaMenuItemActionPerformed(ActionEvent evt) {
        String saveFile = getFile(true, "area files", "area");
        if (saveFile == null) {
            return;
        }
        selection.write(saveFile);
    }

    /**
     * loads an area file and puts it on the screen
     */
    public void loadAreaMenuItemActionPerformed(ActionEvent evt) {
        String loadFile = getFile(false, "area files", "area");
        if (loadFile == null) {
            return;
        }
        // The loaded area replaces the current selection, so later volume measurements use it.
        selection = new TriangleSelectionJ3D();
        selection.read(loadFile);
        // Only one area is shown at a time; the previous area's branch group is detached before
        // the new one is added.
        if (areabg != null) {
            areabg.detach();
        }
        areabg = selection.makeSelection();
        objScale.addChild(areabg);
    }

    /**
     * reads in a list of area files and computes their volume
     *
     * saves the results in a comma separated variable file
     *
     * file format is:
     * area file
     * area file ...
     * etc
     *
     */
    public void batchAreaMenuItemActionPerformed(ActionEvent evt) {
        String batchFile = getFile(false, "batch area files", "txt");
        if (batchFile == null) {
            return;
        }
        String resFile = getFile(true, "volume results file", "csv");
        if (resFile == null) {
            return;
        }
        try {
            PrintWriter pw = new PrintWriter(resFile);
            FileReader fr = new FileReader(batchFile);
            StreamTokenizer st = new StreamTokenizer(fr);
            File f = new File(batchFile);
            // Every file named in the batch file is resolved against the batch file's own
            // directory; for /data/batch.txt and a.area the path read is /data/a.area.
            String directory = f.getParent() + File.separatorChar;
            // Allows filenames to be passed without the quotechar
            st.wordChars('_', '_');
            st.wordChars(':', ':');
            st.wordChars(';', ';');
            st.wordChars('-', '-');
            // Commas count as separators, so names may be listed on one line as "a.area, b.area"
            // or one per line.
            st.whitespaceChars(',', ',');
            st.parseNumbers();
            st.quoteChar('"');
            st.slashSlashComments(true);
            st.slashStarComments(true);

            st.nextToken();
            while (st.ttype != StreamTokenizer.TT_EOF) {
                TriangleSelectionJ3D selection = new TriangleSelectionJ3D();
                selection.read(directory + st.sval);
                float vol = selection.getVolumeToPlane(plane);
                // One result row per area file: "name, volume".
                pw.println(st.sval + ", " + vol);
                st.nextToken();
            }
            // The results are only complete on disk once the writer is flushed and closed; an
            // exception earlier skips this.
            pw.flush();
            pw.close();
            fr.close();
        } catch (Exception e) {
            System.out.println("Error in batchAreaMenuItemActionPerformed: " + e);
            JOptionPane.showMessageDialog(this, e, "Error in batchAreaMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * reads a list of files and calculates the volume between
     * the surface and the area stored in the file
     */
    public void batchVolumeMenuItemActionPerformed(ActionEvent evt) {
        String batchFile = getFile(false, "batch area and obj files", "txt");
        if (batchFile == null) {
            return;
        }
        String resFile = getFile(true, "volume results file", "csv");
        if (resFile == null) {
            return;
        }
        try {
            PrintWriter pw = new PrintWriter(resFile);
            FileReader fr = new FileReader(batchFile);
            StreamTokenizer st = new StreamTokenizer(fr);
            File f = new File(batchFile);
            String directory = f.getParent() + File.separatorChar;
            // Allows filenames to be passed without the quotechar
            st.wordChars('_', '_');
            st.wordChars(':', ':');
            st.wordChars(';', ';');
            st.wordChars('-', '-');
            st.whitespaceChars(',', ',');
            st.parseNumbers();
            st.quoteChar('"');
            st.slashSlashComments(true);
            st.slashStarComments(true);

            st.nextToken();
            // One geometry instance is reused for every row; each read replaces the previous
            // object.
            ObjectGeometry obj=objFactory.createInstance();
            while (st.ttype != StreamTokenizer.TT_EOF) {
                TriangleSelectionJ3D selection = new TriangleSelectionJ3D();
                selection.read(directory + st.sval);
                // st.sval is about to be overwritten by the object file name, so the area file
                // name is kept here for the result row.
                String selStr = st.sval;
                st.nextToken();
                // Rows are read as pairs: an area file token followed by an object file token,
                // both relative to the batch file's directory.
                obj.read(directory + st.sval, ObjectGeometry.getImgFile(directory+st.sval));
                float vol = selection.getVolumeToSurface(obj);
                // Each result row is "area, obj, volume", for example "left.area, face1.obj, 3.2".
                pw.println(selStr + ", " + st.sval + ", " + vol);
                st.nextToken();
            }
            pw.flush();
            pw.close();
            fr.close();
        } catch (Exception e) {
            System.out.println("Error in batchVolumeMenuItemActionPerformed: " + e);
            JOptionPane.showMessageDialog(this, e, "Error in batchVolumeMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
    * reads in a list of components and creates obj files for them
    */
    private void pcaReconstructMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "CSV files", "csv");
        if (listfile == null) {
            return;
        }
        String pc3file = getFile(false, "PC3 files", "pc3");
        if (pc3file == null) {
            return;
        }
        TypeInDialog td = new TypeInDialog(this, "Maximum number of components?", "Component count");
        td.setVisible(true);
        if (!td.hitOK()) {
            return;
        }
        int shapeCount = Integer.parseInt(td.getText());
        td = new TypeInDialog(this, "Output directory?", "Output directory");
        td.setVisible(true);
        if (!td.hitOK()) {
            return;
        }
        String outdir = td.getText();
        try {
            MorphableModel morph = new MorphableModel();
            morph.readShapeComponents(pc3file, shapeCount);
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            File f = new File(listfile);
            String directory = f.getParent() + File.separatorChar;
            // The output directory typed in is taken relative to the list file's directory; for
            // list /data/list.csv and "out" this gives /data/out/.
            outdir = directory + outdir + File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            // The Morphable Model files use path names as row descriptors
            // this can cause problems in the parser
            // We thus need to allow these symbols to occur in words
            st.ordinaryChar('_');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            // Path separators must be word characters so a relative path such as sub/face.obj
            // comes through as a single token rather than being split at the separator.
            st.wordChars('/', '/');
            st.whitespaceChars(',', ',');
            // Line ends must come through as tokens: each CSV row is one record and the loops
            // below use TT_EOL to tell where one row's values stop.
            st.eolIsSignificant(true);
            st.nextToken();
            double[] comps = new double[shapeCount];
            String objfile = null;
            int i;
            // skip initial line
            while ((st.ttype != StreamTokenizer.TT_EOL)
                    && (st.ttype != StreamTokenizer.TT_EOF)) {
                st.nextToken();
            }
            // Moves past the header's line end to the first token of the first data row.
            st.nextToken();
            while (st.ttype != StreamTokenizer.TT_EOF) {
                // A word or quoted string at the start of a row names the output file, placed
                // under the output directory.
                if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                    objfile = outdir + st.sval;
                }
                // Reads at most shapeCount values from the row, stopping early at the end of the
                // line or file; a row with more columns leaves the extra values for the skip loop
                // below.
                for (i = 0; (st.ttype != StreamTokenizer.TT_EOL) && (st.ttype != StreamTokenizer.TT_EOF) && (i < shapeCount); i++) {
                    comps[i] = PCA.readDouble(st);
                }
                // Discards any columns beyond shapeCount so the next pass starts at a fresh row.
                if ((st.ttype != StreamTokenizer.TT_EOL) && (st.ttype != StreamTokenizer.TT_EOF)) {
                    // not consumed whole line
                    while ((st.ttype != StreamTokenizer.TT_EOL) && (st.ttype != StreamTokenizer.TT_EOF)) {
                        st.nextToken();
                    }
                }
                if (objfile != null) {
                    ObjectGeometry objTmp = morph.reconstruct(comps);
                    f = new File(objfile);
                    File parent = f.getParentFile();
                    if (!parent.exists() && !parent.mkdirs()) {
                        System.out.println("Unable to create directories");
                        JOptionPane.showMessageDialog(this, "Unable to create directories", "Error in pcaReconstructMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
                    } else {
                        objTmp.write(objfile, ObjectGeometry.getImgFile(objfile));
                    }
                    objfile = null;
                    // A fresh zeroed array for every row, so a row with fewer values than
                    // shapeCount gets 0.0 for the rest rather than the previous row's numbers.
                    // With shapeCount 3 and a row holding only 0.5 and -1.2, the third component
                    // is 0.0.
                    comps = new double[shapeCount];
                    i = 0;
                }
                // Steps past the line end to the first token of the next row.
                st.nextToken();
            }
            // The last line may not be terminated
            if (objfile != null) {
                ObjectGeometry objTmp = morph.reconstruct(comps);
                objTmp.write(objfile, ObjectGeometry.getImgFile(objfile));
                objfile = null;
                comps = new double[shapeCount];
            }
        } catch (IOException e) {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in pcaReconstructMenuItemActionPerformed",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private void pairAllPointsRadioButtonActionPerformed(ActionEvent evt) {
        editTemplateToolBar.select(pairAllPointsButton);
        clearPointSelections();
        t3d.clearPairs();
        // -1 means every point already has a partner; otherwise start is the first point of the
        // pair now being built.
        start = t3d.nextPointToPair();
        if (start != -1) {
            // The undo copy is only pushed when there is a point to pair.
            Template3D undoT3d = new Template3D();
            undoT3d.copy(t3d);
            undoTemplateStack.push(undoT3d);
            t3d.setCaptured(start, true);
        } else {
            JOptionPane.showMessageDialog(this,
                "All Points have already been paired. Use Pair 2 Points to change current pairings.",
                "All Points Paired", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
    * reads in a list of obj files and calculates the pca scores
    */
    private void pcaAnalyseMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "Text files", "txt");
        if (listfile == null) {
            return;
        }
        String pc3file = getFile(false, "PC3 files", "pc3");
        if (pc3file == null) {
            return;
        }
        TypeInDialog td = new TypeInDialog(this, "Component count", "Maximum number of components:");
        td.setVisible(true);
        if (!td.hitOK()) {
            return;
        }
        int shapeCount = Integer.parseInt(td.getText());
        String outfile = getFile(true, "CSV files", "csv");
        if (outfile == null) {
            return;
        }
        try {
            MorphableModel morph = new MorphableModel();
            morph.readShapeComponents(pc3file, shapeCount);
            // One geometry instance is reused for every listed object file.
            ObjectGeometry objTmp = objFactory.createInstance();
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            File f = new File(listfile);
            String directory = f.getParent() + File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            // The Morphable Model files use path names as row descriptors
            // this can cause problems in the parser
            // We thus need to allow these symbols to occur in words
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();
            double[] vals;
            FileWriter writer = new FileWriter(outfile);
            // Header row has a trailing separator after each column; with shapeCount 2 it is
            // "Name, shape 0, shape 1, ".
            writer.write("Name, ");
            for (int j = 0; j < shapeCount; j++) {
                writer.write("shape " + j + ", ");
            }
            writer.write("\n");
            while (st.ttype != StreamTokenizer.TT_EOF) {
                // Only word or quoted tokens name object files; anything else in the list is
                // passed over.
                if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                    String objfile = directory + st.sval;
                    objTmp.read(objfile, ObjectGeometry.getImgFile(objfile));
                    // The normalise menu option decides how the scores are computed; only the
                    // first shapeCount scores are written.
                    vals = morph.analyse(objTmp, normaliseCheckboxMenuItem.getState());
                    writer.write(st.sval + ", ");
                    for (int j = 0; j < shapeCount; j++) {
                        writer.write("" + vals[j] + ", ");
                    }
                    writer.write("\n");
                }
                st.nextToken();
            }
            writer.flush();
            writer.close();
            objTmp = null;
        } catch (IOException e) {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in pcaAnalyseMenuItemActionPerformed",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private void createFrom2DMenuItemActionPerformed(ActionEvent evt) {
        t3d = new Template3D(del.izp.getTemplate(), objGeom);
        if (tbg != null) {
            tbg.detach();
        }
        t3d.setSphereSize(sphereSize);
        tbg = t3d.makeTemplate();
        // setSelected only notifies listeners when the state changes, so the box is cleared first
        // to make the following setSelected(true) always fire, even if it was already checked.
        if (displayCheckbox.isSelected()) {
            displayCheckbox.setSelected(false);
        }
        displayCheckbox.setSelected(true);
    }

    private void create2DMenuItemActionPerformed(ActionEvent evt) {
        if (t3d == null) {
            System.out.println("You must load a 3d template first!");
            JOptionPane.showMessageDialog(this, "You must load a 3d template before selecting Move To Face",
                "Error in moveToFaceMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The template is copied onto the undo stack before it is changed, so undo can restore it.
        Template3D undoT3d = new Template3D();
        undoT3d.copy(t3d);
        undoTemplateStack.push(undoT3d);
        Dimension size = del.izp.getSize();
        Template tem = t3d.create2DTemplate(objGeom, size);
        del.izp.setTemplate(tem);
        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        Point3f centre = objGeom.getCentre();
        objScale.addChild(tbg);
        // The pick canvas is bound to a particular branch group, so it has to be remade whenever
        // tbg is replaced.
        templatePickCanvas = new PickCanvas(canv, tbg);
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
        templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
        // Labels are only created when names are shown and none exist yet; existing labels are
        // left as they are.
        if (displayNamesCheckbox.getState() && tnbg == null) {
            tnbg = t3d.makeLabels();
            objScale.addChild(tnbg);
        }
        setStatus("Move to Face Complete.");
    }

    private void batchCreateFrom2DMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "Text files", "txt");
        if (listfile == null) {
            return;
        }
        try {
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            String directory = new File(listfile).getParent() + File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            // The Morphable Model files use path names as row descriptors
            // this can cause problems in the parser
            // We thus need to allow these symbols to occur in words
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();
            Vector<String> inputFiles = new Vector<>();
            String temfile;
            int i = 0;
            while (st.ttype != StreamTokenizer.TT_EOF) {
                // Only word or quoted tokens are taken as file names; for each one a 3D template
                // is built from the current 2D template and saved next to that file.
                if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                    temfile = directory + st.sval;
                    inputFiles.add(temfile);
                    objGeom.read(temfile);
                    t3d = new Template3D(del.izp.getTemplate(), objGeom);
                    t3d.saveTemplate(temfile, false);
                    i++;
                }
                st.nextToken();
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error in batch create from 2D: " + ex, "Error in batchcreate from 2D", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        if (tbg != null) {
            tbg.detach();
        }
        // After the loop t3d is the template built for the last file in the list, and that is the
        // one rebuilt for display.
        t3d.setSphereSize(sphereSize);
        tbg = t3d.makeTemplate();
    }

    private void batchCreate2DMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "Text files", "txt");
        if (listfile == null) {
            return;
        }
        try {
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            String directory = new File(listfile).getParent() + File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            // The Morphable Model files use path names as row descriptors
            // this can cause problems in the parser
            // We thus need to allow these symbols to occur in words
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();
            Vector<String> inputFiles = new Vector<>();
            String objFile, temFile, textureFile;
            int i = 0;
            while (st.ttype != StreamTokenizer.TT_EOF) {
                // Each row names an object file followed by its 3D template file, both relative to
                // the list file's directory.
                if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                    objFile = directory + st.sval;  //gets obj path
                    st.nextToken();//get tem path
                    // Skips tokens up to the next word, which is taken as the template path for
                    // this object.
                    while (st.ttype != StreamTokenizer.TT_WORD) {
                        st.nextToken();
                    }
                    temFile = directory + st.sval; //gets tem path
                    inputFiles.add(objFile);
                    textureFile = getReadTextureFileName(objFile);
                    objGeom.read(objFile, textureFile);
                    Image img = objGeom.getImage();
                    // The 2D template is laid out in the pixel frame of the object's texture
                    // image.
                    Dimension d = new Dimension(img.getWidth(null), img.getHeight(null));
                    t3d = new Template3D();
                    t3d.makeTemplate(temFile);
                    Template template = t3d.create2DTemplate(objGeom, d);
                    //need to write out template file.
                    int length = objFile.length();
                    //replaces the 3 character extension with tem
                    String temName = objFile.substring(0, length - 3);
                    temName = temName + "tem";
                    template.write(temName);
                    i++;
                }
                st.nextToken();
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error in batch create from 2D: " + ex, "Error in batchcreate from 2D", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        if (tbg != null) {
            tbg.detach();
        }
        t3d.setSphereSize(sphereSize);
        tbg = t3d.makeTemplate();
    }

    private void convertToObjMenuItemActionPerformed(ActionEvent evt) {
        ObjectGeometry newObj = objFactory.createInstance(t3d,objGeom);
        objGeom = newObj;
        redisplay();
    }

    private void removeHairMenuItemActionPerformed(ActionEvent evt) {
        t3d.removeOuterHairLine(tbg);
        // Cleared and set again so the checkbox listeners run even when it was already checked.
        if (displayCheckbox.isSelected()) {
            displayCheckbox.setSelected(false);
        }
        displayCheckbox.setSelected(true);
    }

    private void setSphereSizeMenuItemActionPerformed(ActionEvent evt) {
        if (objGeom != null) {
            String value = JOptionPane.showInputDialog(this, "Sphere Size:",
                Float.valueOf(sphereSize));
            if (value != null) {
                try {
                    sphereSize = Float.parseFloat(value);
                    // The undo copy is pushed only after the number has parsed, so an invalid
                    // entry leaves the stack unchanged.
                    Template3D undoT3d = new Template3D();
                    undoT3d.copy(t3d);
                    undoTemplateStack.push(undoT3d);
                    t3d.setSphereSize(sphereSize);
                    if (tbg != null) {
                        tbg.detach();
                    }
                    tbg = t3d.makeTemplate();
                    Point3f centre = objGeom.getCentre();
                    tbg.setCapability(17);
                    tbg.setCapability(13);
                    objScale.addChild(tbg);
                    templatePickCanvas = new PickCanvas(canv, tbg);
                    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
                    templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
                    if (displayNamesCheckbox.getState() && tnbg == null) {
                        tnbg = t3d.makeLabels();
                        objScale.addChild(tnbg);
                    }
                    setStatus("Sphere Size set to: " + value);
                } catch (NumberFormatException nfe) {
                    setStatusError("Invalid Number : " + value);
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu.",
                "Set Sphere Size Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void setFontSizeMenuItemActionPerformed(ActionEvent evt) {
        if (objGeom != null) {
            String value = JOptionPane.showInputDialog(this, "Font Size:",
                Integer.valueOf(t3d.getFontSize()));
            if (value != null) {
                try {
                    int fontSize = Integer.parseInt(value);
                    t3d.setFontSize(fontSize);
                    // Labels are only rebuilt when names are shown; otherwise the new size takes
                    // effect the next time labels are made.
                    if (displayNamesCheckbox.getState()) {
                        if (tnbg != null) {
                            tnbg.detach();
                        }
                        tnbg = t3d.makeLabels();
                        objScale.addChild(tnbg);
                    }
                    setStatus("Label font size set to: " + value);
                } catch (NumberFormatException nfe) {
                    setStatusError("Invalid Number : " + value);
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu.",
                "Set Sphere Size Error", JOptionPane.ERROR_MESSAGE);
        }
    }

	private void orientate3PointMenuItemActionPerformed(boolean defaultMethod) {
        // Orientation moves the geometry, so the template spheres, the pick canvas and the labels
        // are all rebuilt afterwards.
        if (defaultMethod) {objGeom.orientateThreePoint(t3d); }
        else {objGeom.orientateThreePointAlternative(t3d); }
        redisplay();
        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        Point3f centre = objGeom.getCentre();
        tbg.setCapability(17);
        tbg.setCapability(13);
        objScale.addChild(tbg);
        templatePickCanvas = new PickCanvas(canv, tbg);
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
        templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
        if (displayNamesCheckbox.getState()) {
            if (tnbg == null) {
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
            }
        }
        displayCheckbox.setState(true);
        if (displayNamesCheckbox.getState()) {
            if (tnbg != null) {
                tnbg.detach();
            }
            tnbg = t3d.makeLabels();
            objScale.addChild(tnbg);
        }
        setStatus("Orientation Complete");
	}
	private void orientateDialogMenuItemActionPerformed() {
        setPreviewPlatform();

		rDialog = new RotationDialog(this);
		rDialog.reset();
		rDialog.setVisible(true);
	}

    private JCheckBoxMenuItem normaliseCheckboxMenuItem;
}
