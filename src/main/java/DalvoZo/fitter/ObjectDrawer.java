/*
 * Declares what a morphable-model renderer offers: GL drawing, recalculation after rigid-body or
 * shape parameters change, 3D-to-2D point conversion, and access to its canvas, model, scale,
 * rotation, translation and centre.
 */
package DalvoZo.fitter;

import DalvoZo.MorphableModel;
import DalvoZo.math.Quaternion;
import DalvoZo.math.Vector3D;

import java.awt.geom.Point2D;

import javax.media.opengl.GL;
import javax.media.opengl.GLCanvas;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public interface ObjectDrawer {

    public void draw_obj(GL gl);
    public void recalculate();
    public GLCanvas getCanvas();
    public void setRigidBodyParameters(double[] params, int glCount);
    public void setShapeParameters(double[] params, int shpCount, int colCount);
    Point2D.Double convert3Dto2D(Point3d point3d);
    public MorphableModel getMorph();
    public float getScale();
    public Quaternion getQuaternion();
    public Vector3D getTranslation();
    public Point3f getCentre();
}
