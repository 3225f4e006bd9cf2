package DalvoZo.mdl;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.PCA;
import Facemorph.PCI;

import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;
import DalvoZo.math.Matrix3D;
import DalvoZo.math.Quaternion;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Class to fit a morphable model to a 3D object. Basically it is similar to
 * Levenberg-Marquardt method, but uses singular value decomposition to solve
 * part of it.
 *
 * <p>
 * The model is fitted by a general rigid body transformation with
 * deformableparameters leading to a transformation M(x).
 */
public class MorphFitter extends MorphableModel
{

	/**
	 * Shape parameters. These are deltas, the actual variances are stored with
	 * the model.
	 *
	 */
	double shapeParams[];
	/**
	 * Colour parameters, which are multiplied by the principal deviations of
	 * the colour space by the PCI object.
	 */
	float colourParams[];
	/**
	 * Number of base parameters. They are ordered as follows: scale, transX,
	 * transY, transZ, rotX, rotY, rotZ. The rotations are calculated as an axis
	 * angle, so only need three numbers: angle * axis
	 */
	int baseCount = 7;
	//some storage variables for the transformations
	/**
	 * scale parameter. 1.0 = keep same size
	 */
	double scale;
	/**
	 * translation.
	 */
	Vector3d translation;
	/**
	 * rotation, used as in axis angle, where the length is the angle
	 */
	Vector3d rotation;
	/**
	 * rotation, quat
	 */
	Quaternion quat;
	/**
	 * storage for derivatives of object. start with model parameters, then
	 * shape, then colour
	 */
	ObjectGeometry derivatives[];
	/**
	 * current reconstruction
	 */
	ObjectGeometry current;
	/**
	 * for SVD decomposition
	 */
	BigMat U, V;
	/**
	 * Singular values of the Hessian from svdcmp; together with U and V they are written to and
	 * read from the "_hessian.mat" file in the order U, V, w.
	 */
	double w[];

	public MorphFitter()
	{
		//set defaults
		scale = 1.0;
		translation = new Vector3d();
		rotation = new Vector3d();
		quat = new Quaternion();
	}

	/**
	 * Set up the parameters. Should be called after reading the model
	 * components.
	 *
	 */
	public void setUp()
	{
		//store for shape parameters
		shapeParams = new double[getShapeCovariances().length];

		//store for colour parameters
		PCI pci = getPCI();
		colourParams = new float[pci.getCount()];

		//set defaults
		baseCount = 7;
		scale = 1.0;
		translation = new Vector3d();
		rotation = new Vector3d();
		quat = new Quaternion();
		//calculate derivatives at average face
		calculateDerivatives();
		calculateHessian();
	}

	/**
	 * Calculate a finite difference approximation to the derivative of the
	 * morphable model.
	 *
	 * We want to calculate dI(p0, p1,... pn)/dpi. We take a finite difference
	 * approximation, so dI/dpi = (I(pi+e) - I(pi))/e, where e is small. Note
	 * that this is not quite right, since a function of an image will change
	 * the shape of the image. Still, it's not too bad.
	 *
	 * @param i index to differentiate
	 * @param delta delta to use to calculate approximation
	 */
	public void createDerivative(int i, double delta)
	{
		PCI pci = getPCI();
		FloatImage[] meanTex = pci.getAverage();
		//calculate mean values reconstructed from current parameters, 
		//ignoring transformations
		double[] params = getParameters();
		// The mean is built from shapeParams before params[i] is changed, so it holds the
		// unperturbed shape; setParameters below then changes shapeParams in place for the altered
		// copy.
		ObjectGeometry mean = reconstruct(shapeParams);

		//alter parameter according to index
		params[i] += delta;
		// For i below baseCount this only moves scale, translation and quat, so the shape
		// reconstruction below matches the mean and the whole difference comes from getMatrix
		// being applied to it.
		setParameters(params);

		//reconstruct model, also without transformations
		ObjectGeometry altered = reconstruct(shapeParams);

		//if the parameter changed is a transformation or shape parameter, then
		//align with the altered model and subtract from mean model
		if (i < (baseCount + shapeParams.length))
		{
			//if it is a transformation parameter, then transform the altered
			//model first
			if (i < baseCount)
			{
				Matrix4d mat = getMatrix();
				// Only transformation parameters get the rigid-body matrix; shape parameters are
				// compared untransformed.
				altered.transform(mat);
			}

			//align model with mean model
			mean.warpICP3DtraceTriangles(altered, false, 8, 0.5f, 0.5f);

			//difference between two models
			mean.addWeighted(this, -1.0f);

			//now scale according to delta
			//also need to make sure that the texture of the derivative has the 
			//right size . since it is a difference, it can be defined over
			//the union of the objects, ie sometimes over the whole face. Note
			//that for this we assume there is no change in landmarks, which
			//should be ok.

			FloatImage[] tex = mean.getFloatImage();
			FloatImage[] avTex = getFloatImage();
			for (int k = 0; k < 3; k++)
			{
				// Difference textures can cover the union of the two objects, so they are resized
				// to the average texture size, which calculateHessian and getUpdate need for their
				// dot products.
				if (tex[k].getWidth() != meanTex[k].getWidth() ||
					tex[k].getHeight() != meanTex[k].getHeight())
				{
					tex[k] = tex[k].resize(meanTex[k].getWidth(),
										   meanTex[k].getHeight());
				}
				tex[k].subtract(avTex[k]);
				// Texture is divided by delta here; the geometry is divided later by the scale
				// matrix, so both parts become (I(p+e) - I(p)) / e.
				tex[k].scale(1.0f / (float) delta);
			}
			mean.setTexture(tex);
		}
		else //changes to colour parameters. just use texture 
		{
			//difference between two models -- just on shape 
			mean.addWeighted(this, -1.0f);
			// Colour parameters leave the shape unchanged, so the texture comes straight from the
			// PCI reconstruction and not from an ICP alignment.
			FloatImage[] tex = pci.reconstruct(colourParams);

			for (int k = 0; k < 3; k++)
			{
				tex[k].subtract(meanTex[k]);
				tex[k].scale(1.0f / (float) delta);
			}
			mean.setTexture(tex);
		}

		//then correct for the dI/dpi -- divide by delta
		Matrix4d scaleMat = new Matrix4d();
		scaleMat.setScale(1.0 / delta);
		// Scaling every vertex by 1/delta turns the shape difference into a per-unit derivative;
		// with delta 10.0 a displacement of 5 becomes 0.5.
		mean.transform(scaleMat);

		//and reset parameters back to correct value
		params[i] -= delta;
		// Subtracting delta restores the parameters, so later derivatives are still taken about
		// the same point.
		setParameters(params);

		//store the derivative
		derivatives[i] = mean;
	}

	/**
	 * Calculate the derivatives at the mean face, which will then be used to
	 * search through space. We take the finite difference approximation to the
	 * derivative, so have to set the derivative for each parameter. For the
	 * global transforms, a fixed small delta is chosen. For the shape and
	 * texture parameters, the delta is set as a fraction (say 1/10) of their
	 * standard deviation.
	 *
	 *
	 *
	 */
	public void calculateDerivatives()
	{
		//get parameters, use that to size the deltas
		double[] params = getParameters();
		double[] delta = new double[params.length];

		//set deltas for global transforms -- fixed
		delta[0] = 0.01;
		// Translation steps are absolute units and rotation steps are angle-axis lengths, both
		// much larger than the scale step of 0.01, where 1.0 means unchanged size.
		delta[1] = 10.0;
		delta[2] = 10.0;
		delta[3] = 10.0;
		delta[4] = 5.0;
		delta[5] = 5.0;
		delta[6] = 5.0;


		//shape deltas as a fraction of standard deviations
		double[] sc = getShapeCovariances();
		PCI pci = getPCI();
		for (int i = 0; i < shapeParams.length; i++)
		{
			// The shape covariances are variances, so the step is a tenth of their square root.
			delta[i + baseCount] = Math.sqrt(sc[i]) / 10.0;
		}

		//colour deltas as a fraction of standard deviations
		for (int i = 0; i < colourParams.length; i++)
		{
			// A colour step is the total variance times the component's variance fraction, divided
			// by ten.
			delta[i + baseCount + shapeParams.length] = pci.getTotalVariance() *
				pci.getVariance(i) / 10.0;
		}

		//then create derivatives
		derivatives = new ObjectGeometry[params.length];
		for (int i = 0; i < derivatives.length; i++)
		{
			System.out.println("Calculating derivative " + i + ", delta = " +
				delta[i]);
			// Each call changes and restores the parameters, so derivatives must be computed one
			// after another, never interleaved.
			createDerivative(i, delta[i]);
		}
	}

	/**
	 * Write derivatives out, along with the model
	 *
	 * @param rootName root name to use to write out derivatives
	 * @throws IOException
	 */
	public void writeDerivatives(String rootName) throws IOException
	{
		// Every derivative is written both as a mesh plus JPEG and as three float images;
		// readDerivatives expects exactly these file names.
		for (int i = 0; i < derivatives.length; i++)
		{
			ObjectGeometry tmp = new ObjectGeometry();
			tmp.copy(this);
			tmp.addWeighted(derivatives[i], 1.0f);

			//for visualisation purposes, it is best to add the texture of the
			//derivative to the texture of the original model
			FloatImage[] tex2 = tmp.getFloatImage();
			FloatImage[] tex = derivatives[i].getFloatImage();
			for (int k = 0; k < 3; k++)
			{
				if (tex2[k].getWidth() != tex[k].getWidth())
				{
					// Only the width is compared; the height is assumed to follow it.
					tex2[k] = tex2[k].resize(tex[k].getWidth(), tex[k].getHeight());
				}
				tex2[k].add(tex[k], 1.0f);
			}
			tmp.write(rootName + i + ".obj", rootName + i + ".jpg");
			
			//also write the derivative out as a float image
			for (int k = 0; k < 3; k++)
			{
				tex[k].write(rootName+i+"_"+k+".fimg");
			}
		}
		//and write out the mean model
		write(rootName + "_average.obj", rootName + "_average.jpg");
		FloatImage[] tex = getFloatImage();
		for(int k = 0; k < 3; k++)
		{
			tex[k].write(rootName+"_average"+k+".fimg");
		}

		//also write out the U,V and w parts, so can reconstruct the 
		//hessian matrix if needed.
		try
		{
			PrintStream ps = new PrintStream(rootName + "_hessian.mat");
			U.write(ps);
			V.write(ps);
			// The singular values go on one line after U and V, separated by spaces; nothing is
			// written for an empty w.
			if (w.length > 0)
			{
				ps.print("\n" + w[0]);
			}
			for (int i = 1; i < w.length; i++)
			{
				ps.print(" " + w[i]);
			}

		}
		catch (IOException e)
		{
			System.out.println(e);
		}
	}

	/**
	 * read in the derivatives written out above. This loads all the derivative
	 * parameters and Hessian matrices.
	 *
	 * @param rootName root name to use to read out derivatives
	 */
	public void readDerivatives(String rootName)
	{
		try
		{
			FileReader r = new FileReader(rootName + "_hessian.mat");
			StreamTokenizer st = new StreamTokenizer(r);
			st.parseNumbers();

			U = new BigMat();
			U.read(st);
			V = new BigMat();
			V.read(st);

			// The number of singular values and derivatives is taken from U's width, so it has to
			// match the parameter count of the current model.
			w = new double[U.getWidth()];
			for (int i = 0; i < w.length; i++)
			{
				w[i] = PCA.readDouble(st);
			}

			r.close();

			//now read in the derivative models
			derivatives = new ObjectGeometry[w.length];
			for (int i = 0; i < derivatives.length; i++)
			{
				derivatives[i] = new ObjectGeometry();
				derivatives[i].read(rootName + i + ".obj", rootName + i + ".jpg");
				// The model is subtracted from the stored mesh, which was written as model plus
				// derivative, to recover the derivative geometry.
				derivatives[i].addWeighted(this, -1.0f);
				
				//and the texture is a float image
				FloatImage[] tex = new FloatImage[3];
				for(int k = 0; k < 3; k++)
				{
					tex[k] = new FloatImage();
					tex[k].read(rootName+i+"_"+k+".fimg");
				}
				derivatives[i].setTexture(tex);
			}


		}
		catch (IOException e)
		{
			System.out.println(e);
		}
	}

	/**
	 * Calculate the Hessian matrix, and do SVD on it to make it more stable.
	 * Result is returned as a set of U, V and w parameters, derived from
	 * Numerical Recipes svdcmp method. This Hessian matrix is assumed to be
	 * constant for all objects and iterations.
	 */
	public void calculateHessian()
	{
		//get parameters, use that to size the matrix
		double[] params = getParameters();
		// The Hessian is square with one row per parameter: the 7 base entries, then shape, then
		// colour, so derivatives must already be filled in the same order.
		U = new BigMat(params.length, params.length);
		V = new BigMat(params.length, params.length);
		w = new double[params.length];

		//calculate dot products
		for (int i = 0; i < derivatives.length; i++)
		{
			FloatImage[] texI = derivatives[i].getFloatImage();
			// Only the upper triangle is computed and then mirrored, because the Gauss-Newton
			// approximation J^T J is symmetric.
			for (int j = i; j < derivatives.length; j++)
			{
				double dp = derivatives[i].shapeDotProduct(derivatives[j]);
				FloatImage[] texJ = derivatives[j].getFloatImage();
				for (int k = 0; k < 3; k++)
				{
					// Each entry adds the shape dot product to the dot products of all three
					// texture channels.
					dp += (double) texI[k].dotProduct(texJ[k]);
				}

				//store
				U.put(i, j, dp);
				U.put(j, i, dp);
			}
		}

		//then do svd
		U.svdcmp(V, w);
	}

	/**
	 * This reconstructs object with shape parameters already set, and
	 * 'transform' parameters set.
	 *
	 * @return morphed object
	 */
	public ObjectGeometry reconstructShapeColourRB()
	{
		ObjectGeometry obj = new ObjectGeometry();
		// The empty ObjectGeometry made above is replaced by reconstruct's result.
		obj = reconstruct(shapeParams);

		//colour
		PCI pci = getPCI();
		FloatImage[] tex = pci.reconstruct(colourParams);
		obj.setTexture(tex);

		//rigid body
		Matrix4d mat = getMatrix();
		// Rigid-body transformation is applied last, after shape and colour.
		obj.transform(mat);

		//recalc normals
		obj.calculateNormals();

		return obj;
	}

	/**
	 * Fit object. Basically formulated as a lsq problem.
	 *
	 * Uses a rather obscure fitting paradigm, heavily based on Numerical
	 * Receipes routines.
	 *
	 * @param obj object to fit to.
	 */
	public void fit(ObjectGeometry obj) throws IOException
	{
		//reconstruct model
		current = reconstructShapeColourRB();
		//fit here
		for (int i = 0; i < 1; i++)
		{
			System.out.println("Fitting iteration " + i);

			//calculate difference between image and model 
			//and determine update to parameters
			double[] update = getUpdate(obj);

			//and apply to models
			addUpdate(update);

			//recalculate
			current = reconstructShapeColourRB();

			//update model normals
			current.calculateNormals();
		}
	}

	/**
	 * calculate an update to the parameters, returned as a complete set of
	 * incremental parameters. A single step is taken.
	 *
	 * @param obj object to fit to
	 * @return update to the parameters
	 *
	 *
	 * <p>
	 * Main method for solving for model parameters. We feed in a target
	 * object(texture + mesh), then try to fit the morphable model to is. The
	 * parameter vector contains all the parameters to be fit.
	 */
	public double[] getUpdate(ObjectGeometry obj) throws IOException
	{
		//first, need to build vector of difference between image and prediction,
		//resized and aligned
		ObjectGeometry mean = new ObjectGeometry();
		mean.copy(current);
		mean.warpICP3DtraceTriangles(obj, false, 8, 0.5f, 0.5f);

		//shift current object into coordinate frame of object
		Matrix4d mat = getMatrix();
		// The inverse of the current rigid transform moves the aligned sample back into the model
		// frame, where the derivatives were taken.
		mat.invert();
		mean.transform(mat);

		// Writes a debug copy to a fixed relative path on every call, so that directory has to
		// exist.
		mean.write("sample_test\\warped.obj", "sample_test\\warped.jpg");

		//take difference, as per formula
		mean.addWeighted(this, -1.0f);
		FloatImage[] tex = mean.getFloatImage();
		FloatImage[] meanTex = getFloatImage();

		for (int k = 0; k < 3; k++)
		{
			tex[k].subtract(meanTex[k]);
		}

		//calculate dot products with derivatives. 
		double vec[] = new double[derivatives.length];
		for (int i = 0; i < derivatives.length; i++)
		{
			vec[i] = mean.shapeDotProduct(derivatives[i]);
			FloatImage[] texI = derivatives[i].getFloatImage();
			for (int k = 0; k < 3; k++)
			{
				vec[i] += (double) texI[k].dotProduct(tex[k]);
			}
		}

		//and now solve for update param using inverse hessian
		double[] update = new double[vec.length];
		// Singular values below 1e-4 are treated as zero, which damps directions the Hessian
		// cannot resolve.
		U.svbksb(w, V, vec, update, 1e-4);

		return update;
	}

	/**
	 * Small method to add update to current paramters.
	 *
	 * @param update array containing amount to add to parameters
	 */
	public void addUpdate(double[] update)
	{
		//obvious way is to add parameters to all of the parameters. However,
		//rigid body transformation parameters will be represented
		//incorrectly. So have extra step to fix that.

		double[] params = getParameters();
		//morph parameters can just be added
		for (int i = baseCount; i < params.length; i++)
		{
			// Shape and colour parameters add directly; the first seven are handled by composing
			// matrices below.
			params[i] += update[i];
		}
		
		//temp storage
		Matrix4d mat = getMatrix();
		Vector3d dtranslation = new Vector3d();
		Vector3d drotation = new Vector3d();
		Quaternion dquat = new Quaternion();
		double dscale;

		//also need to extract the transforms and add them separately
		//scale is added as scale
		//translation as separately
		//rotation angle on it's own and angle-axis

		//get update matrix
		dscale = 1 + update[0];
		dtranslation.x = (float) update[1];
		dtranslation.y = (float) update[2];
		dtranslation.z = (float) update[3];
		drotation.x = update[4];
		drotation.y = update[5];
		drotation.z = update[6];
		dquat.setAngleAxis(drotation.length(), drotation.x, drotation.y,
						   drotation.z);
		//convert to matrix
		Matrix4d dmat = getMatrix(dscale, dtranslation, dquat);

		//multiply onto current
		dmat.mul(mat);

		//decompose. translation first
		params[1] = dmat.getElement(0, 3);
		params[2] = dmat.getElement(1, 3);
		params[3] = dmat.getElement(2, 3);

		//scale
		params[0] = dmat.getScale();

		//rotation -- make sure the scale is 1
		//use a 3x3 matrix for this
		Matrix3D rotMat = new Matrix3D();
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				// Dividing by the scale leaves a pure rotation; this assumes the scale is uniform
				// and nonzero.
				rotMat.mat[i][j] = dmat.getElement(i, j) / params[0];
			}
		}
		//get as quaternion, then angle axis
		dquat.setMatrix3D(rotMat);
		double[] rot = dquat.getAngleAxis();
		// Angle-axis is stored as angle times unit axis, so rot[0] is the angle and rot[1..3] the
		// axis.
		params[4] = rot[0] * rot[1];
		params[5] = rot[0] * rot[2];
		params[6] = rot[0] * rot[3];

		//store back and we're done
		setParameters(params);
	}

	/**
	 * Get the matrix corresponding to the current scale, translation and
	 * rotation
	 *
	 * @return transformation matrix for parameters
	 */
	public Matrix4d getMatrix()
	{
		// Uses quat and not the rotation vector, so setParameters must keep the two in step.
		return getMatrix(scale, translation, quat);
	}

	/**
	 * Get the matrix corresponding to the given scale, translation and rotation
	 *
	 * @param scale scale factor
	 * @param translation translation
	 * @param quat quaternion rotation
	 * @return transformation matrix for parameters
	 */
	public Matrix4d getMatrix(double scale, Vector3d translation, Quaternion quat)
	{
		Matrix4d mat = new Matrix4d();
		Matrix3D rotMat = quat.getMatrix3D();

		//put in translation
		mat.setTranslation(translation);

		//homogeneous coordinate
		mat.setElement(3, 3, 1.0);

		//rotation with scale
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				// Scale is folded into the upper 3x3 block; addUpdate recovers it with getScale.
				mat.setElement(i, j, scale * rotMat.mat[i][j]);
			}
		}
		return mat;
	}

	/**
	 * Return parameters for current reconstruction
	 */
	public double[] getParameters()
	{
		//can't just return arrays - need to add together transform arrays
		int sCount = shapeParams.length;
		int cCount = colourParams.length;
		double[] params = new double[baseCount + sCount + cCount];

		//store in same way as used to derive matrix
		params[0] = scale;
		params[1] = translation.x;
		params[2] = translation.y;
		params[3] = translation.z;
		double[] rot = quat.getAngleAxis();
		// Also refreshes the rotation field from quat, so the two stay consistent.
		params[4] = rotation.x = rot[0] * rot[1];
		params[5] = rotation.y = rot[0] * rot[2];
		params[6] = rotation.z = rot[0] * rot[3];

		//and store shape components
		for (int i = 0; i < sCount; i++)
		{
			params[i + baseCount] = shapeParams[i];
		}
		//and colour components
		for (int i = 0; i < cCount; i++)
		{
			params[i + baseCount + sCount] = colourParams[i];
		}
		return params;
	}

	/**
	 * Set parameters given parameters returned from getParameters
	 */
	public void setParameters(double[] params)
	{
		int sCount = shapeParams.length;
		int cCount = colourParams.length;

		//store transform components
		scale = (float) params[0];
		translation.x = (float) params[1];
		translation.y = (float) params[2];
		translation.z = (float) params[3];
		rotation.x = params[4];
		rotation.y = params[5];
		rotation.z = params[6];
		quat.setAngleAxis(rotation.length(), rotation.x, rotation.y, rotation.z);

		//and store shape components
		for (int i = 0; i < sCount; i++)
		{
			shapeParams[i] = (float) params[i + baseCount];
		}
		//and colour components
		for (int i = 0; i < cCount; i++)
		{
			colourParams[i] = (float) params[i + baseCount + sCount];
		}
	}

	/**
	 * header -- make sure that we have to re-set parameters when we re-read the
	 * shape components.
	 */
	@Override
	public void readShapeComponents(String rootName, int number)
	{
		super.readShapeComponents(rootName, number);

		//store for shape parameters
		shapeParams = new double[getShapeCovariances().length];

		//update normals
		calculateNormals();
	}

	/**
	 * Read in colour components. This changes the number of parameters.
	 */
	@Override
	public void readColourComponents(String rootName, int number)
		throws IOException
	{
		super.readColourComponents(rootName, number);

		//number of colour parameters may have changed -- so recreate parameters
		colourParams = new float[getPCI().getCount()];

		//can also set texture to average texture
		setTexture(getPCI().getAverage());
	}

	/**
	 * static main method, for testing
	 */
	public static void main(String args[])
	{
		try
		{
			//load model
			MorphFitter mf = new MorphFitter();
			mf.readShapeComponents(args[0], 5);
			mf.readColourComponents(args[1], 5);

			//set up the mf object
			mf.setUp();

			//write out the derivatives and model components
			mf.writeDerivatives(args[2]);

			//create test base object - morph with same as average head
			double[] params = mf.getParameters();
			// The test target is the average head scaled by 1.02 and moved 15 in x; the fit starts
			// again from scale 1.
			params[0] = 1.02;
			params[1] = 15;
			mf.setParameters(params);
			ObjectGeometry test = mf.reconstructShapeColourRB();
			test.write(args[3], ObjectGeometry.getImgFile(args[3]));

			params[0] = 1;
			mf.setParameters(params);

			mf.fit(test);
			test = mf.reconstructShapeColourRB();
			test.write(args[4], ObjectGeometry.getImgFile(args[4]));
		}
		catch (IOException ex)
		{
			Logger.getLogger(MorphFitter.class.getName()).log(Level.SEVERE, null,
															  ex);
			ex.printStackTrace();
		}
	}
}
