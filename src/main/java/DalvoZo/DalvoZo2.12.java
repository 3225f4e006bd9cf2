package DalvoZo;
import DalvoZo.batch.ObjectGeometryFactory;
import DalvoZo.batch.Plugin3D;
import DalvoZo.capture.ScreenShot;
import DalvoZo.ui.SettingsDialog;
import DalvoZo.util.TriangleSelectionJ3D;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickIntersection;
import com.sun.j3d.utils.picking.PickResult;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import java.util.Stack;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class DalvoZo2 extends JFrame 
                            implements MouseListener, MouseMotionListener, IDalvoZo
{
    private InnerView view1, view2, view3;

    private BranchGroup captured;
    private PickCanvas templatePickCanvas, pc2;
    private Canvas3D canv;

    private Background bgNode;
    private float transp = 0.2f;   // Transparency
    
    private double prevZ=0;
    private int lastX =0;
    private int lastY =0;
    private Transform3D modelToView = new Transform3D();
    
    private int index;

    private ObjectGeometry objGeom;
    private Template3D t3d = null;
    private Stack<Template3D> undoTemplateStack = new Stack<Template3D>();
    
    private BoundingSphereOctTree bTree;
    private TriangleSelectionJ3D selection;
    
    private BranchGroup areabg = null;
    private BranchGroup tnbg = null;
    private BranchGroup pbg = null;
    private TransformGroup objScale;
    private TransformGroup viewingPlatform1TGroup;
    private Transform3D tran3d = new Transform3D();
    
    /** Current plane equation */
    float []plane = {0,0,1,0};
    
    /**
     * By the direction formula in setLightDirection, these start angles give (0,0,-1) for light 1
     * and (0,0,1) for light 2.
     */
    float light1Theta=0;
    float light1Phi = (float)Math.PI;
    float light2Theta=0;
    float light2Phi = 0;
    DirectionalLight light1, light2;

    private JRadioButtonMenuItem movePlaneRadioButton;
    private JRadioButtonMenuItem selectAreaRadioButton;
    private JCheckBoxMenuItem displayPlaneCheckbox;
    
    
     // Unused event listeners
     public void mouseEntered(MouseEvent e) {}
     public void mouseExited(MouseEvent e) {}


    // Mouse movement is not used
    public void mouseMoved(MouseEvent me) {}

    // A mouse button has been pressed
    public void mousePressed(MouseEvent me)
    {
        // Exact equality with BUTTON3_MASK accepts only a right press with no Shift, Ctrl or Alt
        // held, unlike the plane branch in mouseReleased, which uses isRightMouseButton.
        if(me.getModifiers() == MouseEvent.BUTTON3_MASK
                 && displayCheckbox.getState() 
                 && movePointRadioButton.isSelected())
        {
            // Fire off a pick 
            PickResult result = null;

            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();

            // A picking result has been found
            if(result!=null && result.numIntersections() > 0)
            {
                BranchGroup bg = (BranchGroup)
                result.getNode(PickResult.BRANCH_GROUP) ;
                captured = (BranchGroup)bg;
                
                // get the transform group.
                TransformGroup tg = (TransformGroup) captured.getChild(0);
        
                // A picked branch that is not one of the template's points returns before anything
                // is pushed, so no undo entry is made for it.
                index = t3d.getIndex(captured);
                if(index == -1) return;

                // Save the current template in the undo stack
                Template3D undoT3d = new Template3D();
                // The snapshot is taken before setCaptured, so undoing restores the template
                // without the captured flag.
                undoT3d.copy(t3d);
                undoTemplateStack.push(undoT3d);
                
                // set this object to captured
                t3d.setCaptured(index,true);
        
                Transform3D t1 = new Transform3D();
                tg.getTransform(t1);
        
                Transform3D tr3d = result.getLocalToVworld();
        
                // Project the center of transformation to view position 
                // of the sphere
                 Vector3d tran = new Vector3d();
                 t1.get(tran);
                 Point3d v = new Point3d(tran);
            
                 Transform3D t2 = new Transform3D();
                 canv.getImagePlateToVworld(t2);
        
                 t1.invert();
                 t2.invert();
        
                 // The result is inverse(image plate to vworld) × local-to-vworld × inverse(t1),
                 // so it maps the sphere's centre into image plate coordinates; the second mul
                 // works on a copy so the operand is not also the result.
                 modelToView.mul(t2, tr3d);
                 modelToView.mul(new Transform3D(modelToView), t1);
        
                 modelToView.transform(v);
            
                 // The depth of the captured sphere in image plate space is kept, and modelToView
                 // is left inverted, so both stay in fields after this handler returns.
                 prevZ = v.z;
                 modelToView.invert();
            }
            else
                captured = null;
        }
        else if(displayPlaneCheckbox.isSelected() 
                && movePlaneRadioButton.isSelected())
        {
            lastX = me.getX();
            lastY = me.getY();
        }
    }
    
    // A mouse button has been released 
    public void mouseReleased(MouseEvent me)
    {
        // Move the point to its new position 
        if(me.getModifiers() == MouseEvent.BUTTON3_MASK
            && captured != null 
            && displayCheckbox.getState()
            && movePointRadioButton.isSelected())
        {  
            if(index >=0 && index < t3d.getCount()) 
                t3d.setCaptured(index,false);
        
            // Project to the screen
            pc2.setShapeLocation(me);
            PickResult result = pc2.pickClosest();
        
            Point3d hitPoint = null;
            // A picking result is found 
            if(result!=null && result.numIntersections() > 0)
            {
                try {
                    PickIntersection closest = result.getIntersection(0);
                    double  minDist = closest.getDistance();
            
                    // Every intersection is scanned for the smallest distance instead of taking
                    // the first one in the list.
                    for (int i = 1; i<result.numIntersections(); i++)
                    {
                        PickIntersection pick = result.getIntersection(i);
                        double dist = pick.getDistance();
                
                        if(dist < minDist) 
                        {
                                    minDist = dist;
                                    closest = pick;
                        }
                    } 

                // Get the hit coordinates
                hitPoint = closest.getPointCoordinates();
            
                // Transform the sphere to this position 
                Transform3D tran3d = new Transform3D();                

                // The sphere keeps its rotation and scale; only its translation is replaced by the
                // hit point.
                TransformGroup tg =(TransformGroup)captured.getChild(0);

                tg.getTransform(tran3d);
                tran3d.setTranslation(new Vector3d(hitPoint));
                
                tg.setTransform(tran3d);
            
                t3d.setPoint(index, hitPoint);
                t3d.setActive(index, true);
                 } 
                catch (Exception e)
                {
                        System.out.println("Caught GUI Error: " + e);
                        JOptionPane.showMessageDialog(this,e,"Error in mouseReleased",JOptionPane.ERROR_MESSAGE);
                }
            
                // Update the name
                if(displayNamesCheckbox.getState() 
                   && tnbg!= null 
                   && hitPoint != null 
                   && index >= 0 
                   && index < t3d.getCount())
                { 
                    // The label branch group at the same index as the template point must be the
                    // one for that point.
                    BranchGroup nbg = (BranchGroup)tnbg.getChild(index);
                    TransformGroup ntg = (TransformGroup)nbg.getChild(0);
                    
                    Transform3D tran3d = new Transform3D();
                    tran3d.setTranslation(new Vector3d(hitPoint));
                    ntg.setTransform(tran3d);
                }
                
                // Update the edges
                if(displayEdgesCheckbox.getState())
                {
                                        // Passing null rebuilds the edge display from the current
                                        // template.
                                        displayEdgesCheckboxItemStateChanged(null);
                }
            
                }
                else
                {
                        // Point deleted
                        t3d.setActive(index, false);
                }
            } 
            else if(SwingUtilities.isRightMouseButton(me) 
            && displayPlaneCheckbox.isSelected() 
            && movePlaneRadioButton.isSelected())
            {
                // Calculate the plane equation
                Transform3D tran3d = new Transform3D();                

            TransformGroup ptg = (TransformGroup)pbg.getChild(0);

            ptg.getTransform(tran3d);

                    // Get the planes equation for 0,0,1 and 0,0,0
            Matrix4d mat = new Matrix4d();
            tran3d.get(mat);

                Point3d planePoint = new Point3d(0,0,0);
                Point3d planeNormal = new Point3d(0,0,1);

                mat.transform(planeNormal);
                mat.transform(planePoint);


                // Subtracting the moved origin from the moved (0,0,1) turns that point into a
                // direction, so any translation drops out of the normal; its length follows any
                // scale in the transform.
                planeNormal.sub(planePoint);

                Vector3d pP = new Vector3d(planePoint);
                Vector3d pN = new Vector3d(planeNormal);

                // The plane is stored as ax+by+cz+d=0 with d = -(n·p). For example, normal (0,0,1)
                // through the point (0,0,2) gives D = 2 and plane {0,0,1,-2}, that is z = 2.
                float D = (float)pN.dot(pP);

            plane[0] = (float)planeNormal.x;
            plane[1] = (float)planeNormal.y;
            plane[2] = (float)planeNormal.z;
            plane[3] = -D;
            }
            // Cleared on every release, whichever branch ran.
            captured = null;
    }
    

    // Allow for all the menu items
    private void removePolygonsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removePolygonsMenuItemActionPerformed
        // Delete the selected triangles
        if(areabg != null) areabg.detach();

        
        if(selection != null) 
            objGeom.removeTriangles(selection);

        // The selection is replaced with an empty one rather than null, so selecting areas again
        // keeps the existing octree.
        selection = new TriangleSelectionJ3D();
        
        redisplay();

    }//GEN-LAST:event_removePolygonsMenuItemActionPerformed

    private void clearAreaMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearAreaMenuItemActionPerformed
        // Clear the selected areas 
        if(areabg != null) areabg.detach();

        selection = new TriangleSelectionJ3D();

    }//GEN-LAST:event_clearAreaMenuItemActionPerformed

    // Reset the area
    private void resetArea()
    {
        // Clearing both makes the next area selection rebuild the octree from the current geometry
        // and start an empty selection.
        bTree = null;
        selection = null;
        
        if(selectAreaRadioButton.isSelected()) 
            selectAreaRadioButtonItemStateChanged(null);
    }
    
    private void selectAreaRadioButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_selectAreaRadioButtonItemStateChanged
        if(selectAreaRadioButton.isSelected())
        {  
            // Check the octree is built 
            if(bTree==null)
            {
                setStatus("Preparing for Area Selection");
                // Set the bounds with a margin around the object
                Point3d tlower = new Point3d(objGeom.getBoxMin());
                Point3d tupper = new Point3d(objGeom.getBoxMax());
                
                // Each side gets 5% of 1.1 times the span, i.e. 5.5% of the object's extent. For x
                // from 0 to 10, txmax = 11 and the bounds become -0.55 to 10.55. An axis with zero
                // extent gets no margin.
                double txmax = (tupper.x - tlower.x)*1.1;
                double tymax = (tupper.y - tlower.y)*1.1;
                double tzmax = (tupper.z - tlower.z)*1.1;

                tlower.x -= 0.05 * txmax;
                tlower.y -= 0.05 * tymax;
                tlower.z -= 0.05 * tzmax;

                tupper.x += 0.05 * txmax;
                tupper.y += 0.05 * tymax;
                tupper.z += 0.05 * tzmax;
                
                bTree = new BoundingSphereOctTree(objGeom.vertices,
                                                  objGeom.triangles, 
                                                  objGeom.texCoords,
                                                  new Point3f(tlower), 
                                                  new Point3f(tupper),8);
            }
            
            // Initialise the selection
            if(selection == null) 
                selection = new TriangleSelectionJ3D();
            
            // Add the selection node
            if(areabg!=null) 
                areabg.detach();

            // A display node is attached only when at least one triangle is selected; with an
            // empty selection areabg stays detached.
            if(selection.size() > 0)
            {
                areabg = selection.makeSelection();
                objScale.addChild(areabg);
            }
            setStatus("Ready for Area Selection");
        }
        else
        {
            // Remove the selection
            if(areabg !=null)
            {
                    areabg.detach();
                    areabg = null;
            }
            
            System.gc();
        }
    }//GEN-LAST:event_selectAreaRadioButtonItemStateChanged

    private void settingsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_settingsActionPerformed
        Color3f col3 = new Color3f();
        bgNode.getColor(col3);

        SettingsDialog settings = new SettingsDialog(DalvoZo2.this,col3.get(),transp);
        settings.setVisible(true);
        
        // New colour and transparency are applied only when the dialog reports OK; otherwise both
        // stay unchanged.
        if(settings.hitOK())
        {
            // Change the background colour
            Color newColor = settings.getBackgroundColor();
            bgNode.setColor(new Color3f(newColor));
            
            // Stored only; this method changes no geometry with the new value.
            transp = settings.getTransparency();
        }
        
    }//GEN-LAST:event_settingsActionPerformed

    // Capture a sequence of screenshots. Allow the user to select parameters for the sequence
    private void captureScreenshotActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_captureScreenshotActionPerformed
        ScreenShot screenShot = new ScreenShot(canv,view1.getViewingPlatform(),1);
        JPanel control = screenShot.getControlPanel(canv.getWidth(),canv.getHeight());
        
        JDialog screenDialog = new JDialog(this,"Screenshot Control",false);
        screenDialog.add(control,BorderLayout.CENTER);
        screenDialog.setBounds(350,500,250,120); // (start_x, start_y, width, height)
        screenDialog.setVisible(true);
        
        
    }//GEN-LAST:event_captureScreenshotActionPerformed

    // Create random screenshots 
    private void createRandomActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_createRandomActionPerformed
        
        ScreenShot screenShot = new ScreenShot(canv,view1.getViewingPlatform(),1);
        
        // Setup the preview platform
        setPreviewPlatform();
        
        // Remove the orbit capability
        removeOrbitRotate();
        
        for(int i=0;i<10;i++)
        {
            // Create a random rotation 
            rotateXYZ((Math.random()-0.5)*18,
                      (Math.random()-0.5)*90,
                      (Math.random()-0.5)*36);
            
            float r = (float)Math.random();
            float g = (float)Math.random();
            float b = (float)Math.random();
            
            bgNode.setColor(new Color3f(r,g,b));

            // Modify the second light
            light2Phi = (float)((Math.random()-0.5)*2*Math.PI);
            light2Theta = (float)((Math.random()-0.5)*2*Math.PI);
            
            // (sinθ, cosθ·sinφ, cosθ·cosφ) always has unit length; θ = 0, φ = 0 gives (0,0,1).
            Vector3f light2Direction = 
                    new Vector3f((float)Math.sin(light2Theta),
                    (float)(Math.cos(light2Theta)*Math.sin(light2Phi)),
                    (float)(Math.cos(light2Theta)*Math.cos(light2Phi)));        
            
            light2.setDirection(light2Direction);
            
            // Modify the first light
            light1Phi = (float)((Math.random()-0.5)*2*Math.PI);
            light1Theta = (float)((Math.random()-0.5)*2*Math.PI);
            
            Vector3f light1Direction = 
                    new Vector3f((float)Math.sin(light1Theta),
                    (float)(Math.cos(light1Theta)*Math.sin(light1Phi)),
                    (float)(Math.cos(light1Theta)*Math.cos(light1Phi)));        
            
            light1.setDirection(light1Direction);
            
            // Snap the image 
            screenShot.snapImageFile("screenshot"+i+".jpg");
        }
        
        // Remove the preview platform
        
        removePreview();    
        
        // Re add the orbit rotate 
        addOrbitRotate();
    }//GEN-LAST:event_createRandomActionPerformed

    private void displayNMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayNMenuItemActionPerformed
        // Display the number of vertex locations
        setStatus("N = " + objGeom.N);
    }//GEN-LAST:event_displayNMenuItemActionPerformed
    
    /** Return the rotation matrix associated with angle x,y,z. Angles are in Degrees
     * 
     * @param xrot angle in degrees to rotate about x
     * @param yrot angle in degrees to rotate about y
     * @param zrot angle in degrees to rotate about z
     * @return Rotation matrix
     */
    public static Matrix3d getXYZRotation(double xrot, double yrot, double zrot)
    {  
        xrot = Math.toRadians(xrot);
        yrot = Math.toRadians(yrot);
        zrot = Math.toRadians(zrot);

        // The product is Rx·Ry·Rz, so when applied to a vector the z rotation acts first and the x
        // rotation last.
        Matrix3d rot = new Matrix3d();
        rot.setIdentity();
        Matrix3d temp = new Matrix3d();
        temp.setIdentity();
        
        temp.rotX(xrot);
        rot.mul(temp);
        
        temp.rotY(yrot);
        rot.mul(temp);
        
        temp.rotZ(zrot);
        rot.mul(temp);

        return rot;
    }
    
    // Return the current transform as t3dCurrent. Can be used in routines to rotate the viewing platform
    public Transform3D getCurrentTransform()
    {
        Transform3D t3dCurrent=new Transform3D();
        
        viewingPlatform1TGroup.getTransform(t3dCurrent);
        
        return t3dCurrent;
    }
    
    // Sets the current transform
    public void setCurrentTransform(Transform3D t3dCurrent)
    {
        viewingPlatform1TGroup.setTransform(t3dCurrent);
    }
    
    /** Rotate the viewing platform by the angles specified.
     * 
     * @param xrot angle in degrees to rotate about x
     * @param yrot angle in degrees to rotate about y
     * @param zrot angle in degrees to rotate about z
     * 
     */
    public void rotateXYZ(double xrot, double yrot, double zrot)
    {    
        xrot = Math.toRadians(xrot);
        yrot = Math.toRadians(yrot);
        zrot = Math.toRadians(zrot);
        
        Transform3D t3dCurrent=new Transform3D();
        
        // View platform is always 1
        viewingPlatform1TGroup.getTransform(t3dCurrent);
        
        Matrix3d rot = new Matrix3d();
        rot.setIdentity();
        Matrix3d temp = new Matrix3d();
        temp.setIdentity();
        
        temp.rotX(xrot);
        rot.mul(temp);
        
        temp.rotY(yrot);
        rot.mul(temp);
        
        temp.rotZ(zrot);
        rot.mul(temp);
        
        Transform3D t3dRotate = new Transform3D();
        t3dRotate.set(rot); 
        
        // Post-multiplying applies the rotation in the platform's own frame, not in world axes.
        t3dCurrent.mul(t3dRotate);
        
        viewingPlatform1TGroup.setTransform(t3dCurrent);        
    }

    /** Translate the viewing platform by the amounts specified.
     * 
     * @param x translation in the x direction
     * @param y translation in the y direction
     * @param z translation in the z direction
     */
    public void translateXYZ(double x, double y, double z)
    {       
        Transform3D t3dCurrent=new Transform3D();
        
        // View platform is always 1
        viewingPlatform1TGroup.getTransform(t3dCurrent);
        
        Matrix3d id = new Matrix3d();
        id.setIdentity();
        
        Vector3d trans = new Vector3d(x,y,z);
        
        Transform3D translate = new Transform3D(id, trans, 1);
        
        // As with rotateXYZ, the offset is taken along the platform's current axes.
        t3dCurrent.mul(translate);
        
        viewingPlatform1TGroup.setTransform(t3dCurrent);
    }
    
    /** Set the direction of the lights
     * 
     * @param phi rotation of vector about the x axis
     * @param theta rotation of vector about the y axis
     * @param number number of the light (1 or 2)
     */
    public void setLightDirection(double phi, double theta, int number)
    {
        Vector3f light2Direction;
        Vector3f light1Direction;
        switch(number){
            case 1: light1Phi = (float)phi;
                light1Theta = (float)theta;
                
                light1Direction = 
                    new Vector3f((float)Math.sin(light1Theta),
                    (float)(Math.cos(light1Theta)*Math.sin(light1Phi)),
                    (float)(Math.cos(light1Theta)*Math.cos(light1Phi)));        
            
                light1.setDirection(light1Direction);
                break;
                
            case 2: light2Phi = (float)phi;
                light2Theta = (float)theta;
                
                light2Direction = 
                    new Vector3f((float)Math.sin(light2Theta),
                    (float)(Math.cos(light2Theta)*Math.sin(light2Phi)),
                    (float)(Math.cos(light2Theta)*Math.cos(light2Phi)));        
            
                light2.setDirection(light2Direction);
                break;
        }
    }
    
    /**
     * Sets the home transform to the nominal viewing transform and resets the view.
     */
    public void removePreview()
    {              
        // Calculate the current Home transform relative to the nominal home position
        Transform3D home = new Transform3D();
        // The nominal viewing transform is set first and then read back, so the orbit's home
        // becomes that position.
        view1.getViewingPlatform().setNominalViewingTransform();
        view1.getViewingPlatform().getViewPlatformTransform().getTransform(home);
        view1.orbit.setHomeTransform(home);
        
        // Reset the view
        resetView();
    }
    
    /**
     * Resets the view to the original position.
     */
    public void resetView()
    {
        // Going home resets the orbit transform; the separate platform group is then set to
        // identity to drop rotations and translations made through rotateXYZ and translateXYZ.
        view1.orbit.goHome();
        
        // Reset any rotations or viewing positions
        if(viewingPlatform1TGroup != null)
            viewingPlatform1TGroup.setTransform(new Transform3D());
    }
    
    // Reset the view for canvas 2
    public void resetView2()
    {
        view2.orbit.goHome();
    }
    
    // Reset the view for canvas 3
    public void resetView3()
    {
        view3.orbit.goHome();
    }
    
    /**
     * Disables rotation by the orbit behaviour.
     */
    public void removeOrbitRotate()
    {
        view1.orbit.setRotateEnable(false);
    }
    
    /**
     * Enables rotation by the orbit behaviour.
     */
    public void addOrbitRotate()
    {
        view1.orbit.setRotateEnable(true);
    }
   
	HashMap<String,Plugin3D[]> plugins = new HashMap<String,Plugin3D[]>();
	HashMap<String,ObjectGeometryFactory> factories = new HashMap<String,ObjectGeometryFactory>();

    // Menu definitions
    private JMenuItem removePolygonsMenuItem;
    private JMenuItem volumeSMethodMenuItem;
    private JMenuItem batchVolumeMenuItem;
    private JMenuItem batchVolumeSMenuItem;
    private JMenuItem saveAreaMenuItem;
    private JMenuItem loadAreaMenuItem;
    private JCheckBoxMenuItem warpSplitCheckboxMenuItem;
    private JCheckBoxMenuItem iterateAverageCheckboxMenuItem;
    private JMenuItem batchWarp3DMenuItem;
    private JMenuItem autoWarp3DMenuItem;
    private JMenuItem smoothMenuItem;
    private JMenuItem buildCAMMenuItem;
    private JMenuItem warp3DTPSTemplateMenuItem;
    private JCheckBoxMenuItem normaliseCheckboxMenuItem;
    private JCheckBoxMenuItem tsbAutoRemapCheckbox;
    private JCheckBoxMenuItem displayAnglesCheckbox;
    private JCheckBoxMenuItem invertMaskCheckboxMenuItem;
    private JCheckBoxMenuItem displayCheckbox;
    private JCheckBoxMenuItem displayEdgesCheckbox;
    private JCheckBoxMenuItem displayAxisCheckbox;
    private JCheckBoxMenuItem displayNamesCheckbox;
    private JCheckBoxMenuItem displayTransparentCheckbox;
    private JRadioButtonMenuItem addPointRadioButton;
    private JRadioButtonMenuItem addMidPointRadioButton;
    private JRadioButtonMenuItem addPointSameXRadioButton;
    private JRadioButtonMenuItem addPointSameYRadioButton;
    private JRadioButtonMenuItem movePointRadioButton;
    private JRadioButtonMenuItem deletePointRadioButton;
    private JRadioButtonMenuItem addEdgeRadioButton;
    private JRadioButtonMenuItem addAngleRadioButton;
    private JRadioButtonMenuItem namePointRadioButton;
    private JRadioButtonMenuItem selectPointRadioButton;
    private JRadioButtonMenuItem pairPointsRadioButton;
    private JRadioButtonMenuItem pairAllPointsRadioButton;
    private JMenu fileMenu;
    private JMenu editMenu;
    private JMenu helpMenu;
    private JMenu statisticsMenu;
    private JMenu templateMenu;
    private JMenu symmetryMenu;
    private JMenu volumeMenu;
    private JMenu viewMenu;
    private JMenu hiddenMenu;
    private JMenuBar menuBar;
    private JCheckBoxMenuItem sidePanelCheckboxMenuItem;
    private JMenuItem viewSetupMenuItem;
    private JMenuItem openMenuItem;
    private JMenuItem trimToMaskMenuItem;
    private JMenuItem trimToPlaneMenuItem;
    private JMenuItem importTFMMenuItem;
    private JMenuItem displayCurvatureMenuItem;
    private JMenuItem compareIndividualMenuItem;
    private JMenuItem saveAverageMenuItem;
    private JMenuItem compareAveragesMenuItem;
    private JMenuItem loadIndividualKeyMenuItem;
    private JMenuItem loadAverageKeyMenuItem;
    private JMenuItem rigidBodyMenuItem;
    private JMenuItem rigidBodyTemplateMenuItem;
    private JMenuItem procrustAbsoluteDistancesMenuItem;
    private JMenuItem procrustXYZDistancesMenuItem;
    private JMenuItem transformMenuItem;
    private JMenuItem sbtransformMenuItem;
    private JMenuItem shapeMorphMenuItem;
    private JMenuItem helpMenuItem;
    private JMenuItem importPLYMenuItem;
    private JMenuItem batchImportPLYMenuItem;
    private JMenuItem importTSBMenuItem;
    private JMenuItem importSTLMenuItem;
    private JMenuItem averageListMenuItem;
    private JMenuItem autoAlignListMenuItem;
    private JMenuItem displayNMenuItem;
    private JMenuItem exitMenuItem;
    private JMenuItem importWRLMenuItem;
    private JMenuItem warp3DMenuItem;
    private JMenuItem warpReferenceMenuItem;
    private JMenuItem decimateMeshMenuItem;
    private JMenuItem saveTemplateMenuItem;
    private JMenuItem shapePCAMenuItem;
    private JMenuItem deleteAllMenuItem;
    private JMenuItem recalculateNormalsMenuItem;
    private JMenuItem shapePCAFilesMenuItem;
    private JMenuItem shapePCATemplatesMenuItem;
    private JMenuItem loadTemplateMenuItem;
    private JMenuItem undoTemplateMenuItem;
    private JMenuItem batchMeasureMenuItem;
    private JMenuItem warp3DTemplateMenuItem;
    private JMenuItem remapLinearMenuItem;
    private JMenuItem moveToFaceMenuItem;
    private JMenuItem copyTemplateMenuItem;
    private JMenuItem measureFaceMenuItem;
    private JMenuItem measureFaceToFileMenuItem;
    private JMenuItem loadNamesMenuItem;
    private JMenuItem saveNamesMenuItem;
    private JMenuItem orientate3PointMenuItem;
    private JMenuItem orientate3PointAltMenuItem;
    private JMenuItem orientateDialogMenuItem;
    private JMenuItem setSphereSizeMenuItem;
    private JMenuItem setFontSizeMenuItem;
    private JMenuItem createFrom2DMenuItem;
    private JMenuItem create2DMenuItem;
    private JMenuItem batchCreate2DMenuItem;
    private JMenuItem batchCreateFrom2DMenuItem;
    private JMenuItem convertToObjMenuItem;
    private JMenuItem pcaAnalyseShapeMenuItem;
    private JMenuItem pcaReconstructMenuItem;
    private JMenuItem remapCylinderMenuItem;
}
