/*
 * Holds a textured triangle mesh (vertex positions, texture coordinates, normals, triangles, one
 * float image per colour channel, and per-entry 3x3 covariances) and runs morphing, averaging and
 * shape principal component analysis over meshes whose vertices correspond by index. Every
 * cross-mesh method pairs vertex i of one object with vertex i of another, so meshes must share
 * vertex order and count. The PCA methods subtract this object's vertices as the mean and build an
 * n-by-n matrix of scaled dot products between the deviations. They eigen-decompose it, rank the
 * eigenvalues largest first with an index merge sort, and write each component as the mean plus a
 * weighted sum of deviations. The vertices can also be flattened to and from a plain double array.
 */
package DalvoZo;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.Vectorisable;
import DalvoZo.math.Triangle;
import DalvoZo.util.ColourScale;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;
import no.uib.cipr.matrix.sparse.IterativeSolverNotConvergedException;

/**
 * Implements Vectorisable through the vertex coordinates alone; triangles, texture coordinates and
 * colours stay out of the vector.
 */
public class ObjectGeometry implements Vectorisable {

    /**
     * Vertex positions; index i is assumed to be the same surface point in every mesh combined
     * with this one.
     */
    Vector<Point3f> vertices ;
    Vector<TexCoord2f> texCoords ;
    Vector<Vector3f> normals ;
    Vector<Triangle> triangles ;
    FloatImage red ;
    FloatImage green ;
    FloatImage blue ;
    /**
     * Per-entry matrices that copy duplicates and nothing else here reads.
     */
    Vector<Matrix3f> covariances;

    /**
     * Copied by copy; shapePCAFiles declares a local double N that hides this field.
     */
    int N ;
    /**
     * Stays null unless assigned outside the methods shown; copy does not carry it over.
     */
    File objectFile = null ;

    /**
     * Transforms the object geometry and image to correspond to the given other object. I.e. reshape the object towards the target.
     * @param source - the source object to start with.
     * @param target - the target object to aim towards.
     * @param scale - the amount to transform between the two objects. 0 gives source, 1 gives target. Can be outside range [0,1] to extrapolate.
     * @param normalise - whether the given object should be normalised to find the transform.
     * @return boolean success.
     */
    public boolean transform(ObjectGeometry source, ObjectGeometry target, float scale, boolean normalise){
        // Nothing is changed and false is returned unless all three meshes have the same vertex
        // count.
        if((vertices.size() == source.vertices.size()) && (vertices.size() == target.vertices.size())){
            Point3f p,q,r ;
            Vector3f v = new Vector3f();
            // rigidBodyNormalise is called on source and target with this as argument before any
            // difference is taken, so the loop uses their normalised vertices.
            if(normalise){
                source.rigidBodyNormalise(this);
                target.rigidBodyNormalise(this);
            }
            for(int i = 0 ; i < vertices.size() ; i++){
                p = vertices.elementAt(i) ;
                q = source.vertices.elementAt(i) ;
                r = target.vertices.elementAt(i) ;

                // OK, now reshape.
                v.sub(r,q) ;
                v.scale(scale);
                p.add(v);
            }
            // Normals are recomputed because the vertices have just moved.
            calculateNormals();
            // The colour channels are morphed with the same scale so texture and shape stay in
            // step.
            red.transform(source.red,target.red,scale) ;
            green.transform(source.green,target.green,scale) ;
            blue.transform(source.blue,target.blue,scale) ;
            return true ;
       }
        return false ;
    }

    /**
     * Returns the image file name approximated from the obj fileName.
     * @param objFile String
     * @return String
     */
    public static String getImgFile(String objFile){
        // Swaps the last three characters for "jpg", e.g. "face.obj" becomes "face.jpg". A name
        // shorter than three characters makes substring throw StringIndexOutOfBoundsException.
        int length = objFile.length() ;
        String texfile = objFile.substring(0,length-3)+"jpg" ;
        return texfile ;
    }

    /**
     * Returns the object file associated with the object geometry.
     * @return File The object file.
     */
    public File getObjectFile() {
        return objectFile ;
    }

    /**
     * Calculates the average of the given object files. The first file is read into this object, each further one is added to the average.
     * @param objFiles String[] the object files.
     * @param normalise passed on to addToAverage for each further object file.
     * @return boolean success.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public boolean average(String objFiles[], boolean normalise) throws FileNotFoundException, IOException {
        // An empty list returns false before anything is read, so this object is left as it was.
        if(objFiles.length < 1){
            return false ;
        }
        // The first file fills this object; each later file is read into a new object and passed
        // to addToAverage.
        String imgFile = getImgFile(objFiles[0]) ;
        read(objFiles[0],imgFile) ;
        ObjectGeometry objGeom ;
        for(int i = 1 ; i < objFiles.length ; i++){
            objGeom = new ObjectGeometry() ;
            imgFile = getImgFile(objFiles[i]) ;
            objGeom.read(objFiles[i], imgFile);
            addToAverage(objGeom,normalise) ;
        }
        return true ;
    }

    /**
     * Calculates the shape dot product of the given object geometry with this one, based on the vertices.
     * It is up to the caller to decide if the input data is reasonable.
     * @param objGeom ObjectGeometry parameter to dot with. Vertices used.
     * @return double The shape dot product.
     */
    public double shapeDotProduct(ObjectGeometry objGeom){
        // Treats each mesh as one long vector of 3V coordinates and sums the per-vertex dot
        // products, e.g. vertices (1,2,3) and (4,5,6) give 4+10+18 = 32. The loop runs over this
        // object's count, so a shorter objGeom throws ArrayIndexOutOfBoundsException.
        double dp = 0 ;
        Vector3f p,q ;
        for(int i = 0 ; i < vertices.size() ; i++){
            p = new Vector3f(vertices.elementAt(i)) ;
            q = new Vector3f(objGeom.vertices.elementAt(i)) ;
            dp += p.dot(q) ;
        }
        return dp ;
    }

    /** Returns a shape dot product restricted to the active vertices.
     *
     * @param objGeom ObjectGeometry
     * @param active ArrayList
     * @return double
     */
    public double shapeDotProduct(ObjectGeometry objGeom, ArrayList<Boolean> active){
        double dp = 0 ;
        Vector3f p,q ;
        for(int i = 0 ; i < vertices.size() ; i++){
            // active needs an entry for every vertex; vertices marked false add nothing to the
            // sum.
            if(active.get(i).booleanValue()) {
               p = new Vector3f(vertices.elementAt(i)) ;
               q = new Vector3f(objGeom.vertices.elementAt(i)) ;
               dp += p.dot(q) ;
           }
        }
        return dp ;
    }

    /**
     * Adds the vertices of the given object geometry, multiplied by the weight, to the vertices of this one.
     * @param objGeom ObjectGeometry with the same triangle, vertex and texture coordinate counts.
     * @param weight float
     * @return boolean success.
     */
    public boolean addWeighted(ObjectGeometry objGeom, float weight){
        // All three counts must match or false is returned with nothing changed. The PCA methods
        // pass weight -1 to subtract the average in place.
        if((triangles.size() == objGeom.triangles.size()) && (vertices.size() == objGeom.vertices.size())
                && (texCoords.size() == objGeom.texCoords.size())){
            Point3f p1, p2 ;
            for(int i = 0 ; i < vertices.size() ; i++){
                p1 = vertices.elementAt(i) ;
                p2 = objGeom.vertices.elementAt(i) ;
                p1.x += p2.x*weight ;
                p1.y += p2.y*weight ;
                p1.z += p2.z*weight ;
            }
            return true ;
        }
        return false ;
    }

    /**
     * Makes this object a deep copy of the given object geometry.
     * @param objGeom ObjectGeometry
     */
    public void copy(ObjectGeometry objGeom){
        // New vertex, normal, texture coordinate and matrix objects are made, so later in-place
        // edits such as addWeighted on the copy leave objGeom's values untouched.
        vertices = new Vector<>() ;
        for(int i = 0 ; i < objGeom.vertices.size() ; i++){
            Point3f p = new Point3f(objGeom.vertices.elementAt(i)) ;
            vertices.addElement(p);
        }
        normals = new Vector<>() ;
        for(int i = 0 ; i < objGeom.normals.size() ; i++){
            Vector3f n = new Vector3f(objGeom.normals.elementAt(i)) ;
            normals.addElement(n);
        }
        texCoords = new Vector<>() ;
        for(int i = 0 ; i < objGeom.texCoords.size() ; i++){
            TexCoord2f t = new TexCoord2f(objGeom.texCoords.elementAt(i)) ;
            texCoords.addElement(t);
        }
        covariances = new Vector<>() ;
        for(int i = 0 ; i < objGeom.covariances.size() ; i++){
            Matrix3f m = new Matrix3f(objGeom.covariances.elementAt(i)) ;
            covariances.addElement(m);
        }
        triangles = new Vector<>() ;
        for(int i = 0 ; i < objGeom.triangles.size() ; i++){
            Triangle t = new Triangle(objGeom.triangles.elementAt(i)) ;
            triangles.addElement(t);
        }
        N = objGeom.N ;
        // Each colour image is copied through its own copy method rather than shared by reference.
        red = objGeom.red.copy() ;
        green = objGeom.green.copy() ;
        blue = objGeom.blue.copy() ;
    }

    /**
     * Calculates the shape principal components of the given object files relative to this average, reading the files as needed.
     * Writes the average, the component object files and the pc3 description file into the directory of the pc3 file.
     * @param objFileNames Vector the object file names.
     * @param pc3File String the principal component description file to write.
     * @return boolean success.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public boolean shapePCAFiles(Vector<String> objFileNames, String pc3File) throws FileNotFoundException, IOException {
        if(objFileNames.size() < 1){
            return false ;
        }

        // Every output file goes into the pc3 file's parent directory: the average first, then
        // pca0.obj, pca1.obj and so on.
        File f = new File(pc3File);
        String directory = f.getParent()+File.separatorChar;
        String avfile = directory+"average.avg";
        writeAverage(avfile,getImgFile(avfile));

        // Only two meshes are held at once: og1 for row i and og2 for the other index. Every other
        // file is read again for each row, so n files cause about n squared over two reads.
        ObjectGeometry og1 = new ObjectGeometry();
        ObjectGeometry og2 = new ObjectGeometry();
        double dp = 0 ;
        // The divisor is one less than the sample count, so each matrix entry is a sample
        // covariance between two shape deviations.
        double N = objFileNames.size() -1 ;
        BigMat mat = new BigMat(objFileNames.size(),objFileNames.size());
        String file1, file2 ;
        for(int i = 0 ; i < objFileNames.size() ; i++){
            file1 = objFileNames.elementAt(i) ;
            System.out.println("Reading "+file1);
            og1.read(file1, getImgFile(file1));
            // Each mesh is normalised against this average and then has the average subtracted
            // before any dot product is taken.
            og1.rigidBodyNormalise(this);
            og1.addWeighted(this,-1.0f); // Subtract average.
            dp = og1.shapeDotProduct(og1)/(N);
            mat.put(i,i,dp);
            for(int j  = i+1 ; j < objFileNames.size() ; j++){
                file2 = objFileNames.elementAt(j) ;
                System.out.println("\t\tReading "+file2);
                og2.read(file2, getImgFile(file2));
                og2.rigidBodyNormalise(this);
                og2.addWeighted(this,-1.0f); // Subtract average.
                dp = og1.shapeDotProduct(og2)/(N);
                mat.put(i,j,dp);
                // The matrix is symmetric, so one product fills both (i,j) and (j,i).
                mat.put(j,i,dp);
            }
        }
        BigMat V = new BigMat(objFileNames.size(),objFileNames.size());
        double[] w = new double[objFileNames.size()] ;
        int[] iter = new int[]{0} ;
        // The loops below pair column order[i] of V with eigenvalue w[order[i]]. order lists
        // eigenvalue indices largest first, so component 0 carries the largest variance.
        mat.jacobi(w,V,iter);
        int[] order = getOrder(w);

        // Now read average, subtract and multiply out the eigenvectors.
        for(int i = 0 ; i < objFileNames.size() ; i++){
            // og1 is reset to the average before each component because it still holds the
            // previous component's sum.
            og1.copy(this);
            for(int j = 0 ; j < objFileNames.size() ; j++){
                file1= objFileNames.elementAt(j) ;
                og2.read(file1, getImgFile(file1));
                og2.rigidBodyNormalise(this);
                og2.addWeighted(this,-1.0f);
                // Component i is the average plus the sum over j of V(j, order[i]) times deviation
                // j. This maps an eigenvector over the samples back to vertex space.
                og1.addWeighted(og2, (float) V.get(j, order[i]));
            }
            file2 = directory+"pca"+i+".obj";
            og1.write(file2,getImgFile(file2));
        }

        // The description file has lines starting with // followed by value lines: the average's
        // file name, the component count, then each component's eigenvalue and obj file name in
        // the same descending order.
        FileWriter writer = new FileWriter(pc3File);
        writer.write("//Average file\naverage.avg\n");
        writer.write("// Component count\n"+w.length+"\n");
        for(int i = 0 ; i < w.length ; i++){
            writer.write("//Component "+i+"\n");
            writer.write("//Covariance\n"+w[order[i]]+"\n");
            writer.write("//File\npca"+i+".obj\n");
        }
        writer.flush();
        writer.close();

        return true ;
    }

    /**
     * Calculates the shape principal components of the given object geometries relative to this average.
     * The average is subtracted from the given object geometries.
     * @param objFiles Vector containing object geometries.
     * @param outputFileNames Vector All file names to output the components to, in the eigenvector ordering.
     * @return boolean success.
     * @throws IOException
     */
    public boolean shapePCAMemory(Vector objFiles, Vector outputFileNames) throws IOException {
        if(objFiles.size() < 1){
            return false ;
        }
        double dp = 0 ;
        BigMat mat = new BigMat(objFiles.size(),objFiles.size());
        ObjectGeometry og1, og2;
        // Subtract the average.
        for(int i = 0 ; i < objFiles.size() ; i++){
            // The given objects are changed in place: after this loop they hold deviations from
            // the average. A second call on the same objects would subtract the average again.
            // Every element must be an ObjectGeometry or the cast throws ClassCastException.
            ObjectGeometry mog = (ObjectGeometry) objFiles.elementAt(i) ;
            mog.addWeighted(this, -1.0f);
        }

        for(int i = 0 ; i < objFiles.size() ; i++){            
            og1 = (ObjectGeometry) objFiles.elementAt(i) ;
            // As in shapePCAFiles, the divisor is the sample count minus one.
            dp = og1.shapeDotProduct(og1)/((double) objFiles.size() - 1.0);
            mat.put(i,i,dp);
            for(int j  = i+1 ; j < objFiles.size() ; j++){                
                og2 = (ObjectGeometry) objFiles.elementAt(j) ;
                dp = og1.shapeDotProduct(og2)/((double) objFiles.size() - 1.0);
                mat.put(i,j,dp);
                mat.put(j,i,dp);
            }
        }
        BigMat V = new BigMat(objFiles.size(),objFiles.size());
        double[] w = new double[objFiles.size()] ;
        int[] iter = new int[]{0} ;
        mat.jacobi(w,V,iter);
        int[] order = getOrder(w);
        System.out.println("Ordered eigen values\n");
        for(int i = 0 ; i < w.length ; i++){
            System.out.print(w[order[i]]+", ");
        }

        // Now write out each component.
        String file2 ;
        og1 = new ObjectGeometry() ;
        // Only as many components as there are output names are written, in descending eigenvalue
        // order. More names than objects would index past the end of order.
        for(int i = 0 ; i < outputFileNames.size() ; i++){
            og1.copy(this);
            for(int j = 0 ; j < objFiles.size() ; j++){                
                og2 = (ObjectGeometry) objFiles.elementAt(j);
                og1.addWeighted(og2, (float) V.get(j, order[i]));
            }
            // Each entry must be a String; its image file name comes from getImgFile.
            file2 = (String) outputFileNames.elementAt(i) ;
            og1.write(file2,getImgFile(file2));
        }

        return true ;
    }

    /**
     * Calculates the shape principal components of the given vertex arrays relative to this average.
     * The average is subtracted from the given vertex arrays.
     * @param objFiles Vector containing the vertex arrays in the Point3f format.
     * @param pc3file String the principal component description file to write; the average and the components are written to its directory.
     * @return boolean success.
     * @throws IOException
     */
    public boolean shapePCAMemory2(Vector<Vector<Point3f>> objFiles, String pc3file) throws IOException {
        if(objFiles.size() < 1){
            return false ;
        }

        File f = new File(pc3file);
        String directory = f.getParent()+File.separatorChar;
        String file2 = directory+"average.avg";
        writeAverage(file2,getImgFile(file2));

        ObjectGeometry og1, og2 ;
        og1 = new ObjectGeometry() ;
        og2 = new ObjectGeometry() ;
        // og1 and og2 are copies of the average used as carriers. Their vertices field is swapped
        // for each given array so addWeighted and shapeDotProduct can run on bare vertex arrays,
        // and the average's triangle and texture coordinate counts pass the size checks.
        og1.copy(this);
        og2.copy(this);
        double dp = 0 ;
        BigMat mat = new BigMat(objFiles.size(),objFiles.size());
        // Subtract the average.
        for(int i = 0 ; i < objFiles.size() ; i++){
            // og1.vertices is the caller's own Vector, so subtracting here changes the caller's
            // Point3f values in place.
            og1.vertices = objFiles.elementAt(i);
            og1.addWeighted(this, -1.0f);
        }

        double[] componentVariance = new double[objFiles.size()];
        // Find the dot products.
        for(int i = 0 ; i < objFiles.size() ; i++){
            og1.vertices = objFiles.elementAt(i);
            dp = og1.shapeDotProduct(og1)/((double) objFiles.size() - 1.0); // Variance of this component.
            componentVariance[i] = dp ;
            mat.put(i,i,dp);
            for(int j  = i+1 ; j < objFiles.size() ; j++){
                og2.vertices = objFiles.elementAt(j);
                dp = og1.shapeDotProduct(og2)/((double) objFiles.size() - 1.0);
                mat.put(i,j,dp);
                mat.put(j,i,dp);
            }
        }
        BigMat V = new BigMat(objFiles.size(),objFiles.size());
        double[] w = new double[objFiles.size()] ;
        int[] iter = new int[]{0} ;
        mat.jacobi(w,V,iter);
        int[] order = getOrder(w);
        System.out.println("Eigen values\n");
        for(int i = 0 ; i < w.length ; i++){
            System.out.print(w[order[i]]+", ");
        }

        // Unlike shapePCAFiles, this writes the description file before the component meshes, in
        // the same format.
        FileWriter writer = new FileWriter(pc3file);
        writer.write("//Average file\naverage.avg\n");
        writer.write("// Component count\n"+w.length+"\n");
        for(int i = 0 ; i < w.length ; i++){
            writer.write("//Component "+i+"\n");
            writer.write("//Covariance\n"+w[order[i]]+"\n");
            writer.write("//File\npca"+i+".obj\n");
        }
        writer.flush();
        writer.close();

        // Now write out each component.
        og1 = new ObjectGeometry() ;
        for(int i = 0 ; i < w.length ; i++){
            og1.copy(this);
            for(int j = 0 ; j < objFiles.size() ; j++){                
                og2.vertices = objFiles.elementAt(j);
                // Here each eigenvector weight is multiplied by 3.0f before it is added to the
                // average.
                og1.addWeighted(og2, (float) V.get(j, order[i]) * 3.0f);
            }
            file2 = directory+"pca"+i+".obj";
            og1.write(file2,getImgFile(file2));
        }
        return true ;
    }

    /**
     * Combines two arrays in order of size of the elements. a[oldOrder[i]] >= a[oldOrder[i+1]].
     * @param a float[]
     * @param left int
     * @param mid int
     * @param right int
     * @param oldOrder int[]
     * @param newOrder int[]
     */
    public static void mergeOrder(float[] a, int left, int mid, int right, int[] oldOrder, int[] newOrder){
        // Merges the index runs [left,mid) and [mid,right) of oldOrder into the same positions of
        // newOrder, ordered by descending value in a. The >= takes the left run's index on ties,
        // so equal values keep their earlier relative order.
        int i = left ;
        int j = mid ;
        int k = left ;
        while((i< mid) && (j < right)){
            if(a[oldOrder[i]] >= a[oldOrder[j]]){
                newOrder[k++] = oldOrder[i++] ;
            }else{
                newOrder[k++] = oldOrder[j++] ;
            }
        }
        while(i < mid){
            newOrder[k++] = oldOrder[i++] ;
        }
        while(j < right){
            newOrder[k++] = oldOrder[j++] ;
        }
    }

    /**
     * A bottom-up merge sort of indices rather than values: run width k doubles each pass (1, 2,
     * 4, ...) and A and B swap roles, so A always holds the latest pass. For a={1,3,2}, pass k=1
     * gives {1,0,2} and pass k=2 gives {1,2,0}, which indexes the values 3, 2, 1. An empty or
     * one-element array skips the loop and returns the identity order.
     */
    public static int[] mergeOrderIterative(float[] a){
        int k =1 ;
        int[] order1 = new int[a.length] ;
        int[] order2 = new int[a.length] ;
        for(int i = 0 ; i < a.length ; i++){
            order2[i] = i ;
            order1[i] = i ;
        }
        int[] A = order1 ;
        int[] B = order2 ;
        while(k < A.length){

            // Runs near the end are clipped to the array length. A lone run with mid equal to
            // right is copied across unchanged, so every position of B is written on every pass.
            for(int i = 0 ; i < A.length ; i+= 2*k){
                int left = i ;
                int mid = i + k ;
                int right = i + 2*k ;
                if(right > A.length){
                    right = A.length ;
                }
                if(mid > A.length){
                    mid = A.length ;
                }
                mergeOrder(a,left,mid,right,A,B) ;
            }
            int[] C = A ;
            A = B ;
            B = C ;
            k *= 2 ;
        }
        return A ;
    }

    /**
     * Combines two arrays in order of size of the elements. a[oldOrder[i]] >= a[oldOrder[i+1]].
     * @param a double[]
     * @param left int
     * @param mid int
     * @param right int
     * @param oldOrder int[]
     * @param newOrder int[]
     */
    public static void mergeOrder(double[] a, int left, int mid, int right, int[] oldOrder, int[] newOrder){
        // Same as the float version, but compares double values.
        int i = left ;
        int j = mid ;
        int k = left ;
        while((i< mid) && (j < right)){
            if(a[oldOrder[i]] >= a[oldOrder[j]]){
                newOrder[k++] = oldOrder[i++] ;
            }else{
                newOrder[k++] = oldOrder[j++] ;
            }
        }
        while(i < mid){
            newOrder[k++] = oldOrder[i++] ;
        }
        while(j < right){
            newOrder[k++] = oldOrder[j++] ;
        }
    }

    /**
     * Same as the float version, used for the eigenvalues from jacobi.
     */
    public static int[] mergeOrderIterative(double[] a){
        int k =1 ;
        int[] order1 = new int[a.length] ;
        int[] order2 = new int[a.length] ;
        for(int i = 0 ; i < a.length ; i++){
            order2[i] = i ;
            order1[i] = i ;
        }
        int[] A = order1 ;
        int[] B = order2 ;
        while(k < A.length){

            for(int i = 0 ; i < A.length ; i+= 2*k){
                int left = i ;
                int mid = i + k ;
                int right = i + 2*k ;
                if(right > A.length){
                    right = A.length ;
                }
                if(mid > A.length){
                    mid = A.length ;
                }
                mergeOrder(a,left,mid,right,A,B) ;
            }
            int[] C = A ;
            A = B ;
            B = C ;
            k *= 2 ;
        }
        return A ;
    }

    /** Returns the index order of the elements of the given array, with the biggest elements towards the lower indices.
     *
     * @param vals float[]
     * @return int[]
     */
    public static int[] getOrder(float[] vals){
        // Equal values keep their original index order because the merge favours the left run.
        return mergeOrderIterative(vals);
    }

    /** Returns the index order of the elements of the given array, with the biggest elements towards the lower indices.
     *
     * @param vals double[]
     * @return int[]
     */
    public static int[] getOrder(double[] vals){
        return mergeOrderIterative(vals);
    }

    /**
     * Returns the colour the key gives for the negative base 10 logarithm of the given probability.
     * @param p float
     * @param key ColourScale
     * @return Color
     */
    public static Color prob_to_colour(float p, ColourScale key){
        // A positive probability becomes its negative base-10 logarithm, e.g. 0.001 gives 3. Zero,
        // negatives and NaN all fail the test and map to 10000 instead.
        p = p > 0 ? (float) (-Math.log(p)/Math.log(10)) : 10000f ;
        return key.mapColour(p);
    }

    /**
     * Returns the colour the key gives for the given radius value.
     * @param p float
     * @param key ColourScale
     * @return Color
     */
    public static Color radius_to_colour(float p, ColourScale key){
        // The value goes to the key unchanged; no scaling or logarithm is applied.
        return key.mapColour(p);
    }

    /**
     * Multiplies two fixed 4x4 matrices and prints the result, then rebuilds both and prints their
     * inverses.
     */
    public static void main(String[] argv) throws FileNotFoundException, IOException, IterativeSolverNotConvergedException{
        Matrix4d mat1 = new Matrix4d(
                0.9530973350834953,0.010604694796690772,0.08671224803903424,39.077623794083124,
                0.06572974929433995,0.5387096637435889,-0.7883511547786356,-114.94226661834807,
                -0.057541926033446794,0.7910154867904314,0.5357326437965182,271.302643775134,
                0.0,0.0,0.0,1.0) ;
        Matrix4d mat2 = new Matrix4d(
                0.9999999295898441,-3.0925113958213943E-9,-3.9909428936478443E-10,-4.873281577388866E-6,
                4.114294104424214E-9,0.9999999521100182,1.7806559886610105E-8,-1.6104056001609024E-5,
                -1.8029787698418216E-9,-3.672338258867513E-8,0.9999999424875096,5.850307545074429E-6,
                0.0,0.0,0.0,1.0) ;
        // Matrix4d.mul overwrites mat1 with the product mat1 times mat2, which is why both
        // matrices are rebuilt before inverting.
        mat1.mul(mat2);
        System.out.println("mat1 = "+mat1);
        System.out.println("mat2 = "+mat2);

        mat1 = new Matrix4d(
                0.9530973350834953,0.010604694796690772,0.08671224803903424,39.077623794083124,
                0.06572974929433995,0.5387096637435889,-0.7883511547786356,-114.94226661834807,
                -0.057541926033446794,0.7910154867904314,0.5357326437965182,271.302643775134,
                0.0,0.0,0.0,1.0) ;
        mat2 = new Matrix4d(
                0.9999999295898441,-3.0925113958213943E-9,-3.9909428936478443E-10,-4.873281577388866E-6,
                4.114294104424214E-9,0.9999999521100182,1.7806559886610105E-8,-1.6104056001609024E-5,
                -1.8029787698418216E-9,-3.672338258867513E-8,0.9999999424875096,5.850307545074429E-6,
                0.0,0.0,0.0,1.0) ;
        // invert replaces each matrix with its inverse in place.
        mat1.invert();
        mat2.invert();
        System.out.println("inverse mat1 = "+mat1);
        System.out.println("inverse mat2 = "+mat2);

    }

    /** Returns a vectorised version of the object. In this case, only the vertex vectors are taken into account.
     *
     * @return double[]
     */
    public double[] vectorise(){
        // The layout is x0, y0, z0, x1, y1, z1, ..., so vertex 1 sits at indices 3, 4 and 5, and
        // the length is three times the vertex count.
        double ret[] = new double[vertices.size()*3] ;
        for(int i = 0 ; i < vertices.size() ; i++){
            Point3f element = vertices.elementAt(i) ;
            ret[i*3] = element.x ;
            ret[i*3+1] = element.y ;
            ret[i*3+2] = element.z ;
        }
        return ret ;
    }

    public void unvectorise(double[] vec){
        // A vector of the wrong length throws before any vertex changes. The existing Point3f
        // objects are overwritten in place, and each double is narrowed to float.
        if(vec.length != vertices.size()*3)
            throw new RuntimeException("In appropriate vector length, is "+vec.length+" , should be "+vertices.size()*3) ;
        for(int i = 0 ; i < vertices.size() ; i++){
            Point3f element = vertices.elementAt(i) ;
            element.x = (float) vec[i*3] ;
            element.y = (float) vec[i*3+1] ;
            element.z = (float) vec[i*3+2] ;
        }
    }
}
