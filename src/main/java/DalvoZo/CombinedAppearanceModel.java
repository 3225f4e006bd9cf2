package DalvoZo;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.PCI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;

import javax.vecmath.Vector3f;

/**
 * This class is an extension to the morphable model specifically to allow for texture morphing
 * It builds principle components for texture morphing, and incorporates the shape principle components
 * calculated by the parent class.
 */
public class CombinedAppearanceModel extends MorphableModel {

   /**
    * This method builds the model for shape and colour by taking the covariance of the combination of the shape
    * and colour components of the model.
    * @param listfile The file listing the geometry files to anylise.
    * @param colourWeights A set of factors multiply the colour components before combining with shapes
    * @param mask A mask image (see PCI )
    * @param normalise passed to the shape analysis of each geometry
    * @param varToExplain The total fraction of variance to account for.
    * @return whether the model building was successful
    */
    public boolean buildModel( String listfile, double [] colourWeights, FloatImage mask,
                               boolean normalise, double varToExplain) {
        try (FileInputStream fis = new FileInputStream( listfile)) {
            InputStreamReader fir = new InputStreamReader( fis);
            StreamTokenizer st = new StreamTokenizer( fir);
            File f = new File(listfile);
            String directory = f.getParent() == null ? "" : f.getParent() + File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar( '\"');
            st.wordChars( '_', '_');
            st.wordChars( '\\', '\\');
            st.wordChars( '/', '/');
            st.nextToken();
            ArrayList<double []> responses = new ArrayList<double []>();

            while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '\"' ) {
                    ObjectGeometry target = new ObjectGeometry();
                    String objfile = directory + st.sval;
                    int length = objfile.length();
                    FloatImage[] av = getPCI().getAverage();
                    // The texture path is built by replacing the last three characters of the file
                    // name, so "a.obj" becomes "a.jpg".
                    String texfile = objfile.substring( 0, length - 3) + "jpg";
                    System.out.println("Reading " + objfile);
                    if (target.read( objfile, texfile)) {
                        // Geometries with a different vertex count than the model are skipped
                        // without a message.
                        if (target.getVertices().size() == getVertices().size()) {
                            System.out.println("Adding " + objfile + " to list");
                            double [] shapeComps = analyse( target, normalise);
                            // fill out image so that it is the same size as the average image.
                            FloatImage[] fimg = target.getFloatImage();
                            // Images are resized to the average image size, so the colour analysis
                            // sees the same layout as the PCI.
                            for (int k = 0; k < 3; k++) fimg[k] = fimg[k].resize(av[k].getWidth(), av[k].getHeight());
                            // compute components
                            float [] colComps = analyseColour( fimg, mask);
                            // combine components and compute covariance matrix.
                            double [] comps = new double[shapeComps.length+colComps.length];
                            for (int i = 0; i < shapeComps.length; i++) comps[i] =  shapeComps[i];
                            // colourWeights must have at least as many entries as there are colour
                            // components. They balance the colour scale against the shape scale in
                            // the combined covariance.
                            for (int i = 0; i < colComps.length; i++) comps[i+shapeComps.length] =
                                    colourWeights[i]*colComps[i];
                            responses.add( comps);
                        }
                    }
                }
                st.nextToken();
            }
            if (responses.isEmpty()) return false;
            // compute combined shape, colour covariance matrix
            BigMat U = new BigMat( responses.get(0).length, responses.get(0).length);
            // compute average...
            double [] mean = new double[responses.get(0).length];
            for (int i = 0; i < responses.size(); i++) {
                double[] comps = responses.get(i);
                for (int j = 0; j < comps.length; j++) mean[j] += comps[j];
            }
            for (int j = 0; j < mean.length; j++) mean[j] /= responses.size();
            // compute covariance matrix...
            for (int i= 0; i < responses.size(); i++) {
                double[] comps = responses.get(i);
                // This centres each response in place. The stored arrays are changed.
                for (int j = 0; j < comps.length; j++) comps[j] -= mean[j];
                for (int j = 0; j < comps.length; j++) {
                    // This is the scatter matrix without division by the sample count, so
                    // eigenvalues grow with the number of samples. Only their ratios are used
                    // below.
                    for (int k = 0; k < comps.length; k++) U.put(j, k, U.get(j,k) + comps[j] * comps[k]);
                }
            }
            BigMat V = new BigMat( U.getWidth(), U.getHeight());
            double [] d = new double[U.getWidth()];
            int[] nrot = new int[1];
            if (!U.jacobi( d, V, nrot)) return false;

            // Compute total variance
            double totalVar = 0.0;
            for (int i = 0; i < d.length; i++) totalVar += d[i];
            // how many components to use?
            int compsToUse = 0;
            int [] order = getOrder( d);
            double sum = 0.0;
            // The largest eigenvalues are taken until the explained fraction reaches varToExplain.
            // For example, with eigenvalues 6, 3, 1 and a target of 0.85, this gives 0.6 and then
            // 0.9, so two components are used.
            while ( sum < varToExplain && compsToUse < d.length) {
                sum+= d[order[compsToUse]]/totalVar;
                compsToUse++;
            }
            double [] colVar = new double[compsToUse];
            double [] shpVar = new double[compsToUse];
            for (int i = 0; i < colVar.length; i++) colVar[i] = d[order[i]];
            for (int i = 0; i < shpVar.length; i++) shpVar[i] = d[order[i]];

            // Compute components
            Vector3f[][] newComps = new Vector3f[compsToUse][];
            FloatImage[][] newColComps = new FloatImage[compsToUse][];
            PCI pci = getPCI();
            for (int i = 0; i < compsToUse; i++) {
                Vector3f[] newComp = new Vector3f[ getVertices().size()];
                for (int j = 0; j < getVertices().size(); j++) newComp[j] = new Vector3f();
                // The first rows of each eigenvector weight the existing shape components. The
                // remaining rows are the colour part.
                for (int j = 0; j < getShapeCovariances().length; j++) {
                    float w = (float) V.get( j, order[i]);
                    for (int k = 0; k < getVertices().size(); k++) {
                        Vector3f comp = getVertexComponent( j, k);
                        newComp[k].x += w * comp.x;
                        newComp[k].y += w * comp.y;
                        newComp[k].z += w * comp.z;
                    }
                }
                newComps[i] = newComp;
                float [] comps = new float[ pci.getCount()];
                for (int j = 0; j < comps.length; j++)
                    comps[j] = (float) V.get( j+getShapeCovariances().length, order[i]) / (float) colourWeights[j];
                newColComps[i] = pci.reconstruct( comps);
                FloatImage [] av = pci.getAverage();
                // reconstruct adds the average image, so subtracting it leaves a pure component
                // image.
                for (int k = 0; k < 3; k++) newColComps[i][k].subtract( av[k]);
            }
            setShapeComponents( newComps);
            setShapeCovariances( shpVar);
            pci.setComponents( newColComps, colVar);
        } catch( IOException e) {
            System.out.println("Error in CombinedAppearanceModel.buildModel " + e);
            return false;
        }
        // This is reached only after the model has been built.
        return true;
    }
}
