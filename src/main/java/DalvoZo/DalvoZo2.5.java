package DalvoZo;
import Facemorph.PCA;
import DalvoZo.ui.EditTemplateToolBar;
import DalvoZo.ui.PlaneDialog;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.picking.PickCanvas;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Stack;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Morph;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * Main frame. objRoot holds objScale, and under objScale the axis, plane, template, label, path
 * and angle groups are attached and detached by the menu checkboxes. Each checkbox handler keeps
 * its toolbar button in the same state as the box.
 */
public class DalvoZo2 extends javax.swing.JFrame
        implements MouseListener, MouseMotionListener, IDalvoZo {


    private BranchGroup objRoot;            //root of object group, contains objScale

//3D template variables
    private InnerView view1;                //main view
    private PickCanvas templatePickCanvas;  //template pick canvas
    private javax.media.j3d.Canvas3D canv;  //canvas for 3D view
    private Delineator del;                 //delineator for 3D template operations
    private ObjectGeometry objGeom;                 //geometry for the input object
    private Template3D t3d = null;          //3D Template
    /**
     * Copies of t3d are pushed before delete-all and load. The stack is emptied after a successful
     * load.
     */
    private Stack<Template3D> undoTemplateStack = new Stack<>(); //previous 3D templates for undo
    private BranchGroup tbg = null;         //root of themplate branchgroup
    private BranchGroup tnbg = null;        //root of template name branchgroup
    private BranchGroup axisRoot = null;    //root of axis branchgroup
    private BranchGroup pbg = null;         //root of plane branchgroup
    private BranchGroup paths = null;       //roof of landmark path branchgroup
    private BranchGroup angles = null;      //root of template angle branchgroup
    private Shape3D shape = null;           //shape group containing the object
    private TransformGroup objScale;             //root of objScale branchgroup
    private Transform3D tran3d = new Transform3D();     //temporary transformation

    /**
     * Coefficients {A, B, C, D} of Ax + By + Cz + D = 0. The set-plane action writes them, and the
     * symmetry-plane action replaces the array.
     */
    float[] plane = {0, 0, 1, 0};           //plane equation, starting with Z=0

    Morph morph = null;                     //Morph for texture enabling

    private JCheckBoxMenuItem displayAnglesCheckbox;
    private JCheckBoxMenuItem displayCheckbox;
    private JCheckBoxMenuItem displayEdgesCheckbox;
    private JCheckBoxMenuItem displayAxisCheckbox;
    private JCheckBoxMenuItem displayNamesCheckbox;
    private JRadioButtonMenuItem addPointRadioButton;
    private JCheckBoxMenuItem displayPlaneCheckbox;
    private JCheckBoxMenuItem displayTextureCheckbox;
    private JCheckBoxMenuItem displayWireframeCheckbox;
    private JToggleButton displayTemplateButton;
    private JToolBar displayToolBar;
    private JToggleButton displayNamesButton;
    private JToggleButton displayAnglesButton;
    private JToggleButton displayEdgesButton;
    private JToggleButton displayAxisButton;
    private EditTemplateToolBar editTemplateToolBar;
    private JPanel panel1;

    private void panelResized(ComponentEvent evt) {// GEN-FIRST:event_panelResized
        if (canv != null && panel1 != null) {
            canv.setSize(panel1.getWidth(), panel1.getHeight());
            canv.doLayout();
        }
    }// GEN-LAST:event_panelResized

    private void displayAxisCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayAxisCheckboxItemStateChanged
        if (displayAxisCheckbox.getState()) {
            // A new axis group is built each time the box is checked and detached when it is
            // unchecked. Each Box half-extent of 200 gives a bar 400 units long centred on the
            // origin.
            axisRoot = new BranchGroup();
            // ALLOW_DETACH must be set before compile and attach so the unchecked branch can
            // remove the group.
            axisRoot.setCapability(BranchGroup.ALLOW_DETACH);
            Appearance app = new Appearance();
            Color3f color1 = new Color3f(1.0f, 1.0f, 1.0f);
            ColoringAttributes color1ca = new ColoringAttributes(color1, ColoringAttributes.NICEST);
            app.setColoringAttributes(color1ca);
            Box x = new Box(200, 0.3f, 0.3f, app);
            Box y = new Box(0.3f, 200, 0.3f, app);
            Box z = new Box(0.3f, 0.3f, 200, app);
            axisRoot.addChild(x);
            axisRoot.addChild(y);
            axisRoot.addChild(z);
            axisRoot.compile();
            objScale.addChild(axisRoot);
            displayAxisButton.setSelected(true);
        } else {
            if (axisRoot != null) {
                axisRoot.detach();
            }
            displayAxisButton.setSelected(false);
        }
    }// GEN-LAST:event_displayAxisCheckboxItemStateChanged

    private void addAngleCheckboxActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addAngleCheckboxActionPerformed
        if (t3d != null && !displayAnglesCheckbox.getState()) {
            // Selecting the angles box afterwards fires its handler, which detaches this group and
            // attaches a new one under objScale.
            angles = t3d.makeAngles();
            objRoot.addChild(angles);
            displayAnglesCheckbox.setSelected(true);
        }
        clearPointSelections();
    }// GEN-LAST:event_addAngleCheckboxActionPerformed

    private void addEdgeCheckboxActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addEdgeCheckboxActionPerformed
        if (t3d != null && !displayEdgesCheckbox.getState()) {
            if (paths == null) {
                paths = objGeom.getShortestPaths(t3d);
            }
            objRoot.addChild(paths);
            displayEdgesCheckbox.setSelected(true);
        }
        clearPointSelections();
    }// GEN-LAST:event_addEdgeCheckboxActionPerformed

    private void displayAnglesCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayAnglesCheckboxItemStateChanged
        if (t3d != null && displayAnglesCheckbox.getState()) {
            if (angles != null) {
                angles.detach();
            }
            angles = t3d.makeAngles();
            objScale.addChild(angles);
            displayAnglesButton.setSelected(true);
        } else {
            if (angles != null) {
                angles.detach();
            }
            displayAnglesButton.setSelected(false);
        }
    }// GEN-LAST:event_displayAnglesCheckboxItemStateChanged

    private void displayEdgesCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayEdgesCheckboxItemStateChanged
        if (t3d != null && displayEdgesCheckbox.getState()) {
            if (paths != null) {
                paths.detach();
            }
            paths = objGeom.getShortestPaths(t3d);
            objScale.addChild(paths);
            displayEdgesButton.setSelected(true);
        } else {
            if (paths != null) {
                paths.detach();
            }
            displayEdgesButton.setSelected(false);
        }
    }// GEN-LAST:event_displayEdgesCheckboxItemStateChanged

    private void displayNamesCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayNamesCheckboxItemStateChanged
        if (t3d != null && displayNamesCheckbox.getState()) {
            try {
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
                displayNamesButton.setSelected(true);
            } catch (Exception e) {
                System.out.println(e);
JOptionPane.showMessageDialog(this,e,"Error in displayNamesCheckboxItemStateChanged",JOptionPane.ERROR_MESSAGE);
            }

        } else {
            if (tnbg != null) {
                tnbg.detach();
            }
            displayNamesButton.setSelected(false);
        }
    }// GEN-LAST:event_displayNamesCheckboxItemStateChanged

    private void displayCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayCheckboxItemStateChanged
        if (objGeom != null) {
            if (t3d != null && displayCheckbox.getState()) {
                view1.orbit.setTranslateEnable(false);
                try {
                    // tbg is built only when none is cached. Deleting and loading templates clear
                    // or replace it, so it is rebuilt after those.
                    if (tbg == null) {
                        tbg = t3d.makeTemplate();
                    }
                    objScale.addChild(tbg);
                    // A new PickCanvas is made each time so picking is limited to the current tbg.
                    // The bounds are a sphere of radius 1000 around the origin, and the start
                    // point is the object's centre.
                    templatePickCanvas = new PickCanvas(canv, tbg);
                    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
                    Point3f centre = objGeom.getCentre();

                    templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
                    if (displayNamesCheckbox.isSelected()) {
                        if (tnbg == null) {
                            tnbg = t3d.makeLabels();
                        }
                        objScale.addChild(tnbg);
                    }

                    displayToolBar.setVisible(true);
                    editTemplateToolBar.setVisible(true);
                    displayTemplateButton.setSelected(true);

                } catch (Exception e) {
                    System.out.println(e);
JOptionPane.showMessageDialog(this,e,"Error in displayCheckboxItemStateChanged",JOptionPane.ERROR_MESSAGE);
                }
            } else {
                view1.orbit.setTranslateEnable(true);
                if (tbg != null) {
                    tbg.detach();
                }
                // tnbg is detached only while names are selected, because it is attached here only
                // in that case.
                if (displayNamesCheckbox.getState() && tnbg != null) {
                    tnbg.detach();
                }
                displayToolBar.setVisible(false);
                editTemplateToolBar.setVisible(false);
                displayTemplateButton.setSelected(false);
            }
        } else {
            JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu before enabling 3D template.",
                    "Unable to Enable 3D Template", JOptionPane.ERROR_MESSAGE);
        }
    }// GEN-LAST:event_displayCheckboxItemStateChanged

    /**
     * Restores the most recent snapshot into the existing t3d object. Swing fires no ItemEvent
     * when setSelected is given the current state, so each selected box is turned off and on again
     * to make its handler rebuild and reattach the group for the restored template.
     */
    private void undoTemplateMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_undoTemplateMenuItemActionPerformed
        if (undoTemplateStack.empty()) {
            return;
        }
        Template3D undoT3d = undoTemplateStack.pop();
        t3d.copy(undoT3d);
        clearPointSelections();

        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        // Capabilities must be set before the group is attached or compiled, because Java 3D
        // refuses to change them on live or compiled nodes.
        tbg.setCapability(BranchGroup.ALLOW_DETACH);
        tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        if (displayCheckbox.isSelected()) {
            displayCheckbox.setSelected(false);
        }
        displayCheckbox.setSelected(true);
        if (displayAnglesCheckbox.isSelected()) {
            displayAnglesCheckbox.setSelected(false);
            displayAnglesCheckbox.setSelected(true);
        }
        if (displayNamesCheckbox.isSelected()) {
            displayNamesCheckbox.setSelected(false);
            displayNamesCheckbox.setSelected(true);
        }
        if (displayEdgesCheckbox.isSelected()) {
            displayEdgesCheckbox.setSelected(false);
            displayEdgesCheckbox.setSelected(true);
        }
        setStatus("Previous Change removed");
    }// GEN-LAST:event_undoTemplateMenuItemActionPerformed

    private void newPlaneMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_newPlaneMenuItemActionPerformed
        if (pbg != null) {
            pbg.detach();
        }
        pbg = new BranchGroup();
        pbg.setCapability(BranchGroup.ALLOW_DETACH);
        pbg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        pbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

        TransformGroup ptg = new TransformGroup();
        // Transform read/write is needed by the set-plane and symmetry-plane actions, and children
        // read is needed for their getChild(0).
        ptg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        ptg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        ptg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        ptg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        Appearance app = new Appearance();
        Color3f color1 = new Color3f(1.0f, 0.0f, 0.0f);
        ColoringAttributes color1ca = new ColoringAttributes(color1, ColoringAttributes.NICEST);
        app.setColoringAttributes(color1ca);
        Appearance app2 = new Appearance();
        Color3f color2 = new Color3f(0.0f, 1.0f, 0.0f);
        ColoringAttributes color2ca = new ColoringAttributes(color2, ColoringAttributes.NICEST);
        app2.setColoringAttributes(color2ca);

        // Box takes half-dimensions, so the plane is 200 × 200 and 0.2 thick. Its normal lies
        // along Z, which matches the initial plane {0,0,1,0}. The back face is green and the front
        // red, so the two sides can be told apart.
        Box x = new Box(100, 100, 0.1f, app);
        x.getShape(Box.BACK).setAppearance(app2);
        ptg.addChild(x);
        pbg.addChild(ptg);

        pbg.compile();

        // When the box is not selected, selecting it fires its handler, which attaches this pbg
        // because pbg is no longer null.
        if (displayPlaneCheckbox.isSelected()) {
            objScale.addChild(pbg);
        } else {
            displayPlaneCheckbox.setSelected(true);
        }
    }// GEN-LAST:event_newPlaneMenuItemActionPerformed

    private void displayPlaneCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayPlaneCheckboxItemStateChanged
        if (displayPlaneCheckbox.getState()) {
            if (pbg == null) {
                newPlaneMenuItemActionPerformed(null);
            } else {
                objScale.addChild(pbg);
            }
        } else {
            if (pbg != null) {
                pbg.detach();
            }
        }
    }// GEN-LAST:event_displayPlaneCheckboxItemStateChanged

    /**
     * The rotation is composed as Rx * Ry * Rz from the dialog angles in degrees. The box normal
     * (0,0,1) is turned by it, and D = -n·t puts the translation point on the plane. For example,
     * no rotation and translation (0,0,5) give plane (0,0,1,-5), which is z = 5.
     */
    private void setPlaneMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_setPlaneMenuItemActionPerformed
        // Selecting the plane box fires its handler, which builds pbg when none exists, but only
        // if the box was not already selected. getChild(0) below expects the TransformGroup that
        // newPlaneMenuItemActionPerformed puts first.
        displayPlaneCheckbox.setSelected(true);
        PlaneDialog pd = new PlaneDialog(this);
        pd.setVisible(true);
        if (pd.hitOK()) {
            Transform3D tran3d = new Transform3D();
            TransformGroup ptg = (TransformGroup) pbg.getChild(0);
            ptg.getTransform(tran3d);
            Vector3d translate = new Vector3d(pd.getTranslations());
            tran3d.setTranslation(translate);
            Matrix3d rotate = new Matrix3d();
            rotate.setIdentity();
            Matrix3d newRot = new Matrix3d();
            newRot.rotX(Math.toRadians(pd.getXRotation()));
            rotate.mul(newRot);
            newRot.rotY(Math.toRadians(pd.getYRotation()));
            rotate.mul(newRot);
            newRot.rotZ(Math.toRadians(pd.getZRotation()));
            rotate.mul(newRot);
            Vector3d planeNormal = new Vector3d(0d, 0d, 1d);
            rotate.transform(planeNormal);
            //plane Ax + By + Cz +D = 0
            float D = (float) (-planeNormal.dot(translate));
            plane[0] = (float) planeNormal.x;
            plane[1] = (float) planeNormal.y;
            plane[2] = (float) planeNormal.z;
            plane[3] = D;

            tran3d.setRotation(rotate);
            ptg.setTransform(tran3d);
        }
    }// GEN-LAST:event_setPlaneMenuItemActionPerformed

    /**
     * Draws the template's symmetry plane through the point nearest the object's centre. The plane
     * array is replaced by the template's own array, so later plane reads see the symmetry plane.
     */
    private void symPlaneMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_symPlaneMenuItemActionPerformed
        displayPlaneCheckbox.setSelected(true);
        Transform3D tran3d = new Transform3D();
        TransformGroup ptg = (TransformGroup) pbg.getChild(0);
        ptg.getTransform(tran3d);
        plane = t3d.getSymmetryPlane();
        Vector3d N = new Vector3d(plane[0], plane[1], plane[2]);
        Vector3d tran = new Vector3d(objGeom.getCentre());
        // This projects the centre onto the plane Nx + D = 0, which is exact when N has unit
        // length. For example, N = (1,0,0), D = -2 and centre (5,1,0) give alpha = 2 - 5 = -3 and
        // the point (2,1,0), which lies on x = 2.
        double alpha = -plane[3] - tran.dot(N);
        N.scaleAdd(alpha, tran);
        tran3d.setTranslation(N);
        // Rz(thi) * Rx(theta) turns the box normal (0,0,1) into (sin theta sin thi, -sin theta cos
        // thi, cos theta). With thi = atan2(A, -B) this equals (A, B, C) when the normal is unit.
        // acos gives NaN if |C| > 1.
        double theta = Math.acos(plane[2]);
        double thi = Math.atan2(plane[0], -plane[1]);
        Matrix3d rotate = new Matrix3d();
        rotate.setIdentity();
        Matrix3d newRot = new Matrix3d();
        newRot.rotZ(thi);
        rotate.mul(newRot);
        newRot.rotX(theta);
        rotate.mul(newRot);
        tran3d.setRotation(rotate);
        ptg.setTransform(tran3d);
    }// GEN-LAST:event_symPlaneMenuItemActionPerformed

    private void deleteAllMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_deleteAllMenuItemActionPerformed
        // The current template is pushed for undo. Every cached group is then detached and nulled,
        // so the display handlers rebuild them from the empty template.
        Template3D undoT3d = new Template3D();
        undoT3d.copy(t3d);
        undoTemplateStack.push(undoT3d);
        t3d = new Template3D();
        if (tnbg != null) {
            tnbg.detach();
            tnbg = null;
        }
        if (tbg != null) {
            tbg.detach();
            tbg = null;
        }
        if (paths != null) {
            paths.detach();
            paths = null;
        }
        if (angles != null) {
            angles.detach();
            angles = null;
        }
        displayCheckbox.setSelected(true);
        displayEdgesCheckbox.setSelected(false);
        displayNamesCheckbox.setSelected(false);
        displayAnglesCheckbox.setSelected(false);
        addPointRadioButton.setSelected(true);
        System.gc();
    }// GEN-LAST:event_deleteAllMenuItemActionPerformed

    private void loadTemplateMenuItemActionPerformed(ActionEvent evt) {
        String file = getFile(false, "3D templates", "t3d");
        if (file == null) {
            return;
        }

        // The snapshot is taken before t3d is replaced, so undo can return to the template that
        // was shown.
        Template3D undoT3d = new Template3D();
        undoT3d.copy(t3d);
        undoTemplateStack.push(undoT3d);
        try {
            t3d = new Template3D();
            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate(file);
            redisplayTemplate3D();
            setStatus("Template Opened: " + file);

        } catch (Exception e) {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in loadTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
            return; //could not load file
        }
        // A successful load empties the undo history. A failed load returns before this point and
        // leaves the snapshot pushed above, so undo can bring back the previous template.
        undoTemplateStack = new Stack<>();
    }

    /**
     * Shows a freshly built tbg. The capability calls come before the displayCheckbox toggle,
     * because that toggle attaches tbg. Labels are switched off and tnbg dropped, since they were
     * made from the previous template.
     */
    private void redisplayTemplate3D() {
        tbg.setCapability(BranchGroup.ALLOW_DETACH);
        tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        if (displayCheckbox.isSelected()) {
            displayCheckbox.setSelected(false);
        }
        displayCheckbox.setSelected(true);
        displayNamesCheckbox.setSelected(false);
        view1.orbit.setTranslateEnable(false);
        if (tnbg != null) {
            tnbg.detach();
        }
        tnbg = null;
        del.getIZP().setTemplate3D(t3d);
    }

    private void saveTemplateMenuItemActionPerformed(ActionEvent evt) {
        String filename = getFile(true, "3D templates", "t3d");
        if (filename == null) {
            return;
        }
        filename = checkExtension(filename, "t3d");
        try {
            t3d.saveTemplate(filename);
            setStatus("Template Saved: " + filename);
        } catch (Exception e) {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in saveTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }

    }

    private void averageTemplatesMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "Text files", "txt");
        if (listfile == null) {
            return;
        }
        //read template files from the list
        try {
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            // Each name in the list is resolved against the list file's directory.
            String directory = new File(listfile).getParent() + File.separatorChar;

            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('\"');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken(); //read first token

            objGeom.N = 0;
            Vector<String> inputFiles = new Vector<>();
            int i = 0;
            while (st.ttype != StreamTokenizer.TT_EOF) {
                // Only word and quoted-string tokens are taken as template files. Numbers and
                // other symbols are dropped.
                if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
                    String temfile = directory + st.sval;
                    inputFiles.add(temfile);
                    i++;
                }
                st.nextToken();
            }
            t3d.average(inputFiles);
            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            tbg.setCapability(BranchGroup.ALLOW_DETACH);
            tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            if (displayCheckbox.isSelected()) {
                displayCheckbox.setSelected(false);
            }
            displayCheckbox.setSelected(true);
            displayNamesCheckbox.setSelected(false);
            view1.orbit.setTranslateEnable(false);
            if (tnbg != null) {
                tnbg.detach();
            }
            tnbg = null;
            fis.close();
        } catch (IOException e) {
            System.out.println(e);
JOptionPane.showMessageDialog(this,e,"Error in averageTemplatesMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);
        }

    }

    private void pcaTemplatesMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "Text files", "txt");
        if (listfile == null) {
            return;
        }
        String pcafile = getFile(true, "PCA files", "pca");
        if (pcafile == null) {
            return;
        }
        //read template files from the list
        try {
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            String directory = new File(listfile).getParent() + File.separatorChar;

            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('\"');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken(); //read first token

            objGeom.N = 0;
            Vector<String> inputFiles = new Vector<String>();
            int i = 0;
            while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
                    String temfile = directory + st.sval;
                    inputFiles.add(temfile);
                    i++;
                }
                st.nextToken();
            }
            //run PCA
            PCA pca = t3d.calculatePCA(inputFiles);

            //save results
            pca.writeBinary(pcafile);

            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            tbg.setCapability(BranchGroup.ALLOW_DETACH);
            tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            if (displayCheckbox.isSelected()) {
                displayCheckbox.setSelected(false);
            }
            displayCheckbox.setSelected(true);
            displayNamesCheckbox.setSelected(false);
            view1.orbit.setTranslateEnable(false);
            if (tnbg != null) {
                tnbg.detach();
            }
            tnbg = null;
            fis.close();
        } catch (IOException e) {
            System.out.println(e);
JOptionPane.showMessageDialog(this,e,"Error in averageTemplatesMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);
        }

    }


    //texture
    private void displayTextureCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayTextureCheckboxItemStateChanged
        if (shape == null && morph == null) {
            return;
        }
        if (displayTextureCheckbox.getState()) {
            Appearance app;
            // When there is a morph, its appearance is used in place of the shape's. If the
            // appearance has no Texture object, a full redisplay is done because there is nothing
            // to enable or disable.
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            Texture tex = app.getTexture();
            if (tex != null) {
                tex.setEnable(true);
            } else {
                redisplay();
            }
        } else {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            Texture tex = app.getTexture();
            if (tex != null) {
                tex.setEnable(false);
            } else {
                redisplay();
            }
        }
    }// GEN-LAST:event_displayTextureCheckboxItemStateChanged

    //wireframe
    private void displayWireframeCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayWireframeCheckboxItemStateChanged
        if (shape == null && morph == null) {
            return;
        }
        if (displayWireframeCheckbox.getState()) {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            // The polygon mode is changed in place on the shown appearance's attributes, so it
            // takes effect without rebuilding the geometry.
            PolygonAttributes pa = app.getPolygonAttributes();
            pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        } else {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            PolygonAttributes pa = app.getPolygonAttributes();
            pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        }
    }// GEN-LAST:event_displayWireframeCheckboxItemStateChanged

}
