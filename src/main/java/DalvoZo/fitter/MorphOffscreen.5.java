package DalvoZo.fitter;
import Facemorph.Filter;
import Facemorph.FloatImage;
import Facemorph.Pyramid;
import Facemorph.Transformer;

import DalvoZo.MorphableModel;
import DalvoZo.Template3D;
import DalvoZo.math.Quaternion;
import DalvoZo.math.Triangle;
import DalvoZo.math.Triangle3D;
import DalvoZo.math.Vector3D;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.FileWriter;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Vector;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLPbuffer;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class MorphOffscreen extends Frame
    implements WindowListener,
               GLEventListener,
               MouseListener,
               MouseMotionListener,
               MouseWheelListener,
               ActionListener,
               ObjectDrawer
{
    GLCanvas canvas;
    GLPbuffer offscreenColour;
    GLPbuffer offscreenRenderer;
    GLPbuffer inverseRenderer;
    GLAutoDrawable drawable; // either a buffer or the canvas.
    MorphableModel morph;
    int targetTexID;

    int shapeCount;
    int colCount;
    int baseCount = 23;

    Vector3D     translation = new Vector3D();
    Vector3D     rotation = new Vector3D();
    Quaternion   view_quat = new Quaternion();
    float        scale = 1.0f;
    float diffuseR = 0.7f;
    float diffuseG = 0.7f;
    float diffuseB = 0.7f;
    float ambientBrightnessR = 0.3f;
    float ambientBrightnessG = 0.3f;
    float ambientBrightnessB = 0.3f;
    float xscale = 1.0f;
    float yscale = 1.0f;
    float contrast = 1.0f;
    float[] shapeWeights;
    float[] colourWeights;
    boolean fitting = false;
    boolean offscreen = false;
    boolean reshapeComplete = false;
    int borderwidth; 	  // Width of window border, for setting frame size
    int borderheight;
    Vector3D lightDirection = new Vector3D();
    float[] gain = {1.0f, 1.0f, 1.0f};
    float[] offset = {0.0f, 0.0f, 0.0f};
    OffscreenListener offscreenColourListener;
    Vector3f[] newCoords;
    BufferedImage background;
    BufferedImage grabImg;
    BufferedImage resizedBackground;
    boolean grabbing = false;
    boolean grabfloat = false;
    boolean grabtexture = false;
    boolean grabstencil = false;
    FloatImage[] grabtarget;
    FloatImage[] backgroundtarget;
    MorphOffscreenRenderListener renderListener;
    ArrayList[] shifts;
    FloatImage stenciltarget;
    Template3D t3d = null; // Temporary template variable used while template fitting
    BufferedImage newTex;

    /**
     * Adds the weighted shape shifts to the active template points. shifts must hold one more list
     * than there are weights, or nothing changes and false is returned.
     */
    public static boolean addTemplateShifts(Template3D t3d, ArrayList[] shifts, float[] weights)
    {
	if(weights.length+1 != shifts.length)
	    {
		return false;
	    }
	int k=0;
	for(int i=0; i<t3d.getCount(); i++)
            {
		// Only points flagged true in shifts[0] have entries in the shift lists, so k counts
		// flagged points while i walks every template point.
		if(t3d.getActive(i) && ((Boolean) shifts[0].get(i)).booleanValue())
		    {
			Point3d p=t3d.getPoint(i);
			for(int j=0; j<weights.length; j++)
			    {
				Point3d q=(Point3d) shifts[j+1].get(k);
				p.x+=weights[j]*q.x;
				p.y+=weights[j]*q.y;
				p.z+=weights[j]*q.z;
			    }
			k++;
		    }
            }
	return true;
    }

    /**
     * Writes the point count and one flag per point from shifts[0], then each component's shift
     * list in order. Errors are only printed, so a failed write leaves a partial or missing file
     * without telling the caller.
     */
    public static void writeTemplateComponents(String filename, ArrayList[] shifts)
    {
	try
	    {
		FileWriter fw=new FileWriter(filename);
		ArrayList active=shifts[0];
		fw.write("//Point count\n"+active.size()+"\n");
		fw.write("//Active flags\n");
		for(int i=0; i<active.size(); i++)
		    {
			Boolean bval=(Boolean) active.get(i);
			if(bval.booleanValue())
			    fw.write("true\n");
			else
			    fw.write("false\n");
		    }
		for(int i=1; i<shifts.length; i++)
		    {
			fw.write("//Shifts "+i+"\n");
			for(int j=0; j<shifts[i].size(); j++)
			    {
				Point3d p=(Point3d) shifts[i].get(j);
				fw.write(""+p+"\n");
			    }
		    }
		fw.flush();
		fw.close();
	    }
	catch(Exception e)
	    {
		System.out.println(e);
	    }
    }

    // Entry 0 holds a flag per template point; entry j+1 holds the shift of each usable point for shape component j
    public ArrayList[] getTemplateComponents(Template3D t3d)
    {
	ArrayList t3dcoords=t3d.getCoords();
	ArrayList<Boolean> active=t3d.getActiveFlags();
	Vector tri3D=morph.getTriangles3D();
	ArrayList[] shifts=new ArrayList[shapeCount+1];
        shifts[0]=new ArrayList();
	for(int i=0; i<shapeCount; i++)
	    shifts[i+1]=new ArrayList();
	for(int i=0; i<t3dcoords.size(); i++)
	    {
		if(active.get(i).booleanValue()==false)
		    {
			shifts[0].add(new Boolean(false));
		    }
		else
		    {
			Point3d p=(Point3d) t3dcoords.get(i);
			// A result of -1 means the point lies outside the model mesh.
			int tindex=MorphableModel.getTriangleContaining(tri3D, p);
			if(tindex==-1)
			    shifts[0].add(new Boolean(false));
			else
			    {
				shifts[0].add(new Boolean(true));
				Triangle3D tri=(Triangle3D) tri3D.get(tindex);
				// The texture coordinate of the point within its 3D triangle is reused below to
				// place the point inside the same triangle built from each component's vertex
				// offsets.
				TexCoord2f tc=tri.getTexCoord(p);
				Vector triangles=morph.getTriangles();
				for(int j=0; j<shapeCount; j++)
				    {
					Point3d[] pts=new Point3d[3];
					pts[0]=new Point3d(morph.getVertexComponent(j, ((Triangle) triangles.get(tindex)).vertices[0]));
					pts[1]=new Point3d(morph.getVertexComponent(j, ((Triangle) triangles.get(tindex)).vertices[1]));
					pts[2]=new Point3d(morph.getVertexComponent(j, ((Triangle) triangles.get(tindex)).vertices[2]));
					Triangle3D t=new Triangle3D(tri.getTexCoords(), pts, null);
					Point3d shiftP=t.getPoint(tc);
					shifts[j+1].add(shiftP);
				    }
			    }
		    }
	    }	
	return shifts;
    }

    @Override
    public void recalculate()
    {
	// Each vertex becomes the mean vertex plus the weighted sum of the shape components. newCoords
	// must not be longer than the model's vertex list.
	Vector coords=morph.getVertices();
	for(int i=0; i<newCoords.length; i++)
	    {
		Point3f p=(Point3f) coords.get(i);
		newCoords[i].x=p.x;
		newCoords[i].y=p.y;
		newCoords[i].z=p.z;
		for(int j=0; j<shapeCount; j++)
		    {
			Vector3f v=morph.getVertexComponent(j, i);
			newCoords[i].x+=shapeWeights[j]*v.x;
			newCoords[i].y+=shapeWeights[j]*v.y;
			newCoords[i].z+=shapeWeights[j]*v.z;
		    }
	    }
    }

    public BufferedImage grab(GL gl)
    {
	float[] pix=new float[background.getWidth()*background.getHeight()*3];
	gl.glReadPixels(0, 0, background.getWidth(), background.getHeight(),  GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(pix));
	BufferedImage bimg=new BufferedImage(background.getWidth(), background.getHeight(), BufferedImage.TYPE_INT_RGB);
	// glReadPixels returns rows bottom-up, so row j is written to row height-1-j to give a
	// top-down image. Channels are scaled by 256, so 0.5 becomes 128.
	for(int i=0; i<background.getWidth(); i++)
	    for(int j=0; j<background.getHeight(); j++)
		{
		    int r=(int) (256*pix[(i+j*background.getWidth())*3]);
		    int g=(int) (256*pix[(i+j*background.getWidth())*3+1]);
		    int b=(int) (256*pix[(i+j*background.getWidth())*3+2]);
		    bimg.setRGB(i,background.getHeight()-1-j,(new Color(r, g, b)).getRGB());
		}
	return bimg;
    }

    /**
     * Uses the canvas size rather than the background size, so each result image must be at least
     * as large as the canvas.
     */
    public void grab(GL gl, FloatImage[] result)
    {
	int w=canvas.getWidth();
	int h=canvas.getHeight();
	float[] pix=new float[w*h*3];
	gl.glReadPixels(0, 0, w, h,  GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(pix));
	for(int i=0; i<w; i++)
	    for(int j=0; j<h; j++)
		{
		    int J=h-1-j;
		    result[0].set(i, J, 256*pix[(i+j*w)*3]);
		    result[1].set(i, J, 256*pix[(i+j*w)*3+1]);
		    result[2].set(i, J, 256*pix[(i+j*w)*3+2]);
		}
    }

    public void grab(GL gl, FloatImage[] result, FloatImage stencil)
    {
	int w=canvas.getWidth();
	int h=canvas.getHeight();
	float[] pix=new float[w*h*4];
	gl.glReadPixels(0, 0, w, h,  GL.GL_RGBA, GL.GL_FLOAT, FloatBuffer.wrap(pix));
	for(int i=0; i<w; i++)
	    for(int j=0; j<h; j++)
		{
		    int J=h-1-j;
		    result[0].set(i, J, 256*pix[(i+j*w)*4]);
		    result[1].set(i, J, 256*pix[(i+j*w)*4+1]);
		    result[2].set(i, J, 256*pix[(i+j*w)*4+2]);
		    // Alpha goes into the stencil unscaled in the 0 to 1 range, while the colour channels
		    // are scaled by 256.
		    stencil.set(i, J, pix[(i+j*w)*4+3]);
		}
    }
    

    public void render(FloatImage[] result)
    {
	grabfloat=true;
	grabtarget=result;
	offscreenRenderer.display();
    }
    
    public void renderInverse(FloatImage[] result)
    {
	grabfloat=true;
	grabtarget=result;
	inverseRenderer.display();
    }
    
    public void render(FloatImage[] result, FloatImage stencil, FloatImage[] bckgrd)
    {
	grabstencil=true;
	grabtarget=result;
	stenciltarget=stencil;
	backgroundtarget=bckgrd;
	offscreenRenderer.display();
    }
    
    public void render(int texID)
    {
	targetTexID=texID;
	grabtexture=true;
	renderListener.setComplete(false);
	offscreenRenderer.display();
    }
    
    /**
     * Returns grabImg as it stands after the display call, so the result is only fresh if that
     * pass fills it.
     */
    public BufferedImage render()
    {
	grabbing=true;
	offscreenRenderer.display();
	return grabImg;
    }

    /**
     * Applies the magnitude pyramid to a copy of the current texture pyramid and collapses it to
     * an image. It then renders with that texture, grabs the render and rebuilds a pyramid with
     * magPyr.levels levels, so the returned magnitudes line up level for level with magPyr.
     */
    public Pyramid render(Pyramid magPyr, Pyramid curTexPyr, FloatImage U, FloatImage V)
    {
	//Set up
	float[] hvals={0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f};
	Filter H1=new Filter(2, hvals);
	float[] gvals={0.0625f, -0.25f, 0.375f, -0.25f, 0.0625f};
	Filter G=new Filter(2, gvals);
	float[] l1vals={0.0625f, 0.5f, 1.375f, 0.5f, 0.0625f};
	Filter L1=new Filter(2, l1vals);
	float[] l2vals={0.0625f, 0.5f, 1.6875f, 3.0f, 1.6875f, 0.5f, 0.0625f};
	Filter L2=new Filter(3, l2vals);
	float[] k1vals={-0.0078125f, -0.03125f, 0.03125f, 0.28125f, 1.453125f, 0.28125f, 0.03125f, -0.03125f, -0.0078125f};
	Filter K1=new Filter(4, k1vals);
	float[] k2vals={-0.0078125f, -0.03125f, -0.0078125f, 0.125f, 0.265625f, 1.3125f, 0.265625f, 0.125f, -0.0078125f, -0.03125f, -0.0078125f};
	Filter K2=new Filter(5, k2vals);
	float[] h2vals={-0.125f, -0.125f, 0.625f, 1.25f, 0.625f, -0.125f, -0.125f};
	Filter H2=new Filter(3, h2vals);
	Pyramid newTexPyr=new Pyramid();
	newTexPyr.copy(curTexPyr);
	newTexPyr.adaptAverage(magPyr, false);
	newTexPyr.collapse_pyramid(H2, L1, K1, L2, K2, -1);
	
	BufferedImage tex=Transformer.ImageToBufferedImage(FloatImage.convertToImageYUV(newTexPyr.smooth, U, V), null);
	setTexture(tex);
	grabbing=true;
	drawable.display();

	// Convert back to pyramid
	FloatImage Ur=new FloatImage();
	FloatImage Vr=new FloatImage();
	FloatImage Yr=new FloatImage();
	FloatImage.convertImageYUV(grabImg, Yr, Ur, Vr, null);
	//Now build a pyramid from this grab 
	newTexPyr.setImage(Yr);
	newTexPyr.build_pyramid(H1, G, magPyr.levels);
	Pyramid newMagPyr=new Pyramid();
	newMagPyr.add_to_variance(newTexPyr, 0);
	newMagPyr.convolve(H1);
	return newMagPyr;
    }
    
    public double[] getLightingParameters()
    {
	double[] params=new double[9];
	params[0]=(double) ambientBrightnessR;
	params[1]=(double) ambientBrightnessG;
	params[2]=(double) ambientBrightnessB;
	params[3]=(double) lightDirection.x;
	params[4]=(double) lightDirection.y;
	params[5]=(double) lightDirection.z;
	params[6]=(double) diffuseR;
	params[7]=(double) diffuseG;
	params[8]=(double) diffuseB;
	return params;
    }

    /**
     * Layout: 0 scale, 1 to 3 translation, 4 to 6 rotation, 7 to 15 lighting in the order of
     * getLightingParameters. Slots 16 up to baseCount stay zero. Shape weights start at baseCount
     * and colour weights follow them.
     */
    public double[] getParameters(int sCount, int cCount)
    {
	double[] params=new double[baseCount+sCount+cCount];
	params[0]=(double) scale;
	params[1]=(double) translation.x;
	params[2]=(double) translation.y;
	params[3]=(double) translation.z;
	double[] rot=(double[]) view_quat.getAngleAxis();
	// The rotation is stored as angle times axis, which also overwrites the rotation fields. For
	// angle 0.5 about axis (0,1,0), this gives (0,0.5,0).
	params[4]=rotation.x=rot[0]*rot[1];
	params[5]=rotation.y=rot[0]*rot[2];
	params[6]=rotation.z=rot[0]*rot[3];
	params[7]=(double) ambientBrightnessR;
	params[8]=(double) ambientBrightnessG;
	params[9]=(double) ambientBrightnessB;
	params[10]=(double) lightDirection.x;
	params[11]=(double) lightDirection.y;
	params[12]=(double) lightDirection.z;
	params[13]=(double) diffuseR;
	params[14]=(double) diffuseG;
	params[15]=(double) diffuseB;
	for(int i=0; i<sCount; i++)
	    params[i+baseCount]=(double) shapeWeights[i];
	for(int i=0; i<cCount; i++)
	    params[i+baseCount+sCount]=(double) colourWeights[i+1];
	return params;
    }

    @Override
    public void setRigidBodyParameters(double[] params, int offset)
    {
	scale=(float) params[0+offset];
	translation.x=(float) params[1+offset];
	translation.y=(float) params[2+offset];
	translation.z=(float) params[3+offset];
	// The vector's magnitude is taken as the angle, inverting the angle-times-axis form written by
	// getParameters.
	rotation.x=params[4+offset];
	rotation.y=params[5+offset];
	rotation.z=params[6+offset];
	view_quat.setAngleAxis(rotation.magnitude(), rotation.x, rotation.y, rotation.z);
    }

    public void setLightingParameters(double[] params, int offset)
    {
	ambientBrightnessR=(float) params[0+offset];
	ambientBrightnessG=(float) params[1+offset];
	ambientBrightnessB=(float) params[2+offset];
	lightDirection.x=(float) params[3+offset];
	lightDirection.y=(float) params[4+offset];
	lightDirection.z=(float) params[5+offset];
	diffuseR=(float) params[6+offset];
	diffuseG=(float) params[7+offset];
	diffuseB=(float) params[8+offset];
    }

    @Override
    public void setShapeParameters(double[] params, int sCount, int offset)
    {
	for(int i=0; i<sCount; i++)
	    shapeWeights[i]=(float) params[i+offset];
    }
    
    public void setColourParameters(double[] params, int cCount, int offset)
    {
	for(int i=0; i<cCount; i++)
	    colourWeights[i+1]=(float) params[i+offset];
    }

    public void setParameters(double[] params, int sCount, int cCount)
    {
	setRigidBodyParameters(params,0);
	// Lighting starts at 7 to match the layout written by getParameters.
	setLightingParameters(params, 7);
	setShapeParameters(params, sCount, baseCount);
	setColourParameters(params, cCount, baseCount+sCount);
    }

    public void incrementParameter(double[] params, int compIndex, double shift, int sCount, int cCount)
    {
	// A null array or an index past the end leaves the model unchanged and nothing is redrawn.
	if(params==null || compIndex >= params.length)
	    return;
	params[compIndex]+=shift;
	setParameters(params, sCount, cCount);
	offscreenColourListener.setWeights(colourWeights);
	offscreenColour.display();
    }

    public void resizeScreen(int w, int h)
    {
	// Cleared before resizing so reshapeComplete can report when the new size has taken effect.
	reshapeComplete=false;
	canvas.setSize(w, h);
	canvas.display();
    }

    public void initialiseLights()
    {
	ambientBrightnessR=0.5f;
	ambientBrightnessG=0.5f;
	ambientBrightnessB=0.5f;
	lightDirection.x=0;
	lightDirection.y=0;
	lightDirection.z=-1;
	diffuseR=0.5f;
	diffuseG=0.5f;
	diffuseB=0.5f;
	gain[0]=gain[1]=gain[2]=1.0f;
	offset[0]=offset[1]=offset[2]=0.0f;
    }
    	
    public float multiScaleFitToImage() throws InterruptedException
    {
	// The template is held aside during the fit and put back afterwards.
	Template3D t3d2=t3d;
	t3d=null;
	newTex=null;
	long starttime=System.currentTimeMillis();
	int width=canvas.getWidth();
	int height=canvas.getHeight();
	if(offscreen)
	    {
		// Set width and height to powers of two
		int newWidth=getPowerOfTwo(width);
		int newHeight=getPowerOfTwo(height);
		// The fitting size is capped at 512 and made square using the smaller side.
		if(newWidth>512)
		    newWidth=512;
		if(newHeight>512)
		    newHeight=512;
		if(newWidth>newHeight)
		    {
			newWidth=newHeight;
		    }
		else
		    {
			newHeight=newWidth;
		    }
		// Compensates for squaring the buffer. A 640x480 canvas fitted at 512x512 gives yscale =
		// 640*512/(512*480), about 1.33.
		yscale=(float) (width*newHeight)/(newWidth*height);
		BufferedImage backgroundP2=ImageToBufferedImage(background.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH),null);
		resizedBackground=backgroundP2;
		fitting=true;
		setSize(newWidth+borderwidth, newHeight+borderheight);
		initialiseLights();
	
		// Set all weights to zero
		for(int i=0; i<colCount; i++) colourWeights[i+1]=0.0f;
		for(int i=0; i<shapeCount; i++) shapeWeights[i]=0.0f;
	
		multiScaleFitToImageOffscreen(newWidth, newHeight, shapeCount, colCount, 1.0, 0.001, 200);
		// Restores the full-size background and the window size so later rendering uses the
		// original dimensions.
		resizedBackground=background;
		fitting=false;
		resizeScreen(width, height);
		setSize(width+borderwidth, height+borderheight);
		yscale=1.0f;
		xscale=1.0f;
	    }
	else
	    {
		fitting=true;
		initialiseLights();
		
		// Set all weights to zero
		for(int i=0; i<colCount; i++) colourWeights[i+1]=0.0f;
		for(int i=0; i<shapeCount; i++) shapeWeights[i]=0.0f;
		gain[0]=gain[1]=gain[2]=1.0f;
		offset[0]=offset[1]=offset[2]=0.0f;
		contrast=1.0f;
		
		// Run the multi-scale fitter
		multiScaleFitToImage(background, shapeCount, colCount, 1.0, 0.001, 200);
		fitting=false;
		resizeScreen(width, height);
	    }
	float time=(System.currentTimeMillis()-starttime)/(float) 1000.0;
	System.out.println("Total fitting time "+time);
	t3d=t3d2;
	return time;
    }
    
    public float multiScaleFitToImageIC() throws InterruptedException
    {
	Template3D t3d2=t3d;
	t3d=null;
	newTex=null;
	long starttime=System.currentTimeMillis();
	int width=canvas.getWidth();
	int height=canvas.getHeight();

	fitting=true;
	initialiseLights();
	
	// Set all weights to zero
	for(int i=0; i<colCount; i++) colourWeights[i+1]=0.0f;
	for(int i=0; i<shapeCount; i++) shapeWeights[i]=0.0f;
	gain[0]=gain[1]=gain[2]=1.0f;
	offset[0]=offset[1]=offset[2]=0.0f;
	contrast=1.0f;
		
	// Run the multi-scale fitter
	multiScaleFitToImageIC(background, shapeCount, colCount, 1.0, 0.001, 20);
	fitting=false;
	resizeScreen(width, height);

	float time=(System.currentTimeMillis()-starttime)/(float) 1000.0;
	System.out.println("Total fitting time "+time);
	t3d=t3d2;
	return time;
    }
    
    public float multiScaleFitToImagePowell() throws InterruptedException
    {
	t3d=null;
	newTex=null;
	long starttime=System.currentTimeMillis();
	int width=canvas.getWidth();
	int height=canvas.getHeight();
	if(offscreen)
	    {
		// Set width and height to powers of two
		int newWidth=getPowerOfTwo(width);
		int newHeight=getPowerOfTwo(height);
		if(newWidth>512)
		    newWidth=512;
		if(newHeight>512)
		    newHeight=512;
		if(newWidth>newHeight)
		    {
			newWidth=newHeight;
		    }
		else
		    {
			newHeight=newWidth;
		    }
		yscale=(float) (width*newHeight)/(newWidth*height);
		BufferedImage backgroundP2=ImageToBufferedImage(background.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH),null);
		resizedBackground=backgroundP2;
		fitting=true;
		reshapeComplete=false;
		setSize(newWidth+borderwidth, newHeight+borderheight);
		initialiseLights();
	
		// Set all weights to zero
		for(int i=0; i<colCount; i++) colourWeights[i+1]=0.0f;
		for(int i=0; i<shapeCount; i++) shapeWeights[i]=0.0f;
	
		multiScaleFitToImageOffscreen(newWidth, newHeight, shapeCount, colCount, 1.0, 0.001, 200);
		resizedBackground=background;
		fitting=false;
		resizeScreen(width, height);
		setSize(width+borderwidth, height+borderheight);
		yscale=1.0f;
		xscale=1.0f;
	    }
	else
	    {
		fitting=true;
		initialiseLights();
		
		// Set all weights to zero
		for(int i=0; i<colCount; i++) colourWeights[i+1]=0.0f;
		for(int i=0; i<shapeCount; i++) shapeWeights[i]=0.0f;
		
		// Run the multi-scale fitter
		multiScaleFitToImagePowell(background, shapeCount, colCount, 1.0);
		fitting=false;
		resizeScreen(width, height);
	    }
	float time=(System.currentTimeMillis()-starttime)/(float) 1000.0;
	System.out.println("Total fitting time "+time);
	return time;    }
}
