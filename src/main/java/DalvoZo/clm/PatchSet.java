/*
 * Loads a patch basis from a text description and projects image strips onto it. read must run
 * before project or getPriors. It fills the optional mean image, each patch's share of the total
 * variance, the patch images kept up to 95% cumulative variance, and a list of five-number priors.
 * project rebuilds a strip as the mean plus the first basis patch, weighted by its dot product
 * with the mean-removed strip.
 */
package DalvoZo.clm;

import Facemorph.FloatImage;
import Facemorph.PCA;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;

/** Stores a subset of a patch's basis
 * 
 */
public class PatchSet {
    ArrayList<FloatImage> patches;
    FloatImage mean;
    ArrayList<double[]> priors;
    int pwidth = 20;

    int count;
    /**
     * Each entry is the raw variance read from the file divided by totalVariance.
     */
    float[] variance;
    double totalVariance = 0;
    
    public FloatImage project(FloatImage strip) {
        // A set read without a version header holds no mean, which is then zero.
        if (mean == null) mean = new FloatImage(strip.getWidth(), strip.getHeight());
        strip.subtract(mean);
        FloatImage result = mean.copy();
        for (int i = 0; i < 1; i++) {
            float w = strip.dotProduct(patches.get(i));
            result.add(patches.get(i), w);
        }
        return result;
    }

    /**
     * @return the priors
     */
    public ArrayList<double[]> getPriors() {
        return priors;
    }
    
    public void read(String file) throws IOException {
        FileReader fr = new FileReader(file);
        try {
        StreamTokenizer st = new StreamTokenizer(fr);
        // Underscore and colon are made word characters so file names containing them arrive as
        // single tokens.
        st.wordChars('_', '_');
        st.wordChars(':', ':');
        st.eolIsSignificant(false);
        st.parseNumbers();
        File f = new File(file).getAbsoluteFile();
        String directory = f.getParent();
        String separator = File.separator;
        //first read the version
        st.nextToken();
        int version = 0;
        if(st.ttype == StreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase("Version")) {
            st.nextToken();
            version = (int)st.nval;
        }
        if (version == 1) {
            //first read the mean image
            mean = new FloatImage();
            st.nextToken();
            mean.read(directory + separator + st.sval);
            totalVariance = PCA.readDouble(st);
            st.nextToken();
            count = (int)st.nval;
        } else {
            // With no version header, the first token read is already the patch count.
            count = (int)st.nval;
        }
        int i = 0;
        patches = new ArrayList<FloatImage>();
        variance = new float[count];
        double sumVar = 0;
        for (; i < count; i++) {
            variance[i] = (float) (PCA.readDouble(st) / totalVariance);
            FloatImage patch = new FloatImage();
            st.nextToken();
            // The test uses the sum before this entry, and the file name token is consumed either
            // way. For example, with fractions 0.7, 0.3 and 0.1 the sums before each entry are 0,
            // 0.7 and 1.0, so only the first two patches are loaded.
            if (sumVar < 0.95) {
                patch.read(directory + separator + st.sval);
                patches.add(patch);
            }
            sumVar += variance[i];
        }
        count = i;
        st.nextToken();
        int psize = (int)st.nval;
        priors = new ArrayList<double[]>();
        for(i = 0; i < psize; i++)
        {
           // Each prior holds five numbers read in file order, after the prior count that follows
           // the last patch entry.
           double []pr = new double[5];
           priors.add(pr);
           for(int k =0; k < 5; k++)
           {
             st.nextToken();
             pr[k] = st.nval;
           }
        }
        } finally {
            fr.close();
        }
    }

    
}
