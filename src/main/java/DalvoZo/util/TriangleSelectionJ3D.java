/*
 * Keeps an ordered list of BoundedTriangle objects with one display colour. The list can be drawn
 * as a single semi-transparent Java 3D shape, summed into a volume against a plane or against an
 * ObjectGeometry's triangles, and saved to or loaded from a versioned text file. Triangles added
 * one at a time are checked for duplicates, while the list constructor copies its input as is.
 */
package DalvoZo.util;

import DalvoZo.BoundedTriangle;
import DalvoZo.ObjectGeometry;
import DalvoZo.math.Triangle;

import java.awt.Color;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

/**
 * A subset of the object, defined by a collection of triangles
 *
 */
public class TriangleSelectionJ3D extends ArrayList<BoundedTriangle> implements SelectionJ3D<BoundedTriangle>{
    
    private static final long serialVersionUID = -8839909644673565190L;
    /**
     * Constructors without a colour argument set this to green.
     */
    private Color colour;
    
    
    public TriangleSelectionJ3D(){
        super();
        colour=Color.GREEN;
    }
    
    public TriangleSelectionJ3D(int initialCapacity){
        super(initialCapacity);
        colour=Color.GREEN;
    }
    
    public TriangleSelectionJ3D(int initialCapacity,Color col){
        super(initialCapacity);
        colour=col;
    }
    
    public TriangleSelectionJ3D(Color col){
        super();
        this.colour=col;
    }
    
    /**
     * ArrayList's copy constructor does not call add, so duplicates in c are kept.
     */
    public TriangleSelectionJ3D(Collection<BoundedTriangle> c){
        super(c);
        colour=Color.GREEN;
    }
    
    /**
     * contains scans the list using equals, so each add takes time linear in the size.
     */
    public boolean add(BoundedTriangle bt){
        if(this.contains(bt)){
            return false;
        }else{
            return super.add(bt);
        }
    }
    
    public Color getColour(){
        return colour;
    }
    
    
    /**
     * Builds a new compiled branch on every call. ALLOW_DETACH lets the caller later remove the
     * branch from a live scene, and the colour is read at call time.
     */
    public BranchGroup makeSelection(){
        
        BranchGroup selectBG=new BranchGroup();
        selectBG.setCapability(BranchGroup.ALLOW_DETACH);
        
        TransformGroup selectTG=new TransformGroup();
        
        Appearance app=new Appearance();
        
        Color3f colorF=new Color3f(colour);
        ColoringAttributes color1ca=new ColoringAttributes(colorF,ColoringAttributes.NICEST);
        
        app.setColoringAttributes(color1ca);
        
        // In Java 3D, 0.0 is opaque and 1.0 is invisible, so 0.2 leaves the selection mostly
        // opaque.
        TransparencyAttributes ta= new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.2f);
        app.setTransparencyAttributes(ta);
        
        // Each triangle takes three consecutive vertex slots, so triangle k fills slots 3k to 3k+2
        // and i advances by 3.
        TriangleArray tArray=new TriangleArray(this.size()*3, TriangleArray.COORDINATES);
        int i=0;
        for(BoundedTriangle bt:this){
            tArray.setCoordinates(i, bt.vertices);
            i+=3;
        }
        
        Shape3D shape=new Shape3D(tArray,app);
        
        selectTG.addChild(shape);
        selectBG.addChild(selectTG);
        selectBG.compile();
        return selectBG;
    }
    
    
    public void setColour(Color c){
        colour=c;
    }
    
    
    /**
     * Adds up each triangle's own volume to the plane, giving 0 for an empty selection.
     */
    public float getVolumeToPlane(float[] plane){
        float vol=0;
        
        Iterator<BoundedTriangle> iter=iterator();
        
        while(iter.hasNext()){
            vol+=iter.next().getVolumeToPlane(plane);
        }
        
        return vol;
    }
    
    /**
     * Each triangle's getIndex selects a triangle of obj, whose three vertex indices look up the
     * points passed to getVolumeToTriangle. An index outside either vector throws.
     */
    public float getVolumeToSurface(ObjectGeometry obj){
        float vol=0;
        
        Iterator<BoundedTriangle> iter=iterator();
        
        Vector<Triangle> tris=obj.getTriangles();
        Vector<Point3f> verts=obj.getVertices();
        while(iter.hasNext()){
            BoundedTriangle bt=iter.next();
            int index=bt.getIndex();
            Triangle t=tris.get(index);
            
            vol+=bt.getVolumeToTriangle(verts.get(t.vertices[0]),verts.get(t.vertices[1]),verts.get(t.vertices[2]));
        }
        
        return vol;
    }
    
    /**
     * Writes the version 1, then the triangle count, then each triangle's own output under a //
     * header. The // lines are skipped on reading because read enables slash-slash comments.
     */
    public void write(String file){
        try{
            PrintWriter pw=new PrintWriter(file);
            
            pw.println("//Version\n1");
            pw.println("//Number of triangles");
            pw.println(""+this.size());
            
            for(int i=0;i<this.size();i++){
                BoundedTriangle bt=this.get(i);
                
                pw.println("//BoundingTriangle "+i);
                bt.write(pw);
            }
            
            pw.flush();
            // PrintWriter swallows IOExceptions, so checkError is the only sign that a write
            // failed.
            boolean failed=pw.checkError();
            pw.close();
            if(failed){
                throw new IOException("Could not write "+file);
            }
        }catch(Exception e){
            // Failures are printed and passed to the caller, and the file may be left partly written.
            System.out.println("Error writing TriangleSelectionJ3D: "+e);
            throw new RuntimeException("Error writing TriangleSelectionJ3D", e);
        }
    }
    
    /**
     * Errors are printed and not rethrown. A failure while reading triangles leaves the list
     * holding the triangles added so far.
     */
    public void read(String file){
        FileReader fr=null;
        try{
            fr=new FileReader(file);
            StreamTokenizer st=new StreamTokenizer(fr);
            
            // Makes these symbols part of word tokens and treats commas as separators, so
            // comma-separated numbers read as separate tokens.
            st.wordChars('_', '_');
            st.wordChars(':', ':');
            st.wordChars(';', ';');
            st.wordChars('-', '-');
            st.whitespaceChars(',',',');
            
            st.parseNumbers();
            st.quoteChar('"');
            st.slashSlashComments(true);
            st.slashStarComments(true);
            
            st.nextToken();// The version number
            
            // The check comes before clear, so a file with the wrong version leaves the current
            // contents unchanged.
            if(!(st.nval==1)){
                System.out.println("Error, only version 1 supported, this file is version "+st.nval);
                fr.close();
                return;
            }
            
            st.nextToken();//The number of triangles to be read
            int count=(int)st.nval;
            this.clear();
            
            for(int i=0;i<count;i++){
                BoundedTriangle bt=new BoundedTriangle();
                bt.read(st);
                
                // Goes through the duplicate check, so repeated triangles in the file are dropped
                // and the size can end below count.
                this.add(bt);
            }
            
            fr.close();
        }catch(Exception e){
            System.out.println("Error reading TriangleSelectionJ3D: "+e);
            if(fr!=null){
                try{fr.close();}catch(IOException ce){}
            }
        }
    }
}
