package DalvoZo;
import DalvoZo.batch.DefaultObjectGeometryFactory;
import DalvoZo.batch.ObjectGeometryFactory;
import DalvoZo.capture.Preview2;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import no.uib.cipr.matrix.sparse.IterativeSolverNotConvergedException;

/**
 * Main frame. It holds at most one loaded geometry in objGeom, which most handlers use directly,
 * and passes its texture to the delineator and preview windows.
 */
public class DalvoZo2 extends JFrame implements MouseListener, MouseMotionListener, IDalvoZo
{

    private BranchGroup objRoot;
    private Background bgNode;
    private boolean bgImage;
    /**
     * Template point indices picked by the user; -1 means no point is selected in that slot.
     */
    private int start = -1, end = -1, middle = -1;
    private Delineator del;
    private ObjectGeometry objGeom;
    private Template3D t3d = null;
    private TransformGroup objScale;
    private Transform3D tran3d = new Transform3D();

    // Lighting variables
    float light1Theta = 0.0f;
    /**
     * With both theta values 0, a phi of pi makes light1 shine opposite to light2 (see
     * createSceneGraph).
     */
    float light1Phi = (float)Math.PI;
    float light2Theta = 0.0f;
    float light2Phi = 0.0f;
    
    DirectionalLight light1;
    DirectionalLight light2;
    AmbientLight ambientLight;

    private ObjectGeometryFactory objFactory = new DefaultObjectGeometryFactory();
    private JCheckBoxMenuItem tsbAutoRemapCheckbox;
    private JCheckBoxMenuItem displayCheckbox;
    private JMenuItem openMenuItem;
    private JMenuItem saveAverageMenuItem;
    private JMenuItem importTSBMenuItem;
    private JMenuItem averageListMenuItem;
    private JMenuItem orientate3PointMenuItem;
    private JMenuItem saveMenuItem;
    private JMenuItem launchDelineatorMenuItem;
    private JMenuItem addToAverageMenuItem;
    private JMenuItem launchPreviewMenuItem;
    private JMenuItem openLast1MenuItem;
    private JMenuItem openLast2MenuItem;
    private JMenuItem openLast3MenuItem;
    private JCheckBoxMenuItem displayTextureCheckbox;
    private JCheckBoxMenuItem displayShadedCheckbox;
    private JCheckBoxMenuItem displayWireframeCheckbox;
    private JCheckBoxMenuItem remapSquareCheckboxMenuItem;
    private JToolBar mainToolBar;
    private JToggleButton displayTemplateButton;

    /**
     * Rotates the left texture about the template's mid X, or 0.5 when no template is loaded. It
     * then swaps, redraws and opens the delineator on the new image. The rotate must come before
     * the swap, because the swap acts on the rotated texture.
     */
    private void rotateLeftAndSwapTextureMenuItemActionPerformed(ActionEvent evt)
    {
        try 
        {
            if(t3d != null)
                objGeom.rotateLeftTexture(t3d.getMidX());
            else
                objGeom.rotateLeftTexture(0.5f);
            objGeom.swapTexture();
            redisplay();
            
            // launch delineator
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            
            // Only a hint to the JVM to reclaim the replaced textures; it may be ignored.
            System.gc();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in rotateLeftAndSwapTextureMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void rotateRightTextureMenuItemActionPerformed(ActionEvent evt)
    {
        try 
        {
            objGeom.rotateRightTexture();
            redisplay();
            // launch delineator
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            
            System.gc();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in rotateRightTextureMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void rotateWholeTextureMenuItemActionPerformed(ActionEvent evt)
    {
        try 
        {
            objGeom.rotateTexture();
            redisplay();

            // launch delineator
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            
            System.gc();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in rotateWholeTextureMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void swapTextureMenuItemActionPerformed(ActionEvent evt)
    {
        try 
        {
            objGeom.swapTexture();
            redisplay();
            // launch delineator
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            
            System.gc();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in swapTextureMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void launchDelineatorMenuItemActionPerformed(ActionEvent evt)
     {
        // Every branch below reads objGeom, so a face must be loaded first.
        if(objGeom != null) // This verifies that there is a face loaded.
        {
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
        }
        else // if there is no face loaded.
        {
            javax.swing.JOptionPane.showMessageDialog(this,
                "Please Open or Import a face using the File menu before launching delineator.",
                "Unable to launch Delineator", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void launchPreviewMenuItemActionPerformed(ActionEvent evt)
    {
        if(objGeom != null) // This verifies that there is a face loaded.
        {
            Preview2 prev = new Preview2(this);
            prev.setDalvoZo(this);
            prev.setVisible(true);
        }
        else // if there is no face loaded.
        {
            javax.swing.JOptionPane.showMessageDialog(this,
                "Please Open or Import a face using the File menu before launching Preview.",
                "Unable to launch Preview", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveMenuItemActionPerformed(ActionEvent evt)
    {
        try 
        {
            String filename = getFile(true, "Object files", "obj");
            if (filename == null) return;
            // getWriteTextureFileName swaps the last three characters, so the name has to end in a
            // three-letter extension here; "face.obj" gives "face.jpg".
            filename = checkExtension(filename, "obj");
            filename.length();
            String textureFile = getWriteTextureFileName(filename);
            System.out.println("Texture = " + textureFile);
            objGeom.write(filename, textureFile);
            this.setTitle("Morph Analyser - " + filename);
            setStatus("Saved: " + filename);
        } catch (IOException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,"Error in saveMenuItemActionPerformed", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void remapCylinderMenuItemActionPerformed(ActionEvent evt) 
    {
        try
        {
            BufferedImage leftRightImg[] = new BufferedImage[2];
            // Index 0 becomes the zoom panel's image and index 1 its blend image.
            leftRightImg = objGeom.mapSingleTexture2();
            ImageZoomPanel izp = del.getIZP();
            izp.setImage(leftRightImg[0]);
            izp.setBlendImage(leftRightImg[1]);
            izp.setDisplayState(3);
            redisplay();
            System.gc();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in remapCylinderMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void remapMeanValueMenuItemActionPerformed(ActionEvent evt) 
    {
        try
        {
            objGeom.flattenTexture(remapSquareCheckboxMenuItem.isSelected());
            redisplay();
            System.gc();
        } catch (IterativeSolverNotConvergedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this,
                "Error in remapMeanValueMenuItemActionPerformed,"
                + " not converged after " + ex.getIterations()
                + " iterations, final residual " + ex.getResidual(),
                ex.toString(),
                javax.swing.JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    private void remapLinearMenuItemActionPerformed(ActionEvent evt) 
    {
        try
        {
            BufferedImage leftRightImg[] = new BufferedImage[2];
            leftRightImg = objGeom.mapSingleTexture();
            ImageZoomPanel izp = del.getIZP();
            izp.setImage(leftRightImg[0]);
            izp.setBlendImage(leftRightImg[1]);
            izp.setDisplayState(3);
            redisplay();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in remapLinearMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }
              

    private void exitMenuItemActionPerformed(ActionEvent evt) 
    {
        System.exit(0);
    }

    private void openHistoryMenuItemActionPerformed(String menuItemText)
    {
        // History items read "N. path", so dropping the first three characters leaves the path,
        // and the last three characters are taken as the extension.
        String filename = menuItemText.substring(3);
        String extension = menuItemText.substring(menuItemText.length()-3, menuItemText.length());
        // "obj" and "avg" open as geometry and "tsb" is imported. Any other extension returns
        // without changing the title.
        if(extension.compareToIgnoreCase("obj") == 0 || extension.compareToIgnoreCase("avg") == 0)
            openOBJ(filename);
        else if(extension.compareToIgnoreCase("tsb") == 0)
            importTSB(filename);
        else 
            return;
        setTitle("Morph Analyser - " + filename);
    }


    /**
     * Replaces the last three characters with "jpg"; "head.obj" gives "head.jpg". A name shorter
     * than three characters throws StringIndexOutOfBoundsException.
     */
    public static String getWriteTextureFileName(String filename)
    {
        int length = filename.length();
        String textureFile = filename.substring(0, length-3) + "jpg";
        return textureFile;
    }
        
    
    /**
     * getReadTextureFileName
     * Checks for the texture file in the following order;
     *  .jpg, .png, .gif, .tif, .bmp
     * 
     * Returns filename, will return last filename checked if no files exists.
     */
    public static String getReadTextureFileName(String filename)
    {
        // Like the write name, this assumes a three-letter extension. Each later format is tried
        // only if every earlier one is missing.
        int length = filename.length();
        /* try jpg files */
        String textureFile = filename.substring(0, length-3) + "jpg";
        File texFile = new File(textureFile);
        
        /* try png files */
        if(!texFile.exists())
        {
            textureFile = filename.substring(0, length-3) + "png";
            texFile = new File(textureFile);
        }
        /* try gif files */
        if(!texFile.exists())
        {
            textureFile = filename.substring(0, length-3) + "gif";
            texFile = new File(textureFile);
        }
        /* try tif files */
        if(!texFile.exists())
        {
            textureFile = filename.substring(0, length-3) + "tif";
            texFile = new File(textureFile);
        }
        /* try bmp files */
        if(!texFile.exists())
        {
            textureFile = filename.substring(0, length-3) + "bmp";
            texFile = new File(textureFile);
        }
        return textureFile;
    }
    
    private void openOBJ(String filename)
    {
        try
        {
            // The view is reset and objGeom is replaced before reading, so the previous geometry
            // is dropped even if the read throws.
            resetView();
            System.gc();
            Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
            setCursor(hourglassCursor);
            String textureFile = getReadTextureFileName(filename);
            // A fresh instance from the factory, so nothing from the previous model carries over.
            objGeom = objFactory.createInstance();
            objGeom.read(filename,textureFile);

            redisplay();
            Image img = objGeom.getImage();
            del.setImage(img);
            resetArea();
            setCursor(Cursor.getDefaultCursor());
        } catch (Exception ex) // catch any and all exceptions here
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
            "Error in remapLinearMenuItemActionPerformed",
            javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Which items are visible encodes how many entries the history holds, from 0 to 3. A new name
     * always goes into slot 1 and older ones move down; when all three are full, the entry in slot
     * 3 is dropped.
     */
    private void updateOpenHistory(String filename)
    {        
        if(!openLast1MenuItem.isVisible())  // if no history
        {
            openLast1MenuItem.setVisible(true);
            openLast1MenuItem.setText("1. " + filename);
        }
        else if(!openLast2MenuItem.isVisible())    // if only 1 in history
        {
            // Strips the "1. " prefix before re-numbering the entry as slot 2.
            String temp = openLast1MenuItem.getText().substring(3);
            openLast2MenuItem.setVisible(true);
            openLast2MenuItem.setText("2. " + temp);
            openLast1MenuItem.setText("1. " + filename);
        }
        else // if 2 in history
        {        
            if(!openLast3MenuItem.isVisible())
                openLast3MenuItem.setVisible(true);            
            
            // Slot 2 must be copied into slot 3 before slot 1 overwrites slot 2.
            String temp = openLast2MenuItem.getText().substring(3);
            openLast3MenuItem.setText("3. " + temp);
            temp = openLast1MenuItem.getText().substring(3);
            openLast2MenuItem.setText("2. " + temp);
            openLast1MenuItem.setText("1. " + filename);
        }
    }

    private void importTSB(String filename)
    {
        try
        {
            resetView();
            System.gc();
            Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
            setCursor(hourglassCursor);

            objGeom = objFactory.createInstance();
            
            objGeom.importTSB(filename);
            
            // After a TSB import, texture and shading are switched on and wireframe is switched
            // off.
            displayTextureCheckbox.setSelected(true);
            displayShadedCheckbox.setSelected(true);
            displayWireframeCheckbox.setSelected(false);
            
            // auto rotate remap if tsbAutoRemapCheckbox is selected
            if(tsbAutoRemapCheckbox.getState()){
                BufferedImage img = objGeom.getImage();
                BufferedImage leftRightImg[] = new BufferedImage[2];
                // Rotation runs only when both sides exceed 600 pixels; an 800x500 image goes
                // straight to remapping.
                if(img.getHeight() > 600 && img.getWidth() > 600)
                {
                    // Uses the same rotation midpoint rule as
                    // rotateLeftAndSwapTextureMenuItemActionPerformed.
                    if(t3d != null)
                        objGeom.rotateLeftTexture(t3d.getMidX());
                    else
                        objGeom.rotateLeftTexture(0.5f);
                    objGeom.rotateTexture();
                }
                leftRightImg = objGeom.mapSingleTexture2();
                ImageZoomPanel izp = del.getIZP();
                izp.setImage(leftRightImg[0]);
                izp.setBlendImage(leftRightImg[1]);
                izp.setDisplayState(3);
                del.setVisible(true);
            } else
            {
                Image img = objGeom.getImage();
                del.setImage(img);
            }
            redisplay();
            resetArea();
            setCursor(Cursor.getDefaultCursor());
            
        } catch (Exception ex) // catch any and all exceptions here
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
            "Error in remapLinearMenuItemActionPerformed",
            javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void openMenuItemActionPerformed(ActionEvent evt) 
    {
        //Show the dialog; wait until the dialog returns.
        String[] exts = {"obj", "avg"};
        String filename = getFile(false,"Object and average files", exts);
        if (filename == null) return;
        openOBJ(filename);
        this.setTitle("Morph Analyser - " + filename);
        updateOpenHistory(filename);
    }

    public void clearCanvas() {
        System.out.println("Clearing");
        // Detaching needs the matching capability, which createSceneGraph sets while the graph is
        // being built.
        if (objRoot != null) {
            objRoot.detach();
        }
    }

    /**
     * If any index is 0 or more, t3d must be non-null. All three slots go back to -1 afterwards,
     * whether or not they were set.
     */
    private void clearPointSelections() {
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

    /** Create and return a scene graph */
    public BranchGroup createSceneGraph(BufferedImage background) {
        objRoot = new BranchGroup();
        // Java 3D only accepts capability changes before a node goes live, so all of them are set
        // while the graph is still being built.
        objRoot.setCapability(1);
        objRoot.setCapability(12);
        objRoot.setCapability(13);
        objRoot.setCapability(17);
        objRoot.setCapability(14);

        objScale = new TransformGroup();
        tran3d = new Transform3D();

        Point3f centre = new Point3f(0, 0, 0);

        // scale the face
        float radius = 300.0f;
        // Scales model units by 1/300, so a vertex 300 units from the origin lands at distance
        // 1.0.
        tran3d.setScale(1.0f / radius);

        // translate model to centre
        centre.scale(-1.0f / radius);
        tran3d.setTranslation(new Vector3f(centre));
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

        // The background and the lights act only inside this 1000-unit sphere about the origin.
        // The scaled model, which is about 1 unit across, stays well within it.
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);

        if (background != null) {
            // Set up the background
            ImageComponent2D image;

            image = new ImageComponent2D(1, background);
            bgNode = new Background(image);
            // Records whether the background holds an image or a plain colour.
            bgImage = true;
        } else {
            Color3f bgColor = new Color3f(0.05f, 0.05f, 0.5f);
            bgNode = new Background(bgColor);
            bgImage = false;
        }
        bgNode.setApplicationBounds(bounds);
        bgNode.setCapability(16);
        bgNode.setCapability(17);
        bgNode.setCapability(14);
        bgNode.setCapability(15);
        objRoot.addChild(bgNode);
 
        // Set up ambient light
        Color3f ambientColor = new Color3f(0.2f, 0.2f, 0.2f);
        ambientLight = new AmbientLight(ambientColor);
        ambientLight.setInfluencingBounds(bounds);
        ambientLight.setEnable(true);
        objRoot.addChild(ambientLight);
        
        // Set up the global direction lights
        Color3f light1Color = new Color3f(1.0f, 1.0f, 1.0f);
        // Spherical angles turned into a unit vector (sin t, cos t sin p, cos t cos p). For
        // light1, t=0 and p=pi give about (0, 0, -1); for light2, t=0 and p=0 give (0, 0, 1).
        Vector3f light1Direction = new Vector3f((float)Math.sin(light1Theta),
                                                     (float)(Math.cos(light1Theta)*Math.sin(light1Phi)),
                                                     (float)(Math.cos(light1Theta)*Math.cos(light1Phi)));
        Color3f light2Color = new Color3f(1.0f, 1.0f, 1.0f);
        Vector3f light2Direction = new Vector3f((float)Math.sin(light2Theta),
                                                     (float)(Math.cos(light2Theta)*Math.sin(light2Phi)),
                                                     (float)(Math.cos(light2Theta)*Math.cos(light2Phi)));
        Point3f l1aty = new Point3f(100.0f, 0.0f, 0.0f);
        Point3f l1atx = new Point3f(-100.0f,0.0f, 0.0f);
        Point3f l2aty = new Point3f(1.0f,0.0f,0.0f);
        
        // These capabilities are set before objRoot is returned, while the graph is not yet live.
        light1 = new DirectionalLight(light1Color, light1Direction);
        light1.setCapability(18);
        light1.setCapability(19);
        light1.setInfluencingBounds(bounds);
        light1.setEnable(true);
        objRoot.addChild(light1);
        
        light2 = new DirectionalLight(light2Color, light2Direction);
        light2.setCapability(18);
        light2.setCapability(19);
        light2.setInfluencingBounds(bounds);
        light2.setEnable(true);
        objRoot.addChild(light2);
        
        return objRoot;
    }
    
    /**
     * Each button reuses the first action listener of its menu item. All of these menu items must
     * already have a listener, or the [0] lookup throws ArrayIndexOutOfBoundsException.
     */
    private void createMainToolBar(){
        // Toolbar for main functions
        mainToolBar = new JToolBar("Main", JToolBar.HORIZONTAL);
        mainToolBar.setFloatable(true);
        // Open model
        JButton openButton = new JButton();
        openButton.addActionListener(openMenuItem.getActionListeners()[0]);
        openButton.setIcon(openMenuItem.getIcon());
        openButton.setToolTipText(openMenuItem.getToolTipText());
        mainToolBar.add(openButton);
        // Import TSB
        JButton importTSBButton = new JButton();
        importTSBButton.addActionListener(importTSBMenuItem.getActionListeners()[0]);
        importTSBButton.setIcon(importTSBMenuItem.getIcon());
        importTSBButton.setToolTipText(importTSBMenuItem.getToolTipText());
        mainToolBar.add(importTSBButton);
        // Save model
        JButton saveButton = new JButton();
        saveButton.addActionListener(saveMenuItem.getActionListeners()[0]);
        saveButton.setIcon(saveMenuItem.getIcon());
        saveButton.setToolTipText(saveMenuItem.getToolTipText());
        mainToolBar.add(saveButton);
        // Save Average
        JButton saveAverageButton = new JButton();
        saveAverageButton.addActionListener(saveAverageMenuItem.getActionListeners()[0]);
        saveAverageButton.setIcon(saveAverageMenuItem.getIcon());
        saveAverageButton.setToolTipText(saveAverageMenuItem.getToolTipText());
        mainToolBar.add(saveAverageButton);
        mainToolBar.addSeparator();
        // Launch Delineator
        JButton launchDelineatorButton = new JButton();
        launchDelineatorButton.addActionListener(launchDelineatorMenuItem.getActionListeners()[0]);
        launchDelineatorButton.setIcon(launchDelineatorMenuItem.getIcon());
        launchDelineatorButton.setText("D");
        launchDelineatorButton.setToolTipText(launchDelineatorMenuItem.getToolTipText());
        mainToolBar.add(launchDelineatorButton);
        // Launch Preview
        JButton launchPreviewButton = new JButton();
        launchPreviewButton.addActionListener(launchPreviewMenuItem.getActionListeners()[0]);
        launchPreviewButton.setIcon(launchPreviewMenuItem.getIcon());
        launchPreviewButton.setToolTipText(launchPreviewMenuItem.getToolTipText());
        mainToolBar.add(launchPreviewButton);
        // Orientate using 3 points menuItem
        JButton orientate3PointButton = new JButton();
        orientate3PointButton.addActionListener(orientate3PointMenuItem.getActionListeners()[0]);
        orientate3PointButton.setIcon(orientate3PointMenuItem.getIcon());
        orientate3PointButton.setText("Orientate");
        orientate3PointButton.setToolTipText(orientate3PointMenuItem.getToolTipText());
        mainToolBar.add(orientate3PointButton);
        mainToolBar.addSeparator();
        // Label for Average Panel
        JLabel averageLabel = new JLabel("AVG:");
        mainToolBar.add(averageLabel);
        // Add to Average
        JButton addToAverageButton = new JButton();
        addToAverageButton.addActionListener(addToAverageMenuItem.getActionListeners()[0]);
        addToAverageButton.setIcon(addToAverageMenuItem.getIcon());
        addToAverageButton.setToolTipText(addToAverageMenuItem.getToolTipText());
        mainToolBar.add(addToAverageButton);
        // Average List
        JButton averageListButton = new JButton();
        averageListButton.addActionListener(averageListMenuItem.getActionListeners()[0]);
        averageListButton.setIcon(averageListMenuItem.getIcon());
        averageListButton.setToolTipText(averageListMenuItem.getToolTipText());
        mainToolBar.add(averageListButton);
        mainToolBar.addSeparator();
        // Display Template Toggle Button
        displayTemplateButton = new JToggleButton();
        // Copies the toggle button's state onto displayCheckbox. Nothing in this listener updates
        // the button when the checkbox changes.
        displayTemplateButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if(displayTemplateButton.isSelected())
                    displayCheckbox.setSelected(true);
                else
                    displayCheckbox.setSelected(false);
            }
        });
        displayTemplateButton.setIcon(displayCheckbox.getIcon());
        displayTemplateButton.setText("T3D");
        displayTemplateButton.setToolTipText(displayCheckbox.getToolTipText());
        mainToolBar.add(displayTemplateButton);        
    }
}
