package DalvoZo;

import Facemorph.DataBase.Batch;
import Facemorph.psychomorph.ClasspathInspector;
import Facemorph.psychomorph.PsychoMorphForm;

import DalvoZo.batch.Batchable3D;
import DalvoZo.batch.DefaultObjectGeometryFactory;
import DalvoZo.batch.ObjectGeometryFactory;
import DalvoZo.batch.Plugin3D;
import DalvoZo.batch.Plugin3DActionListener;
import DalvoZo.ui.EditTemplateToolBar;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.Viewer;
import com.sun.j3d.utils.universe.ViewingPlatform;
import java.awt.Component;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Locale;
import javax.media.j3d.VirtualUniverse;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.vecmath.Point3d;

public class DalvoZo2 extends javax.swing.JFrame implements java.awt.event.MouseListener,  java.awt.event.MouseMotionListener, DalvoZo.IDalvoZo {
    
    private InnerModel model;
    private ObjectGeometry objGeom;
    private Template3D t3d = null;
    private BranchGroup tbg = null;
    
    float[] plane = new float [] {0.0f,0.0f,1.0f,0.0f};
    
    /**
     * Used only when objGeom is first created; a factory radio item replaces it.
     */
    private ObjectGeometryFactory objFactory = new DefaultObjectGeometryFactory();
    
    // Loaded plugins, keyed by the name of the jar they came from
   HashMap<String, Plugin3D []> plugins = new HashMap<String, Plugin3D []>();
    // Loaded geometry factories, keyed by class name
   HashMap<String, ObjectGeometryFactory> factories = new HashMap<String, ObjectGeometryFactory>();
    
     /**
      * Loads the Batchable3D, Plugin3D and ObjectGeometryFactory classes found in a jar file.
      *
      * @param sf the jar file from which to load the classes.
      * @throws java.net.MalformedURLException
      */
    public void addPlugin(File sf) throws MalformedURLException {
        System.out.println("Attempting to load plugin :"+sf.getAbsolutePath());

        List<Class> classes = null;
        List<Class> pluginClasses = null;
        List<Class> factoryClasses = null;
        classes = ClasspathInspector.getMatchingClasses(Batchable3D.class, sf);
        pluginClasses = ClasspathInspector.getMatchingClasses(Plugin3D.class, sf);
        factoryClasses = ClasspathInspector.getMatchingClasses(ObjectGeometryFactory.class, sf);
        // An error is shown only when the jar yields none of the three kinds. Any single kind is
        // enough to continue.
        if ((classes == null || classes.isEmpty()) && (pluginClasses == null || pluginClasses.isEmpty()) && (factoryClasses == null || factoryClasses.isEmpty())) {
          JOptionPane.showMessageDialog(this, "No Batchable, Plugin or ObjectGeometryFactory"
                  + " classes found in " + sf, "No plugin classes found",
                  JOptionPane.ERROR_MESSAGE);
        } else {
            if(classes != null && classes.size() > 0){
                JMenu menu = new JMenu(sf.getName());
                // The component name is set to the jar file name because
                // removePluginMenuItemActionPerformed matches submenus by getName.
                menu.setName(sf.getName());
                pluginMenu.add(menu);
                Batchable3D plugin;
                for (Class jc : classes) {
                    try {
                        Object obj;
                        Constructor con = null;
                        try {
                            // A constructor taking this frame is preferred; the no-argument
                            // constructor is the fallback. Any other failure skips just this
                            // class.
                            con = jc.getConstructor(new Class[]{DalvoZo2.class});
                            obj = con.newInstance(new Object[]{this});
                        } catch (NoSuchMethodException e) {
                            obj = jc.newInstance();
                        }
                        if (obj instanceof Batchable3D) {
                            plugin = (Batchable3D) obj;
                            System.out.println("Batchable selected successfully. ");
                        } else {
                            JOptionPane.showMessageDialog(this, "Error " + jc + " is not an instance of Batchable", "Batch process error",
                                    JOptionPane.ERROR_MESSAGE);
                            continue;
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(this, "Error constructing " + jc + ", error " + e, "batchable constructor error",
                                JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                    JMenuItem pluginMenuItem = new JMenuItem(plugin.getName() );
                    pluginMenuItem.setText(plugin.getName());
                    // Each Batchable gets two items: the false flag runs it once, and the true
                    // flag runs it as a batch.
                    pluginMenuItem.addActionListener(new Plugin3DActionListener(jc, false, this));

                    menu.add(pluginMenuItem);
                    pluginMenuItem = new JMenuItem("Batch " + plugin.getName() );
                    pluginMenuItem.setText("Batch " + plugin.getName() );
                    pluginMenuItem.addActionListener(new Plugin3DActionListener(jc, true, this));
                    menu.add(pluginMenuItem);
                    // Separators go between classes and are left out only after the last class in
                    // the list.
                    if (jc != classes.get(classes.size() - 1)) {
                        menu.addSeparator();
                    }
                }
            }
            if(pluginClasses != null && pluginClasses.size() > 0){
                Plugin3D plugin;
                // The array keeps one slot per found class, so slots for classes that were skipped
                // stay null.
                Plugin3D [] pluginSet = new Plugin3D [pluginClasses.size()];
                int i=0;
                for (Class jc : pluginClasses) {
                    try {
                        Object obj;
                        Constructor con = null;
                        try {
                            con = jc.getConstructor(new Class[]{DalvoZo2.class});
                            obj = con.newInstance(new Object[]{this});
                        } catch (NoSuchMethodException e) {
                            obj = jc.newInstance();
                        }
                        if (obj instanceof Plugin3D) {
                            plugin = (Plugin3D) obj;
                            System.out.println("Batchable selected successfully. ");
                        } else {
                            JOptionPane.showMessageDialog(this, "Error " + jc + " is not an instance of Batchable", "Batch process error",
                                    JOptionPane.ERROR_MESSAGE);
                            continue;
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(this, "Error constructing " + jc + ", error " + e, "batchable constructor error",
                                JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                    // setup runs before the plugin is stored, so it is called even if a later
                    // class in the jar fails.
                    plugin.setup(this);
                    pluginSet[i++] = plugin;
                }
                // The entry is keyed by file name, so a second jar with the same name replaces the
                // earlier entry in the map.
                plugins.put(sf.getName(), pluginSet);
            }
            
            if(factoryClasses != null && factoryClasses.size() > 0){
                ObjectGeometryFactory factory;
                int i=0;
                for (Class jc : factoryClasses) {
                    try {
                        // Factories are built only through their no-argument constructor.
                        Object obj = jc.newInstance();
                        if (obj instanceof ObjectGeometryFactory) {
                            factory = (ObjectGeometryFactory) obj;
                            System.out.println("ObjectGeometryFactory selected successfully. ");
                        } else {
                            JOptionPane.showMessageDialog(this, "Error " + jc + " is not an instance of Batchable", "Batch process error",
                                    JOptionPane.ERROR_MESSAGE);
                            continue;
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(this, "Error constructing " + jc + ", error " + e, "batchable constructor error",
                                JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                    JRadioButtonMenuItem factoryMenuItem = new JRadioButtonMenuItem(factory.getClass().getName() );
                    factoryMenuItem.setText(factory.getClass().getName());
                    // The action command is the class name, which is also the key in factories.
                    // This lets the listener find the chosen factory.
                    factoryMenuItem.setActionCommand(factory.getClass().getName());
                    factoryMenuItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            String cmd = ae.getActionCommand();
                            objFactory = factories.get(cmd);
                        }
                    });
                    
                    factories.put(factory.getClass().getName(), factory);
                    // The button group makes factory choices exclusive, so only one radio item is
                    // selected.
                    factoryButtonGroup.add(factoryMenuItem);
                    factoryMenu.add(factoryMenuItem);
                }
            }
            
        }
     }
     
     public void removePlugin(String file) throws MalformedURLException {
         // Only the map entry is dropped here and cleanup is called on each plugin. Any menu item
         // the jar added stays in place. An unknown name returns quietly.
         Plugin3D [] pluginSet = plugins.remove(file);
         if(pluginSet == null || pluginSet.length == 0 ){
             return;
         }
         for(int i=0; i<pluginSet.length; i++){
             pluginSet[i].cleanup(this);
         }
     }

    public void addMenu(JMenu menu){
        menuBar.add(menu, 0f);
        // revalidate makes the bar lay out the added menu.
        menuBar.revalidate();
    }

    public void removeMenu(JMenu menu){
        menuBar.remove(menu);
        menuBar.revalidate();
        // repaint clears the area the removed menu used to occupy.
        menuBar.repaint();
    }

    private void addPluginMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
      File sf = null;
      try{
        JFileChooser jFileChooser = getFileChooser();
        PsychoMorphForm.setUpFileDialog(jFileChooser, "jar files", new String [] { "jar" });
        int ok = jFileChooser.showOpenDialog(this);
        sf = jFileChooser.getSelectedFile();
        // Both a cancelled dialog and a missing selection leave without loading anything.
        if(sf == null || ok != JFileChooser.APPROVE_OPTION){
            return;
        }
        addPlugin(sf);
      }catch(Throwable ex){
          JOptionPane.showMessageDialog(this, "Problem loading plugin " + sf +"\n"+ ex,
                  "Problem loading plugin",
                  JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace();
      }
    }

    private void removePluginMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        ArrayList<String> jars = new ArrayList<String>();
        // The first three components of pluginMenu are skipped; everything after them is taken to
        // be a per-jar submenu named by addPlugin.
        for(int i=3; i<pluginMenu.getMenuComponentCount(); i++){
            jars.add(pluginMenu.getMenuComponent(i).getName());
        }
        if(jars.size() == 0){
            JOptionPane.showMessageDialog(this, "No plugins to remove",
                    "No plugins to remove", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Object[] possibleValues = jars.toArray();
        String selectedValue = (String) JOptionPane.showInputDialog(this,
                             "Choose one to remove",
                             "Remove plugin",
                             JOptionPane.INFORMATION_MESSAGE, null,
                             possibleValues, possibleValues[0]);

        for(int i=3; i<pluginMenu.getMenuComponentCount(); i++){
            // A cancelled dialog gives null, which matches no name, so nothing is removed. Only
            // the submenu goes; removePlugin is not called here.
            if(pluginMenu.getMenuComponent(i).getName().equals(selectedValue) ){
                pluginMenu.remove(i);
                break;
            }
        }
    }

   public void batchProcess(Batchable3D batchable, String append, Component parent, JFileChooser jFileChooser1){
        // Only the batch text file is chosen here; on approval the file overload does the work.
        jFileChooser1 = PsychoMorphForm.setUpFileDialog(jFileChooser1, "Text files", new String [] { "txt" });
        int res = jFileChooser1.showOpenDialog(parent);
        if(res != JFileChooser.APPROVE_OPTION){
            return;
        }
        File f = jFileChooser1.getSelectedFile();
        batchProcess(batchable, append, parent, jFileChooser1, f);
    }

    public void batchProcess(Batchable3D batchable, String append, Component parent, JFileChooser jFileChooser1, File f){
        File outDir = null;
        String outDirStr = null;
        // If initialise returns false, the batch is abandoned before any dialog is shown.
        if(! batchable.initialise(this)){
            return;
        }
        // An output folder and suffix are asked for only when something will be written. Otherwise
        // outDirStr stays null and is never read.
        if(batchable.getWriteObjectGeometry() || batchable.getWriteTemplate3D()){
            JFileChooser chooser = new JFileChooser();
            chooser.setCurrentDirectory(jFileChooser1.getCurrentDirectory());
            chooser.setDialogTitle("Output directory");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if(chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION){
                return;
            }
            outDir = chooser.getSelectedFile();
            if (!outDir.exists()) {
                try {
                    // A failed mkdirs is turned into an IOException so it shares the logging and
                    // dialog path below.
                    if (!outDir.mkdirs()) {
                        throw new IOException("Could not create " + outDir);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(PsychoMorphForm.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(parent, "Error creating folder " + ex, "Error creating folder",
                            JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                    return;
                }
            }
            outDirStr = outDir.getPath() + File.separatorChar;
            // The dialog is prefilled with the caller's suffix; cancelling it abandons the whole
            // batch.
            append = JOptionPane.showInputDialog(parent, "Please enter a string to append", append);
            if(append == null){
                return;
            }
        }
            try {
            Batch batchFile = new Batch(f);
            Iterator<String> imageFileNames = batchFile.getImageFileIterator();
            Iterator<String> templateFileNames = batchFile.getTemplateFileIterator();
            String imgFile, temFile, imgPath, temPath;

            while (imageFileNames.hasNext()) {
                imgFile = imageFileNames.next().trim();
                // Quotes are stripped only when both ends carry one; a single stray quote is kept
                // as part of the name.
                if(imgFile.startsWith("\"") && imgFile.endsWith("\"")){
                    imgFile = imgFile.substring(1, imgFile.length() - 1);
                }
                // Entries are resolved against the batch file's own folder, not the working
                // directory.
                imgPath = f.getParent() + File.separatorChar + imgFile;
                temPath = "";
                temFile = "";

                // Images and templates are paired by position. Once the template list runs out,
                // later images get an empty template path and no template is read for them.
                if(templateFileNames.hasNext()){
                    temFile = templateFileNames.next().trim();
                    if(temFile.startsWith("\"") && temFile.endsWith("\"")){
                        temFile = temFile.substring(1, temFile.length() - 1);
                    }
                    temPath = f.getParent() + File.separatorChar + temFile;
                }
                File file = new File(imgPath);
                if (file.exists()) {
                    // The geometry is created once, with whichever factory is selected at that
                    // moment, and reused for every later row. Choosing another factory afterwards
                    // does not change its type.
                    if(objGeom == null){
                        objGeom = objFactory.createInstance();
                    }
                    objGeom.read(imgPath);
                    redisplay();
                    if(batchable.getReadTemplate3D() && ! temPath.equals("")){
                        try {
                            t3d = new Template3D();

                            // The previous template graph is detached before a new one is built,
                            // so only one template is shown. detach needs ALLOW_DETACH on that
                            // BranchGroup.
                            if (tbg != null) {
                                tbg.detach();
                            }
                            tbg = t3d.makeTemplate(temPath);
                            redisplayTemplate3D();
                            setStatus("Template Opened: " + file);
                        } catch (Exception e) {
                            System.out.println(e);
                            JOptionPane.showMessageDialog(this, e, "Error in batchProcess", JOptionPane.ERROR_MESSAGE);
                            // A template that fails to load skips this image; the batch goes on
                            // with the next row.
                            continue;
                        }
                    }
                    // When process returns false, the row is skipped and nothing is written for
                    // it.
                    if(! batchable.process(objGeom, t3d, false)){
                        continue;
                    }
                    redisplay();
                    if (tbg != null) {
                            tbg.detach();
                        }
                    // The template graph is rebuilt from the processed Template3D so the display
                    // shows the result of process.
                    tbg = t3d.makeTemplate();
                        redisplayTemplate3D();
                        int dot = imgFile.lastIndexOf(".");
                        if(batchable.getWriteObjectGeometry()){
                            // The suffix goes in before the last dot of the image name, so
                            // "face.obj" with append "_c" becomes outDir/face_c.obj; the image's
                            // relative path is kept under the output directory.
                            String outImgFile = outDirStr + imgFile.substring(0, dot) + append + imgFile.substring(dot, imgFile.length());
                            objGeom.write(outImgFile, ObjectGeometry.getImgFile(outImgFile));
                        }
                        if(batchable.getWriteTemplate3D()){
                            String outTemFile = outDirStr;
                            // With no template column, the name is the image base name plus the
                            // suffix. Otherwise the template's own relative name is used, and the
                            // suffix is not added.
                            if(temFile.equals("")){
                                outTemFile = outTemFile.concat(imgFile.substring(0, dot) + append + ".t3d");
                            }else{
                                outTemFile = outTemFile.concat(temFile);
                            }
                            // The template extension is always replaced, so "sub/a.tem" is written
                            // as outDir/sub/a.t3d.
                            dot = outTemFile.lastIndexOf(".");
                            outTemFile = outTemFile.substring(0, dot) + ".t3d";
                            File parentF = new File(outTemFile);
                            parentF = parentF.getParentFile();
                            // mkdir creates only the last missing folder level.
                            if(! parentF.exists()){
                                parentF.mkdir();
                            }
                            t3d.saveTemplate(outTemFile);
                        }

                    }else{
                        int res = JOptionPane.showConfirmDialog(parent, "Error reading image "+imgFile,
                                "Error in batch process", JOptionPane.OK_CANCEL_OPTION);
                        // OK_OPTION and YES_OPTION share the same value, so OK carries on with the
                        // next image and Cancel or closing the dialog ends the loop.
                        if(res != JOptionPane.YES_OPTION){
                            break;
                        }
                    }
                }
            // finish still runs after the loop is ended by the user, but not when an exception
            // escapes the loop.
            batchable.finish();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent, "Error batch processing " + e, "Error batch processing", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }
    
    
    /**
     * Representation of the 3D viewer (canvas).
     */
    class InnerView{
        
        Canvas3D canvas;
        Viewer viewer;
        ViewingPlatform viewingPlatform;
        InnerModel model;
        OrbitBehavior orbit;
        double xRotFactor = 1f;
        double yRotFactor = 1f;
        
        public InnerView(){
            canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
            viewer = new Viewer(canvas);
            // The platform gets two TransformGroups above its ViewPlatform.
            viewingPlatform = new ViewingPlatform(2);
            addOrbitBehaviour(canvas, viewingPlatform);
            viewer.setViewingPlatform(viewingPlatform);
            // Moves the view back along +Z so the region around the origin is in view.
            viewingPlatform.setNominalViewingTransform();
        }
        
        public Canvas3D getCanvas3D(){
            return canvas;
        }
        
        public ViewingPlatform getViewingPlatform(){
            return viewingPlatform;
        }
        
        public void setModel(InnerModel model){
            this.model = model;
            model.addViewingPlatform(viewingPlatform);
        }
        
        private void addOrbitBehaviour(Canvas3D canvas, ViewingPlatform viewingPlatform) {
            
            BoundingSphere bounds =
           new BoundingSphere(new Point3d(0.0,0.0,0.0), 100.0);
        
            orbit = new OrbitBehavior(canvas, 112);
            // Translation speed is cut to one tenth of the default.
            orbit.setTransFactors(orbit.getTransXFactor() * 0.1,
						   orbit.getTransYFactor() * 0.1);
            orbit.setSchedulingBounds(bounds);
            viewingPlatform.setViewPlatformBehavior(orbit);
        }
        
        public OrbitBehavior getOrbitBehavior(){
            return orbit;
        }

        /**
         * Allow/disallow rotation in specific directions.
         *
         * @param fixX
         * @param fixY
         */
        public void restrictRotation(boolean fixX, boolean fixY){
            // The flags work as enables. true keeps the axis's rotation factor and false sets it
            // to 0, which stops rotation about that axis.
            double xFactor = (fixX) ? xRotFactor : 0;
            double yFactor = (fixY) ? yRotFactor : 0;
            orbit.setRotFactors(xFactor, yFactor);
        }
    }
    
    class InnerModel {
        VirtualUniverse universe;
        Locale locale;
        BranchGroup scene;
        
        public InnerModel(){
            universe = new VirtualUniverse();
            locale = new Locale(universe);
        }
        
        public void setScene(BranchGroup scene){
            // The old scene is removed before the new one is added, so the locale holds one scene
            // at a time. Removing a live graph needs ALLOW_DETACH on its root.
            if(this.scene != null)
                locale.removeBranchGraph(this.scene);
            this.scene = scene;
            locale.addBranchGraph(this.scene);
        }
        
        public void addViewingPlatform(ViewingPlatform viewingPlatform){
            // ViewingPlatform is a BranchGroup, so it is attached as its own branch graph beside
            // the scene.
            locale.addBranchGraph(viewingPlatform );
        }

        public Locale getLocale() {
            return locale;
        }

        public VirtualUniverse getUniverse() {
            return universe;
        }
        
        public void remove(ViewingPlatform viewingPlatform){
            locale.removeBranchGraph(viewingPlatform);
        }
        
    }
    private javax.swing.ButtonGroup factoryButtonGroup = new ButtonGroup();
    
    @Override
    public void cropMeshToRect(Point2D.Float rectStart, Point2D.Float rectEnd) {
        // The four corners go round the rectangle in order, so the mask is the same whichever way
        // the drag went. Coordinates are truncated to int, and objGeom must already be loaded.
        Polygon mask = new Polygon();
        mask.addPoint((int)rectStart.x, (int)rectStart.y);
        mask.addPoint((int)rectStart.x, (int)rectEnd.y);
        mask.addPoint((int)rectEnd.x, (int)rectEnd.y);
        mask.addPoint((int)rectEnd.x, (int)rectStart.y);
        objGeom.trimToMask(mask);
        redisplay();
    }

    public float[] getPlane() {
        // The field array itself is returned, so changes a caller makes to it change this frame's
        // plane.
        return plane;
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenuItem remapMeanValueMenuItem;
    private javax.swing.JMenuItem batchRemapMeanValueMenuItem;
    private javax.swing.JMenuItem saveMenuItem;
    private javax.swing.JMenuItem launchDelineatorMenuItem;
    private javax.swing.JMenuItem rotateLeftTextureMenuItem;
    private javax.swing.JMenuItem rotateRightTextureMenuItem;
    private javax.swing.JMenuItem rotateWholeTextureMenuItem;
    private javax.swing.JMenuItem swapTextureMenuItem;
    private javax.swing.JMenuItem blackAndWhiteRotateMenuItem;
    private javax.swing.JMenuItem matchToBaseMenuItem;
    private javax.swing.JMenuItem addToAverageMenuItem;
    private javax.swing.JMenuItem settingsMenuItem;
    private javax.swing.JMenuItem launchPreviewMenuItem;
    private javax.swing.JMenuItem openLast1MenuItem;
    private javax.swing.JMenuItem openLast2MenuItem;
    private javax.swing.JMenuItem openLast3MenuItem;
    private javax.swing.JMenuItem captureScreenshotMenuItem;
    private javax.swing.JMenuItem createRandomMenuItem;
    private javax.swing.JMenuItem loadPointPairsMenuItem;
    private javax.swing.JMenuItem savePointPairsMenuItem;
    private javax.swing.JMenuItem mirrorXTemplateMenuItem;
    private javax.swing.JMenuItem symmetriseMenuItem;
    private javax.swing.JMenuItem mirrorXMeshMenuItem;
    private javax.swing.JMenuItem measureMirroredADistancesXMenuItem;
    private javax.swing.JMenuItem measureMirroredXYZDistancesXMenuItem;
    private javax.swing.JMenuItem measureMirroredADistancesBestFitMenuItem;
    private javax.swing.JMenuItem  measureMirroredXYZDistancesBestFitMenuItem;
    
    private javax.swing.JRadioButtonMenuItem movePlaneRadioButton;
    private javax.swing.JRadioButtonMenuItem selectAreaRadioButton;
    private javax.swing.JRadioButtonMenuItem addAreaRadioButton;
    private javax.swing.JRadioButtonMenuItem deleteAreaRadioButton;
    private javax.swing.JMenuItem clearAreaMenuItem;
    private javax.swing.JCheckBoxMenuItem displayPlaneCheckbox;
    private javax.swing.JCheckBoxMenuItem displayTextureCheckbox;
    private javax.swing.JCheckBoxMenuItem displayShadedCheckbox;
    private javax.swing.JCheckBoxMenuItem displayWireframeCheckbox;
    private javax.swing.JCheckBoxMenuItem remapSquareCheckboxMenuItem;
    
    private javax.swing.JMenuItem newPlaneMenuItem;
    private javax.swing.JMenuItem setPlaneMenuItem;
    private javax.swing.JMenuItem symPlaneMenuItem;
    private javax.swing.JMenuItem volumePMethodMenuItem;
    private javax.swing.JMenuItem superImpositionMenuItem;
    private java.awt.Container toolbarPanel;
    private javax.swing.JToolBar mainToolBar;
    private javax.swing.JToggleButton displayTemplateButton;
    private javax.swing.JToolBar templateToolBar;
    private javax.swing.JToolBar displayToolBar;
    private javax.swing.JToggleButton displayNamesButton;
    private javax.swing.JToggleButton displayAnglesButton;
    private javax.swing.JToggleButton displayEdgesButton;
    private javax.swing.JToggleButton displayTransparentButton;
    private javax.swing.JToggleButton displayAxisButton;
    private EditTemplateToolBar editTemplateToolBar;
    private javax.swing.JToggleButton selectPointButton;
    private javax.swing.JToggleButton addPointButton;
    private javax.swing.JToggleButton addAngleButton;
    private javax.swing.JToggleButton addEdgeButton;
    private javax.swing.JToggleButton movePointButton;
    private javax.swing.JToggleButton deletePointButton;
    private javax.swing.JToggleButton addPointSameXButton;
    private javax.swing.JToggleButton addPointSameYButton;
    private javax.swing.JToggleButton addMidPointButton;
    private javax.swing.JToggleButton pairPointsButton;
    private javax.swing.JToggleButton pairAllPointsButton;
    private javax.swing.JToggleButton namePointButton;
    private javax.swing.ButtonGroup mouseFunctionGroup;
    private javax.swing.JButton displayReset;
    private javax.swing.JCheckBox xRotateEnable;
    private javax.swing.JCheckBox yRotateEnable;
    private javax.swing.JPanel panel1;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JLabel status;
    private javax.swing.JPanel sidePanel;
    private javax.swing.JMenuItem removeHairMenuItem;
    
    private javax.swing.JMenuItem averageTemplatesMenuItem;
    private javax.swing.JMenuItem pcaTemplatesMenuItem;
    private javax.swing.JMenu pluginMenu;
    private javax.swing.JMenuItem addPluginMenuItem;
    private javax.swing.JMenuItem removePluginMenuItem;
    private javax.swing.JMenu factoryMenu;
}
