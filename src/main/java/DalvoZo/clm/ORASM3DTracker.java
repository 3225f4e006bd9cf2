/*
 * Tracks a 3D face shape model through a sequence of images by fitting a PCA shape model with a
 * scaled orthographic pose to landmark responses from correlation filters. read loads the model,
 * filter and visibility data and must run before any delineate call. track walks a list of image
 * and template files and calls delineateMOSSE for each frame. Each delineate call crops a 128×128
 * window at rect and estimates pose (R, T3D, scale) and shape in a coarse-to-fine loop. It then
 * stores the frame's spectrum in previous and the fit in prev3D and prev2D for the next call, and
 * the pose is shifted into crop coordinates only while fitting.
 */
package DalvoZo.clm;

import Facemorph.BigMat;
import Facemorph.Complex;
import Facemorph.FloatImage;
import Facemorph.PCA;
import Facemorph.Template;
import Facemorph.haar.HaarReader;
import Facemorph.oesf.OESF;
import DalvoZo.ImageZoomPanel;

import DalvoZo.Template3D;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class ORASM3DTracker {
    /**
     * Shape PCA basis read from file; its width is the number of shape modes and its height the
     * length of a vectorised 3D template, three values per point.
     */
    BigMat pca;
    Template prev2D = null;
    Template3D average;
    Template3D prev3D = null;
    ArrayList<FloatImage> responses;
    ArrayList<FilterSet> filters;
    /**
     * One variance per pca column, used to weight the prior term on the shape part of the update.
     */
    ArrayList<Double> shapeVar;
    /**
     * Visibility flags per view, one list for each of the five filter sets, each with one entry
     * per model point.
     */
    ArrayList<Boolean> visible[];
    /**
     * Number of true flags in each visible list; read replaces this array.
     */
    int viscount[] = new int[5];
    /**
     * Spectrum of the last preprocessed 128×128 crop; null until the first frame is fitted, which
     * both delineate methods test to choose initialisation.
     */
    Complex previous[] = null;
    /**
     * Crop and filter size used for every FFT.
     */
    int dim[] = new int[] {128,128};
    /**
     * View whose visibility flags, and in delineate whose filters, the next frame uses; set 2 is
     * the frontal one.
     */
    int currentSet = 2;
    double angle;
    /**
     * Jacobian of the shape vector: seven pose columns (scale, three small rotations, three
     * translations) followed by the pca columns, built by getComponents3D.
     */
    BigMat pcaMat;
    double avvec[]; // average 3D shape
    double pcaUpdate[]; // pca components for the shape
    Point3f centre;
    /**
     * Current model rotation; scale and T3D are arrays so that fitTo2DOrtho can write into them.
     */
    BigMat R = new BigMat(3,3);
    double scale[] = new double[] {0};
    double T3D[] = new double[] {0,0,0};
    HaarReader haar;
    /**
     * Crop window in image coordinates; it is assigned only when previous is null, so later frames
     * reuse the first frame's window.
     */
    Rectangle rect;

    /**
     * Enlarges a rectangle by a specified factor
     *
     * @param percent Amount to multiply the original rectangle by
     * @param rect The original rectangle
     *
     * @return The new enlarged rectangle
     */
    private Rectangle enlarge(float percent,Rectangle rect) {
        // Only x is shifted, by half the growth, while y stays put, so the box grows to both sides
        // but only downward; e.g. 1.2 on (50,40,100,100) gives (40,40,120,120).
        Rectangle big = new Rectangle((int) (rect.x-(percent-1)*rect.width/2),rect.y,
                                      (int) (rect.width*percent),(int) (rect.height*percent));
        return big;
    }

    /**
     * Shrinks a rectangle by a specified factor
     *
     * @param percent Amount to multiply the original rectangle by
     * @param rect The original rectangle
     *
     * @return The new shrunk rectangle
     */
    private Rectangle shrink(float percent,Rectangle rect) {
        // Undoes enlarge up to int truncation: (40,40,120,120) with 1.2 gives x = 40+0.2*120/2.4 =
        // 50 and width 100.
        Rectangle big = new Rectangle((int) (rect.x+(percent-1)*rect.width/(2*percent)),rect.y,
                                      (int) (rect.width/percent),(int) (rect.height/percent));
        return big;
    }

    public void read(String folder,String name,HaarReader haar) throws IOException {
        // initialise basic data structures
        this.haar = haar;
        File dir = new File(folder);
        // Normalises the folder to end in a separator so the file names read below can be
        // appended.
        folder = dir.getPath() + File.separator;
        // The .c3dt file lists, in order: point count, pca file, average template file, count
        // entries of filter image plus five prior values, five views of count visibility flags,
        // and one variance per pca column.
        Scanner sc = new Scanner(new File(folder + name + ".c3dt"));
        try {
        int count = sc.nextInt();
        pca = new BigMat();
        shapeVar = new ArrayList<Double>();

        // read training data
        pca.read(folder + sc.next());
        average = new Template3D();
        average.readTemplate(folder + sc.next());
        ArrayList<Complex[]> filt = new ArrayList<Complex[]>();
        ArrayList<double[]> priors = new ArrayList<double[]>();

        for (int i = 0; i < count; i++) {
            FloatImage fimg = new FloatImage();
            fimg.read(folder + sc.next());
            double pr[] = new double[5];
            for (int j = 0; j < 5; j++) {
                pr[j] = sc.nextDouble();
            }
            priors.add(pr);
            // Each filter image is made complex and moved to the frequency domain at dim size, so
            // correlation can work on spectra.
            Complex filter[] = OESF.convert(fimg);
            Complex.fftNd(filter, dim, false);
            filt.add(filter);
        }

        // read visibility data and initialise the filter sets
        int views = 5;
        visible = new ArrayList[views];
        viscount = new int[views];
        for (int i = 0; i < views; i++) {
            ArrayList<Boolean> vis = new ArrayList<Boolean>();
            for (int j = 0; j < count; j++) {
                vis.add(sc.nextBoolean());
            }
            for (int j = 0; j < count; j++) {
                if (vis.get(j)) viscount[i]++;
            }
            visible[i] = vis;
        }
        filters = new ArrayList<FilterSet>();
        for (int i = 0; i < views; i++) {
            // Each set is sized by its own visible point count; set 2 gets the file's filters and
            // priors, the others get priors from initialisePriors below.
            FilterSet fs = new FilterSet(viscount[i]);
            filters.add(fs);
        }
        // The filters and priors read above belong to the frontal set 2.
        filters.get(2).filters = filt;
        filters.get(2).priors = priors;
        for (int i = 0; i < pca.getWidth(); i++) {
            shapeVar.add(sc.nextDouble());
        }
        } finally {
            sc.close();
        }

        // create a matrix out of the pca components extended by the
        // scale, rotation and x,y,z translation components
        avvec = average.vectorise();
        // Built without normalisation, so the columns are the raw pose derivatives of the average
        // followed by the pca modes.
        pcaMat = getComponents3D(avvec, false);
        centre = new Point3f(average.getCentre());
        // One coefficient per pca mode, all zero so the model starts at the average.
        pcaUpdate = new double[pcaMat.getWidth()-7];

        // perform an orthogonal projection of the average model to 2D

        Template3D result = new Template3D();
        result.copy(average);
        Template tem = new Template();
        ArrayList<double[]> priors0 = filters.get(2).getPriors();
        currentSet = 2;
        for (int i = 0; i < priors0.size(); i++) {
            double[] p = priors0.get(i);
            tem.addPoint((float) p[0],(float) p[1]);
        }
        // Fits the average to the set-2 prior positions in the 128×128 crop frame, writing R, T3D
        // and scale[0].
        result.fitTo2DOrtho(tem, 128, 128, centre, R, T3D, scale);
        // T3D is moved by the rotated, scaled centre and its depth zeroed before transforming, the
        // same correction both delineate methods make after fitting.
        double centvec[] = new double[] {centre.x*scale[0],centre.y*scale[0],centre.z*scale[0]};
        centvec = R.multiply(centvec);
        T3D[0] -= centvec[0];
        T3D[1] -= centvec[1];
        T3D[2] = 0;
        result.transform(R,T3D,scale[0]);
        tem.write("ORASM-track-prior.tem");
        tem = to2D(result,result.getActiveFlags());
        tem.write("ORASM-track-init.tem");
        BigMat dR = new BigMat(3,3);
        dR.put(1,1,1);
        // The other views are rotations about the y axis: theta runs -72, -36, 36 and 72 degrees
        // for sets 0, 1, 3 and 4, and 0 is skipped for set 2.
        double theta = Math.toRadians(-72.0);
        double delta = Math.toRadians(36.0);
        for (int i = 0; i < 5; i++) {
            if (i == 2) { theta += delta; continue; }
            double C = Math.cos(theta);
            double S = Math.sin(theta);
            dR.put(0,0,C);
            dR.put(0,2,-S);
            dR.put(2,0,S);
            dR.put(2,2,C);
            BigMat rot = R.multiply(dR);
            // Each view's priors come from the average posed at R times the extra rotation,
            // limited to that view's visible points.
            filters.get(i).initialisePriors(average,rot,T3D,scale[0],priors0,visible[i]);
            theta += delta;
        }
        // Empty holders that the delineate methods copy into.
        prev3D = new Template3D();
        prev2D = new Template();
    }

    /**
     * Fits the model to one frame, using Haar detection to place the crop on the first call and
     * the stored fit afterwards; returns null if no face is found, else the 3D result in image
     * coordinates, and writes the 2D points into template.
     */
    public Template3D delineate(BufferedImage bimg,Template template,ImageZoomPanel izp) {
        Template3D   result = new Template3D();
        Template       tem = new Template();
        if (previous == null) {
            result.copy(average);
            rect = OESF.detectFace(bimg,haar);
            if (rect == null) {
                System.out.println("Face not detected!");
                return null;
            }
            // Enlarged by 1.2 to leave margin around the detected face.
            rect = enlarge(1.2f,rect);
            ArrayList<double[]> priors = filters.get(2).getPriors();
            currentSet = 2;
            for (int i = 0; i < priors.size(); i++) {
                double[] p = priors.get(i);
                tem.addPoint((float) p[0],(float) p[1]);
            }
            result.fitTo2DOrtho(tem, 128, 128, centre, R, T3D, scale);
            double centvec[] = new double[] {centre.x*scale[0],centre.y*scale[0],centre.z*scale[0]};
            centvec = R.multiply(centvec);
            T3D[0] -= centvec[0];
            T3D[1] -= centvec[1];
            T3D[2] = 0;
            result.transform(R,T3D,scale[0]);
            tem = to2D(result,visible[currentSet]);
        } else {
            result.copy(prev3D);
            tem.copy(prev2D);
            // Moves the stored pose from image into crop coordinates; e.g. with a rect width of
            // 256, scale is multiplied by 128/256 = 0.5.
            T3D[0] -= rect.x;
            T3D[1] -= rect.y;
            scale[0] *= (128.0f/rect.width);
        }
        // dispTemp maps crop points back to image pixels: x = 64 in a 256-wide rect at x = 100
        // becomes 100+64*256/128 = 228.
        Template dispTemp = tem.clone();
        for (int i = 0; i < dispTemp.size(); i++) {
            Point2D.Float q = dispTemp.getPoint(i);
            q.x = rect.x+q.x*rect.width/128;
            q.y = rect.y+q.y*rect.height/128;
        }
        template.copy(dispTemp);
        dispTemp.write("ORASM3D-test-init.tem");

        // Weight of the shape prior; at 0.00 the diagonal terms added below are zero.
        double lambda = 0.00;
        int rw = viscount[currentSet];
        FloatImage fimg = new FloatImage();
        fimg.convertImage(bimg);
        fimg = fimg.getSubImage(rect.x,rect.y,rect.width,rect.height);
        fimg = fimg.resize(128,128);
        OESF.preprocess(fimg);
        FilterSet fs = filters.get(currentSet);
        // Correlation responses of this set's filters with the crop, read by getResponse below.
        fs.updateResponses(fimg);

        BigMat covar = new BigMat(rw*2,rw*2);
        double mean[] = new double[covar.getWidth()];

        double shrink = 1;
        int winSize = 25;
        double update[];
        int k = 0;
        // Coarse to fine: winSize takes 25, 13, 7, 4 and 2, so the loop runs five times with a
        // shrinking search window.
        while (winSize > 1) {
          for (int i=0; i < rw; i++) {
            Point2D.Float q = tem.getPoint(i);
            double cqf[] = new double[6];
            // getResponse fills cqf with the response peak (0,1) and a 2×2 covariance (2, 3 and
            // shared 4) for point i; mean gets the offset from the current point to that peak.
            fs.getResponse(i,shrink,cqf,winSize);
            mean[2*i] = cqf[0]-q.x;
            mean[2*i+1] = cqf[1]-q.y;
            covar.put(2*i,2*i,cqf[2]);
            covar.put(2*i+1,2*i+1,cqf[3]);
            covar.put(2*i,2*i+1,cqf[4]);
            covar.put(2*i+1,2*i,cqf[4]);
          }
          winSize = (winSize+1)/2;

          // rotate and scale the points in covariance matrix
          BigMat rot = new BigMat(rw*3,rw*2);
          // Block-diagonal matrix mapping each point's 3D change to its 2D crop change under the
          // scaled orthographic pose, using scale times entries of R.
          for (int i=0; i < rw; i++) {
              for (int m = 0; m < 3; m++)
                  for (int l = 0; l < 2; l++)
                      rot.put(3*i+m,2*i+l,scale[0]*R.get(m,l));
          }
          // The inverted covariance weights each point's offset by how sharp its response is;
          // singular values under 1e-4 are cut off.
          covar = covar.invertSVD(1e-4);
          BigMat Rcovar = rot.multiplyTranspose(covar);
          BigMat CAt = pcaMat.multiplyTranspose(Rcovar);
          BigMat CtAC = CAt.multiply(rot);
          CtAC = CtAC.multiply(pcaMat);
          for (int i=7; i < CtAC.getWidth(); i++)
            if (shapeVar.get(i-7) > 1e-4) CtAC.put(i,i,CtAC.get(i,i)+lambda/shapeVar.get(i-7));
          // The products above chain pcaMat, rot and the inverse covariance into a weighted normal
          // matrix, which is pseudo-inverted with the same cutoff.
          CtAC = CtAC.invertSVD(1e-4);

          // perform the parameter update
          update = CtAC.multiply(CAt).multiply(mean);
          System.out.print("update = " + update[0]);
          for (int z = 1; z < 7; z++) System.out.print(", " + update[z]);
          System.out.print("\n");
          BigMat dR = new BigMat(3,3);
          dR.put(0,0,1);
          dR.put(1,0,-update[1]);
          dR.put(2,0,-update[3]);
          dR.put(0,1,update[1]);
          dR.put(1,1,1);
          dR.put(2,1,update[2]);
          dR.put(0,2,update[3]);
          dR.put(1,2,-update[2]);
          dR.put(2,2,1);
          dR = toRotation(dR);
          double dt[] = new double[] {update[4]*scale[0],update[5]*scale[0],update[6]*scale[0]};
          dt = R.multiply(dt);
          // The whole linear change, pose columns included, is added into avvec itself rather than
          // into R, T3D or scale, so the mean shape carries the fit into later iterations and
          // frames.
          double recon[] = pcaMat.multiply(update);
          for (int z = 0; z < recon.length; z++) {
              recon[z] += avvec[z];
              avvec[z] = recon[z];
          }

          result.unvectorise(recon);
          result.transform(R,T3D,scale[0]);
          // Only points visible in the current set are kept, matching rw and the filter order.
          tem = to2D(result,visible[currentSet]);
          dispTemp.copy(tem);
          for (int i = 0; i < dispTemp.size(); i++) {
            Point2D.Float q = dispTemp.getPoint(i);
            q.x = rect.x+q.x*rect.width/128;
            q.y = rect.y+q.y*rect.height/128;
          }
          dispTemp.write("ORASM3D-test" + k + ".tem");
          // Redraws the panel after each iteration when one is given.
          if (izp != null) {
            izp.setTemplate(dispTemp);
            izp.paint(izp.getGraphics());
          }
          k++;
        }

        // pcaUpdate is not changed in this method, so recon is avvec plus whatever coefficients
        // delineateMOSSE has built up.
        double recon[] = pca.multiply(pcaUpdate);
        for (int z = 0; z < recon.length; z++) recon[z] += avvec[z];
        result.unvectorise(recon);
        // Spectrum of this frame's crop, used for the filter update and as the marker that
        // initialisation is done.
        previous = OESF.convert(fimg);
        Complex.fftNd(previous,dim,false);
        result.transform(R,T3D,scale[0]);
        prev3D.copy(result);
        template.copy(tem);
        for (int i = 0; i < template.size(); i++) {
          Point2D.Float q = template.getPoint(i);
          q.x = rect.x+q.x*rect.width/128;
          q.y = rect.y+q.y*rect.height/128;
        }

        // select the appropriate filter set based on the normal direction
        int newSet;
        // Front direction of the rotated model; its angle is split into five 36-degree bands.
        double front[] = new double[] {0,0,1};
        front = R.multiply(front);
        if (Math.acos(-front[2]) < Math.toRadians(-54))
            newSet = 0;
        else if (Math.acos(-front[2]) < Math.toRadians(-18))
            newSet = 1;
        else if (Math.acos(-front[2]) < Math.toRadians(18))
            newSet = 2;
        else if (Math.acos(-front[2]) < Math.toRadians(54))
            newSet = 3;
        else
            newSet = 4;
        // The chosen band is overridden here, so this method stays on set 2.
        newSet = 2;
        prev2D = to2D(result,visible[newSet]);
        // Adapts the set's filters to this frame at rate 0.125, using prev2D in crop coordinates.
        filters.get(newSet).update(previous,prev2D,0.125);
        currentSet = newSet;
        // Returns the pose to image coordinates, reversing the shift and scale applied at the
        // start.
        T3D[0] += rect.x;
        T3D[1] += rect.y;
        scale[0] *= (rect.width/128.0);
        // Re-posed from recon because result was transformed in crop coordinates above.
        result.unvectorise(recon);
        result.transform(R,T3D,scale[0]);
        return result;
    }

    /**
     * Like delineate, but the first call is placed from the given template's landmarks and fits
     * pose only, and later calls update R, T3D, scale and pcaUpdate directly, always correlating
     * with set 2's filters.
     */
    public Template3D delineateMOSSE(BufferedImage bimg,Template template,ImageZoomPanel izp) {
        Template3D   result = new Template3D();
        Template       tem = new Template();
        if (previous == null) {
            // first initialise the model
            result.copy(average);
            // prev2D holds image coordinates between calls and is mapped into the crop at the
            // start of each later call.
            prev2D.copy(template);
            // A square around the given landmarks, enlarged like the detector box in delineate.
            rect = template.getBoundingSquare();
            if (rect == null) {
                System.out.println("Face not detected!");
                return null;
            }
            rect = enlarge(1.2f,rect);

            FloatImage fimg = new FloatImage();
            fimg.convertImage(bimg);
            fimg = fimg.getSubImage(rect.x,rect.y,rect.width,rect.height);
            fimg = fimg.resize(128,128);
            OESF.preprocess(fimg);
            previous = OESF.convert(fimg);
            Complex.fftNd(previous,dim,false);
            tem = new Template();
            for (int i = 0; i < template.size(); i++) {
              Point2D.Float p = template.getPoint(i);
              // Maps landmarks into the 128×128 crop: x = 228 in a 256-wide rect starting at 100
              // gives (228-100)*128/256 = 64.
              tem.addPoint((p.x-rect.x)*128/rect.width,(p.y-rect.y)*128/rect.height);
            }
            currentSet = 2;
            // Trains set 2 from this frame and the given landmarks with rate 0.
            filters.get(2).update(previous,tem,0);
            result.fitTo2DOrtho(tem, 128, 128, centre, R, T3D, scale);
            double centvec[] = new double[] {centre.x*scale[0],centre.y*scale[0],centre.z*scale[0]};
            centvec = R.multiply(centvec);
            T3D[0] -= centvec[0];
            T3D[1] -= centvec[1];
            T3D[2] = 0;
            // The pose goes straight back to image coordinates, since the first call returns
            // without fitting.
            T3D[0] += rect.x;
            T3D[1] += rect.y;
            scale[0] *= (rect.width/128.0);
            result.transform(R,T3D,scale[0]);
            prev3D.copy(result);
            tem = to2D(result,visible[currentSet]);
            return result;
        }
        result.copy(prev3D);
        tem.copy(prev2D);
        // Uses the rect from the first call, as rect is never reassigned afterwards.
        for (int i = 0; i < tem.size(); i++) {
          Point2D.Float q = tem.getPoint(i);
          q.x = (q.x-rect.x)*128/rect.width;
          q.y = (q.y-rect.y)*128/rect.height;
        }
        T3D[0] -= rect.x;
        T3D[1] -= rect.y;
        scale[0] *= (128.0f/rect.width);
        Template dispTemp = tem.clone();
        for (int i = 0; i < dispTemp.size(); i++) {
            Point2D.Float q = dispTemp.getPoint(i);
            q.x = rect.x+q.x*rect.width/128;
            q.y = rect.y+q.y*rect.height/128;
        }
        template.copy(dispTemp);
        dispTemp.write("ORASM3D-test-init.tem");

        double  lambda = 0.00;     // parameter on the model priors
        int     rw = viscount[currentSet]; // number of control points
        FloatImage fimg = new FloatImage();
        fimg.convertImage(bimg);
        fimg = fimg.getSubImage(rect.x,rect.y,rect.width,rect.height);
        fimg = fimg.resize(128,128);
        OESF.preprocess(fimg);
        FilterSet fs = filters.get(2);
        fs.updateResponses(fimg);

        BigMat covar = new BigMat(rw*2,rw*2);
        double mean[] = new double[covar.getWidth()];
        // Keeps only the rows of visible points, so the Jacobian matches the rw tracked points.
        BigMat pcaSubMat = getVisibleComps();


        double shrink = 1;
        int winSize = 25;
        double update[];
        int k = 0;
        while (winSize > 1) {
          // d counts visible points only and indexes tem, the filters and the mean and covar
          // blocks, while i runs over all model points.
          int d = 0;
          for (int i=0; i < result.getCount(); i++) {
            if (visible[currentSet].get(i)) {
              Point2D.Float q = tem.getPoint(d);
              double cqf[] = new double[6];
              // The current point is seeded into cqf before getResponse is called.
              cqf[0] = q.x;
              cqf[1] = q.y;
              fs.getResponse(d,shrink,cqf,winSize);
              mean[2*d] = cqf[0]-q.x;
              mean[2*d+1] = cqf[1]-q.y;
              covar.put(2*d,2*d,cqf[2]);
              covar.put(2*d+1,2*d+1,cqf[3]);
              covar.put(2*d,2*d+1,cqf[4]);
              covar.put(2*d+1,2*d,cqf[4]);
              d++;
            }
          }
          winSize = (winSize+1)/2;

          // rotate and scale the points in covariance matrix
          BigMat rot = new BigMat(rw*3,rw*2);
          for (int i=0; i < rw; i++) {
              for (int m = 0; m < 3; m++)
                  for (int l = 0; l < 2; l++)
                      rot.put(3*i+m,2*i+l,scale[0]*R.get(m,l));
          }
          covar = covar.invertSVD(1e-4);
          BigMat Rcovar = rot.multiplyTranspose(covar);
          BigMat CAt = pcaSubMat.multiplyTranspose(Rcovar);
          BigMat CtAC = CAt.multiply(rot);
          CtAC = CtAC.multiply(pcaSubMat);
          for (int i=7; i < CtAC.getWidth(); i++)
            if (shapeVar.get(i-7) > 1e-4) CtAC.put(i,i,CtAC.get(i,i)+lambda/shapeVar.get(i-7));
          CtAC = CtAC.invertSVD(1e-4);

          // perform the parameter update
          update = CtAC.multiply(CAt).multiply(mean);
          System.out.print("update = " + update[0]);
          for (int z = 1; z < 7; z++) System.out.print(", " + update[z]);
          System.out.print("\n");
          // dR is the identity plus a skew matrix of update[1..3]; toRotation turns it into a true
          // rotation before it is composed onto R.
          BigMat dR = new BigMat(3,3);
          dR.put(0,0,1);
          dR.put(1,0,-update[1]);
          dR.put(2,0,-update[3]);
          dR.put(0,1,update[1]);
          dR.put(1,1,1);
          dR.put(2,1,update[2]);
          dR.put(0,2,update[3]);
          dR.put(1,2,-update[2]);
          dR.put(2,2,1);
          dR = toRotation(dR);
          // The translation step is scaled and rotated into crop axes; only x and y are applied,
          // so T3D[2] keeps the value set on the first call.
          double dt[] = new double[] {update[4]*scale[0],update[5]*scale[0],update[6]*scale[0]};
          dt = R.multiply(dt);
          for (int i = 0; i < 2; i++) T3D[i]+=dt[i];
          R = R.multiply(dR);
          // Multiplicative scale step: update[0] = 0.05 grows scale by 5%.
          scale[0] *= 1+update[0];
          // Shape coefficients accumulate across iterations and frames; the cast rounds each step
          // to float precision.
          for (int i = 0; i < pcaUpdate.length; i++) pcaUpdate[i] += (float) update[i+7];
          // Shape is rebuilt from the fixed mean plus pca modes only; pose enters through
          // transform.
          double recon[] = pca.multiply(pcaUpdate);
          for (int z = 0; z < recon.length; z++) recon[z] += avvec[z];

          result.unvectorise(recon);
          result.transform(R,T3D,scale[0]);
          tem = to2D(result,visible[currentSet]);
          dispTemp.copy(tem);
          for (int i = 0; i < dispTemp.size(); i++) {
            Point2D.Float q = dispTemp.getPoint(i);
            q.x = rect.x+q.x*rect.width/128;
            q.y = rect.y+q.y*rect.height/128;
          }
          dispTemp.write("ORASM3D-test" + k + ".tem");
          if (izp != null) {
            izp.setTemplate(dispTemp);
            izp.paint(izp.getGraphics());
          }
          k++;
        }

        double recon[] = pca.multiply(pcaUpdate);
        for (int z = 0; z < recon.length; z++) recon[z] += avvec[z];
        result.unvectorise(recon);
        previous = OESF.convert(fimg);
        Complex.fftNd(previous,dim,false);
        result.transform(R,T3D,scale[0]);
        prev3D.copy(result);
        template.copy(tem);
        for (int i = 0; i < template.size(); i++) {
          Point2D.Float q = template.getPoint(i);
          q.x = rect.x+q.x*rect.width/128;
          q.y = rect.y+q.y*rect.height/128;
        }

        // select the appropriate filter set based on the normal direction
        double front[] = new double[] {0,0,1};
        // The x component of the rotated z axis gives the yaw; asin maps it to [-90, 90] degrees,
        // cut at ±18 and ±54: front[0] = 0.5 gives 30 degrees and set 1, -0.9 gives about -64
        // degrees and set 4.
        front = R.multiply(front);
        int newSet;
        if (Math.asin(front[0]) < Math.toRadians(-54))
            newSet = 4;
        else if (Math.asin(front[0]) < Math.toRadians(-18))
            newSet = 3;
        else if (Math.asin(front[0]) < Math.toRadians(18))
            newSet = 2;
        else if (Math.asin(front[0]) < Math.toRadians(54))
            newSet = 1;
        else
            newSet = 0;
        System.out.println("newSet = " + newSet);
        prev2D = to2D(result,visible[newSet]);
        // Set 2's filters are updated whatever set is chosen; currentSet then picks only the
        // visibility flags and rw for the next call.
        filters.get(2).update(previous,prev2D,0.125);
        currentSet = newSet;

        T3D[0] += rect.x;
        T3D[1] += rect.y;
        scale[0] *= (rect.width/128.0);
        result.unvectorise(recon);
        result.transform(R,T3D,scale[0]);
        // prev2D is rebuilt in image coordinates for the next call.
        prev2D = to2D(result,visible[currentSet]);
        return result;
    }

    /**
     * Returns a matrix whose columns are the derivatives of the vectorised shape with respect to
     * the seven pose parameters, followed by the pca modes.
     */
    public BigMat getComponents3D(double average[],boolean normalise) {
        // build the model matrix from the pose components and the pca components
        BigMat mat = new BigMat(pca.getWidth()+7,pca.getHeight());
        for (int i = 0; i < pca.getWidth(); i++)
            for (int j = 0; j < pca.getHeight(); j++)
                mat.put(i+7,j,pca.get(i,j));
        // Column 0 is the shape itself (scale); 1 is rotation about z (dx=-y, dy=x), 2 about x
        // (dy=z, dz=-y), 3 about y (dx=-z, dz=x); 4 to 6 are unit translations. l = j%3 picks the
        // coordinate, so the ±1 and ±2 offsets stay inside one point's triple.
        for (int j = 0; j < mat.getHeight(); j++) {
          mat.put(0,j,average[j]);
          int l = j%3;
          mat.put(1,j,(l==0) ? -average[j+1] :
                      ((l==1) ? average[j-1] : 0));
          mat.put(2,j,(l==0) ? 0 :
                      ((l==1) ? average[j+1] : -average[j-1]));
          mat.put(3,j,(l==0) ? -average[j+2] :
                      ((l==1) ? 0 : average[j-2]));
          mat.put(4,j,(l==0) ? 1 : 0);
          mat.put(5,j,(l==1) ? 1 : 0);
          mat.put(6,j,(l==2) ? 1 : 0);
        }
        if (!normalise) return mat;
        // With normalise set, the columns are replaced by singular vectors of a product of mat
        // with itself.
        BigMat Vm = mat.multiplySelfTranspose(true,false);
        BigMat U = new BigMat(Vm.getWidth(),Vm.getHeight());
        double[] w = new double[U.getWidth()];
        Vm.svdcmp(U,w);
        int order[] = new int[w.length];
        double totalVar = 0;
        for (int i = 0; i < w.length; i++) {
            order[i] = i;
            totalVar += w[i];
        }
        PCA.quickSort(w,order,0,w.length);
        int num = 0;
        double pvar = 0;
        while (pvar < 0.99) {
            pvar += w[order[num]]/totalVar;
            num++;
        }
        // The returned matrix keeps mat.getWidth() columns of U, in the order produced by
        // PCA.quickSort on w.
        num = mat.getWidth();
        int size = mat.getHeight();
        Vm = new BigMat(num,size);
        for (int i = 0; i < num; i++)
            for (int j = 0; j < size; j++)
                Vm.put(i,j,U.get(j,order[i]));
        return Vm;
    }

    /**
     * Drops z and keeps only flagged points, so each output index is the point's rank among active
     * ones; active needs at least t3d.getCount() entries.
     */
    public static Template to2D(Template3D t3d,ArrayList<Boolean> active) {
        Template tem = new Template();
        for (int i = 0; i < t3d.getCount(); i++) {
            if (active.get(i)) {
                Point3d q = t3d.getPoint(i);
                tem.addPoint((float) q.x,(float) q.y);
            }
        }
        return tem;
    }

    // converts an approximate rotation matrix into a rotation using its SVD
    public static BigMat toRotation(BigMat M) {
        BigMat R = new BigMat(3,3);
        double[] w;
        w = new double[3];
        M.svdcmp(R, w);
        // The orthogonal factor svdcmp writes into R is multiplied with M transposed, and the
        // singular values in w are discarded.
        R = R.multiplyTranspose(M);
        return R;
    }

    public void track(String listFile) throws FileNotFoundException,IOException {
        File f = new File(listFile);
        Scanner sc = new Scanner(f);
        try {
        // Image and template names are relative to the list file's folder and may be quoted.
        String dir = f.getAbsoluteFile().getParent() + File.separator;
        boolean first = true;

        while (sc.hasNext()) {
            String iname;
            if (OESF.hasNextQuotedString(sc))
                iname = OESF.nextQuotedString(sc);
            else
                iname = sc.next();
            System.out.println("Training: " + iname);
            BufferedImage bimg = ImageIO.read(new File(dir + iname));
            String tname;
            if (OESF.hasNextQuotedString(sc))
                tname = OESF.nextQuotedString(sc);
            else
                tname = sc.next();
            Template tem = new Template();
            // The first template is read and used to initialise; later templates start empty, are
            // filled by delineateMOSSE and written over the listed file.
            if (first) {
                tem.read(dir + tname);
                first = false;
                delineateMOSSE(bimg,tem,null);
                continue;
            }
            delineateMOSSE(bimg,tem,null);
            tem.write(dir + tname);
        }
        } finally {
            sc.close();
        }
    }

    public static void main(String[] args) throws FileNotFoundException,IOException {
        // Arguments: list file, Haar cascade file, model folder and model name.
        HaarReader haar = new HaarReader(args[1],false);
        ORASM3DTracker     orasm3d = new ORASM3DTracker();
        orasm3d.read(args[2],args[3],haar);
        Template tem = new Template();
        orasm3d.track(args[0]);
    }

    private BigMat getVisibleComps() {
        // When every point is visible, the shared pcaMat is returned rather than a copy.
        if (viscount[currentSet] == average.getCount())
            return pcaMat;
        BigMat subMat = new BigMat(pcaMat.getWidth(),3*viscount[currentSet]);
        int k = 0;
        // Gathers the three rows of each visible point: with flags true, false, true, rows 0-2 and
        // 6-8 become rows 0-5.
        for (int j = 0; j < average.getCount(); j++) {
            if (visible[currentSet].get(j)) {
                for (int i = 0; i < pcaMat.getWidth(); i++)
                    for (int l = 0; l < 3; l++) {
                        subMat.put(i,k*3 + l,pcaMat.get(i,j*3 + l));
                    }
                k++;
            }
        }
        return subMat;
    }
}
