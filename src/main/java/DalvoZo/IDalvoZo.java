/*
 * Declares what the main application object offers other parts: its 3D canvas and ObjectGeometry,
 * texture and status updates, template display, redisplay, rotation and view reset, orbit-rotate
 * on and off, preview removal and cropping the mesh to a rectangle.
 */
package DalvoZo;

import Facemorph.Template;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;

public interface IDalvoZo {
    public Canvas3D getCanvas() ;
    public ObjectGeometry getObjectGeometry() ;
    public void setTexture(BufferedImage img) ;
    public String setStatus(String msg) ;
    public String setStatusError(String msg) ;
    public void showTemplate(Template t) ;
    public void redisplay() ;
    public void rotateXYZ(double xang, double yang, double zang) ;
    public void removePreview() ;
    public void resetView() ;
    public void removeOrbitRotate() ;
    public void addOrbitRotate() ;
    public void cropMeshToRect(Point2D.Float start, Point2D.Float end) ;
}
