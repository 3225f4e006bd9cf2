package DalvoZo;
import com.sun.j3d.loaders.SceneBase;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3f;

public class DalvoZo_2 extends JFrame implements MouseListener, MouseMotionListener, IDalvoZo {

    private SceneBase s;
    private BranchGroup objPreviewBGroup = null;
    private BranchGroup objTranslateBGroup = null;

    OrbitBehavior orbit = null;
    TransformGroup objScale;
    private TransformGroup objTranslateTGroup;
    private TransformGroup objPreviewTGroup;

    @Override
    public void rotateXYZ(double x, double y, double z) {
        // Angles arrive in degrees, so 90 becomes π/2.
        x = Math.toRadians(x);
        y = Math.toRadians(y);
        z = Math.toRadians(z);
        Transform3D t3dRotate = new Transform3D();
        Transform3D t3dCurrent = new Transform3D();
        objPreviewTGroup.getTransform(t3dCurrent);
        Matrix3d rot = new Matrix3d();
        rot.setIdentity();
        Matrix3d temp = new Matrix3d();
        temp.setIdentity();
        temp.rotX(x);
        // The product is Rx·Ry·Rz, so the model turns about Z first, then Y, then X.
        rot.mul(temp);
        temp.rotY(y);
        rot.mul(temp);
        temp.rotZ(z);
        rot.mul(temp);
        t3dRotate.setRotation(rot);

        // apply the new rotation on top of the current one
        t3dRotate.mul(t3dCurrent);
        objPreviewTGroup.setTransform(t3dRotate);
    }

    public void initForPreview() {
        if (objTranslateBGroup == null) {
            addPreviewTranslate();
        }
        objPreviewBGroup = new BranchGroup();
        // ALLOW_DETACH lets objScale drop this branch while the graph is live.
        objPreviewBGroup.setCapability(BranchGroup.ALLOW_DETACH);
        Transform3D rot3d = new Transform3D();
        rot3d.setIdentity();
        objPreviewTGroup = new TransformGroup(rot3d);
        objPreviewTGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        objPreviewTGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        objPreviewBGroup.addChild(objPreviewTGroup);
        // The translate branch may still hang under objScale from addPreviewTranslate. A Java 3D
        // node takes only one parent, so it must be detached before it goes below the preview
        // group.
        objScale.removeAllChildren();
        objPreviewTGroup.addChild(objTranslateBGroup);
        objScale.addChild(objPreviewBGroup);
    }

    @Override
    public void removePreview() {
        objScale.removeAllChildren();
        // Frees the scene group from its old parent so it can return under objScale. This needs
        // addPreviewTranslate to have run first, or it throws.
        objTranslateTGroup.removeAllChildren();
        // Clearing this makes the next initForPreview build a fresh translate branch.
        objTranslateBGroup = null;
        objTranslateTGroup = null;
        objPreviewBGroup = null;
        objPreviewTGroup = null;
        objScale.addChild(s.getSceneGroup());
    }

    public void addPreviewTranslate() {
        objTranslateBGroup = new BranchGroup();
        objTranslateBGroup.setCapability(BranchGroup.ALLOW_DETACH);
        Transform3D translate = new Transform3D();
        Vector3f vec = new Vector3f(0.0f, 20.0f,90.0f);
        translate.set(vec);
        objTranslateTGroup = new TransformGroup(translate);
        objTranslateBGroup.addChild(objTranslateTGroup);
        objTranslateTGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        objTranslateTGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        objTranslateTGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        objTranslateTGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        objScale.removeAllChildren();
        objTranslateTGroup.addChild(s.getSceneGroup());
        objScale.addChild(objTranslateBGroup);
    }

    public void resetPreviewRotate() {
        // Before initForPreview there is no preview group, so this does nothing.
        if (objPreviewTGroup != null) {
            objPreviewTGroup.setTransform(new Transform3D());
        }
    }

    @Override
    public void resetView() {
        this.orbit.goHome();
    }

    @Override
    public void removeOrbitRotate() {
         this.orbit.setRotateEnable(false);
    }

    @Override
    public void addOrbitRotate() {
        this.orbit.setRotateEnable(true);        
    }

    @Override
    public void cropMeshToRect(Point2D.Float rectStart, Point2D.Float rectEnd) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
