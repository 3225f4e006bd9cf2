package DalvoZo;
import DalvoZo.capture.ScreenShot;
import DalvoZo.ui.SettingsDialog;
import DalvoZo.ui.TypeInDialog;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickIntersection;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickSegment;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

// Main frame: handles mouse editing of the template on the 3D canvas, together with
// the settings, screenshot and menu actions.
public class DalvoZo_2 extends javax.swing.JFrame implements 
          MouseListener, MouseMotionListener, IDalvoZo{
    
    private SimpleUniverse universe;
    /**
     * Set by every picking mode, not only by dragging. The drag handlers test it for null.
     */
    private BranchGroup captured;  // Node captured when dragging point with mouse
    private PickCanvas templatePickCanvas;   // Pick canvas for template positioning
    private PickCanvas pc2;  // Pick canvas for positioning points
    private Canvas3D canv;
    Background bgNode;
    private float transp = 0.2F;  // the current transparency value;
    /**
     * Image-plate depth of the point being dragged, recorded in mousePressed.
     */
    private double prevZ = 0;
    private Transform3D modelToView = new Transform3D();  // Transform from model to view
                  // coordinates, for use in dragging point.
    private int index;
    /**
     * -1 means no point is chosen. These indices are shared by all multi-click modes and hold a
     * selection between clicks.
     */
    private int start = -1, end = -1, middle = -1;
    ObjectGeometry objGeom;
    Point3f centre;
    Template3D t3d = null;
    BranchGroup tbg = null;
    BranchGroup tnbg = null;
    BranchGroup objRoot = null;
    BranchGroup paths = null;
    BranchGroup angles = null; // the group of angle lines
    Shape3D shape = null;
    Transform3D tran3d = new Transform3D();
    private javax.swing.JCheckBoxMenuItem displayCheckbox;
    private javax.swing.JCheckBoxMenuItem displayEdgesCheckbox;
    private javax.swing.JCheckBoxMenuItem displayNamesCheckbox;
    private javax.swing.JRadioButtonMenuItem addPointRadioButton;
    private javax.swing.JRadioButtonMenuItem addMidPointRadioButton;
    private javax.swing.JRadioButtonMenuItem addPointSameXRadioButton;
    private javax.swing.JRadioButtonMenuItem addPointSameYRadioButton;
    private javax.swing.JRadioButtonMenuItem movePointRadioButton;
    private javax.swing.JRadioButtonMenuItem deletePointRadioButton;
    private javax.swing.JRadioButtonMenuItem addEdgeRadioButton;
    private javax.swing.JRadioButtonMenuItem addAngleRadioButton;
    private javax.swing.JRadioButtonMenuItem namePointRadioButton;
    private javax.swing.JRadioButtonMenuItem selectPointRadioButton;
    private javax.swing.JRadioButtonMenuItem pairPointsRadioButton;
    private javax.swing.JRadioButtonMenuItem pairAllPointsRadioButton;
    
    /** Clicked the mouse.
        Handles a right click according to the selected editing mode. */
    public void mouseClicked(MouseEvent me){
        // The equality test means the right button alone. Holding Shift, Ctrl or another button
        // makes no mode branch run. The same test is used by every branch and by the press, drag
        // and release handlers.
        if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && addPointRadioButton.isSelected()){
            pc2.setShapeLocation(me);
            PickResult result = pc2.pickClosest();
            Point3d hitPoint;
            if(result != null &&  result.numIntersections() > 0){
                // Determine the closest intersection to the eye, and set the 
                // Hit Point to it
                PickIntersection closest = result.getIntersection(0);
                double minDist = closest.getDistance();
                // A single picked shape can be crossed more than once along the ray, for example
                // at its front and back faces. The nearest crossing is kept so the point lands on
                // the visible surface.
                for(int i=1; i<result.numIntersections(); i++){
                    PickIntersection pick = result.getIntersection(i);
                    double dist = pick.getDistance();
                    if(dist < minDist){
                        minDist = dist;
                        closest = pick;
                    }
                }
                hitPoint = closest.getPointCoordinates();
                System.out.println("Hit point = " + hitPoint);
                // The template group and its pick canvas are built on the first added point. The
                // other editing modes pick through templatePickCanvas, which is assigned only
                // here.
                if(tbg == null){
                    tbg = t3d.makeTemplate();
                    Point3f centre = objGeom.getCentre();
                    objRoot.addChild(tbg);
                    templatePickCanvas = new PickCanvas(canv, tbg);
                    BoundingSphere bounds = new BoundingSphere(new Point3d(0,0,0), 1000);
                    // The pick bounds are a sphere of radius 1000 placed at the object's centre.
                    templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
                    if(displayNamesCheckbox.getState()){
                        if(tnbg == null)  tnbg = t3d.makeLabels();
                        objRoot.addChild(tnbg);
                    }
                }
                // A negative size means no size has been set yet. The marker size is then scaled
                // to the object, e.g. a mean radius of 25 gives 0.5.
                if(t3d.getSphereSize() < 0){
                    Point3f centre = objGeom.getCentre();
                    t3d.setSphereSize(objGeom.getMeanRadius(centre)/50f);
                }
                t3d.addPoint(new Point3d(hitPoint), tbg);
                if(displayNamesCheckbox.getState()){
                    if(tnbg == null){
                        tnbg = t3d.makeLabels();
                        objRoot.addChild(tnbg);
                    }
                    else{
                        // addPoint appends, so the new point is the last one. Only its label is
                        // added rather than rebuilding every label.
                        int i = t3d.getCount()-1;
                        Point3d v = (Point3d)t3d.getCoords().get(i);
                        String name = (String)t3d.getNames().get(i);
                        BranchGroup tg = t3d.createLabel(v, name);
                        tnbg.addChild(tg);
                    }
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && deletePointRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured = (BranchGroup)
                    (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                index = t3d.getIndex(captured);
                // getIndex may return an index outside the template, for example -1. Only a valid
                // index is deleted.
                if(index >= 0 && index < t3d.getCount())  t3d.deletePoint(index, tbg);
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && addEdgeRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured = (BranchGroup)
                        (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                // An edge takes two clicks. start holds the first point between clicks, and -1
                // means no point is held.
                if(start == -1){
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
                else{
                    end = t3d.getIndex(captured);
                    t3d.setCaptured(end, true);
                    // The edge is stored and drawn only when both clicks resolved to template
                    // points. The selection is reset either way.
                    if(start >= 0 && start < t3d.getCount() &&
                            end >= 0 && end < t3d.getCount()){
                        t3d.addEdge(start, end);
                        // Each edge is drawn as the shortest path over the object and is wrapped
                        // in its own BranchGroup under paths.
                        Shape3D newEdge = objGeom.getShortestPath(start, end, t3d);
                        BranchGroup bg = new BranchGroup();
                        bg.addChild(newEdge);
                        paths.addChild(bg);
                    }
                    t3d.setCaptured(start, false);
                    t3d.setCaptured(end, false);
                    start = -1;
                    end = -1;
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && addAngleRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured = (BranchGroup)
                        (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                if(start == -1){  // Selecting start of angle edge
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
                else if(middle == -1){  // Selecting middle of angle (vertex)
                        middle = t3d.getIndex(captured);
                        t3d.setCaptured(middle, true);
                    }
                else{  // Selecting end of angle edge
                    end = t3d.getIndex(captured);
                    t3d.setCaptured(end, true);
                    t3d.addAngle(start, middle, end);
                    // The whole angle group is rebuilt from the template. The old group is
                    // detached first so only one copy stays in the scene.
                    angles.detach();
                    angles = t3d.makeAngles();
                    objRoot.addChild(angles);
                    t3d.setCaptured(start, false);
                    t3d.setCaptured(middle, false);
                    t3d.setCaptured(end, false);
                    // All three indices are reset, so the next click starts a new angle.
                    middle = -1;
                    start = -1;
                    end = -1;
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && 
                    (addPointSameXRadioButton.isSelected() || 
                    addPointSameYRadioButton.isSelected())){
            // The first click chooses the active point on the template. The second click picks on
            // the object itself through pc2.
            if(start == -1){  //select the active point
                PickResult result = null;
                templatePickCanvas.setShapeLocation(me);
                result = templatePickCanvas.pickClosest();
                if (result != null && result.numIntersections() > 0) {
                    captured = (BranchGroup)
                            (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
            }
            else { // Add a new point with the same x or y coordinate as the active point
                               
                pc2.setShapeLocation(me);
                PickResult result = pc2.pickClosest();
                if(result != null &&  result.numIntersections() > 0){
                    // Determine the closest intersection to the eye, and set the 
                    // Hit Point to it
                    PickIntersection closest = result.getIntersection(0);
                    double minDist = closest.getDistance();
                    for(int i=1; i<result.numIntersections(); i++){
                        PickIntersection pick = result.getIntersection(i);
                        double dist = pick.getDistance();
                        if(dist < minDist){
                            minDist = dist;
                            closest = pick;
                        }
                    }
                    Point3d selectedPoint = t3d.getPoint(start);
                    Point3d hitPoint1 = closest.getPointCoordinates();
                    System.out.println("Selected point = " + selectedPoint);
                    System.out.println("Hit point initial = " + hitPoint1);
                    if(addPointSameXRadioButton.isSelected()){
                        // Only x or y is copied from the active point. z is found again below,
                        // because the changed (x, y) generally lies off the surface.
                        hitPoint1.x = selectedPoint.x;
                    }
                    else hitPoint1.y = selectedPoint.y;
                    Point3d segEnd = new Point3d(hitPoint1.x, hitPoint1.y, hitPoint1.z - 100);
                    Point3d segStart = new Point3d(hitPoint1.x, hitPoint1.y, hitPoint1.z + 100);
                    // Intersect the shape along the vertical segment through the hitpoint
                    SceneGraphPath sgp = new SceneGraphPath(universe.getLocale(), shape);
                    double dist[] = new double[2];
                    // The segment runs from z+100 down to z-100, so the surface must lie within
                    // 100 units of the picked z to be found. dist[0] is the distance from segStart
                    // to the closest hit.
                    if(shape.intersect(sgp, new PickSegment(segStart, segEnd), dist)){
                        // The segment points along -z, so subtracting the hit distance gives the
                        // surface z. For example, segStart.z = 103 and dist[0] = 101 give z = 2.
                        segStart.z -= dist[0];
                        System.out.println("Hit point final = " + segStart);
                        t3d.addPoint(new Point3d(segStart), tbg);
                    }
                    if(displayNamesCheckbox.getState()){
                        if(tnbg == null){
                            tnbg = t3d.makeLabels();
                            objRoot.addChild(tnbg);
                        }
                        else{
                            int i = t3d.getCount()-1;
                            Point3d v = (Point3d)t3d.getCoords().get(i);
                            String name = (String)t3d.getNames().get(i);
                            BranchGroup tg = t3d.createLabel(v, name);
                            tnbg.addChild(tg);
                        }
                    }
                }
                // The active point is released after the second click even when the object was not
                // hit.
                t3d.setCaptured(start, false);
                start = -1;
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && addMidPointRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured = (BranchGroup)
                    (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                if(start == -1){
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
                else{
                    end = t3d.getIndex(captured);
                    t3d.setCaptured(end, true);
                    if(start >= 0 && start < t3d.getCount() &&
                            end >= 0 && end < t3d.getCount()){
                        Point3d firstPoint = t3d.getPoint(start);
                        Point3d secondPoint = t3d.getPoint(end);
                        // Only x and y are averaged; z is taken from the first point and then
                        // replaced by the surface hit below. For example, (0,0,5) and (4,2,7) give
                        // (2,1,5) before projection.
                        firstPoint.x += (secondPoint.x-firstPoint.x)/2;
                        firstPoint.y += (secondPoint.y-firstPoint.y)/2;
                        System.out.println("Mid Point initial = " + firstPoint);
                        Point3d segEnd = new Point3d(firstPoint.x, firstPoint.y, firstPoint.z - 100);
                        Point3d segStart = new Point3d(firstPoint.x, firstPoint.y, firstPoint.z + 100);
                        // Intersect the shape along the vertical segment through the midpoint
                        SceneGraphPath sgp = new SceneGraphPath(universe.getLocale(), shape);
                        double dist[] = new double[2];
                        if(shape.intersect(sgp, new PickSegment(segStart, segEnd), dist)){
                            segStart.z -= dist[0];
                            System.out.println("Hit point final = " + segStart);
                            t3d.addPoint(new Point3d(segStart), tbg);
                        }
                        if(displayNamesCheckbox.getState()){
                            if(tnbg == null){
                                tnbg = t3d.makeLabels();
                                objRoot.addChild(tnbg);
                            }
                            else{
                                int i = t3d.getCount()-1;
                                Point3d v = (Point3d)t3d.getCoords().get(i);
                                String name = (String)t3d.getNames().get(i);
                                BranchGroup tg = t3d.createLabel(v, name);
                                tnbg.addChild(tg);
                            }
                        }
                    }
                    t3d.setCaptured(start, false);
                    t3d.setCaptured(end, false);
                    start = -1;
                    end = -1;
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && namePointRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured = (BranchGroup)
                    (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                if(start == -1){  // Only want to select one point
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                    TypeInDialog nameDialog = new TypeInDialog(this, "Name Point", "New Point Name:",
                            t3d.getName(start));
                    nameDialog.setVisible(true);
                    // getText is read once setVisible returns, and the name is stored under the
                    // point picked by this click.
                    t3d.setPointName(start, nameDialog.getText());
                    t3d.setCaptured(start, false);
                    start = -1;
                    if(displayNamesCheckbox.getState()){
                        if(tnbg == null){
                            tnbg = t3d.makeLabels();
                            objRoot.addChild(tnbg);
                        }
                        else{
                            int i = t3d.getCount()-1;
                            Point3d v = (Point3d)t3d.getCoords().get(i);
                            String name = (String)t3d.getNames().get(i);
                            BranchGroup tg = t3d.createLabel(v, name);
                            tnbg.addChild(tg);
                        }
                    }
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && selectPointRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured = (BranchGroup)
                    (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                // Selection keeps start set after the click, so the next selection can unmark the
                // previous point.
                if(start != -1)  t3d.setCaptured(start, false); // Deselect previous captured
                start = t3d.getIndex(captured);
                t3d.setCaptured(start, true);
                // Display selected points information in status box
                String info = "<html><b>Name:</b> " + t3d.getName(start) + "  ";
                Point3d selected = t3d.getPoint(start);
                info += "<b>X:</b> " + selected.x + "  ";
                info += "<b>Y:</b> " + selected.y + "  ";
                info += "<b>Z:</b> " + selected.z;
                setStatus(info);
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && pairAllPointsRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured = (BranchGroup)
                        (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                if(start == -1){  // Selecting start of pair
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
                else{  // Selecting end of pair
                    end = t3d.getIndex(captured);
                    t3d.setCaptured(end, true);
                    if(start >= 0 && start < t3d.getCount() &&
                            end >= 0 && end < t3d.getCount()){
                        setStatus(t3d.addPair(start, end));
                    }
                    t3d.setCaptured(start, false);
                    t3d.setCaptured(end, false);
                    // The next unpaired point becomes active at once, so each later click only
                    // picks its partner. -1 means none are left.
                    start = t3d.nextPointToPair(); // Next point is active
                    end = -1;
                    if(start != -1)  t3d.setCaptured(start, true);
                    else setStatus("All Paired");
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && pairPointsRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured = (BranchGroup)
                        (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                if(start == -1){  // Selecting start of pair
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
                else{  // Selecting end of pair
                    end = t3d.getIndex(captured);
                    t3d.setCaptured(end, true);
                    if(start >= 0 && start < t3d.getCount() &&
                            end >= 0 && end < t3d.getCount()){
                        setStatus(t3d.addPair(start, end));
                    }
                    t3d.setCaptured(start, false);
                    t3d.setCaptured(end, false);
                    end = -1;
                    // Both ends are cleared, so the next two clicks may pair any points.
                    start = -1;  // Can go on to pair any two points
                }
            }
        }
    }

    public void mouseDragged(MouseEvent me){
        // deal with dragging a node to move
        if(captured != null  && (me.getModifiers() == InputEvent.BUTTON3_MASK) && 
                            displayCheckbox.getState() && 
                            movePointRadioButton.isSelected()){

             Point3d v = new Point3d();
             canv.getPixelLocationInImagePlate(me.getX(), me.getY(), v);
             Point3d eye = new Point3d();
             canv.getCenterEyeInImagePlate(eye);

             // Intersect the ray from the eye through the pixel with the plane z = prevZ, so the
             // point keeps the depth it had when pressed. For example, eye.z = 0.4, pixel z = 0
             // and prevZ = 0.1 give t = 0.75.
             double t = (prevZ - eye.z)/(v.z - eye.z);
             v.x = eye.x + t*(v.x - eye.x);
             v.y = eye.y + t*(v.y - eye.y);
             v.z = prevZ;

             // After mousePressed has run, modelToView holds the inverse transform, so this maps
             // the image-plate position back into the coordinates of the captured TransformGroup's
             // translation.
             modelToView.transform(v);

             Transform3D t3d = new Transform3D();
             // The captured group's first child is taken to be the TransformGroup that places the
             // point.
             TransformGroup tg = (TransformGroup)captured.getChild(0);
             tg.getTransform(t3d);
             t3d.setTranslation(new Vector3d(v));
             tg.setTransform(t3d);
        }
    }

    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}
    public void mouseMoved(MouseEvent me){}
    
    /** Called when the mouse is pressed.
        If moving a point, records the canvas location where moved from. */
    public void mousePressed(MouseEvent me){
        if((me.getModifiers() == InputEvent.BUTTON3_MASK) && displayCheckbox.getState() 
                            && movePointRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured = (BranchGroup)
                    (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                // The point's TransformGroup is read as the first child of the picked BranchGroup.
                TransformGroup tg = (TransformGroup)captured.getChild(0);
                // Record the index of point being moved
                index = t3d.getIndex(captured);
                // Check that it found a valid index of a point
                if(index == -1)  return;
                // Mark the point as captured
                t3d.setCaptured(index, true);

                Transform3D t1 = new Transform3D();
                tg.getTransform(t1);

                // This is the local-to-world transform of the picked shape, which lies below the
                // point's TransformGroup.
                Transform3D tr3d = result.getLocalToVworld();
                
                // Build the transform from the point's local coordinates to
                // image plate coordinates, then invert it for dragging
                Vector3d tran = new Vector3d();
                t1.get(tran);
                Point3d v = new Point3d(tran);
                Transform3D t2 = new Transform3D();

                canv.getImagePlateToVworld(t2);
                t1.invert();
                t2.invert();

                // The image-plate-to-world transform is inverted above, so this product maps the
                // picked shape's local coordinates to image-plate coordinates.
                modelToView.mul(t2, tr3d);
                // Multiplying by the inverted t1 removes the point's own transform. A copy is
                // passed so the left operand stays separate from the result.
                modelToView.mul(new Transform3D(modelToView), t1);

                modelToView.transform(v);

                // The depth of the point on the image plate is kept, so mouseDragged moves it in a
                // plane parallel to the screen.
                prevZ = v.z;

                // Inverted here so mouseDragged can map an image-plate position straight back to
                // model coordinates.
                modelToView.invert();

            }
            else captured = null;
        }
    }
    
    /** Called when the mouse is released.
        If moving a point, sets the point to the position where released. */
    public void mouseReleased(MouseEvent me){
        if((me.getModifiers() == InputEvent.BUTTON3_MASK) && 
                  captured != null && displayCheckbox.getState() && 
                  movePointRadioButton.isSelected()){
            // The marker is released before the final position is picked.
            if(index >= 0 && index < t3d.getCount())  t3d.setCaptured(index, false);
            // The final position snaps to the object surface under the cursor, not to the dragged
            // position.
            pc2.setShapeLocation(me);
            PickResult result = pc2.pickClosest();
            Point3d hitPoint = null;
            if(result != null &&  result.numIntersections() > 0){
                try{
                    // Determine the closest intersection to the eye, and set the 
                    // Hit Point to it
                    PickIntersection closest = result.getIntersection(0);
                    double minDist = closest.getDistance();
                    for(int i=1; i<result.numIntersections(); i++){
                        PickIntersection pick = result.getIntersection(i);
                        double dist = pick.getDistance();
                        if(dist < minDist){
                                minDist = dist;
                                closest = pick;
                        }
                    }
                    hitPoint = closest.getPointCoordinates();
                    Transform3D tran3d = new Transform3D();
                    TransformGroup tg = (TransformGroup)captured.getChild(0);
                    tg.getTransform(tran3d);
                    tran3d.setTranslation(new Vector3d(hitPoint));

                    tg.setTransform(tran3d);
                    // The stored coordinate is updated together with the scene node, so both hold
                    // the snapped position.
                    t3d.setPoint(index, hitPoint);
                    t3d.setActive(index, true);
                } // end of try
                catch(Exception e){
                    System.out.println("Caught GUI Error: " + e);
                }
                // Moves the name as well if moving a point with names displayed.
                if(displayNamesCheckbox.getState() && tnbg != null && hitPoint != null &&
                        index >= 0 && index < t3d.getCount()){
                    // Label children are looked up by point index, so this relies on labels being
                    // kept in point order.
                    BranchGroup nbg = (BranchGroup)tnbg.getChild(index);
                    TransformGroup ntg = (TransformGroup)nbg.getChild(0);
                    Transform3D tran3d = new Transform3D();
                    tran3d.setTranslation(new Vector3d(hitPoint));
                    ntg.setTransform(tran3d);
                }
                // Passing null reruns the edge display handler so edges follow the moved point.
                if(displayEdgesCheckbox.getState())  // Redraw edges on released
                    displayEdgesCheckboxItemStateChanged(null);
            }
            else{  // mouse released outside of object to deactivate
                // Releasing off the object leaves the point where it was and marks it inactive.
                t3d.setActive(index, false);
            }
        }
        // Always cleared, so a later drag without a new press moves nothing.
        captured = null;
    }
        
   private void settingsActionPerformed(ActionEvent evt){
        Color3f col3 = new Color3f();
        bgNode.getColor(col3);  // obtain the current color in the Color3f object
        // creates a new SettingsDialog with the current color as initial selected color
        SettingsDialog settings = new SettingsDialog(this, col3.get(), transp);
        settings.setVisible(true);
		
        // Colour and transparency change only when OK was pressed. Cancelling keeps the current
        // values.
        if (settings.hitOK()) {  // only need to check values if OK button pressed
            Color newColor = settings.getBackgroundColor(); // get the selected color
            bgNode.setColor(new Color3f(newColor));  // changes the color of the 3D background to selected one
            transp = settings.getTransparency();   // save current transparency setting
        }
    }                                        

    private void captureScreenshotActionPerformed(ActionEvent evt){ 
        // The scale factor of 1 is passed together with the canvas and universe.
        ScreenShot screenShot = new ScreenShot(canv, universe, 1f);
        // hands method the size of the 3D canvas, and gets back the control panel to adjust
        // capturing sequence
        JPanel control = screenShot.getControlPanel(canv.getWidth(), canv.getHeight());
        // Creates a dialog window (non modal) to display the control panel in
        JDialog screenDialog = new JDialog(this, "Screenshot Control", false);
        // adds the control panel to the dialog window
        screenDialog.add(control, BorderLayout.CENTER);
        // Sets the dialog window bounds and shows it
        screenDialog.setBounds(350, 500, 250, 120);
        screenDialog.setVisible(true);
    } 
    
    // Displays the N value in the status bar
   private void displayNMenuItemActionPerformed(ActionEvent evt){
       // N is read from the object geometry at the time of the click.
       setStatus("N = " + objGeom.N);
   }
         
   
}
