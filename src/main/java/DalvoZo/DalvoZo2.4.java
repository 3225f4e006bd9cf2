package DalvoZo;
import DalvoZo.batch.DefaultObjectGeometryFactory;
import DalvoZo.batch.ObjectGeometryFactory;
import DalvoZo.ui.ExampleFileFilter;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.universe.ViewingPlatform;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Stack;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Material;
import javax.media.j3d.Morph;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Main window - holds the 3D Canvas and provides access to the
 * ViewingPlatform and Canvas.
 */
public class DalvoZo2 extends JFrame implements MouseListener, MouseMotionListener, IDalvoZo {

    public void rotateObjectTemplateXYZ(double x, double y, double z) {
        x = Math.toRadians(x);
        y = Math.toRadians(y);
        z = Math.toRadians(z);
        Matrix3d rot = new Matrix3d();
        rot.setIdentity();
        Matrix3d temp = new Matrix3d();
        temp.setIdentity();
        temp.rotX(x);
        rot.mul(temp);
        temp.rotY(y);
        rot.mul(temp);
        temp.rotZ(z);
        rot.mul(temp);
        // For a rotation matrix the transpose is its inverse, so this applies the opposite of
        // Rx*Ry*Rz. That equals the inverse rotations taken in Z, Y, X order.
        rot.transpose();
        Transform3D t3dRotate = new Transform3D();
        t3dRotate.set(rot);
        Matrix4d mat = new Matrix4d();
        t3dRotate.get(mat);
        // The mesh and the template get the same matrix, so landmark points stay on the surface
        // after the turn.
        objGeom.transform(mat);
        t3d.transform(mat);
        redisplay();
        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        Point3f centre = objGeom.getCentre();
        // Capabilities are set before addChild, because Java3D refuses capability changes once the
        // group is live. ALLOW_DETACH is what lets the next rebuild call tbg.detach().
        tbg.setCapability(BranchGroup.ALLOW_DETACH);
        tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        objScale.addChild(tbg);
        // The pick canvas is rebuilt because the old one still points at the detached branch
        // group. Picking is bounded by a sphere of radius 1000 about the origin, starting from the
        // mesh centre.
        templatePickCanvas = new PickCanvas(canv, tbg);
        BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 1000);
        templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
        // Labels are only added when none are attached, so existing labels are left as they are
        // here.
        if (displayNamesCheckbox.getState() && tnbg == null) {
            tnbg = t3d.makeLabels();
            objScale.addChild(tnbg);
        }
        setStatus("Orientation Complete");
    }

    private void loadNamesMenuItemActionPerformed(ActionEvent evt) {
        //choose name text file
        String nameFile = getFile(false, "Name text files", "txt");
        if (nameFile == null) {
            return;
        }
        ArrayList<String> names = new ArrayList();
        try {
            //open file
            FileInputStream fis = new FileInputStream(nameFile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            //configure
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            st.wordChars('_', '_');
            // Digits, '.' and '-' are made ordinary first to drop their numeric parsing, then made
            // word characters. A name such as "007" or "-1.5" then arrives as a word with its text
            // unchanged.
            st.ordinaryChars('0', '9');
            st.ordinaryChars('.', '.');
            st.ordinaryChars('-', '-');
            st.wordChars('0', '9');
            st.wordChars('.', '.');
            st.wordChars('-', '-');
            st.nextToken();
            while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
                    String name = st.sval;
                    names.add(name);
                } else if (st.ttype == StreamTokenizer.TT_NUMBER) {
                    String name = "" + st.nval;
                    names.add(name);
                }
                st.nextToken();
            }
            // Names are kept in file order. Empty entries cannot occur because only word, quoted
            // and number tokens are added.
            t3d.setPointNames(names);
            //regenerate names
            if (displayNamesCheckbox.getState()) {
                if (tnbg != null) {
                    tnbg.detach();
                }
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
            }
            fis.close();
            fir.close();
            setStatus("Names Loaded.");
        } catch (IOException e) {
            setStatusError("IO Error");
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in loadNamesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveNamesMenuItemActionPerformed(ActionEvent evt) {
        try {
            String filename = getFile(true, "Text Files", "txt");
            if (filename == null) {
                return;
            }
            filename = checkExtension(filename, "txt");
            Writer writer = new FileWriter(filename);
            t3d.writePointNames(writer);
            writer.flush();
            writer.close();
            setStatus("" + "Point Names Saved.");
        } catch (Exception e) {
            System.out.print(e);
            setStatusError("Save Point Names Failed.");
            JOptionPane.showMessageDialog(this, e, "Error in saveNamesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void loadPairPointsMenuItemActionPerformed(ActionEvent evt) {
        String filename = getFile(false, "Symmetry File", "sym2");
        if (filename == null) {
            return;
        }
        filename = checkExtension(filename, "sym2");
        int ret = t3d.loadPointPairs(filename);
        // loadPointPairs reports failures as negative codes (-1 not found, -2 read failure, -3 too
        // few template points). Any other value is the number of pairs loaded.
        switch (ret) {
            case -1:
                setStatusError(filename + " not found.");
                break;
            case -3:
                setStatusError(filename + " load stopped. Not enough points in the Template.");
                break;
            case -2:
                setStatusError(filename + " load failed.");
                break;
            default:
                setStatus(filename + " loaded. Pairs:" + ret);
                break;
        }
    }

    private void savePointPairsMenuItemActionPerformed(ActionEvent evt) {
        String filename = getFile(true, "Symmetry File", "sym2");
        if (filename == null) {
            return;
        }
        filename = checkExtension(filename, "sym2");
        if (t3d.savePointPairs(filename)) {
            setStatus(filename + " saved.");
        } else {
            setStatusError("Save failed.");
        }
    }

    private void mirrorXTemplateMenuItemActionPerformed(ActionEvent evt) {
        // The snapshot is pushed before the template is changed, so popping it restores the state
        // before this action.
        Template3D undoT3d = new Template3D();
        undoT3d.copy(t3d);
        undoTemplateStack.push(undoT3d);
        t3d.mirrorPointXZero();
        // The pair swap always follows the X mirror here, in both the template and the mesh mirror
        // actions.
        t3d.swapPairCoords();
        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        objScale.addChild(tbg);

        if (displayNamesCheckbox
                .getState()) {
            if (tnbg != null) {
                tnbg.detach();
            }
            tnbg = t3d.makeLabels();
            objScale.addChild(tnbg);
        }
        setStatus("Points Mirrored using X-axis.");
    }

    private void symmetriseMenuItemActionPerformed(ActionEvent evt) {
        try {
            Template3D undoT3d = new Template3D();
            undoT3d.copy(t3d);
            undoTemplateStack.push(undoT3d);
            objGeom.symmetrise(t3d);
            redisplay();
            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            objScale.addChild(tbg);

            if (displayNamesCheckbox
                    .getState()) {
                if (tnbg != null) {
                    tnbg.detach();
                }
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
            }
            setStatus("Points Mirrored using X-axis.");
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in symmetriseMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void mirrorXMeshMenuItemActionPerformed(ActionEvent evt) {
        try {
            // Mesh and template are mirrored about the same plane, x = 0, so they stay aligned. No
            // undo snapshot is pushed for this action.
            objGeom.mirrorVerticesX(0);
            t3d.mirrorPointXZero();
            t3d.swapPairCoords();
            redisplay();

            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            objScale.addChild(tbg);

            if (displayNamesCheckbox
                    .getState()) {
                if (tnbg != null) {
                    tnbg.detach();
                }
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
            }
            setStatus("Mesh Mirrored using X-axis.");
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in mirrorXMeshMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void measureFaceMenuItemActionPerformed(ActionEvent evt) {
        try {
            // The writer wraps System.out and is only flushed, not closed. Closing it would close
            // the console stream.
            Writer writer = new PrintWriter(System.out);
            t3d.writeMeasureNumberedHeaders(writer);
            t3d.writeAllMeasures(writer);
            writer.flush();
            setStatus("Measures Printed to Console.");
        } catch (Exception e) {
            System.out.print(e);
            setStatusError("Error Printing Measures to Console.");
            JOptionPane.showMessageDialog(this, e, "Error in measureFaceMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void measureFaceToFileMenuItemActionPerformed(ActionEvent evt) {
        try {
            //choose output file
            String filename = getFile(true, "Comma-Separated Values", "csv");
            if (filename == null) {
                return;
            }
            filename = checkExtension(filename, "csv");
            // FileWriter creates or truncates the file here, before the header dialog. Cancelling
            // therefore leaves an empty file behind.
            Writer writer = new FileWriter(filename);

            // Custom button text
            Object[] options = {"Numbers", "Names", "Cancel"};
            int n = JOptionPane.showOptionDialog(this,
                    "<html>Choose Column Header type:<ul><li>Standard Numbers- 'point 5 x'</li><li>Custom Names - 'cLr x'</li></ul></html>",
                    "Choose Column Headers",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            // showOptionDialog returns the option index, or CLOSED_OPTION (-1) when the dialog is
            // closed. Closing falls through to the cancel branch.
            switch (n) {
                case 0://numbers
                    t3d.writeMeasureNumberedHeaders(writer);
                    break;
                case 1://names
                    t3d.writeMeasureNameHeaders(writer);
                    break;
                default://cancelled
                    writer.close();
                    return;
            }

            t3d.writeAllMeasures(writer);
            writer.flush();
            writer.close();
            setStatus("Measures to File Complete.");
        } catch (Exception e) {
            System.out.print(e);
            setStatusError("Measures to File Failed.");
            JOptionPane.showMessageDialog(this, e, "Error in measureFaceToFileMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void moveToFaceMenuItemActionPerformed(ActionEvent evt) {
        if (t3d == null) {
            System.out.println("You must load a 3d template first!");
            JOptionPane.showMessageDialog(this, "You must load a 3d template before selecting Move To Face",
                    "Error in moveToFaceMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Template3D undoT3d = new Template3D();
        undoT3d.copy(t3d);
        undoTemplateStack.push(undoT3d);
        t3d.moveToSurface(objGeom);
        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        Point3f centre = objGeom.getCentre();
        objScale.addChild(tbg);
        templatePickCanvas = new PickCanvas(canv, tbg);
        BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 1000);
        templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));

        if (displayNamesCheckbox.getState() && tnbg == null) {
            tnbg = t3d.makeLabels();
            objScale.addChild(tnbg);
        }
        setStatus("Move to Face Complete.");
    }

    private void copyTemplateMenuItemActionPerformed(ActionEvent evt) {
        // The snapshot is pushed before the file dialogs, so a cancelled copy still leaves an
        // entry on the undo stack.
        if (t3d != null) {
            Template3D undoT3d = new Template3D();
            undoT3d.copy(t3d);
            undoTemplateStack.push(undoT3d);
        }
        try {
            String objfilename = getFile(false, "Original Object File", "obj");
            if (objfilename == null) {
                return;
            }
            String t3dfilename = getFile(false, "Original Template3D File", "t3d");
            if (t3dfilename == null) {
                return;
            }
            ObjectGeometry srcObj = objFactory.createInstance();
            // The source mesh is only used to carry positions across. The error text below assumes
            // it shares its vertex structure with objGeom.
            srcObj.read(objfilename, ObjectGeometry.getImgFile(objfilename));
            t3d.readTemplate(t3dfilename);
            t3d.copyLocation(srcObj, objGeom);
            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            Point3f centre = objGeom.getCentre();
            objScale.addChild(tbg);

            templatePickCanvas = new PickCanvas(canv, tbg);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 1000);
            templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));

            if (displayNamesCheckbox.getState() && tnbg == null) {
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
            }
            setStatus("Copy Location Complete.");
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Problem copying locations, make sure the source and target object files have the same mesh structure",
                    "Error in copyTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public Canvas3D getCanvas() {
        return canv;
    }

    public ViewingPlatform getMainViewPlatform() {
        return view1.getViewingPlatform();
    }

    public JFileChooser getFileChooser() {
        JFileChooser chooser;
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        } else {
            chooser = new JFileChooser(currentDirectory);
        }
        return chooser;
    }

    public String getFile(boolean save, String description, String ext) {
        JFileChooser chooser;
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        } else {
            chooser = new JFileChooser(currentDirectory);
        }
        if (save) {
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        } else {
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        }
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension(ext);
        filter.setDescription(description);
        chooser.setFileFilter(filter);
        int returnVal;
        if (save) {
            returnVal = chooser.showSaveDialog(this);
        } else {
            returnVal = chooser.showOpenDialog(this);
        }
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The chosen folder is remembered so the next chooser opens there. Returns the
            // absolute path, or null on cancel, close or error.
            currentDirectory = chooser.getSelectedFile().getParent();
            return chooser.getSelectedFile().getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * This overload always shows an open dialog, whatever the extensions are.
     */
    public String getFile(boolean save, String description, String[] exts) {
        JFileChooser chooser;
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        } else {
            chooser = new JFileChooser(currentDirectory);
        }
        ExampleFileFilter filter = new ExampleFileFilter();
        for (String element : exts) {
            filter.addExtension(element);
        }
        filter.setDescription(description);
        chooser.setFileFilter(filter);
        int returnVal;
        returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            currentDirectory = chooser.getSelectedFile().getParent();
            return chooser.getSelectedFile().getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * adds extension to filename if not present - returns new filename
     * @param filename Complete path and filename
     * @param ext Extension - without '.'
     * @return complete path and filename with extension
     */
    public String checkExtension(String filename, String ext) {
        // Compares the last ext.length()+1 characters with "." + ext, ignoring case. For example
        // "a.CSV" with "csv" compares ".CSV" and is returned unchanged, while "a.txt" becomes
        // "a.txt.csv". The filename must be at least ext.length()+1 characters long or substring
        // throws StringIndexOutOfBoundsException.
        String last4 = filename.substring(filename.length() - ext.length() - 1, filename.length());
        if (last4.compareToIgnoreCase("." + ext) != 0) {
            return filename += "." + ext; // add extension to filename
        } else {
            return filename;
        }
    }

    private void warp3DTemplateMenuItemActionPerformed(ActionEvent evt, int warpMethod) {
        if (t3d == null) {
            System.out.println("You must load a 3d template first!");
            JOptionPane.showMessageDialog(this, "You must load a 3d template first!",
                    "Error in warp3DTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String file2 = getFile(false, "3D templates", "t3d");
        if (file2 == null) {
            return;
        }

        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        setCursor(hourglassCursor);
        Template3D t2 = new Template3D();
        try {
            t2.readTemplate(file2);
            // 0 = displacement warp, 1 = thin-plate spline warp
            if (warpMethod == 0) {
                objGeom.warp3D(t3d, t2);
            } else if (warpMethod == 1) {
                objGeom.warp3DTPS(t3d, t2);
            }
            redisplay();
            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate(file2);
            tbg.setCapability(BranchGroup.ALLOW_DETACH);
            tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            objScale.addChild(tbg);
            displayCheckbox.setState(true);
            setStatus("Warp3D Complete.");
        } catch (Exception e) {
            System.out.println(e);
            setStatusError("Warp3D Failed.");
            JOptionPane.showMessageDialog(this, e, "Error in warp3DTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
        // Runs after both the success and the failure path, because every Exception is caught
        // above.
        setCursor(Cursor.getDefaultCursor());
    }

    private void decimateMeshMenuItemActionPerformed(ActionEvent evt) {
    }

    private void batchMeasureMenuItemActionPerformed(ActionEvent evt) {
        setStatus("Starting Batch Measure..");
        // This is only a warning and the batch still runs. The check also assumes t3d is not null.
        if (t3d.getCount() == 0) {
            System.err.println("WARNING! Column headers will not be written as no T3D file open.");
            setStatusError("WARNING! Column headers will not be written as no T3D file open.");
        }
        // choose list file
        String listfile = getFile(false, "Open t3d List File", "txt");
        if (listfile == null) {
            return;
        }

        //get filename
        String outfilename = getFile(true, "Comma separated value", "csv");
        if (outfilename == null) {
            setStatus("Batch Measure Canceled.");
            return;
        }
        outfilename = checkExtension(outfilename, "csv");
        //start waiting
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        setCursor(hourglassCursor);
        try {
            //open file
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            //configure
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            st.wordChars('_', '_');
            // '\\' and '/' are word characters so an entry with path separators is read as one
            // token. parseNumbers is still active here, so a name starting with a digit, '.' or
            // '-' is split off as a number. Such names need quoting.
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();
            //open output
            FileWriter writer = new FileWriter(outfilename);
            // open example file to get directory
            File f = new File(listfile);
            // Each listed entry is resolved relative to the list file's folder, not the current
            // directory.
            String directory = f.getParent() + File.separatorChar;
            System.out.println("Directory:" + directory);

            Object[] options = {"Numbers", "Names", "Cancel"};
            int n = JOptionPane.showOptionDialog(this,
                    "<html>Choose Column Header type:<ul><li>Standard Numbers- 'point 5 x'</li><li>Custom Names - 'cLr x'</li></ul></html>",
                    "Choose Column Headers",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            // The numbered header is written by writeMeasureHeaders, while the names header adds a
            // name column first. Each data row likewise starts with the entry name and ", ".
            switch (n) {
                case 0://numbers
                    t3d.writeMeasureHeaders(writer);
                    break;
                case 1://names
                    t3d.writeNameColumnHeader(writer);
                    t3d.writeMeasureNameHeaders(writer);
                    break;
                // The output file already exists at this point and is left empty on cancel. The
                // cursor must be reset here because this return skips the reset at the end.
                default://cancelled
                    writer.close();
                    fir.close();
                    setCursor(Cursor.getDefaultCursor());
                    return;
            }

            // read names
            while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.ttype != StreamTokenizer.TT_WORD && st.ttype != '"') {
                    System.out.println("Invalid syntax:" + st.sval);
                    st.nextToken();
                } else {
                    // load Template
                    String t3dfile = directory + st.sval;
                    t3d.getTemplate(t3dfile);
                    writer.write(st.sval + ", ");
                    // save measurements
                    t3d.writeAllMeasures(writer);
                    st.nextToken();
                }
            }
            writer.flush();
            writer.close();
            fir.close();
            if (objGeom != null) {
                redisplay();
            }
            System.out.println("Batch measure complete.");
            setStatus("Batch Measure Complete.");
        } catch (IOException e) {
            setStatusError("Batch Measure Error.");
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in batchMeasureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
        setCursor(Cursor.getDefaultCursor());
    }

    private void displayTransparentCheckboxItemStateChanged(ItemEvent evt) {
        //turn mesh transparency on and off
        if (shape == null && morph == null) { //no shape object created yet
            displayTransparentCheckbox.setSelected(false);
        } else if (displayTransparentCheckbox.getState()) {
            Appearance app;
            // A morph takes precedence over a plain shape when both exist.
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            // Uses transp (0.2) with FASTEST blending. Setting null below removes the attributes,
            // making the mesh opaque again.
            TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.FASTEST, transp);
            app.setTransparencyAttributes(ta);
            // Keeps the toolbar toggle in step with the menu item.
            displayTransparentButton.setSelected(true);
        } else {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            app.setTransparencyAttributes(null);
            displayTransparentButton.setSelected(false);
        }
    }

    private void displayShadedCheckboxItemStateChanged(ItemEvent evt) {
        //turn mesh lighting on and off
        if (shape == null && morph == null) { //no shape object created yet
        } else if (displayShadedCheckbox.getState()) {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            Material mat = app.getMaterial();
            // Lighting is switched on the shared Material, so every part drawn with this
            // appearance changes.
            mat.setLightingEnable(true);
        } else {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            Material mat = app.getMaterial();
            mat.setLightingEnable(false);
        }
    }
    private InnerView view1;
    private PickCanvas templatePickCanvas;
    private Canvas3D canv;
    private float transp = 0.2f;
    private ObjectGeometry objGeom;
    private Template3D t3d = null;
    /**
     * Holds template copies taken before each edit, with the most recent on top.
     */
    private Stack<Template3D> undoTemplateStack = new Stack();
    /**
     * Replaced on every rebuild. The old group is always detached first so objScale holds at most
     * one template group.
     */
    private BranchGroup tbg = null; //template branchgroup
    private BranchGroup tnbg = null;//template names branchgroup
    private Shape3D shape = null;
    private TransformGroup objScale;
    private String currentDirectory = null;
    Morph morph = null;
    private ObjectGeometryFactory objFactory = new DefaultObjectGeometryFactory();
    private JCheckBoxMenuItem displayCheckbox;
    private JCheckBoxMenuItem displayNamesCheckbox;
    private JCheckBoxMenuItem displayTransparentCheckbox;
    private JCheckBoxMenuItem displayShadedCheckbox;
    private JToggleButton displayTransparentButton;
}
