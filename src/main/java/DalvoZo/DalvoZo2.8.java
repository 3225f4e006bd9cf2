package DalvoZo;
import Facemorph.Mask;
import Facemorph.Template;
import DalvoZo.batch.DefaultObjectGeometryFactory;
import DalvoZo.batch.ObjectGeometryFactory;
import DalvoZo.util.ColourScale;
import com.sun.j3d.utils.picking.PickCanvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import javax.media.j3d.Appearance;
import javax.media.j3d.Billboard;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.Morph;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

/** 
  * This class is used to view, manipulate and analyse the information
  * contained in <code>ObjectGeometry</code> files.
  */
public class DalvoZo2 extends JFrame implements MouseListener, MouseMotionListener, IDalvoZo {

  private PickCanvas pc2;
  private Canvas3D canv;
  private Delineator del;
  /** The captured ObjectGeometry. If new ObjectGeometry are created this is changed */
  private ObjectGeometry objGeom;
  /** The 3D template */
  private Template3D t3d=null;

  private BranchGroup tbg = null;
  /** The BranchGroup holding the currently displayed shape */
  private BranchGroup shapeRoot = null;
  private BranchGroup secondShapeRoot = null;
  private Shape3D shape = null;
  private TransformGroup objScale;
  /**
   * Shared by every display method; each overwrites its scale and translation before applying it
   * to objScale.
   */
  private Transform3D tran3d = new Transform3D();

  /**
   * Passed unchanged to trimToPlane2; nothing in this class alters it.
   */
  float[] plane = {0,0,1,0};
  private ObjectGeometryFactory objFactory = new DefaultObjectGeometryFactory();
  /** The ColourScale to use for probabilistic display key */
  ColourScale averageKey;
  /** The ColourScale to use for Mahanalobis distance display key */
  ColourScale individualKey;

  // Menu Items
  private JCheckBoxMenuItem normaliseCheckboxMenuItem;
  private JCheckBoxMenuItem invertMaskCheckboxMenuItem;
  private JCheckBoxMenuItem displayCheckbox;
  private JCheckBoxMenuItem displayTextureCheckbox;
  private JCheckBoxMenuItem displayShadedCheckbox;
  private JCheckBoxMenuItem displayWireframeCheckbox;
  private JMenuItem superImpositionMenuItem;
  private JLabel status;


  /**
    * Super imposes another ObjectGeometry file on the current display,
    * or removes the super imposed one if present.
    */
  private void superImpositionMenuItemActionPerformed(ActionEvent evt) {
    try {
      // A non-null secondShapeRoot means a super imposition is shown; this item toggles it on and
      // off.
      if (secondShapeRoot == null) {
        String t3dFile=null;
        if (t3d.getCount() != 0) {
          // A template is asked for only when the current 3D template has points; cancelling that
          // dialog skips the rigid body normalisation.
          t3dFile = getFile(false,"3D templates","t3d");
        }
        String[] exts = {"obj","avg"};
        String objFile = getFile(false,"Object and average files",exts);
        if (objFile == null) {
          return;
        }
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        setCursor(hourglassCursor);
        int length = objFile.length();
        String textureFile = getReadTextureFileName(objFile);
        ObjectGeometry objGeom2 = objFactory.createInstance();
        objGeom2.read(objFile,textureFile);
        Template3D t2 = new Template3D();
        if(t3dFile!=null) {
          t2.readTemplate(t3dFile);
          // Aligns the second geometry with the current template so both shapes share one frame.
          boolean rigid = objGeom2.rigidBodyNormalise(t2,t3d);
          if(rigid==true) {
            this.setStatus("Rigid Body Normalise Template Successful.");
            if (tbg != null) {
              tbg.detach();
            }
            displayCheckbox.setState(true);
          } else {
            this.setStatusError("Rigid Body Normalise Template Failed.");
          }
        }
        // The primary shape is rebuilt first, so objScale holds its current transform before the
        // second shape is hung under it.
        redisplay();
        Shape3D shape2 = objGeom2.getShape3D();
        secondShapeRoot = new BranchGroup();
        secondShapeRoot.addChild(shape2);
        // Set before attaching, since a live node's capabilities cannot change; the removal branch
        // relies on it.
        secondShapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
        // As a child of objScale the second shape gets the same scale and translation as the
        // primary one.
        objScale.addChild(secondShapeRoot);
        setCursor(Cursor.getDefaultCursor());
        superImpositionMenuItem.setText("Remove Super Imposition");
      } else {
        secondShapeRoot.detach();
        secondShapeRoot = null;
        superImpositionMenuItem.setText("Super Imposition");
        System.gc();
      }
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in superImpositionMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  private void loadKeyMenuItemActionPerformed(boolean avKey) {
    try {
      String file = getFile(false,"Key files","txt");
      if (file == null) {
        return;
      }
      if(avKey) {
        averageKey.loadColourChart(new File(file));
      } else {
        individualKey.loadColourChart(new File(file));
      }
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in loadKeyMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
    * Compares the instance (Average or basic ObjectGeometry)
    * with a loaded .avg file using the T squared or probabilistic
    * display method
    */
  private void compareAveragesMenuItemActionPerformed(ActionEvent evt) {
    try {
      String objfile = getFile(false,"Average files","avg");
      if (objfile == null) {
        return;
      }
      int length = objfile.length();
      String texfile = getReadTextureFileName(objfile);
      ObjectGeometry target = objFactory.createInstance();
      target.read(objfile,texfile);
      redisplay(target, 1);
      // Key over 0..1, matching the probability labels drawn for type 1.
      status.setIcon(new ImageIcon(this.createKeyImage(1,256,32,0f,1f)));
      status.setText("T-squared Probability");
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in compareAveragesMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
    * Saves an average of the captured instances to a new file, together
    * with its texture file.
    */
  private void saveAverageMenuItemActionPerformed(ActionEvent evt) {
    try {
      String filename = getFile(true,"Averages","avg");
      if (filename == null) {
        return;
      }
      // The extension is fixed before the texture name is derived, so the texture name follows the
      // saved file name.
      filename = checkExtension(filename,"avg");
      int length = filename.length();
      String textureFile = getReadTextureFileName(filename);
      System.out.println("Texture = "+textureFile);
      objGeom.writeAverage(filename,textureFile);
      setTitle("Morph Analyser - "+filename);
    } catch (IOException ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in saveAverageMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
    * Compares the instance (Average or basic ObjectGeometry)
    * with a loaded .avg file using the Mahalanobis distance display method
    */
  private void compareIndividualMenuItemActionPerformed(ActionEvent evt) {
    try {
      String objfile = getFile(false,"Averages","avg");
      if (objfile == null) {
        return;
      }
      int length = objfile.length();
      String texfile = getReadTextureFileName(objfile);
      ObjectGeometry target = objFactory.createInstance();
      target.read(objfile,texfile);
      redisplay(target, 0);
      // Key over 0..4, matching the distance labels drawn for type 0.
      status.setIcon(new ImageIcon(this.createKeyImage(0,256,32,0f,4.0f)));
      status.setText("Mahanalobis Distance");
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in compareIndividualMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
    * Display the curvature of the captured instance
    */
  private void displayCurvatureMenuItemActionPerformed(ActionEvent evt) {
    try {
      redisplay(null,2);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in displayCurvatureMenuItemActionPerformed",
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  public BufferedImage createKeyImage(int type,int width,int height,float min,float max) {
    BufferedImage key = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
    Graphics g;
    switch(type) {
      case 0:
        for(int x=0;x<width;x++) {
          // Maps x=0 to min and x=width-1 to max. For width 256 over 0..4, x=64 gives about 1.004.
          // A width of 1 divides zero by zero and yields NaN.
          float val = min+(max-min)*x/(width-1);
          Color c = ObjectGeometry.radius_to_colour(val,individualKey);
          for(int y=0;y<height;y++) {
            key.setRGB(x,y,c.getRGB());
          }
        }
        g = key.getGraphics();
        // The labels are fixed text at quarter widths and match the 0..4 range used for the
        // Mahalanobis key, whatever min and max are passed. "4" sits 5 pixels in from the right
        // edge to stay inside the image.
        g.drawString("0",0,16);
        g.drawString("1",width/4,16);
        g.drawString("2",width/2,16);
        g.drawString("3",3*width/4,16);
        g.drawString("4",width-5,16);
        break;
      case 1:
        for(int x=0;x<width;x++) {
          float val = min+(max-min)*x/(width-1);
          Color c = ObjectGeometry.prob_to_colour(val,averageKey);
          for(int y=0;y<height;y++) {
            key.setRGB(x,y,c.getRGB());
          }
        }
        g = key.getGraphics();
        // Fixed labels for the 0..1 probability range, placed as in the case above.
        g.drawString("0",0,16);
        g.drawString("0.25",width/4,16);
        g.drawString("0.5",width/2,16);
        g.drawString("0.75",3*width/4,16);
        g.drawString("1.0",width-5,16);
        break;
    }
    // Any other type returns a fully transparent image, since TYPE_INT_ARGB pixels start at zero.
    return key;
  }

  public BranchGroup createKey(int type,int width,int height,float min,float max,int ticks) {
    // The key image is always type 0, 512 by 32 over 0..4, and the texture below is created at the
    // same size; both sides are powers of two.
    BufferedImage keyImage = createKeyImage(0,512,32,0f,4.0f);
    QuadArray quad = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
    // The quad spans -0.9 to 0.9 in x and -0.9 to -0.8 in y, a thin strip along the bottom, and
    // the texture coordinates map the whole image onto it.
    quad.setCoordinate(0, new Point3f(-0.9f, -0.9f, 0.0f));
    quad.setCoordinate(1, new Point3f(-0.9f, -0.8f, 0.0f));
    quad.setCoordinate(2, new Point3f(0.9f, -0.8f, 0.0f));
    quad.setCoordinate(3, new Point3f(0.9f, -0.9f, 0.0f));
    quad.setTextureCoordinate(0, 0, new TexCoord2f(0.0f, 0.f));
    quad.setTextureCoordinate(0, 1, new TexCoord2f(0.0f, 1.0f));
    quad.setTextureCoordinate(0, 2, new TexCoord2f(1f, 1.0f));
    quad.setTextureCoordinate(0, 3, new TexCoord2f(1f, 0f));
    Appearance app = new Appearance();
    PolygonAttributes pa = new PolygonAttributes();
    // CULL_NONE keeps the strip visible from behind as well.
    pa.setCullFace(PolygonAttributes.CULL_NONE);
    app.setPolygonAttributes(pa);
    Texture2D tex =  new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB,512,32);
    tex.setImage(0, new ImageComponent2D(ImageComponent2D.FORMAT_RGB,keyImage));
    app.setTexture(tex);
    Shape3D key = new Shape3D(quad, app);

    BranchGroup bg = new BranchGroup();
    TransformGroup tg = new TransformGroup();
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    // A Billboard writes its target group's transform while live, so the group needs transform
    // write access.
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    tg.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
    tg.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
    // This local t3d hides the template field of the same name.
    Transform3D t3d = new Transform3D();
    tg.setTransform(t3d);
    Billboard bb = new Billboard(tg,Billboard.ROTATE_ABOUT_POINT, new Point3f());
    // The Billboard only runs while its scheduling bounds meet the view's activation region; a
    // sphere of radius 1000 covers the scene.
    BoundingSphere bounds = new BoundingSphere(new Point3d(),1000);
    bb.setSchedulingBounds(bounds);
    bg.addChild(tg);
    tg.addChild(key);
    tg.addChild(bb);
    return bg;
  }

  private void importTFMActionPerformed(ActionEvent evt) {
    try {
      String objfile = getFile(false,"TFM files","tfm");
      if (objfile == null) {
        return;
      }
      objGeom = objFactory.createInstance();
      objGeom.importTFM(objfile);
      resetArea();
      redisplay();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in importTFMActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  private void trimToMaskMenuItemActionPerformed(ActionEvent evt) {
    String objfile = getFile(false,"Masks","msk");
    if (objfile == null) {
      return;
    }
    ImageZoomPanel izp = del.getIZP();
    Template template = izp.getTemplate();
    Mask mask = new Mask();
    try {
      mask.read(objfile);
    } catch (Exception e) {
      System.out.println(e);
      JOptionPane.showMessageDialog(this,e,"Error in trimToMaskMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
      // The display is refreshed even when the mask fails to load, and the geometry is left
      // untrimmed.
      redisplay();
      return;
    }
    objGeom.trimToMask2(mask,template,invertMaskCheckboxMenuItem.getState());
    redisplay();
  }

  private void trimToPlaneMenuItemActionPerformed(ActionEvent evt) {
    objGeom.trimToPlane2(plane);
    redisplay();
  }

  private void addToAverageMenuItemActionPerformed(ActionEvent evt) {
    try {
      String objfile = getFile(false,"Object files","obj");
      if (objfile == null) {
        return;
      }
      int length = objfile.length();
      String texfile = getReadTextureFileName(objfile);
      ObjectGeometry target = objFactory.createInstance();
      target.read(objfile,texfile);
      objGeom.addToAverage(target,normaliseCheckboxMenuItem.getState());
      redisplay();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in addToAverageMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  private void matchToBaseMenuItemActionPerformed(ActionEvent evt) {
    String objfile = getFile(false,"Object files","obj");
    if (objfile == null) {
      return;
    }
    int length = objfile.length();
    // The template path swaps the last three characters: "face.obj" gives "face.tem". Only a three
    // letter extension maps this way.
    String temfile = objfile.substring(0,length-3)+"tem";
    try {
      DataInputStream in = new DataInputStream(new FileInputStream(temfile));
      Template template1 = new Template();
      template1.read(in);
      Template template2 = del.getTemplate();
      String texfile = getReadTextureFileName(objfile);
      ObjectGeometry targetMorphed = objFactory.createInstance();
      // The object is read twice: this copy is warped onto the current geometry, while the second
      // stays unwarped and is the reference for rigid body normalisation.
      targetMorphed.read(objfile,texfile);
      targetMorphed.interpolatedWarpSingleTexture(objGeom,template2,template1);
      ObjectGeometry target = objFactory.createInstance();
      target.read(objfile,texfile);
      targetMorphed.rigidBodyNormalise(target);
      // The warped copy replaces objGeom only when every step above succeeded.
      objGeom = targetMorphed;
      redisplay();
    } catch (Exception e) {
      System.out.println(e);
      JOptionPane.showMessageDialog(this,e,"Error in matchToBaseMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  public void setTexture(BufferedImage img) {
    objGeom.setTexture(img);
    redisplay();
  }

  /**
   * Returns the previous text so the caller can restore it, and removes any key icon shown beside
   * it.
   */
  public String setStatus(String newStatus) {
    String temp = status.getText();
    status.setIcon(null);
    status.setForeground(Color.BLACK);
    status.setText(newStatus);
    return temp;
  }
  
  public String setStatusError(String newError) {
    String temp = status.getText();
    status.setIcon(null);
    status.setForeground(Color.RED);
    status.setText(newError);
    return temp;
  }

  public void showTemplate(Template template) {
    try {
      if (shapeRoot != null) {
        shapeRoot.detach();
      }
      shape = objGeom.getShape3D(template);
      Point3f centre = objGeom.getCentre();
      float radius = objGeom.getMeanRadius(centre)*2f;
      tran3d.setScale(1/radius);
      centre.scale(-1/radius);
      tran3d.setTranslation(new Vector3f(centre));
      objScale.setTransform(tran3d);
      shapeRoot = new BranchGroup();
      shapeRoot.addChild(shape);
      shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
      pc2 = new PickCanvas(canv,shapeRoot);
      pc2.setTolerance(0.0f);
      BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
      pc2.setShapeBounds(bounds, new Point3d(centre));
      objScale.addChild(shapeRoot);
    } catch (InterruptedException ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in showTemplate",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  public void display(Morph morph) {
    if (shapeRoot != null) {
      shapeRoot.detach();
    }
    Point3f centre = objGeom.getCentre();
    float radius = objGeom.getMeanRadius(centre)*2f;
    tran3d.setScale(1/radius);
    centre.scale(-1/radius);
    tran3d.setTranslation(new Vector3f(centre));
    objScale.setTransform(tran3d);
    shapeRoot = new BranchGroup();
    shapeRoot.addChild(morph);
    shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
    Appearance app = morph.getAppearance();
    if (displayWireframeCheckbox.getState()) {
      PolygonAttributes pa = app.getPolygonAttributes();
      pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
    } else {
      PolygonAttributes pa = app.getPolygonAttributes();
      pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    }
    // The Morph's appearance must already hold polygon attributes, a texture and a material; a
    // null one throws here.
    Texture tex = app.getTexture();
    tex.setEnable(displayTextureCheckbox.getState());
    Material mat = app.getMaterial();
    mat.setLightingEnable(displayShadedCheckbox.getState());
    pc2 = new PickCanvas(canv,shapeRoot);
    pc2.setTolerance(0.0f);
    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
    pc2.setShapeBounds(bounds, new Point3d(centre));
    objScale.addChild(shapeRoot);
  }

  public void redisplay() {
    try {
      if (shapeRoot != null) {
        shapeRoot.detach();
      }
      shape = objGeom.getShape3D();
      Point3f centre = objGeom.getCentre();
      float radius = objGeom.getMeanRadius(centre)*2f;
      // The radius is twice the mean radius, so this scale and the translation set next put the
      // centre at the origin and the mean radius at 0.5. Example: centre (10,0,0) and mean radius
      // 5 give radius 10, scale 0.1 and translation (-1,0,0), which maps (10,0,0) to the origin. A
      // mean radius of zero makes the scale infinite.
      tran3d.setScale(1/radius);
      // After this call centre holds the translation rather than the surface centre, and that
      // value is what the pick canvas gets as its start point below.
      centre.scale(-1/radius);
      tran3d.setTranslation(new Vector3f(centre));
      objScale.setTransform(tran3d);
      shapeRoot = new BranchGroup();
      shapeRoot.addChild(shape);
      // Capabilities cannot be set on a live node, so ALLOW_DETACH is set before the group goes
      // under objScale; the next redisplay needs it to detach this group.
      shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
      Appearance app = shape.getAppearance();
      if (displayWireframeCheckbox.getState()) {
        PolygonAttributes pa = app.getPolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
      } else {
        PolygonAttributes pa = app.getPolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
      }
      Texture tex = app.getTexture();
      if (tex == null) {
        // An appearance that holds its texture in texture unit 0 returns null from getTexture, so
        // the first unit's texture is used instead.
        tex = app.getTextureUnitState(0).getTexture();
      }
      tex.setEnable(displayTextureCheckbox.getState());
      Material mat = app.getMaterial();
      mat.setLightingEnable(displayShadedCheckbox.getState());
      // A pick canvas is bound to one branch, so it is rebuilt for every new shapeRoot; a
      // tolerance of 0 makes it pick with a ray rather than a cone.
      pc2 = new PickCanvas(canv,shapeRoot);
      pc2.setTolerance(0.0f);
      BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
      pc2.setShapeBounds(bounds, new Point3d(centre));
      objScale.addChild(shapeRoot);
    } catch (InterruptedException ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in redisplay()",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  public void redisplay(ObjectGeometry target, int type) {
    try {
      if(type==1) {
        // Each result shape is built before the old one is detached, so a failure here leaves the
        // current display in place.
        shape = target.T_squared(objGeom,normaliseCheckboxMenuItem.getState(),averageKey);
      } else if(type==0) {
        shape = target.compare_individual(objGeom,normaliseCheckboxMenuItem.getState(),individualKey);
      } else if(type==2) {
        // Cancelling returns null, parseInt then throws and the outer catch reports it; the old
        // shape stays because nothing has been detached yet.
        String scaleStr = JOptionPane.showInputDialog(this,"Input scale 1..9","3");
        int scale = Integer.parseInt(scaleStr);
        objGeom.calculateCurvature(scale);
        shape = objGeom.displayCurvature();
      }
      if (shapeRoot != null) {
        shapeRoot.detach();
      }
      Appearance app = shape.getAppearance();
      if (displayWireframeCheckbox.getState()) {
        PolygonAttributes pa = app.getPolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
      } else {
        PolygonAttributes pa = app.getPolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
      }
      Material mat = app.getMaterial();
      mat.setLightingEnable(displayShadedCheckbox.getState());
      // Scale and centre come from objGeom, not target, so the result is framed like the captured
      // instance.
      Point3f centre = objGeom.getCentre();
      float radius = objGeom.getMeanRadius(centre)*2f;
      tran3d.setScale(1/radius);
      centre.scale(-1/radius);
      tran3d.setTranslation(new Vector3f(centre));
      objScale.setTransform(tran3d);
      shapeRoot = new BranchGroup();
      shapeRoot.addChild(shape);
      shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
      pc2 = new PickCanvas(canv,shapeRoot);
      pc2.setTolerance(0.0f);
      BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
      pc2.setShapeBounds(bounds, new Point3d(centre));
      objScale.addChild(shapeRoot);
    } catch(Exception e) {
      JOptionPane.showMessageDialog(this,e,"Error in comparison",
      JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
    }
  }

  public void redisplayCylinder() {
    try {
      if (shapeRoot != null) {
        shapeRoot.detach();
      }
      Point3f centre = new Point3f();
      // centre and radiusOut are filled in by getCylinderShape3D; the radius is used as returned,
      // without the doubling the other display methods apply.
      Float[] radiusOut = new Float[1];
      shape = objGeom.getCylinderShape3D(centre,radiusOut);
      float radius = radiusOut[0];
      tran3d.setScale(1/radius);
      centre.scale(-1/radius);
      tran3d.setTranslation(new Vector3f(centre));
      objScale.setTransform(tran3d);
      shapeRoot = new BranchGroup();
      shapeRoot.addChild(shape);
      shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
      pc2 = new PickCanvas(canv,shapeRoot);
      pc2.setTolerance(0.0f);
      BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
      pc2.setShapeBounds(bounds, new Point3d(centre));
      objScale.addChild(shapeRoot);
    } catch (InterruptedException ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in redisplayCylinder()",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  private void rotateLeftTextureMenuItemActionPerformed(ActionEvent evt) {
    try {
      // With no 3D template the rotation uses 0.5f.
      if (t3d != null) {
        objGeom.rotateLeftTexture(t3d.getMidX());
      } else {
        objGeom.rotateLeftTexture(0.5f);
      }
      redisplay();
      Image img = objGeom.getImage();
      // The delineator is given the rotated image so its view matches the geometry.
      del.setImage(img);
      del.setVisible(true);
      System.gc();
    } catch (InterruptedException ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in rotateLeftTextureMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

}
