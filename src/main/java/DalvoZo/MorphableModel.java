package DalvoZo;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;
import Facemorph.PCA;
import Facemorph.PCI;

import DalvoZo.math.Triangle;

import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.SceneBase;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Morph;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.swing.ImageIcon;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class MorphableModel extends ObjectGeometry
{
	// Morphable model components
	// Shape components
	Vector3f shapeComponents[][];
	
	// Colour components
	PCI colourComponents=new PCI();
	
	// Classes for rendering
	Canvas3D canv;
	SimpleUniverse universe;
	// BranchGroups
	BranchGroup root;
	BranchGroup shapeRoot;
	BranchGroup objRoot;
	BranchGroup bgGroup; // Unused
	// Scale transform to translate, scale and rotate object per model
	// parameters
	TransformGroup objScale=new TransformGroup();
	Transform3D tran3d=new Transform3D();
	// Object geometry in form that can change shape (a Morph)
	Morph morph=null;
	// Parameters
	float scale; // Scale applied to object
	Vector3d translation; // Translation applied to object
	Vector3d rotation; // Rotation applied to object as axis angle
	Point3f centre; // Centre of model (beware this is before transformation is applied)
	FloatImage comps[]; // Current colour texture image (3 colour planes)
	double[] params; // Current model parameters
	public double[] shapeCovariances;
	
	Appearance colCompApps[]=null; // List of current appearances, used when altering colour components, so that
								   // an appearance for a particular shift in the component does not need to be
								   // regenerated
	
	// For including a background image
	BufferedImage background;
	
	// Scene lighting
	float ambientBrightness;
	Vector3f lightDirection;
	// Lights
	DirectionalLight light1;
	AmbientLight ambientLight;
	
	/**
	 * Change the background image and resize the offscreen renderer.
	 *
	 * @param w New image and renderer width
	 * @param h New image and renderer height
	 * @param scale New image scale
	 * @param background New background image
	 */
	public void resizeOffscreen(int w, int h, float scale, BufferedImage background)
	{
		// Resize offscreen
		canv.setSize(w,h);
		BufferedImage bimg=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		ImageComponent2D ic=new ImageComponent2D(ImageComponent2D.FORMAT_RGB,bimg);
		this.background=background;
		canv.setOffScreenBuffer(ic);
	}
	
    /**
     * Sets up the off-screen rendering of the scene graph.
     *
     * @param w Image width
     * @param h Image height
     * @param scale Scaling factor for image in scene
     * @param background Background image
     */
    public void setUpOffscreen(int w, int h, float scale, BufferedImage background)
    {
      GraphicsConfiguration config =
        SimpleUniverse.getPreferredConfiguration();
        canv = new Canvas3D(config, true);

      // Set up canvas size
      canv.setSize(w, h);

      // Set up offscreen buffer
      BufferedImage bimg =
        new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      ImageComponent2D ic =
        new ImageComponent2D(ImageComponent2D.FORMAT_RGB, bimg);
      canv.setOffScreenBuffer(ic);

      // Set up screen size
      Screen3D s3d = canv.getScreen3D();
      s3d.setSize(w, h);
      // Screen physical dimensions (metres) of 1 pixel at 90 pixels per inch
      s3d.setPhysicalScreenWidth(0.00028222222222222222222222222222222*w*scale);
      s3d.setPhysicalScreenHeight(0.00028222222222222222222222222222222*h*scale);

      // Universe and view
      universe = new SimpleUniverse(canv);

      ViewingPlatform viewingPlatform =
        universe.getViewingPlatform();
      viewingPlatform.setNominalViewingTransform();

      SceneBase s = new SceneBase(); 
      objRoot = new BranchGroup();
      objRoot.setCapability(17);
      objRoot.setCapability(13);
      objRoot.setCapability(14);
      s.setSceneGroup(objRoot);

      // The returned root holds the lights and objScale. The field objRoot becomes the scene group
      // under objScale, so shapes added to it follow objScale's transform.
      root = createSceneGraph(background,s);
      universe.addBranchGraph(root);
    }
    
  /**
   * Create the root node with various settings.
   *
   * @param background Background image
   * @param s Scene containing objects to display
   * @return root node
   */ 
  public BranchGroup createSceneGraph(BufferedImage background,
                                      Scene s)
  {
    // Create the root of the branch graph
    BranchGroup objRoot = new BranchGroup();
    objRoot.setCapability(1);
    objRoot.setCapability(12);
    objRoot.setCapability(13);
    objRoot.setCapability(14);
    objRoot.setCapability(17);
    
    // Display object settings
    objScale = new TransformGroup();
    objScale.setCapability(17);
    objScale.setCapability(13);
    objScale.setCapability(14);
    tran3d=new Transform3D();
    objScale.setTransform(tran3d);
    // Add scaler to root
    objRoot.addChild(objScale);
    // Settings for objScale
    objScale.setCapability(18);
    objScale.setCapability(17);
    // Add objects to objScale
    objScale.addChild(s.getSceneGroup());
    s.getSceneGroup().setCapability(12);

    // Set up bounding sphere
    BoundingSphere bounds =
      new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);

    // Background
    this.background=background;
    // Ambient light
    ambientBrightness=0.5f;
    Color3f ambientColor = new Color3f(ambientBrightness,ambientBrightness,ambientBrightness);
    ambientLight = new AmbientLight(ambientColor);
    ambientLight.setCapability(14);
    ambientLight.setCapability(15);
    ambientLight.setInfluencingBounds(bounds);
    objRoot.addChild(ambientLight);
    // Directional lights
    lightDirection=new Vector3f(0.0f,0.0f,-0.5f);
    Color3f light1Color = new Color3f(0.5f, 0.5f, 0.5f);
    Vector3f light1Direction  = new Vector3f(0.0f,0.0f,-1.0f);
    light1 = new DirectionalLight(light1Color, light1Direction);
    light1.setCapability(18);
    light1.setCapability(19);
    light1.setCapability(14);
    light1.setCapability(15);
    light1.setInfluencingBounds(bounds);
    objRoot.addChild(light1);
    
    return objRoot;
  }
  
  /**
   * Initialise position of object so that it is scaled and centred for display.
   */
  public void initialisePosition()
  {
     // Centre objects
     centre=getCentre();
     // Scale so mean radius is 0.5
     float radius=getMeanRadius(centre)*2;
     // The radius is doubled so that the mean radius scales to 0.5. A mean radius of 0.1 gives
     // scale 5.
     scale=1/radius;
     tran3d.setScale(scale);
     Vector3d trans=new Vector3d(centre);
     // The centre is scaled along with the vertices, so -centre*scale moves it to the origin.
     // translation and rotation start at zero because setPosition subtracts the centre itself.
     trans.scale(-scale);
     tran3d.setTranslation(trans);
     translation=new Vector3d();
     rotation=new Vector3d();
  }
  
  /**
   * Redisplay the object. Used to alter the number of components, either up or down. Must be
   * issued a call to setPosition or incrementParameters afterwards to reinitialise the object
   * in the 3D Java scene graph.
   */
  public void redisplay()throws InterruptedException
  {
	  // The previous morph is detached first so that only one shape sits under objRoot.
	  // ALLOW_DETACH below is what lets the next call do this. Adding to the live objRoot relies
	  // on the capabilities set in setUpOffscreen.
	  if(shapeRoot!=null)
		  shapeRoot.detach();
	  morph=getMorph();
      objScale.setTransform(tran3d);
      shapeRoot=new BranchGroup();
      shapeRoot.addChild(morph);
	  shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
      objRoot.addChild(shapeRoot);
  }
  
  /**
   * Sets the position and 3D rotation of the object and redraws it.
   *
   * @param scale New scale
   * @param trans New translation (absolute, not relative to current position)
   * @param rot Rotation (3 axes, angle is the modulus of the vector)
   */
  public void setPosition(float scale, Vector3d trans, Vector3d rot)
  {
     Matrix4d M1=new Matrix4d();
     M1.setIdentity();
     Vector3d tran=new Vector3d(centre);
     tran.scale(-1);
     M1.setTranslation(tran);
     Matrix4d M2=new Matrix4d();
     M2.setIdentity();
     // The axis is rot itself and the angle is its length in radians. A zero vector has no axis,
     // so the rotation is left as identity.
     if(rot.length()!=0)
        M2.setRotation(new AxisAngle4d(rot,rot.length()));
     Matrix4d M3=new Matrix4d();
     M3.set(scale);
     Matrix4d M4=new Matrix4d();
     M4.setIdentity();
     M4.setTranslation(trans);
     M4.mul(M3);
     // The composed matrix is T(trans)*S(scale)*R(rot)*T(-centre). A vertex is first moved so the
     // model centre sits at the origin, then rotated, then scaled, and finally placed at trans.
     // Rotating about the centre means the rotation parameters do not also move the object.
     M4.mul(M2);
     M4.mul(M1);
     tran3d.set(M4);
     objScale.setTransform(tran3d);
     this.scale=scale;
     translation=trans;
     rotation=rot;
  }
  
  /**
   * Update lighting settings.
   */
  public void setLights()
  {
	  // Ambient light
	  Color3f ambC = new Color3f(ambientBrightness,ambientBrightness,ambientBrightness);	  
      ambientLight.setColor(ambC);
	  
      // Directional light
      float dirB=lightDirection.length();
      Color3f dirC=new Color3f(dirB,dirB,dirB);
      light1.setColor(dirC);
      if(dirB!=0)
      {
    	  // Brightness is the length of lightDirection and the direction is its unit vector.
    	  // (0,0,-0.5) gives grey 0.5 shining along -z. A zero vector turns the light off and
    	  // leaves its old direction in place.
    	  Vector3f dir=new Vector3f(lightDirection.x/dirB,lightDirection.y/dirB,lightDirection.z/dirB);
    	  light1.setDirection(dir);
      }
  }
  
  /**
   * Remove objects from the scene graph and cleanup.
   */
  public void stopRendering()
  {
    // After this the canvas and universe cannot render again.
    root.detach();
    universe.cleanup();
  }
  
  /**
   * Read the shape components, stored in individual .OBJ files.
   *
   * @param compFileName Filename of text file listing OBJ files and their covariances
   * @param maxComps Maximum number of components to read
   */
  public void readShapeComponents(String compFileName, int maxComps)
  {
	  FileReader fr=null;
	  try
	  {
		  fr=new FileReader(compFileName);
		  StreamTokenizer st=new StreamTokenizer(fr);
		  // Set comment chars
		  st.slashSlashComments(true);
		  st.slashStarComments(true);
		  // The underscore counts as a word character so that filenames containing it stay one
		  // token. A double quote starts a comment. The // lines that writeShapeComponents emits
		  // are skipped by slashSlashComments.
		  st.wordChars('_','_');
		  st.commentChar('"');
		  // Read average file
		  st.nextToken();
		  File f=new File(compFileName).getAbsoluteFile();
		  String directory=f.getParent()+File.separatorChar;
		  
		  read(directory+st.sval,directory+getImgFile(st.sval));
		  // Read component count

          st.nextToken();
          // The count in the file caps maxComps. Asking for more than the file holds reads only
          // what is listed.
          if(maxComps>st.nval)
        	  maxComps=(int)st.nval;

		  shapeComponents=new Vector3f[maxComps][vertices.size()];
		  ObjectGeometry tmpOG=new ObjectGeometry();
		  shapeCovariances=new double[maxComps];
		  // Read components
		  for(int i=0;i<maxComps;i++)
		  {
              shapeCovariances[i]=PCA.readDouble(st);
              // Read filename
              st.nextToken();
              tmpOG.read(directory+st.sval,directory+getImgFile(st.sval));

              // Calculate difference from average
			  tmpOG.addWeighted(this,-1.0f);
			  
			  // Scale difference to unit length
			  Matrix4d mat=new Matrix4d();
			  double scale=Math.sqrt(tmpOG.shapeDotProduct(tmpOG));
			  mat.setScale(1.0/scale);
			  tmpOG.transform(mat);
			  
			  // Set shape components from vertex difference
              Vector vs=tmpOG.getVertices();
              
              for(int j=0;j<vs.size();j++)
                 shapeComponents[i][j]=new Vector3f((Point3f)vs.get(j));
		  }
		  // Subtract has already been completed
		  subtract=false;
		  // And normalise has also been done
		  normalise=false;
	  }catch(IOException e)
	  {
		  // Errors are only printed. shapeComponents and shapeCovariances may then be partly
		  // filled, or keep earlier values.
		  System.out.println(e+"\nin DalvoZo.MorphableModel.readShapeComponents("+compFileName+", "+maxComps);
	  }finally
	  {
		  if(fr!=null)
			  try{fr.close();}catch(IOException e){System.out.println(e);}
	  }
  }
  
  /**
   * Write shape components to object files.
   *
   * @param file average file name.
   * @throws IOException if unable to write files
   */
  public void writeShapeComponents(String file)
  throws IOException
  {
	  File f=new File(file).getAbsoluteFile();
	  String directory=f.getParent()+File.separator;
	  if(!f.getParentFile().exists())
	  {
		  f.getParentFile().mkdirs();
	  }
	  // Write averages file
	  FileWriter writer=new FileWriter(file);
	  // The order here (average name, count, then covariance and filename per component) is the
	  // order readShapeComponents parses.
	  writer.write("//Average file\naverage.avg\n");
	  writer.write("// Component count\n"+shapeCovariances.length+"\n");
	  // Write covariances and filenames
	  for(int i=0;i<shapeCovariances.length;i++)
	  {
		  writer.write("//Component "+i+"\n");
		  writer.write("//Covariance\n"+shapeCovariances[i]+"\n");
		  writer.write("//File\npca"+i+".obj\n");
	  }
	  writer.flush();
	  writer.close();
	  // Write average
	  writeAverage(directory+"average.avg",directory+"average.jpg");
	  // Write components
	  ObjectGeometry og1=new ObjectGeometry();
	  for(int i=0;i<shapeComponents.length;i++)
	  {
		  // Get copy of average shape
		  og1.copy(this);
		  // Add component with scaling factor
		  for(int j=0;j<shapeComponents[i].length;j++)
		  {
			  Point3f p=og1.vertices.get(j);
			  Vector3f v=new Vector3f(shapeComponents[i][j]);
			  // The component is stored at one standard deviation, sqrt(covariance), from the
			  // average. The reader normalises it back to unit length.
			  v.scale((float)Math.sqrt(shapeCovariances[i]));
			  p.add(v);
		  }
		  String file2=directory+"pca"+i+".obj";
		  og1.write(file2,getImgFile(file2));
	  }
  }
  
  // If shape components read in from file they'll need to be normalised
  boolean subtract=true;
  boolean normalise=true;
  
  /**
   * Gets the log likelihood that parameters represent a point sampled from the morphable model.
   * This is only directly related to the log likelihood that parameters represent a face that images
   * could be taken of if all parameters were taken from the morphable model.
   *
   * @param params Parameter signature returned from analyse() function.
   * @return log likelihood that params represent a point sampled from the morphable model.
   */
  public double getLogProbability(double[] params)
  {
	  double logprob=0.0;
	  for(int i=0;i<params.length &&i<shapeCovariances.length;i++)
	  {
		  // Sums params[i]^2/(2*covariance[i]) over the shorter of the two arrays. Colour
		  // parameters are not included. A weight of 2 with covariance 4 contributes 0.5.
		  logprob+=params[i]*params[i]/(2*shapeCovariances[i]);
	  }
	  return logprob;
  }

  /**
   * Performs PCA on the given object on the basis of the shape components for this model.
   * It is assumed components are normalised, so that dot products are 1.
   *
   * @param obj Object to analyse, newly loaded data will be altered so it matches the average of this model
   * @param rbn Whether obj needs to be rigid body normalised to the centre of this morphable model.
   * @return the calculated parameter list
   */
  public double[] analyse(ObjectGeometry obj, boolean rbn)
  {
	  // Check vertex count is correct before proceeding
	  if(obj.getVertices().size()!=vertices.size())
		  return null;
	  // Rigid body normalise to this model
	  if(rbn)
		  obj.rigidBodyNormalise(this);
	  // Subtract average shape
	  obj.addWeighted(this,-1.0f);
	  // List of weights
	  double weights[]=new double[shapeCovariances.length];
	  // Calculate dot products
	  ObjectGeometry temp=new ObjectGeometry();
	  temp.copy(this);
	  for(int i=0;i<shapeCovariances.length;i++)
	  {
		  temp.setVertices(shapeComponents[i]);
		  // Subtract average shape
		  if(subtract)
			  temp.addWeighted(this,-1.0f);
		  // This is a projection onto each component. When subtract is set, components are stored
		  // as absolute shapes and the average is removed first. When normalise is set, the dot
		  // product is divided by the component length, so weights are in units of a unit-length
		  // component.
		  weights[i]=obj.shapeDotProduct(temp);
		  // Divide by norm for non-normalised components
		    if(normalise)
			    weights[i]/=Math.sqrt(temp.shapeDotProduct(temp));
	  }
	  // Restore object to original centrepoint
	  obj.addWeighted(this,1.0f);
	  return weights;
  }
  
  /**
   * Performs PCA on the given object on the basis of the shape components for this model,
   * using only the active points.
   *
   * Uses Moore-Penrose pseudo-inverse.
   *
   * @param obj Object to analyse, newly loaded data will be altered so it matches the average
   * @param active Whether individual points are active or not
   * @param rbn Whether obj needs to be rigid body normalised to the centre of this morphable model.
   * @param estimateMissing Whether to use parameters to estimate missing co-ordinates
   * @return the calculated parameter list
   */
  public double[] analyse(ObjectGeometry obj, ArrayList<Boolean> active,
		  boolean rbn, boolean estimateMissing)
  {
	  // Check vertex count is correct before proceeding
	  if(obj.getVertices().size()!=vertices.size())
		  return null;
	  // Create list of inactive points
	  int inactiveCount=0;
	  ArrayList<Integer> inactiveIndex=new ArrayList<Integer>();
	  for(int i=0;i<active.size();i++)
		  if(!active.get(i).booleanValue())
		  {
			  inactiveCount++;
			  inactiveIndex.add(i);
		  }
	  System.out.println("inactive count = "+inactiveCount);
	  // Rigid body normalise to this model
	  if(rbn)
		  obj.rigidBodyNormalise(this,active);
	  // Subtract average shape
	  obj.addWeighted(this,-1.0f);
	  // List of weights
	  double weights[]=new double[shapeCovariances.length];
	  // Calculate dot products
	  ObjectGeometry temp=new ObjectGeometry();
	  temp.copy(this);
	  ObjectGeometry temp2=new ObjectGeometry();
	  temp2.copy(this);
	  BigMat mat=new BigMat(shapeCovariances.length,
			  shapeCovariances.length);
	  for(int i=0;i<shapeCovariances.length;i++)
	  {
		  temp.setVertices(shapeComponents[i]);
		  for(int j=i;j<shapeCovariances.length;j++)
		  {
			  temp2.setVertices(shapeComponents[j]);
			  mat.put(i,j,temp.shapeDotProduct(temp2,active));
			  // Matrix is symmetric
			  mat.put(j,i,mat.get(i,j));
		  }
		  weights[i]=obj.shapeDotProduct(temp,active);
	  }
	  // Restore object to original centrepoint
	  obj.addWeighted(this,1.0f);
	  // Solve set of linear equations
	  // Create array to solve for
	  double[] res=new double[shapeCovariances.length];
	  // Get singular value decomposition
	  BigMat V=new BigMat(mat.getWidth(),mat.getHeight());
	  double[] w=new double[mat.getWidth()];
	  mat.svdcmp(V,w);
	  // The components are not orthogonal once only the active points count. So this solves G*r =
	  // b by least squares, with G_ij the active-point dot product of components i and j and b_i
	  // that of obj with component i. Singular values below 1e-4 are dropped so a near-singular G
	  // does not blow up the weights. shapeComponents are used as stored, regardless of the
	  // subtract and normalise flags.
	  mat.svbksb(w,V,weights,res,1.0E-4);
	  if(estimateMissing)
	  {
		  // Estimated point locations
		  double[] res2=new double[res.length+inactiveCount*3];
		  for(int i=0;i<res.length;i++)
			  res2[i]=res[i];
		  for(int i=0;i<inactiveCount;i++)
		  {
			  // Start with average shape
			  Point3f p=new Point3f(vertices.get(inactiveIndex.get(i)));
			  // Add on components
			  for(int j=0;j<res.length;j++)
			  {
				  Vector3f q=shapeComponents[j][inactiveIndex.get(i)];
				  p.x+=res[j]*q.x;
				  p.y+=res[j]*q.y;
				  p.z+=res[j]*q.z;
			  }
			  res2[res.length+i*3]=p.x;
			  res2[res.length+i*3+1]=p.y;
			  res2[res.length+i*3+2]=p.z;
		  }
		  return res2;
	  }
	  return res;
  }
  
  /**
   * Create fake principal components. Currently does nothing.
   *
   * @param t3d Template
   * @param sym Whether components should be symmetric.
   * @param size Size (metres Linf)
   * @param scale Magnitude of smoothing
   */
  public void createFakeComponents(Template3D t3d, boolean sym, double size, int scale)
  {
  }
  
  /**
   * PCA shape model creation.
   *
   * @param objFiles Vertex lists of the 3D objects.
   * @param normalise If object files need to be rigid body normalised.
   * @return false if there are no objects
   */
  public boolean shapePCA(Vector<Vector<Point3f>> objFiles, boolean normalise)
  {
	  if(objFiles.size()<1)
		  return false;
	  
	  // Objects for processing
	  ObjectGeometry og1=new ObjectGeometry();
	  ObjectGeometry og2=new ObjectGeometry();
	  og1.copy(this);
	  og2.copy(this);
	  double dp=0;
	  // Subtract average (optionally rigid body normalise), find dot products
	  // of different pairs of objects
	  BigMat mat=new BigMat(objFiles.size(),objFiles.size());
	  // First subtract average from objects
	  for(int i=0;i<objFiles.size();i++)
	  {
		  // This aliases the caller's vertex list, so the changes below act on objFiles itself.
		  // Averages are added back at the end, but any rigid body normalisation stays.
		  og1.vertices=objFiles.elementAt(i);
		  // Rigid body normalise (e.g. to centre)
		  if(normalise)
		  {
			  og1.rigidBodyNormalise(this);
		  }
          // Subtract average shape
          og1.addWeighted(this,-1.0f);
	  }
	  // Then find dot products
	  for(int i=0;i<objFiles.size();i++)
	  {
		  og1.vertices=objFiles.elementAt(i);
		  // Get dot product for matching faces (variance away from average)
		  dp=og1.shapeDotProduct(og1)/(objFiles.size()-1.0);
		  mat.put(i,i,dp);
		  for(int j=i+1;j<objFiles.size();j++)
		  {
			  og2.vertices=objFiles.elementAt(j);
			  dp=og1.shapeDotProduct(og2)/(objFiles.size()-1.0);
			  mat.put(i,j,dp);
			  mat.put(j,i,dp);
		  }
	  }
	  // Calculate eigen vectors and eigen values
	  BigMat V=new BigMat(objFiles.size(),objFiles.size());
	  double[] w=new double[objFiles.size()];
	  int iter[]=new int[1];
	  mat.jacobi(w,V,iter);
	  // Order with largest first
	  int[] order=getOrder(w);
	  // Set vertices to linear combination of vectors in V
	  shapeCovariances=new double[w.length];
	  shapeComponents=new Vector3f[w.length][vertices.size()];
	  og1=new ObjectGeometry();
	  for(int i=0;i<w.length;i++)
	  {
		  og1.copy(this);
		  // Scale by eigen vector values
		  for(int j=0;j<objFiles.size();j++)
		  {
			  og2.vertices=objFiles.elementAt(j);
			  // Any eigenvalue scaling will be incorporated into the covariances
			  og1.addWeighted(og2,(float)V.get(j,order[i]));
		  }
		  shapeCovariances[i]=w[order[i]];
		  // Set shapeComponent array to vertex difference
		  Vector verts=og1.getVertices();
		  for(int j=0;j<verts.size();j++)
			  shapeComponents[i][j]=new Vector3f((Point3f)verts.get(j));
	  }
	  // Make sure shape components have had average subtracted and are normalised
	  setVertexDifference();
	  normaliseShapeComponents();
	  
	  // Restore objects by adding the average shape back
	  og1=new ObjectGeometry();
	  og1.copy(this);
	  for(int i=0;i<objFiles.size();i++)
	  {
		  og1.vertices=objFiles.elementAt(i);
		  og1.addWeighted(this,1);
	  }
	  
	  return true;
  }
  
  /**
   * PCA shape model creation.
   *
   * @param objFiles Vertex lists of the 3D objects.
   * @param active Whether individual points are active or not
   * @param normalise If object files need to be rigid body normalised.
   * @return false if there are no objects
   */
  public boolean shapePCA(Vector<Vector<Point3f>> objFiles, ArrayList<Boolean> active, boolean normalise)
  {
	  if(objFiles.size()<1)
		  return false;
	  
	  // Objects for processing
	  ObjectGeometry og1=new ObjectGeometry();
	  ObjectGeometry og2=new ObjectGeometry();
	  og1.copy(this);
	  og2.copy(this);
	  double dp=0;
	  // Subtract average (optionally rigid body normalise), find dot products
	  // of different pairs of objects
	  BigMat mat=new BigMat(objFiles.size(),objFiles.size());
	  // First subtract average from objects
	  for(int i=0;i<objFiles.size();i++)
	  {
		  // Same aliasing of the caller's lists as the other shapePCA. Only active points shape
		  // the normalisation and the dot products.
		  og1.vertices=objFiles.elementAt(i);
		  // Rigid body normalise (e.g. to centre)
		  if(normalise)
		  {
			  og1.rigidBodyNormalise(this,active);
		  }
          // Subtract average shape
          og1.addWeighted(this,-1.0f);
	  }
	  // Then find dot products
	  for(int i=0;i<objFiles.size();i++)
	  {
		  og1.vertices=objFiles.elementAt(i);
		  // Get dot product for matching faces
		  dp=og1.shapeDotProduct(og1,active)/(objFiles.size()-1.0);
		  mat.put(i,i,dp);
		  for(int j=i+1;j<objFiles.size();j++)
		  {
			  og2.vertices=objFiles.elementAt(j);
			  dp=og1.shapeDotProduct(og2,active)/(objFiles.size()-1.0);
			  mat.put(i,j,dp);
			  mat.put(j,i,dp);
		  }
	  }
	  // Calculate eigen vectors and eigen values
	  BigMat V=new BigMat(objFiles.size(),objFiles.size());
	  double[] w=new double[objFiles.size()];
	  int iter[]=new int[1];
	  mat.jacobi(w,V,iter);
	  // Order with largest first
	  int[] order=getOrder(w);
	  // Set vertices to linear combination of vectors in V
	  shapeCovariances=new double[w.length];
	  shapeComponents=new Vector3f[w.length][vertices.size()];
	  og1=new ObjectGeometry();
	  for(int i=0;i<w.length;i++)
	  {
		  og1.copy(this);
		  // Scale by eigen vector values
		  for(int j=0;j<objFiles.size();j++)
		  {
			  og2.vertices=objFiles.elementAt(j);
			  // No need to scale by eigen values (will be incorporated into covariances where needed)
			  og1.addWeighted(og2,(float)V.get(j,order[i]));
		  }
		  shapeCovariances[i]=w[order[i]];
		  // Set shapeComponent array to vertex difference
		  Vector verts=og1.getVertices();
		  for(int j=0;j<verts.size();j++)
			  shapeComponents[i][j]=new Vector3f((Point3f)verts.get(j));
	  }
	  // Make sure shape components have had average subtracted and are normalised
	  setVertexDifference();
	  normaliseShapeComponents();
	  
	  // Restore objects by adding the average shape back
	  og1=new ObjectGeometry();
	  og1.copy(this);
	  for(int i=0;i<objFiles.size();i++)
	  {
		  og1.vertices=objFiles.elementAt(i);
		  og1.addWeighted(this,1);
	  }
	  
	  return true;
  }
  
  public float[] analyseColour(FloatImage fimg[])
	{return colourComponents.analyse(fimg);}
  public float[] analyseColour(FloatImage fimg[], FloatImage mask)
  {
	  return colourComponents.analyse(fimg,mask);
  }
  public double[] analyseColourLS(FloatImage fimg[], FloatImage mask)
  {
	  return colourComponents.analyseLS(fimg,mask);
  }
  /**
   * Reconstruct model object from set of parameter values for components.
   *
   * @param comps Array of parameters for components
   * @return Reconstructed object; extra parameters beyond the component count are ignored
   */
  public ObjectGeometry reconstruct(double[] comps)
  {
	  // Return object
	  ObjectGeometry recon=new ObjectGeometry();
	  recon.copy(this);
	  // Each component
	  ObjectGeometry tmp=new ObjectGeometry();
	  tmp.copy(this);
	  for(int i=0;i<shapeCovariances.length && i<comps.length;i++)
	  {
		  tmp.setVertices(shapeComponents[i]);
		  // The same subtract and normalise handling as analyse, so analyse followed by
		  // reconstruct returns the projected shape. Components beyond comps.length get zero
		  // weight.
		  if(subtract)
			  tmp.addWeighted(this,-1.0f);
		  double weight=comps[i];
		  if(normalise)
			  weight/=Math.sqrt(tmp.shapeDotProduct(tmp));
		  recon.addWeighted(tmp,(float)weight);
	  }
	  return recon;
  }
  /**
   * Gets the PCI from this Morphable Model.
   *
   * @return PCI for this model
   */
  public PCI getPCI()
  {
	  return colourComponents;
  }
  /**
   * Sets the PCI for this Morphable Model.
   * Use for creating models from existing components.
   *
   * @param pci The PCI
   */
  public void setPCI(PCI pci)
  {
	  colourComponents=pci;
  }
  
  /**
   * Creates a TriangleArray with the geometry of one of the components, at a weight
   * of the components and added to the model average.
   *
   * @param comp Component index (0 onwards)
   * @param weight Weighting of component (+ve or -ve)
   * @return TriangleArray representing the object outline
   */
  public TriangleArray getComponentGeometry(int comp, float weight)
  {
	  // TriangleArray for this object
      TriangleArray ta=new TriangleArray(triangles.size()*3,
    		  GeometryArray.COORDINATES | GeometryArray.NORMALS |
    		  GeometryArray.TEXTURE_COORDINATE_2);

      for(int i=0;i<triangles.size();i++)
      {
    	  Triangle t=triangles.elementAt(i);
          // Vertices
    	  for(int j=0;j<3;j++)
          {
        	  // Get vertex
        	  Point3f p=vertices.elementAt(t.vertices[j]);
        	  // Add component weighted by weight
        	  Point3f q=new Point3f();
        	  // Only the coordinates move. Normals and texture coordinates stay those of the
        	  // average, at index 3i+j for corner j of triangle i.
        	  q.scaleAdd(weight,shapeComponents[comp][t.vertices[j]],p);
        	  ta.setCoordinate(3*i+j,q);
          }
          // Normals
          for(int j=0;j<3;j++)
          {
        	  Vector3f v=normals.elementAt(t.normals[j]);
        	  ta.setNormal(i*3+j,v);
          }
          // Texture co-ordinates
          for(int j=0;j<3;j++)
          {
        	  TexCoord2f vt=texCoords.elementAt(t.texCoords[j]);
        	  ta.setTextureCoordinate(0,i*3+j,vt);
          }
      }
      return ta;
  }
  public Vector3f getVertexComponent(int comp, int vertex)
  {
	  return shapeComponents[comp][vertex];
  }
  public Vector3f[] getShapeComponent(int comp)
  {
	  return shapeComponents[comp];
  }
  public Vector3f[][] getShapeComponents()
  {
	  return shapeComponents;
  }
  public void setShapeComponents(Vector3f[][] shapeComps)
  {
	  shapeComponents=shapeComps;
  }
  public void setShapeCovariances(double shapeCovar[])
  {
	  shapeCovariances=shapeCovar;
  }
  public double[] getShapeCovariances()
  {
	  return shapeCovariances;
  }
  public double[] getColourCovar()
  {
	  double[] colCoVar=new double[colourComponents.getCount()];
	  for(int i=0;i<colCoVar.length;i++)
		  colCoVar[i]=colourComponents.getVariance(i);
	  return colCoVar;
  }
  public double getColourTotalVar()
  {
	  return colourComponents.getTotalVariance();
  }
  /**
   * Subtract the vertices of the average shape from each of the shape components. This
   * allows the average to be loaded separately from the components.
   */
  public void setVertexDifference()
  {
	  for(int i=0;i<shapeCovariances.length;i++)
		  for(int j=0;j<vertices.size();j++)
		  {
			  Point3f p=vertices.get(j);
			  shapeComponents[i][j].x-=p.x;
			  shapeComponents[i][j].y-=p.y;
			  shapeComponents[i][j].z-=p.z;
		  }
	  // The subtraction is applied in place, so it must run only once on components that still
	  // hold absolute shapes.
	  subtract=false;
  }
  /**
   * Normalise shape components to unit length.
   */
  public void normaliseShapeComponents()
  {
	  for(int i=0;i<shapeCovariances.length;i++)
	  {
		  // Get length
		  double length=0;
		  for(int j=0;j<vertices.size();j++)
		  {
			  Vector3f p=shapeComponents[i][j];
			  length+=p.x*p.x+p.y*p.y+p.z*p.z;
		  }
		  // The length is taken over all vertices together, so each component becomes a unit
		  // vector in 3V dimensions, not per vertex.
		  length=Math.sqrt(length);
		  // Normalise vector
		  for(int j=0;j<vertices.size();j++)
			  shapeComponents[i][j].scale(1/(float)length);
	  }
	  normalise=false;
  }
  public FloatImage[] getColourAverage()
	  {return colourComponents.getAverage();}
  public FloatImage[] getColourComponent(int i)
	  {return colourComponents.getComponent(i);}
  public float[] getMaxWeights(int min, int max)
  {return colourComponents.getMaxWeights(min,max);}
  public float[][] getMaxShiftScale(float min, float max)
  {return colourComponents.getMaxShiftScale(min,max);}
  /**
   * Gets the maximum scale factor and shift for change of weight of a shape component over
   * the range min to max. The scaling factor is returned in shiftScale[0] and the shift in
   * shiftScale[1].
   * @param comp Component number
   * @param min Minimum shift value to use for large images
   * @param max Maximum shift value to use for large images
   * @return scale factor (float[0]) and shift value (float[1])
   */
  public float[] getComponentMaxShapeShiftScale(int comp, float min, float max)
  {
	  // Largest x, y or z co-ordinate
	  float smallest=100000f;
	  // These starting bounds assume every coordinate lies within plus or minus 100000.
	  float biggest=-100000f;
	  for(int i=0;i<vertices.size();i++)
	  {
			  Vector3f v=shapeComponents[comp][i];
			  if(v.x<smallest)
				  smallest=v.x;
			  if(v.y<smallest)
				  smallest=v.y;
			  if(v.z<smallest)
				  smallest=v.z;
			  if(v.x>biggest)
				  biggest=v.x;
			  if(v.y>biggest)
				  biggest=v.y;
			  if(v.z>biggest)
				  biggest=v.z;
	  }
	  // Scale factor
	  float scale=(max-min)/(biggest-smallest);
	  // Shift
	  float shift=min-smallest*scale;
	  float res[]={scale,shift};
	  return res;
  }
  /**
   * Gets the maximum scale factor and shift for change of weight of a shape component over
   * the range min to max. The scaling factor is returned in shiftScale[component][0]
   * and the shift in shiftScale[component][1].
   * @param min Minimum shift value to use for large images
   * @param max Maximum shift value to use for large images
   * @return scale factor (float[component][0]) and shift value (float[component][1])
   */
  public float[][] getMaxShapeShiftScales(int min, int max)
  {
	  float[][] res=new float[shapeComponents.length][];
	  for(int i=0;i<shapeComponents.length;i++)
		  res[i]=getComponentMaxShapeShiftScale(i,min,max);
	  return res;
  }
  /**
   * Gets the maximum weight of a shape component so that its largest co-ordinate
   * difference from the mean matches max.
   * @param comp Component number
   * @param min Minimum weight value to use for large images
   * @param max Maximum weight value to use for large images
   * @return maximum weight
   */
  public float getComponentMaxShapeWeight(int comp, float min, float max)
  {
	  // Largest x, y or z co-ordinate
	  float biggest=-1e6f;
	  float smallest=1e6f;
	  for(int i=0;i<vertices.size();i++)
	  {
			  Vector3f v=shapeComponents[comp][i];
			  Point3f mean=subtract ? vertices.get(i) : new Point3f();
			  // Takes the offset from the average vertex, subtracting it only while components
			  // are still stored as absolute positions.
			  float u[]={v.x-mean.x, v.y-mean.y, v.z-mean.z};
			  for(int j=0;j<3;j++)
			  {
				  if(u[j]>biggest)
					  biggest=u[j];
				  if(u[j]<smallest)
					  smallest=u[j];
			  }
	  }
	  if(Math.abs(smallest)>Math.abs(biggest))
		  biggest=Math.abs(smallest);
	  else
		  biggest=Math.abs(biggest);
	  // The weight at which the largest offset reaches max. A largest offset of 0.05 with max 1
	  // gives 20.
	  float bmax=max/biggest;
	  return bmax;
  }
  /**
   * Gets the maximum weight of each shape component.
   * @param min Minimum weight value to use for large images
   * @param max Maximum weight value to use for large images
   * @return Maximum weight
   */
  public float[] getMaxShapeWeights(float min, float max)
  {
	  float[] res=new float[shapeComponents.length];
	  for(int i=0;i<shapeComponents.length;i++)
		  res[i]=getComponentMaxShapeWeight(i,min,max);
	  return res;
  }
  /**
   * Get a morph with the needed number of weights for this object and put the
   * GeometryArray into the geometry weight list.
   */
  public Morph getMorph()throws InterruptedException
  {
	  GeometryArray ga[]=new GeometryArray[shapeComponents.length+1];
	  // Initial geometry
	  ga[0]=getGeometry();
	  // Component geometry
	  for(int i=0;i<shapeComponents.length;i++)
		  ga[i+1]=getComponentGeometry(i,1);
	  // Get appearance
	  Appearance app=getAppearance();

	  // Morph needs every GeometryArray to share the same format and vertex count.
	  // getComponentGeometry lays out three vertices per triangle in triangle order for this
	  // reason.
	  Morph morph=new Morph(ga,app);
	  morph.setBoundsAutoCompute(true);
	  double[] weights=new double[ga.length];
	  // All weight on the plain geometry shows the average shape until setShapeWeights is called.
	  weights[0]=1;
	  morph.setWeights(weights);
	  morph.setCapability(12);
	  morph.setCapability(13);
	  morph.setCapability(14);
	  morph.setCapability(15);
	  morph.setCapability(9);
	  morph.setCapability(10);
	  morph.setCapability(3);
	  morph.setCapability(4);
	  morph.setCapability(1);
	  morph.setCapability(16);
	  morph.setCapability(17);

	  return morph;
  }
  
  /**
   * Read the colour components from a .PCI file.
   *
   * @param pciFileName Filename of PCI file
   * @param max Maximum number of components to read
   */
  public void readColourComponents(String pciFileName, int max)
  throws IOException
  {
	  colourComponents.read(pciFileName, max);
	  colourComponents.calculateMeanWeights(0,255);
  }

  /**
   * Return the model parameters, including the shape parameters.
   *
   * @param shpCount Number of shape components to use
   * @param colCount Number of colour components to use
   * @return parameters.
   */
  public double[] getParameters(int shpCount, int colCount)
  {
	  // Returned layout: 0 scale, 1-3 translation, 4-6 rotation axis-angle, 7 ambient brightness,
	  // 8-10 light direction, then shpCount shape weights, then colCount colour weights. The
	  // stored params always reserve room for every shape component, so colour offsets differ.
	  // With 20 stored shape components and shpCount 10, colour i is stored at 31+i but returned
	  // at 21+i.
	  double[] tmpparams=new double[11+shpCount+colCount];
	  // Get standard parameters
	  if(params==null)
	  {
		  // Built from the fields only on the first call, with shape and colour weights zero.
		  // After that, the header values come from the stored params, not from the fields.
		  params=new double[11+shapeComponents.length+colourComponents.getCount()];
		  params[0]=scale;
		  params[1]=translation.x;
		  params[2]=translation.y;
		  params[3]=translation.z;
		  params[4]=rotation.x;
		  params[5]=rotation.y;
		  params[6]=rotation.z;
		  params[7]=ambientBrightness;
		  params[8]=lightDirection.x;
		  params[9]=lightDirection.y;
		  params[10]=lightDirection.z;
	  }
	  // Copy to tmpparams
	  for(int i=0;i<11+shpCount;i++)
		  tmpparams[i]=params[i];
	  for(int i=0;i<colCount;i++)
		  tmpparams[i+11+shpCount]=params[i+11+shapeComponents.length];
	  return tmpparams;
  }
  
  /**
   * Set the model parameters, including shape.
   *
   * @param params Parameters to set.
   * @param shpCount Number of shape components used
   * @param colCount Number of colour components used
   */
  public void setParameters(double[] params, int shpCount, int colCount)
  throws InterruptedException
  {
	  // Basic parameters
	  scale=(float)params[0];
	  translation.x=params[1];
	  translation.y=params[2];
	  translation.z=params[3];
	  rotation.x=params[4];
	  rotation.y=params[5];
	  rotation.z=params[6];
	  ambientBrightness=(float)params[7];
	  lightDirection.x=(float)params[8];
	  lightDirection.y=(float)params[9];
	  lightDirection.z=(float)params[10];
	  // Shape
	  double shapeParams[]=new double[shapeComponents.length];
	  for(int i=0;i<shpCount;i++)
		  shapeParams[i]=params[i+11];
	  setShapeWeights(shapeParams);
	  // Colour
	  float colourWeights[]=new float[colourComponents.getCount()];
	  for(int i=0;i<colCount;i++)
		  colourWeights[i]=(float)params[i+11+shpCount];
	  setColourWeights(colourWeights);
	  // Store parameters
	  this.params=new double[11+shapeComponents.length+colourComponents.getCount()];
	  for(int i=0;i<11+shpCount;i++)
		  this.params[i]=params[i];
	  for(int i=0;i<colCount;i++)
		  this.params[i+11+shapeComponents.length]=params[i+11+shpCount];
  }
  
  /**
   * Increments one of the model parameters by small amount.
   *
   * @param params Current parameter set, value will be changed by method
   * @param compIndex Parameter index
   * @param shift Shift of parameter value
   * @param shpCount Number of shape components used
   * @param colCount Number of colour components used
   */
  public void incrementParameter(double[] params, int compIndex, double shift,
		  int shpCount, int colCount)
  throws InterruptedException
  {
	  if(params==null || compIndex>params.length)
		  return;
	  // Alter shape parameter if needed
	  if(compIndex<11+shpCount)
		  params[compIndex]+=shift;
	  // Set parameter
	  if(compIndex==0)
		  scale=(float)params[0];
	  else if(compIndex==1)
		  translation.x=params[1];
	  else if(compIndex==2)
		  translation.y=params[2];
	  else if(compIndex==3)
		  translation.z=params[3];
	  else if(compIndex==4)
		  rotation.x=params[4];
	  else if(compIndex==5)
		  rotation.y=params[5];
	  else if(compIndex==6)
		  rotation.z=params[6];
	  else if(compIndex==7)
		  ambientBrightness=(float)params[7];
	  else if(compIndex==8)
		  lightDirection.x=(float)params[8];
	  else if(compIndex==9)
		  lightDirection.y=(float)params[9];
	  else if(compIndex==10)
		  lightDirection.z=(float)params[10];
	  else if(compIndex>=11 && compIndex<shpCount+11)
	  {
		  // Shape parameter
		  double shapeParams[]=new double[shapeComponents.length];
		  for(int i=0;i<shpCount;i++)
			  shapeParams[i]=params[i+11];
		  setShapeWeights(shapeParams);
	  }
	  else if(compIndex>=11+shpCount)
	  {
		  // Colour
		  int colCompIndex=compIndex-(11+shpCount);
		  // The cache is keyed only by component and sign of shift. The first shift of each sign
		  // fixes the image reused by later calls for that component. The image is the colour
		  // average plus this one component, so other colour weights are not shown. comps must
		  // already exist, which setColourWeights ensures.
		  if(colCompApps==null)
			  // Create array of appearances, keeping one seperate for positive and negative differences
			  colCompApps=new Appearance[colourComponents.getCount()*2];
	  	  // Get index for correct appearance and check it's been set up
		  int appIndex=colCompIndex;
		  if(shift<0.0)
			  appIndex+=colourComponents.getCount();
		  if(colCompApps[appIndex]==null)
		  {
			  // Component for colour
			  FloatImage[] colComp=colourComponents.getComponent(colCompIndex);
			  // Setup initial component image
			  FloatImage[] colAv=colourComponents.getAverage();
			  float maxWeights[]=colourComponents.getMaxWeights(0,256);
			  // Scale shift with colour range
			  float dshift=(float)(shift*maxWeights[colCompIndex]);
			  for(int k=0;k<3;k++)
			  {
				  comps[k]=colAv[k].copy();
			      // Add colour component
				  comps[k].add(colComp[k],dshift);
			  }
			  // Set appearance to image at reduced shift
	    	  colCompApps[appIndex]=ObjectGeometry.getAppearance(comps[0],comps[1],comps[2]);
		  }
		  morph.setAppearance(colCompApps[appIndex]);
	  }
  }
  
  /**
   * Adds a background image to a rendered image where the rendered pixel is black.
   * Nothing is done unless the two images are the same size.
   */
  public static void addBackground(BufferedImage rendered, BufferedImage background)
  {
	  if(rendered.getWidth()!=background.getWidth() ||
			  rendered.getHeight()!=background.getHeight())
		  return;
	  for(int y=0;y<rendered.getHeight();y++)
		  for(int x=0;x<rendered.getWidth();x++)
		  {
			  Color rend=new Color(rendered.getRGB(x,y));
			  Color back=new Color(background.getRGB(x,y));
			  // Copy background pixel if rendered pixel black
			  if(rend.equals(Color.black))
				  rendered.setRGB(x,y,back.getRGB());
		  }
  }
  /**
   * Get a brightened version of a BufferedImage.
   */
  public static BufferedImage getBrightenedVersion(BufferedImage bimg, int shift)
  {
	  BufferedImage bright=new BufferedImage(bimg.getWidth(),bimg.getHeight(),
			  BufferedImage.TYPE_INT_RGB);
	  for(int y=0;y<bimg.getHeight();y++)
		  for(int x=0;x<bimg.getWidth();x++)
		  {
			  Color c=new Color(bimg.getRGB(x,y));
			  int r=c.getRed()+shift;
			  int g=c.getGreen()+shift;
			  int b=c.getBlue()+shift;
			  // stay inside limits
			  r=r>255 ? 255 : (r<0 ? 0 : r);
			  g=g>255 ? 255 : (g<0 ? 0 : g);
			  b=b>255 ? 255 : (b<0 ? 0 : b);
			  bright.setRGB(x,y,new Color(r,g,b).getRGB());
		  }
	  return bright;
  }

  /**
   * Renders the current view of the object at the scale and to the size set
   * by setUpOffscreen or resizeOffscreen method.
   *
   * @return BufferedImage containing rendering
   */
  public BufferedImage render()
  {
	  // Set location of scene
	  setPosition(scale,translation,rotation);
	  // Set lighting levels
	  setLights();
	  // Render
	  canv.renderOffScreenBuffer();
	  // Wait for rendering
	  canv.waitForOffScreenRendering();
	  // Grab image
	  ImageComponent2D ic = canv.getOffScreenBuffer();
	  BufferedImage bimg=ic.getImage();
	  // Copy offscreen buffer onto new image, so buffer can be reused
	  BufferedImage img =
		  new BufferedImage(bimg.getWidth(), bimg.getHeight(),
				  bimg.getType());
	  // The copy is needed because the offscreen buffer is reused and would be overwritten by the
	  // next render.
	  img.setData(bimg.getData());
	  if(background!=null)
	  {
		  addBackground(img,background);
	  }
	  return img;
  }
  
  /**
   * Set the colour weights, includes scaling.
   *
   * @param weights Weights to set
   */
  public void setColourWeights(float[] weights)
  throws InterruptedException
  {
	  // Reconstruct colour, update image comps
	  comps=colourComponents.reconstructMaxWeights(weights);
	  // Set texture of object
	  Appearance app=ObjectGeometry.getAppearance(comps[0],comps[1],comps[2]);
	  morph.setAppearance(app);
  }
  
  /**
   * Set the shape weights.
   *
   * @param weights Weights to set
   */
  public void setShapeWeights(double[] weights)
  {
	  double[] newWeights=new double[weights.length+1];
	  double sum=0;
	  for(int i=0;i<weights.length;i++)
	  {
		  newWeights[i+1]=weights[i];
		  sum+=weights[i];
	  }
	  // Morph expects its weights to sum to one, so the base weight takes up the rest. Each
	  // component geometry is the average plus that component at weight 1. The blend (1-sum)*avg +
	  // sum(w_i*(avg+c_i)) therefore equals avg + sum(w_i*c_i). For example, weights {0.3,-0.1}
	  // give a base weight of 0.8 and the shape avg + 0.3*c0 - 0.1*c1.
	  newWeights[0]=1-sum;
	  morph.setWeights(newWeights);
  }
  
  /**
   * Recursive multi-scale fitting to target image. Allow resizing of offscreen buffer.
   */
  public double multiScaleFitToImage(BufferedImage subjectImg, BufferedImage background,
		  int shpCount, int colCount, double step, double lambda)
  throws InterruptedException
  {
	  // Setup smaller image
	  if(subjectImg.getWidth()>50 && subjectImg.getHeight()>50)
	  {
		  // The image is halved until a side is 50 or less, with half the components and twice the
		  // step size at each level. A 400x300 image is fitted at 50x37, 100x75, 200x150 and then
		  // 400x300, with 2, 5, 10 and then 20 components when starting from 20. The lambda found
		  // at a coarser level seeds the next. The fitted parameters carry over through params.
		  BufferedImage smallBackground=
			  ObjectGeometry.ImageToBufferedImage(
					  background.getScaledInstance(background.getWidth()/2,background.getHeight()/2,
					  Image.SCALE_SMOOTH),null);
		  BufferedImage smallSubjectImg=
		  ObjectGeometry.ImageToBufferedImage(
				  subjectImg.getScaledInstance(subjectImg.getWidth()/2,subjectImg.getHeight()/2,
				  Image.SCALE_SMOOTH),null);
		  // Fit to small image
		  lambda=multiScaleFitToImage(smallSubjectImg,smallBackground,
				  shpCount/2,colCount/2,step*2,lambda);
	  }
	  // Resize offscreen
	  resizeOffscreen(subjectImg.getWidth(),subjectImg.getHeight(),
			  1,background);
	  // Now fit to normal size image
	  lambda=fitToImage(subjectImg,shpCount,colCount,step,lambda);
	  return lambda;
  }
  
  /**
   * Fitting to target image using Levenberg-Marquardt method.
   *
   * @param subjectImg Image to fit to
   * @param shpCount Number of shape components to use
   * @param colCount Number of colour components to use
   * @param step Initial step size alteration, used for multiscale fitting
   * @param lambda Initial lambda for Levenberg Marquardt
   * @return final lambda
   */
  public double fitToImage(BufferedImage subjectImg,
		  int shpCount, int colCount, double step, double lambda)
  throws InterruptedException
  {
	  // Get all parameters, these will be the ones changed here.
	  double[] allParams=getParameters(shpCount,colCount);
	  
	  // Now setup parameter step sizes
	  double[] delta=new double[allParams.length];
	  // Step sizes: scale 1%; translation 1% of the mean radius in rendered units; rotation one
	  // degree; lights 0.05; shape 0.1; colour 0.5. All are multiplied by step, which doubles at
	  // each coarser level.
	  delta[0]=scale*0.01;
	  delta[3]=delta[2]=delta[1]=0.01*getMeanRadius(getCentre())*scale;
	  delta[6]=delta[5]=delta[4]=Math.PI/180;
	  delta[10]=delta[9]=delta[8]=delta[7]=0.05;
	  for(int i=11;i<11+shpCount;i++)
		  delta[i]=0.1;
	  for(int i=11+shpCount;i<allParams.length;i++)
		  delta[i]=0.5;
	  // Apply step size adjust
	  for(int i=0;i<delta.length;i++)
		  delta[i]*=step;
	  colCompApps=null;

	  // Setup structures for keeping track of images
      FloatImage[] diffImg=new FloatImage[allParams.length*3];
      FloatImage[] current=new FloatImage[3];
      current[0]=new FloatImage();
      current[1]=new FloatImage();
      current[2]=new FloatImage();
      FloatImage[] negImg=new FloatImage[3];
      negImg[0]=new FloatImage();
      negImg[1]=new FloatImage();
      negImg[2]=new FloatImage();
      for(int i=0;i<diffImg.length;i++)
    	  diffImg[i]=new FloatImage();
      
      FloatImage[] subject=new FloatImage[3];
      subject[0]=new FloatImage();
      subject[1]=new FloatImage();
      subject[2]=new FloatImage();
      // Target image
	  FloatImage.convertImage(subjectImg,subject[0],subject[1],subject[2]);
      // Set initial location of face model
	  setParameters(allParams,shpCount,colCount);
	  // Render
      BufferedImage currentImg=render();
      // Calculate error and difference images
      try
      {
    	  FileOutputStream out = new FileOutputStream("test_pre"+step+".jpg");
    	  ImageToJpeg.writeJpeg(currentImg,out,currentImg.getWidth(),currentImg.getHeight());
      }catch(Exception e){System.out.println(e);}
      FloatImage.convertImage(currentImg,current[0],current[1],current[2]);
      float error=0;
      for(int l=0;l<3;l++)
      {
          // Calculate difference
          current[l].subtract(subject[l]);
          // Update error
          error+=current[l].dotProduct(current[l]);
      }
      // Also keep track of the dot product matrix
      BigMat D1=new BigMat(allParams.length,allParams.length);
      // Levenberg-Marquardt with residual r = render - subject. Columns of J are the
      // central-difference images, grad = J^T r, and U = J^T J. The step solves (U with its
      // diagonal scaled by 1+lambda)*update = grad, and the parameters then drop by update.
      BigMat U=new BigMat(allParams.length,allParams.length);// Dot product matrix + lambda
      // Gradient
      double[] grad=new double[allParams.length];
      boolean changed=true;
      boolean converged=false;
      int i=0;
      // Write parameters to file
      FileWriter pout=null;
      try
      {
          pout=new FileWriter("parameters.txt");
      }catch(IOException e){System.out.println(e);}
      // At most 50 LM iterations. Each accepted step divides lambda by 10, and each rejection
      // multiplies it by 10.
      for(;!converged && i<50;i++)
      {
    	  if(changed)
    	  {
    		  // Write parameters to file (for debugging)
    		  if(pout!=null)
    		  try
    		  {
    			  for(int j=0;j<allParams.length;j++)
    			  {pout.write(""+allParams[j]+", ");
    			  }
    			  pout.write("\n");
    		  }catch(IOException e){System.out.println(e);}
    		  long starttime=System.currentTimeMillis();
        	  for(int j=0;j<allParams.length;j++)
        	  {
        		  // Image with change
        		  incrementParameter(allParams,j,delta[j],shpCount,colCount);
        		  BufferedImage shiftImage=render();
        		  // Copy image floats into diffImg
        		  FloatImage.convertImage(shiftImage,diffImg[j*3],diffImg[j*3+1],diffImg[j*3+2]);
        		  // Image with negative change, for central difference
        		  if(j<11+shpCount)
        			  incrementParameter(allParams,j,-2*delta[j],shpCount,colCount);
        		  else
        			  incrementParameter(allParams,j,-1*delta[j],shpCount,colCount);
            	  BufferedImage shiftNegImage=render();
            	  FloatImage.convertImage(shiftNegImage,negImg[0],negImg[1],negImg[2]);
        		  // Subtract shiftImg and negImg
        		  for(int l=0;l<3;l++)
        		  {
        			  // center half way between points delta[j] in each direction, and
        			  // divide by spacing
        			  diffImg[j*3+l].subtract(negImg[l]);
        			  diffImg[j*3+l].scale(1.0f/(float)(2*delta[j]));
        		  }
        		  // Reset parameter
        		  if(j<11+shpCount)
        			  incrementParameter(allParams,j,delta[j],shpCount,colCount);
        	  }
    		  long endtime=System.currentTimeMillis();
    		  float time=((float)(endtime-starttime))/1000.0f;
    		  System.out.println("Derivative image calculation "+time);
    		  // Now calculate gradient and dot products
    		  // Re-initialise U
    		  U=new BigMat(allParams.length,allParams.length);
    		  try
        	  {
    		  // The residual is shifted by 128 so that negative differences remain visible in the
    		  // written image.
    		  FloatImage shiftR=current[0].shift(128,1);
    		  FloatImage shiftG=current[1].shift(128,1);
    		  FloatImage shiftB=current[2].shift(128,1);

    		  Image dimg=FloatImage.convertToImage(shiftR,shiftG,shiftB);
    		  FileOutputStream out = new FileOutputStream("error_"+step+"_"+i+".jpg");
    		  ImageToJpeg.writeJpeg(dimg,out,currentImg.getWidth(),currentImg.getHeight());
        	  }catch(Exception e){System.out.println(e);}
    		  starttime=System.currentTimeMillis();
    		  for(int j=0;j<allParams.length;j++)
    		  {
    			  double dp=0;
    			  // Gradient, keep a copy of it
    			  for(int l=0;l<3;l++)
    				  dp+=(double)diffImg[j*3+l].dotProduct(current[l]);
    			  grad[j]=dp;
    			  for(int k=j;k<allParams.length;k++)
    			  {
    				  dp=0;
    				  for(int l=0;l<3;l++)
    				    dp+=(double)diffImg[j*3+l].dotProduct(diffImg[k*3+l]);
    				  U.put(j,k,dp);
    				  U.put(k,j,dp);
    			  }
    		  }
        	  endtime=System.currentTimeMillis();
    		  time=((float)(endtime-starttime))/1000.0f;
    		  System.out.println("Dot product calculation "+time);
        	  // Keep this dot product matrix as D1 for next time around
    		  // but don't keep lambda modification
    		  D1.copy(U);
    	  }else
    	  {
    		  // Dot product matrix not changed, restore it from D1
    		  U.copy(D1);
    	  }
	      // Only update lambda after looking at new values
		  for(int l=0;l<allParams.length;l++)
	    	  U.put(l,l,U.get(l,l)*(1+lambda));
    	  // Singular value decomposition so that we can solve with U
    	  BigMat V=new BigMat(allParams.length,allParams.length);
    	  double[] w=new double[allParams.length];
    	  U.svdcmp(V,w);
          double[] updates=new double[allParams.length];
          // Solution for changes to parameters
    	  U.svbksb(w,V,grad,updates,1.0E-4);
          // Alter parameters
          for(int j=0;j<allParams.length;j++)
          {
        	  allParams[j]-=updates[j];
          }
          // Set optimised location of face model
          setParameters(allParams,shpCount,colCount);
          // Render
          BufferedImage newImg=render();
          try
          {
        	  FileOutputStream out = new FileOutputStream("test_"+step+"_"+i+".jpg");
        	  ImageToJpeg.writeJpeg(newImg,out,newImg.getWidth(),newImg.getHeight());
          }catch(Exception e){System.out.println(e);}
          // Is the new set of parameters rubbish?
          FloatImage[] newCurrent=new FloatImage[3];
          for(int l=0;l<3;l++)
        	  newCurrent[l]=new FloatImage();
    	  FloatImage.convertImage(newImg,newCurrent[0],newCurrent[1],newCurrent[2]);
          for(int l=0;l<3;l++)
          {
              // Calculate difference between new image and target
        	  newCurrent[l].subtract(subject[l]);
          }
          float newError=0;
          for(int l=0;l<3;l++)
          {
        	  // Update error
        	  newError+=newCurrent[l].dotProduct(newCurrent[l]);
          }
          // If the error is in fact reduced set new current image and proceed
          // with another LM step.  Otherwise reject step, increase lambda and
          // recalculate this LM step with same image.
          if(newError<=error)
          {
        	  // A decrease smaller than one unit per pixel counts as converged. For a 100x100
        	  // image that threshold is 10000, summed over all three channels.
        	  if(error-newError<newCurrent[0].getWidth()*newCurrent[0].getHeight())
        		  // Most likely insignificant change in "less important" parameters
        		  converged=true;
        	  else
        		  lambda/=10;
        	  // Discard oldest image
              for(int l=0;l<3;l++)
            	  current[l]=newCurrent[l];
	          error=newError;
	          currentImg=newImg;
              changed=true;
          }
          else
          {
        	  // The update is undone so the next pass solves again from the same point.
        	  // changed=false reuses D1 and grad instead of re-rendering.
        	  lambda*=10;
        	  // Return to old parameters so that the step can be recalculated with new lambda
              for(int j=0;j<allParams.length;j++)
                  allParams[j]+=updates[j];
	          System.out.println("Rejected step "+i+", lambda = "+lambda);
	          changed=false;
	      }
	  }
	  if(pout!=null)
	  try
      {
    	  pout.flush();
          pout.close();
      }catch(IOException e){System.out.println(e);}
      return lambda;
  }
  
  public ObjectGeometry autoAdaptShape(ObjectGeometry target, ObjectGeometry initial, boolean split)
  throws RuntimeException
  {
	  if(initial.getVertices().size()!=getVertices().size())
		  throw new RuntimeException("Error in MorphableModel.autoAdaptShape, initialisation must have same vertex count as model.");
	  // Adapt shape
	  ObjectGeometry obj=new ObjectGeometry();
	  obj.copy(initial);
	  // Six rounds, with ICP levels 1 to 6; the cap of 8 is only reached in the final fit. Each
	  // round warps to the target, projects onto the model and reconstructs to keep the shape in
	  // model space, then undoes the rigid body motion.
	  for(int i=0;i<6;i++)
	  {
		  int levels=i+1;
		  levels=levels>8 ? 8 : levels;
		  obj.warpICP3DtraceTriangles(target,split,levels,0.5f,0.5f);
		  // Perform rigid body normalisation
		  Matrix4d m=obj.getRigidBodyMatrix(this);
		  obj.transform(m);
		  // Analyse and reconstruct
		  double[] comps=analyse(obj,true);
		  obj=reconstruct(comps);
		  // Invert pre rigid body motion (scale, rotation)
		  m.invert();
		  obj.transform(m);
	  }
	  // Final fitting
	  obj.warpICP3DtraceTriangles(target,split,8,0.5f,0.5f);
	  return obj;
  }

  /**
   * Fits the model to the image named by the first argument and writes the
   * initial and resulting renderings.
   */
  public static void main(String args[])
  throws IOException
  {
	  if(args.length<1)
	  {
		  System.out.println("Image file name required - quitting");
		  System.exit(0);
	  }
	  MorphableModel mm=new MorphableModel();
	  BufferedImage initial;
	  try
	  {
		  ImageIcon ii=new ImageIcon(args[0]);
		  BufferedImage testImg=ObjectGeometry.ImageToBufferedImage(ii.getImage(),ii.getImageObserver());
		  // Load an image for the background
		  BufferedImage background=getBrightenedVersion(testImg,30);
		  int shapeCount=20;
		  int colCount=20;
		  mm.readShapeComponents("PC3D/all.pc3d",shapeCount);
		  mm.readColourComponents("PCI2/all.pci",colCount);
		  mm.setUpOffscreen(testImg.getWidth(),testImg.getHeight(),1,background);
		  mm.initialisePosition();
		  mm.redisplay();
		  mm.translation.z-=1.0*mm.getMeanRadius(mm.getCentre())*mm.scale;
		  mm.translation.y+=0.0*mm.getMeanRadius(mm.getCentre())*mm.scale;
		  mm.translation.x=0.0*mm.getMeanRadius(mm.getCentre())*mm.scale;
		  mm.scale=(float)(mm.scale*1.0);
		  mm.rotation.x=Math.PI*5/18;
		  mm.rotation.y=0;
		  mm.rotation.z=-Math.PI/18;
		  // 51 values = 11 pose and light parameters + 20 shape + 20 colour, matching shapeCount
		  // and colCount.
		  double[] parameters={0.0121524231508374,0.550000011824305,-0.0500000010749368,-0.500000010749368,0.610865238198015,0.610865238198015,-0.349065850398866,0.5,0,0,-0.5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		  mm.setParameters(parameters,shapeCount,colCount);
		  // Starting image
		  initial=mm.render();
		  mm.multiScaleFitToImage(testImg,background,shapeCount,colCount,1,0.001);
	  }catch(InterruptedException e){e.printStackTrace();return;}
	  BufferedImage result=mm.render();
	  // Write result image
	  try
	  {
    	  FileOutputStream out = new FileOutputStream("initial.jpg");
    	  ImageToJpeg.writeJpeg(initial,out,initial.getWidth(),initial.getHeight());
      }catch(Exception e){System.out.println(e);}
	  try
      {
    	  FileOutputStream out = new FileOutputStream("result.jpg");
    	  ImageToJpeg.writeJpeg(result,out,result.getWidth(),result.getHeight());
      }catch(Exception e){System.out.println(e);}
	  mm.stopRendering();
	  System.exit(0);
  }

}
