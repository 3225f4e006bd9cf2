/*
 * Holds a textured triangle mesh and builds Java 3D shapes from it. The mesh is stored as shared
 * vertex, texture-coordinate and normal lists that triangles index into, and the texture is kept
 * as separate red, green and blue float channels. Each getShape3D variant and getCylinderShape3D
 * takes geometry from getGeometry or getCylinderGeometry and resamples the recombined texture to
 * power-of-two sides. Some variants draw a 2D template or 3D template edges into that texture
 * before wrapping everything in a pickable Shape3D. Template edges reach the mesh by snapping
 * their end points to the nearest vertex with closestVertex and then following the array returned
 * by shortestPath.
 */
package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.Template;
import Facemorph.Vectorisable;
import DalvoZo.math.Edge;
import DalvoZo.math.Triangle;
import DalvoZo.math.Triangle3D;

import com.sun.j3d.utils.picking.PickTool;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TriangleArray;
import javax.swing.ImageIcon;
import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

/**
 * The four mesh lists must be filled before any builder runs, and every index held by a triangle
 * must be valid in its list.
 */
public class ObjectGeometry implements Vectorisable {

	/**
	 * Shared positions, indexed by Triangle.vertices, so several triangles can reference one
	 * entry.
	 */
	Vector<Point3f> vertices;   // array of vertex coordinates
	/**
	 * Indexed by Triangle.texCoords, separately from positions, so one position can carry
	 * different texture coordinates in different triangles.
	 */
	Vector<TexCoord2f> texCoords;  // texture coordinates
	/**
	 * Indexed by Triangle.normals and copied per triangle corner into the built geometry.
	 */
	Vector<Vector3f> normals;
	/**
	 * Each triangle corner carries three separate indices, one into each of the lists above.
	 */
	Vector<Triangle> triangles; // array describing the vertices of each
                                // triangle

    // the texture is made up of these three colour channel images.
    FloatImage red;
    FloatImage green;
    FloatImage blue;

    // create a new Shape3D from the loaded object, using the given colours.
    public Shape3D getShape3D(Color3b[] colors){
        // Vertex colours are handed straight to getGeometry, and this variant sets no texture, so
        // the colours alone give the surface its look.
        TriangleArray ta = getGeometry(colors);
        // The appearance of the object
        Appearance app = new Appearance();
        // Capability bits are passed as raw integers and must be set before the shape goes live,
        // or later reads and writes of that part fail.
        app.setCapability(11);

        PolygonAttributes pa = new PolygonAttributes();
        // Culling is off so both sides of the surface are drawn, and the back-face normal flip
        // lets the inner side be lit using reversed normals.
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        pa.setCapability(2);
        pa.setCapability(3);
        app.setPolygonAttributes(pa);

        app.setCapability(18);
        app.setCapability(19);

        // create lighting
        Material mat =
              new javax.media.j3d.Material(
                    new Color3f(0.5f, 0.5f, 0.5f), // Ambient colour
                    new Color3f(0.0f, 0.0f, 0.0f), // Emissive colour
                    new Color3f(0.4f, 0.4f, 0.4f), // Diffuse colour
                    new Color3f(0.1f, 0.1f, 0.1f), // Specular colour
                    16.0f); // Shininess
        mat.setEmissiveColor(new Color3f(0.0f, 0.0f, 0.0f));
        // With lighting enabled, the grey ambient, diffuse and specular colours above respond to
        // the scene's lights.
        mat.setLightingEnable(true);
        mat.setCapability(0);
        mat.setCapability(1);
        app.setCapability(0);
        app.setCapability(1);
        app.setMaterial(mat);

        Shape3D shape = new Shape3D (ta, app);
        // g is the same TriangleArray passed to the constructor, fetched back so its own
        // capability bits can be set.
        GeometryArray g = (GeometryArray) shape.getGeometry();
        shape.setBoundsAutoCompute (true);
        // capability bits for reading and writing geometry, appearance and picking data
        shape.setCapability(12);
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
        g.setCapability(8);
        g.setCapability(21);
        g.setCapability(19);
        g.setCapability(4);
        g.setCapability(17);
        g.setCapability(5);

        // this ensures that the objects can be picked correctly using a pickTool.
        PickTool.setCapabilities(shape, 4100);
        return shape;
    }

    // create a new Shape3D for this object with the template drawn onto its texture.
    public Shape3D getShape3D(Template template)
            throws InterruptedException {
        // Built without per-vertex colours, because here the texture supplies the surface colour.
        TriangleArray ta = getGeometry();

        // The appearance of the object
        Appearance app = new Appearance();
        app.setCapability(11);

        // now render the template onto the texture map image.
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);

        // round each image dimension to the nearest power of two
        int p = (int)(0.5+Math.log(img.getWidth()) / Math.log(2.0));
        // Rounds log2 of each side to the nearest integer. For example, a width of 300 gives log2
        // 8.23, plus 0.5 is 8.73, truncated to 8, so w is 256; a width of 400 gives 9.14, so w is
        // 512.
        int w = (int)Math.pow(2.0, p);
        p = (int)(0.5+Math.log(img.getHeight()) / Math.log(2.0));
        int h = (int)Math.pow(2.0, p);

        // The icon is used only to obtain an image observer for the conversion of the scaled
        // image.
        ImageIcon ii = new ImageIcon(img);
        // now create a new buffered image holding the resized image.
        BufferedImage imgResized = ImageToBufferedImage(
                            img.getScaledInstance(w, h, 1),
                            ii.getImageObserver());
        // The texture size is taken from the resized image so that it matches the image component
        // set on it below.
        Texture2D tex = new Texture2D(1, 5,
                                      imgResized.getWidth(),
                                      imgResized.getHeight());
        // Drawing goes onto the resized copy, so the template lines appear in the texture but
        // leave the colour channels untouched. Template coordinates are scaled from the original
        // size to the new one, so 300 pixels resized to 256 gives a factor of about 0.853.
        Graphics imgG = imgResized.getGraphics();

        // draw the template onto the resized image, scaled to its size.
        template.drawZoomed(imgG, 0, 0, 
                         (float) w / img.getWidth(), (float) h / img.getHeight());

        // The image component is created only after drawing, so it captures the template lines.
        ImageComponent2D ic = new ImageComponent2D(1, imgResized);
        tex.setImage(0, ic);

        tex.setCapability(4);
        tex.setCapability(7);
        ic.setCapability(2);
        ic.setCapability(3);

        app.setCapability(2);
        app.setCapability(3);

        PolygonAttributes pa = new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        app.setPolygonAttributes(pa);
        app.setTexture(tex);
        // create lighting
        Material mat =
              new javax.media.j3d.Material(
                    new Color3f(1.0f, 1.0f, 1.0f), // Ambient colour
                    new Color3f(0.0f, 0.0f, 0.0f), // Emissive colour
                    new Color3f(1.0f, 1.0f, 1.0f), // Diffuse colour
                    new Color3f(0.5f, 0.5f, 0.5f), // Specular colour
                    16.0f); // Shininess
        // White ambient and diffuse colours with a grey specular highlight, brighter than the
        // untextured variant.
        app.setMaterial(mat);

        Shape3D shape = new Shape3D (ta, app);
        GeometryArray g = (GeometryArray) shape.getGeometry();
        // This reassigns the geometry the shape already holds.
        shape.setGeometry (g);
        shape.setBoundsAutoCompute (true);
        // capability bits for reading and writing geometry, appearance and picking data
        shape.setCapability (12);
        shape.setCapability (13);
        shape.setCapability (14);
        shape.setCapability (15);
        shape.setCapability (9);
        shape.setCapability (10);
        shape.setCapability (3);
        shape.setCapability (4);
        shape.setCapability (1);
        app.setCapability(11);
        g.setCapability (0);
        g.setCapability (1);
        g.setCapability (6);
        g.setCapability (7);
        g.setCapability (8);
        g.setCapability (21);
        g.setCapability (19);
        g.setCapability (4);
        g.setCapability (17);
        g.setCapability (5);
        // this ensures that the objects can be picked correctly using a pickTool.
        PickTool.setCapabilities(shape, 4100);
        return shape;

    }

//-------------------------------------------------------------------------
    // creates a new array of triangles for this object in which the vertices have
    // been transformed into a cylinder map around the vertical axis. The mean centre
    // of the new vertices is returned in newCentre and their spread in R[0].
    public TriangleArray getCylinderGeometry(Point3f newCentre, Float[] R){
        // mat accumulates the sum of [p 1][p 1]^T over every triangle corner, while xvec and yvec
        // accumulate [p 1] weighted by u and by flipped v. Inverting mat and transforming the two
        // sums gives least-squares coefficients of u and v as linear functions of position, and
        // these are printed.
        Matrix4d mat = new Matrix4d();
        Vector4d yvec = new Vector4d();
        Vector4d xvec = new Vector4d();
        // The centre and maximum radius come from getCentre and getMaxRadius. For example, a maxR
        // of 10 moves the axis from z = c to z = c - 5 before any angles are measured.
        Point3f centre = getCentre();
        float maxR = getMaxRadius(centre);
        // shift the centre back along z by half the maximum radius.
        centre.sub(new Vector3f(0, 0, maxR / 2.0f));
        // compute the X and Y vectors
        for (int i = 0; i < triangles.size(); i++) {
            Triangle tri = triangles.elementAt(i);
            // A vertex shared by several triangles is added once per triangle, so it weighs more
            // in the fit.
            for (int v = 0; v < 3; v++) {
                Point3f p = vertices.elementAt(tri.vertices[v]);
                TexCoord2f t = texCoords.elementAt(tri.texCoords[v]);
                Matrix4d m2 = new Matrix4d((double) p.x * p.x, (double) p.x * p.y, (double) p.x * p.z, p.x,
                                           (double) p.y * p.x, (double) p.y * p.y, (double) p.y * p.z, p.y,
                                           (double) p.z * p.x, (double) p.z * p.y, (double) p.z * p.z, p.z,
                                           p.x, p.y, p.z, 1);
                mat.add(m2);
                yvec.x += p.x * (1.0 - t.y);    // flip the v direction
                yvec.y += p.y * (1.0 - t.y);
                yvec.z += p.z * (1.0 - t.y);
                yvec.w += (1.0 - t.y);
                xvec.x += p.x * t.x;
                xvec.y += p.y * t.x;
                xvec.z += p.z * t.x;
                xvec.w += t.x;
            }
        }
        mat.invert();
        mat.transform(yvec);
        mat.transform(xvec);
        System.out.println("xvec = " + xvec);
        System.out.println("yvec = " + yvec);
        // fixed axes: up is y, V is z and U is x.
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f V = new Vector3f(0, 0, 1);
        Vector3f U = new Vector3f(1, 0, 0);
        V.normalize();
        U.normalize();
        // for each vertex, calculate its X and Y values and compute
        // its position in the cylinder map.
        double startAng = Math.PI / 4.0;
        double maxAng = 3.0 * Math.PI / 2.0;
        System.out.println("maxAng = " + maxAng);
        System.out.println("startAng = " + startAng);
        // Has one entry per triangle corner, so shared vertices are duplicated and each corner
        // gets its own normal and texture coordinate.
        TriangleArray ta = new TriangleArray (triangles.size()*3,
                TriangleArray.COORDINATES | TriangleArray.NORMALS | TriangleArray.TEXTURE_COORDINATE_2);
        Vector<Point3f> newVerts = new Vector<Point3f>();
        // newCentre is an output parameter; it is zeroed here before the mapped points are summed
        // into it.
        newCentre.z = newCentre.y = newCentre.x = 0;
        // Running sum of the squared lengths of the mapped points, used below for the spread.
        float sx2y2z2 = 0.0f;
        for (int i = 0; i < vertices.size(); i++) {
            Point3f p = vertices.elementAt(i);
            Vector3f pV = new Vector3f(p);
            pV.sub(centre);
            float X = pV.dot(U);
            float Y = pV.dot(V);
            // atan2 gives -PI to PI, and the shift and scale below map startAng to 0 and startAng
            // + maxAng to 1. For example, X = 1, Y = 0 gives atan2 0, plus PI, so (PI - PI/4)/(1.5
            // PI) = 0.5; X = -1, Y = 0 gives about 1.167. Values therefore span roughly -0.167 to
            // 1.167.
            double theta = Math.atan2(Y, X);
            theta += Math.PI;   // now lies in range 0 to 2*PI
            theta = (theta - startAng) / maxAng;
            double py = pV.dot(up);
            // Distance from the vertical axis in the x-z plane, relative to the shifted centre.
            double depth = Math.sqrt(X * X + Y * Y);
           
            // The angle is scaled by 5 times maxR; with maxR 10, a theta of 0.5 gives x = 25.
            Point3f np = new Point3f ((float) (theta * maxR * 5),  // the co-ordinates are (theta, height, depth)
                               (float) py,
                               (float) depth);
            newVerts.add(np);
            newCentre.add(np);
            sx2y2z2 += (np.x * np.x + np.y * np.y + np.z * np.z);
        }
        // With no vertices, the scale factor is infinite and the centre becomes NaN.
        newCentre.scale(1.0f / vertices.size());   // compute mean centre.
        sx2y2z2 = sx2y2z2 / vertices.size();
        // Root-mean-square distance from the mean: the mean squared length minus the squared
        // length of the mean. For mapped points (0,0,0) and (2,0,0), the mean is (1,0,0) and the
        // mean squared length is 2, so sqrt(2 - 1) gives 1.
        maxR = (float)Math.sqrt(sx2y2z2 - (newCentre.x * newCentre.x + newCentre.y * newCentre.y +
                                           newCentre.z * newCentre.z));
        // Only R[0] is written, so callers must pass an array of length at least 1.
        R[0] = new Float(maxR);       // pass back the radius
        for (int i = 0; i < triangles.size(); i++) {
            Triangle t = triangles.elementAt(i);
            for (int j = 0; j < 3; j++) {
                Point3f p = newVerts.elementAt(t.vertices[j]);
                ta.setCoordinate(3 * i + j, p);
                // Normals and texture coordinates are the original ones; only the positions are
                // unrolled.
                Vector3f v = normals.elementAt(t.normals[j]);
                ta.setNormal(i * 3 + j, v);
                TexCoord2f vt = texCoords.elementAt(t.texCoords[j]);
                ta.setTextureCoordinate(0, i * 3 + j, vt);
            }
        }
        return ta;
    }

//-------------------------------------------------------------------------
    // create a new Shape3D from the cylinder geometry
    public Shape3D getCylinderShape3D(Point3f newCentre, Float[] R) throws InterruptedException {
        // Fills newCentre and R[0] through getCylinderGeometry before the texture is built.
        TriangleArray ta = getCylinderGeometry(newCentre, R);
        // The appearance of the object
        Appearance app = new Appearance();
        // The same power-of-two resampling as the other textured variants, with nothing drawn on
        // the image.
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);
        // round each image dimension to the nearest power of two
        int p = (int)(0.5+Math.log(img.getWidth()) / Math.log(2.0));
        int w = (int)Math.pow(2.0, p);
        p = (int)(0.5+Math.log(img.getHeight()) / Math.log(2.0));
        int h = (int)Math.pow(2.0, p);

        ImageIcon ii = new ImageIcon(img);
        // now create a new buffered image holding the resized image.
        BufferedImage imgResized = ImageToBufferedImage(
                            img.getScaledInstance(w, h, 1),
                            ii.getImageObserver());
        Texture2D tex = new Texture2D(1, 5,
                                      imgResized.getWidth(),
                                      imgResized.getHeight());

        ImageComponent2D ic = new ImageComponent2D(1, imgResized);
        tex.setImage(0, ic);

        tex.setCapability(4);
        tex.setCapability(7);
        ic.setCapability(2);
        ic.setCapability(3);

        app.setCapability(2);
        app.setCapability(3);

        PolygonAttributes pa = new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        app.setPolygonAttributes(pa);
        app.setTexture(tex);
        // A white emissive colour with black diffuse makes the shading independent of light
        // direction, apart from the specular term.
        Material mat =
              new javax.media.j3d.Material(
                    new Color3f(0.5f, 0.5f, 0.5f), // Ambient colour
                    new Color3f(1.0f, 1.0f, 1.0f), // Emissive colour
                    new Color3f(0.0f, 0.0f, 0.0f), // Diffuse colour
                    new Color3f(0.5f, 0.5f, 0.5f), // Specular colour
                    16.0f); // Shininess
        mat.setShininess(16);
        app.setMaterial(mat);

        Shape3D shape = new Shape3D (ta, app);

        GeometryArray g = (GeometryArray) shape.getGeometry();
        shape.setGeometry (g);
        shape.setBoundsAutoCompute (true);
        // capability bits for reading and writing geometry, appearance and picking data
        shape.setCapability (12);
        shape.setCapability (13);
        shape.setCapability (14);
        shape.setCapability (15);
        shape.setCapability (9);
        shape.setCapability (10);
        shape.setCapability (3);
        shape.setCapability (4);
        shape.setCapability (1);
        g.setCapability (0);
        g.setCapability (1);
        g.setCapability (6);
        g.setCapability (7);
        g.setCapability (8);
        g.setCapability (21);
        g.setCapability (19);
        g.setCapability (4);
        g.setCapability (17);
        g.setCapability (5);
        PickTool.setCapabilities(shape, 4100);
        return shape;
    }

//-------------------------------------------------------------------------
    // find vertex closest to point p
    public int closestVertex(Point3f p){
        // A linear scan from vertex 0 in which ties keep the lower index. An empty vertex list
        // makes elementAt(0) throw ArrayIndexOutOfBoundsException.
        Point3f q = vertices.elementAt(0);
        float min = p.distance(q);
        int v = 0;
        for (int i = 1; i < vertices.size(); i++){
            q = vertices.elementAt(i);
            float dist = p.distance(q);
            if (dist < min){
                min = dist;
                v = i;
            }
        }
        return v;
    }

//-------------------------------------------------------------------------
    // return true if p lies inside triangle t, tested through its texture coordinates
    public static boolean inside(Triangle3D t, Point3d p){
        // Converts p to texture coordinates through the triangle and tests those; the distance of
        // p from the triangle's plane is not checked here.
        TexCoord2f tc = t.getTexCoord(p);
        return t.inside(tc.x, tc.y);
    }

    // return which triangle in tri3d contains p in 3d, or -1 if none.
    public static int getTriangleContaining(Vector<Triangle3D> tri3d, Point3d p){
        // Returns the first match in list order, so overlapping triangles resolve to the lower
        // index.
        for (int i = 0; i < tri3d.size(); i++){
            Triangle3D t3d = tri3d.elementAt(i);
            if (inside(t3d, p)){
               // only accept triangles whose plane lies close to p
               if (Math.abs(t3d.getNormalDistance(p)) < 2){
                   return i;
               }
            }
        }
        return -1;
    }

// -------------------------------------------------------------------------

    // Finds the point in the 3d object which corresponds to the 2d texCoord tc
    public static Point3d getPointFromTexCoord(Vector tri3d, TexCoord2f tc){
        // Tests in texture space only and returns the first containing triangle's point for tc, or
        // null if tc lies in no triangle.
        for (int i = 0; i < tri3d.size(); i++){
            Triangle3D t3d = (Triangle3D)tri3d.elementAt(i);
            if (t3d.inside(tc.x, tc.y)){
                return t3d.getPoint(tc);
            }
        }
        return null;
    }

//----------------------------------------------------------------------------

    // create a Shape3D for this object with the edges of the 3D template drawn onto
    // its texture as shortest paths over the surface.
    public Shape3D getShape3D(Template3D t3d) throws InterruptedException {

        // first create the geometry, then draw the template edges onto the texture.
        TriangleArray ta = getGeometry();

        // The appearance of the object
        Appearance app = new Appearance();

        // The same power-of-two resampling as the template variant, with the drawn edges added
        // below.
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);
        // round each image dimension to the nearest power of two
        int p = (int)(0.5+Math.log(img.getWidth()) / Math.log(2.0));
        int w = (int)Math.pow(2.0, p);
        p = (int)(0.5+Math.log(img.getHeight()) / Math.log(2.0));
        int h = (int)Math.pow(2.0, p);

        ImageIcon ii = new ImageIcon(img);
        // now create a new buffered image holding the resized image.
        BufferedImage imgResized = ImageToBufferedImage(
                            img.getScaledInstance(w, h, 1),
                            ii.getImageObserver());
        Texture2D tex = new Texture2D(1, 5,
                                      imgResized.getWidth(),
                                      imgResized.getHeight());
        Graphics imgG = imgResized.getGraphics();

        // now set up array which maps vertex numbers of the object onto tex coordinates.
        int[] texToVert = new int [vertices.size()];
        // texToVert is indexed by vertex number and holds a texture-coordinate index. A vertex
        // used by several triangles keeps the index from the last one scanned, and a vertex in no
        // triangle keeps 0.
        for (int i = 0; i < triangles.size(); i++){   // for all triangles
            Triangle t = (Triangle)triangles.elementAt(i);
            for (int j = 0; j < 3; j++){    // for all vertices
                texToVert[t.vertices[j]] = t.texCoords[j];
            }
        }

        // For all the edges compute shortest paths, and draw as lines on texture.
        ArrayList edges = t3d.getEdges();
        // paths is read as a chain of links: paths[x] is the next vertex toward v1, and -1 marks a
        // vertex with no link.
        Iterator iter = edges.iterator();
        while (iter.hasNext()){
            Edge e = (Edge)iter.next();
            Point3f p1 = new Point3f(t3d.getPoint(e.getSource()));
            Point3f p2 = new Point3f(t3d.getPoint(e.getTarget()));
            // Template edge ends snap to the nearest mesh vertex, so lines start and end there
            // rather than at the exact template points.
            int v1 = closestVertex(p1);
            int v2 = closestVertex(p2);
            // compute shortest path between 'from' and 'to'.
            int[] paths = shortestPath(v1, v2);
            // now follow paths from v2 to v1
            int current = v2;
            // The walk stops on reaching v1, or at a -1 link when v2 does not connect to v1, which
            // leaves only a partial line drawn.
            imgG.setColor (Color.red);
            TexCoord2f t1 = texCoords.elementAt(texToVert[current]);
            while ((current != v1) && (current != -1)){
                int next = paths[current];
                if (next == -1) break;
                TexCoord2f t2 = texCoords.elementAt(texToVert[next]);
                // Texture coordinates scale by the power-of-two size. For example, u 0.25 at w 256
                // gives x 64, and v 0.25 at h 256 gives row 192 after the flip.
                int x1 = (int) (t1.x * w);
                int y1 = (int) ((1.0 - t1.y) * h);    // invert y axis, it's upside down.
                int x2 = (int) (t2.x * w);
                int y2 = (int) ((1.0 - t2.y) * h);
                imgG.drawLine(x1, y1, x2, y2);
                t1 = t2;
                current = next;
            }
            // mark nearest points with small circles.
            t1 = texCoords.elementAt(texToVert[v1]);
            // The green circles of radius 5 pixels mark both snapped vertices, and they are drawn
            // even when no path was found.
            TexCoord2f t2 = texCoords.elementAt(texToVert[v2]);
            int x1 = (int) (t1.x * w);
            int y1 = (int) ((1.0 - t1.y) * h);    // invert y axis, it's upside down.
            int x2 = (int) (t2.x * w);
            int y2 = (int) ((1.0 - t2.y) * h);
            imgG.setColor (Color.green);
            imgG.fillOval(x1 - 5, y1 - 5, 10, 10);
            imgG.fillOval(x2 - 5, y2 - 5, 10, 10);
        }
        // The image component is created after all edges are drawn, so it holds every line and
        // marker.
        ImageComponent2D ic = new ImageComponent2D(1, imgResized);
        tex.setImage(0, ic);

        tex.setCapability(4);
        tex.setCapability(7);
        ic.setCapability(2);
        ic.setCapability(3);

        app.setCapability(2);
        app.setCapability(3);
        app.setCapability(11);
        PolygonAttributes pa = new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        app.setPolygonAttributes(pa);
        app.setTexture(tex);
      
        // create lighting
        Material mat =
              new javax.media.j3d.Material(
                    new Color3f(1.0f, 1.0f, 1.0f), // Ambient colour
                    new Color3f(0.0f, 0.0f, 0.0f), // Emissive colour
                    new Color3f(1.0f, 1.0f, 1.0f), // Diffuse colour
                    new Color3f(0.5f, 0.5f, 0.5f), // Specular colour
                    16.0f); // Shininess
        app.setMaterial(mat);

        Shape3D shape = new Shape3D (ta, app);
        GeometryArray g = (GeometryArray) shape.getGeometry();
        shape.setGeometry (g);
        shape.setBoundsAutoCompute (true);
        // capability bits for reading and writing geometry, appearance and picking data
        shape.setCapability (12);
        shape.setCapability (13);
        shape.setCapability (14);
        shape.setCapability (15);
        shape.setCapability (9);
        shape.setCapability (10);
        shape.setCapability (3);
        shape.setCapability (4);
        shape.setCapability (1);
        g.setCapability (0);
        g.setCapability (1);
        g.setCapability (6);
        g.setCapability (7);
        g.setCapability (8);
        g.setCapability (21);
        g.setCapability (19);
        g.setCapability (4);
        g.setCapability (17);
        g.setCapability (5);
     
        // this ensures that the objects can be picked correctly using a pickTool.
        PickTool.setCapabilities(shape, 4100);

        return shape;
    }

    // return a branch group which contains a set of shapes, one for each complete
    // shortest path between two ends of an edge.
    public BranchGroup getShortestPaths(Template3D t3d){
        // For all the edges compute shortest paths, and build shapes
        ArrayList edges = t3d.getEdges();
        Iterator iter = edges.iterator();
        // Holds one Shape3D per template edge, each with a default Appearance.
        BranchGroup group = new BranchGroup();
        while (iter.hasNext()){
            Edge e = (Edge)iter.next();
            Point3f p1 = new Point3f(t3d.getPoint(e.getSource()));
            Point3f p2 = new Point3f(t3d.getPoint(e.getTarget()));
            int v1 = closestVertex(p1);
            int v2 = closestVertex(p2);
            // compute shortest path between 'from' and 'to'.
            int paths[] = shortestPath(v1, v2);
            // count the path length first, since a LineArray's vertex count
            // is fixed when it is created.
            int current = v2;
            // Two passes follow the same chain: the first sizes the LineArray and the second fills
            // it. For v2 → a → v1, len is 2, giving 4 coordinates: (v2, a) and (a, v1).
            int next, len = 0;
            while ((current != v1) && (current != -1)){
                next = paths[current];
                len++;
                if (next == -1) break;
                current = next;
            }
            LineArray la = new LineArray (len * 2, GeometryArray.COORDINATES);
            int i = 0;
            current = v2;
            Point3f t1 = (Point3f)vertices.elementAt(current);
            while ((current != v1) && (current != -1)){
                next = paths[current];
                if (next == -1) break;
                Point3f t2 = (Point3f)vertices.elementAt(next);
                // Both ends are written for each segment, so interior vertices appear twice, since
                // a LineArray draws independent pairs.
                la.setCoordinate(i, t1); i++;
                la.setCoordinate(i, t2); i++;
                t1 = t2;
                current = next;
            }

            Appearance app = new Appearance();
            Shape3D sh = new Shape3D(la, app);
            group.addChild(sh);
        }
        // Capabilities are set while the group is not yet live, which Java 3D requires.
        group.setCapability(14);
        group.setCapability(13);
        group.setCapability(12);
        group.setCapability(17);
        return group;
    }

    // Return a single shape which corresponds to the shortest path between
    // vertex number source and vertex number dest.
    public Shape3D getShortestPath(int source, int dest, Template3D t3d){
        // source and dest are template point numbers, not mesh vertex numbers; they are snapped to
        // mesh vertices below.
        Point3d q1 = t3d.getPoint(source);
        Point3d q2 = t3d.getPoint(dest);
        // A missing template point ends the call with a printed message and a null result, so
        // callers must check for null.
        if ((q1 == null) || (q2 == null)){
            System.out.println("getShortestPath: " + source + " or " + dest + " > coords.size (" + t3d.getCount() + ")");
            return null;
        }
        Point3f p1 = new Point3f(q1);
        Point3f p2 = new Point3f(q2);
        int v1 = closestVertex(p1);
        int v2 = closestVertex(p2);
        // compute shortest path between 'from' and 'to'.
        int paths[] = shortestPath(v1, v2);
        // count the path length first, since a LineArray's vertex count
        // is fixed when it is created.
        int current = v2;
        // The same two-pass walk as in getShortestPaths: count the segments, then fill two
        // coordinates per segment.
        int next, len = 0;
        while ((current != v1) && (current != -1)){
            next = paths[current];
            len++;
            if (next == -1) break;
            current = next;
        }
        LineArray la = new LineArray (len * 2, GeometryArray.COORDINATES);
        int i = 0;
        current = v2;
        Point3f t1 = (Point3f)vertices.elementAt(current);
        while ((current != v1) && (current != -1)){
            next = paths[current];
            if (next == -1) break;
            Point3f t2 = (Point3f)vertices.elementAt(next);
            la.setCoordinate(i, t1); i++;
            la.setCoordinate(i, t2); i++;
            t1 = t2;
            current = next;
        }

        Appearance app = new Appearance();
        Shape3D sh = new Shape3D(la, app);
        return sh;
    }

}
// end of ObjectGeometry
