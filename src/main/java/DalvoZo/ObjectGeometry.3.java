package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.PCA;
import Facemorph.Vectorisable;
import DalvoZo.math.Triangle;

import com.sun.j3d.utils.picking.PickTool;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TriangleArray;
import javax.swing.ImageIcon;
import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

/** Minimal geometry container: vertices, texture coordinates, normals,
 *  triangle indices, and an optional colour texture (FloatImage RGB). */
public class ObjectGeometry implements Vectorisable {
    Vector<Point3f>          vertices;
    Vector<TexCoord2f>       texCoords;
    Vector<Vector3f>         normals;
    Vector<Triangle>         triangles;
    FloatImage               red, green, blue;
    Vector<Matrix3f>         covariances;
    int N;          // how many samples so far

    ////////////////////////////////////////////////////////////////////////////
    ///  groupPoints
    ///
    ///  Finds vertices that lie at exactly the same position and makes the
    ///  triangles refer to a single one of them.
    ////////////////////////////////////////////////////////////////////////////
    void groupPoints()
    {
        Point3f min = (Point3f) vertices.get(0).clone();
        Point3f max = (Point3f) vertices.get(0).clone();

        for (int i = 1; i < vertices.size(); i ++) {         // Bounding box of all vertices
                Point3f p = vertices.get(i);
                if (p.x < min.x) min.x = p.x;
                if (p.y < min.y) min.y = p.y;
                if (p.z < min.z) min.z = p.z;
                if (p.x > max.x) max.x = p.x;
                if (p.y > max.y) max.y = p.y;
                if (p.z > max.z) max.z = p.z;
        }

        OctTree oct = new OctTree(min, max);
        Vector<Point3f> newVerts = new Vector<Point3f>();
        int[] pointMap = new int[vertices.size()];
        Point3f q = new Point3f();
        float radius = min.distance(max) / 100.0f;          // Search radius

        for (int i = 0; i < vertices.size(); i ++) {
                Point3f p = vertices.get(i);
                int k = oct.closestPoint(p, radius, q);

                if (k < 0) {                                    // Nothing nearby
                        oct.addPoint(p, i);
                        newVerts.add(p);
                        pointMap[i] = i;
                }
                else if (p.x == q.x && p.y == q.y && p.z == q.z)   // Identical point already stored
                        pointMap[i] = k;
                else {
                        oct.addPoint(p, i);
                        newVerts.add(p);
                        pointMap[i] = i;
                }
        }

        for (int i = 0; i < triangles.size(); i ++) {
                Triangle tri = triangles.get(i);
                for (int k = 0; k < 3; k ++)
                        tri.vertices[k] = pointMap[tri.vertices[k]];
        }
    }

    public boolean importWRL(String filename) throws FileNotFoundException, IOException
    {
        String  texture_file = null;
        boolean doFaceNormals = true;
        boolean perTriangleTextures = true;
        FileReader in = new FileReader(filename);
        StreamTokenizer st = new StreamTokenizer(in);

        st.parseNumbers();
        st.lowerCaseMode(true);
        st.slashSlashComments(true);
        st.slashStarComments(true);
        st.commentChar('#');
        st.whitespaceChars(',', ',');
        st.quoteChar('"');
        st.ordinaryChar('_');
        st.ordinaryChar('{');
        st.ordinaryChar('}');
        st.wordChars('_', '_');

        vertices = new Vector<Point3f>();
        texCoords= new Vector<TexCoord2f>();
        normals  = new Vector<Vector3f>();
        triangles= new Vector<Triangle>();
        TexCoord2f[] perVertexTexCoords = null;
        covariances = new Vector<Matrix3f>();

        st.nextToken();
        N = 1;

        while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.sval != null) {
                        if (st.sval.compareTo("texture") == 0) {       // Set Texture

                                while (st.sval != null && st.sval.compareTo("url") != 0)     // Search for the url field
                                        st.nextToken();
                                st.nextToken();

                                st.nextToken();
                                File f = new File(filename);
                                if (f.getParent() != null)
                                  texture_file = f.getParent() + File.separator + st.sval;       // Get filename of the texture
                                else texture_file = st.sval;
                                st.nextToken();
                        }
                        else
                        if (st.sval.compareTo("coordinate") == 0) {   // Set Coordinates
                                st.nextToken();
                                st.nextToken();
                                st.nextToken();
                                st.nextToken();                         // points [

                                while (st.ttype == StreamTokenizer.TT_NUMBER) {
                                        st.pushBack();
                                        float  xc = (float) PCA.readDouble(st);
                                        float  yc = (float) PCA.readDouble(st);
                                        float  zc = (float) PCA.readDouble(st);
                                        Point3f p = new Point3f(xc, yc, zc);

                                        vertices.add(p);
                                        st.nextToken();
                                }
                        }
                        else
                        if (st.ttype == StreamTokenizer.TT_WORD && st.sval.compareTo("Normals") == 0) {
                            st.nextToken();

                            while (st.ttype == StreamTokenizer.TT_NUMBER) {
                                st.pushBack();
                                float nx = (float) PCA.readDouble(st);
                                float ny = (float) PCA.readDouble(st);
                                float nz = (float) PCA.readDouble(st);
                                Vector3f    v    = new Vector3f(nx, ny, nz);

                                normals.add(v);
                                st.nextToken();
                            }
                        }

                        else if (st.ttype == StreamTokenizer.TT_WORD && st.sval.compareTo("texturecoordinate") == 0) {   // per-vertex tex coords
                                st.nextToken();                         // texturecoordinate
                                st.nextToken();
                                st.nextToken();
                                st.nextToken();                         // point [

                                while (st.ttype == StreamTokenizer.TT_NUMBER) {
                                        st.pushBack();
                                        float    xt = (float) PCA.readDouble(st);
                                        float    yt = (float) PCA.readDouble(st);
                                        TexCoord2f  t  = new TexCoord2f(xt, yt);

                                        texCoords.add(t);
                                        st.nextToken();
                                }
                        }
                        else
                        if (st.ttype == StreamTokenizer.TT_WORD && st.sval.compareTo("coordindex") == 0) {
                                st.nextToken();                         // Skip coordIndex
                                st.nextToken();                         // [

                                int k = 0;
                                while (st.ttype == StreamTokenizer.TT_NUMBER) {          // Stop at ]
                                        int indx1 = (int) st.nval;
                                        st.nextToken();
                                        int indx2 = (int) st.nval;
                                        st.nextToken();
                                        if (triangles.size() <= k) {
                                                while (st.nval != -1) {
                                                        Triangle t = new Triangle();
                                                        t.vertices[0] = indx1;
                                                        t.vertices[1] = indx2;
                                                        t.vertices[2] = (int) st.nval;
                                                        indx2         = (int) st.nval;
                                                        triangles.add(t);
                                                        st.nextToken();
                                                        k ++;
                                                }
                                        }
                                        else {
                                                while (st.nval != -1) {
                                                        Triangle t = triangles.get(k);
                                                        t.vertices[0] = indx1;
                                                        t.vertices[1] = indx2;
                                                        t.vertices[2] = (int) st.nval;
                                                        indx2         = (int) st.nval;
                                                        st.nextToken();
                                                        k ++;
                                                }
                                        }
                                        st.nextToken();
                                }

                        }
                        else
                        if (st.ttype == StreamTokenizer.TT_WORD &&  st.sval.compareTo("texcoordindex") == 0) {   // Set Texture Coord Indices
                                perTriangleTextures = false;
                                st.nextToken();                         // texCoordIndex
                                st.nextToken();                         // [
                                int k = 0;
                                while (st.ttype == StreamTokenizer.TT_NUMBER) {          // Stop at ]
                                        int    t2 = (int) st.nval;
                                        st.nextToken();
                                        int    t3 = (int) st.nval;
                                        st.nextToken();
                                        if (triangles.size() <= k) {
                                                while (st.nval != -1) {
                                                        Triangle t = new Triangle();
                                                        t.texCoords[0] = t2;
                                                        t.texCoords[1] = t3;
                                                        t.texCoords[2] = (int) st.nval;
                                                        t3 = (int) st.nval;
                                                        triangles.add(t);
                                                        st.nextToken();
                                                        k ++;
                                                }
                                        }
                                        else {
                                                while (st.nval != -1) {
                                                        Triangle t = triangles.get(k);
                                                        t.texCoords[0] = t2;
                                                        t.texCoords[1] = t3;
                                                        t.texCoords[2] = (int) st.nval;
                                                        t3 = (int) st.nval;
                                                        st.nextToken();
                                                        k ++;
                                                }
                                        }
                                        st.nextToken();         // ,
                                }

                        }
                        else
                        if (st.ttype == StreamTokenizer.TT_WORD && st.sval.compareTo("normalIndex") == 0) {    // Set Normal Indices
                            doFaceNormals = false;
                            st.nextToken();         // normalIndex
                            st.nextToken();         // [
                            int k = 0;

                            while (st.ttype == StreamTokenizer.TT_NUMBER) {          // Stop at ]
                                Triangle t = triangles.elementAt(k);

                                for (int j = 0; j < 3; j ++) {
                                    t.normals[j] = (int) st.nval;
                                    st.nextToken();
                                    }

                                st.nextToken();         // ,
                                k ++;
                                }

                        }
                        else
                                st.nextToken();
                }
                else st.nextToken();
        }

        if (!perTriangleTextures || perVertexTexCoords == null) {  // texture coordinates not given for every vertex
          for (int i = 0; i < triangles.size(); i ++) {
                Triangle t = triangles.get(i);

                for (int j = 0; j < 3; j ++)
                        t.texCoords[j] = t.vertices[j];
          }
        }
        else {   // texCoords given for each vertex
          for (int i = 0; i < vertices.size(); i ++)
                  texCoords.add(perVertexTexCoords[i]);
        }

        computeHalfEdges();
        if (doFaceNormals)
                calculateNormals();       // calculate face normals

        if (N == 1 || covariances.size() != vertices.size()) {       // initialise our covariance estimates
            N = 1;
            covariances = new Vector<Matrix3f>();

            for (int i = 0; i < vertices.size(); i ++) {
                Point3f   p = vertices.elementAt(i);
                Matrix3f  m = new Matrix3f(p.x * p.x, p.x * p.y, p.x * p.z,
                                           p.y * p.x, p.y * p.y, p.y * p.z,
                                           p.z * p.x, p.z * p.y, p.z * p.z);
                covariances.add(m);
            }
        }


        if (texture_file != null) {
            BufferedImage img = ImageIO.read(new File(texture_file));

            red   = new FloatImage(img.getWidth(), img.getHeight());
            green = new FloatImage(img.getWidth(), img.getHeight());
            blue  = new FloatImage(img.getWidth(), img.getHeight());
            FloatImage.convertImage(img, red, green, blue);
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  importTFM
    ///
    ///  Reads a TFM range image: a text header (terminated by ENDTFM), a
    ///  grid of 16 bit points and an embedded texture image.
    ////////////////////////////////////////////////////////////////////////////
    public boolean importTFM(String filename) throws FileNotFoundException, IOException, InterruptedException
    {
        int width = 0;
        int height = 0;
        float res = 0.1f;
        FileInputStream fis = new FileInputStream(filename);
        String code = "";
        byte[] line = new byte[1000];

        while (!code.equals("ENDTFM")) {                   // Read the header lines
                int i = 0;
                byte b;
                do {
                        int c = fis.read();
                        if (c < 0 || i >= line.length - 1)
                                throw new IOException("Malformed TFM header in " + filename);
                        b = (byte) c;
                        line[i] = b;
                        i ++;
                } while (b != ';');
                line[i] = 0;
                fis.read();                                 // line end
                fis.read();
                String lineString = new String(line, "UTF-8");
                StringTokenizer st = new StringTokenizer(lineString, "=;");
                code = st.nextToken();
                if (code.equals("WIDTH")) {
                        String valString = st.nextToken();
                        width = Integer.parseInt(valString);
                }
                else if (code.equals("HEIGHT")) {
                        String valString = st.nextToken();
                        height = Integer.parseInt(valString);
                }
        }

        if (width < 0 || height < 0 || (long) width * height > fis.available())
                throw new IOException("Invalid TFM grid size in " + filename);

        int[][] validPoints = new int[width][height];     // vertex index of each grid point, -1 if none
        int k = 0;
        for (int y = 0; y < height; y ++)
                for (int x = 0; x < width; x ++)
                        validPoints[x][y] = -1;

        for (int y = 0; y < height; y ++) {
                for (int x = 0; x < width; x ++) {
                        int msb = fis.read();
                        if (msb != 0) {
                                validPoints[x][y] = k;
                                k ++;
                                int lsb = fis.read();
                                int zval = msb << 8 | lsb;
                                if ((zval & 0x8000) != 0) {         // 16 bit two's complement
                                        zval ^= 0xffff;
                                        zval ++;
                                        zval *= -1;
                                }
                                lsb = fis.read();
                                msb = fis.read();
                                int xval = msb << 8 | lsb;
                                if ((xval & 0x8000) != 0) {
                                        xval ^= 0xffff;
                                        xval ++;
                                        xval *= -1;
                                }
                                lsb = fis.read();
                                msb = fis.read();
                                int yval = msb << 8 | lsb;
                                if ((yval & 0x8000) != 0) {
                                        yval ^= 0xffff;
                                        yval ++;
                                        yval *= -1;
                                }
                                fis.read();
                                fis.read();
                                Point3f p = new Point3f(xval * res, yval * res, zval * res);
                                this.vertices.add(p);
                                TexCoord2f t = new TexCoord2f((float) x / width, (float) y / height);
                                this.texCoords.add(t);
                                Vector3f n = new Vector3f(0.0f, 0.0f, 1.0f);
                                this.normals.add(n);
                        }
                        else
                                validPoints[x][y] = -1;
                }
        }

        for (int y = 0; y < height - 1; y ++) {             // Two triangles per grid cell
                for (int x = 0; x < width - 1; x ++) {
                        if (validPoints[x][y] != -1 && validPoints[x + 1][y] != -1 && validPoints[x][y + 1] != -1) {
                                Triangle tri = new Triangle();
                                tri.vertices[0] = tri.texCoords[0] = tri.normals[0] = validPoints[x][y];
                                tri.vertices[1] = tri.texCoords[1] = tri.normals[1] = validPoints[x + 1][y];
                                tri.vertices[2] = tri.texCoords[2] = tri.normals[2] = validPoints[x][y + 1];
                                triangles.add(tri);
                        }
                        if (validPoints[x + 1][y + 1] != -1 && validPoints[x + 1][y] != -1 && validPoints[x][y + 1] != -1) {
                                Triangle tri = new Triangle();
                                tri.vertices[0] = tri.texCoords[0] = tri.normals[0] = validPoints[x + 1][y + 1];
                                tri.vertices[1] = tri.texCoords[1] = tri.normals[1] = validPoints[x + 1][y];
                                tri.vertices[2] = tri.texCoords[2] = tri.normals[2] = validPoints[x][y + 1];
                                triangles.add(tri);
                        }
                }
        }

        byte[] jpegArray = new byte[fis.available()];      // The rest of the file is the texture
        fis.read(jpegArray);
        ImageIcon ii = new ImageIcon(jpegArray);
        Image im = ii.getImage();
        BufferedImage img = ImageToBufferedImage(im, ii.getImageObserver());
        red   = new FloatImage(img.getWidth(), img.getHeight());
        green = new FloatImage(img.getWidth(), img.getHeight());
        blue  = new FloatImage(img.getWidth(), img.getHeight());
        FloatImage.convertImage(img, red, green, blue);

        computeHalfEdges();
        calculateNormals();

        N = 1;                                              // initialise our covariance estimates
        covariances = new Vector<Matrix3f>();
        for (int i = 0; i < this.vertices.size(); i ++) {
                Point3f   p = this.vertices.elementAt(i);
                Matrix3f  m = new Matrix3f(p.x * p.x, p.x * p.y, p.x * p.z,
                                           p.y * p.x, p.y * p.y, p.y * p.z,
                                           p.z * p.x, p.z * p.y, p.z * p.z);
                covariances.add(m);
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  getGeometry
    ///
    ///  Function to get the visual geometry
    ////////////////////////////////////////////////////////////////////////////
    public javax.media.j3d.TriangleArray getGeometry()
    {
        TriangleArray ta = new TriangleArray(triangles.size() * 3,
                                                     GeometryArray.COORDINATES |
                                                     GeometryArray.NORMALS |
                                                     GeometryArray.TEXTURE_COORDINATE_2);
        for (int i = 0; i < triangles.size(); i ++) {
                Triangle t = triangles.elementAt(i);

                for (int j = 0; j < 3; j ++) {
                        Point3f p  = vertices.elementAt(t.vertices[j]);
                        ta.setCoordinate(3 * i + j, p);

                        Vector3f v  = normals.elementAt(t.normals[j]);
                        ta.setNormal(3 * i + j, v);

                        TexCoord2f vt = texCoords.elementAt(t.texCoords[j]);
                        ta.setTextureCoordinate(0, 3 * i + j, vt);
                }
        }

        return ta;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  getAppearance
    ///
    ///  Function to get the visual appearance.
    ////////////////////////////////////////////////////////////////////////////
    public Appearance getAppearance() throws InterruptedException
    {
        return getAppearance(red, green, blue);
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  getAppearance
    ///
    ///  Function to get the visual appearance from the given colour planes.
    ////////////////////////////////////////////////////////////////////////////
    public static Appearance getAppearance(FloatImage red, FloatImage green, FloatImage blue) throws InterruptedException
    {
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);
        int t = (int) (0.5 + Math.log(img.getWidth()) / Math.log(2));            // Round the sizes to the nearest power of two
        int w = (int) Math.pow(2, t);
        t = (int) (0.5 + Math.log(img.getHeight()) / Math.log(2));
        int h = (int) Math.pow(2, t);
        ImageIcon ii = new ImageIcon(img);

        BufferedImage imgResized = ImageToBufferedImage(img.getScaledInstance(w, h, Image.SCALE_DEFAULT), ii.getImageObserver());    // Power-of-two size

        Texture2D tex = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, imgResized.getWidth(), imgResized.getHeight());
        ImageComponent2D ic = new ImageComponent2D(ImageComponent.FORMAT_RGB, imgResized);
        tex.setMagFilter(Texture.NICEST);
        tex.setImage(0, ic);
        tex.setCapability(4);       // Set various capabilities for the texture
        tex.setCapability(7);
        tex.setCapability(0);
        tex.setCapability(1);
        tex.setEnable(true);
        ic.setCapability(ImageComponent.ALLOW_IMAGE_READ); // Set various capabilities for the image component
        ic.setCapability(ImageComponent.ALLOW_IMAGE_WRITE);
        Appearance app = new Appearance();
        app.setCapability(2);
        app.setCapability(3);
        PolygonAttributes pa = new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        pa.setCapability(2);
        pa.setCapability(3);
        app.setPolygonAttributes(pa);
        app.setCapability(18);
        app.setCapability(19);
        app.setCapability(14);
        app.setCapability(15);
        TextureAttributes ta = new TextureAttributes();
        ta.setTextureMode(TextureAttributes.MODULATE);
        app.setTextureAttributes(ta);
        app.setTexture(tex);
        Material mat = new Material(new Color3f(.5f,.5f,.5f),
                                    new Color3f(.0f,.0f,.0f),
                                    new Color3f(.4f,.4f,.4f),
                                    new Color3f(.1f,.1f,.1f), 
                                    16.0f);
        mat.setEmissiveColor(new Color3f(0.0f, 0.0f, 0.0f));
        mat.setLightingEnable(true);
        mat.setCapability(Material.ALLOW_COMPONENT_READ);
        mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
        app.setCapability(0);
        app.setCapability(1);
        app.setMaterial(mat);
                                    
        return app;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  getShape3D
    ///
    ///  Function to get a shape3D that can be displayed in our 3D display.
    ////////////////////////////////////////////////////////////////////////////
    public Shape3D getShape3D() throws InterruptedException
    {
        TriangleArray ta = getGeometry();
        Appearance app = getAppearance();
        Shape3D shape = new Shape3D(ta, app);
        GeometryArray g = (GeometryArray) shape.getGeometry();

        shape.setGeometry(g);

        shape.setBoundsAutoCompute(true);
        shape.setCapability(12);
        shape.setCapability(13);
        shape.setCapability(13);
        shape.setCapability(14);
        shape.setCapability(15);
        shape.setCapability(9);
        shape.setCapability(10);
        shape.setCapability(3);
        shape.setCapability(4);
        shape.setCapability(1);
        g.setCapability(0);
        g.setCapability(1);
        g.setCapability(6);
        g.setCapability(7);
        g.setCapability(8);
        g.setCapability(21);
        g.setCapability(19);
        g.setCapability(4);
        g.setCapability(17);
        g.setCapability(5);

        PickTool.setCapabilities(shape, 4100);

        return shape;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  getGeometry
    ///
    ///  We can also get a version of the object where each vertex may
    ///  have a different color.
    ////////////////////////////////////////////////////////////////////////////
    public javax.media.j3d.TriangleArray getGeometry(Color3b[] color)
    {
        TriangleArray ta = new TriangleArray(triangles.size() * 3,
                                                     GeometryArray.COORDINATES |
                                                     GeometryArray.NORMALS |
                                                     GeometryArray.COLOR_3);
        for (int i = 0; i < triangles.size(); i ++) {
                Triangle t = triangles.elementAt(i);

                for (int j = 0; j < 3; j ++) {
                        Point3f p  = vertices.elementAt(t.vertices[j]);
                        ta.setCoordinate(3 * i + j, p);

                        Vector3f v  = normals.elementAt(t.normals[j]);
                        ta.setNormal(3 * i + j, v);

                        if (color[t.vertices[j]] == null)
                          System.out.println("Null Color!");
                        else
                          ta.setColor(3 * i + j, color[t.vertices[j]]);
                }
        }

        return ta;
    }    

}
