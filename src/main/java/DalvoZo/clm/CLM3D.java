/*
 * Fits a 3D face shape model to a 2D image and keeps the fitted pose between calls. read must run
 * first: it loads the shape PCA, the mean 3D template, one PatchSet per view, the per-view
 * visibility flags and the shape variances, and it sets the starting global rotation, scale and
 * translation. delineate then either detects the face and places the view priors inside the box,
 * or reuses the previous 2D and 3D result. It runs a Powell search over pose offsets and PCA
 * weights, scoring patch strips against the view's patch model. It then picks the next view from
 * the head's yaw and stores the result in prev2D and prev3D for the next call.
 */
package DalvoZo.clm;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.Powell;
import Facemorph.PowellException;
import Facemorph.Template;
import Facemorph.haar.HaarReader;
import Facemorph.oesf.OESF;
import DalvoZo.ImageZoomPanel;

import DalvoZo.Template3D;
import DalvoZo.math.Quaternion;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.vecmath.Point3f;

public class CLM3D {

	BigMat pca;
	Template3D average;
	Template3D prev3D;
	Template prev2D;

	/**
	 * One PatchSet per view, indexed by currentSet; its priors are per-point statistics in a
	 * 128x128 face-box frame.
	 */
	ArrayList<PatchSet> patches;
	int currentSet;

	/**
	 * For each view, one flag per model point; viscount holds how many flags are true.
	 */
	ArrayList<Boolean>[] visible;
	int views = 3;
	int[] viscount = new int[views];

	/**
	 * Each point's patch is resampled to pwidth x pwidth pixels, so a strip is pwidth*points wide.
	 */
	int pwidth = 20;		//width of image strip

	int count;
	
	/**
	 * Global rigid pose, R then scale then T3D; scale and T3D are arrays so they can be handed to
	 * fitTo2DOrtho and reassigned by updateGlobalRigidParams.
	 */
	BigMat R = new BigMat(3, 3);
	double[] scale = {0.0};
	double[] T3D = {0.0, 0.0, 0.0};
	Point3f centre;
	Rectangle rect;

	/**
	 * Buffer of length pca width, allocated in read and overwritten on every func call.
	 */
	double[] pcaParams;
	double[] avvec;
	ArrayList<Double> shapeVar;
	
	HaarReader haar;

	public CLM3D(HaarReader haar) {
		this.haar = haar;
	}

	public Template3D delineate(BufferedImage bimg, Template template, ImageZoomPanel izp) throws PowellException {

		Template3D result = new Template3D();
		result.copy(average);

		Template tem = new Template();
		// prev2D is null on the first call and after batchDelineate resets it, so only then is the
		// face detected.
		if(prev2D == null) {
			//use initial estimate
			result.copy(average);

			//TODO store and use previous rect
			rect = OESF.detectFace(bimg, haar);
			if(rect == null) {
				System.out.println("Face not detected!");
				return null;
			}


			// Widens the box by 20% about its horizontal centre and grows the height downward from
			// the same top edge.
			rect = enlarge(1.2f, rect);

			//initial estimate, for all views
			ArrayList<double[]> priors = patches.get(1).getPriors();
			currentSet = 1;
			for(int i = 0; i < priors.size(); i++) {
				double[] p = priors.get(i);
				// Priors are in a 128x128 box: with rect.x=95, width=60, a prior x of 64 lands at
				// 95+64*60/128=125.
				tem.addPoint((float)(rect.x + p[0]*rect.width/128.0), (float)(rect.y + p[1]*rect.height/128.0));
			}

			//use ortho as will be iterating on ortho model vars
			result.fitTo2DOrtho(tem, bimg.getWidth(), bimg.getHeight(), centre, R, T3D, scale);

			// Subtracting the rotated, scaled model centre makes the model turn about its own
			// centre; z is zeroed so the pose stays in the image plane.
			double[] centvec = {centre.x*scale[0], centre.y*scale[0], centre.z*scale[0]};
			centvec = R.multiply(centvec);

			//z must be 0 for global transform
			T3D[0] -= centvec[0];
			T3D[1] -= centvec[1];
			T3D[2] = 0;	//now centered

			result.transform(R, T3D, scale[0]);

			tem = ORASM3DMultiView.to2D(result, visible[currentSet]);
		}
		else {
			//use previous to init
			result.copy(prev3D);
			tem.copy(prev2D);
		}
		template.copy(tem);
		tem.write("CLM3D-test-init.tem");

		PatchSet ps = patches.get(currentSet);

		FloatImage fimg = new FloatImage();
		fimg.convertImage(bimg);
		
		// Runs a single pass.
		for(int k = 0; k < 1; k++) {	//TODO iteration
			FloatImage strip = getStrip(template, fimg, null);
			
			// Model patch appearance for the current view, built from the observed strip.
			FloatImage modelStrip = ps.project(strip);

			class CLMPowell extends Powell {
				public Template3D result;

				ImageZoomPanel izp;
				FloatImage target;

				FloatImage model;

				double alpha = 5;

				boolean withPrior;

				PatchSet ps;

				BigMat dR;
				double t[] = {0, 0, 0};
				double s;

				int iter = 0;

				public CLMPowell(Template3D start, FloatImage target, FloatImage model, ImageZoomPanel izp, boolean withPrior) {
					this.izp = izp;
					this.target = target;
					this.model = model;

					this.withPrior = withPrior;

					ps = patches.get(currentSet);

					Template tmp = new Template();
					ArrayList<double[]> priors = ps.getPriors();
					for(int i = 0; i < priors.size(); i++) {
						double[] pr = priors.get(i);
						tmp.addPoint((float)pr[0], (float)pr[1]);
					}

					result = new Template3D();
					result.copy(start);
				}

				public double func(double[] params) {
					return func(params, false);
				}

				/**
				 * params: 0 is scale, 1-3 translation, 4-6 the vector part of a rotation
				 * quaternion, 7 on the PCA weights scaled by ten standard deviations. All zeros
				 * give s=scale[0], t=T3D and dR=R with the mean shape, so the search starts at the
				 * current global pose.
				 */
				public double func(double[] params, boolean display) {
					//scale PCA params by the shape standard deviations
					for(int i = 0; i < params.length-7; i++)
						pcaParams[i] = params[i+7]*Math.sqrt(shapeVar.get(i))*10;	//TODO

					double[] recon = pca.multiply(pcaParams);
					for(int z = 0; z < recon.length; z++)
						recon[z] += avvec[z];

					result.unvectorise(recon);

					// Example: params[0]=1 gives a scale 1.1 times the current global scale.
					s = 1 + params[0]/10;	

					t[0] = params[1]*10;	//TODO scale by ? 10?
					t[1] = params[2]*10;	//TODO scale by ? 10?
					t[2] = params[3]*10;	//TODO scale by ? 10?

					Quaternion quat = new Quaternion(1, params[4]*0.1, params[5]*0.1, params[6]*0.1);		//TODO scale by ? 0.1?
					quat.normalise();

					dR = quat.getBigMat();

					// The translation offset is turned into the global frame and scaled before T3D
					// is added.
					t = R.multiply(t);	//t 3D

					s *= scale[0];
					for(int i = 0; i < 3; i++)
						t[i] = t[i]*scale[0] + T3D[i];

					//apply current global RST then apply TEST RST
					dR = R.multiply(dR);

					result.transform(dR, t, s);

					//project
					Template proj = ORASM3DMultiView.to2D(result, average.getActiveFlags());	//TODO active?

					// The shape penalty adds |b|/sqrt(var) for each PCA weight whose variance is
					// positive, so larger deformations cost more.
					double error = 0.0f;
					for(int i = 0; i < pcaParams.length; i++)
						if(shapeVar.get(i) > 0)
							error += Math.sqrt(pcaParams[i]*pcaParams[i]/shapeVar.get(i));     

					//strip method
					FloatImage strip = getStrip(proj, target, null);	//pass rect to get prior statistics
					// With the prior, each point's NCC is weighted by the Gaussian density of its
					// face-box position; alpha=5 sets how much matching outweighs the shape
					// penalty.
					if(withPrior) {
						float[] ncc = strip.nccPatchArray(model);

						for(int i = 0; i < proj.size(); i++) {
							double pr = evaluatePrior(i, proj.getPoint(i), rect);

							error -= ncc[i]*pr*alpha;
						}
					}
					else
						error -= strip.nccPatches(model)*alpha;

					if(display) {
						proj.write("CLM3D-test-iter"+iter+".tem");
						System.out.println("Error("+iter+") = "+error);
						iter++;
					}

					return error;
				}

				@Override
				public void onIteration(double[] params) {
					func(params, true);
				}

				//update global RST
				public void updateGlobalRigidParams() {
					// Commits the pose built by the last func call; func must run before this so
					// dR, s and t are set.
					R = dR;
					scale[0] = s;
					T3D = t;
				}
			}

			// The parameter vector starts at zero, i.e. at the current pose with the mean shape.
			CLMPowell powell = new CLMPowell(result, fimg, modelStrip, izp, true);

			double[] param = new double[pcaParams.length+7];
			int[] iter = {0};
			powell.powell(param, 1e-4, iter, 100);	//TODO change end tolerance and confirm max iterations
			// Evaluates param once more with display on, so result, dR, t and s reflect it before
			// updateGlobalRigidParams commits them.
			powell.func(param, true);

			result = powell.result;

			double[] front = {0, 0, 1};
			powell.updateGlobalRigidParams();
			// Rotating the forward axis gives a vector whose x component is the sine of the yaw:
			// below -10 degrees picks set 0, up to 10 degrees set 1, above that set 2; e.g. x=0.5
			// is 30 degrees, set 2.
			front = R.multiply(front);

			int newSet;
			if(Math.asin(front[0]) < Math.toRadians(-10))
				newSet = 0;
			else if(Math.asin(front[0]) < Math.toRadians(10))
				newSet = 1;
			else 
				newSet = 2;
			System.out.println("newSet = "+newSet+", angle = "+Math.toDegrees(Math.asin(front[0])));
			currentSet = newSet;
		}

		tem = ORASM3DMultiView.to2D(result, visible[currentSet]);
		template.copy(tem);

		prev2D = tem;
		prev3D = new Template3D();
		prev3D.copy(result);
		
		return result;
	}

	/**
	 * Patch size follows the distance between the first two points: a distance of 80 with pwidth
	 * 20 crops 40 pixels, never below 2. Each crop is centred on its point, resized to pwidth and
	 * copied side by side into the strip.
	 */
	public FloatImage getStrip(Template tem, FloatImage fimg, Rectangle rect) {
		int swidth;
		double eyesep = tem.getPoint(0).distance(tem.getPoint(1));
		FloatImage strip = new FloatImage(pwidth*tem.size(), pwidth);

		swidth = (int)(eyesep*pwidth/40);
		if(swidth < 2)
			swidth = 2;

		ArrayList<double[]> priors = patches.get(currentSet).getPriors();

		for(int i = 0; i < tem.size(); i++) {
			Point2D.Float p = tem.getPoint(i);

			FloatImage patch = fimg.getSubImage((int)(p.x-swidth/2), (int)(p.y-swidth/2), swidth, swidth);

			patch = patch.resize(pwidth, pwidth);

			for(int y = 0; y < pwidth; y++)
				for(int x = 0; x < pwidth; x++)
					strip.set_nocheck(x+pwidth*i, y, patch.get_nocheck(x, y));
			
			//update prior params. rect is NULL for non-prior op
			if(rect != null) {
				float x = ((p.x-rect.x)*128.0f)/rect.width;
				float y = ((p.y-rect.y)*128.0f)/rect.height;

				double[] pr = priors.get(i);
				pr[0] += x;
				pr[1] += y;

				pr[2] += x*x;
				pr[3] += y*y;
				pr[4] += x*y;
			}
		}
		return strip;
	}

	/**
	 * Reads prior entries 0-4 as a 2D mean and covariance and returns the Gaussian density at the
	 * point. The determinant is raised to at least 1, keeping the inverse and weight finite.
	 * Example: pxx=pyy=4, pxy=0 gives det 16 and, at the mean, 1/(2π·4)≈0.040.
	 */
	double evaluatePrior(int i, Point2D.Float pt, Rectangle rect) {

		double[] p = patches.get(currentSet).getPriors().get(i);

		double px = p[0];
		double py = p[1];
		double pxx = p[2];
		double pyy = p[3];
		double pxy = p[4];

		double det = (pxx*pyy - pxy*pxy);
		det = det < 1 ? 1 : det;

		double weight = 1/(Math.PI*2 * Math.sqrt(det));

		//calc inverse
		double PXX = pyy;
		// The 2x2 inverse swaps the diagonal and negates the off-diagonal before dividing by det.
		double PYY = pxx;
		double PXY = -pxy;

		PXX /= det;
		PYY /= det;
		PXY /= det;

		//normalise feature position to the 128x128 face box
		double x = (double)((pt.x - rect.x)*128.0f)/rect.width;
		double y = (double)((pt.y - rect.y)*128.0f)/rect.height;

		double dx = x - px;
		double dy = y - py;

		double dX = PXX*dx + PXY*dy;
		double dY = PXY*dx + PYY*dy;

		double d = -0.5 * (dx*dX + dy*dY);

		double v = Math.exp(d)*weight;

		return v;
	}

	private Rectangle enlarge(float percent, Rectangle rect) {

		// Example: x=100, width=50, percent 1.2 gives x=95, width 60.
		Rectangle big = new Rectangle( (int)(rect.x - (percent-1)*rect.width/2),rect.y,
				(int)(rect.width*percent), (int)(rect.height*percent));
		return big;
	}

	/**
	 * Reads whitespace-separated fields: point count, view count, starting view, PCA file, mean
	 * template, one patch file per view, views×count visibility booleans, then one variance per
	 * PCA column. File names resolve against the model file's directory.
	 */
	public void read(String file) throws IOException {

		FileReader fr = new FileReader(file);
		Scanner sc = new Scanner(fr);
		try {

		File f = new File(file).getAbsoluteFile();
		String directory = f.getParent();
		String separator = File.separator;

		count = sc.nextInt();
		views = sc.nextInt();
		currentSet = sc.nextInt();

		//load PCA
		pca = new BigMat();
		String pcaName = directory + separator + sc.next();
		pca.read(pcaName);

		//load average template and photometric PCAs
		average = new Template3D();
		average.readTemplate(directory + separator + sc.next());

		int i = 0;
		patches = new ArrayList<PatchSet>();
		for(; i < views; i++) {	//add views PCA files
			PatchSet patch = new PatchSet();
			patch.read(directory + separator + sc.next());
			patches.add(patch);
		}

		int j;
		visible = new ArrayList[views];

		viscount = new int[views];
		for(i = 0; i < views; i++){
			ArrayList<Boolean> vis = new ArrayList<Boolean>();

			for(j = 0; j < count; j++) {
				vis.add(sc.nextBoolean());
			}

			for(j = 0; j < count; j++) {
				if(vis.get(j))
					viscount[i]++;
			}

			visible[i] = vis;
		}

		shapeVar = new ArrayList<Double>();
		for(i = 0; i < pca.getWidth(); i++)
			shapeVar.add(sc.nextDouble());

		sc.close();

		avvec = average.vectorise();

		centre = new Point3f(average.getCentre());

		//avoid generating new arrays
		pcaParams = new double[pca.getWidth()];
		
		//use initial estimate
		Template3D result = new Template3D();
		result.copy(average);
		
		Template tem = new Template();
		
		ArrayList<double[]> priors0 = patches.get(currentSet).getPriors();
		for(i = 0; i < priors0.size(); i++) {
			double[] p = priors0.get(i);
			tem.addPoint((float)(p[0]), (float)(p[1]));
		}

		//use ortho as will be iterating on ortho model vars
		result.fitTo2DOrtho(tem, 128, 128, centre, R, T3D, scale);

		double[] centvec = {centre.x*scale[0], centre.y*scale[0], centre.z*scale[0]};
		centvec = R.multiply(centvec);

		//z must be 0 for global transform
		T3D[0] -= centvec[0];
		T3D[1] -= centvec[1];
		T3D[2] = 0;	//now centered

		result.transform(R, T3D, scale[0]);

		tem.write("CLM3D-prior.tem");
		tem = ORASM3DMultiView.to2D(result, result.getActiveFlags());
		
		tem.write("CLM3D-init.tem");
		} finally {
			sc.close();
		}
	}


	/**
	 * The list holds image and template names in pairs, quoted or bare; output goes to the
	 * template stem plus append, so "a.tem" with "_fit" becomes "a_fit.tem".
	 */
	public void batchDelineate(String file, String append) throws FileNotFoundException, IOException, PowellException {

		File f = new File(file);
		Scanner sc = new Scanner(f);
		try {

		String dir = f.getAbsoluteFile().getParent() + File.separator;

		String iname, tname, tname2;

		while(sc.hasNext()) {
			if(OESF.hasNextQuotedString(sc))
				iname = OESF.nextQuotedString(sc);
			else
				iname = sc.next();

			System.out.println("Delineating: "+iname);

			BufferedImage bimg = ImageIO.read(new File(dir+iname));

			if(OESF.hasNextQuotedString(sc))
				tname = OESF.nextQuotedString(sc);
			else
				tname = sc.next();

			Template tem = new Template();

			tname2 = tname.substring(0, tname.lastIndexOf("."))+append+".tem";

			delineate(bimg, tem, null);
			tem.write(dir+tname2);

			// Clearing prev2D makes the next image start from face detection instead of this
			// image's fit.
			prev2D = null;
		}
		} finally {
			sc.close();
		}
	}

	/**
	 * args: image path or .txt list, Haar cascade file, model file, and in batch mode the output
	 * suffix.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException, PowellException {

		boolean batch = false;

		//check first arg for input mode (a batch file must have a .txt suffix)
		if(args[0].endsWith(".txt")) 
			batch = true;

		HaarReader haar = new HaarReader(args[1], false);

		CLM3D clm3d = new CLM3D(haar);

		clm3d.read(args[2]);

		if(batch) {
			clm3d.batchDelineate(args[0], args[3]);
		}
		else {
			BufferedImage bimg = ImageIO.read(new File(args[0]));
			Template tem = new Template();

			Template3D t3d = clm3d.delineate(bimg, tem, null);
			tem.write("ORASM3Dtracker-test.tem");
			if(t3d != null)
				t3d.saveTemplate("ORASM3Dtracker-test.t3d", false);
		}
	}
}
