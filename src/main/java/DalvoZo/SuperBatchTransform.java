package DalvoZo;

import Facemorph.DataBase.Batch;

import DalvoZo.capture.ScreenShot;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SuperBatchTransform
{    
    /**
     * Not assigned in this class; autoGenerateImage works on the batch passed in.
     */
    Batch batchData = null;
    
    static final String imageName = "image";
    static final String inputMesh = "input";
    static final String sourceMesh = "source";
    static final String targetMesh = "target";
    static final String shapeAmount = "shape";
    static final String colourAmount = "colour";
    static final String angleX = "angle_x";
    static final String angleY = "angle_y";
    static final String angleZ = "angle_z";
    static final String startAngleX = "start_angle_x";
    static final String startAngleY = "start_angle_y";
    static final String startAngleZ = "start_angle_z";
    static final String endAngleX = "end_angle_x";
    static final String endAngleY = "end_angle_y";
    static final String endAngleZ = "end_angle_z";
    static final String angleFrac = "angle_fraction";
    
    static final String imageWidth = "image_width";
    static final String imageHeight = "image_height";
    
    /**
     * Used for any record whose batch file lacks image_width or image_height.
     */
    static final int defaultImageWidth = 640;
    static final int defaultImageHeight = 400;
    
    List<Function> functions = new LinkedList<Function>();
    
    /**
     * Functions are tried for every record, but each one acts only when the batch file has all of
     * its columns.
     */
    public SuperBatchTransform()
    {
        // Add the functions applied to each record whose batch file
        // has the corresponding columns.
        Position pos = new Position();
        functions.add(pos);
        Light first = new Light(1);
        Light second = new Light(2);
        functions.add(first);
        functions.add(second);
    }
    
    public boolean autoGenerateImage(DalvoZo2 morphApp, Batch batchFile)
        throws IOException
    {        
        // Change to preview mode and disable orbit rotation.
        morphApp.setPreviewPlatform();
        morphApp.removeOrbitRotate();
        try {
        
        // Find all the columns for the attributes
        
        // One indicating the input mesh
        int inputMeshColumn = -1;
        // If the mesh is to be interpolated we also have source, target
        // and transform amounts
        int sourceMeshColumn = -1;
        int targetMeshColumn = -1;
        int shapeTransformAmountColumn = -1;
        int colourTransformAmountColumn = -1;
        
        // If the mesh is to be rotated to a different orientation
        // these attributes define the full 3D orientation with Euler angles
        int startAngleXColumn = -1;
        int startAngleYColumn = -1;
        int startAngleZColumn = -1;
        int endAngleXColumn = -1;
        int endAngleYColumn = -1;
        int endAngleZColumn = -1;
        int stepPosColumn = -1;
        
        // If exporting an image we can specify the size of an image for each
        // row in the batch file
        int imageWidthColumn = -1;
        int imageHeightColumn = -1;
        
        // Euler angles for indicating rotation of model
        int angleXColumn = -1;
        int angleYColumn = -1;
        int angleZColumn = -1;
        
        inputMeshColumn = batchFile.getColumnIndex(inputMesh);
        // input is the only required column; every other group is optional and looked up by name
        // below.
        if (inputMeshColumn == -1)
            throw new RuntimeException("Must have a column labelled input");
        sourceMeshColumn = batchFile.getColumnIndex(sourceMesh);
        targetMeshColumn = batchFile.getColumnIndex(targetMesh);
        shapeTransformAmountColumn = batchFile.getColumnIndex(shapeAmount);
        // A shape or colour amount only makes sense with both meshes present, so either column
        // without source and target is rejected before any record is processed.
        if (shapeTransformAmountColumn != -1 
                &&
                (sourceMeshColumn == -1 || targetMeshColumn == -1))
            throw new RuntimeException("Super Batch Transforms "
                    +"with a shape or colour transform "
                    +"must have source and target meshes defined, "
                    +"using \"source\" and \"target\"");
        colourTransformAmountColumn = batchFile.getColumnIndex(colourAmount);
        if (colourTransformAmountColumn != -1 
                &&
                (sourceMeshColumn == -1 || targetMeshColumn == -1))
            throw new RuntimeException("Super Batch Transforms "
                    +"with a shape or colour transform "
                    +"must have source and target meshes defined, "
                    +"using \"source\" and \"target\"");
        startAngleXColumn = batchFile.getColumnIndex(startAngleX);
        startAngleYColumn = batchFile.getColumnIndex(startAngleY);
        startAngleZColumn = batchFile.getColumnIndex(startAngleZ);
        endAngleXColumn = batchFile.getColumnIndex(endAngleX);
        endAngleYColumn = batchFile.getColumnIndex(endAngleY);
        endAngleZColumn = batchFile.getColumnIndex(endAngleZ);
        stepPosColumn = batchFile.getColumnIndex(angleFrac);
        imageWidthColumn = batchFile.getColumnIndex(imageWidth);
        imageHeightColumn = batchFile.getColumnIndex(imageHeight);
        angleXColumn = batchFile.getColumnIndex(angleX);
        angleYColumn = batchFile.getColumnIndex(angleY);
        angleZColumn = batchFile.getColumnIndex(angleZ);
        
        // Now check required group of columns are present
        if (stepPosColumn != -1
                &&
            (startAngleXColumn == -1 || startAngleYColumn == -1
            || startAngleZColumn == -1
            || endAngleXColumn == -1 || endAngleYColumn == -1
            || endAngleZColumn == -1))
            throw new RuntimeException("Super Batch Transforms "
                    +"with angle_fraction defined must have start and end angles "
                    +"define in as rotations around the "
                    +" X,Y,Z axes."
                    +" Use \"start_angle_x\" + \"start_angle_y\" + "
                    + "\"start_angle_z\" + \"end_angle_x\" + \"end_angle_y\" + "
                    + "\"end_angle_z\"");
        
        
        ObjectGeometry mesh = null;
        int numberOfOutputs = batchFile.size();
        // Create an object to recycle mesh geometry (avoid unnecessary 
        // computation to create same geometry twice)
        LoadOnceObjectGeometry inputMeshLO = new LoadOnceObjectGeometry();
        LoadOnceObjectGeometry sourceMeshLO = new LoadOnceObjectGeometry();
        LoadOnceObjectGeometry targetMeshLO = new LoadOnceObjectGeometry();

        // Iterator over output image file names
        Iterator<String> imageFileIterator = batchFile.getImageFileIterator();
        
        // local variable for screen shots.
        ScreenShot screen = null;
        
        // Loop through each record in batch file one by one.
        // For each one create geometry, transform and export
        for (int i=0; i<numberOfOutputs;  ++i)
        {
            // First load mesh data (geometry and texture)
            File newMeshFile = new File(batchFile.getBaseDirectory()
                    + batchFile.getString(i, inputMeshColumn));
            // The input loader keeps the last mesh, so consecutive records naming the same file
            // skip the disk read; the result is copied into the app rather than edited in place,
            // which keeps the cached mesh unchanged for later records.
            mesh = inputMeshLO.loadFile(newMeshFile);        
            if (inputMesh == null)
                throw new RuntimeException("No input mesh in record "+i);
            // Now this mesh is loaded we make a copy into the DalvoZo
            ObjectGeometry objGeom = morphApp.getObjectGeometry();
            // The copy has to happen before the morph below, because transform works on the app's
            // geometry and would otherwise act on the previous record's result.
            objGeom.copy(mesh);
            
            // First do the morph if necessary, two files with same topology
            // and same number of vertices to a third intermediate shape
            if (sourceMeshColumn != -1 && targetMeshColumn != -1)
            {
                // Transform requires loading 2 more meshes
                File sourceMeshFile = new File(batchFile.getBaseDirectory()
                        + batchFile.getString(i, sourceMeshColumn));
                File targetMeshFile = new File(batchFile.getBaseDirectory()
                        + batchFile.getString(i, targetMeshColumn));

                // The return values are ignored; the loaded meshes are fetched through get() when
                // the transform runs.
                sourceMeshLO.loadFile(sourceMeshFile);
                targetMeshLO.loadFile(targetMeshFile);
                
                // Default transform amounts
                double shapeScaleAmount = 1.0;
                double colourScaleAmount = 1.0;
                
                // A source and target with no shape column still morph with an amount of 1.0.
                if (shapeTransformAmountColumn != -1)
                    shapeScaleAmount 
                            = batchFile.getNumber(i, shapeTransformAmountColumn);
                if (colourTransformAmountColumn != -1)
                    colourScaleAmount 
                            = batchFile.getNumber(i, colourTransformAmountColumn);
                
                // Transforms the mesh
                objGeom.transform(sourceMeshLO.get(), targetMeshLO.get(),
                        (float)(shapeScaleAmount), false);
            }
            // Now do image transformations
            morphApp.resetView();
            
            // First do orientation interpolation if corresponding
            // columns defined in the batch file
            if (stepPosColumn != -1)
            {
                double startX = batchFile.getNumber(i, startAngleXColumn);
                double startY = batchFile.getNumber(i, startAngleYColumn);
                double startZ = batchFile.getNumber(i, startAngleZColumn);
                double endX = batchFile.getNumber(i, endAngleXColumn);
                double endY = batchFile.getNumber(i, endAngleYColumn);
                double endZ = batchFile.getNumber(i, endAngleZColumn);
                double stepPos  = batchFile.getNumber(i, stepPosColumn);
                // Interpolate linearly between start and end orientation
                // specified by euler angles.
                double posX = startX*(1-stepPos) + endX*stepPos;
                double posY = startY*(1-stepPos) + endY*stepPos;
                double posZ = startZ*(1-stepPos) + endZ*stepPos;
                morphApp.rotateXYZ(posX, posY, posZ);
            }
            if (angleXColumn != -1 
                    || angleYColumn != -1 
                    || angleZColumn != -1)
            {
                double final_angleX = 0;
                double final_angleY = 0;
                double final_angleZ = 0;
                if (angleXColumn != -1)
                    final_angleX = batchFile.getNumber(i, angleXColumn);
                if (angleYColumn != -1)
                    final_angleY = batchFile.getNumber(i, angleYColumn);
                if (angleZColumn != -1)
                    final_angleZ = batchFile.getNumber(i, angleZColumn);
                // Applied after any interpolated rotation, so a record with both sets of columns
                // gets two rotation calls in sequence; an axis without a column is given 0.
                morphApp.rotateXYZ(final_angleX, final_angleY, final_angleZ);
            }
            
            // Now do sub image manipulations
            // Each function checks the batch file for its columns
            // (position, light, etc) and then calls the corresponding
            // renderer function
            for (Function func : functions)
                if (func.isApplicable(batchFile))
                    func.apply(morphApp, batchFile, i);
            
            // And make sure the canvas has been updated
            morphApp.redisplay();            
            
            // Get next output file-name and capture image
            // remove screen shot canvas after it's made
            String imageFileName = imageFileIterator.next();
            if (imageFileName != null)
            {
                int width = defaultImageWidth;
                int height = defaultImageHeight;
                
                // Width and height can be set independently; a missing column keeps its default,
                // so only image_width of 800 gives 800x400.
                if (imageWidthColumn != -1)
                    width = batchFile.getInteger(i, imageWidthColumn);
                if (imageHeightColumn != -1)
                    height = batchFile.getInteger(i, imageHeightColumn);
                
                screen = new ScreenShot(morphApp.getCanvas(),
                        morphApp.getMainViewPlatform(),
                        width, height);
                
                try {
                    screen.snapImageFile(batchFile.getBaseDirectory()+imageFileName);
                    System.out.println(batchFile.getBaseDirectory()+imageFileName);
                } finally {
                    // Removed after each capture so that a new screenshot canvas is made for every
                    // record at that record's size.
                    screen.removeCanvas();
                }
            }
        }
        
        } finally {
            // Change back to non-preview mode
            morphApp.removePreview();
            morphApp.addOrbitRotate();
        }

        return true;
    }
    /**
     * Template for defining a class that only loads an object once. To 
     * repeatedly transform an object instance without reloading it from disc.
     * @param <T> 
     */
    public abstract class LoadOnce <T>
    {
        protected T data = null;
        protected File file = null;
        /** Get the loaded object */
        public final T get()
        {
            return data;
        }
        /** Get the name of the file that was loaded */
        public final File getFile()
        {
            return file;
        }
        public T loadFile(File f)
            throws IOException
        {
            if (f == null)
                throw new RuntimeException("No File specified");
            // A repeat request for the file already held returns the cached object without
            // re-reading; any change made to that object in between is therefore kept.
            if (file != null && file.equals(f))
                return data;
            data = createObject(f);
            // The file is only recorded on success, so a null result leaves the previous file name
            // paired with null data and the next call reloads.
            if (data != null)
                file = f;
            return data;
        }
        protected abstract T createObject(File f)
            throws IOException;
    }
    /** 
     * Load only object (not texture) mesh data..only loads file once 
     * regardless of how many times loadFile is called
     */
    public class LoadOnceObjectGeometryOnly 
        extends LoadOnce <ObjectGeometry>
    {
        protected ObjectGeometry createObject(File f)
            throws IOException
        {
            ObjectGeometry obj = new ObjectGeometry();
            obj.read(f.getCanonicalPath());
            return obj;
        }
    }    
    /** Load object mesh data together with its texture image */
    public class LoadOnceObjectGeometry 
        extends LoadOnce <ObjectGeometry>
    {
        protected File imageFile = null;

        public ObjectGeometry loadFile(File f)
                throws IOException
        // Load geometry from ascii obj and texture,
        // finding the image file name automatically
        {
            // Get name of texture image, which is needed for geometry creation
            File image = new File(
                    SuperBatchTransform.getReadTextureFileName(
                    f.getCanonicalPath()));
            // Delegates to the two-file overload, so the base class loadFile and its single-file
            // createObject are never used for this type.
            return loadFile(f, image);
        }
        
        public ObjectGeometry loadFile(File mesh, File image)
            throws IOException
        {
            if (mesh == null)
                throw new RuntimeException("No mesh file specified");
            if (image == null)
                throw new RuntimeException("No mesh file specified");
            // The cache hit needs both the mesh and its texture to match, since the same mesh read
            // with a different image yields different geometry.
            if (file != null && imageFile != null 
                    && file.equals(mesh) && imageFile.equals(image))
                return data;
            data = createObject(mesh, image);
            if (data != null)
            {
                file = mesh;
                imageFile = image;
            }
            return data;
        }

        /**
         * Only the two-file overload can build this object, so the single-file path through the
         * base class must never reach here.
         */
        protected ObjectGeometry createObject(File f)
            throws IOException
        {
            // Geometry cannot be created without an image file name
            throw new RuntimeException("This class should not be used "
                    +"without suppling an image file name");
        }
        protected ObjectGeometry createObject(File meshFile, File imageFile)
            throws IOException
        {
            ObjectGeometry obj = new ObjectGeometry();
            obj.read(meshFile.getCanonicalPath(),
                    imageFile.getCanonicalPath());
            return obj;
        }
    }
    /** This function takes a filename name of a .obj file and returns the
     * corresponding file name of a graphics image file */
    public static String getReadTextureFileName(String filename)
    {
        // By default this will use a jpg file, unless it does not
        // exist, in which case we search for a png, gif, tif or bmp file
        // of the same name
        // Replace the .obj with .jpg
        int length = filename.length();
        // Swaps the last three characters for an image extension, so "face.obj" becomes
        // "face.jpg"; this assumes a three-letter extension and throws for a name shorter than
        // three characters.
        String textureFile = filename.substring(0, length - 3) + "jpg";

        File texFile = new File(textureFile);
        if (!texFile.exists())
        {
            textureFile = filename.substring(0, length - 3) + "png";
            texFile = new File(textureFile);
        }
        if (!texFile.exists())
        {
            textureFile = filename.substring(0, length - 3) + "gif";
            texFile = new File(textureFile);
        }
        if (!texFile.exists())
        {
            textureFile = filename.substring(0, length - 3) + "tif";
            texFile = new File(textureFile);
        }
        if (!texFile.exists())
        {
            textureFile = filename.substring(0, length - 3) + "bmp";
            texFile = new File(textureFile);
        }
        // When none of the five candidates exists, the bmp name is still returned, so callers get
        // a path that may not exist rather than an error.
        return textureFile;
    }
    
    
    
    public enum ErrorType
    {
        NoError, Warning, FatalError;
    }
    // Inner classes defining various transforms we may wish 
    // to apply to the morpher.
    protected abstract class Function
    {   
        protected String[] attribute;
        protected boolean requireAll;
        
        /**
         * All listed columns must exist; an empty attribute array would make the function always
         * applicable.
         */
        public boolean isApplicable(Batch data)
        {
            for (int i=0; i<attribute.length; ++i)
            {
                // Check for any required attributes
                if (!(data.hasColumn(attribute[i])))
                    return false;
            }
            
            // Passed all check, so return true
            return true;
        }
        public ErrorType isError(Batch data, int index)
        {
            if (index == -1)
            {
                if (!(isApplicable(data)))
                    return ErrorType.Warning;
            }
            else if (!(isApplicable(data)))
                return ErrorType.FatalError;
            return ErrorType.NoError;
        }
        
        public String displayError(Batch data, int index)
        {
            if (!(isApplicable(data)))
            {
                String message = new String();
                message = message.concat("None of :");
                for (int i=0; i< attribute.length; ++i)
                    message = message.concat(attribute[i] + " , ");
                message = message.concat(" found in batch file");
                return message;
            }
            return "";
        }
        // Apply this function to the morpher for a batch record
        public abstract void apply(DalvoZo2 ma, Batch data, int index);
    }
    
    protected class Textured
        extends Function
    {
        public Textured()
        {
            super();
            attribute = new String[1];
            attribute[0] = new String("textured");
        }
        
        public void apply(DalvoZo2 morphApp, Batch data, int index)
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
    
    protected class Position
        extends Function
    {
        public Position()
        {
            super();
            attribute = new String[3];
            attribute[0] = new String("position_x");
            attribute[1] = new String("position_y");
            attribute[2] = new String("position_z");
        }
        
        public void apply(DalvoZo2 morphApp, Batch data, int index)
        {
            double pos[] = new double[3];
            for (int i=0; i<pos.length; ++i)
            {
                pos[i] = 0;
                // Left as a fallback: isApplicable already requires all three columns, so every
                // axis is present whenever apply is called through the loop.
                if (data.hasColumn(attribute[i]))
                    pos[i] = data.getNumber(index, attribute[i]);
            }
            morphApp.translateXYZ(pos[0], pos[1], pos[2]);
        }
    }
    /**
     * Light number n reads columns light_phi_n and light_theta_n, so Light(2) uses light_phi_2 and
     * light_theta_2.
     */
    protected class Light
        extends Function
    {
         // The light source to use
         int number = 1;
         
         public Light(int number)
         {
             super();
             attribute = new String[2];
             attribute[0] = new String("light_phi_"+number);
             attribute[1] = new String("light_theta_"+number);
             
             this.number = number;
         }
         public void apply(DalvoZo2 morphApp, Batch data, int index)
        {
            double phi = 0.0, theta = 0.0;
            
            // Get light source direction in phi -theta spherical coordinates
            if (data.hasColumn(attribute[0]))
                phi = data.getNumber(index, attribute[0]);
            if (data.hasColumn(attribute[1]))
                theta = data.getNumber(index, attribute[1]);
            
            // Set direction
            morphApp.setLightDirection(phi, theta, number);
        }
    }
     
    
}
