package DalvoZo.mdl;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.MultiscaleWarp;
import Facemorph.PCA;
import Facemorph.Template;

import DalvoZo.ObjectGeometry;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

/**
 * Fits a minimum description length model using an iterative algorithm.
 * The input is a database of faces, the output is a shape, texture and
 * probability map for every face. The texture maps are aligned such that the same
 * point on the object face lies at the same pixel location in every face model. The alignment
 * is based on the correspondance of edges between the faces.
 * Algorithm:
 * The texture maps are initially set to the original non-aligned faces.
 * The texture maps are then averaged to get an average texture map.
 * The aligning warp for each texture is then modified to bring the
 * texture map closer to the current average texture map.
 * The warps are then normalised against the average warp and the average is recalculated.
 */
public class multiScaleEdgeMDL {
	/**
	 * The partial warps that map the texture map points to the db faces.
	 */
	ArrayList<MultiscaleWarp> partialWarps = new ArrayList<MultiscaleWarp>();
	/**
	 * The partial probability maps
	 */
	ArrayList<FloatImage[]> pmaps = new ArrayList<FloatImage[]>();
	/**
	 * The db objects
	 */
	ArrayList<ObjectGeometry> objs = new ArrayList<ObjectGeometry>();
	/**
	 * The mdl objects 
	 */
	ArrayList<ObjectGeometry> warpedObjs = new ArrayList<ObjectGeometry>();
	/**
	 * Every warp, image and point array is sized from the first face's image, so all faces are
	 * expected to share that size.
	 */
	int width, height;
	int current;
	/**
	 * The average yuv image and pmap.
	 */
	FloatImage[][] average;
	/**
	 * The subject yuv image
	 */
	FloatImage[] subject = new FloatImage[3], subwarped = new FloatImage[3];
	
	Point2D.Float[] pts, initialPts;
	
	int count = 0;
	static FileWriter fw;
	
	public multiScaleEdgeMDL(ArrayList<ObjectGeometry> objs, int readInitial) throws IOException {
		this.objs = objs;
		
		// load the images and initial partial warps
		BufferedImage bimg = objs.get(0).getImage();
		width = bimg.getWidth();
		height = bimg.getHeight();
		
		for(int i=0;i<objs.size();i++) {
			// There is one warp per face. partialWarps, warpedObjs and pmaps are kept in step by
			// index.
			MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);
			partialWarps.add(lw);
			
			ObjectGeometry model = new ObjectGeometry();
			// Faces at or past readInitial start as a copy of face 0 and are then adapted to their
			// own face. Face 0 is always a plain copy of objs.get(0), so objs must not be empty.
			if(i==0 || i>=readInitial) {
				model.copy(objs.get(0));
			}
			if(i!=0) {
				if(i<readInitial) {
					model.read("iteration0_"+i+".obj", "iteration0_"+i+".jpg");
				}
				else {
					model.autoAdaptShape(objs.get(i), false);
				}
			}
			warpedObjs.add(model);
			
			// The pmap has four channels. getObjects reads channels 0 to 2 as vertex x, y and z.
			FloatImage[] pmap = OpenGLMDLfitter.createPMap(model);
			pmaps.add(pmap);

			System.out.println("Initialised "+i);
		}
		for(int k=0;k<3;k++) {
			subject[k] = new FloatImage(width, height);
		}
	}
	
	/**
	 * Calculates the average texture map and average pmap
	 * @param leaveOut index of the face to exclude from the average, or -1 to use all faces
	 * @return the average yuv image and the average pmap
	 */
	FloatImage[][] calculateAverage(int leaveOut) {
		FloatImage[] avFimg = new FloatImage[3];
		FloatImage[] avPmap = new FloatImage[4];
		for(int i=0;i<3;i++) {
			avFimg[i] = new FloatImage(width, height);
		}
		for(int i=0;i<4;i++) {
			avPmap[i] = new FloatImage(width, height);
		}
		// j counts only the faces included, so addToAverage gets a gap-free count even when
		// leaveOut skips an index. A leaveOut of -1 includes every face.
		int j=0;
		for(int i=0;i<objs.size();i++) {
			if(i!=leaveOut) {
				MultiscaleWarp shift = partialWarps.get(i);
				FloatImage[] fimg = new FloatImage[3];
				for(int k=0;k<3;k++) {
					fimg[k] = new FloatImage(width, height);
				}
				FloatImage.convertImageYUV(warpedObjs.get(i).getImage(), fimg[0], fimg[1], fimg[2], null);
				
				for(int k=0;k<3;k++) {
					fimg[k] = shift.warpFloatImage(fimg[k]);
					avFimg[k].addToAverage(fimg[k], j);
				}
				
				FloatImage pmap[] = pmaps.get(i);
				FloatImage[] warpedPmap = new FloatImage[4];
				for(int k=0;k<4;k++) {
					warpedPmap[k] = shift.warpFloatImage(pmap[k]);
					avPmap[k].addToAverage(warpedPmap[k], j);
				}
				j++;
			}
		}
		
		FloatImage[][] result = {avFimg, avPmap};
		return result;
	}
	
	/**
	 * Iteratively optimises the faces using the average face and probability maps
	 */
	void optimiseFixed() {
		// average holds {yuv[3], pmap[4]}, and average[1] is passed to fitting as the pmap.
		average = calculateAverage(-1);
		int maxIts = 10;
		for(int i=0;i<maxIts;i++) {
			System.out.println("Iteration "+i+" of "+maxIts);
			
			// These files are written before each pass, so the iteration0_ files the constructor
			// reads with readInitial come from an earlier run's first pass.
			writeObjects("iteration"+i+"_");
			
			{
				BufferedImage bimg = FloatImage.reconvertImageYUV(average[0][0], average[0][1], average[0][2]);
				
		        try {
					ImageIO.write(bimg, "jpeg", new File("GIR_av_"+i+".jpg"));
				} catch (IOException e) {
					e.printStackTrace();
				}	        
			}
			
			// move each texture map into alignment with the average
			int jstart = 0;
			for(int j=jstart;j<objs.size();j++) {
				System.out.println("Face "+j);
				current = j;
 				MultiscaleWarp warp = partialWarps.get(current);
				
				// The subject is reloaded from the unwarped texture for every face. Only Y is
				// pre-warped by the old warp, because edge fitting uses luminance alone.
				FloatImage.convertImageYUV(warpedObjs.get(current).getImage(), subject[0], subject[1], subject[2], null);
				
				{
					subject[0] = warp.warpFloatImage(subject[0]);
				}

				MultiscaleWarp lw = new MultiscaleWarp(width, height);
				// the warp resolution gets finer as the iterations progress
				int div = width/(maxIts-i);
				// The 16 floor keeps the step size usable on small images. For example, width 512
				// gives 51 on iteration 0 and 512 on iteration 9, and maxIts-i never reaches zero.
				div = div<16 ? 16 : div;
				FloatImage[] pmap = pmaps.get(current);
				subject[0].multiEdgeWarp(average[0][0], pmap, average[1], lw, div, 0);
				// The concatenation must come before U and V are warped below. Those channels are
				// still unwarped and need the whole updated warp, while Y already carries the old
				// warp and only needs lw.
				warp.concatenate(lw, warp);
				
				subject[0] = lw.warpFloatImage(subject[0]);
				subject[1] = warp.warpFloatImage(subject[1]);
				subject[2] = warp.warpFloatImage(subject[2]);
				
				{
					BufferedImage bimg3 = FloatImage.reconvertImageYUV(subject[0], subject[1], subject[2]);
			        try {
						ImageIO.write(bimg3, "jpeg", new File("GIR_subwarp"+i+"_"+j+".jpg"));
					} catch (IOException e) {
						e.printStackTrace();
					}	        
				}
			}
			// normalise warps
			normaliseWarps();
			// update average
			average = calculateAverage(-1);
		}
		
		{
			BufferedImage bimg = FloatImage.reconvertImageYUV(average[0][0], average[0][1], average[0][2]);
			
	        try {
				ImageIO.write(bimg, "jpeg", new File("GIR_av_final.jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}	        
		}
	}

	/**
	 * Calculates the mean of all partial warps
	 * @return the average warp
	 */
	MultiscaleWarp averageWarps() {
		MultiscaleWarp avWarp = new MultiscaleWarp(width, height, width, height);
		
		Point2D.Float[] source = new Point2D.Float[width*height], dest = new Point2D.Float[width*height];

		int i=0;
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				source[i] = new Point2D.Float(x, y);
				dest[i] = new Point2D.Float(0, 0);
				i++;
			}
		}
		float N = partialWarps.size();
		for(MultiscaleWarp w : partialWarps) {
			i=0;
			for(int y=0;y<height;y++) {
				for(int x=0;x<width;x++) {
					float[] u = w.get(x, y);
					// N is a float, so each shift adds its share of the mean without integer
					// division.
					dest[i].x+=u[0]/N;
					dest[i].y+=u[1]/N;
					
					i++;
				}
			}
		}
		avWarp.interpolate(source.length, source, dest, false);
		
		return avWarp;
	}
	
	/**
	 * Re-expresses each partial warp relative to the average warp
	 */
	void normaliseWarps() {
		// calculate average warp
		MultiscaleWarp avWarp = averageWarps();
		
		Point2D.Float[] source = new Point2D.Float[width*height], dest = new Point2D.Float[width*height];

		int i=0;
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				source[i] = new Point2D.Float(0, 0);
				dest[i] = new Point2D.Float(0, 0);
				i++;
			}
		}
		
		for(MultiscaleWarp w : partialWarps) {
			i=0;
			for(int y=0;y<height;y++) {
				for(int x=0;x<width;x++) {
					// u is original warp
					float[] u = w.get(x, y);
					// v is average warp
					float[] v = avWarp.get(x, y);
					// source is the average warp position
					// dest is old w values
					dest[i].x = u[0];
					dest[i].y = u[1];
					
					source[i].x = v[0];
					source[i].y = v[1];
					
					i++;
				}
			}
			// Each warp is refitted from average-warp positions to its old positions. Its shifts
			// are then relative to the average, not to the pixel grid.
			w.interpolate(source.length, source, dest, false);
		}
	}
	
	/**
	 * Calculates the inverse warp from dest to source points
	 * @param w the warp to invert
	 * @return the inverse warp
	 */
	public MultiscaleWarp invertWarp(MultiscaleWarp w) {
		Point2D.Float[] source = new Point2D.Float[width*height], dest = new Point2D.Float[width*height];

		int i=0;
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				source[i] = new Point2D.Float(x, y);
				float[] u = w.get(x, y);
				dest[i] = new Point2D.Float(u[0], u[1]);
				i++;
			}
		}
		MultiscaleWarp w2 = new MultiscaleWarp(w.getWidth(), w.getHeight());
		// Swapping dest and source fits the warp in the reverse direction.
		w2.interpolate(source.length, dest, source, false);
		return w2;
	}
		
	/**
	 * Projects every warp onto the principal components of the warps
	 * @param dotProducts
	 * @param percentVar how much variance to preserve
	 */
	void projectAllWarps(BigMat dotProducts, double percentVar) {
		// calculate the svd for the warps
		BigMat subMat = dotProducts.copy();
		
		double[] vec = new double[partialWarps.size()];
		
		BigMat V = new BigMat(dotProducts.getWidth(), dotProducts.getHeight());
		double[] diag = new double[dotProducts.getWidth()];
		subMat.svdcmp(V, diag);
		
		double totalVariance = 0;
		double diagCopy[] = new double[diag.length];
		int order[] = new int[diag.length];
		for(int i=0;i<diag.length;i++) {
			totalVariance+=diag[i];
			diagCopy[i] = diag[i];
			order[i] = i;
		}
		
		// order[j] keeps the original column of the j-th sorted value, so the columns of V can
		// still be found after sorting.
		PCA.quickSort(diagCopy, order, 0, diag.length);

		// explained variance
		int l=0;
		// percentVar is a fraction of total variance. For example, diag 5,3,2 with percentVar 0.7
		// gives 0.5 after one component and 0.8 after two, so usedComps is 2. l never exceeds the
		// number of warps.
		for(double varExp = 0;varExp<percentVar && l<diag.length;l++) {
			varExp+=diagCopy[l]/totalVariance;
		}
		int usedComps = l;
		for(;l<diag.length;l++) {
			diagCopy[l] = 0;
		}
		
		// desired new components
		ArrayList<MultiscaleWarp> pcaWarps = new ArrayList<MultiscaleWarp>();
		
		MultiscaleWarp warp = partialWarps.get(0);
		// calculate components
		for(int j=0;j<usedComps;j++) {
			MultiscaleWarp w = new MultiscaleWarp(warp.width, warp.height);
			for(int i=0;i<partialWarps.size();i++) {
				MultiscaleWarp w2 = partialWarps.get(i);
				float weight = (float)V.get(i, order[j]);
				for(int k=0;k<w.width*w.height;k++) {
					w.xshift[k] += weight*w2.xshift[k];
					w.yshift[k] += weight*w2.yshift[k];
				}
			}
			// projectWarp uses each dot product directly as a coefficient, so every component is
			// scaled to unit length here. A zero-length component gives non-finite shifts.
			normaliseWarp(w);
			pcaWarps.add(w);
		}
		
		for(int j=0;j<partialWarps.size();j++) {
			MultiscaleWarp w = partialWarps.get(j);
			projectWarp(w, pcaWarps);
		}
	}
	
	/**
	 * Normalise warp to magnitude of 1
	 * @param w
	 */
	void normaliseWarp(MultiscaleWarp w) {
		double mag = warpMagnitude(w);
		for(int i=0;i<w.width*w.height;i++) {
			w.xshift[i] /= mag;
			w.yshift[i] /= mag;
		}
	}
	
	double warpMagnitude(MultiscaleWarp w) {
		double mag = 0;
		for(int i=0;i<w.width*w.height;i++) {
			mag+=w.xshift[i]*w.xshift[i];
			mag+=w.yshift[i]*w.yshift[i];
		}
		return Math.sqrt(mag);
	}
	
	void projectWarp(MultiscaleWarp w, ArrayList<MultiscaleWarp> pcaWarps) {
		// calculate required weights
		double weights[] = new double[pcaWarps.size()];
		
		// project the warp onto the component warps
		for(int i=0;i<pcaWarps.size();i++) {
			// The weights are computed before the shift arrays are replaced below, since they read
			// the old shifts.
			weights[i] = warpDotProduct(w, pcaWarps.get(i));
		}

		// regenerate warp using new components
		w.xshift = new float[w.width*w.height];
		w.yshift = new float[w.width*w.height];
		for(int i=0;i<pcaWarps.size();i++) {
			MultiscaleWarp w2 = pcaWarps.get(i);
			for(int k=0;k<w.width*w.height;k++) {
				w.xshift[k] += weights[i]*w2.xshift[k];
				w.yshift[k] += weights[i]*w2.yshift[k];
			}
		}
	}
	
	/**
	 * Approximates the current warp using all the other warps by linear regression.
	 * The dotProducts matrix contains dot products of the warps which is used to calculate
	 * the weighted sum of all the other warps. The singular value decomposition is used to do
	 * the linear regression.
	 * @param dotProducts
	 * @param current
	 */
	void projectWarp(BigMat dotProducts, int current) {
		// calculate the svd for the other warps
		BigMat subMat = dotProducts.subMat(current, current);
		
		// vec = c,j
		double[] vec = new double[partialWarps.size()-1];

		MultiscaleWarp w = partialWarps.get(current);
		
		// calculate weights
		for(int i=0,j=0;i<partialWarps.size();i++) {
			if(i!=current) {
				// vec skips the current warp, keeping it aligned with the rows of subMat. At least
				// two warps are needed.
				vec[j++] = dotProducts.get(current, i);
			}
		}
		
		BigMat V = new BigMat(subMat.getWidth(), subMat.getHeight());
		double[] diag = new double[vec.length];
		subMat.svdcmp(V, diag);
		
		// solve for weights of partialWarps at warp w, result is in res
		double res[] = new double[vec.length];
		subMat.svbksb(diag, V, vec, res, 0.0001);

		// regenerate warp using other warps
		int j=0;
		w.xshift = new float[w.width*w.height];
		w.yshift = new float[w.width*w.height];
		for(int i=0;i<partialWarps.size();i++) {
			if(i!=current) {
				MultiscaleWarp w2 = partialWarps.get(i);
				for(int k=0;k<w.width*w.height;k++) {
					// res[j] is indexed by j, which skips current in the same way as vec.
					w.xshift[k] += res[j]*w2.xshift[k];
					w.yshift[k] += res[j]*w2.yshift[k];
				}
				j++;
			}
		}
	}
	
	/**
	 * Updates the changed row and col in the dot products matrix 
	 * @param current
	 * @param bm
	 */
	void updateDotPoducts(int current, BigMat bm) {
		MultiscaleWarp w = partialWarps.get(current);
		for(int i=0;i<partialWarps.size();i++) {
			MultiscaleWarp w2 = partialWarps.get(i);
			double dp = warpDotProduct(w, w2);
			// The row and the column are both written, so the matrix stays symmetric, and the
			// diagonal entry i==current is included.
			bm.put(current, i, dp);
			bm.put(i, current, dp);
		}
	}
	
	BigMat warpDotProducts() {
		BigMat bm = new BigMat(partialWarps.size(), partialWarps.size());
		for(int i=0;i<partialWarps.size();i++) {
			MultiscaleWarp w1 = partialWarps.get(i);
			// j starts at i because the mirrored entry is filled in the same step.
			for(int j=i;j<partialWarps.size();j++) {
				MultiscaleWarp w2 = partialWarps.get(j);
				bm.put(i, j, warpDotProduct(w1, w2));
				bm.put(j, i, bm.get(i, j));
			}
		}
		return bm;
	}
	
	double warpDotProduct(MultiscaleWarp w1, MultiscaleWarp w2) {
		double dp = 0;
		for(int i=0;i<w1.width*w1.height;i++) {
			dp+=w1.xshift[i]*w2.xshift[i];
			dp+=w1.yshift[i]*w2.yshift[i];
		}
		return dp;
	}
	
	/**
	 * Returns a random permutation of the integers 0 to size-1.
	 * @param size
	 * @return
	 */
	static int[] getRandomOrder(int size) {
		int[] order = new int[size];
		for(int i=0;i<size;i++) {
			order[i] = i;
		}
		
		for(int i=0;i<size;i++) {
			int v = (int)(size*Math.random());
			int tmp = order[i];
			order[i] = order[v];
			order[v] = tmp;
		}
		return order;
	}
	
	/**
	 * Produces an object for every face, with its texture warped by its partial warp and
	 * its texture coordinates moved by the inverse of the first partial warp.
	 * @return
	 */
	public ArrayList<ObjectGeometry> getObjects() {
		// Face 0's texture coordinates, moved by the inverse of warp 0, are shared by every output
		// face.
		MultiscaleWarp w = partialWarps.get(0);
		MultiscaleWarp w2 = invertWarp(w);
		
		// use a different texture map for every face
		{
			ObjectGeometry obj = objs.get(0);
			Vector<TexCoord2f> coords = obj.getTexCoords();
			Vector<TexCoord2f> warpedCoords = new Vector<TexCoord2f>();
			for(int i=0;i<coords.size();i++) {
				TexCoord2f t = coords.get(i);
				// Texture coordinates are mapped to pixels with v flipped. For example,
				// t=(0.25,0.75) on 512x512 samples pixel (128,128), and the result is divided back
				// and flipped again.
				float[] u = w2.sample(t.x*width, (1-t.y)*height);
				TexCoord2f t2 = new TexCoord2f(u[0]/width, 1-u[1]/height);
				warpedCoords.add(t2);
			}
			
			ArrayList<ObjectGeometry> outputObjs = new ArrayList<ObjectGeometry>();
			
			for(int i=0;i<objs.size();i++) {
				w = partialWarps.get(i);
				FloatImage[] pmap = pmaps.get(i);
				ObjectGeometry obj2 = new ObjectGeometry();
				obj2.copy(warpedObjs.get(i));
				FloatImage[] warpedPmap = new FloatImage[4];
					
				FloatImage[] fimg = obj2.getFloatImage();
				for(int j=0;j<4;j++) {
					warpedPmap[j] = w.warpFloatImage(pmap[j]);
				}
				for(int j=0;j<3;j++) {
					fimg[j] = w.warpFloatImage(fimg[j]);
				}
				obj2.setTexture(fimg);
				
				Vector<Point3f> verts = obj2.getVertices();
				Vector<TexCoord2f> texCoords = obj2.getTexCoords();
				
				// Texture coordinates and vertices are indexed together using face 0's coordinate
				// count. Every model must therefore have at least that many of each, with one
				// coordinate per vertex.
				for(int j=0;j<warpedCoords.size();j++) {
					TexCoord2f t = texCoords.get(j);
					TexCoord2f t2 = warpedCoords.get(j);
					t.x = t2.x;
					t.y = t2.y;
					
					Point3f vert = verts.get(j);
					// Each vertex is replaced by the first three pmap channels, sampled at its new
					// texture coordinate.
					vert.x = warpedPmap[0].sample(t.x*width, (1-t.y)*height);
					vert.y = warpedPmap[1].sample(t.x*width, (1-t.y)*height);
					vert.z = warpedPmap[2].sample(t.x*width, (1-t.y)*height);
				}
				
				outputObjs.add(obj2);
			}
			return outputObjs;
		}
	}
	
	/**
	 * Converts the model to a set of templates.
	 * @param tem template is warped to match mdl head shape. Either an average or representative face.
	 * @return
	 */
	public ArrayList<Template> getTemplates(Template tem) {
		MultiscaleWarp w = partialWarps.get(0);
		MultiscaleWarp w2 = invertWarp(w);
		// t is cloned before tem is warped, so the first entry keeps the caller's shape. tem
		// itself is modified, and the later clones start from the warped copy.
		Template t = tem.clone();
		tem.warp(w2);
		
		ArrayList<Template> templates = new ArrayList<Template>();
		// add average face
		templates.add(t);
		
		// warp the average template to match each model face
		for(int i=1;i<objs.size();i++) {
			w = partialWarps.get(i);
			t = tem.clone();
			t.warp(w);
			templates.add(t);
		}

		return templates;
	}
	
	/**
	 * Write the model
	 * @param label
	 */
	public void writeObjects(String label) {
		// This local copy shadows the field. getObjects returns new objects, so the field is left
		// untouched.
		ArrayList<ObjectGeometry> warpedObjs = getObjects();
		for(int i=0;i<warpedObjs.size();i++) {
			try {
				warpedObjs.get(i).write(label+i+".obj", label+i+".jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Read the object list file given as the first argument and fit mdl model. Model is written automatically.
	 * @param args
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void main(String args[]) throws FileNotFoundException, IOException {
		ArrayList<ObjectGeometry> objs = new ArrayList<ObjectGeometry>();

		// The object list file must be given as the first argument.
		Scanner sc = new Scanner(new File(args[0]));
		while (sc.hasNext()) {
			String iname;
			if (hasNextQuotedString(sc)) {
				iname = nextQuotedString(sc);
			} else {
				iname = sc.next();
			}

			System.out.println("Reading: "+iname);
			try {
				ObjectGeometry img = new ObjectGeometry();
				// A face that fails to read is skipped, so positions in objs need not match
				// positions in the list file.
				img.read(iname, ObjectGeometry.getImgFile(iname));
				objs.add(img);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		sc.close();

		// With readInitial 20, faces 1 to 19 are read from iteration0_ files in the working
		// directory.
		multiScaleEdgeMDL gir = new multiScaleEdgeMDL(objs, 20);
		gir.optimiseFixed();
		gir.writeObjects("final");
	}
	
	/**
	 * Checks whether the next token starts with a double quotation mark.
	 */
	public static boolean hasNextQuotedString(Scanner sc) {
		return sc.hasNext("\\\".*");
	}

	/**
	 * Finds the next quoted string token.
	 * Quoted strings are defined by double quotation marks at the start and end
	 * of the string.
	 * 
	 * @return the next token string not including the quotes.
	 */
	public static String nextQuotedString(Scanner sc) {
		if (!sc.hasNext())
			throw new NoSuchElementException();
		// Look for a double quotation mark at the start
		if (!hasNextQuotedString(sc))
			throw new InputMismatchException();
		// The name runs from the opening quote to the next quote, spaces included. Only the two
		// outer quote characters are stripped.
		String s = sc.findWithinHorizon("\\\".*?\\\"", 0);
		if (s == null)
			throw new InputMismatchException();
		// Strip the quotes from the start and end of the string.
		return s.substring(1, s.length() - 1);
	}
}
