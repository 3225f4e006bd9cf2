package DalvoZo;
import Facemorph.Mask;
import Facemorph.Template;

import DalvoZo.capture.Preview;
import DalvoZo.util.ColourScale;

import com.sun.j3d.loaders.Scene;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Main window that shows one face mesh in a Java 3D canvas. Every redisplay variant detaches the
 * current shapeRoot and hangs a freshly built one under objRoot, so only one shape branch is live
 * at a time.
 */
public class DalvoZo_2 extends JFrame implements MouseListener, MouseMotionListener, IDalvoZo {
    private void importTFMActionPerformed(ActionEvent evt) {
        try {
            String objfile = getFile(false, "TFM files", "tfm");
            if (objfile == null)
                return;
            objGeom = new ObjectGeometry();
            objGeom.importTFM(objfile);
            // Switches the display option off and calls its handler directly with a null event.
            // The handler therefore has to accept a null event.
            if (displayCheckbox.getState()) {
                displayCheckbox.setState(false);
                displayCheckboxItemStateChanged(null);
            }
            redisplay();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in compareIndividualMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void trimToMaskMenuItemActionPerformed(ActionEvent evt) {
        String objfile = getFile(false, "Masks", "msk");
        if (objfile == null) {
            return;
        }
        // The mask is applied against the template currently held by the delineator's zoom panel.
        ImageZoomPanel izp = del.getIZP();
        Template template = izp.getTemplate();
        Mask mask = new Mask();
        try {
            mask.read(objfile);
        } catch (Exception e) {
            System.out.println(e);
            redisplay();
            return;
        }
        objGeom.trimToMask2(mask, template, invertMaskCheckboxMenuItem.getState());
        redisplay();
    }

    private void addToAverageMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            String objfile = getFile(false, "Object files", "obj");
            if (objfile == null)
                return;
            int length = objfile.length();
            // Replaces the last three characters, for example "face.obj" gives "face.jpg". This
            // assumes a three-letter extension, and a name shorter than three characters throws.
            String texfile = objfile.substring(0, length - 3) + "jpg";
            ObjectGeometry target = new ObjectGeometry();
            target.read(objfile, texfile);
            objGeom.addToAverage(target, true);
            redisplay();
        } catch (Exception ex) {
            Logger.getLogger(DalvoZo_2.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, ex, "Error in addToAverageMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void matchToBaseMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        String objfile = getFile(false, "Object files", "obj");
        if (objfile == null)
            return;
        int length = objfile.length();
        // The template sits next to the object file, for example "face.obj" gives "face.tem".
        String temfile = objfile.substring(0, length - 3) + "tem";
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(temfile));
            Template template1 = new Template();
            template1.read(in);
            Template template2 = del.getTemplate();
            String texfile = objfile.substring(0, length - 3) + "jpg";
            ObjectGeometry targetMorphed = new ObjectGeometry();
            targetMorphed.read(objfile, texfile);
            // The target is warped onto the current geometry by mapping between the two templates.
            // The copy read next is unwarped and is only the reference for rigidBodyNormalise.
            targetMorphed.interpolatedWarpSingleTexture(objGeom, template2, template1);
            ObjectGeometry target = new ObjectGeometry();
            target.read(objfile, texfile);
            targetMorphed.rigidBodyNormalise(target);
            // objGeom is replaced only after both warping and normalising succeed. An exception
            // leaves the previous geometry on screen.
            objGeom = targetMorphed;
            redisplay();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    @Override
    public void setTexture(BufferedImage img) {
        objGeom.setTexture(img);
        redisplay();
    }

    /*
       * This function sets the status label's text in black and returns
       * the orignal text so that it can be restored later if required
       */
    @Override
    public String setStatus(String newStatus) {
        // The previous text is returned so the caller can restore it.
        String temp = status.getText();
        status.setForeground(Color.BLACK);
        status.setText(newStatus);
        return temp;
    }

    /*
       * This function sets the status label's text in red and returns
       * the orignal text so that it can be restored later if required
       */
    @Override
    public String setStatusError(String newError) {
        String temp = status.getText();
        status.setForeground(Color.RED);
        status.setText(newError);
        return temp;
    }

    // shows the object built with the given template
    @Override
    public void showTemplate(Template template) {
        try {
            if (shapeRoot != null) {
                shapeRoot.detach();
            }
            shape = objGeom.getShape3D(template);
            Point3f centre = objGeom.getCentre();
            // The view is sized to twice the mean radius. For a centre of (100, 50, 0) and a mean
            // radius of 50, radius is 100, the scale is 0.01 and the translation is (-1, -0.5, 0),
            // which puts the centre at the origin.
            float radius = 2.0f * objGeom.getMeanRadius(centre);
            tran3d.setScale(1.0f / radius);
            // This scales centre in place, so setShapeBounds below receives the negated, scaled
            // centre and not the mesh centre.
            centre.scale(-1.0f / radius);
            tran3d.setTranslation(new Vector3f(centre));
            objScale.setTransform(tran3d);
            shapeRoot = new BranchGroup();
            shapeRoot.addChild(shape);
            // Capabilities cannot be set once a node is live, so ALLOW_DETACH must be set before
            // the branch is added to objRoot. Otherwise the detach at the start of the next
            // redisplay fails.
            shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
            // The pick canvas is rebuilt on every redisplay because it is bound to the branch just
            // created. A tolerance of zero picks only exact hits on the shape.
            pc2 = new PickCanvas(canv, shapeRoot);
            pc2.setTolerance(0.0f);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
            pc2.setShapeBounds(bounds, new Point3d(centre));
            objRoot.addChild(shapeRoot);
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in showTemplate", JOptionPane.ERROR_MESSAGE);
        }
    }


    // calculate the mesh and display it in the canvas
    @Override
    public void redisplay() {
        try {
            if (shapeRoot != null) {
                shapeRoot.detach();
            }
            shape = objGeom.getShape3D();
            Point3f centre = objGeom.getCentre();
            float radius = 2.0f * objGeom.getMeanRadius(centre);
            tran3d.setScale(1.0f / radius);
            centre.scale(-1.0f / radius);
            tran3d.setTranslation(new Vector3f(centre));
            objScale.setTransform(tran3d);
            shapeRoot = new BranchGroup();
            shapeRoot.addChild(shape);
            shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
            pc2 = new PickCanvas(canv, shapeRoot);
            pc2.setTolerance(0.0f);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
            pc2.setShapeBounds(bounds, new Point3d(centre));
            objRoot.addChild(shapeRoot);
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in showTemplate", JOptionPane.ERROR_MESSAGE);
        }
    }


    // calculate the comparison mesh against the target and display it in the canvas
    public void redisplay(ObjectGeometry target, int type) {
        try {
            if (shapeRoot != null) {
                shapeRoot.detach();
            }
            // Only AVERAGE and INDIVIDUAL build a new comparison shape.
            if (type == AVERAGE) {
                shape = target.T_squared(objGeom, true, averageKey);
            } else if (type == INDIVIDUAL) {
                shape = target.compare_individual(objGeom, true, individualKey);
            }
            // Framing comes from objGeom and not from the target, so comparison views line up with
            // the plain redisplay() view.
            Point3f centre = objGeom.getCentre();
            float radius = 2.0f * objGeom.getMeanRadius(centre);
            tran3d.setScale(1.0f / radius);
            centre.scale(-1.0f / radius);
            tran3d.setTranslation(new Vector3f(centre));
            objScale.setTransform(tran3d);
            shapeRoot = new BranchGroup();
            shapeRoot.addChild(shape);
            shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
            pc2 = new PickCanvas(canv, shapeRoot);
            pc2.setTolerance(0.0f);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
            pc2.setShapeBounds(bounds, new Point3d(centre));
            objRoot.addChild(shapeRoot);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in redisplay", JOptionPane.ERROR_MESSAGE);
        }
    }


// calculate the cylinder mesh and display it in the canvas
    public void redisplayCylinder() {
        try {
            if (shapeRoot != null) {
                shapeRoot.detach();
            }
            Point3f centre = new Point3f();
            // This one-element array acts as an out parameter. getCylinderShape3D fills R[0] with
            // the radius and writes into centre.
            Float[] R = new Float[1]; // receives the cylinder radius
            shape = objGeom.getCylinderShape3D(centre, R);
            // Unlike the mesh views, the cylinder radius is used as is and is not doubled.
            float radius = R[0];
            tran3d.setScale(1.0f / radius);
            centre.scale(-1.0f / radius);
            tran3d.setTranslation(new Vector3f(centre));
            objScale.setTransform(tran3d);
            shapeRoot = new BranchGroup();
            shapeRoot.addChild(shape);
            shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
            pc2 = new PickCanvas(canv, shapeRoot);
            pc2.setTolerance(0.0f);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
            pc2.setShapeBounds(bounds, new Point3d(centre));
            objRoot.addChild(shapeRoot);
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in redisplayCylinder", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void rotateLeftTextureMenuItemActionPerformed(ActionEvent evt) {
        try {
            objGeom.rotateLeftTexture(0.5f);
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in rotateLeftTextureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void rotateLeftAndSwapTextureMenuItemActionPerformed(ActionEvent evt) {
        try {
            // The texture is rotated first and swapped second.
            objGeom.rotateLeftTexture(0.5f);
            objGeom.swapTexture();
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in rotateLeftAndSwapTextureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void rotateRightTextureMenuItemActionPerformed(ActionEvent evt) {
        try {
            objGeom.rotateRightTexture();
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in rotateRightTextureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void rotateWholeTextureMenuItemActionPerformed(ActionEvent evt) {
        try {
            objGeom.rotateTexture();
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in rotateWholeTextureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void swapTextureMenuItemActionPerformed(ActionEvent evt) {
        try {
            objGeom.swapTexture();
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in swapTextureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void launchDelineatorMenuItemActionPerformed(ActionEvent evt) {
        // The delineator needs the geometry's texture, so it opens only after a face has been
        // loaded.
        if (objGeom != null) {
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu before launching delineator.", "Unable to launch Delineator", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void launchPreviewMenuItemActionPerformed(ActionEvent evt) {
        // Preview is given this window so it can call back into it. It opens only once a face is
        // loaded.
        if (objGeom != null) {
            Preview prev = new Preview(this);
            prev.setDalvoZo(this);
            prev.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu before launching Preview.", "Unable to launch Preview", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            String filename = getFile(true, "Object files", "obj");
            if (filename == null)
                return;
            // The texture name is derived after the extension check, so it always pairs with the
            // name actually written.
            filename = checkExtension(filename, "obj");
            int length = filename.length();
            String textureFile = filename.substring(0, length - 3) + "jpg";
            System.out.println("Texture = " + textureFile);
            objGeom.write(filename, textureFile);
            setTitle("Morph Analyser - " + filename);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in saveMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void remapCylinderMenuItemActionPerformed(ActionEvent evt) {
        try {
            System.gc();
            BufferedImage[] leftRightImg = new BufferedImage[2];
            // expects leftRight to be a 2 element array of images
            leftRightImg = objGeom.mapSingleTexture2();
            ImageZoomPanel izp = del.getIZP();
            izp.setImage(leftRightImg[0]);
            izp.setBlendImage(leftRightImg[1]);
            izp.setDisplayState(3);
            redisplay();
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in remapCylinderMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void remapLinearMenuItemActionPerformed(ActionEvent evt) {
        try {
            BufferedImage[] leftRightImg = new BufferedImage[2];
            // expects leftRight to be a 2 element array of images
            leftRightImg = objGeom.mapSingleTexture();
            ImageZoomPanel izp = del.getIZP();
            izp.setImage(leftRightImg[0]);
            izp.setBlendImage(leftRightImg[1]);
            izp.setDisplayState(3);
            redisplay();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in remapLinearMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void exitMenuItemActionPerformed(ActionEvent evt) {
        System.exit(0);
    }

    // Open most recently used filenames by name in file history
    private void openHistoryMenuItemActionPerformed(String menuItemText) {
        // History entries read "n. path". Dropping three characters removes the "n. " prefix.
        String filename = menuItemText.substring(3);// remove prepeneded id number
        // The extension is taken from the last three characters, ignoring case. Other extensions
        // are ignored and leave the title unchanged.
        String extension = menuItemText.substring(menuItemText.length() - 3, menuItemText.length());
        // Average files open through the same reader as object files.
        if (extension.compareToIgnoreCase("obj") == 0 || extension.compareToIgnoreCase("avg") == 0) {
            openOBJ(filename);
        } else if (extension.compareToIgnoreCase("tsb") == 0) {
            importTSB(filename);
        } else {
            return;
        }
        setTitle("Morph Analyser - " + filename);
    }

    private void openOBJ(String filename) {
        try {
            resetView();
            System.gc();
            java.awt.Cursor hourglassCursor = new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR);
            this.setCursor(hourglassCursor);
            int length = filename.length();
            String textureFile = filename.substring(0, length - 3) + "jpg";
            System.out.println("Texture = " + textureFile);
            objGeom = new ObjectGeometry();
            objGeom.read(filename, textureFile);
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            setCursor(Cursor.getDefaultCursor());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in openOBJ", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Keeps at most three recent files, newest in slot 1. Each open shifts 1 to 2 and 2 to 3, and
     * the oldest drops off. Opening the same file twice fills two slots.
     */
    private void updateOpenHistory(String filename) {
        if (!openLast1MenuItem.isVisible()) {
            openLast1MenuItem.setVisible(true);
            openLast1MenuItem.setText("1. " + filename);
        } else if (!openLast2MenuItem.isVisible()) {
            String temp = openLast1MenuItem.getText().substring(3);// remove prepeneded id number
            openLast2MenuItem.setVisible(true);
            openLast2MenuItem.setText("2. " + temp);
            openLast1MenuItem.setText("1. " + filename);
        } else {
            if (!openLast3MenuItem.isVisible()) {
                openLast3MenuItem.setVisible(true);
            }
            // Slot 3 must be copied from slot 2 before slot 2 is overwritten from slot 1.
            String temp = openLast2MenuItem.getText().substring(3);// remove prepeneded id number
            openLast3MenuItem.setText("3. " + temp);
            temp = openLast1MenuItem.getText().substring(3);// remove prepeneded id number
            openLast2MenuItem.setText("2. " + temp);
            openLast1MenuItem.setText("1. " + filename);
        }
    }

    private void importTSB(String filename) {
        try {
            resetView();
            System.gc();
            java.awt.Cursor hourglassCursor = new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR);
            this.setCursor(hourglassCursor);
            objGeom = new ObjectGeometry();
            objGeom.importTSB(filename);
            if (tsbAutoRemapCheckbox.getState()) {
                BufferedImage img = objGeom.getImage();
                // expects leftRight to be a 2 element array of images
                BufferedImage[] leftRightImg = new BufferedImage[2];
                // The texture is rotated before remapping only when both sides exceed 600. An
                // 800×700 image is rotated, but an 800×600 one is not.
                if ((img.getHeight() > 600) && (img.getWidth() > 600)) {
                    objGeom.rotateLeftTexture(0.5f);
                    objGeom.rotateTexture();
                }
                // mapSingleTexture2 returns the pair of images, so this call replaces the array
                // allocated above.
                leftRightImg = objGeom.mapSingleTexture2();
                ImageZoomPanel izp = del.getIZP();
                izp.setImage(leftRightImg[0]);
                izp.setBlendImage(leftRightImg[1]);
                izp.setDisplayState(3);
                del.setVisible(true);
            } else {
                Image img = objGeom.getImage();
                del.setImage(img);
            }
            redisplay();
            setCursor(Cursor.getDefaultCursor());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in importTSB", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens an object or average file chosen by the user from disk.
     */
    private void openMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Both object and average files are listed in the same chooser.
        String[] exts = {"obj", "avg"};
        String filename = getFile(false, "Object and average files", exts);
        if (filename == null)
            return;
        openOBJ(filename);
        setTitle("Morph Analyser - " + filename);
        updateOpenHistory(filename);
    }

    public void clearCanvas() {
        System.out.println("Clearing");
        // The branch is removed only when a root has been attached.
        if (root != null) {
            universe.getLocale().removeBranchGraph(root);
        }
    }

    private void clearPointSelections() {
        // An index of -1 means no point is selected. Captured flags are cleared before the indices
        // are reset.
        if (start >= 0) {
            t3d.setCaptured(start, false);
        }
        if (middle >= 0) {
            t3d.setCaptured(middle, false);
        }
        if (end >= 0) {
            t3d.setCaptured(end, false);
        }
        end = -1;
        middle = -1;
        start = -1;
    }

    private SimpleUniverse universe;
    private BranchGroup root;
    private PickCanvas pc2;
    private Canvas3D canv;
    Background bgNode;
    boolean bgImage;
    private int start = -1;
    private int end = -1;
    private int middle = -1;
    Delineator del;
    ObjectGeometry objGeom;
    Point3f centre;
    Template3D t3d = null;
    BranchGroup objRoot = null;
    BranchGroup shapeRoot = null;

    Shape3D shape = null;
    TransformGroup objScale;

    Transform3D tran3d = new Transform3D();


    ColourScale individualKey;
    ColourScale averageKey;
    public static int INDIVIDUAL = 0;
    public static int AVERAGE = 1;


    private JCheckBoxMenuItem tsbAutoRemapCheckbox;
    private JCheckBoxMenuItem invertMaskCheckboxMenuItem;
    private JCheckBoxMenuItem displayCheckbox;
    private JMenuItem openLast1MenuItem;
    private JMenuItem openLast2MenuItem;
    private JMenuItem openLast3MenuItem;
    private JLabel status;

    /**
     * creates the scene graph root holding the scaled scene, the background and the lights
     */
    public BranchGroup createSceneGraph( Scene s, BufferedImage background)
    {
        // This local objRoot shadows the field. The group returned here is a new instance, and the
        // field is not assigned in this method.
        BranchGroup objRoot = new BranchGroup();
        objRoot.setCapability(1);
        objRoot.setCapability(12);
        objRoot.setCapability(13);
        objRoot.setCapability(17);
        objRoot.setCapability(14);
        // objScale and tran3d are replaced here. Every later redisplay reuses these same instances
        // to reframe the mesh.
        objScale = new TransformGroup();
        tran3d = new Transform3D();
        Point3f  centre = new Point3f( 0.0f, 0.0f, 0.0f );
        float rad = 300.0f;
            
        // The initial framing uses a radius of 300 around the origin, giving a scale of 1/300 and
        // zero translation. A point at 300 maps to 1.
        tran3d.setScale(1.0f / rad);
        centre.scale(-1.0f / rad);
        tran3d.setTranslation( new Vector3f( centre ) );
        objScale.setTransform(tran3d);
        objRoot.addChild(objScale);
        objScale.setCapability(18);
        objScale.setCapability(17);
        objScale.setCapability(1);
        objScale.setCapability(5);
        objScale.setCapability(13);
        objScale.setCapability(12);
        objScale.setCapability(17);
        objScale.setCapability(14);
        s.getSceneGroup().setCapability(12);
        objScale.addChild(s.getSceneGroup());

        // create the background node for the 3D universe
        BoundingSphere bounds =
            new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);

        // A supplied image becomes the background. Without one, a dark blue colour is used, and
        // bgImage records which case applied.
        if (background!= null)
        {
            bgNode = new Background(new ImageComponent2D(1, background));
            bgImage = true;
        }
        else
        {
            Color3f bgColor = new Color3f( 0.05f, 0.05f, 0.5f );
            bgNode = new Background(bgColor);
            bgImage = false;
        }
        bgNode.setApplicationBounds(bounds);
        bgNode.setCapability(16);
        bgNode.setCapability(17);
        objRoot.addChild(bgNode);
        // create the ambient lighting node:
        Color3f ambientColor = new Color3f(0.5f, 0.5f, 0.5f);
        AmbientLight ambientLightNode = new AmbientLight(ambientColor);
        ambientLightNode.setInfluencingBounds(bounds);
        objRoot.addChild(ambientLightNode);

        // Set up the directional lights
        Color3f light1Color = new Color3f(0.25f, 0.25f, 0.25f);
        Vector3f light1Direction  = new Vector3f(0.0f, 0.0f, -1.0f);
        Color3f light2Color = new Color3f(1.0f, 1.0f, 1.0f);	// white directional light
        Vector3f light2Direction  = new Vector3f(-1.0f, 0.0f, 0.0f);

        DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
        light1.setInfluencingBounds(bounds);
        objRoot.addChild(light1);

        DirectionalLight light2 = new DirectionalLight(light2Color, light2Direction);
        light2.setInfluencingBounds(bounds);
        return objRoot;
    }

}
