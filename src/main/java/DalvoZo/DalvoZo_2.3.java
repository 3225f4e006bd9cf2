package DalvoZo;
import Facemorph.PCA;
import DalvoZo.ui.EditTemplateToolBar;
import DalvoZo.ui.ExampleFileFilter;
import DalvoZo.ui.TypeInDialog;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.awt.Cursor;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.Writer;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Main 3D window: shows an object, edits its 3D template (point pairing, angles, labels) and runs
 * PCA and measurement batches over files listed relative to a chosen list file.
 */
public class DalvoZo_2 extends JFrame implements MouseListener, MouseMotionListener, IDalvoZo {
    
    private javax.media.j3d.Canvas3D canv;
    /**
     * Indices of the template points picked for pairing or angles; -1 means nothing is picked.
     */
    private int start=-1;
    private int end=-1;
    private int middle=-1;
    Delineator del;
    Point3f centre;
    Template3D t3d=null;
    BranchGroup tbg=null;
    BranchGroup tnbg=null;
    BranchGroup objRoot=null;
    BranchGroup angles=null;
    
    Shape3D shape=null;
    String currentDirectory=null;

    private PickCanvas templatePickCanvas;


    private void pcaReconstructMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        String listfile = getFile(false, "CSV files", "csv");
        if(listfile==null) {
            return;
        }
        String pc3file = getFile(false, "PC3 files", "pc3");
        if(pc3file==null) {
            return;
        }
        TypeInDialog td=new TypeInDialog(this, "Maximum number of components?", "Component count");
        td.setVisible(true);
        if(!td.hitOK()) {
            return;
        }
        // Throws NumberFormatException on non-integer text; the value sets both the components
        // read from the .pc3 file and the values taken per row.
        int shapeCount = Integer.parseInt(td.getText());
        td=new TypeInDialog(this, "Output directory?", "Output directory");
        td.setVisible(true);
        if(!td.hitOK()) {
            return;
        }
        String outdir = td.getText();
        try {
            MorphableModel morph=new MorphableModel();
            morph.readShapeComponents(pc3file, shapeCount);
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            File f=new File(listfile);
            String directory = f.getParent()+File.separatorChar;
            // Output goes beside the list file, e.g. list /data/list.csv with outdir "out" writes
            // under /data/out/.
            outdir = directory+outdir+File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('\"');
            // 95 is the ASCII code of '_'; the next line makes it a word character again, so
            // underscores stay inside names.
            st.ordinaryChar(95);
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            // Rows hold a name and then component values, so commas count only as separators.
            st.whitespaceChars(',',','); // Commas separate the columns
            // End-of-line tokens are needed because each row is read as one record; rows shorter
            // than the component count are ended early by the TT_EOL check.
            st.eolIsSignificant(true);

            // The first line is a header and is skipped up to its end of line.
            st.nextToken();
            double[] comps = new double[shapeCount];
            String objfile=null;
            while(st.ttype!=StreamTokenizer.TT_EOF && st.ttype!=StreamTokenizer.TT_EOL) {
                st.nextToken();
            }
            st.nextToken();
            while(st.ttype!=StreamTokenizer.TT_EOF) {
                if(st.ttype==StreamTokenizer.TT_WORD || st.ttype=='\"') {
                    // A row's name is taken as a path inside outdir; rows whose first token is a
                    // number get no name and produce no output.
                    objfile=outdir+st.sval;
                }
                // At most shapeCount values are read; any missing ones stay 0 because comps is
                // replaced with a fresh array after each written row.
                for(int i=0;st.ttype!=StreamTokenizer.TT_EOL && st.ttype!=StreamTokenizer.TT_EOF && i<shapeCount;i++) {
                    comps[i]=PCA.readDouble(st);
                }
                if(st.ttype!=StreamTokenizer.TT_EOL && st.ttype!=StreamTokenizer.TT_EOF) { // skip any further columns on this line
                    while(st.ttype!=StreamTokenizer.TT_EOL && st.ttype!=StreamTokenizer.TT_EOF) {
                        st.nextToken();
                    }
                }
                if(objfile!=null) {
                    ObjectGeometry objTmp = morph.reconstruct(comps);
                    f=new File(objfile);
                    File parent = f.getParentFile();
                    // Subfolders named in the row are created first; if that fails the row is
                    // skipped, but its values are still cleared.
                    if(!parent.exists() && !parent.mkdirs()) {
                        System.out.println("Unable to create directories");
                    } else {
                        objTmp.write(objfile,ObjectGeometry.getImgFile(objfile));
                    }
                    objfile=null;
                    comps=new double[shapeCount];
                }
                st.nextToken();
            }
            if(objfile!=null) {
                ObjectGeometry objTmp = morph.reconstruct(comps);
                objTmp.write(objfile,ObjectGeometry.getImgFile(objfile));
                objfile=null;
                comps=new double[shapeCount];
            }
        } catch(java.io.IOException e) {
            System.out.println(e);
        }
    }

    private void pairAllPointsRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                         
        editTemplateToolBar.select(pairAllPointsButton);
        clearPointSelections();
        // nextPointToPair gives -1 once every point has a partner.
        start=t3d.nextPointToPair();
        if(start!=-1) {
            t3d.setCaptured(start,true);
        } else {
            javax.swing.JOptionPane.showMessageDialog(this,"All Points have already been paired. Use Pair 2 Points to change current pairings.","All Points Paired",javax.swing.JOptionPane.WARNING_MESSAGE);
        }
    }
    
    private void pcaAnalyseMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Writes one CSV row per object named in the list file: the name, then its first
        // shapeCount shape components.
        String listfile = getFile(false, "Text files", "txt");
        if(listfile==null) {
            return;
        }
        String pc3file = getFile(false, "PC3 files", "pc3");
        if(pc3file==null) {
            return;
        }
        TypeInDialog td=new TypeInDialog(this, "Component count", "Maximum number of components:");
        td.setVisible(true);
        if(!td.hitOK()) {
            return;
        }
        int shapeCount = Integer.parseInt(td.getText());
        
        String outfile = getFile(true, "CSV files", "csv");
        if(outfile==null) {
            return;
        }
        
        try {
            MorphableModel morph=new MorphableModel();
            morph.readShapeComponents(pc3file, shapeCount);
            // The same geometry object is reloaded for every listed file.
            ObjectGeometry objTmp = new ObjectGeometry();
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            File f=new File(listfile);
            String directory = f.getParent()+File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('\"');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();
            FileWriter writer = new java.io.FileWriter(outfile);
            // The header is "Name, shape 0, shape 1, ...", each cell followed by ", ", so rows end
            // with a trailing separator.
            writer.write("Name, ");
            for(int j=0;j<shapeCount;j++) {
                writer.write("shape "+j+", ");
            }
            writer.write("\n");
            // Names may be separated by any whitespace; numeric tokens are not file names and are
            // passed over.
            while(st.ttype!=StreamTokenizer.TT_EOF) {
                if(st.ttype==StreamTokenizer.TT_WORD || st.ttype=='\"') {
                    String objfile=directory+st.sval;
                    objTmp.read(objfile,ObjectGeometry.getImgFile(objfile));
                    double[] vals = morph.analyse(objTmp,true);
                    writer.write(st.sval+", ");
                    for(int j=0;j<shapeCount;j++) {
                        writer.write(""+vals[j]+", ");
                    }
                    writer.write("\n");
                }
                st.nextToken();
            }
            writer.flush();
            writer.close();
            objTmp=null;
        } catch(java.io.IOException e) {
            System.out.println(e);
        }
    }

    private void createFrom2DMenuItemActionPerformed(java.awt.event.ActionEvent evt) {                                                     
        t3d=new Template3D(del.izp.getTemplate(),objGeom);
        if(tbg!=null) {
            tbg.detach();
        }
        t3d.setSphereSize(sphereSize);
        tbg = t3d.makeTemplate();
        // Clearing the box first makes the next call a real state change, so its item listeners
        // run even if it was already ticked.
        if(displayCheckbox.isSelected()) {
            displayCheckbox.setSelected(false);
        }
        displayCheckbox.setSelected(true);
    }

    /**
     * Rebuilds the template spheres at the typed size; a non-numeric entry throws
     * NumberFormatException.
     */
    private void setSphereSizeMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        TypeInDialog tid = new TypeInDialog(this, "Transform amount", "Type in the new size below");
        tid.setVisible(true);
        if(tid.hitOK()) {
            sphereSize=Float.parseFloat(tid.getText());
            t3d.setSphereSize(sphereSize);
            if(tbg!=null) {
                // The old branch is detached before the rebuilt one is added, so only one template
                // copy is shown.
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            Point3f centre = objGeom.getCentre();
            tbg.setCapability(BranchGroup.ALLOW_DETACH);
            tbg.setCapability(13);
            objRoot.addChild(tbg);
            // The pick canvas is tied to one branch group, so it has to be recreated for the new
            // tbg or picks would hit the detached one.
            templatePickCanvas=new PickCanvas(canv,tbg);
            // Picking uses a sphere of radius 1000 around the origin, placed at the object's
            // centre.
            BoundingSphere bounds= new BoundingSphere(new Point3d(0.0, 0.0, 0.0),1000.0);
            templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
            // Also add the labels if we're currently displaying them...
            if(displayNamesCheckbox.getState() && tnbg==null) {
                tnbg = t3d.makeLabels();
                objRoot.addChild(tnbg);
            }
        }
    }

    /**
     * After reorientation the template and labels are rebuilt, so they follow the object's new
     * coordinates.
     */
    private void orientate3PointMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Reorient the object using three points of the template.
        objGeom.orientateThreePoint(t3d);
        redisplay();
        // Rebuild the template display for the new coordinates.
        if(tbg!=null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        Point3f centre = objGeom.getCentre();
        tbg.setCapability(BranchGroup.ALLOW_DETACH);
        tbg.setCapability(13);
        objRoot.addChild(tbg);
        templatePickCanvas=new PickCanvas(canv,tbg);
        BoundingSphere bounds= new BoundingSphere(new Point3d(0.0, 0.0, 0.0),1000.0);
        templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
        // Also add the labels if we're currently displaying them...
        if(displayNamesCheckbox.getState() && tnbg==null) {
            tnbg = t3d.makeLabels();
            objRoot.addChild(tnbg);
        }
        displayCheckbox.setState(true);
        // Labels are rebuilt again here so any set kept from before the reorientation is replaced.
        if(displayNamesCheckbox.getState()) {
            if(tnbg!=null) {
                tnbg.detach();
            }
            tnbg = t3d.makeLabels();
            objRoot.addChild(tnbg);
        }
    }

    private void loadNamesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        String nameFile = getFile(false, "Name text files", "txt");
        if(nameFile==null) {
            return;
        }
        java.util.ArrayList<String> names=new java.util.ArrayList<String>();
        FileInputStream fis;
        try {
            fis = new FileInputStream(nameFile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('\"');
            st.wordChars('_', '_');
            st.nextToken();String name;
            while(st.ttype!=StreamTokenizer.TT_EOF) {
                // Names are stored in file order; bare numbers are read as numeric tokens and are
                // not taken as names.
                if(st.ttype==StreamTokenizer.TT_WORD || st.ttype=='\"') {
                    name=st.sval;
                    names.add(name);
                }
                st.nextToken();
            }
            t3d.setPointNames(names);
            fis.close();
            fir.close();
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    private void loadPairPointsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        String filename = getFile(false, "Symmetry File", "sym2");
        if(filename==null) {
            return;
        }
        filename = checkExtension(filename,"sym2");
        int ret = t3d.loadPointPairs(filename);
        // loadPointPairs reports -3, -2 or -1 for failures; any other value is the number of pairs
        // loaded.
        switch(ret) {
        case -3:
            setStatusError(filename + " load stopped. Not enough points in the Template.");
            break;
        case -2:
            setStatusError(filename + " load failed.");
            break;
        case -1:
            setStatusError(filename + " not found.");
            break;
        default:
            setStatus(filename+" loaded. Pairs:"+ret);
            break;
        }
    }

    private void savePointPairsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        String filename = getFile(true, "Symmetry File", "sym2");
        if(filename==null) {
            return;
        }
        filename = checkExtension(filename,"sym2");
        if(t3d.savePointPairs(filename)) {
            setStatus(filename+" saved.");
        }else {
            setStatusError("Save failed.");
        }
    }

    private void mirrorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        t3d.mirrorPointXZero();
        if(tbg!=null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        objRoot.addChild(tbg);
        if(displayNamesCheckbox.getState()) {
            if(tnbg!=null) {
                tnbg.detach();
            }
            tnbg = t3d.makeLabels();
            objRoot.addChild(tnbg);
        }
    }

    private void measureFaceMenuItemActionPerformed(java.awt.event.ActionEvent evt) {                                                    
        try {
            // Flushed but not closed, because closing this writer would also close System.out.
            Writer writer = new PrintWriter(System.out);
            t3d.writeMeasureHeaders(writer);
            t3d.writeAllMeasures(writer);
            writer.flush();
        } catch (Exception e) {
            System.out.print(e);
        }
    }

    private void measureFaceToFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {                                                          
        try {
            String filename = getFile(true, "Comma-Separated Values", "csv");
            if(filename==null) {
                return;
            }
            filename = checkExtension(filename,"csv");
            Writer writer = new java.io.FileWriter(filename);
            t3d.writeMeasureNumberedHeaders(writer);
            t3d.writeAllMeasures(writer);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            System.out.print(e);
        }
    }

    private void moveToFaceMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Without a template there is nothing to move onto the surface.
        if(t3d==null) {
            System.out.println("You must load a 3d template first!");
            return;
        }
        t3d.moveToSurface(objGeom);
        if(tbg!=null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        Point3f centre = objGeom.getCentre();
        objRoot.addChild(tbg);
        templatePickCanvas=new PickCanvas(canv,tbg);
        BoundingSphere bounds= new BoundingSphere(new Point3d(0.0, 0.0, 0.0),1000.0);
        templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
        if(displayNamesCheckbox.getState() && tnbg==null) {
            tnbg = t3d.makeLabels();
            objRoot.addChild(tnbg);
        }
    }

    @Override
    public Canvas3D getCanvas() {
        return canv;
    }

    private SimpleUniverse universe;
    public SimpleUniverse getUniverse() {
        return universe;
    }

    /**
     * Returns an absolute path, or null if the user cancels; the chosen folder becomes the
     * starting folder for the next dialog.
     */
    public String getFile(boolean save, String description, String ext) {
        JFileChooser chooser;
        if(currentDirectory==null) {
            chooser = new JFileChooser();
        }else {
            chooser = new JFileChooser(currentDirectory);
        }
        if(save) {
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        } else {
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        }
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension(ext);
        filter.setDescription(description);
        chooser.setFileFilter(filter);
        int returnVal;
        if(save) {
            returnVal = chooser.showSaveDialog(this);
        }else {
            returnVal = chooser.showOpenDialog(this);
        }
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            currentDirectory = chooser.getSelectedFile().getParent();
            return chooser.getSelectedFile().getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Always shows an Open dialog, whatever the extensions.
     */
    public String getFile(boolean save, String description, String[] exts) {
        JFileChooser chooser;
        if(currentDirectory==null) {
            chooser = new JFileChooser();
        }else {
            chooser = new JFileChooser(currentDirectory);
        }
        ExampleFileFilter filter = new ExampleFileFilter();
        for(String ext: exts) {
            filter.addExtension(ext);
        }
        filter.setDescription(description);
        chooser.setFileFilter(filter);
        int returnVal=chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            currentDirectory = chooser.getSelectedFile().getParent();
            return chooser.getSelectedFile().getAbsolutePath();
        } else {
            return null;
        }
    }
    
    /**
     * Appends ".ext" unless the name already ends with it, ignoring case: "out.CSV" stays as is,
     * "out" becomes "out.csv". The name must be at least ext.length()+1 characters long or
     * substring throws.
     */
    public String checkExtension(String filename, String ext) {
        String last4 = filename.substring(filename.length()-ext.length()-1,filename.length());
        if(last4.compareToIgnoreCase("."+ext)==0) {
            return filename;
        } else {
            return filename = filename+"."+ext;
        }
    }

    private void warp3DTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt) {                                                       
        // Load a second template, from file.
        if(t3d==null) {
            System.out.println("You must load a 3d template first!");
            return;
        }
        String file2 = getFile(false, "3D templates", "t3d");
        if(file2==null) {
            return;
        }
        Cursor hourglassCursor    = new Cursor(Cursor.WAIT_CURSOR);
        this.setCursor(hourglassCursor);
        // The second template gives the target positions; the object is warped from t3d's points
        // onto t2's.
        Template3D t2 = new Template3D();
        try {
            t2.readTemplate(file2);
            objGeom.warp3D(t3d, t2); // Do warp
            redisplay();
            if(tbg!=null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate(file2);
            tbg.setCapability(BranchGroup.ALLOW_DETACH);
            tbg.setCapability(13);
            objRoot.addChild(tbg);
            displayCheckbox.setState(true);
        } catch(Exception e) {
            System.out.println(e);
        }
        // Reached after any exception too, since all are caught above, so the wait cursor is
        // always reset.
        this.setCursor(Cursor.getDefaultCursor());
    }

    private void batchMeasureMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        System.out.println("Starting Batch measure..");
        if(t3d.getCount()==0) {
            System.err.println("WARNING! Column headers will not be written as no T3D file open.");
        }
        String listfile = getFile(false, "Open t3d List File", "txt");
        if(listfile==null) {
            return;
        }
        String outfilename = getFile(true, "Comma separated value", "csv");
        if(outfilename==null) {
            return;
        }
        outfilename = checkExtension(outfilename,"csv");
        
        // Set a hourglass for Long Operations
        Cursor hourglassCursor    = new Cursor(Cursor.WAIT_CURSOR);
        this.setCursor(hourglassCursor);
        
        FileInputStream fis;
        try {
            fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('\"');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();
            FileWriter writer = new java.io.FileWriter(outfilename);
            File f=new File(listfile);
            String directory = f.getParent()+File.separatorChar;
            System.out.println("Directory:"+directory);
            // Headers come from the template loaded now, before the loop replaces it with each
            // listed file.
            t3d.writeMeasureHeaders(writer);
            while(st.ttype!=StreamTokenizer.TT_EOF) {
                if(st.ttype==StreamTokenizer.TT_WORD || st.ttype=='\"') {
                    String t3dfile=directory+st.sval;
                    // Loads each listed template into t3d, so after the batch t3d holds the last
                    // file read.
                    t3d.getTemplate(t3dfile);
                    // Each row is the listed name followed by that template's measures.
                    writer.write(st.sval+", ");
                    t3d.writeAllMeasures(writer);
                } else {
                    System.out.println("Invalid syntax:"+st.sval);
                }
                st.nextToken();
            }
            writer.flush();
            writer.close();
            fir.close();
            if(objGeom!=null) {
                redisplay();
            }
            System.out.println("Batch measure complete.");
        } catch (IOException ex) {
            System.out.println(ex);
        }
        // Also reached after an IOException, so the wait cursor is reset either way.
        this.setCursor(Cursor.getDefaultCursor());
    }

    ObjectGeometry objGeom;
    @Override
    public ObjectGeometry getObjectGeometry() {
        return objGeom;
    }

    private void displayTransparentCheckboxItemStateChanged(java.awt.event.ItemEvent evt) {
        // Make the model transparent
        if(displayTransparentCheckbox.getState()) {
            // transp is 0.2, so the model stays mostly visible; removing the attributes makes it
            // opaque again.
            TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.FASTEST,transp);
            shape.getAppearance().setTransparencyAttributes(ta);
            // The toolbar button mirrors the menu checkbox so both show the same state.
            displayTransparentButton.setSelected(true);
        } else {
            shape.getAppearance().setTransparencyAttributes(null);
            displayTransparentButton.setSelected(false);
        }
    }

    private BranchGroup axisRoot   = null;
    private void displayAxisCheckboxItemStateChanged(java.awt.event.ItemEvent evt) {
        if(displayAxisCheckbox.getState()) {
            // A fresh axis branch is built each time; ALLOW_DETACH lets it be removed when the box
            // is cleared.
            axisRoot = new BranchGroup();
            axisRoot.setCapability(BranchGroup.ALLOW_DETACH);
            Appearance app = new Appearance();
            Color3f color1= new Color3f(1.0f, 1.0f, 1.0f);
            ColoringAttributes color1ca=new ColoringAttributes(color1, ColoringAttributes.NICEST);
            app.setColoringAttributes(color1ca);
            // Box sizes are half-extents, so each axis is a 400-unit bar 0.6 units thick, centred
            // on the origin.
            Box x = new Box(200f,.3f,.3f,app);
            Box y = new Box(.3f,200f,.3f,app);
            Box z = new Box(.3f,.3f,200f,app);
            axisRoot.addChild(x);
            axisRoot.addChild(y);
            axisRoot.addChild(z);
            // Compiled before it is added to the live scene.
            axisRoot.compile();
            objRoot.addChild(axisRoot);
            displayAxisButton.setSelected(true);
        } else {
            if(axisRoot!=null) {
                axisRoot.detach();
            }
            displayAxisButton.setSelected(false);
        }
    }

    private void displayAnglesCheckboxItemStateChanged(java.awt.event.ItemEvent evt) {
        // Without a template no angles are drawn, and the button is cleared.
        if(t3d!=null && displayAnglesCheckbox.getState()) {
            angles = t3d.makeAngles();
            objRoot.addChild(angles);
            displayAnglesButton.setSelected(true);
        } else {
            if(angles!=null) {
                angles.detach();
            }
            displayAnglesButton.setSelected(false);
        }
    }

    private void addAngleCheckboxActionPerformed(java.awt.event.ActionEvent evt) {
        if(t3d!=null && !displayAnglesCheckbox.getState()) {
            angles = t3d.makeAngles();
            objRoot.addChild(angles);
            displayAnglesCheckbox.setSelected(true);
        }
        // Resets the picked points so the next angle starts from a fresh selection.
        end = middle = start = -1; /// Finished with the previous angle.
    }

    private void displayNamesCheckboxItemStateChanged(java.awt.event.ItemEvent evt) {
        if(t3d!=null && displayNamesCheckbox.getState()) {
            try {
                tnbg = t3d.makeLabels();
                objRoot.addChild(tnbg);
                displayNamesButton.setSelected(true);
            } catch (Exception e) {
                System.out.println(e);
            }
        } else {
            if(tnbg!=null) {
                tnbg.detach();
            }
            displayNamesButton.setSelected(false);
        }
    }

    private float transp=0.2f;
    private float sphereSize=1.0f;
    private JCheckBoxMenuItem displayAnglesCheckbox;
    private JCheckBoxMenuItem displayCheckbox;
    private JCheckBoxMenuItem displayAxisCheckbox;
    private JCheckBoxMenuItem displayNamesCheckbox;
    private JCheckBoxMenuItem displayTransparentCheckbox;
    private JToggleButton displayNamesButton;
    private JToggleButton displayAnglesButton;
    private JToggleButton displayTransparentButton;
    private JToggleButton displayAxisButton;
    private EditTemplateToolBar editTemplateToolBar;
    private JToggleButton pairAllPointsButton;
}
