package DalvoZo;

import DalvoZo.util.TriangleSelectionJ3D;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickIntersection;
import com.sun.j3d.utils.picking.PickResult;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Set;
import java.util.Stack;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickSegment;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * Frame that edits a 3D template with right-button clicks and drags, according to the selected
 * menu mode, while the template is displayed.
 */
public class DalvoZo2 extends JFrame
implements  MouseListener, MouseMotionListener,
IDalvoZo 
{
    private InnerModel model;
    private BranchGroup captured;
    private PickCanvas templatePickCanvas;
    private PickCanvas pc2;
    private Canvas3D canv;
    /**
     * Image plate depth a dragged point stays on.
     */
    private double prevZ = 0;	// end position of previous mouseover
    private int lastX = 0;		// Mouse position at previous mouseover
    private int lastY = 0;
    private Transform3D modelToView = new Transform3D();	// Image Plate -> Local coords
    private int index;					// Index of item when capturing template nodes
    private int start = -1;		// Used when pairing points
    private int end = -1;		// ditto
    private int middle = -1;    // ditto - point on the vertex of the angle
    private ObjectGeometry objGeom;
    private Template3D t3d = null;
    private Stack<Template3D> undoTemplateStack = new Stack<Template3D>();
    private BoundingSphereOctTree bTree;
    private TriangleSelectionJ3D selection;
    private BranchGroup areabg = null;
    private BranchGroup tbg = null;		// Template
    private BranchGroup tnbg = null;	// Template names
    private BranchGroup pbg = null;		// Plane
    private BranchGroup paths = null;	// shortest paths
    private BranchGroup angles = null;  // angles
    private Shape3D shape = null;		// Surface that new points are projected onto
    private TransformGroup objScale;
    private Transform3D tran3d = new Transform3D();
    private JCheckBoxMenuItem displayCheckbox;
    private JCheckBoxMenuItem displayNamesCheckbox;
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
    private JRadioButtonMenuItem movePlaneRadioButton;
    private JRadioButtonMenuItem selectAreaRadioButton;
    private JRadioButtonMenuItem addAreaRadioButton;
    private JCheckBoxMenuItem displayPlaneCheckbox;
    
    @Override
    public void mouseClicked(MouseEvent me) {
		// The exact equality means right button with no other modifier. With shift, ctrl or alt
		// held, no branch here runs.
		if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
		   	displayCheckbox.getState() && addPointRadioButton.isSelected()) {
		    pc2.setShapeLocation(me);
		    PickResult result = pc2.pickClosest();

		    if (result != null && result.numIntersections() > 0) {
				PickIntersection closest = result.getIntersection(0);
				double minDist = closest.getDistance();
				
				// Find the closest of the intersections
				for (int i=1; i<result.numIntersections(); i++) {
				    PickIntersection pick = result.getIntersection(i);
				    double dist = pick.getDistance();
				    if (dist < minDist) {
						minDist = dist;
						closest = pick;
				    }
				}

				Point3d hitPoint = closest.getPointCoordinates();
		    
				// The template graph is built on the first added point, and templatePickCanvas is
				// created along with it.
				if (tbg == null) {
					tbg = t3d.makeTemplate();
					Point3f centre = objGeom.getCentre();
					
					objScale.addChild(tbg);
					templatePickCanvas = new PickCanvas(canv, tbg);
					BoundingSphere bounds =
		    			new BoundingSphere(new Point3d(0, 0, 0), 1000.0);
					// Template picking only sees shapes inside a sphere of radius 1000 around the
					// object centre.
					templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
					if (displayNamesCheckbox.getState()) {
						if (tnbg == null) {
							tnbg = t3d.makeLabels();
						}

						objScale.addChild(tnbg);
					}
				}
		
				// A negative sphere size means it is still unset. A mean radius of 100 gives a
				// size of 2.
				if (t3d.getSphereSize() < 0.0) {
					Point3f centre = objGeom.getCentre();
					t3d.setSphereSize(objGeom.getMeanRadius(centre)/50.0f);
				}
					// The snapshot is pushed before the change, so popping it restores the
					// template as it was before this click.
					Template3D undoT3d = new Template3D();
					undoT3d.copy(t3d);
					undoTemplateStack.push(undoT3d);
				t3d.addPoint(new Point3d(hitPoint), tbg);
				
				if (displayNamesCheckbox.getState()) {
					// If names are shown add this name to the tnbg too
					if (tnbg == null) {
						tnbg = t3d.makeLabels();
						objScale.addChild(tnbg);
					} else {
						// addPoint appends, so the new point is the last index.
						int i = t3d.getCount()-1;
						Point3d v = (Point3d) t3d.getCoords().get(i);
						String name = (String) t3d.getNames().get(i);
					
						BranchGroup tg = t3d.createLabel(v, name);
						tnbg.addChild(tg);
					}
				}
		    }
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
			  displayCheckbox.getState() && deletePointRadioButton.isSelected()) {
			
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup)(BranchGroup) result.getNode(PickResult.BRANCH_GROUP);
		   		index = t3d.getIndex(captured);

		   		// An index outside 0..count-1 is ignored, so a pick that is not a template point
		   		// deletes nothing.
		   		if (index >= 0 && index < t3d.getCount()) {
	    				Template3D undoT3d = new Template3D();
	    				undoT3d.copy(t3d);
	    				undoTemplateStack.push(undoT3d);

   					t3d.deletePoint(index, tbg);
		   		}
		   	}
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
			  displayCheckbox.getState() && addEdgeRadioButton.isSelected()) {
			
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup)(BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		// start and end hold -1 until chosen. One undo snapshot on the first click covers
		   		// the whole edge.
		   		if (start == -1) {
						Template3D undoT3d = new Template3D();
						undoT3d.copy(t3d);
						undoTemplateStack.push(undoT3d);

			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display start point
		   		} else {
			   		end = t3d.getIndex(captured);
			   		t3d.setCaptured(end, true); // Graphically display end point
			   		if (start >= 0 && start < t3d.getCount() &&
			   			end >=0 && end < t3d.getCount()) {
				   		t3d.addEdge(start, end);
				   		// Each path is wrapped in its own BranchGroup because Java 3D only lets a
				   		// BranchGroup be added to a live group.
				   		Shape3D newEdge = objGeom.getShortestPath(start, end, t3d);
				   		
				   		BranchGroup bg = new BranchGroup();
				   		bg.addChild(newEdge);
				   		paths.addChild(bg);
			   		}
			   		t3d.setCaptured(start, false); // Ungraphically display start and end points
			   		t3d.setCaptured(end, false);
			   		
			   		start = -1;
			   		end = -1;
		   		}
		   	}			
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState() && addAngleRadioButton.isSelected()) {
				
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup)(BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		if (start == -1) {
						Template3D undoT3d = new Template3D();
						undoT3d.copy(t3d);
						undoTemplateStack.push(undoT3d);

			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display start point
		   		} else if (middle == -1) {
		   			middle = t3d.getIndex(captured);
		   			t3d.setCaptured(middle, true); // Graphically display second point
		   		} else {
			   		end = t3d.getIndex(captured);
			   		t3d.setCaptured(end, true); // Graphically display end point

			   		t3d.addAngle(start, middle, end);

			   		// The whole angle graph is rebuilt and replaces the old one, so angles must
			   		// already be attached before the first angle is completed.
			   		angles.detach();
			   		angles = t3d.makeAngles();
			   		objScale.addChild(angles);
			   		t3d.setCaptured(start, false); // Ungraphically display start, middle and end points
			   		t3d.setCaptured(middle, false);
			   		t3d.setCaptured(end, false);
			   		
			   		middle = -1;
			   		start = -1;
			   		end = -1;
		   		}
		   	}			
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState() && 
				  (addPointSameXRadioButton.isSelected() ||
				   addPointSameYRadioButton.isSelected())) {
			
			// The first click picks a template point. The second places the new point on the
			// surface.
			if (start == -1) {
	    		
				Template3D undoT3d = new Template3D();
				undoT3d.copy(t3d);
				undoTemplateStack.push(undoT3d);

				PickResult result = null;
				templatePickCanvas.setShapeLocation(me);
			   	result = templatePickCanvas.pickClosest();

			   	if (result != null && result.numIntersections() > 0) {
			   		captured = (BranchGroup)(BranchGroup) result.getNode(PickResult.BRANCH_GROUP);
			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display start point
			   	}
			} else {
			   	pc2.setShapeLocation(me);
			    PickResult result = pc2.pickClosest();

			    if (result != null && result.numIntersections() > 0) {
					PickIntersection closest = result.getIntersection(0);
					double minDist = closest.getDistance();
					
					// Find the closest of the intersections
					for (int i=1; i<result.numIntersections(); i++) {
					    PickIntersection pick = result.getIntersection(i);
					    double dist = pick.getDistance();
					    if (dist < minDist) {
							minDist = dist;
							closest = pick;
					    }
					}
					Point3d selectedPoint = t3d.getPoint(start);
					Point3d hitPoint = closest.getPointCoordinates();
					if (addPointSameXRadioButton.isSelected()) {
						// One coordinate is taken from the chosen point. Selected (3, 7, z) and
						// hit (5, 9, z') give (3, 9, z') for same X.
						hitPoint.x = selectedPoint.x;
					} else {
						hitPoint.y = selectedPoint.y;
					}
					// Project the point onto the surface
					Point3d segEnd = new Point3d(hitPoint.x, hitPoint.y,
							hitPoint.z - 100.0);
					Point3d segStart = new Point3d(hitPoint.x, hitPoint.y,
							hitPoint.z + 100.0);

					SceneGraphPath sgp = new SceneGraphPath(model.getLocale(), shape);
			   		double[] dist = new double[2];					

			   		// Project the point onto the closest intersection with the surface
			   		if (shape.intersect(sgp, new PickSegment(segStart, segEnd), dist)) {
			   			// dist[0] is the distance from segStart to the closest hit. With hit z =
			   			// 10, segStart.z = 110 and dist[0] = 100.5, the new point gets z = 9.5.
			   			segStart.z -= dist[0];
			   			t3d.addPoint(new Point3d(segStart), tbg);	
			   		}
		
						if (displayNamesCheckbox.getState()) {
							// If names are shown add this name to the tnbg too
							if (tnbg == null) {
								tnbg = t3d.makeLabels();
								objScale.addChild(tnbg);
							} else {
								int i = t3d.getCount()-1;
								Point3d v = (Point3d) t3d.getCoords().get(i);
								String name = (String) t3d.getNames().get(i);
							
								BranchGroup tg = t3d.createLabel(v, name);
								tnbg.addChild(tg);
							}
						}					

					}
				// Whatever the second click hit, the mode resets to wait for a new start point.
				t3d.setCaptured(start, false);
			    start = -1;
			}
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState() && addMidPointRadioButton.isSelected()) {
				
				PickResult result = null;

			   	templatePickCanvas.setShapeLocation(me);
			   	result = templatePickCanvas.pickClosest();

			   	if (result != null && result.numIntersections() > 0) {
			   		captured = (BranchGroup)(BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

			   		if (start == -1) {
		    			
						Template3D undoT3d = new Template3D();
						undoT3d.copy(t3d);
						undoTemplateStack.push(undoT3d);

				   		start = t3d.getIndex(captured);
				   		t3d.setCaptured(start, true); // Graphically display start point
			   		} else {
				   		end = t3d.getIndex(captured);
				   		t3d.setCaptured(end, true); // Graphically display end point
				   		if (start >= 0 && start < t3d.getCount() &&
				   			end >=0 && end < t3d.getCount()) {
				   			
				   			Point3d firstPoint = t3d.getPoint(start);
				   			Point3d secondPoint = t3d.getPoint(end);
				   			// Midpoint in x and y only. (0, 0, 5) and (4, 2, 7) give (2, 1); z
				   			// comes from projecting onto the surface.
				   			firstPoint.x += (secondPoint.x-firstPoint.x)/2.0;
				   			firstPoint.y += (secondPoint.y-firstPoint.y)/2.0;
				   			
							Point3d segEnd = new Point3d(firstPoint.x, firstPoint.y,
									firstPoint.z - 100.0);
							Point3d segStart = new Point3d(firstPoint.x, firstPoint.y,
									firstPoint.z + 100.0);

							SceneGraphPath sgp = new SceneGraphPath(model.getLocale(), shape);
					   		double[] dist = new double[2];					
	
					   		// Project the point onto the closest intersection with the surface
					   		if (shape.intersect(sgp, new PickSegment(segStart, segEnd), dist)) {
					   			segStart.z -= dist[0];
					   			t3d.addPoint(new Point3d(segStart), tbg);
					   		}
			
							if (displayNamesCheckbox.getState()) {
								// If names are shown add this name to the tnbg too
								if (tnbg == null) {
									tnbg = t3d.makeLabels();
									objScale.addChild(tnbg);
								} else {
									int i = t3d.getCount()-1;
									Point3d v = (Point3d) t3d.getCoords().get(i);
									String name = (String) t3d.getNames().get(i);
								
									BranchGroup tg = t3d.createLabel(v, name);
									tnbg.addChild(tg);
								}
							}
			   		}
			   		t3d.setCaptured(start, false); // Ungraphically display start and end points
			   		t3d.setCaptured(end, false);
			   		
			   		start = -1;
			   		end = -1;
		   		}
		   	}			

		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState() && namePointRadioButton.isSelected()) {
				
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup)(BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		if (start == -1) {
					Template3D undoT3d = new Template3D();
					undoT3d.copy(t3d);
					undoTemplateStack.push(undoT3d);
					
			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display chosen point
			   		String oldName = t3d.getName(start);

			   		String newName =
			   			JOptionPane.showInputDialog(this, "New point name", oldName);
			   		t3d.setPointName(start, newName);
			   		
			   		t3d.setCaptured(start, false);
			   		start = -1;
			   		if (displayNamesCheckbox.getState()) {
			   			// update the names
			   			if (tnbg == null) {
			   				tnbg = t3d.makeLabels();
			   				objScale.addChild(tnbg);
			   			} else {
			   				// A renamed point changes its label text, so all labels are rebuilt.
			   				tnbg.detach();
			   				tnbg = t3d.makeLabels();
			   				objScale.addChild(tnbg);
			   			}
			   		}
		   		}
		   	}			

		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState() && selectPointRadioButton.isSelected()) {
			
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup)(BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		// The previous choice stays in start, so the next click can unmark it.
		   		if (start != -1) {
		   			t3d.setCaptured(start, false); // Ungraphically display previously chosen point
		   		}
	    			
			   	start = t3d.getIndex(captured);
			   	t3d.setCaptured(start, true); // Graphically display chosen point
			   	String info = "<html><b>Name:</b> " + t3d.getName(start) + "  ";
			   	Point3d selected = t3d.getPoint(start);
			   	info += "<b>X:</b> " + selected.x + "  ";
			   	info += "<b>Y:</b> " + selected.y + "  ";
			   	info += "<b>Z:</b> " + selected.z;
			   	setStatus(info);
		   	}			

		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState()  &&
				  pairAllPointsRadioButton.isSelected()) {
				
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup)(BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		if (start == -1) {
			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display start point
		   		} else {
			   		end = t3d.getIndex(captured);

			   		t3d.setCaptured(end, true); // Graphically display end point
			   		if (start >= 0 && start < t3d.getCount() &&
			   			end >=0 && end < t3d.getCount()) {
			   			setStatus(t3d.addPair(start, end));
			   		}
			   		t3d.setCaptured(start, false); // Ungraphically display start and end points
			   		t3d.setCaptured(end, false);
			   		
			   		// After each pair the next unpaired point becomes the start, so only partners
			   		// need clicking. A value of -1 means none are left.
			   		start = t3d.nextPointToPair();
			   		end = -1;
			   		if (start != -1) {
			   			t3d.setCaptured(start, true); 
			   			// The string returned by setStatus("") is kept and extended with the next
			   			// point's name.
			   			String pairedNext = "<html>" + setStatus("");
			   			pairedNext += " <b>Next: </b>" + t3d.getName(start);
			   			setStatus(pairedNext);
			   		} else {
			   			setStatus("All Paired");
			   		}
		   		}
		   	}			
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState()  &&
				  pairPointsRadioButton.isSelected()) {
				
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup)(BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		if (start == -1) {
						Template3D undoT3d = new Template3D();
						undoT3d.copy(t3d);
						undoTemplateStack.push(undoT3d);

			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display start point
		   		} else {
			   		end = t3d.getIndex(captured);
			   		t3d.setCaptured(end, true); // Graphically display end point
			   		if (start >= 0 && start < t3d.getCount() &&
			   			end >=0 && end < t3d.getCount()) {
			   			
			   			setStatus(t3d.addPair(start, end));
			   		}
			   		
			   		t3d.setCaptured(start, false); // Ungraphically display start and end points
			   		t3d.setCaptured(end, false);
			   		
			   		end = -1;
			   		start = -1;
		   		}
		   	}			
		}
    }

    @Override
    public void mouseDragged(MouseEvent me) {
		if (captured != null && me.getModifiers() == InputEvent.BUTTON3_MASK &&
			displayCheckbox.getState() && movePointRadioButton.isSelected()) {
		    // Project the mouse position onto the plane at depth prevZ
		    Point3d v = new Point3d();
		    canv.getPixelLocationInImagePlate(me.getX(), me.getY(), v);

		    Point3d eye = new Point3d();
		    canv.getCenterEyeInImagePlate(eye);

		    // Ray from the eye through the pixel, cut at depth prevZ. With eye.z = 0.5, pixel v.z
		    // = 0 and prevZ = -0.5, t = (-0.5 - 0.5) / (0 - 0.5) = 2, so the point lies twice as
		    // far from the eye as the pixel.
		    double t = (prevZ - eye.z) / (v.z - eye.z);

		    v.x = eye.x  + t * (v.x - eye.x);
		    v.y = eye.y  + t * (v.y - eye.y);
		    v.z = prevZ;

		    // The point is found in image plate coordinates first and only then mapped to local
		    // coordinates, so modelToView must already hold the image plate to local transform.
		    modelToView.transform(v);

		    Transform3D tran3d = new Transform3D();
		    // captured is whatever node was picked last in any mode, and its child 0 must be a
		    // TransformGroup. index must refer to that same point for the label to follow.
		    TransformGroup tg = (TransformGroup) captured.getChild(0);
			tg.getTransform(tran3d);
		    tran3d.setTranslation(new Vector3d(v));
		    tg.setTransform(tran3d);
		   
		    if (displayNamesCheckbox.getState() && tnbg != null &&
		    	index >= 0 && index < t3d.getCount()) {
		    	// Child i of tnbg must be the label of template point i, and each label holds its
		    	// TransformGroup at child 0.
		    	BranchGroup nbg = (BranchGroup) tnbg.getChild(index);
		    	TransformGroup ntg = (TransformGroup) nbg.getChild(0);
		    	Transform3D tran3d2 = new Transform3D();
			    // The label transform starts from identity, so it keeps only this translation.
			    tran3d2.setTranslation(new Vector3d(v));
			    ntg.setTransform(tran3d2);
		    }
		} else if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
			displayPlaneCheckbox.isSelected() && movePlaneRadioButton.isSelected()) {
			// This local tran3d shadows the field, which is left unchanged.
			Transform3D tran3d = new Transform3D();
		    TransformGroup ptg = (TransformGroup) pbg.getChild(0);
			ptg.getTransform(tran3d);
			int xC = me.getX() - lastX;
			int yC = me.getY() - lastY;
			Vector3d translate = new Vector3d();
			tran3d.get(translate);
			// Half a unit per pixel. Dragging 10 pixels right and 4 down moves the plane by +5 in
			// x and -2 in y, since screen y grows downward.
			translate.x += .5*xC;
			translate.y -= .5*yC;
			tran3d.setTranslation(translate);
	    	ptg.setTransform(tran3d);
			// The next delta is measured from here, so lastX and lastY must be refreshed after
			// every step.
			lastX = me.getX();
			lastY = me.getY();
		} else if (SwingUtilities.isRightMouseButton(me) && me.isShiftDown() &&
			displayPlaneCheckbox.isSelected() && movePlaneRadioButton.isSelected()) {
			Transform3D tran3d = new Transform3D();
		    TransformGroup ptg = (TransformGroup) pbg.getChild(0);
			ptg.getTransform(tran3d);
			int xC = me.getX() - lastX;
			int yC = me.getY() - lastY;
			Matrix3d rotate = new Matrix3d();

			tran3d.get(rotate);
			double xD = .5*xC;
			double yD = .5*yC;
			Matrix3d newRot = new Matrix3d();
			// Half a degree per pixel. A 20 pixel horizontal drag turns the plane 10 degrees about
			// Y. Post-multiplying applies the turn in the plane's own frame, Y before X.
			newRot.rotY(Math.toRadians(xD));
			rotate.mul(newRot);
			newRot.rotX(Math.toRadians(yD));
			rotate.mul(newRot);
			tran3d.setRotation(rotate);
	    	ptg.setTransform(tran3d);
			lastX = me.getX();
			lastY = me.getY();
		} else if (SwingUtilities.isRightMouseButton(me) && me.isControlDown() &&
			displayPlaneCheckbox.isSelected() && movePlaneRadioButton.isSelected()) {
			Transform3D tran3d = new Transform3D();
		    TransformGroup ptg = (TransformGroup) pbg.getChild(0);
			ptg.getTransform(tran3d);
			int yC = me.getY() - lastY;
			Vector3d translate = new Vector3d();
			tran3d.get(translate);
			// Only vertical mouse motion moves the plane in z, at half a unit per pixel.
			translate.z += .5*yC;
			tran3d.setTranslation(translate);
	    	ptg.setTransform(tran3d);
			lastX = me.getX();
			lastY = me.getY();
        } else if (SwingUtilities.isRightMouseButton(me) && me.isAltDown() && 
        		
        		selectAreaRadioButton.isSelected()) {
        	pc2.setShapeLocation(me);
		    PickResult result = pc2.pickClosest();
		    if (result != null && result.numIntersections() > 0) {
				PickIntersection closest = result.getIntersection(0);
				double minDist = closest.getDistance();
				
				// Find the closest of the intersections
				for (int i=1; i<result.numIntersections(); i++) {
				    PickIntersection pick = result.getIntersection(i);
				    double dist = pick.getDistance();
				    if (dist < minDist) {
						minDist = dist;
						closest = pick;
				    }
				}
				Point3d hitPoint = closest.getPointCoordinates();
				Point3f hitF = new Point3f(hitPoint);
				Set<BoundedTriangle> bSet = bTree.closestTriangles(hitF, .0001f);
				if (addAreaRadioButton.isSelected()) {
					for (BoundedTriangle bT : bSet) {
						selection.add(bT);
					}
				} else {
					for (BoundedTriangle bT : bSet) {
						selection.remove(bT);
					}
				}
				// Only one selection overlay is attached at a time. areabg stays null until the
				// first selection.
				if (areabg != null) {
					areabg.detach();
				}
				areabg = selection.makeSelection();
				objScale.addChild(areabg);
        	}
        }
    }
}
