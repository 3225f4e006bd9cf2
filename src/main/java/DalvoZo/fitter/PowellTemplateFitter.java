package DalvoZo.fitter;

import Facemorph.Powell;
import Facemorph.Template;

import DalvoZo.MorphableModel;
import DalvoZo.Template3D;
import DalvoZo.math.Vector3D;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.vecmath.Point3d;

/** A class that allows occess to the Powell method to minimise over the differences between
 * a 2-D template and the projection of a 3-D template.  Provides a convenience method func to
 * access the optimiser and convertParams and reconvertParams to take care of the different
 * ranges of the parameters.
 */

public class PowellTemplateFitter extends Powell
  {
  ObjectDrawer morphOffscreen;
  Template tem;
  Template3D t3d;
  Template3D t3d2;
  ArrayList[] shifts;
  int scount;
  int width;
  int height;
  double[] min;
  double[] max;
  double[] sigma;
  float[] shapeWeights;
  Vector3D centre;
  double error = 0;
  boolean debug = false;

  /** Create a PowellTemplateFitter.
  @param morphOffscreen ObjectDrawer used to set the parameters and project points.
  @param tem target 2-D template.
  @param t3d 3-D template.
  @param shifts template shifts for the shape parameters.
  @param scount shape parameter count.
  @param min minimum parameter values.
  @param max maximum parameter values.
  @param width image width.
  @param height image height.
  @param centre centre point.
  */
  public  PowellTemplateFitter(ObjectDrawer morphOffscreen, Template tem, Template3D t3d, 
                               ArrayList[] shifts, int scount, 
		      double[] min, double[] max, int width, int height, Vector3D centre)
    {
    super ();
    
    this.tem = tem;
    this.t3d = t3d;
    this.t3d2 = new Template3D();
    t3d2.copy(t3d);
    this.shifts = shifts;
    this.scount = scount;
    this.min = min;
    this.max = max;
    this.width = width;
    this.height = height;
    this.centre = centre;
    this.morphOffscreen = morphOffscreen;
    
    shapeWeights = new float[scount];
    
    MorphableModel morph = morphOffscreen.getMorph();
    double[] shapeCovar = morph.getShapeCovariances();
    sigma = new double[scount];
    for (int i=0; i<scount; i++)
      {
      // The prior weight grows with the vertex count and shrinks as the shape covariance grows.
      // For example, 1000 vertices with covariance 0.01 gives 1e-8*1000/0.01 = 0.001. A covariance
      // of zero gives Infinity.
      sigma[i] = 0.00000001*morph.getVertices().size()/shapeCovar[i];
      }
    }

  /** Change asymtotic parameters in the range [0, 1] to values in parameters ranges. */
  public double[] convertParams (double[]params)
    {
    double[] newParams = new double[params.length];
    for (int i=0; i<params.length; i++)
      {
      newParams[i] = params[i]*(max[i]-min[i])  
    		    +min[i];
      }
    return newParams;
    }

  /** Change parameters in the range to asymtotic values to values in parameters ranges. */
  public double[] reconvertParams (double[]params)
    {
    double[] newParams = new double[params.length];
    for (int i=0; i<params.length; i++)
      {
      newParams[i] = (params[i]-min[i])/(max[i]-min[i]);
      }
    return newParams;
    }
    
    /** Called on each iteration to render an image with the current parameters.
    @param params current parameter values.
    */
    public void onIteration (double[] params)
      {
      // debug is switched on only for this call, so the error values and the first points are
      // printed once per iteration.
      debug = true;
      func (params);
      morphOffscreen.recalculate();
      morphOffscreen.getCanvas().display();
      debug = false;
      }
  
    /** Method for the optimiser. */
    public double func (double[] params)
    {
    // set rigid body and shape parameters
    double[] newParams = convertParams (params);
    morphOffscreen.setRigidBodyParameters (newParams, 0);
    // t3d is restored from the untouched copy before shifts are added, so shifts do not pile up
    // across evaluations.
    t3d.copy(t3d2);
    // Entries 0 to 6 are rigid-body parameters, and the shape weights start at index 7. The vector
    // must therefore hold at least 7+scount values.
    for (int i=0; i<scount; i++) shapeWeights[i] = (float)newParams[i+7];
    morphOffscreen.setShapeParameters (newParams, scount, 7);
    
    MorphOffscreen.addTemplateShifts(t3d, shifts, shapeWeights);
    
    // project template points onto original and find overall error
    ArrayList<Point3d> coords = t3d.getCoords();
    ArrayList<Boolean> active = t3d.getActiveFlags();
    error = 0;
    
    // This is a regulariser that adds weight squared times sigma for each shape parameter.
    for (int i=0; i<scount; i++)
      {
      error += shapeWeights[i]*shapeWeights[i]*sigma[i];
      }

    // active and the 2-D template must have at least as many entries as coords.
    for (int i=0; i<coords.size(); i++)
      {
      Boolean bool = active.get(i);
      if (bool.booleanValue())
        {
	Point3d coord = coords.get(i);
	Point2D.Float q = tem.getPoint(i);
	Point2D.Double Q = morphOffscreen.convert3Dto2D (coord);
	// template point in view coordinates [-1, 1]
	Point2D.Float p = new Point2D.Float(2*q.x/width-1, (height-q.y-1)*2/height-1);
        error += (p.x-Q.x)*(p.x-Q.x) + (p.y-Q.y)*(p.y-Q.y);
	if ((i<4) && (debug))
	{
	System.out.println("Original = (" + p.x + ", " + p.y + "), Projected = (" + Q.x + ", " + Q.y + ")");
	}
	}
      }
    if (debug)
      System.out.println ("error = " + error);
    // The total is divided by the count of all points, inactive ones included, so the regulariser
    // is scaled down as well. An empty template gives NaN or Infinity.
    return error/coords.size();
    }
  
  /** Return template points by projecting the active 3-D template points. */
  public Template getProjectedTemplate(double[] params)
    {
    Template tmplt = new Template();
    
    double[] newParams = convertParams (params);
    morphOffscreen.setRigidBodyParameters (newParams, 0);
    t3d.copy(t3d2);
    for (int i=0; i<scount; i++) shapeWeights[i] = (float)newParams[i+7];
    morphOffscreen.setShapeParameters (newParams, scount, 7);
    
    MorphOffscreen.addTemplateShifts(t3d, shifts, shapeWeights);
    
    // project template points into image coordinates
    ArrayList<Point3d> coords = t3d.getCoords();
    ArrayList<Boolean> active = t3d.getActiveFlags();
    for (int i=0; i<coords.size(); i++)
      {
      Boolean bool = active.get(i);
      if (bool.booleanValue())
        {
	Point3d coord = coords.get(i);
	Point2D.Double Q = morphOffscreen.convert3Dto2D (coord);
	// This is the inverse of the mapping in func, returning view coordinates to image pixels with
	// y pointing down.
	tmplt.addPoint((float)(Q.x+1)*width/2, (float)(height-(Q.y+1)*height/2-1));
	}
      }
    return tmplt;
    }
  }
