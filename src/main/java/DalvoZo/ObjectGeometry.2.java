package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;
import Facemorph.PCA;
import Facemorph.Vectorisable;
import DalvoZo.math.Triangle;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

/**
 * <p>Title: Geometry of an object</p>
 * <p>Description: Holds the components of the geometry of an object,
 * i.e. a set of vertices, polygons and texture coordinates, and
 * the texture image data. Also contains functions to
 * load and save the geometry in binary or text format.</p>
 */
public class ObjectGeometry implements Vectorisable
{
    /* The vertices of the object */
    Vector<Point3f> vertices;
    /* The texture coordinates */
    Vector<TexCoord2f> texCoords;
    /* The surface normals of the vertices */
    Vector<Vector3f> normals;
    /* Polygons represented as triangles.
    Each Triangle has vertices, normals and texture co-ordinates */
    Vector<Triangle> triangles;
    /* The texture image data, split into floating point arrays for red, green blue colour components */
    FloatImage red;
    FloatImage green;
    FloatImage blue;

    /* The distribution of each vertex is a normal distribution: The diagonal elements of the covariance matrix
     * are the variance of the vertex component in that direction - i.e. Cxx, Cyy, Czz.
     Cxy = Cyx = E(XY) */
    Vector<Matrix3f> covariances;

    /* Number of examples used to estimate the distribution */
    int N;

    File objectFile=null;   // The obj file the geometry was read from

    /**
     * Read in an object in obj and jpeg format
     * @param objFile File name of the wavefront obj format file
     * @param imgFile file containing jpeg image
     * @return true    successful
     * @return false   unsuccessful
     * @throws FileNotFoundException The obj file was not found
     * @throws IOException There was a problem reading the obj file

    the format is

    the expression f 6/4/1 3/5/3 7/6/5 specifies a polygon using three vertices, with
    vertex 6 having texture 4 and normal 1, vertex 3 with texture 5 and normal 3, and
    vertex 7 with texture 6 and normal 5.

     texture coordinate is specified as

     vt   0.500 1       for u and v

     normal is specified as

    vn  6.777    -7.382   -9.902

     vertices are specified as

    v 0.00000 10.00000 2.00000

    After the vertices:

    N 60

    vertices are specified by their covariances as:

    vc 6.773 3.554 -6.622 8.221 -7.163 -3.581

    These are the elements of the variances of x y z coordinates, and
    the covariances xy xz yz

    The image file is a jpeg format

    */
    public boolean read(String objFile, String imgFile) throws FileNotFoundException, IOException
    {
        FileReader in = new FileReader(objFile);
        StreamTokenizer st = new StreamTokenizer(in);
        st.parseNumbers();
        st.slashSlashComments(true);
        st.slashStarComments(true);
        st.ordinaryChar('_');
        st.wordChars('_','_');
        st.commentChar('#');
        st.eolIsSignificant(true);

        // set tokenizer so that "/" is treated as blank space
        st.whitespaceChars('/','/');

        vertices = new Vector<Point3f>();
        texCoords = new Vector<TexCoord2f>();
        normals = new Vector<Vector3f>();
        triangles = new Vector<Triangle>();

        covariances = new Vector<Matrix3f>();

        st.nextToken();
        N=1;
        while(st.ttype!=StreamTokenizer.TT_EOF)
        {
            if(st.ttype==StreamTokenizer.TT_EOL || st.ttype==StreamTokenizer.TT_NUMBER)
            {
                st.nextToken();
                continue;
            }

            // mtllib and the token after it are skipped
            else if(st.ttype==StreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase("mtllib"))
            {
                // discard
                st.nextToken();
                st.nextToken();
                continue;
            }

            // is it an allowed word? If not just skip it
            else if(st.ttype==StreamTokenizer.TT_WORD && !(st.sval.equalsIgnoreCase("v")  ||
                    st.sval.equalsIgnoreCase("vt") ||
                    st.sval.equalsIgnoreCase("vn") ||
                    st.sval.equalsIgnoreCase("f")  ||
                    st.sval.equalsIgnoreCase("N")  ||
                    st.sval.equalsIgnoreCase("vc")
            )
            )
            {
                st.nextToken();
                continue;
            }
            String s = st.sval;

            if(s==null)
            {
                // not a word token
                return false;

            }
            else if(s.compareTo("v")==0)
            {
                double x,y,z;
                x=PCA.readDouble(st);
                y=PCA.readDouble(st);
                z=PCA.readDouble(st);
                Point3f p = new Point3f((float)x,(float)y,(float)z);
                vertices.add(p);
            }
            else if(s.compareTo("vn")==0)
            {
                double x,y,z;
                x=PCA.readDouble(st);
                y=PCA.readDouble(st);
                z=PCA.readDouble(st);
                Vector3f n = new Vector3f((float)x,(float)y,(float)z);
                normals.add(n);
            }
            else if(s.compareTo("vt")==0)
            {
                double x,y;
                x=PCA.readDouble(st);
                y=PCA.readDouble(st);
                TexCoord2f t = new TexCoord2f((float)x,(float)y);
                texCoords.add(t);
            }
            else if(s.compareTo("f")==0)
            {
                ArrayList<Integer> verts = new ArrayList<Integer>();
                ArrayList<Integer> norms = new ArrayList<Integer>();
                ArrayList<Integer> tcoords = new ArrayList<Integer>();
                st.nextToken();

                while (st.ttype != StreamTokenizer.TT_EOL)
                {
                    // vertices start at 1 - vector arrays start at 0
                    verts.add((int)(st.nval-1));
                    if (texCoords.size()!=0)
                    {
                        st.nextToken();
                        tcoords.add((int)st.nval - 1);
                    }
                    if (normals.size()!=0)
                    {
                        st.nextToken();
                        norms.add((int)st.nval - 1);
                    }
                    st.nextToken();
                }
                st.pushBack();
           /* This face now has to be made into triangles */
                for (int i = 2; i < verts.size(); i++) // for each triangle
                {
                    int v[] = new int[3];
                    int vn[] = new int[3];
                    int vt[] = new int[3];

                    // Fan of triangles from the first vertex
                    v[0] = verts.get(0).intValue();
                    v[1] = verts.get(i - 1).intValue();
                    v[2] = verts.get(i).intValue();

                    if (texCoords.size()!=0)
                    {
                        vt[0] = tcoords.get(0).intValue();
                        vt[1] = tcoords.get(i - 1).intValue();
                        vt[2] = tcoords.get(i).intValue();
                    }
                    if (normals.size()!=0)
                    {
                        vn[0] = norms.get(0).intValue();
                        vn[1] = norms.get(i - 1).intValue();
                        vn[2] = norms.get(i).intValue();
                    }
                    Triangle t = new Triangle();
                    t.vertices = v;
                    t.normals = vn;
                    t.texCoords = vt;
                    triangles.add(t);
                }
            }
            else if(s.compareTo("N")==0)
            {
                st.nextToken();
                N = (int)(st.nval);
            }
            // covariances
            else if(s.compareTo("vc")==0)
            {
                float xx,yy,zz,xy,xz,yz;
                xx = (float)PCA.readDouble(st);
                yy = (float)PCA.readDouble(st);
                zz = (float)PCA.readDouble(st);
                xy = (float)PCA.readDouble(st);
                xz = (float)PCA.readDouble(st);
                yz = (float)PCA.readDouble(st);

                Matrix3f m = new Matrix3f(xx,xy,xz,xy,yy,yz,xz,yz,zz);
                covariances.add(m);
            }
            else
            {
                // then just ignore the line
                while (st.ttype != StreamTokenizer.TT_EOL)
                {
                    st.nextToken();
                }
            }

            st.nextToken();
        }

        if(N==1 || covariances.size()!=vertices.size())
        {
            // This is because there was no variance information in the file
            // Write the default variance information - 1 data value
            // use zero mean for the data
            N=1;
            covariances = new Vector<Matrix3f>();

            for(int i=0; i<vertices.size(); i++)
            {
                Point3f p = vertices.elementAt(i);
                Matrix3f m = new Matrix3f(p.x*p.x,p.x*p.y,p.x*p.z,p.y*p.x,p.y*p.y,p.y*p.z,p.z*p.x,p.z*p.y,p.z*p.z);
                covariances.add(m);
            }

        }

        // Now read in image
        try
        {
            BufferedImage img = ImageIO.read(new File(imgFile));
            red = new FloatImage(img.getWidth(), img.getHeight());
            green = new FloatImage(img.getWidth(), img.getHeight());
            blue = new FloatImage(img.getWidth(), img.getHeight());
            FloatImage.convertImage(img, red, green, blue);

            if (texCoords.size() == 0) // no texture coordinates, so create them
            {
                for (int i = 0; i < vertices.size(); i++)
                {
                    Point3f v = vertices.get(i);
                    // offset the model coordinate by half the image size
                    // to get a full frontal image texture coordinate
                    TexCoord2f t = new TexCoord2f(v.x + red.getWidth() / 2, v.y + red.getHeight() / 2);
                    texCoords.add(t);
                }

                for (int i = 0; i < triangles.size(); i++)
                {
                    Triangle t = triangles.get(i);
                    t.texCoords = new int[3]; // create new texture indices
                    for (int j = 0; j < 3; j++)
                    {
                        t.texCoords[j] = t.vertices[j];
                    }
                }
            }
        }
        catch (IOException e)
        {
            // If cannot load the image then just use a default
            System.out.println("Unable to load image: "+imgFile);
            red = new FloatImage(1,1);
            green = new FloatImage(1,1);
            blue = new FloatImage(1,1);
            red.set(0,0,255.0f);
            green.set(0,0,255.0f);
            blue.set(0,0,150.0f);
            if (texCoords.size() == 0) // no texture coordinates, so create them
            {
                texCoords.add(new TexCoord2f(0,0));
            }
        }
        computeHalfEdges();

        if(normals.size()==0)
        { // no normals - calculate them
            calculateNormals();
        }

        objectFile = new File(objFile);
        return true;
    }
    /**
     * Write an object to obj format to the specified file
     * @param objFile The obj format file
     * @param imgFile The jpeg file for the texture image
     * @return true    successful
     * @throws IOException There was a problem writing the obj file or the texture image

    the format is

    the expression f 6/4/1 3/5/3 7/6/5 specifies a polygon using three vertices, with
    vertex 6 having texture 4 and normal 1, vertex 3 with texture 5 and normal 3, and
    vertex 7 with texture 6 and normal 5.

     texture coordinate is specified as

     vt   0.500 1       for u,v

     normal is specified as

    vn  6.777    -7.382   -9.902

    vertices are specified as

    v 0.00000 10.00000 2.00000

    */

    public boolean write(String objFile, String imgFile) throws IOException
    {
        FileWriter writer = new FileWriter(objFile);

        for(int i=0; i<vertices.size(); i++)
        {
            Point3f p = vertices.elementAt(i);
            writer.write("v "+p.x+" "+p.y+" "+p.z+"\n");
        }

        for(int i=0; i<normals.size(); i++)
        {
            Vector3f v = normals.elementAt(i);
            writer.write("vn "+v.x+" "+v.y+" "+v.z+"\n");
        }

        for(int i=0; i<texCoords.size(); i++)
        {
            TexCoord2f t = texCoords.elementAt(i);
            writer.write("vt "+t.x+" "+t.y+"\n");
        }

        for(int i=0; i<triangles.size(); i++)
        {
            Triangle t = triangles.elementAt(i);

            writer.write("f");
            for(int j=0; j<3; j++)
            {
                int v = (t.vertices[j]+1);
                int vn = (t.normals[j]+1);
                int vt = (t.texCoords[j]+1);

                // Need to put the normal and texture coordinate in the
                // right order
                writer.write(" "+v+"/"+vt+"/"+vn);
            }
            writer.write("\n");
        }

        writer.flush();
        writer.close();

        // write texture information to file
        BufferedImage img = FloatImage.reconvertImage(red,green,blue);

        FileOutputStream imFOS = new FileOutputStream(imgFile);
        ImageToJpeg.writeJpeg(img,imFOS,img.getWidth(),img.getHeight());
        imFOS.flush();
        imFOS.close();

        return(true);
    }
    /**
     * Write the geometry together with N and the vertex covariances
     * in obj format to the specified file, and the texture as a jpeg.
     * @param objFile The obj format file
     * @param imgFile The texture image
     * @return true    successful
     * @throws IOException There was a problem writing the obj file or the texture image
     */
    public boolean writeAverage(String objFile, String imgFile) throws IOException
    {
        FileWriter writer = new FileWriter(objFile);

        for(int i=0; i<vertices.size(); i++)
        {
            Point3f p = vertices.elementAt(i);
            writer.write("v "+p.x+" "+p.y+" "+p.z+"\n");
        }

        for(int i=0; i<normals.size(); i++)
        {
            Vector3f v = normals.elementAt(i);
            writer.write("vn "+v.x+" "+v.y+" "+v.z+"\n");
        }

        for(int i=0; i<texCoords.size(); i++)
        {
            TexCoord2f t = texCoords.elementAt(i);
            writer.write("vt "+t.x+" "+t.y+"\n");
        }

        for(int i=0; i<triangles.size(); i++)
        {
            Triangle t = triangles.elementAt(i);

            writer.write("f");
            for(int j=0; j<3; j++)
            {
                int v = (t.vertices[j]+1);
                int vn = (t.normals[j]+1);
                int vt = (t.texCoords[j]+1);

                // Need to put the normal and texture coordinate in the
                // right order
                writer.write(" "+v+"/"+vt+"/"+vn);

            }
            writer.write("\n");
        }

        // write N to the file - average number
        writer.write("N "+N+"\n");

        // write out the covariances of the vertices
        for(int i=0; i<covariances.size(); i++)
        {
            Matrix3f m = covariances.elementAt(i);

            writer.write("vc "+m.getElement(0,0) + " "+m.getElement(1,1) + " "+m.getElement(2,2) + " "+
                    m.getElement(0,1) + " "+m.getElement(0,2) + " "+m.getElement(1,2)+"\n");
        }

        writer.flush();
        writer.close();

        // write texture information to file
        BufferedImage img = FloatImage.reconvertImage(red,green,blue);
        ImageToJpeg.writeJpeg(img , new FileOutputStream(imgFile),img.getWidth(), img.getHeight());

        return(true);
    }
    public static int readShort(FileInputStream fis) throws IOException
    {
        int lsb = fis.read();
        int msb = fis.read();
        int xval = (msb<<8)|lsb;
        return(xval);
    }
    public static int readInt(FileInputStream fis) throws IOException
    {
        int xval = 0;
        for(int i=0; i<4; i++)
        {
            int b = fis.read();
            b=b<<(8*i);
            xval = xval | b;
        }
        return(xval);
    }

    public static long readLong(FileInputStream fis) throws IOException
    {
        long xval = 0;
        for(int i=0; i<4; i++)
        {
            long b = fis.read();
            b=b<<(8*i);
            xval = xval | b;
        }
        return(xval);
    }

    public static float readFloat(FileInputStream fis) throws IOException
    {
        int xval = 0;
        for(int i=0; i<4; i++)
        {
            int b = fis.read();
            b=b<<(8*i);
            xval = xval | b;
        }
        return(Float.intBitsToFloat(xval));
    }

    public static String readString(FileInputStream fis, int len) throws IOException
    {
        // readout a string of len characters and return it
        byte[] bytes = new byte[len];
        fis.read(bytes);
        return(new String(bytes));
    }
    /**
     * Need to flip pixel data around (reflect in horizontal axis).
     * So the order of the pixel rows is reversed.
     * @param pix pixel data, row by row
     * @param w pixel width of the image
     * @param h pixel height of the image
     */
    public static int[] flipImagePixels(int[] pix, int w, int h)
    {
        int[] newPix = new int[w*h];
        for(int y=0; y<h; y++)
        {
            for(int x=0; x<w; x++)
            {
                newPix[x + y*w] = pix[x + (h-y-1)*w];
            }
        }
        return(newPix);
    }
    /**
     * Read in an object in tsb format
     * @param filename File name of the tsb format file
     * @return true    successful
     * @throws FileNotFoundException The tsb file could not be found
     * @throws IOException There was a problem reading the file
     */
    public boolean importTSB(String filename) throws FileNotFoundException,IOException
    {
        FileInputStream fis = new FileInputStream(filename);

        int version = 0;
        int sigstrlen = 0;
        byte b1 = (byte)fis.read();
        byte b2 = (byte)fis.read();
        if(b1=='0' && b2=='0')
        {
            version = 0;
        }
        else if(b1=='0' && b2=='1')
        {
            version = 1;
        }
        else if(b1=='0' && b2=='2')
        {
            version = 2;
        }
        else if(b1=='0' && b2=='3')
        {
            version = 3;
        }
        switch(version)
        {
            case 0: sigstrlen=0; break;
            case 1: sigstrlen=94; break;
            case 2: sigstrlen=readInt(fis); break;
            case 3: sigstrlen=readInt(fis); break;
            default:
        }
        readString(fis,sigstrlen);	// skip the signature

        // read in polygon matrix data
        long Npolygons = readLong(fis);
        triangles = new Vector<Triangle>();
        if(version<2)
        {
            if(Npolygons>65536)
            {
                for(int i=0; i<Npolygons; i++)
                {
                    Triangle tri = new Triangle();
                    tri.vertices[0] = (int)readLong(fis);
                    tri.vertices[1] = (int)readLong(fis);
                    tri.vertices[2] = (int)readLong(fis);
                    triangles.add(tri);
                }
            }
            else
            {
                for(int i=0; i<Npolygons; i++)
                {
                    Triangle tri = new Triangle();
                    tri.vertices[0] = readShort(fis);
                    tri.vertices[1] = readShort(fis);
                    tri.vertices[2] = readShort(fis);
                    triangles.add(tri);
                }
            }
        }
        else
        {
            if(Npolygons>65536)
            {
                int v0,v1;
                for(int i=0; i<Npolygons; i++)
                {
                    // polygons are stored as triangle fans
                    int Nsides = fis.read();
                    if(Nsides!=3)
                        System.out.println("Non triangle polygon");
                    v0=(int)readLong(fis);
                    v1=(int)readLong(fis);
                    for(int k=2; k<Nsides; k++)
                    {
                        // Need to create (Nsides-2) triangles for this polygon
                        Triangle tri = new Triangle();
                        tri.vertices[0] = v0;
                        tri.vertices[1] = v1;
                        tri.vertices[2] = (int)readLong(fis);
                        v1 = tri.vertices[2];
                        triangles.add(tri);
                    }
                }
            }
            else
            {
                int v0,v1;
                for(int i=0; i<Npolygons; i++)
                {
                    int Nsides = fis.read();
                    if(Nsides!=3)
                        System.out.println("Non triangle polygon");
                    v0=readShort(fis);
                    v1=readShort(fis);
                    for(int k=2; k<Nsides; k++)
                    {
                        Triangle tri = new Triangle();
                        tri.vertices[0] = v0;
                        tri.vertices[1] = v1;
                        tri.vertices[2] = readShort(fis);
                        v1 = tri.vertices[2];
                        triangles.add(tri);
                    }
                }
            }
        }
        readLong(fis);

        // read in texture matrix coordinates
        if(version<2)
        {
            if(Npolygons>65536)
            {
                for(int i=0; i<Npolygons; i++)
                {
                    Triangle tri = triangles.elementAt(i);
                    tri.texCoords[0] = (int)readLong(fis);
                    tri.texCoords[1] = (int)readLong(fis);
                    tri.texCoords[2] = (int)readLong(fis);
                }
            }
            else
            {
                for(int i=0; i<Npolygons; i++)
                {
                    Triangle tri = triangles.elementAt(i);
                    tri.texCoords[0] = readShort(fis);
                    tri.texCoords[1] = readShort(fis);
                    tri.texCoords[2] = readShort(fis);
                }
            }
        }
        else
        {
            if(Npolygons>65536)
            {
                int v0,v1;
                int j=0;
                for(int i=0; i<Npolygons; i++)
                {
                    // polygons are stored as triangle fans
                    int Nsides = fis.read();
                    v0=(int)readLong(fis);
                    v1=(int)readLong(fis);
                    for(int k=2; k<Nsides; k++)
                    {
                        // (Nsides-2) triangles for this polygon
                        Triangle tri = triangles.elementAt(j);
                        tri.texCoords[0] = v0;
                        tri.texCoords[1] = v1;
                        tri.texCoords[2] = (int)readLong(fis);
                        v1 = tri.texCoords[2];
                        j++;
                    }
                }
            }
            else
            {
                int v0,v1;
                int j=0;
                for(int i=0; i<Npolygons; i++)
                {
                    int Nsides = fis.read();
                    v0=readShort(fis);
                    v1=readShort(fis);
                    for(int k=2; k<Nsides; k++)
                    {
                        Triangle tri = triangles.elementAt(j);
                        tri.texCoords[0] = v0;
                        tri.texCoords[1] = v1;
                        tri.texCoords[2] = readShort(fis);
                        v1 = tri.texCoords[2];
                        j++;
                    }
                }
            }
        }
        long NtexCoords = readLong(fis);

        // read in texture coordinates
        texCoords = new Vector<TexCoord2f>();
        for(int i=0; i<NtexCoords; i++)
        {
            float x = readFloat(fis);
            float y = readFloat(fis);
            TexCoord2f t = new TexCoord2f(x,y);
            texCoords.add(t);
        }
        long Nvertices = readLong(fis);

        // read in vertex matrix coordinates
        vertices = new Vector<Point3f>();
        for(int i=0; i<Nvertices; i++)
        {
            float x = readFloat(fis);
            float y = readFloat(fis);
            float z = readFloat(fis);
            Point3f p = new Point3f(x,y,z);
            vertices.add(p);
        }

        int imgType = fis.read(); // 1 is grey scale, otherwise RGB

        // read in image height and width in pixels
        int h=(int)readLong(fis);
        int w=(int)readLong(fis);

        // the pixel data must fit in an array and in the rest of the file
        long bytesPerPixel = (imgType==1) ? 1 : 3;
        long remaining = fis.getChannel().size() - fis.getChannel().position();
        if(w<0 || h<0 || (long)w*h > Integer.MAX_VALUE || (long)w*h*bytesPerPixel > remaining)
        {
            fis.close();
            throw new IOException("Invalid image size "+w+"x"+h+" in "+filename);
        }

        int r,g,b;
        int[] pix = new int[w*h];
        for(int i=0; i<w*h; i++)
        {
            if(imgType==1)	// grey scale
            {
                b=fis.read(); g=b; r=b;
            }
            else
            {
                r=fis.read();
                g=fis.read();
                b=fis.read();
            }
            Color c = new Color(r,g,b);
            pix[i]=c.getRGB();
        }

        BufferedImage img = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
        // Need to flip the pixels around so reflect in horizontal axis
        pix = flipImagePixels(pix,w,h);

        img.setRGB(0,0,w,h,pix,0,w);
        red = new FloatImage(img.getWidth(), img.getHeight());
        green = new FloatImage(img.getWidth(), img.getHeight());
        blue = new FloatImage(img.getWidth(), img.getHeight());
        FloatImage.convertImage(img, red, green, blue);

        // create half-edge data structure
        computeHalfEdges();
        calculateNormals();

        // no variance information
        N=1;
        covariances = new Vector<Matrix3f>();

        for(int i=0; i<vertices.size(); i++)
        {
            Point3f p = vertices.elementAt(i);
            Matrix3f m = new Matrix3f(p.x*p.x,p.x*p.y,p.x*p.z,p.y*p.x,p.y*p.y,p.y*p.z,p.z*p.x,p.z*p.y,p.z*p.z);
            covariances.add(m);
        }
        return(true);
    }

    /**
     * Read in an object in binary STL format
     * @param filename File name of the STL format file
     * @return true    successful
     * @throws FileNotFoundException The STL file could not be found
     * @throws IOException There was a problem reading the file
     */
    public boolean importSTL(String filename) throws FileNotFoundException, IOException
    {
        FileInputStream fis = new FileInputStream(filename);
        byte[] header = new byte[80];
        fis.read(header);
        int count = readInt(fis);

        vertices = new Vector<Point3f>();
        texCoords = new Vector<TexCoord2f>();
        triangles = new Vector<Triangle>();
        normals = new Vector<Vector3f>();

        float x,y,z;

        // by default, create a single texture coordinate at (0,0)
        texCoords.add(new TexCoord2f(0,0));

        for(int i=0; i<count; i++)
        {
            x = readFloat(fis);
            y = readFloat(fis);
            z = readFloat(fis);
            normals.add(new Vector3f(x,y,z));

            Triangle tri = new Triangle();
            for(int k=0; k<3; k++)
            {
                x = readFloat(fis);
                y = readFloat(fis);
                z = readFloat(fis);

                vertices.add(new Point3f(x,y,z));
                tri.vertices[k] = vertices.size()-1;

                tri.normals[k] = normals.size()-1;
                tri.texCoords[k] = 0;   // only one texture coordinate
            }
            triangles.add(tri);
            readShort(fis);   // attribute byte count
        }

        groupPoints();
        // Create a default texture - single coloured
        red = new FloatImage(256,256);
        green = new FloatImage(256,256);
        blue = new FloatImage(256,256);
        for(int y1=0; y1<256; y1++)
        {
            for(int x1=0; x1<256; x1++)
            {
                red.set(x1,y1,255.f);
                green.set(x1,y1,255.f);
                blue.set(x1,y1,150.f);
            }
        }
        // create half-edge data structure
        computeHalfEdges();

        // no variance information
        N=1;
        covariances = new Vector<Matrix3f>();

        for(int i=0; i<vertices.size(); i++)
        {
            Point3f p = vertices.elementAt(i);
            Matrix3f m = new Matrix3f(p.x*p.x,p.x*p.y,p.x*p.z,p.y*p.x,p.y*p.y,p.y*p.z,p.z*p.x,p.z*p.y,p.z*p.z);
            covariances.add(m);
        }
        return(true);
    }

}
