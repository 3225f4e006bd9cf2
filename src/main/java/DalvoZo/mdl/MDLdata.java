/*
 * Fits a deformable model mesh to one scanned object, and builds a morphable model from a set of
 * such fits. Each instance rasterises its object's triangles into texture-space images of x, y and
 * z, so any texture pixel maps to a surface point. The full constructor warps a copy of the model
 * onto the object. update then runs Powell's method over six affine parameters of a 2D grid warp,
 * where func moves the model vertices onto the object surface, projects shape and texture onto the
 * morphable model and sums prior and reconstruction errors.
 */
package DalvoZo.mdl;

import Facemorph.FloatImage;
import Facemorph.GridWarp2D;
import Facemorph.Mask;
import Facemorph.MultiscaleWarp;
import Facemorph.PCI;
import Facemorph.Powell;
import Facemorph.PowellException;
import Facemorph.Template;
import Facemorph.Vector3;

import DalvoZo.BSplineOcTree;
import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;
import DalvoZo.Template3D;
import DalvoZo.math.Triangle;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class MDLdata extends Powell
{
	/**
	 * obj is the scanned target; modelObj is this instance's own copy of the model, reshaped by
	 * each call to func.
	 */
	ObjectGeometry obj, modelObj;

	/**
	 * Weights for the four error terms that func adds up.
	 */
	double shapeError = 1.0, colourError = 1.0, shapeParamError = 1.0, colourParamError = 1.0;
	
	double[] shapeParam;
	float[] colourParam;
	
	boolean split;

	/**
	 * Per-vertex 2D coordinates of modelObj, indexed by vertex number in func.
	 */
	ArrayList<Point2D.Double> parameterisation;

	/**
	 * samples[0..2] hold the object's x, y and z at each texture pixel; activeMask is 1 where some
	 * triangle covers the pixel.
	 */
	FloatImage[] samples;
	FloatImage activeMask;
	
	GridWarp2D warp;
	
	MorphableModel mm;
	
	FloatImage fmask;
	
	/**
	 * Vertex positions of modelObj when update starts; func always deforms from these, so shifts
	 * do not pile up across evaluations.
	 */
	Vector<Point3f> baseVertices;
	
	public MDLdata(ObjectGeometry obj)
	{
		this.obj = obj;
		createPointMap(obj);
	}
	
	/**
	 * Maps Powell's search values to affine coefficients: entries 0 and 4 are offset so 0.5 gives
	 * 1.0, entries 1 and 3 are offset by -0.5, and entries 2 and 5 are scaled by 100. The start
	 * point of update, [0.5,0,0,0,0.5,0], becomes [1.0,-0.5,0,-0.5,1.0,0].
	 */
	public double[] convertParams(double[] params)
	{
		double[] newParams = new double[params.length];
		newParams[0] = 1.0 + (params[0] - 0.5);
		newParams[1] = params[1] - 0.5;
		newParams[2] = params[2]*100.0;
		newParams[4] = 1.0 + (params[4] - 0.5);
		newParams[3] = params[3]- 0.5;
		newParams[5] = params[5]*100.0;
		return newParams;
	}
	
	public double func(double[] params)
	{
		double error = 0;
		
		params = convertParams(params);
		
		warp.setAffine(new Vector3((float)params[0], (float)params[1], (float)params[2]), new Vector3((float)params[3], (float)params[4], (float)params[5]));
	
		Point3d lower = new Point3d(ObjectGeometry.getBoxMin(baseVertices));
		Point3d upper = new Point3d(ObjectGeometry.getBoxMax(baseVertices));
		
		System.out.println("Lower = " + lower);
		System.out.println("Upper = " + upper);
		
		// Pads the box by 10% per axis and moves its lower corner out by 5% of that; an extent of
		// 10 gives xmax 11 and lower.x moved by 0.55.
		double xmax = (upper.x - lower.x)*1.1;
		double ymax = (upper.y - lower.y)*1.1;
		double zmax = (upper.z - lower.z)*1.1;
		
		// Centre the cube in the middle of the model
		
		lower.x -= 0.05*xmax;
		lower.y -= 0.05*ymax;
		lower.z -= 0.05*zmax;
		
		System.out.println("Max = " + xmax + ", " + ymax + ", " + zmax);
		
		upper.x += 0.05*xmax;
		upper.y += 0.05*ymax;
		upper.z += 0.05*zmax;
		
		BSplineOcTree bspt = new BSplineOcTree(xmax, ymax, zmax);
				
		ArrayList<Point3d> coords = new ArrayList<Point3d>();
		ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();
		
		BufferedImage bimg1 = modelObj.getImage();
		BufferedImage bimg2 = obj.getImage();
		
		MultiscaleWarp warp2D = new MultiscaleWarp(bimg1.getWidth(), bimg1.getHeight(), bimg2.getWidth(), bimg2.getHeight());
		ArrayList<TexCoord2f> coords2Din = new ArrayList<TexCoord2f>();
		ArrayList<TexCoord2f> coords2Dout = new ArrayList<TexCoord2f>();
		
		Vector<Point3f> vertices = modelObj.getVertices();
		Vector<TexCoord2f> texCoords = modelObj.getTexCoords();
		
		Vector<Boolean> used = new Vector<Boolean>();
		
		int count = 0;
		double e = 0;
		for (int i=0; i < vertices.size(); i++)
		{
			Point2D.Double p = parameterisation.get(i);
			
			Point2D.Double q = warp.get(p.x, p.y);
			
			// Normalise to [0,1] by the object image size.
			coords2Din.add(new TexCoord2f((float)q.x/bimg2.getWidth(), (float)q.y/bimg2.getHeight()));
			coords2Dout.add(texCoords.get(i));
			
			Point3f P = baseVertices.get(i);
			
			// Check this point isn't warped outside the image
			float samp = activeMask.sample( (float)q.x, (float)q.y );
			// Only warped points landing on a covered pixel of the object give a 3D target; their
			// shift is the sampled surface point minus the base vertex, stored relative to lower.
			if (samp == 1.0f)
			{
				float x = samples[0].sample( (float)q.x, (float)q.y );
				float y = samples[1].sample( (float)q.x, (float)q.y );
				float z = samples[2].sample( (float)q.x, (float)q.y );
				
				Vector3f Q = new Vector3f(x - P.x, y - P.y, z - P.z);
				Point3f c = new Point3f(P);
				c.sub( new Vector3f(lower) );
				coords.add(new Point3d(c));
				shifts.add(new Vector3d(Q));
				
				count++;
	
				used.add(true);
			}
			else
				used.add(false);
		}
		
		// With no usable targets the octree has nothing to fit, so a huge error steers Powell away
		// from these parameters.
		if (count == 0)
			return 1.0e40;
		
		int maxLevels = 8;
		bspt.calculateInterpConstraints(maxLevels, coords, shifts);
		
		// Move each vertex by the interpolated shift
		
		for (int i=0; i < vertices.size(); i++)
		{	
			Point3d p = new Point3d(baseVertices.elementAt(i));
	
			p.sub(lower);
			
			// Interpolate a new point
			
			Vector3d u = bspt.bsplineinterp(p);
			
			p.add(u);
			
			p.add(lower);
			
			vertices.setElementAt(new Point3f(p), i);
		} 

		// Projects the deformed shape onto the morphable model and rebuilds it, so the shape term
		// below measures what the model cannot represent.
		double shapeParam[] = mm.analyse(modelObj, true);
		ObjectGeometry reconObj = mm.reconstruct(shapeParam);

		// Resamples the object image into the model's texture layout and uses the result as the
		// texture for the colour analysis.
		warp2D.interpolate(coords2Din, coords2Dout, false);
		
		BufferedImage img = warp2D.warpImage(bimg2);
		
		modelObj.setTexture(img);
		
		// Get the colour parameters
		
		float colourParams[] = mm.analyseColour(modelObj.getFloatImage(), fmask);
		
		PCI pci = mm.getPCI();
		FloatImage recon[] = pci.reconstruct(colourParams);
		reconObj.setTexture(recon);
		
		// Warp the reconstruction to the original landmarks and compare
		
		warp2D = new MultiscaleWarp(bimg2.getWidth(), bimg2.getHeight(), bimg1.getWidth(), bimg1.getHeight());
		warp2D.interpolate(coords2Dout, coords2Din, false);
		
		BufferedImage reconWarp = warp2D.warpImage(reconObj.getImage());
		
		// Warp the mask image
		
		FloatImage maskWarp = warp2D.warpFloatImage(fmask);
		
		// Total up appearance error
		
		for (int i=0; i < colourParams.length; i++)
		{
			error += colourParamError*colourParams[i]*colourParams[i]/pci.getVariance(i);
		}
		
		// Total up shape param error
		
		double shapeCovars[] = mm.getShapeCovariances();
		
		for (int i=0; i < shapeParam.length; i++)
		{
			error += shapeParamError*shapeParam[i]*shapeParam[i]/shapeCovars[i];
		}
		
		for (int y=0; y < reconWarp.getHeight(); y++)
			for (int x=0; x < reconWarp.getWidth(); x++)
			{
				Color c1 = new Color(reconWarp.getRGB(x, y));
				Color c2 = new Color(bimg2.getRGB(x, y));

				// Counts only pixels that are covered on the object and fully inside the warped
				// mask.
				if (activeMask.get(x, y) == 1.0f && maskWarp.get(x, y) >= 1.0f)
				{
					float dr = (float)(c1.getRed()-c2.getRed());
					float dg = (float)(c1.getGreen()-c2.getGreen());
					float db = (float)(c1.getBlue()-c2.getBlue());
					
					error += colourError*(dr*dr + dg*dg + db*db);
				}
			}	
		
		// Evaluate accuracy in shape
		
		vertices = modelObj.getVertices();
		Vector<Point3f> reconVertices = reconObj.getVertices();
		
		for (int i=0; i < vertices.size(); i++)
		{
			Point3f p = vertices.get(i);
			Point3f q = reconVertices.get(i);
			
			float dx = p.x - q.x;
			float dy = p.y - q.y;
			float dz = p.z - q.z;
			
			error += shapeError*(dx*dx + dy*dy + dz*dz);
		}
	
		System.out.println("error(func) = " + error);
		
		return error;
	}
	
	/**
	 * Powell callback; recomputes func at the current point, which also reshapes modelObj, and
	 * prints the error.
	 */
	public void onIteration(double[] params)
	{
		double error = func(params);
		
		System.out.println("error = " + error);
	}

	public MDLdata(ObjectGeometry obj, ObjectGeometry model, Template3D t3d, Template3D modelT3d, boolean split)
	{
		this.obj = obj;
		createPointMap(obj);
		this.split = split;
		
		modelObj = new ObjectGeometry();
		modelObj.copy(model);
		
		// The warp moves the first template's points and modelT3d serves every object: warp a copy.
		Template3D modelT3dCopy = new Template3D();
		modelT3dCopy.copy(modelT3d);
		modelObj.warpICP3DtraceTriangles(modelT3dCopy, t3d, obj, split);

		parameterisation = modelObj.getCylinderParameterisation();
		
		BufferedImage bimg = obj.getImage();
		
		// Default to using 8x8 grid
		
		warp = new GridWarp2D(8, 8, bimg.getWidth(), bimg.getHeight());
	}
	
	/**
	 * Rasterises each triangle into texture space: corners are texture coordinates times the image
	 * size, and each polygon is closed by repeating its first corner as a fourth point. The x, y
	 * and z images receive the vertex values and activeMask receives 1.0.
	 */
	public void createPointMap(ObjectGeometry obj)
	{
		samples = new FloatImage[3];

		FloatImage texture[] = obj.getFloatImage();
		
		int w = texture[0].getWidth();
		int h = texture[0].getHeight();

  		activeMask = new FloatImage(w, h);

		for (int i=0; i < 3; i++)
			samples[i] = new FloatImage(w, h);

		Vector<Triangle> triangles = obj.getTriangles();
		Vector<TexCoord2f> texCoords = obj.getTexCoords();
		Vector<Point3f> vertices = obj.getVertices();

		for (int i=0; i < triangles.size(); i++)
		{
			Point2D.Float points[] = new Point2D.Float[4];
			float xvals[] = new float[4];
			float yvals[] = new float[4];
			float zvals[] = new float[4];
			float tvals[] = new float[4];

			Triangle t = triangles.get(i);

			for (int v=0; v < 3; v++)
			{
				TexCoord2f tc = texCoords.get(t.texCoords[v]);
				Point3f vert = vertices.get(t.vertices[v]);

				points[v] = new Point2D.Float(tc.x*w, tc.y*h);
				xvals[v] = vert.x;
				yvals[v] = vert.y;
				zvals[v] = vert.z;

				tvals[v] = 1.0f;
			}

			points[3] = points[0];
			xvals[3] = xvals[0];
			yvals[3] = yvals[0];
			zvals[3] = zvals[0];
			tvals[3] = tvals[0];

			samples[0].fillPolygon(points, xvals);
			samples[1].fillPolygon(points, yvals);
			samples[2].fillPolygon(points, zvals);

			activeMask.fillPolygon(points, tvals);
		}
	}
	
	/**
	 * Writes the four images with suffixes, e.g. root "a" gives aX.fimg, aY.fimg, aZ.fimg and
	 * aMask.fimg.
	 */
	public void writePointMap(String fileRoot)
	{
		samples[0].write(fileRoot + "X.fimg");
		samples[1].write(fileRoot + "Y.fimg");
		samples[2].write(fileRoot + "Z.fimg");
		
		activeMask.write(fileRoot + "Mask.fimg");
	}
	
	/**
	 * Stores the model and mask that func needs, snapshots the vertices, then minimises func with
	 * Powell from the neutral start, using the unit axes as directions. Returns the minimum Powell
	 * reports.
	 */
	public double update(MorphableModel mm, FloatImage fmask)
	{	
		this.mm = mm;
		this.fmask = fmask;
		baseVertices = new Vector<Point3f>(modelObj.getVertices());
		double powellParams[] = new double[6];

		powellParams[4] = 0.5;
		powellParams[0] = 0.5;
		
		double dir[][] = new double[powellParams.length][powellParams.length];

		for (int i=0; i < powellParams.length; i++)
			dir[i][i] = 1.0;

		int iter[] = new int[1];
		double fret[] = new double[1];
		
		FloatImage colAv[] = mm.getColourAverage();
		
		// Tolerance grows with the texture area; a 256 by 256 colour average gives 6553.6.
		double ftol = 0.1 * colAv[0].getWidth()*colAv[0].getHeight();
	
		long starttime = System.currentTimeMillis();

		try
		{
			powell(powellParams, dir, powellParams.length, ftol, iter, fret, 200);
		}
		catch(PowellException e)
		{
			// A failed fit is only printed, and the final evaluation below still runs.
			System.out.println("Error: " + e);
		}

		long endtime = System.currentTimeMillis();
		float time = (float)(endtime - starttime)/1000.0f;

		System.out.println("Fitting time " + time);

		// Calculate function value and store data

		func(powellParams);
		
		return fret[0];
	}
	
	/**
	 * Fits the model to every object, averages the aligned fits into mm, then runs ten rounds in
	 * which each item is refitted against shape PCA and colour PCI built from all other items.
	 * Returns the last model built.
	 */
	public static MorphableModel buildModel(ArrayList<ObjectGeometry> objects, ArrayList<Template3D> templates, ObjectGeometry model, Template3D modelT3d, Template modelTem, Mask msk)
	{
		BufferedImage modImg = model.getImage();
		FloatImage mask = modelTem.getMask(msk, modImg.getWidth(), modImg.getHeight(), 0.0f, 1.0f);
		ArrayList<MDLdata> data = new ArrayList<MDLdata>();
		
		// Build first rendition of MM using just the average
		
		int i=0;
		Vector<Vector<Point3f>> shapeData = new Vector<Vector<Point3f>>();
		FloatImage[] avImg = new FloatImage[3];
		for (int j=0; j < 3; j++)
			avImg[j] = new FloatImage();
		Image[] imgs = new Image[objects.size()];
		Template[] tems = new Template[objects.size()];
		
		MorphableModel mm = new MorphableModel();
		
		for (ObjectGeometry obj : objects)
		{
			// templates.get(i) relies on readOGs keeping objects and templates at matching
			// indices.
			MDLdata mdl = new MDLdata(obj, model, templates.get(i), modelT3d, false);
		
			data.add( mdl );
		
			ObjectGeometry o = mdl.modelObj;
			o.rigidBodyNormalise(model);
			
			// The first item seeds the average and later items are added to it.
			if (i == 0)
				mm.copy( o );
			else
				mm.addToAverage( o, false );
			
		
			shapeData.add( o.getVertices() );
		
			FloatImage tex[] = o.getFloatImage();
			for (int j=0; j < 3; j++)
				avImg[j].addToAverage(tex[j], i);
		
			imgs[i] = o.getImage();
			tems[i] = modelTem;
			i++;
		}
		
		// Build 2nd rendition of MM using previous set of values
		
		model = new ObjectGeometry();
		// The averaged model becomes the reference frame for aligning the fits in the rounds
		// below.
		model.copy(mm);
		
		// Build a new set of shape and texture data
		
		imgs = new Image[objects.size()-1];
		tems = new Template[objects.size()-1];
		
		for (int j=0; j < 10; j++)
		{
			for (int k=0; k < objects.size(); k++)
			{
				MDLdata mdl = data.get(k);

				// Build a set of data not containing the current kth item
				
				int n=0;
				shapeData = new Vector<Vector<Point3f>>();
				// Packs the other items into slots 0 to size-2; with 4 objects and k = 2, items 0,
				// 1 and 3 fill slots 0, 1 and 2.
				for (int m=0; m < objects.size(); m++)
				{
					if (m != k)
					{
						MDLdata mdl2 = data.get(m);
						ObjectGeometry o = mdl2.modelObj;
						
						o.rigidBodyNormalise(model);
						
						if (n == 0)
							mm.copy( o );
						else
							mm.addToAverage( o, false );
						
						
						shapeData.add( o.getVertices() );

						FloatImage tex[] = o.getFloatImage();
						for (int x=0; x < 3; x++)
							avImg[x].addToAverage(tex[x], n);

						imgs[n] = o.getImage();
						tems[n] = modelTem;

						n++;
					}
				}
				
				mm.shapePCA(shapeData, false);
				
				PCI pci = new PCI();
				// Builds the colour model from the other items' textures under the mask, passing
				// 0.95 to PCI.build.
				pci.build(modelTem, avImg, imgs, tems, mask, 0.95);
				mm.setPCI(pci);
			
				// Refit the kth item against the model built without it
				
				mdl.update(mm, mask);
			}
		}
		
		return mm;
	}
	
	public static ArrayList[] readOGs(String listfile)
	{
		ArrayList<ObjectGeometry> ogs = new  ArrayList<ObjectGeometry>();
		ArrayList<Template3D> tems = new  ArrayList<Template3D>();
		
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			
			StreamTokenizer st = new StreamTokenizer(fir);
	
			File f = (new File(listfile)).getAbsoluteFile();
			
			String directory = f.getParent() +  File.separatorChar;
			
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			// Underscores and both slash kinds count as word characters, so a path stays one
			// token.
			st.wordChars('_', '_');
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');
			
			st.nextToken();
			
			
			while (st.ttype != StreamTokenizer.TT_EOF)
			{
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"')
				{
					ObjectGeometry target = new ObjectGeometry();
					Template3D t3d = new Template3D();
					
					String objfile = directory + st.sval;
					int length = objfile.length();
					String texfile = objfile.substring(0, length-3) + "jpg";
					String t3dfile = objfile.substring(0, length-3) + "t3d";
					
					System.out.println("Reading " + objfile);
					
					// Adds an object and its template only when the object reads, keeping the two
					// lists aligned by index.
					if (target.read( objfile, texfile ))
					{
						System.out.println("Adding " + objfile + " to list");
						ogs.add(target);
						t3d.readTemplate(t3dfile);
						tems.add(t3d);
					}
				}
				st.nextToken();
			}
			
			fis.close();
		}
		catch(IOException e)
		{ System.out.println(e); }
		finally
		{
			try { if (fis != null) fis.close(); } catch(IOException e) {}
		}
		
		ArrayList res[] = new ArrayList[2];
		res[0] = ogs;
		res[1] = tems;
		
		return res;
	}
	
	/**
	 * Arguments in order: list file, model object (its template name is derived from it), 2D
	 * template, mask, shape output and colour model output.
	 */
	public static void main(String args[])
	{
		try
		{
			if (args.length != 6)
			{
				System.out.println("Error 6 args required, found " + args.length);
				return;
			}
			
			ArrayList data[] = readOGs(args[0]);
			
			ArrayList<ObjectGeometry> ogs = data[0];
			ArrayList<Template3D> tems = data[1];
			
			ObjectGeometry model = new ObjectGeometry();
			model.read(args[1], ObjectGeometry.getImgFile(args[1]));
			
			Template3D t3d = new  Template3D();
			String t3dfile = args[1].substring(0, args[1].length()-3) + "t3d";
			t3d.readTemplate(t3dfile);
			
			Template tem = new Template();
			tem.read(args[2]);
			
			Mask msk = new Mask();
			msk.read(args[3]);
			
			MorphableModel mm = buildModel(ogs, tems, model, t3d, tem, msk);
			
			mm.writeShapeComponents(args[4]);
			
			PCI pci = mm.getPCI();
			pci.write(args[5]);
		}
		catch (IOException e)
		{
			System.out.println(e);
		}
	}
}
