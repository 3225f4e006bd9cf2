package DalvoZo;

import Facemorph.DataBase.Batch;
import DalvoZo.batch.DefaultObjectGeometryFactory;
import DalvoZo.batch.ObjectGeometryFactory;
import DalvoZo.ui.TypeInDialog;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Morph;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Main window whose menu actions load, average, remap, morph, align and measure 3D meshes and
 * landmark templates.
 */
public class DalvoZo2 extends JFrame implements MouseListener, MouseMotionListener, IDalvoZo
{
    
    private Canvas3D canv;
    private ObjectGeometry objGeom;                 //The geometry object of a loaded obj file
    private Template3D t3d = null;                  //The template for the current obj file
    private BranchGroup tbg = null;                 //The Branch Group used for displaying the template in the 3d view
    private TransformGroup objScale;                //The Transform Group used for scaling the view in the 3d view
    /**
     * Non-null while a morph animation is shown. removeMorph clears it.
     */
    Morph morph = null;       
    /** the geometry factory to use */
    private ObjectGeometryFactory objFactory = new DefaultObjectGeometryFactory();
	
    
    /**
     * Only has an effect when normaliseCheckboxMenuItem is also selected.
     */
    private JCheckBoxMenuItem iterateAverageCheckboxMenuItem;
	
	private JCheckBoxMenuItem normaliseCheckboxMenuItem;
	private JCheckBoxMenuItem displayCheckbox;
	private JCheckBoxMenuItem displayTextureCheckbox;
	private JCheckBoxMenuItem displayShadedCheckbox;
	private JCheckBoxMenuItem displayWireframeCheckbox;
	private JCheckBoxMenuItem remapSquareCheckboxMenuItem;
    
    private void averageListMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_averageListMenuItemActionPerformed
    {//GEN-HEADEREND:event_averageListMenuItemActionPerformed
        String listfile=getFile(false,"Text files","txt");
        if(listfile==null) return;
        try 
        {
            ObjectGeometry average=null;
            if(normaliseCheckboxMenuItem.getState())
            {
                //Normalising, so keep a separate average object
                average=objFactory.createInstance();
            }
            
            int iterations=1;
            
            // Repeating only has an effect with a separate average object. Without normalising
            // there is always exactly one pass.
            if(average!=null && iterateAverageCheckboxMenuItem.getState())
            {
                iterations=10;
            }
            
            for(int i=0;i<iterations;i++)
            {
            
                // Each pass starts by copying the current objGeom into average, so a pass is given
                // the previous pass's result alongside every target it adds.
                if(average!=null) average.copy(objGeom);
                
                FileInputStream fis = new FileInputStream(listfile);
                InputStreamReader fir = new InputStreamReader(fis);
                StreamTokenizer st = new StreamTokenizer(fir);
                
                File f=new File(listfile);
                String directory=f.getParent()+File.separatorChar;
                
                // Define the syntactic components
                st.slashSlashComments(true);
                st.slashStarComments(true);
                st.quoteChar('\"');
                st.wordChars('_','_');
                st.wordChars('\\','\\'); //treat slashes as part of filenames too
                st.wordChars('/','/'); 
                st.nextToken();
                
                // One target instance is reused for every file in the list, and each read replaces
                // its contents.
                ObjectGeometry target=objFactory.createInstance();
                // Restarts the running count so every pass accumulates from zero files. Without
                // it, a second pass would add onto the first pass's count.
                objGeom.N=0;
                
                while (st.ttype != StreamTokenizer.TT_EOF)
                {
                    // Only words and quoted strings name files. With default number parsing, an
                    // entry beginning with a digit arrives as a number and is skipped.
                    if (st.ttype == StreamTokenizer.TT_WORD
                         || st.ttype == '\"'
                          )
                    {
                        
                        // List entries are relative to the directory holding the list file.
                        String objfile=directory+st.sval;
                        System.out.println("Reading "+objfile);
                        
                        int length=objfile.length();
                            String texfile=getReadTextureFileName(objfile);
                            if(target.read(objfile, texfile))
                            {
                                System.out.println("Adding "+objfile);
                                if(!objGeom.addToAverage(target, average))
                                {
                                    System.out.println("Problem adding "+objfile+", skipping file");
                                    JOptionPane.showMessageDialog(this, "Problem adding "+objfile+", skipping file","Skipping file",JOptionPane.ERROR_MESSAGE);   
                                }
                            }
                            else
                            {
                                System.out.println("Problem reading "+objfile+", skipping file");
                                JOptionPane.showMessageDialog(this, "Problem reading "+objfile+", skipping file","Skipping file",JOptionPane.ERROR_MESSAGE);   
                            }
                    }
                    st.nextToken();
                }
                fir.close();
                fis.close();
            }
            // Redisplays once, after all passes have finished.
            redisplay();
            
        } 
        catch (IOException e) 
        {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e,"Error in averageListMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);   
            return;
        }
    }//GEN-LAST:event_averageListMenuItemActionPerformed

    private void batchRemapMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_batchRemapMenuItemActionPerformed
    {//GEN-HEADEREND:event_batchRemapMenuItemActionPerformed
                       
        String listfile=getFile(false,"Text files","txt");
        
        if(listfile!=null) 
        {
            String errorList="";
            boolean errors=false;
            
            try 
            {
                ObjectGeometry average=null;

                FileInputStream fis = new FileInputStream(listfile);
                InputStreamReader fir = new InputStreamReader(fis);
                StreamTokenizer st = new StreamTokenizer(fir);

                File f=new File(listfile);
                String directory=f.getParent()+File.separatorChar;

                // Define the syntactic components
                st.slashSlashComments(true);
                st.slashStarComments(true);
                st.commentChar('#');

                st.quoteChar('\"');
                st.wordChars('_','_');
                st.wordChars('\\','\\'); //treat slashes as part of filenames too
                st.wordChars('/','/'); 
                // Digits are made word characters, so entries such as 001.obj come back as one
                // word instead of a number with no sval. Only '.' and '-' still start a number
                // token.
                st.ordinaryChars('0', '9'); //reparse numbers as words
                st.wordChars('0','9');
                st.nextToken();

                while (st.ttype != StreamTokenizer.TT_EOF)
                {
                    if (st.ttype == StreamTokenizer.TT_WORD
                         || st.ttype == '\"' 
                          )
                    {

                        String objfile=directory+st.sval;
                        System.out.println("Reading "+objfile);

                        int length=objfile.length();
                            String texfile=getReadTextureFileName(objfile);
                            // Reads straight into objGeom, so after the batch the displayed
                            // geometry is the last file that was read.
                            if(objGeom.read(objfile, texfile))
                            {
                                try
                                {

                                    System.out.println("Remapping "+objfile);
                                    objGeom.flattenTexture(remapSquareCheckboxMenuItem.isSelected());
                                    // Assumes a four-character extension. For example, dir/a.obj
                                    // becomes dir/a_remapped.obj, and line 195 then gives
                                    // dir/a_remapped.jpg.
                                    objfile=objfile.substring(0, objfile.length()-4)+"_remapped.obj";
                                    // Derived from the already renamed objfile, so the texture
                                    // sits beside the remapped mesh, not beside the source.
                                    texfile=objfile.substring(0, objfile.length()-4)+".jpg";
                                    objGeom.write(objfile, texfile);
                                }
                                catch(Exception e)
                                {
                                    // Processing failures are collected and reported together
                                    // after the loop. Read failures show a dialog at once instead.
                                    System.out.println("Problem processing "+objfile);
                                    errors=true;
                                    errorList+="\n"+objfile;
                                }
                            }
                            else
                            {
                                System.out.println("Problem reading "+objfile+", skipping file");
                                JOptionPane.showMessageDialog(this, "Problem reading "+objfile+", skipping file","Skipping file",JOptionPane.ERROR_MESSAGE);   
                            }
                    }
                    st.nextToken();
                    // Requests a collection after every entry so meshes from earlier files can be
                    // reclaimed before the next read.
                    System.gc();
                }
                fir.close();
                fis.close();
                redisplay();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, e,"Error in batchRemapMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);   
            }

            if(errors)
            {
                JOptionPane.showMessageDialog(this, "Errors processing the following files in batchRemapMenuItemActionPerformed"+errorList,"Errors in Batch Remap",JOptionPane.ERROR_MESSAGE);   
            }
        }
    }//GEN-LAST:event_batchRemapMenuItemActionPerformed

    private void importTSBMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_importTSBMenuItemActionPerformed
    {//GEN-HEADEREND:event_importTSBMenuItemActionPerformed
        String filename=getFile(false,"TSB files","tsb");
        if(filename==null) return;
        
        importTSB(filename);
        
        // TSB imports are shown textured and shaded, without wireframe.
        displayTextureCheckbox.setSelected(true);
        displayShadedCheckbox.setSelected(true);
        displayWireframeCheckbox.setSelected(false);

        setTitle("Morph Analyser - "+filename);
        updateOpenHistory(filename);
    }//GEN-LAST:event_importTSBMenuItemActionPerformed

    private void importPLYMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_importPLYMenuItemActionPerformed
    {//GEN-HEADEREND:event_importPLYMenuItemActionPerformed
        try
        {
            String objfile=getFile(false,"PLY files","ply");
            if(objfile==null)return;

            PLYImporter plyImporter=new PLYImporter();
            objGeom = plyImporter.importPLY(objfile);
            
            // PLY imports are shown shaded without texture.
            displayTextureCheckbox.setSelected(false);
            displayShadedCheckbox.setSelected(true);
            displayWireframeCheckbox.setSelected(false);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex,"Error in importWRLMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);  
            ex.printStackTrace();
        }
        // Runs whether or not the import succeeded.
        redisplay();
        resetArea();
    }//GEN-LAST:event_importPLYMenuItemActionPerformed

    /**
     * Import the PLY files named in a list file, writing each one out as an OBJ.
     */
    private void batchImportPLYMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_batchImportPLYMenuItemActionPerformed
    {//GEN-HEADEREND:event_batchImportPLYMenuItemActionPerformed
        PLYImporter plyImporter = new PLYImporter();
        
        String listfile=getFile(false,"Text files","txt");
        if(listfile==null) return;
        try 
        {
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            
            File f=new File(listfile);
            String directory=f.getParent()+File.separatorChar;
            
            // Define the syntactic components
            st.slashSlashComments(true);
            st.slashStarComments(true);

            st.quoteChar('\"');
            st.wordChars('_','_');
            st.wordChars('\\','\\'); //treat slashes as part of filenames too
            st.wordChars('/','/');
            st.nextToken();

            while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '\"') {

                    String plyFile = directory + st.sval;
                    System.out.println("Reading " + plyFile);

                    //Check extension, remove and add OBJ.
                    int dot=plyFile.lastIndexOf('.');
                    // For example, scan.ply gives scan.obj. A name without a dot just gets .obj
                    // appended.
                    String objFile=new String(plyFile);
                    if(dot!=-1)
                    {
                        objFile=plyFile.substring(0, dot);
                    }
                    objFile=objFile.concat(".obj");
                    
                    //Now import PLY to ObjectGeometry, then write out as OBJ.
                    String texfile=getWriteTextureFileName(objFile);
                    ObjectGeometry plyGeom=plyImporter.importPLY(plyFile);
                    // A file the importer returns null for is passed over without any message.
                    if(plyGeom!=null)
                    {
                        try 
                        {
                            plyGeom.write(objFile, texfile);
                        }
                        catch (IOException ex)
                        {
                            JOptionPane.showMessageDialog(this, ex,"Error in batchImportPLYMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);  
                            ex.printStackTrace();
                        }
                    }
                }
                st.nextToken();
            }
            fir.close();
            fis.close();
        }
        catch (FileNotFoundException ex)
        {
            JOptionPane.showMessageDialog(this, ex,"Error in batchImportPLYMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);  
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(this, ex,"Error in batchImportPLYMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);  
            ex.printStackTrace();
        }
        
        redisplay();
        resetArea();
        
    }//GEN-LAST:event_batchImportPLYMenuItemActionPerformed
    
    private void importSTLMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_importSTLMenuItemActionPerformed
    {//GEN-HEADEREND:event_importSTLMenuItemActionPerformed
        String filename=getFile(false,"STL files","stl");
        if(filename==null) return;
        
        // Clears the view and requests a collection before the new geometry is allocated.
        resetView();
        System.gc();
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        this.setCursor(hourglassCursor);
        
        // objGeom is replaced before the import, so a failed import leaves the new instance shown,
        // not the previous model.
        objGeom=objFactory.createInstance();
        try
        {
            objGeom.importSTL(filename);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Error importing STL file: " + ex, "Import Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        displayTextureCheckbox.setSelected(true);
        displayShadedCheckbox.setSelected(true);
        displayWireframeCheckbox.setSelected(false);

        setTitle("Morph Analyser - "+filename);
        updateOpenHistory(filename);
        
        redisplay();
        resetArea();
        this.setCursor(Cursor.getDefaultCursor());
    }//GEN-LAST:event_importSTLMenuItemActionPerformed
    
   
    
    private void helpMenuItemActionPerformed(java.awt.event.ActionEvent evt, String URL)//GEN-FIRST:event_helpMenuItemActionPerformed
    {//GEN-HEADEREND:event_helpMenuItemActionPerformed
        try
        {
            Desktop.getDesktop().browse(new URI("http://"+URL));
            
        }
        catch (Exception e)
        {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in helpMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_helpMenuItemActionPerformed
    
    public void shapeMorphMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_shapeMorphMenuItemActionPerformed
        String listfile = getFile(false, "Open Morph List File", "txt");
        if (listfile == null) {
            return;
        }
        try {
            ArrayList geometries = new ArrayList();
            ArrayList timePoints = new ArrayList();
            FileInputStream fis = new FileInputStream(listfile);
            double totalTime = 0;
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);

            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('\"');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\'); //treat slashes as part of filenames too
            st.wordChars('/', '/');
            st.parseNumbers();
            st.nextToken();

            File f = new File(listfile);
            String directory = f.getParent() + File.separatorChar;
            System.out.println("Directory:" + directory);
            boolean first = true;
            // The list alternates file name and time value, for example "a.obj 1.5 b.obj 2".
            while (st.ttype != StreamTokenizer.TT_EOF) {
                ObjectGeometry tempObj = objFactory.createInstance();

                String objfile = st.sval;
                // A non-word token where a file name is expected ends the method without building
                // or showing a morph.
                if (objfile == null) {
                    return;
                }
                objfile.substring(0, objfile.length() - 4);
                objfile = directory + objfile;
                int length = objfile.length();
                String texfile = getReadTextureFileName(objfile);
                tempObj.read(objfile, texfile);
                // The first geometry becomes objGeom and serves as the reference the later ones
                // are normalised to.
                if (first) {
                    objGeom = tempObj;
                    first = false;
                } else if (normaliseCheckboxMenuItem.getState()) {
                    tempObj.rigidBodyNormalise(objGeom);
                }
                TriangleArray ta = tempObj.getGeometry();
                geometries.add(ta);
                st.nextToken();
                // Reads the time after the file name. The times are also summed into totalTime for
                // the viewer.
                timePoints.add(st.nval);
                totalTime += st.nval;
                st.nextToken();
            }

            GeometryArray[] ga = new GeometryArray[geometries.size()];
            geometries.toArray(ga);

            // Java 3D Morph requires every geometry array to share vertex count and format, so all
            // listed meshes must match.
            morph = new Morph(ga);
            morph.setAppearance(objGeom.getAppearance());
            morph.setCapability(16);
            morph.setCapability(17);
            MorphViewer mv = new MorphViewer(this, canv, morph, timePoints, totalTime);
            mv.setVisible(true);
            display(morph);

        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error in show morph: " + ex, "Error in show morph", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        } catch (java.lang.InterruptedException ex2) {
            JOptionPane.showMessageDialog(this, "Error in show morph: " + ex2, "Error in show morph", JOptionPane.ERROR_MESSAGE);
            ex2.printStackTrace();
        }
    }//GEN-LAST:event_shapeMorphMenuItemActionPerformed

    /**
     * Redisplays only when a morph was actually being shown.
     */
    public void removeMorph() {
        if (morph != null) {
            morph = null;
            redisplay();
        }
    }
    
    private void transformMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_transformMenuItemActionPerformed
    {//GEN-HEADEREND:event_transformMenuItemActionPerformed
        
        //Choose SRC obj file
        String[] exts={"obj","avg"};
        String srcobjfile=getFile(false,"Object and average files",exts);
        if(srcobjfile==null) return;
    
        int length=srcobjfile.length();
        String srctexfile=getReadTextureFileName(srcobjfile);
        
        //Choose DST obj file
        String dstobjfile=getFile(false,"Object and average files",exts);
        // Cancelling either file chooser aborts before anything is read.
        if(dstobjfile==null) return;
        
        length=dstobjfile.length();
        String dsttexfile=getReadTextureFileName(dstobjfile);
                        
        // The prompt asks for 0 to 1. Text that is not a float throws in parseFloat, which the
        // catch below reports.
        TypeInDialog tid=new TypeInDialog(this,"Type in the amount of transform below (0 to 1):", "Transform amount");
        tid.setVisible(true);
        if(tid.hitOK())
        {
            try
            {
                float amount=Float.parseFloat(tid.getText());
                ObjectGeometry source=objFactory.createInstance();
                source.read(srcobjfile, srctexfile);
                ObjectGeometry target=objFactory.createInstance();
                target.read(dstobjfile, dsttexfile);
                // Reads source and target fresh for every transform and applies the change to the
                // current objGeom.
                objGeom.transform(source,target,amount,normaliseCheckboxMenuItem.getState());
                redisplay();
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this, ex,"Error in transformMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);  
            }
        }
        
     
    }//GEN-LAST:event_transformMenuItemActionPerformed

    private void superBatchTransformMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {

        String[] exts = {"csv"};
        String batchFile = getFile(false, "Super Batch Transform (CSV)", exts);

        if (batchFile == null)
        {
            return;
        }

        try
        {
            // The CSV is parsed into a Batch and handed whole to SuperBatchTransform.
            Batch batch = new Batch(new File(batchFile));
            SuperBatchTransform sbt = new SuperBatchTransform();
            sbt.autoGenerateImage(this, batch);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex, "Error in Super Batch Transform", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void rigidBodyMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_rigidBodyMenuItemActionPerformed
    {//GEN-HEADEREND:event_rigidBodyMenuItemActionPerformed
        
        try
        {

            //Choose source obj/average file
            String[] exts={"obj","avg"};
            String objfile=getFile(false,"Object and average files",exts);
            if(objfile==null) return;

            int length=objfile.length();
            String texfile=getReadTextureFileName(objfile);

            ObjectGeometry target=objFactory.createInstance();
            target.read(objfile, texfile);

            // The outcome goes to the status bar, not a dialog.
            boolean rigid=objGeom.rigidBodyNormalise(target);

            if(rigid)
            {
                setStatus("Rigid Body Normalise Successful.");
            }
            else
            {
                setStatusError("Rigid Body Normalise Failed.");
            }
            
            redisplay();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, ex,"Error in rigidBodyMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);  
        }
    }//GEN-LAST:event_rigidBodyMenuItemActionPerformed

    private void measureMirroredDistancesXMenuItemActionPerformed(boolean absolute) 
    {
        try 
        {
            String filename=getFile(true,"Comma-Separated Values","csv");
            if(filename==null) return;
            filename=checkExtension(filename,"csv");
            Writer writer = new FileWriter(filename);

            // Keeps an unmirrored copy, because t3d itself is mirrored in place and compared
            // against it.
            Template3D normal=new Template3D();
            normal.copy(t3d);

            t3d.mirrorPointXZero();
            // After mirroring across X=0, each left/right pair swaps coordinates so mirrored
            // points line up with their partners in normal.
            t3d.swapPairCoords();
                    
            Object[] options = {"Numbers", "Names",
                                "Cancel"};
            
            // YES_OPTION is the first button ("Numbers") and NO_OPTION the second ("Names").
            // Cancel or closing the dialog falls to default.
            int n = JOptionPane.showOptionDialog(this,
                    "<html>Choose Column Header type:<ul><li>Standard Numbers- 'point 5 x'</li><li>Custom Names - 'cLr x'</li></ul></html>",
                    "Choose Column Headers",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            
            switch(n)
            {
                case JOptionPane.YES_OPTION:
                    normal.writePointDistances(t3d,writer,absolute,false);
                    break;
                case JOptionPane.NO_OPTION:
                    normal.writePointDistances(t3d,writer,absolute,true);
                    break;
                // The CSV has already been created by the FileWriter, so cancelling leaves an
                // empty file behind.
                default:
                    writer.flush();
                    writer.close(); 
                    return;
            }
           
            writer.flush();
            writer.close(); 
            setStatus("Mirror X=0 Distance Measures Saved.");
            
            // Mirrors t3d across X=0 a second time after the distances are written.
            t3d.mirrorPointXZero();
            
        }
        catch (Exception e) 
        {
            setStatus("Mirror X=0 Distance Measures Failed.."+e);
            JOptionPane.showMessageDialog(this, e, "Error in measureMirroredDistancesXMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void measureMirroredDistancesBestFitMenuItemActionPerformed(boolean absolute) 
    {
        try 
        {
            String filename=getFile(true,"Comma-Separated Values","csv");
            if(filename==null) return;
            filename=checkExtension(filename,"csv");
            Writer writer = new FileWriter(filename);

            Template3D normal=new Template3D();
            normal.copy(t3d);

            t3d.mirrorPointXZero();
            t3d.swapPairCoords();
            
            // Fits the mirrored template onto the original before distances are taken. The
            // returned success flag is not checked here.
            objGeom.rigidBodyNormalise(t3d, normal);
            System.out.println("Rigid Body Normalise Complete");
            // Detached without a null check, so a template must already be displayed.
            tbg.detach();
            // The displayed template is rebuilt from normal, the unmirrored copy.
            tbg=normal.makeTemplate();
            objScale.addChild(tbg);
            
            Object[] options = {"Numbers", "Names",
                                "Cancel"};
            
            int n = JOptionPane.showOptionDialog(this,
                    "<html>Choose Column Header type:<ul><li>Standard Numbers- 'point 5 x'</li><li>Custom Names - 'cLr x'</li></ul></html>",
                    "Choose Column Headers",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            
            switch(n)
            {
                case JOptionPane.YES_OPTION:
                    normal.writePointDistances(t3d,writer,absolute,false);
                    break;
                case JOptionPane.NO_OPTION:
                    normal.writePointDistances(t3d,writer,absolute,true);
                    break;
                default:
                    writer.flush();
                    writer.close(); 
                    return;
            }
            
            
            writer.flush();
            writer.close(); 
            setStatus("Mirror (Best Fit) Distance Measures Saved.");
            
            t3d.mirrorPointXZero();
        }
        catch (Exception e) 
        {
            setStatus("Mirror (Best Fit) Distance Measures Failed.."+e);
            JOptionPane.showMessageDialog(this, e, "Error in measureMirroredDistancesBestFitMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void procrustDistancesMenuItemActionPerformed(boolean absolute) 
    {
         
        // Guards the null case only. Line 762 instead calls t3d.getCount(), which needs t3d to be
        // non-null.
        if(t3d == null)
        {
            System.out.println("You must load a 3d template first!");
            JOptionPane.showMessageDialog(this, "You must load a 3d template first!", "Error in procrustDistancesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
            return;
            
        }
        
        String file2=getFile(false,"3D templates","t3d");
        if(file2==null) return;
        
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        this.setCursor(hourglassCursor);
        
        Template3D t2=new Template3D();
        try 
        {
            t2.readTemplate(file2);
            
            // The distance file is only asked for and written when the alignment succeeds.
            boolean rigid=objGeom.rigidBodyNormalise(t3d, t2);
            if(rigid)
            {
            
                try 
                {
                    String filename=getFile(true,"Comma-Separated Values","csv");
                    if(filename==null)
                    {
                        // Restores the cursor here because this early return skips the reset at
                        // the end of the method.
                        this.setCursor(Cursor.getDefaultCursor());
                        return;
                    }
                    filename=checkExtension(filename,"csv");
                    Writer writer = new FileWriter(filename);

                    t3d.writePointDistances(t2,writer,absolute);
                    writer.flush();
                    writer.close(); 
                    setStatus("Procrust Distance Measures Saved.");
                    
                    // Detaches the old template branch before adding the new one so only one
                    // template is shown.
                    if(tbg!=null)tbg.detach();
                    tbg=t3d.makeTemplate();
                    objScale.addChild(tbg);
                }
                catch (Exception e) 
                {
                    // Failures while writing go only to the status line, with no dialog.
                    setStatus("Procrust Distance Measures Failed."+e);
                }
            }
            else{
                setStatusError("Rigid Body Normalise (Template) Failed.");
            }
            redisplay();
        }
        catch (Exception e) 
        {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e,"Error in procrustDistancesMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);
            
        }
        
        this.setCursor(Cursor.getDefaultCursor());
    }
    
    private void rigidBodyTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_rigidBodyTemplateMenuItemActionPerformed
    {//GEN-HEADEREND:event_rigidBodyTemplateMenuItemActionPerformed
         
        // Refuses to run on an empty template, since there would be no points to align.
        if(t3d.getCount() == 0)
        {
            System.out.println("You must load a 3d template first!");
            JOptionPane.showMessageDialog(this, "You must load a 3d template first!", "Error in rigidBodyTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
            return;
            
        }
        
        String file2=getFile(false,"3D templates","t3d");
        if(file2==null) return;
        
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        this.setCursor(hourglassCursor);
        
        Template3D t2=new Template3D();
        try 
        {
            t2.readTemplate(file2);
            
            boolean rigid=objGeom.rigidBodyNormalise(t3d, t2);
            
            if(rigid)
            {
                setStatus("Rigid Body Normalise Template Successful.");
            
                if(tbg!=null)tbg.detach();
                tbg=t3d.makeTemplate();
                objScale.addChild(tbg);

                // Turns template display on so the aligned template is visible at once.
                displayCheckbox.setState(true);
            }
            else
            {
                setStatusError("Rigid Body Normalise Template Failed.");
            }

            redisplay();
        }
        catch (Exception e) 
        {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e,"Error in rigidBodyTemplateMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);
            
        }
        
        this.setCursor(Cursor.getDefaultCursor());
    }//GEN-LAST:event_rigidBodyTemplateMenuItemActionPerformed
}
