package DalvoZo;
import Facemorph.Filter;
import DalvoZo.batch.DefaultObjectGeometryFactory;
import DalvoZo.batch.ObjectGeometryFactory;
import DalvoZo.ui.ViewSetup;
import DalvoZo.ui.WindowUtilities;
import DalvoZo.util.ColourScale;
import DalvoZo.util.TriangleSelectionJ3D;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Scanner;
import java.util.Stack;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Locale;
import javax.media.j3d.Morph;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VirtualUniverse;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import DalvoZo.batch.Batchable3D;
import DalvoZo.batch.Plugin3D;
import DalvoZo.batch.Plugin3DActionListener;
import DalvoZo.capture.JMFInitializer;
import DalvoZo.capture.Preview2;
import DalvoZo.capture.ScreenShot;
import DalvoZo.mdl.multiScaleEdgeMDLFile;
import DalvoZo.ui.EditTemplateToolBar;
import DalvoZo.ui.ExampleFileFilter;
import DalvoZo.ui.ExitListener;
import DalvoZo.ui.PlaneDialog;
import DalvoZo.ui.SettingsDialog;
import DalvoZo.ui.TypeInDialog;
import Facemorph.DataBase.Batch;
import Facemorph.FloatImage;
import Facemorph.Mask;
import Facemorph.PCA;
import Facemorph.PCI;
import Facemorph.Template;
import Facemorph.psychomorph.ClasspathInspector;
import Facemorph.psychomorph.PsychoMorphForm;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.picking.PickIntersection;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.Viewer;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.media.j3d.Appearance;
import javax.media.j3d.Billboard;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.PickSegment;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Texture;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import no.uib.cipr.matrix.sparse.IterativeSolverNotConvergedException;

public class DalvoZo2 extends JFrame implements MouseListener,
    MouseMotionListener, IDalvoZo {

  private JCheckBoxMenuItem sidePanelCheckboxMenuItem;
  private JPanel sidePanel;

  private static final long serialVersionUID = 103999399584050207L;

  /** URL of help file */
  private static final String HELP = "docs.example/DalvoZo/help/index.htm";

  /** URL of external wiki */
  private static final String WIKI = "wiki.example:8080/test/wiki/DalvoZo";

  /** URL of external bugs tracker */
  private static final String BUGS = "tracker.example:8080/newticket";

  /** Application title */
  private static final String TITLE = "Morph Analyser";

  /** Application Version */
  private static final String VERSION = "2.4";

  private BranchGroup objRoot;

  // Model, View classes
  private InnerView view1;
  private InnerView view2;
  private InnerView view3;
  private InnerModel model;

  // Extra J3D stuff
  private BranchGroup captured;
  private PickCanvas templatePickCanvas;
  private PickCanvas pc2;
  private Canvas3D canv;
  private Background bgNode;
  private boolean bgImage;

  private float transp = 0.2f;
  private float sphereSize = 1.0f;
  private double prevZ = 0.0;
  private int lastX = 0;
  private int lastY = 0;
  private Transform3D modelToView = new Transform3D();
  private int index;
  private int start = -1;
  private int end = -1;
  private int middle = -1;
  private Delineator del;
  private ObjectGeometry objGeom;
  private Template3D t3d = null;
  private Stack<Template3D> undoTemplateStack = new Stack<Template3D>();

  private BoundingSphereOctTree bTree;

  private TriangleSelectionJ3D selection;
  private BranchGroup areabg = null;
  private BranchGroup tbg = null;
  private BranchGroup tnbg = null;
  private BranchGroup shapeRoot = null;
  private BranchGroup secondShapeRoot = null;
  private BranchGroup axisRoot = null;
  private BranchGroup pbg = null;
  private BranchGroup paths = null;
  private BranchGroup angles = null;
  private Shape3D shape = null;

  private TransformGroup objScale;
  private TransformGroup viewingPlatform1TGroup;
  private TransformGroup viewingPlatform1TGroup2;

  // tran3d holds the current transform matrix for the object
  private Transform3D tran3d = new Transform3D();

  private String currentDirectory = null;

  public static final int INDIVIDUAL = 0;
  public static final int AVERAGE = 1;
  public static final int CURVATURE = 2;

  float plane[] = { 0.0f, 0.0f, 1.0f, 0.0f };
  float light1Theta = 0.0f;
  float light1Phi = (float) Math.PI;
  float light2Theta = 0.0f;
  float light2Phi = 0.0f;
  DirectionalLight light1;
  DirectionalLight light2;
  AmbientLight ambientLight;

  Morph morph = null;
  double[] weights;
  private ObjectGeometryFactory objFactory = new DefaultObjectGeometryFactory();
  RotationDialog rDialog = null;

  ColourScale averageKey;
  ColourScale individualKey;

  Properties properties = new Properties();

  // UI VARIBLES
  private Object noTextureRadioButtonMenuItem;
  private Object averageTextureCheckBoxMenuItem;
  private Object averageMRFMenuItem;

  private Object noNormalisationRadioButton;
  private Object eyeNormalisationRadioButton;
  private Object threePointNormalisationRadioButton;
  private Object fullNormalisationRadioButton;
  private Object multiscaleWarpRadioButton;
  private Object linearWarpRadioButton;
  private Object tpsWarpRadioButton;

  private Object buildShapePCAMenuItem;
  private Object batchShapeAnalyseMenuItem;
  private Object batchShapeReconstructMenuItem;
  
  // Filters
  Filter H1;
  Filter H2;
  Filter L1;
  Filter L2;
  Filter G;
  Filter K1;
  Filter K2;
  Filter[] filters;
  private int bm;
  public static final int WARP_MFFD = 0;
  public static final int WARP_TPS = 1;

    /**
     * Maps a factory's fully qualified class name to the instance used when that factory is chosen
     * in the Factories menu. Keys must match the menu items' action commands.
     */
    HashMap<String,ObjectGeometryFactory> factories = new HashMap<String,ObjectGeometryFactory>();
	
    
    /**
     * Only has an effect when normaliseCheckboxMenuItem is also selected.
     */
    private JCheckBoxMenuItem iterateAverageCheckboxMenuItem;
    private JCheckBoxMenuItem warpSplitCheckboxMenuItem;

    private JMenuItem batchWarp3DMenuItem;
    private JMenuItem autoWarp3DMenuItem;
    private javax.swing.JMenuItem smoothMenuItem;
    private JMenuItem buildCAMMenuItem;

    private javax.swing.JMenuItem warp3DTPSTemplateMenuItem;

    // Menu definitions
    private JMenuItem removePolygonsMenuItem;
    private javax.swing.JMenuItem volumeSMethodMenuItem;
    private javax.swing.JMenuItem batchVolumeMenuItem;
    private javax.swing.JMenuItem batchVolumeSMenuItem;
    private javax.swing.JMenuItem saveAreaMenuItem;
    private javax.swing.JMenuItem loadAreaMenuItem;

  // Menu Items
  private JCheckBoxMenuItem normaliseCheckboxMenuItem;
    private javax.swing.JMenuItem viewSetupMenuItem;
    private javax.swing.JCheckBoxMenuItem tsbAutoRemapCheckbox;
  
    //Display menu items
    private JCheckBoxMenuItem displayAnglesCheckbox;    
    private javax.swing.JCheckBoxMenuItem invertMaskCheckboxMenuItem;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenu editMenu;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenu statisticsMenu;
    private javax.swing.JMenu templateMenu;
    private javax.swing.JMenu symmetryMenu;
    private javax.swing.JMenu volumeMenu;
    private javax.swing.JMenu viewMenu;
    private javax.swing.JMenu hiddenMenu;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JCheckBoxMenuItem displayCheckbox;
    private javax.swing.JMenuItem openMenuItem;
    private javax.swing.JCheckBoxMenuItem displayEdgesCheckbox;
    private javax.swing.JCheckBoxMenuItem displayAxisCheckbox;
    private javax.swing.JMenuItem trimToMaskMenuItem;
    private javax.swing.JMenuItem trimToPlaneMenuItem;
    private javax.swing.JCheckBoxMenuItem displayNamesCheckbox;
     
    //Edit template menu items
    private JRadioButtonMenuItem addPointRadioButton;
    private javax.swing.JRadioButtonMenuItem movePointRadioButton;
    private javax.swing.JRadioButtonMenuItem deletePointRadioButton;
    private javax.swing.JRadioButtonMenuItem addEdgeRadioButton;
    private javax.swing.JRadioButtonMenuItem addAngleRadioButton;
    private javax.swing.JRadioButtonMenuItem namePointRadioButton;
    private javax.swing.JRadioButtonMenuItem selectPointRadioButton;
    private javax.swing.JRadioButtonMenuItem pairPointsRadioButton;
    private javax.swing.JRadioButtonMenuItem pairAllPointsRadioButton;
    private javax.swing.JCheckBoxMenuItem displayTransparentCheckbox;
    
    private javax.swing.JMenuItem importTFMMenuItem;
    private javax.swing.JMenuItem displayCurvatureMenuItem;
    private javax.swing.JMenuItem compareIndividualMenuItem;
    private javax.swing.JMenuItem saveAverageMenuItem;
    private javax.swing.JMenuItem compareAveragesMenuItem;

    private javax.swing.JMenuItem loadIndividualKeyMenuItem;
    private javax.swing.JMenuItem loadAverageKeyMenuItem;
    private javax.swing.JRadioButtonMenuItem addMidPointRadioButton;
    private javax.swing.JRadioButtonMenuItem addPointSameXRadioButton;
    private javax.swing.JRadioButtonMenuItem addPointSameYRadioButton;
    private javax.swing.JMenuItem rigidBodyMenuItem;
    private javax.swing.JMenuItem rigidBodyTemplateMenuItem;

    private javax.swing.JMenuItem procrustAbsoluteDistancesMenuItem;
    private javax.swing.JMenuItem procrustXYZDistancesMenuItem;

    private javax.swing.JMenuItem transformMenuItem;
    private javax.swing.JMenuItem sbtransformMenuItem;
    private javax.swing.JMenuItem shapeMorphMenuItem;
    private javax.swing.JMenuItem helpMenuItem;
    private javax.swing.JMenuItem importPLYMenuItem;
    private javax.swing.JMenuItem batchImportPLYMenuItem;
    private javax.swing.JMenuItem importTSBMenuItem;
    private javax.swing.JMenuItem importSTLMenuItem;

    private javax.swing.JMenuItem averageListMenuItem;
    private javax.swing.JMenuItem autoAlignListMenuItem;
    private javax.swing.JMenuItem displayNMenuItem;
    private javax.swing.JMenuItem exitMenuItem;
    private javax.swing.JMenuItem importWRLMenuItem;
    private javax.swing.JMenuItem warp3DMenuItem;
    private javax.swing.JMenuItem warpReferenceMenuItem;
    private javax.swing.JMenuItem decimateMeshMenuItem;
    private javax.swing.JMenuItem saveTemplateMenuItem;
    private javax.swing.JMenuItem shapePCAMenuItem;

    private javax.swing.JMenuItem deleteAllMenuItem;
    private javax.swing.JMenuItem recalculateNormalsMenuItem;
    private javax.swing.JMenuItem shapePCAFilesMenuItem;
    private javax.swing.JMenuItem shapePCATemplatesMenuItem;
    private javax.swing.JMenuItem loadTemplateMenuItem;
    private javax.swing.JMenuItem undoTemplateMenuItem;
    private javax.swing.JMenuItem batchMeasureMenuItem;
    private EditTemplateToolBar editTemplateToolBar;
    private JToggleButton pairAllPointsButton;
    private JCheckBoxMenuItem displayShadedCheckbox;
    private JToggleButton displayTransparentButton;
    private JCheckBoxMenuItem displayPlaneCheckbox;
    private JCheckBoxMenuItem displayTextureCheckbox;
    private JCheckBoxMenuItem displayWireframeCheckbox;
    private JToggleButton displayTemplateButton;
    private JToolBar displayToolBar;
    private JToggleButton displayNamesButton;
    private JToggleButton displayAnglesButton;
    private JToggleButton displayEdgesButton;
    private JToggleButton displayAxisButton;
    private JPanel panel1;
	private JCheckBoxMenuItem remapSquareCheckboxMenuItem;
  private JMenuItem superImpositionMenuItem;
  private JLabel status;
    private JMenuItem orientate3PointMenuItem;
    private JMenuItem saveMenuItem;
    private JMenuItem launchDelineatorMenuItem;
    private JMenuItem addToAverageMenuItem;
    private JMenuItem launchPreviewMenuItem;
    private JMenuItem openLast1MenuItem;
    private JMenuItem openLast2MenuItem;
    private JMenuItem openLast3MenuItem;
    private JToolBar mainToolBar;
    private JMenuItem moveToFaceMenuItem;
    private JMenuItem copyTemplateMenuItem;
    private JMenuItem measureFaceMenuItem;
    private JMenuItem measureFaceToFileMenuItem;
    private JMenuItem setSphereSizeMenuItem;
    private JMenuItem createFrom2DMenuItem;
    private JMenuItem batchCreateFrom2DMenuItem;
    

    //Toolbars
     private JToolBar templateToolBar;
     private JToggleButton selectPointButton;
     private JToggleButton addPointButton;
     private JToggleButton addAngleButton;
     private JToggleButton addEdgeButton;
     private JToggleButton movePointButton;
     private JToggleButton deletePointButton;
     private JToggleButton addPointSameXButton;
     private JToggleButton addPointSameYButton;
     private JToggleButton addMidPointButton;
     private JToggleButton pairPointsButton;
     private JToggleButton namePointButton;
    private JRadioButtonMenuItem movePlaneRadioButton;
    private JRadioButtonMenuItem selectAreaRadioButton;
    private JRadioButtonMenuItem addAreaRadioButton;
    
    // Loaded plugins, keyed by the name of the jar they came from
   HashMap<String, Plugin3D []> plugins = new HashMap<String, Plugin3D []>();
    private JMenuItem warp3DTemplateMenuItem;
    private JMenuItem remapLinearMenuItem;
    private JMenuItem loadNamesMenuItem;
    private JMenuItem saveNamesMenuItem;
    private JMenuItem orientate3PointAltMenuItem;
    private JMenuItem orientateDialogMenuItem;
    private JMenuItem setFontSizeMenuItem;
    private JMenuItem create2DMenuItem;
    private JMenuItem batchCreate2DMenuItem;
    private JMenuItem convertToObjMenuItem;
    private JMenuItem pcaAnalyseShapeMenuItem;
    private JMenuItem pcaReconstructMenuItem;
    private JMenuItem remapCylinderMenuItem;
    private javax.swing.ButtonGroup factoryButtonGroup = new ButtonGroup();
    private javax.swing.JMenuItem remapMeanValueMenuItem;
    private javax.swing.JMenuItem batchRemapMeanValueMenuItem;
    private javax.swing.JMenuItem rotateLeftTextureMenuItem;
    private javax.swing.JMenuItem rotateRightTextureMenuItem;
    private javax.swing.JMenuItem rotateWholeTextureMenuItem;
    private javax.swing.JMenuItem swapTextureMenuItem;
    private javax.swing.JMenuItem blackAndWhiteRotateMenuItem;
    private javax.swing.JMenuItem matchToBaseMenuItem;
    private javax.swing.JMenuItem settingsMenuItem;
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
    private javax.swing.JRadioButtonMenuItem deleteAreaRadioButton;
    private javax.swing.JMenuItem clearAreaMenuItem;
    
    private javax.swing.JMenuItem newPlaneMenuItem;
    private javax.swing.JMenuItem setPlaneMenuItem;
    private javax.swing.JMenuItem symPlaneMenuItem;
    private javax.swing.JMenuItem volumePMethodMenuItem;
    private java.awt.Container toolbarPanel;
    private javax.swing.ButtonGroup mouseFunctionGroup;
    private javax.swing.JButton displayReset;
    private javax.swing.JCheckBox xRotateEnable;
    private javax.swing.JCheckBox yRotateEnable;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JMenuItem removeHairMenuItem;
    
    private javax.swing.JMenuItem averageTemplatesMenuItem;
    private javax.swing.JMenuItem pcaTemplatesMenuItem;
    private javax.swing.JMenu pluginMenu;
    private javax.swing.JMenuItem addPluginMenuItem;
    private javax.swing.JMenuItem removePluginMenuItem;
    private javax.swing.JMenu factoryMenu;

  /**
   * Setup order matters: the look and feel is set before initComponents builds the menus, and
   * readConfig runs last because it selects menu items that initComponents creates.
   */
  public DalvoZo2(BufferedImage background) {
    super(TITLE + " " + VERSION);
    WindowUtilities.setOfficeLookAndFeel();
    initComponents();

    del = new Delineator(null, null, null);
    del.setDalvoZo(this);
    t3d = new Template3D();

    model = new InnerModel();
    view1 = new InnerView();

    // The view position is read before any scene is attached, so the orbit's home is the view's
    // starting pose, not one changed by user input.
    Transform3D home = new Transform3D();
    view1.getViewingPlatform().getViewPlatformTransform().getTransform(home);
    // Use the initial view position as the orbit home
    view1.orbit.setHomeTransform(home);

    // The content branch is built before the model gets it, and setScene is only called once view1
    // already shares this model.
    BranchGroup contentBranch = createSceneGraph(background);
    view1.setModel(model);
    model.setScene(contentBranch);

    // Grab the canvas

    canv = view1.getCanvas3D();
    canv.setSize(800, 800);
    canv.addMouseListener(this);
    canv.addMouseMotionListener(this);

    // Arrow keys move the first light, shift + arrow keys the second
    canv.addKeyListener(new KeyAdapter() {
      // Each press moves a light by 0.01 rad. Keys other than the four arrows return early, so the
      // light direction is only reset when an angle has changed.
      public void keyPressed(KeyEvent e) {
        if (e.isShiftDown()) {
          if (e.getKeyCode() == KeyEvent.VK_UP)
            light2Phi += 0.01;
          else if (e.getKeyCode() == KeyEvent.VK_DOWN)
            light2Phi -= 0.01;
          else if (e.getKeyCode() == KeyEvent.VK_LEFT)
            light2Theta += 0.01;
          else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
            light2Theta -= 0.01;
          else
            return;
          // Unit vector (sin t, cos t sin p, cos t cos p). With light2's starting angles t = 0 and
          // p = 0 this gives (0, 0, 1).
          Vector3f light2Direction = new Vector3f((float) Math.sin(light2Theta), (float) (Math.cos(light2Theta) * Math
              .sin(light2Phi)), (float) (Math.cos(light2Theta) * Math.cos(light2Phi)));
          light2.setDirection(light2Direction);
        } else {
          if (e.getKeyCode() == KeyEvent.VK_UP)
            light1Phi += 0.01;
          else if (e.getKeyCode() == KeyEvent.VK_DOWN)
            light1Phi -= 0.01;
          else if (e.getKeyCode() == KeyEvent.VK_LEFT)
            light1Theta += 0.01;
          else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
            light1Theta -= 0.01;
          else
            return;
          // Same formula as light2. The starting light1Phi of pi gives about (0, 0, -1), so the
          // two lights start facing opposite ways along z.
          Vector3f light1Direction = new Vector3f((float) Math.sin(light1Theta), (float) (Math.cos(light1Theta) * Math
              .sin(light1Phi)), (float) (Math.cos(light1Theta) * Math.cos(light1Phi)));
          light1.setDirection(light1Direction);

        }
      }
    });

    // And place into this object's JFrame
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add("Center", canv);
    mainPanel.setBorder(BorderFactory.createEtchedBorder());

    this.add(mainPanel, BorderLayout.CENTER);
    this.pack();

    System.gc();
    try {
      individualKey = new ColourScale(getClass().getClassLoader().getResource(
          "DalvoZo/resources/key-compare-individual.txt"));
      averageKey = new ColourScale(getClass().getClassLoader().getResource(
          "DalvoZo/resources/key-compare-average.txt"));
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, "Problem loading colour keys", "Problem loading colour keys",
          JOptionPane.WARNING_MESSAGE);
    }

    // A missing or unreadable config file only means the menu defaults stay as initComponents left
    // them. Startup goes on.
    try {
      readConfig();
    } catch (Exception ex) {
      // Couldn't read - that's fine, no config. Ignore.
      String configFile = System.getProperty("user.home") + File.separator + ".dalvozo" + File.separator
          + "config" + ".txt";
    }

  }

  /**
   * Reads key=value pairs from config.txt in the .dalvozo folder under the user's home. A
   * missing key, or a value that matches none of the listed names, leaves that menu choice
   * unchanged.
   */
  public void readConfig() throws FileNotFoundException, IOException {
    String configFile = System.getProperty("user.home") + File.separator + ".dalvozo" + File.separator
        + "config" + ".txt";
    System.out.println("configFile = " + configFile);

    properties.load(new FileInputStream(configFile));

    System.out.println(properties);

    // texture
    String prop = properties.getProperty("texture");
    if (prop != null) {
      if (prop.equals("None"))
        ((JRadioButtonMenuItem) noTextureRadioButtonMenuItem).setSelected(true);
      else if (prop.equals("Mag"))
        ((JRadioButtonMenuItem) averageTextureCheckBoxMenuItem).setSelected(true);
      else if (prop.equals("MRF"))
        ((JRadioButtonMenuItem) averageMRFMenuItem).setSelected(true);
    }

    // Filters load from the file path held in the config. readFilters stores the path again as an
    // absolute path.
    prop = properties.getProperty("filters");
    if (prop != null) {
      readFilters(new File(prop));
    }

    prop = properties.getProperty("shapeNormalisation");
    if (prop != null) {
      if (prop.equals("None"))
        ((JRadioButtonMenuItem) noNormalisationRadioButton).setSelected(true);
      else if (prop.equals("TwoPoint"))
        ((JRadioButtonMenuItem) eyeNormalisationRadioButton).setSelected(true);
      else if (prop.equals("ThreePoint"))
        ((JRadioButtonMenuItem) threePointNormalisationRadioButton).setSelected(true);
      else if (prop.equals("Full"))
        ((JRadioButtonMenuItem) fullNormalisationRadioButton).setSelected(true);
    }

    prop = properties.getProperty("warp");
    if (prop != null) {
      if (prop.equals("Multiscale"))
        ((JRadioButtonMenuItem) multiscaleWarpRadioButton).setSelected(true);
      else if (prop.equals("Linear"))
        ((JRadioButtonMenuItem) linearWarpRadioButton).setSelected(true);
      else if (prop.equals("TPS"))
        ((JRadioButtonMenuItem) tpsWarpRadioButton).setSelected(true);
    }

  }

  /**
   * Expected layout: a label and then a version number. For version 1 this is followed by seven
   * filters in the order H1, G, H2, L1, L2, K1, K2, then a label and the bm value. Any other
   * version changes nothing and does not record the path.
   */
  public void readFilters(File f) throws FileNotFoundException {
    Scanner sc = new Scanner(f);
    sc.next();
    int version = sc.nextInt();
    if (version == 1) {
      H1 = readFilter(sc);
      G = readFilter(sc);
      H2 = readFilter(sc);
      L1 = readFilter(sc);
      L2 = readFilter(sc);
      K1 = readFilter(sc);
      K2 = readFilter(sc);
      sc.next();
      bm = sc.nextInt();
      // Only the L1 and L2 filters are given the shared bm value.
      L1.bm = bm;
      L2.bm = bm;

      // The order here is H1, G, H2, L1, K1, L2, K2, which differs from the order in the file.
      // Code that indexes into filters depends on this order.
      Filter[] filts = { H1, G, H2, L1, K1, L2, K2 };
      filters = filts;

      properties.setProperty("filters", f.getAbsolutePath());
    }
  }

  /**
   * Each filter block has a label token, then the rest of that line (thrown away), then one line
   * of float values, then an integer. Reading stops at the first token that is not a float. An
   * empty values line gives a zero-length array.
   */
  private Filter readFilter(Scanner sc) {
    sc.next();
    String line = sc.nextLine();
    line = sc.nextLine();
    Scanner sc2 = new Scanner(line);
    ArrayList<Float> vals = new ArrayList<Float>();
    while (sc2.hasNextFloat()) {
      vals.add(sc2.nextFloat());
    }
    float[] fvals = new float[vals.size()];
    for (int i = 0; i < fvals.length; i++) {
      fvals[i] = vals.get(i);
    }
    // The integer is read from the outer scanner, after the values line.
    Filter F1 = new Filter(sc.nextInt(), fvals);
    return F1;
  }

  /**
   * Creates two extra views that share the main model, with their canvases stacked one above the
   * other. Each has a home button that resets that view.
   */
  private void initSidePanel() {
    view2 = new InnerView();
    view3 = new InnerView();

    setViewingPlatforms(view2, view3);
    view2.setModel(model);
    view3.setModel(model);

    JPanel side1 = new JPanel(new BorderLayout());
    JPanel side2 = new JPanel(new BorderLayout());

    side1.add(view2.getCanvas3D(), BorderLayout.CENTER);
    side2.add(view3.getCanvas3D(), BorderLayout.CENTER);

    JPanel side1Bottom = new JPanel(new BorderLayout());
    JButton side1Home = new JButton();
    side1Home.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        resetView2();
      }
    });
    side1Home.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "DalvoZo/icons/Home16.gif"))); // NOI18N
    side1Home.setToolTipText("Reset View Position.");
    side1Home.setMargin(new Insets(0, 0, 0, 0));
    side1Home.setSize(20, 20);
    side1Home.setPreferredSize(new Dimension(20, 20));
    side1Bottom.add(side1Home, BorderLayout.LINE_START);
    side1.add(side1Bottom, BorderLayout.PAGE_END);

    JPanel side2Bottom = new JPanel(new BorderLayout());
    JButton side2Home = new JButton();
    side2Home.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        resetView3();
      }
    });
    side2Home.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "DalvoZo/icons/Home16.gif"))); // NOI18N
    side2Home.setToolTipText("Reset View Position.");
    side2Home.setMargin(new Insets(0, 0, 0, 0));
    side2Home.setSize(20, 20);
    side2Home.setPreferredSize(new Dimension(20, 20));
    side2Bottom.add(side2Home, BorderLayout.LINE_START);
    side2.add(side2Bottom, BorderLayout.PAGE_END);

    // The 300-pixel preferred width is why the window grows from 600 to 900 wide when the panel is
    // shown.
    sidePanel = new JPanel(new GridLayout(2, 0));
    sidePanel.setPreferredSize(new Dimension(300, 600));
    sidePanel.add(side1);
    sidePanel.add(side2);
    sidePanel.setBorder(BorderFactory.createEtchedBorder());

    this.add(sidePanel, BorderLayout.EAST);

  }

  /**
   * The views' viewing platforms are detached from the locale so the shared universe stops holding
   * them. After that the views are dropped, and a later show builds new ones.
   */
  private void removeSidePanel() {
    remove(sidePanel);
    model.remove(view2.getViewingPlatform());
    model.remove(view3.getViewingPlatform());
    view2 = view3 = null;
    sidePanel = null;
    System.gc();
  }

  private void sidePanelCheckboxMenuItemStateChanged(ItemEvent evt) {
    if (sidePanelCheckboxMenuItem.isSelected()) {
      // The null check stops a repeated selection from adding a second set of side views.
      if (sidePanel == null) {
        initSidePanel();
        Dimension resize = new Dimension(900, 700);
        this.setSize(resize);
        this.setPreferredSize(resize);
      }
    } else {
      removeSidePanel();
      Dimension resize = new Dimension(600, 700);
      this.setSize(resize);
      this.setPreferredSize(resize);
    }
  }

  private void viewSetupMenuItemActionPerformed(ActionEvent evt) {
    ViewSetup vDialog = new ViewSetup(this);
    vDialog.setVisible(true);
    if (vDialog.hitOK()) {
      double transDistance = vDialog.getMainDistance();
      Transform3D newT = new Transform3D();

      // rotX and rotY reset the whole matrix, while setTranslation keeps the rotation. Rotation
      // must therefore come first, or the translation is lost. An unknown selection leaves
      // identity, which puts the view at the origin.
      switch (vDialog.getMainSelection()) {
        // Turned -90 degrees about x and raised by the distance on +y, so the view looks down at
        // the origin.
        case 0: // top
          newT.rotX(Math.toRadians(-90));
          newT.setTranslation(new Vector3d(0, transDistance, 0));
          break;
        case 1: // left
          newT.rotY(Math.toRadians(-90));
          newT.setTranslation(new Vector3d(-transDistance, 0, 0));
          break;
        case 2: // front
          newT.setTranslation(new Vector3d(0, 0, transDistance));
          break;
        case 3: // right
          newT.rotY(Math.toRadians(90));
          newT.setTranslation(new Vector3d(transDistance, 0, 0));
          break;
        case 4: // bottom
          newT.rotX(Math.toRadians(90));
          newT.setTranslation(new Vector3d(0, -transDistance, 0));
          break;
      }
      // Each new pose also becomes the orbit home, so home buttons go back to this setup and not
      // to the startup pose.
      setViewingPlatform(view1, newT);

      if (vDialog.sidePanelsSelected()) {
        // view2 and view3 are used just below, so they must exist once the side panel is selected
        // here.
        this.sidePanelCheckboxMenuItem.setSelected(true);
        transDistance = vDialog.getSide1Distance();
        newT = new Transform3D();
        switch (vDialog.getSide1Selection()) {
          case 0: // top
            newT.rotX(Math.toRadians(-90));
            newT.setTranslation(new Vector3d(0, transDistance, 0));
            break;
          case 1: // left
            newT.rotY(Math.toRadians(-90));
            newT.setTranslation(new Vector3d(-transDistance, 0, 0));
            break;
          case 2: // front
            newT.setTranslation(new Vector3d(0, 0, transDistance));
            break;
          case 3: // right
            newT.rotY(Math.toRadians(90));
            newT.setTranslation(new Vector3d(transDistance, 0, 0));
            break;
          case 4: // bottom
            newT.rotX(Math.toRadians(90));
            newT.setTranslation(new Vector3d(0, -transDistance, 0));
            break;
        }
        setViewingPlatform(view2, newT);

        transDistance = vDialog.getSide2Distance();
        newT = new Transform3D();
        switch (vDialog.getSide2Selection()) {
          case 0: // top
            newT.rotX(Math.toRadians(-90));
            newT.setTranslation(new Vector3d(0, transDistance, 0));
            break;
          case 1: // left
            newT.rotY(Math.toRadians(-90));
            newT.setTranslation(new Vector3d(-transDistance, 0, 0));
            break;
          case 2: // front
            newT.setTranslation(new Vector3d(0, 0, transDistance));
            break;
          case 3: // right
            newT.rotY(Math.toRadians(90));
            newT.setTranslation(new Vector3d(transDistance, 0, 0));
            break;
          case 4: // bottom
            newT.rotX(Math.toRadians(90));
            newT.setTranslation(new Vector3d(0, -transDistance, 0));
            break;
        }
        setViewingPlatform(view3, newT);
      } else {
        this.sidePanelCheckboxMenuItem.setSelected(false);
      }
    }
  }

  public void setViewingPlatforms(InnerView v2, InnerView v3) {
    ViewingPlatform viewingPlatform2 = v2.getViewingPlatform();
    Transform3D trans = new Transform3D();
    viewingPlatform2.getViewPlatformTransform().getTransform(trans);
    // rotX replaces the matrix read above, so the pose is only this rotation and the translation:
    // view2 looks down from 2 units up +y.
    trans.rotX(Math.toRadians(-90));
    trans.setTranslation(new Vector3d(0, 2, 0));
    viewingPlatform2.getViewPlatformTransform().setTransform(trans);
    v2.orbit.setHomeTransform(trans);

    ViewingPlatform viewingPlatform3 = v3.getViewingPlatform();
    trans = new Transform3D();
    viewingPlatform3.getViewPlatformTransform().getTransform(trans);
    // view3 looks along +x from 2 units out on -x.
    trans.rotY(Math.toRadians(-90));
    trans.setTranslation(new Vector3d(-2, 0, 0));
    viewingPlatform3.getViewPlatformTransform().setTransform(trans);
    v3.orbit.setHomeTransform(trans);
  }

  public void setViewingPlatform(InnerView iV, Transform3D tV) {
    ViewingPlatform viewingPlatform = iV.getViewingPlatform();
    viewingPlatform.getViewPlatformTransform().setTransform(tV);
    iV.orbit.setHomeTransform(tV);
  }



    /**
     * Resets the view and moves the main viewing platform to its preview position.
     *
     */
    public void setPreviewPlatform() {
        //Reset the view position and angle
        resetView();

        // resetView runs first so this fixed preview position overrides whatever reset left, and
        // not the other way round.
        ViewingPlatform viewingPlatform1 = view1.getViewingPlatform();
        Transform3D viewingPlatform1tran3D = new Transform3D();

        viewingPlatform1TGroup2 = viewingPlatform1.getViewPlatformTransform();
        // Transform3D.set(Vector3d) below replaces the whole matrix with a pure translation. The
        // transform read here is therefore overwritten, and any rotation or scale on the platform
        // is dropped.
        viewingPlatform1TGroup2.getTransform(viewingPlatform1tran3D);

        // Places the eye 3 units along +Z. The default Java 3D view looks down -Z, so this looks
        // back at the origin.
        viewingPlatform1tran3D.set(new Vector3d(0.0, 0.0, 3.0));
        viewingPlatform1TGroup2.setTransform(viewingPlatform1tran3D);

        //This sets the home position for the orbit behaviour
        view1.orbit.setHomeTransform(viewingPlatform1tran3D);
        // Keeps the parent of the platform's transform group. The cast throws ClassCastException
        // if that parent is not a TransformGroup.
        viewingPlatform1TGroup = (TransformGroup) viewingPlatform1TGroup2.getParent();
    }

    /**
     * Sets the main view distance and makes it the home position of the orbit behaviour
     *
     *@param trans The translation of the viewing platform
     */
    public void setViewPlatform1Distance(Vector3d trans) {

        Transform3D tran3D = new Transform3D();

        ViewingPlatform viewingPlatform1 = view1.getViewingPlatform();

        viewingPlatform1TGroup2 = viewingPlatform1.getViewPlatformTransform();
        viewingPlatform1TGroup2.getTransform(tran3D);

        // The platform ends up at exactly trans, with no rotation. For example, passing (0, 0, 3)
        // gives the same position as setPreviewPlatform. Unlike setPreviewPlatform, this does not
        // call resetView and does not update viewingPlatform1TGroup.
        tran3D.set(trans);
        viewingPlatform1TGroup2.setTransform(tran3D);
        // Makes this position the orbit's home, so a later reset of the orbit returns here and not
        // to the preview position.
        view1.orbit.setHomeTransform(tran3D);
    }

    /**
     * Builds the whole window in one pass. The order matters: popup flags first, then menus and
     * listeners, then the toolbars, which the menu listeners refer to, and pack last so the frame
     * takes its size from the preferred sizes set here.
     */
    private void initComponents() {
        // These two calls must run before any menu, popup or tooltip is built, because a
        // JPopupMenu reads the lightweight default when it is constructed. With lightweight popups
        // off, menus and tooltips open in their own heavyweight windows, so a heavyweight
        // component such as a Java 3D canvas cannot paint over them.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        buildShapePCAMenuItem = new JMenuItem();
        batchShapeAnalyseMenuItem=new JMenuItem();
        batchShapeReconstructMenuItem=new JMenuItem();
        panel1 = new JPanel();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        openMenuItem = new JMenuItem();
        importPLYMenuItem = new JMenuItem();
        batchImportPLYMenuItem = new JMenuItem();
        importTSBMenuItem = new JMenuItem();
        importSTLMenuItem = new JMenuItem();
        tsbAutoRemapCheckbox = new JCheckBoxMenuItem();
        importTFMMenuItem = new JMenuItem();
        importWRLMenuItem = new JMenuItem();
        saveMenuItem = new JMenuItem();
        saveAverageMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();
        editMenu = new JMenu();
        remapLinearMenuItem = new JMenuItem();
        remapCylinderMenuItem = new JMenuItem();
        remapMeanValueMenuItem = new JMenuItem();
        batchRemapMeanValueMenuItem = new JMenuItem();
        launchDelineatorMenuItem = new JMenuItem();
        rotateLeftTextureMenuItem = new JMenuItem();
        rotateRightTextureMenuItem = new JMenuItem();
        swapTextureMenuItem = new JMenuItem();
        blackAndWhiteRotateMenuItem = new JMenuItem();
        invertMaskCheckboxMenuItem = new JCheckBoxMenuItem();
        trimToMaskMenuItem = new JMenuItem();
        trimToPlaneMenuItem = new JMenuItem();
        rigidBodyMenuItem = new JMenuItem();
        rigidBodyTemplateMenuItem = new JMenuItem();
        procrustAbsoluteDistancesMenuItem = new JMenuItem();
        procrustXYZDistancesMenuItem = new JMenuItem();
        warp3DMenuItem = new JMenuItem();
        warpReferenceMenuItem = new JMenuItem();
        decimateMeshMenuItem=new JMenuItem();
        smoothMenuItem = new JMenuItem();
        recalculateNormalsMenuItem = new JMenuItem();
        warp3DTemplateMenuItem = new JMenuItem();
        warp3DTPSTemplateMenuItem = new JMenuItem();
        batchWarp3DMenuItem = new JMenuItem();
        autoWarp3DMenuItem = new JMenuItem();
        orientate3PointMenuItem= new JMenuItem();
        orientate3PointAltMenuItem = new JMenuItem();
        orientateDialogMenuItem= new JMenuItem();
        statisticsMenu = new JMenu();
        matchToBaseMenuItem = new JMenuItem();
        displayNMenuItem = new JMenuItem();
        addToAverageMenuItem = new JMenuItem();
        averageListMenuItem = new JMenuItem();
        autoAlignListMenuItem = new JMenuItem();
        normaliseCheckboxMenuItem = new JCheckBoxMenuItem();
        displayCurvatureMenuItem = new JMenuItem();
        compareIndividualMenuItem = new JMenuItem();
        compareAveragesMenuItem = new JMenuItem();
        loadIndividualKeyMenuItem = new JMenuItem();
        loadAverageKeyMenuItem = new JMenuItem();
        transformMenuItem = new JMenuItem();
        sbtransformMenuItem = new JMenuItem();
        shapeMorphMenuItem = new JMenuItem();
        shapePCAMenuItem = new JMenuItem();
        buildCAMMenuItem = new JMenuItem();
        shapePCAFilesMenuItem = new JMenuItem();
        shapePCATemplatesMenuItem = new JMenuItem();
        pcaAnalyseShapeMenuItem = new JMenuItem();
        pcaReconstructMenuItem = new JMenuItem();
        viewMenu = new JMenu();
        hiddenMenu = new JMenu();
        sidePanelCheckboxMenuItem = new JCheckBoxMenuItem();
        viewSetupMenuItem = new JMenuItem();
        superImpositionMenuItem = new JMenuItem();
        templateMenu = new JMenu();
        displayCheckbox = new JCheckBoxMenuItem();
        displayEdgesCheckbox = new JCheckBoxMenuItem();
        displayNamesCheckbox = new JCheckBoxMenuItem();
        displayAnglesCheckbox = new JCheckBoxMenuItem();
        loadTemplateMenuItem = new JMenuItem();
        undoTemplateMenuItem = new JMenuItem();
        saveTemplateMenuItem = new JMenuItem();
        deleteAllMenuItem = new JMenuItem();
        addPointRadioButton = new JRadioButtonMenuItem();
        movePointRadioButton = new JRadioButtonMenuItem();
        deletePointRadioButton = new JRadioButtonMenuItem();
        addEdgeRadioButton = new JRadioButtonMenuItem();
        addAngleRadioButton = new JRadioButtonMenuItem();
        measureFaceMenuItem = new JMenuItem();
        measureFaceToFileMenuItem = new JMenuItem();
        batchMeasureMenuItem = new JMenuItem();
        moveToFaceMenuItem = new JMenuItem();
        copyTemplateMenuItem = new JMenuItem();
        loadNamesMenuItem = new JMenuItem();
        saveNamesMenuItem = new JMenuItem();
        setSphereSizeMenuItem = new JMenuItem();
        setFontSizeMenuItem = new JMenuItem();
        createFrom2DMenuItem = new JMenuItem();
        create2DMenuItem = new JMenuItem();
        batchCreate2DMenuItem = new JMenuItem();
        batchCreateFrom2DMenuItem = new JMenuItem();
        convertToObjMenuItem = new JMenuItem();
        removeHairMenuItem = new JMenuItem();
        helpMenu = new JMenu();
        helpMenuItem = new JMenuItem();
        symmetryMenu = new JMenu();
        loadPointPairsMenuItem = new JMenuItem();
        savePointPairsMenuItem = new JMenuItem();
        mirrorXTemplateMenuItem = new JMenuItem();
        mirrorXMeshMenuItem = new JMenuItem();
        symmetriseMenuItem = new JMenuItem();
        measureMirroredADistancesXMenuItem = new JMenuItem();
        measureMirroredXYZDistancesXMenuItem = new JMenuItem();
        measureMirroredADistancesBestFitMenuItem = new JMenuItem();
        measureMirroredXYZDistancesBestFitMenuItem = new JMenuItem();
        rotateWholeTextureMenuItem = new JMenuItem();
        settingsMenuItem = new JMenuItem();
        launchPreviewMenuItem = new JMenuItem();
        displayTransparentCheckbox = new JCheckBoxMenuItem();
        displayAxisCheckbox = new JCheckBoxMenuItem();
        displayTextureCheckbox = new JCheckBoxMenuItem();
        displayWireframeCheckbox = new JCheckBoxMenuItem();
        displayShadedCheckbox = new JCheckBoxMenuItem();
        remapSquareCheckboxMenuItem = new JCheckBoxMenuItem();
        addMidPointRadioButton = new JRadioButtonMenuItem();
        addPointSameXRadioButton = new JRadioButtonMenuItem();
        addPointSameYRadioButton = new JRadioButtonMenuItem();
        namePointRadioButton = new JRadioButtonMenuItem();
        selectPointRadioButton = new JRadioButtonMenuItem();
        pairPointsRadioButton = new JRadioButtonMenuItem();
        pairAllPointsRadioButton = new JRadioButtonMenuItem();
        volumeMenu = new JMenu();
        movePlaneRadioButton = new JRadioButtonMenuItem();
        selectAreaRadioButton = new JRadioButtonMenuItem();
        addAreaRadioButton = new JRadioButtonMenuItem();
        deleteAreaRadioButton = new JRadioButtonMenuItem();
        clearAreaMenuItem = new JMenuItem();
        saveAreaMenuItem = new JMenuItem();
        loadAreaMenuItem = new JMenuItem();
        displayPlaneCheckbox = new JCheckBoxMenuItem();
        newPlaneMenuItem = new JMenuItem();
        setPlaneMenuItem = new JMenuItem();
        symPlaneMenuItem = new JMenuItem();
        volumePMethodMenuItem = new JMenuItem();
        volumeSMethodMenuItem = new JMenuItem();
        batchVolumeMenuItem = new JMenuItem();
        batchVolumeSMenuItem = new JMenuItem();
        removePolygonsMenuItem = new JMenuItem();
        // All point, edge, angle, pairing, plane-move and area-select modes share this group, so
        // at most one mouse mode is active at a time. Add Point Same X/Y and Move Plane belong
        // here too. A new mode button must be added to this group, or it can end up selected
        // alongside another mode.
        mouseFunctionGroup = new ButtonGroup();
        mouseFunctionGroup.add(selectPointRadioButton);
        mouseFunctionGroup.add(addPointRadioButton);
        mouseFunctionGroup.add(movePointRadioButton);
        mouseFunctionGroup.add(deletePointRadioButton);
        mouseFunctionGroup.add(addEdgeRadioButton);
        mouseFunctionGroup.add(addAngleRadioButton);
        mouseFunctionGroup.add(addMidPointRadioButton);
        mouseFunctionGroup.add(addPointSameXRadioButton);
        mouseFunctionGroup.add(addPointSameYRadioButton);
        mouseFunctionGroup.add(namePointRadioButton);
        mouseFunctionGroup.add(pairPointsRadioButton);
        mouseFunctionGroup.add(pairAllPointsRadioButton);
        mouseFunctionGroup.add(movePlaneRadioButton);
        mouseFunctionGroup.add(selectAreaRadioButton);
        averageTemplatesMenuItem = new JMenuItem();
        pcaTemplatesMenuItem = new JMenuItem();
        pluginMenu = new JMenu();
        pluginMenu.setText("Plugins");
        factoryMenu = new JMenu();
        factoryMenu.setText("Factories");

        // Add and Delete Area sit in their own group, apart from mouseFunctionGroup. One of them
        // therefore stays selected whichever mouse mode is active, and it decides how Select Area
        // edits the selection.
        ButtonGroup areaGroup = new ButtonGroup();
        areaGroup.add(addAreaRadioButton);
        areaGroup.add(deleteAreaRadioButton);
        openLast1MenuItem = new JMenuItem();
        openLast2MenuItem = new JMenuItem();
        openLast3MenuItem = new JMenuItem();
        captureScreenshotMenuItem = new JMenuItem();
        createRandomMenuItem = new JMenuItem();
        addWindowListener(new ExitListener());
        // The 0 is FlowLayout.LEFT, so components in the centre panel are laid out from the left
        // edge.
        panel1.setLayout(new FlowLayout(0));
        // Forwards every size change of the centre panel to panelResized, so whatever lives in
        // that panel can follow the window size.
        panel1.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                DalvoZo2.this.panelResized(evt);
            }
        });
        add(panel1, BorderLayout.CENTER);
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        // BorderLayout uses only the preferred height of the south component, so the status strip
        // is 40 pixels high. The setSize value is replaced once layout runs.
        bottomPanel.setSize(600, 40);
        bottomPanel.setPreferredSize(new Dimension(600, 40));
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BorderLayout());
        JToolBar displayResetBar = new JToolBar();
        displayResetBar.setFloatable(false);
        displayReset = new JButton();
        displayReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.resetView();
            }
        });

        // getResource returns null when an icon is missing from the classpath, and ImageIcon then
        // fails on the null URL. Every icon path in this method must therefore exist, or the
        // window cannot be built.
        displayReset.setIcon(new ImageIcon(getClass().getClassLoader().getResource("DalvoZo/icons/Home16.gif")));
        displayReset.setToolTipText("Reset View Position.");
        displayReset.setMargin(new Insets(0, 0, 0, 0));
        displayReset.setSize(30, 30);
        displayReset.setPreferredSize(new Dimension(30, 30));
        displayResetBar.add(displayReset);
        xRotateEnable=new JCheckBox("X Rot");
        xRotateEnable.setSelected(true);
        xRotateEnable.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                // Both checkboxes send both states on every change, so each call carries the full
                // X and Y rotation permission and not just the one that changed.
                view1.restrictRotation(xRotateEnable.isSelected(), yRotateEnable.isSelected());
            }
        });
        displayResetBar.add(xRotateEnable);
        yRotateEnable=new JCheckBox("Y Rot");
        yRotateEnable.setSelected(true);
        yRotateEnable.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                view1.restrictRotation(xRotateEnable.isSelected(), yRotateEnable.isSelected());
            }
        });
        displayResetBar.add(yRotateEnable);
        statusPanel.add(displayResetBar, BorderLayout.BEFORE_LINE_BEGINS);
        status = new JLabel();
        status.setOpaque(true);
        status.setBackground(Color.WHITE);
        status.setHorizontalAlignment(SwingConstants.CENTER);
        status.setSize(300, 30);
        status.setPreferredSize(new Dimension(300, 30));
        statusPanel.add(status, BorderLayout.CENTER);
        bottomPanel.add(statusPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
        fileMenu.setText("File");
        openMenuItem.setText("Open...");
        openMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.openMenuItemActionPerformed(evt);
            }
        });

        openMenuItem.setIcon(new ImageIcon(getClass().getClassLoader().getResource("DalvoZo/icons/Open16.gif")));
        // getMenuShortcutKeyMask gives Ctrl on Windows and Linux and Command on macOS, so the same
        // accelerator follows each platform's convention.
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        openMenuItem.setToolTipText("Open an existing .OBJ or .AVG");
        fileMenu.add(openMenuItem);
        fileMenu.add(openLast1MenuItem);
        fileMenu.add(openLast2MenuItem);
        fileMenu.add(openLast3MenuItem);
        // The three history items start hidden. Each one passes its own current text to
        // openHistoryMenuItemActionPerformed, so the visible label is also the value that gets
        // opened.
        openLast1MenuItem.setVisible(false);
        openLast1MenuItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
            	DalvoZo2.this.openHistoryMenuItemActionPerformed(DalvoZo2.this.openLast1MenuItem.getText());
            }
        });
        openLast2MenuItem.setVisible(false);
        openLast2MenuItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                DalvoZo2.this.openHistoryMenuItemActionPerformed(openLast2MenuItem.getText());
            }
        });
        openLast3MenuItem.setVisible(false);
        openLast3MenuItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                DalvoZo2.this.openHistoryMenuItemActionPerformed(openLast3MenuItem.getText());
            }
        });

        fileMenu.addSeparator();
        batchImportPLYMenuItem.setText("Batch Import PLY");
        batchImportPLYMenuItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                DalvoZo2.this.batchImportPLYMenuItemActionPerformed(evt);
            }
        });
        importPLYMenuItem.setText("Import PLY");
        importPLYMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.importPLYMenuItemActionPerformed(evt);
            }
        });

        importPLYMenuItem.setToolTipText("Import a .PLY file");
        fileMenu.add(importPLYMenuItem);
        fileMenu.add(batchImportPLYMenuItem);
        importTSBMenuItem.setText("Import TSB");
        importTSBMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.importTSBMenuItemActionPerformed(evt);
            }
        });

        importTSBMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Import16.gif")));
        importTSBMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        importTSBMenuItem.setToolTipText("Import a .TSB file");
        fileMenu.add(importTSBMenuItem);

        tsbAutoRemapCheckbox.setText("TSB Auto remap texture");
        // hiddenMenu is not added to the menu bar in this method. Items placed in it are out of
        // the visible menus, but their checked state can still be read by the code.
        hiddenMenu.add(tsbAutoRemapCheckbox);

        importTFMMenuItem.setText("Import TFM");
        importTFMMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.importTFMActionPerformed(evt);
            }
        });

        importTFMMenuItem.setToolTipText("Import a .TFM file");
        fileMenu.add(importTFMMenuItem);

        importWRLMenuItem.setText("Import WRL (edited)");
        importWRLMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.importWRLMenuItemActionPerformed(evt);
            }
        });

        importWRLMenuItem.setToolTipText("Import a .WRL (edited) file");
        fileMenu.add(importWRLMenuItem);

        importSTLMenuItem.setText("Import STL");
        importSTLMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.importSTLMenuItemActionPerformed(evt);
            }
        });
        importSTLMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Import16.gif")));
        importSTLMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        importSTLMenuItem.setToolTipText("Import a .STL file");
        fileMenu.add(importSTLMenuItem);
        fileMenu.addSeparator();
        saveMenuItem.setText("Save...");
        saveMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.saveMenuItemActionPerformed(evt);
            }
        });

        saveMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Save16.gif")));
        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        saveMenuItem.setToolTipText("Save a .OBJ file");
        fileMenu.add(saveMenuItem);
        saveAverageMenuItem.setText("Save Average");
        saveAverageMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.saveAverageMenuItemActionPerformed(evt);
            }
        });

        saveAverageMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/SaveAll16.gif")));
        saveAverageMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        saveAverageMenuItem.setToolTipText("Save an Average file");
        fileMenu.add(saveAverageMenuItem);
        fileMenu.addSeparator();
        captureScreenshotMenuItem.setText("Capture Screenshot");
        captureScreenshotMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.captureScreenshotActionPerformed(evt);
            }
        });

        captureScreenshotMenuItem.setToolTipText("Save the current view to .JPG or .GIF");
        fileMenu.add(captureScreenshotMenuItem);

        createRandomMenuItem.setText("Create random data");
        createRandomMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.createRandomActionPerformed(evt);
            }
        });

        createRandomMenuItem.setToolTipText("Renders with pseudo random orientation,lighting etc and saves to .JPG or .GIF");
        fileMenu.add(createRandomMenuItem);

        settingsMenuItem.setText("Settings");
        settingsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.settingsActionPerformed(evt);
            }
        });

        settingsMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Preferences16.gif")));
        settingsMenuItem.setToolTipText("Change Program properties");
        fileMenu.add(settingsMenuItem);
        fileMenu.addSeparator();
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.exitMenuItemActionPerformed(evt);
            }
        });

        exitMenuItem.setToolTipText("Exit Program");
        fileMenu.add(exitMenuItem);
        menuBar.add(fileMenu);
        editMenu.setText("Edit");
        launchDelineatorMenuItem.setText("Launch Delineator...");
        launchDelineatorMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.launchDelineatorMenuItemActionPerformed(evt);
            }
        });
        launchDelineatorMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        launchDelineatorMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Delineator16.png")));
        editMenu.add(launchDelineatorMenuItem);

        launchPreviewMenuItem.setText("Launch Preview...");
        launchPreviewMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.launchPreviewMenuItemActionPerformed(evt);
            }
        });

        launchPreviewMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Movie16.gif")));
        launchPreviewMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        editMenu.add(launchPreviewMenuItem);

        editMenu.addSeparator();
        remapLinearMenuItem.setText("Remap Texture (Linear)");
        remapLinearMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.remapLinearMenuItemActionPerformed(evt);
            }
        });
        hiddenMenu.add(remapLinearMenuItem);

        remapCylinderMenuItem.setText("Remap Texture (Cylinder)");
        remapCylinderMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.remapCylinderMenuItemActionPerformed(evt);
            }
        });
        hiddenMenu.add(remapCylinderMenuItem);

        remapMeanValueMenuItem.setText("Remap Texture (Mean Value)");
        remapMeanValueMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.remapMeanValueMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(remapMeanValueMenuItem);

        batchRemapMeanValueMenuItem.setText("Batch Remap Texture (Mean Value)");
        batchRemapMeanValueMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.batchRemapMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(batchRemapMeanValueMenuItem);

        remapSquareCheckboxMenuItem.setText("Remap to square");
        // Texture remapping to a square is on by default. There is no listener, so the state is
        // only read when a remap runs.
        remapSquareCheckboxMenuItem.setSelected(true);
        editMenu.add(remapSquareCheckboxMenuItem);

        rotateLeftTextureMenuItem.setText("Rotate Left Texture");
        rotateLeftTextureMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.rotateLeftTextureMenuItemActionPerformed(evt);
            }
        });
        hiddenMenu.add(rotateLeftTextureMenuItem);

        rotateRightTextureMenuItem.setText("Rotate Right Texture");
        rotateRightTextureMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.rotateRightTextureMenuItemActionPerformed(evt);
            }
        });
        hiddenMenu.add(rotateRightTextureMenuItem);

        rotateWholeTextureMenuItem.setText("Rotate Whole Texture");
        rotateWholeTextureMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.rotateWholeTextureMenuItemActionPerformed(evt);
            }
        });
        hiddenMenu.add(rotateWholeTextureMenuItem);
        swapTextureMenuItem.setText("Swap Left & Right Textures");
        swapTextureMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.swapTextureMenuItemActionPerformed(evt);
            }
        });
        hiddenMenu.add(swapTextureMenuItem);
        blackAndWhiteRotateMenuItem.setText("Rotate & Swap a B&W Scanner Texture ");
        blackAndWhiteRotateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.rotateLeftAndSwapTextureMenuItemActionPerformed(evt);
            }
        });
        hiddenMenu.add(blackAndWhiteRotateMenuItem);
        editMenu.addSeparator();

        invertMaskCheckboxMenuItem.setText("Invert Mask");
        editMenu.add(invertMaskCheckboxMenuItem);
        trimToMaskMenuItem.setText("Trim to Mask");
        trimToMaskMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.trimToMaskMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(trimToMaskMenuItem);
        editMenu.addSeparator();
        recalculateNormalsMenuItem.setText("Recalculate Normals");
        recalculateNormalsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.recalculateNormalsMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(recalculateNormalsMenuItem);
        smoothMenuItem.setText("Smooth");
        smoothMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.smoothSurfaceActionPerformed(evt);
            }
        });
        editMenu.add(smoothMenuItem);
        editMenu.addSeparator();
        rigidBodyMenuItem.setText("Rigid Body Normalise");
        rigidBodyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.rigidBodyMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(rigidBodyMenuItem);

        rigidBodyTemplateMenuItem.setText("Rigid Body Normalise (T3D)");
        rigidBodyTemplateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.rigidBodyTemplateMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(rigidBodyTemplateMenuItem);
        orientate3PointMenuItem.setText("Orientate 3 Point");
        orientate3PointMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The boolean picks between the two 3 Point orientation variants: true for this
                // item, false for the Alternative item below.
                DalvoZo2.this.orientate3PointMenuItemActionPerformed(true);
            }
        });
        editMenu.add(orientate3PointMenuItem);
        orientate3PointAltMenuItem.setText("Orientate 3 Point (Alternative)");
        orientate3PointAltMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.orientate3PointMenuItemActionPerformed(false);
            }
        });
        editMenu.add(orientate3PointAltMenuItem);
        orientateDialogMenuItem.setText("Orientate Manually");
        orientateDialogMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.orientateDialogMenuItemActionPerformed();
            }
        });
        editMenu.add(orientateDialogMenuItem);

    
        editMenu.addSeparator();
        warp3DMenuItem.setText("Warp3D");
        warp3DMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.warp3DMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(warp3DMenuItem);
        warpReferenceMenuItem.setText("Warp Reference");
        warpReferenceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.warpReferenceMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(warpReferenceMenuItem);
        batchWarp3DMenuItem.setText("Batch Warp3D");
        batchWarp3DMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	DalvoZo2.this.batchWarp3DMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(batchWarp3DMenuItem);
        
        autoWarp3DMenuItem.setText("Auto Warp 3D");
        autoWarp3DMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.autoWarp3DMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(autoWarp3DMenuItem);
        warpSplitCheckboxMenuItem=new JCheckBoxMenuItem();
        warpSplitCheckboxMenuItem.setText("Warp3D Split Texture");
        hiddenMenu.add(warpSplitCheckboxMenuItem);
        
        warp3DTemplateMenuItem.setText("Warp3D (Template)");
        warp3DTemplateMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The second argument selects the template warp variant: 0 here, 1 for the Warp3D
                // TPS (Template) item.
                DalvoZo2.this.warp3DTemplateMenuItemActionPerformed(evt,0);
            }
        });
        editMenu.add(warp3DTemplateMenuItem);

        warp3DTPSTemplateMenuItem.setText("Warp3D TPS (Template)");
        warp3DTPSTemplateMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.warp3DTemplateMenuItemActionPerformed(evt,1);
            }
        });
        editMenu.add(warp3DTPSTemplateMenuItem);

        decimateMeshMenuItem.setText("Decimate Mesh");
        decimateMeshMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.decimateMeshMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(decimateMeshMenuItem);

        menuBar.add(editMenu);
        viewMenu.setText("View");
        displayWireframeCheckbox.setText("Display Wireframe");
        displayWireframeCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.displayWireframeCheckboxItemStateChanged(evt);
            }
        });
        // getKeyStroke(char) gives a typed-key stroke with no modifier, so the bare character
        // toggles the option. The same holds for the other single-character accelerators in this
        // method.
        displayWireframeCheckbox.setAccelerator(KeyStroke.getKeyStroke('w'));
        viewMenu.add(displayWireframeCheckbox);
        displayTextureCheckbox.setText("Display Texture");
        displayTextureCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.displayTextureCheckboxItemStateChanged(evt);
            }
        });
        displayTextureCheckbox.setAccelerator(KeyStroke.getKeyStroke('t'));
        viewMenu.add(displayTextureCheckbox);
        // The item listener is already attached, so this setSelected fires
        // displayTextureCheckboxItemStateChanged while the frame is still being built. The handler
        // must cope with any state that is not ready yet at that point.
        displayTextureCheckbox.setSelected(true);
        displayShadedCheckbox.setText("Display Shaded");
        displayShadedCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.displayShadedCheckboxItemStateChanged(evt);
            }
        });
        displayShadedCheckbox.setAccelerator(KeyStroke.getKeyStroke('s'));
        viewMenu.add(displayShadedCheckbox);
        // As with the texture checkbox, this fires displayShadedCheckboxItemStateChanged during
        // construction, because the listener was added first.
        displayShadedCheckbox.setSelected(true);
        displayTransparentCheckbox.setText("Display Transparent");
        displayTransparentCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.displayTransparentCheckboxItemStateChanged(evt);
            }
        });
        displayTransparentCheckbox.setAccelerator(KeyStroke.getKeyStroke('5'));
        viewMenu.add(displayTransparentCheckbox);
        displayAxisCheckbox.setText("Display Axis");
        displayAxisCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.displayAxisCheckboxItemStateChanged(evt);
            }
        });
        displayAxisCheckbox.setAccelerator(KeyStroke.getKeyStroke('6'));
        viewMenu.add(displayAxisCheckbox);
        viewMenu.addSeparator();
        sidePanelCheckboxMenuItem.setText("Side Panel");
        sidePanelCheckboxMenuItem.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.sidePanelCheckboxMenuItemStateChanged(evt);
            }
        });
        viewMenu.add(sidePanelCheckboxMenuItem);
        viewSetupMenuItem.setText("View Setup");
        viewSetupMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.viewSetupMenuItemActionPerformed(evt);
            }
        });
        viewMenu.add(viewSetupMenuItem);
        superImpositionMenuItem.setText("Super Imposition");
        superImpositionMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.superImpositionMenuItemActionPerformed(evt);
            }
        });
        viewMenu.add(superImpositionMenuItem);
        menuBar.add(viewMenu);
        statisticsMenu.setText("Statistics");
        matchToBaseMenuItem.setText("Match to Base ...");
        matchToBaseMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.matchToBaseMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(matchToBaseMenuItem);
        displayNMenuItem.setText("Display N");
        displayNMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.displayNMenuItemActionPerformed(evt);
            }
        });

        displayNMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Add16.gif")));
        displayNMenuItem.setToolTipText("Display Number of Objects in the Average");
        statisticsMenu.add(displayNMenuItem);
        addToAverageMenuItem.setText("Add to Average ...");
        addToAverageMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.addToAverageMenuItemActionPerformed(evt);
            }
        });

        addToAverageMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Add16.gif")));
        addToAverageMenuItem.setToolTipText("Add an .OBJ to this Average");
        statisticsMenu.add(addToAverageMenuItem);
        averageListMenuItem.setActionCommand("Average List");
        averageListMenuItem.setText("Average List");
        averageListMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	DalvoZo2.this.averageListMenuItemActionPerformed(evt);
            }
        });
        averageListMenuItem.setToolTipText("Create Average from list file");
        averageListMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/History16.gif")));
        statisticsMenu.add(averageListMenuItem);
        iterateAverageCheckboxMenuItem=new JCheckBoxMenuItem();
        iterateAverageCheckboxMenuItem.setText("Iterate average");
        statisticsMenu.add(iterateAverageCheckboxMenuItem);


        normaliseCheckboxMenuItem.setText("Auto procrustes normalise");
        statisticsMenu.add(normaliseCheckboxMenuItem);

        autoAlignListMenuItem.setActionCommand("Groupwise Align List");
        autoAlignListMenuItem.setText("Groupwise Align List");
        autoAlignListMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.autoAlignListMenuItemActionPerformed(evt);
            }
        });
        autoAlignListMenuItem.setToolTipText("Align a list of surfaces automatically");
        autoAlignListMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/History16.gif")));
        statisticsMenu.add(autoAlignListMenuItem);
        statisticsMenu.addSeparator();
        displayCurvatureMenuItem.setText("Display Curvature");
        displayCurvatureMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	DalvoZo2.this.displayCurvatureMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(displayCurvatureMenuItem);

        compareIndividualMenuItem.setText("Compare Individual");
        compareIndividualMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.compareIndividualMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(compareIndividualMenuItem);
        compareAveragesMenuItem.setText("Compare Averages");
        compareAveragesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.compareAveragesMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(compareAveragesMenuItem);


        loadAverageKeyMenuItem.setText("Load average key");
        loadAverageKeyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // true loads the average key and false the individual key. Both items share one
                // handler.
                DalvoZo2.this.loadKeyMenuItemActionPerformed(true);
            }
        });
        statisticsMenu.add(loadAverageKeyMenuItem);

        loadIndividualKeyMenuItem.setText("Load indivdual key");
        loadIndividualKeyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.loadKeyMenuItemActionPerformed(false);
            }
        });
        statisticsMenu.add(loadIndividualKeyMenuItem);

        transformMenuItem.setText("Transform");
        transformMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.transformMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(transformMenuItem);
        sbtransformMenuItem.setText("Super Batch Transform");
        sbtransformMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.superBatchTransformMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(sbtransformMenuItem);
        shapeMorphMenuItem.setText("View Morph");
        shapeMorphMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.shapeMorphMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(shapeMorphMenuItem);
        statisticsMenu.addSeparator();
        shapePCAMenuItem.setActionCommand("Shape PCA ...");
        shapePCAMenuItem.setText("Shape PCA ...");
        shapePCAMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.shapePCAMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(shapePCAMenuItem);

        shapePCAFilesMenuItem.setText("Shape PCA (Files)");
        shapePCAFilesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.shapePCAFilesMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(shapePCAFilesMenuItem);


        shapePCATemplatesMenuItem.setText("Shape PCA (Templates)");
        shapePCATemplatesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.shapePCATemplatesMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(shapePCATemplatesMenuItem);
        pcaAnalyseShapeMenuItem.setText("PCA Analyse Shape");
        pcaAnalyseShapeMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.pcaAnalyseMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(pcaAnalyseShapeMenuItem);
        pcaReconstructMenuItem.setText("PCA Reconstruct");
        pcaReconstructMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.pcaReconstructMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(pcaReconstructMenuItem);

        statisticsMenu.addSeparator();

        buildCAMMenuItem.setActionCommand("Build CAM ...");
        buildCAMMenuItem.setText("Build CAM ...");
        buildCAMMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.buildCombinedAppearanceMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(buildCAMMenuItem);
        statisticsMenu.addSeparator();

        procrustAbsoluteDistancesMenuItem.setText("Procrust Absolute Distances");
        procrustAbsoluteDistancesMenuItem.setToolTipText("Performs a Rigid Body Normalise of two templates and outputs the absolute difference between each point to a .csv file.");
        procrustAbsoluteDistancesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // true writes absolute point distances and false writes separate X, Y and Z
                // differences, as the two tooltips describe.
                DalvoZo2.this.procrustDistancesMenuItemActionPerformed(true);
            }
        });
        statisticsMenu.add(procrustAbsoluteDistancesMenuItem);


        procrustXYZDistancesMenuItem.setText("Procrust XYZ Distances");
        procrustXYZDistancesMenuItem.setToolTipText("Performs a Rigid Body Normalise of two templates and outputs the X, Y and Z difference between each point to a .csv file.");
        procrustXYZDistancesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.procrustDistancesMenuItemActionPerformed(false);
            }
        });
        statisticsMenu.add(procrustXYZDistancesMenuItem);
        menuBar.add(statisticsMenu);
        templateMenu.setText("Template");
        displayCheckbox.setText("Display Template");
        displayCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.displayCheckboxItemStateChanged(evt);
            }
        });
        displayCheckbox.setAccelerator(KeyStroke.getKeyStroke('1'));
        templateMenu.add(displayCheckbox);
        displayNamesCheckbox.setText("Display Names");
        displayNamesCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.displayNamesCheckboxItemStateChanged(evt);
            }
        });
        displayNamesCheckbox.setAccelerator(KeyStroke.getKeyStroke('2'));
        templateMenu.add(displayNamesCheckbox);
        displayEdgesCheckbox.setText("Display Edges");
        displayEdgesCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.displayEdgesCheckboxItemStateChanged(evt);
            }
        });
        displayEdgesCheckbox.setAccelerator(KeyStroke.getKeyStroke('3'));
        templateMenu.add(displayEdgesCheckbox);
        displayAnglesCheckbox.setText("Display Angles");
        displayAnglesCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.displayAnglesCheckboxItemStateChanged(evt);
            }
        });
        displayAnglesCheckbox.setAccelerator(KeyStroke.getKeyStroke('4'));
        templateMenu.add(displayAnglesCheckbox);
        templateMenu.addSeparator();
        undoTemplateMenuItem.setText("Undo");
        undoTemplateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.undoTemplateMenuItemActionPerformed(evt);
            }
        });

        undoTemplateMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Undo16.gif")));
        undoTemplateMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        templateMenu.add(undoTemplateMenuItem);

        loadTemplateMenuItem.setText("Load");
        loadTemplateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.loadTemplateMenuItemActionPerformed(evt);
            }
        });

        loadTemplateMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Open16.gif")));
        templateMenu.add(loadTemplateMenuItem);
        saveTemplateMenuItem.setText("Save");
        saveTemplateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.saveTemplateMenuItemActionPerformed(evt);
            }
        });

        saveTemplateMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Save16.gif")));
        templateMenu.add(saveTemplateMenuItem);
        deleteAllMenuItem.setText("Delete all");
        deleteAllMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Remove16.gif")));
        deleteAllMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.deleteAllMenuItemActionPerformed(evt);
            }
        });
        deleteAllMenuItem.setToolTipText("Delete All of currently open 3D Template");
        templateMenu.add(deleteAllMenuItem);
        templateMenu.addSeparator();
        selectPointRadioButton.setText("Select Point");
        selectPointRadioButton.setToolTipText("Display Point information in the status bar.");

        selectPointRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/SelectPoint16.png")));
        selectPointRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // editTemplateToolBar and its buttons are only created by
                // createEditTemplateToolBar near the end of this method. This listener reads them
                // only when clicked, after construction has finished.
                editTemplateToolBar.select(selectPointButton);
            }
        });
        templateMenu.add(selectPointRadioButton);
        movePointRadioButton.setText("Move Point");
        movePointRadioButton.setToolTipText("Move Point.");
        // This button has only action listeners, which setSelected does not fire. Move Point
        // therefore starts selected without calling editTemplateToolBar.select.
        movePointRadioButton.setSelected(true);

        movePointRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/MovePoint16.png")));
        movePointRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(movePointButton);
            }
        });
        templateMenu.add(movePointRadioButton);
        addPointRadioButton.setText("Add Point");
        addPointRadioButton.setToolTipText("Add Point");

        addPointRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/AddPoint16.png")));
        addPointRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(addPointButton);
            }
        });
        templateMenu.add(addPointRadioButton);
        namePointRadioButton.setText("Name Point");
        namePointRadioButton.setToolTipText("Name a Point.");

        namePointRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/NamePoint16.png")));
        namePointRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(namePointButton);
            }
        });
        templateMenu.add(namePointRadioButton);
        deletePointRadioButton.setText("Delete Point");
        deletePointRadioButton.setToolTipText("Delete Point.");

        deletePointRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Delete16.gif")));
        deletePointRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(deletePointButton);
            }
        });
        templateMenu.add(deletePointRadioButton);
        addEdgeRadioButton.setText("Add Edge");
        // This button gets two action listeners, the second added below. Swing documents no order
        // between listeners on one button, so neither handler should rely on the other having
        // already run.
        addEdgeRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.addEdgeCheckboxActionPerformed(evt);
            }
        });
        addEdgeRadioButton.setToolTipText("Add an Edge between two selected Points.");
        addEdgeRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/AddEdge16.png")));
        addEdgeRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(addEdgeButton);
            }
        });
        templateMenu.add(addEdgeRadioButton);
        addAngleRadioButton.setText("Add Angle");
        addAngleRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.addAngleCheckboxActionPerformed(evt);
            }
        });
        addAngleRadioButton.setToolTipText("Add an Angle between three selected Points.");
        addAngleRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/AddAngle16.png")));
        addAngleRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(addAngleButton);
            }
        });
        templateMenu.add(addAngleRadioButton);
        addPointSameXRadioButton.setText("Add Point Same X");
        addPointSameXRadioButton.setToolTipText("Add a Point with the same X coordinate as a selected point.");
        addPointSameXRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/AddPointSameX16.png")));
        addPointSameXRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(addPointSameXButton);
            }
        });
        templateMenu.add(addPointSameXRadioButton);

        addPointSameYRadioButton.setText("Add Point Same Y");
        addPointSameYRadioButton.setToolTipText("Add a Point with the same Y coordinate as a selected point.");
        addPointSameYRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/AddPointSameY16.png")));
        addPointSameYRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(addPointSameYButton);
            }
        });
        templateMenu.add(addPointSameYRadioButton);
        addMidPointRadioButton.setText("Add Mid Point (XY)");
        addMidPointRadioButton.setToolTipText("Add a Point equal distance between two selected points (X&Y only).");
        addMidPointRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/AddMidPoint16.png")));
        addMidPointRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(addMidPointButton);
            }
        });
        templateMenu.add(addMidPointRadioButton);
        templateMenu.addSeparator();
        averageTemplatesMenuItem.setText("Average Templates");
        averageTemplatesMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.averageTemplatesMenuItemActionPerformed(evt);
            }
        });
        templateMenu.add(averageTemplatesMenuItem);
        pcaTemplatesMenuItem.setText("PCA Templates");
        pcaTemplatesMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.pcaTemplatesMenuItemActionPerformed(evt);
            }
        });
        templateMenu.add(pcaTemplatesMenuItem);
        templateMenu.addSeparator();
        measureFaceMenuItem.setText("Measure Face");
        measureFaceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.measureFaceMenuItemActionPerformed(evt);
            }
        });
        measureFaceMenuItem.setToolTipText("Measure current Face to the Console.");
        measureFaceMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Ruler16.png")));
        templateMenu.add(measureFaceMenuItem);

        measureFaceToFileMenuItem.setText("Measure Face to File");
        measureFaceToFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.measureFaceToFileMenuItemActionPerformed(evt);
            }
        });
        measureFaceToFileMenuItem.setToolTipText("Measure current Face to a .csv file.");
        measureFaceToFileMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/MeasureToFile16.png")));
        templateMenu.add(measureFaceToFileMenuItem);

        batchMeasureMenuItem.setText("Batch Measure...");
        batchMeasureMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.batchMeasureMenuItemActionPerformed(evt);
            }
        });
        batchMeasureMenuItem.setToolTipText("Measure a list of faces to a .csv file.");
        templateMenu.add(batchMeasureMenuItem);

        templateMenu.addSeparator();
        moveToFaceMenuItem.setText("Move to Face");
        moveToFaceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.moveToFaceMenuItemActionPerformed(evt);
            }
        });

        moveToFaceMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/MoveToFace16.png")));
        moveToFaceMenuItem.setToolTipText("Move the 3D template to the face.");
        templateMenu.add(moveToFaceMenuItem);

        copyTemplateMenuItem.setText("Copy template from target");
        copyTemplateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.copyTemplateMenuItemActionPerformed(evt);
            }
        });

        copyTemplateMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/MoveToFace16.png")));
        copyTemplateMenuItem.setToolTipText("Move the 3D template to the face.");
        templateMenu.add(copyTemplateMenuItem);

        loadNamesMenuItem.setText("Load Names");
        loadNamesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.loadNamesMenuItemActionPerformed(evt);
            }
        });
        loadNamesMenuItem.setToolTipText("Load Point names from a separate file.");
        templateMenu.add(loadNamesMenuItem);
        saveNamesMenuItem.setText("Save Names");
        saveNamesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.saveNamesMenuItemActionPerformed(evt);
            }
        });
        saveNamesMenuItem.setToolTipText("SavePoint names to a separate file.");
        templateMenu.add(saveNamesMenuItem);
        setSphereSizeMenuItem.setText("Set Sphere Size");
        setSphereSizeMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.setSphereSizeMenuItemActionPerformed(evt);
            }
        });

        setSphereSizeMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/SetSphereSize16.png")));
        setSphereSizeMenuItem.setToolTipText("Set the Point sphere size.");
        templateMenu.add(setSphereSizeMenuItem);

        setFontSizeMenuItem.setText("Set Font Size");
        setFontSizeMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.setFontSizeMenuItemActionPerformed(evt);
            }
        });

        setFontSizeMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/NamePoint16.png")));
        setFontSizeMenuItem.setToolTipText("Set the label font size.");
        templateMenu.add(setFontSizeMenuItem);

        createFrom2DMenuItem.setText("Create from 2D");
        createFrom2DMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.createFrom2DMenuItemActionPerformed(evt);
            }
        });
        createFrom2DMenuItem.setToolTipText("Create 3D template from the current 2D template in the delineator.");
        templateMenu.add(createFrom2DMenuItem);

        batchCreateFrom2DMenuItem.setText("Batch create from 2D");
        batchCreateFrom2DMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	DalvoZo2.this.batchCreateFrom2DMenuItemActionPerformed(evt);
            }
        });
        batchCreateFrom2DMenuItem.setToolTipText("Batch create 3D template from the current 2D template in the delineator.");
        templateMenu.add(batchCreateFrom2DMenuItem);
        
        create2DMenuItem.setText("Create 2D");
        create2DMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.create2DMenuItemActionPerformed(evt);
            }
        });
        create2DMenuItem.setToolTipText("Create 2D template from the current 3D template in the delineator.");
        templateMenu.add(create2DMenuItem);
        batchCreate2DMenuItem.setText("Batch create 2D");
        batchCreate2DMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.batchCreate2DMenuItemActionPerformed(evt);
            }
        });
        templateMenu.add(batchCreate2DMenuItem);
        removeHairMenuItem.setText("Remove Outer Hair Points");
        removeHairMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.removeHairMenuItemActionPerformed(evt);
            }
        });
        removeHairMenuItem.setToolTipText("Remove the points delineating the outer hair line on the standard template");
        templateMenu.add(removeHairMenuItem);

        convertToObjMenuItem.setText("Convert To Obj");
        convertToObjMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.convertToObjMenuItemActionPerformed(evt);
            }
        });
        convertToObjMenuItem.setToolTipText("Create 3D Surface from the current 3D template in the delineator.");
        templateMenu.add(convertToObjMenuItem);
        
        menuBar.add(templateMenu);
        symmetryMenu.setText("Symmetry");
        pairPointsRadioButton.setText("Pair 2 Points");
        pairPointsRadioButton.setToolTipText("Pair two points for Asymmetry calculations. The 2 selected point's previous pairings will be removed");

        pairPointsRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Pair16.png")));
        pairPointsRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(pairPointsButton);
            }
        });
        symmetryMenu.add(pairPointsRadioButton);
        pairAllPointsRadioButton.setText("Automated Pair Points");
        pairAllPointsRadioButton.setToolTipText("Pair each highlighted Point for Asymmetry calculations.");

        pairAllPointsRadioButton.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/PairAll16.png")));
        pairAllPointsRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.pairAllPointsRadioButtonActionPerformed(evt);
            }
        });
        symmetryMenu.add(pairAllPointsRadioButton);
        symmetryMenu.addSeparator();
        loadPointPairsMenuItem.setText("Load Point Pairs");
        loadPointPairsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.loadPairPointsMenuItemActionPerformed(evt);
            }
        });
        loadPointPairsMenuItem.setToolTipText("Pair Points in a template to .SYM file for Asymmetry functions.");
        symmetryMenu.add(loadPointPairsMenuItem);
        savePointPairsMenuItem.setText("Save Point Pairs");
        savePointPairsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.savePointPairsMenuItemActionPerformed(evt);
            }
        });
        savePointPairsMenuItem.setToolTipText("Pair Points in a template to .SYM file for Asymmetry functions.");
        symmetryMenu.add(savePointPairsMenuItem);
        symmetriseMenuItem.setText("Symmetrise");
        symmetriseMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.symmetriseMenuItemActionPerformed(evt);
            }
        });
        symmetriseMenuItem.setToolTipText("Create a symmetrical version of the object.");
        symmetryMenu.add(symmetriseMenuItem);
        symmetryMenu.addSeparator();
        mirrorXTemplateMenuItem.setText("Mirror Template (X=0 Plane)");
        mirrorXTemplateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.mirrorXTemplateMenuItemActionPerformed(evt);
            }
        });
        mirrorXTemplateMenuItem.setToolTipText("Mirrors the 3D template for Asymmetry functions using the X = 0 plane.");
        symmetryMenu.add(mirrorXTemplateMenuItem);
        mirrorXMeshMenuItem.setText("Mirror Mesh (X=0 Plane)");
        mirrorXMeshMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	 DalvoZo2.this.mirrorXMeshMenuItemActionPerformed(evt);
            }
        });
        mirrorXMeshMenuItem.setToolTipText("Mirrors the 3D Mesh using the X = 0 plane.");
        symmetryMenu.add(mirrorXMeshMenuItem);
        symmetryMenu.addSeparator();
        measureMirroredADistancesXMenuItem.setText("Measure Mirrored Absolute Distances(X=0 Mirror)");
        measureMirroredADistancesXMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The boolean has the same meaning in both mirrored-distance handlers: true for
                // absolute distances, false for X, Y and Z distances.
                DalvoZo2.this.measureMirroredDistancesXMenuItemActionPerformed(true);
            }
        });
        measureMirroredADistancesXMenuItem.setToolTipText("Measures the absolute distances between each Point and their Mirrored Partner using the X = 0 mirror plane.");
        symmetryMenu.add(measureMirroredADistancesXMenuItem);
        measureMirroredXYZDistancesXMenuItem.setText("Measure Mirrored XYZ Distances(X=0 Mirror)");
        measureMirroredXYZDistancesXMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	DalvoZo2.this.measureMirroredDistancesXMenuItemActionPerformed(false);
            }
        });
        measureMirroredXYZDistancesXMenuItem.setToolTipText("Measures the x, y and z distances between each Point and their Mirrored Partner using the X = 0 mirror plane.");
        symmetryMenu.add(measureMirroredXYZDistancesXMenuItem);
        symmetryMenu.addSeparator();
        measureMirroredADistancesBestFitMenuItem.setText("Measure Mirrored Absolute Distances(Best Fit Mirror)");
        measureMirroredADistancesBestFitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	DalvoZo2.this.measureMirroredDistancesBestFitMenuItemActionPerformed(true);
            }
        });
        measureMirroredADistancesBestFitMenuItem.setToolTipText("Measures the absolute distances between each Point and their Mirrored Partner using the best fit mirror plane.");
        symmetryMenu.add(measureMirroredADistancesBestFitMenuItem);
        measureMirroredXYZDistancesBestFitMenuItem.setText("Measure Mirrored XYZ Distances(Best Fit Mirror)");
        measureMirroredXYZDistancesBestFitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	DalvoZo2.this.measureMirroredDistancesBestFitMenuItemActionPerformed(false);
            }
        });
        measureMirroredXYZDistancesBestFitMenuItem.setToolTipText("Measures the x, y and z distances between each Point and their Mirrored Partner using the X = 0 mirror plane.");
        symmetryMenu.add(measureMirroredXYZDistancesBestFitMenuItem);
        menuBar.add(symmetryMenu);
        volumeMenu.setText("Volume");
        movePlaneRadioButton.setText("Move Plane");
        movePlaneRadioButton.setToolTipText("Move the volume projection plane.");
        movePlaneRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Entering plane-move mode also shows the plane. This checkbox has an item
                // listener, so this call runs displayPlaneCheckboxItemStateChanged too.
                displayPlaneCheckbox.setSelected(true);
            }
        });
        // An item listener fires on deselection as well as selection. Choosing any other mode in
        // mouseFunctionGroup deselects this button, which turns orbit translation back on, so a
        // drag on the canvas never moves both the view and the plane.
        movePlaneRadioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (movePlaneRadioButton.isSelected()) {
                    view1.orbit.setTranslateEnable(false);
                } else {
                    view1.orbit.setTranslateEnable(true);
                }
            }
        });
        volumeMenu.add(movePlaneRadioButton);
        
        selectAreaRadioButton.setText("Select Area");
        selectAreaRadioButton.setToolTipText("Select an Area for Volume calculation");
        // This listener also runs on both selection and deselection, so its handler sees leaving
        // Select Area as well as entering it.
        selectAreaRadioButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                selectAreaRadioButtonItemStateChanged(evt);
            }
        });
        volumeMenu.add(selectAreaRadioButton);
        volumeMenu.addSeparator();
        
        loadAreaMenuItem.setText("Load Area");
        loadAreaMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.loadAreaMenuItemActionPerformed(evt);
            }
        });
        loadAreaMenuItem.setToolTipText("Loads the area selection from file.");
        volumeMenu.add(loadAreaMenuItem);

        saveAreaMenuItem.setText("Save Area");
        saveAreaMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.saveAreaMenuItemActionPerformed(evt);
            }
        });
        saveAreaMenuItem.setToolTipText("Saves the current area selection.");
        volumeMenu.add(saveAreaMenuItem);
        volumeMenu.addSeparator();
        
        addAreaRadioButton.setText("Add Area");
        addAreaRadioButton.setToolTipText("Add to the Current area selection.");
        addAreaRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	// Add Area and Delete Area are sub-choices of area selection, so picking either
            	// one also switches the main mouse mode to Select Area.
            	selectAreaRadioButton.setSelected(true);
            }
        });
        // Only an action listener is attached, so this default does not force
        // selectAreaRadioButton on at startup.
        addAreaRadioButton.setSelected(true);
        volumeMenu.add(addAreaRadioButton);
     
        deleteAreaRadioButton.setText("Delete Area");
        deleteAreaRadioButton.setToolTipText("Delete from the current area selection.");
        deleteAreaRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	selectAreaRadioButton.setSelected(true);
            }
        });
        volumeMenu.add(deleteAreaRadioButton);
        volumeMenu.addSeparator();
        
        removePolygonsMenuItem.setText("Delete Selected Polygons");
        removePolygonsMenuItem.setToolTipText("Delete polygons from the current mesh.");
        removePolygonsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removePolygonsMenuItemActionPerformed(evt);
            }
        });
        volumeMenu.add(removePolygonsMenuItem);
        
        trimToPlaneMenuItem.setText("Trim to Plane");
        trimToPlaneMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.trimToPlaneMenuItemActionPerformed(evt);
            }
        });
        volumeMenu.add(trimToPlaneMenuItem);
        volumeMenu.addSeparator();
        
        clearAreaMenuItem.setText("Clear Area");
        clearAreaMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.clearAreaMenuItemActionPerformed(evt);
            }
        });
        clearAreaMenuItem.setToolTipText("Clears the current area selection.");
        volumeMenu.add(clearAreaMenuItem);
        volumeMenu.addSeparator();
        displayPlaneCheckbox.setText("Display Plane");
        displayPlaneCheckbox.setToolTipText("Measure Volume using Projection method. Uses selected Area and Plane.");
        displayPlaneCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                DalvoZo2.this.displayPlaneCheckboxItemStateChanged(evt);
            }
        });
        volumeMenu.add(displayPlaneCheckbox);
        newPlaneMenuItem.setText("New Plane");
        newPlaneMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.newPlaneMenuItemActionPerformed(evt);
            }
        });
        newPlaneMenuItem.setToolTipText("Resets the red plane to the origin.");
        volumeMenu.add(newPlaneMenuItem);
        setPlaneMenuItem.setText("Set Plane");
        setPlaneMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.setPlaneMenuItemActionPerformed(evt);
            }
        });
        setPlaneMenuItem.setToolTipText("Sets the plane to specific position and orientation.");
        volumeMenu.add(setPlaneMenuItem);
        symPlaneMenuItem.setText("Estimate Symmetry Plane");
        symPlaneMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.symPlaneMenuItemActionPerformed(evt);
            }
        });
        symPlaneMenuItem.setToolTipText("Sets the plane to the symmetry plane estimated from the template.");
        volumeMenu.add(symPlaneMenuItem);
        volumePMethodMenuItem.setText("Measure Volume (PM)");
        volumePMethodMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	DalvoZo2.this.measureVolumeActionPerformed(evt);
            }
        });
        volumePMethodMenuItem.setToolTipText("Measure Volume using Projection method. Uses selected Area and Plane.");
        volumePMethodMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Help16.gif")));
        volumeMenu.add(volumePMethodMenuItem);
        volumePMethodMenuItem.setEnabled(true);
        
        batchVolumeMenuItem.setText("Batch Measure Volume to Plane");
        batchVolumeMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.batchAreaMenuItemActionPerformed(evt);
            }
        });
        batchVolumeMenuItem.setToolTipText("Batch measures the volume to current plane");
        volumeMenu.add(batchVolumeMenuItem);
        
        volumeSMethodMenuItem.setText("Measure Volume To Surface");
        volumeSMethodMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.measureVolumeToSurfaceActionPerformed(evt);
            }
        });
        volumeSMethodMenuItem.setToolTipText("Measure Volume from patch to aligned surface. Uses selected Area and current surface.");
        volumePMethodMenuItem.setIcon(new ImageIcon(
                getClass().getClassLoader().getResource("DalvoZo/icons/Help16.gif")));
        volumeMenu.add(volumeSMethodMenuItem);
        volumeSMethodMenuItem.setEnabled(true);
        
        batchVolumeSMenuItem.setText("Batch Measure Volume to Surface");
        batchVolumeSMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.batchVolumeMenuItemActionPerformed(evt);
            }
        });
        batchVolumeSMenuItem.setToolTipText("Batch measures the volume to surfaces");
        volumeMenu.add(batchVolumeSMenuItem);
        
        
        menuBar.add(volumeMenu);

        addPluginMenuItem = new JMenuItem();
        addPluginMenuItem.setText("Add a plugin");
        addPluginMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.addPluginMenuItemActionPerformed(evt);
            }
        });
        addPluginMenuItem.setToolTipText("Add a plugin");
        pluginMenu.add(addPluginMenuItem);
	
		        
		removePluginMenuItem = new JMenuItem();
		removePluginMenuItem.setText("Remove an existing plugin");
        removePluginMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removePluginMenuItemActionPerformed(evt);
            }
        });
        removePluginMenuItem.setToolTipText("Remove a plugin");
		pluginMenu.add(removePluginMenuItem);
		pluginMenu.add(factoryMenu);
		// Only the default factory gets a menu entry here. The entry is in no ButtonGroup and
		// starts unselected, even though the default factory is active from the start.
		JRadioButtonMenuItem defaultObjectGeomMenuItem = new JRadioButtonMenuItem();
		defaultObjectGeomMenuItem.setText(DefaultObjectGeometryFactory.class.getName());
		// The action command must equal the key used in factories. The listener looks the factory
		// up by this string, and a command with no matching key would set objFactory to null.
		defaultObjectGeomMenuItem.setActionCommand(DefaultObjectGeometryFactory.class.getName());
        defaultObjectGeomMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
            	String cmd = ae.getActionCommand();
            	// This replaces objFactory with the instance held in factories. That is a
            	// different object from the one objFactory was initialised with at the field
            	// declaration, although both are DefaultObjectGeometryFactory.
            	objFactory = factories.get(cmd);
            }
        });

		factories.put(DefaultObjectGeometryFactory.class.getName(), new DefaultObjectGeometryFactory());
		factoryMenu.add(defaultObjectGeomMenuItem);
        menuBar.add(pluginMenu);


        helpMenu.setText("Help");

        helpMenuItem.setText("Online Help");
        helpMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DalvoZo2.this.helpMenuItemActionPerformed(evt, "docs.example/DalvoZo/help/index.htm");
            }
        });

        helpMenuItem.setToolTipText("Open your Web browser and open to the Online help page.");
        helpMenuItem.setIcon(new ImageIcon(
            getClass().getClassLoader().getResource("DalvoZo/icons/Help16.gif")));
        helpMenu.add(helpMenuItem);
        
        JMenuItem wikiMenuItem = new JMenuItem("Go to the project wiki");
        wikiMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	DalvoZo2.this.helpMenuItemActionPerformed(evt, "tracker.example:8080/test/wiki/DalvoZo");
            }
        });
        helpMenu.add(wikiMenuItem);
        
        JMenuItem bugsMenuItem = new JMenuItem("Report a bug"); 
        bugsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	DalvoZo2.this.helpMenuItemActionPerformed(evt, "tracker.example:8080/newticket");
            }
        });
        helpMenu.add(bugsMenuItem);
        
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
        // A plain AWT Container with a left-aligned flow. The main and template toolbars sit side
        // by side along the top, at a preferred height of 35.
        toolbarPanel = new Container();
        toolbarPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        // All four toolbars must exist before they are added below, and before any menu listener
        // that calls editTemplateToolBar.select can run.
        createMainToolBar();
        createTemplateToolBar();
        createDisplayToolBar();
        createEditTemplateToolBar();
        toolbarPanel.add(mainToolBar);
        toolbarPanel.add(templateToolBar);
        templateToolBar.setVisible(true);
        toolbarPanel.setPreferredSize(new Dimension(600, 35));
        add(toolbarPanel, BorderLayout.PAGE_START);
        // BEFORE_LINE_BEGINS is the west side in a left-to-right layout, so the edit toolbar runs
        // down the left of the frame and the display toolbar sits at the left of the bottom strip.
        add(editTemplateToolBar, BorderLayout.BEFORE_LINE_BEGINS);
        bottomPanel.add(displayToolBar, BorderLayout.BEFORE_LINE_BEGINS);

        // Sizes the frame to its children's preferred sizes. It must come after every component
        // has been added.
        pack();
    }

    /**
     * Measures the volume between the face and a plane using the
     * marked or [re]created area
     */
    public void measureVolumeActionPerformed(ActionEvent evt) {
        float vol = selection.getVolumeToPlane(plane);
        System.out.println("Volume = " + vol);
        JOptionPane.showMessageDialog(this, "Volume to plane = " + vol, "Volume measurement result",
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Measures the volume between the face and the object geometry
     */
    public void measureVolumeToSurfaceActionPerformed(ActionEvent evt) {
        float vol = selection.getVolumeToSurface(objGeom);
        System.out.println("Volume = " + vol);
        JOptionPane.showMessageDialog(this, "Volume to surface = " + vol, "Volume measurement result",
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * saves an area file
     */
    public void saveAreaMenuItemActionPerformed(ActionEvent evt) {
        String saveFile = getFile(true, "area files", "area");
        if (saveFile == null) {
            return;
        }
        try {
            selection.write(saveFile);
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(this, e, "Error in saveAreaMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * loads an area file and puts it on the screen
     */
    public void loadAreaMenuItemActionPerformed(ActionEvent evt) {
        String loadFile = getFile(false, "area files", "area");
        if (loadFile == null) {
            return;
        }
        // The loaded area replaces the current selection, so later volume measurements use it.
        selection = new TriangleSelectionJ3D();
        selection.read(loadFile);
        // Only one area is shown at a time; the previous area's branch group is detached before
        // the new one is added.
        if (areabg != null) {
            areabg.detach();
        }
        areabg = selection.makeSelection();
        objScale.addChild(areabg);
    }

    /**
     * reads in a list of area files and computes their volume
     *
     * saves the results in a comma separated variable file
     *
     * file format is:
     * area file
     * area file ...
     * etc
     *
     */
    public void batchAreaMenuItemActionPerformed(ActionEvent evt) {
        String batchFile = getFile(false, "batch area files", "txt");
        if (batchFile == null) {
            return;
        }
        String resFile = getFile(true, "volume results file", "csv");
        if (resFile == null) {
            return;
        }
        try {
            PrintWriter pw = new PrintWriter(resFile);
            FileReader fr = new FileReader(batchFile);
            StreamTokenizer st = new StreamTokenizer(fr);
            File f = new File(batchFile);
            // Every file named in the batch file is resolved against the batch file's own
            // directory; for /data/batch.txt and a.area the path read is /data/a.area.
            String directory = f.getParent() + File.separatorChar;
            // Allows filenames to be passed without the quotechar
            st.wordChars('_', '_');
            st.wordChars(':', ':');
            st.wordChars(';', ';');
            st.wordChars('-', '-');
            // Commas count as separators, so names may be listed on one line as "a.area, b.area"
            // or one per line.
            st.whitespaceChars(',', ',');
            st.parseNumbers();
            st.quoteChar('"');
            st.slashSlashComments(true);
            st.slashStarComments(true);

            st.nextToken();
            while (st.ttype != StreamTokenizer.TT_EOF) {
                TriangleSelectionJ3D selection = new TriangleSelectionJ3D();
                selection.read(directory + st.sval);
                float vol = selection.getVolumeToPlane(plane);
                // One result row per area file: "name, volume".
                pw.println(st.sval + ", " + vol);
                st.nextToken();
            }
            // The results are only complete on disk once the writer is flushed and closed; an
            // exception earlier skips this.
            pw.flush();
            pw.close();
            fr.close();
        } catch (Exception e) {
            System.out.println("Error in batchAreaMenuItemActionPerformed: " + e);
            JOptionPane.showMessageDialog(this, e, "Error in batchAreaMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * reads a list of files and calculates the volume between
     * the surface and the area stored in the file
     */
    public void batchVolumeMenuItemActionPerformed(ActionEvent evt) {
        String batchFile = getFile(false, "batch area and obj files", "txt");
        if (batchFile == null) {
            return;
        }
        String resFile = getFile(true, "volume results file", "csv");
        if (resFile == null) {
            return;
        }
        try {
            PrintWriter pw = new PrintWriter(resFile);
            FileReader fr = new FileReader(batchFile);
            StreamTokenizer st = new StreamTokenizer(fr);
            File f = new File(batchFile);
            String directory = f.getParent() + File.separatorChar;
            // Allows filenames to be passed without the quotechar
            st.wordChars('_', '_');
            st.wordChars(':', ':');
            st.wordChars(';', ';');
            st.wordChars('-', '-');
            st.whitespaceChars(',', ',');
            st.parseNumbers();
            st.quoteChar('"');
            st.slashSlashComments(true);
            st.slashStarComments(true);

            st.nextToken();
            // One geometry instance is reused for every row; each read replaces the previous
            // object.
            ObjectGeometry obj=objFactory.createInstance();
            while (st.ttype != StreamTokenizer.TT_EOF) {
                TriangleSelectionJ3D selection = new TriangleSelectionJ3D();
                selection.read(directory + st.sval);
                // st.sval is about to be overwritten by the object file name, so the area file
                // name is kept here for the result row.
                String selStr = st.sval;
                st.nextToken();
                // Rows are read as pairs: an area file token followed by an object file token,
                // both relative to the batch file's directory.
                obj.read(directory + st.sval, ObjectGeometry.getImgFile(directory+st.sval));
                float vol = selection.getVolumeToSurface(obj);
                // Each result row is "area, obj, volume", for example "left.area, face1.obj, 3.2".
                pw.println(selStr + ", " + st.sval + ", " + vol);
                st.nextToken();
            }
            pw.flush();
            pw.close();
            fr.close();
        } catch (Exception e) {
            System.out.println("Error in batchVolumeMenuItemActionPerformed: " + e);
            JOptionPane.showMessageDialog(this, e, "Error in batchVolumeMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
    * reads in a list of components and creates obj files for them
    */
    private void pcaReconstructMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "CSV files", "csv");
        if (listfile == null) {
            return;
        }
        String pc3file = getFile(false, "PC3 files", "pc3");
        if (pc3file == null) {
            return;
        }
        TypeInDialog td = new TypeInDialog(this, "Maximum number of components?", "Component count");
        td.setVisible(true);
        if (!td.hitOK()) {
            return;
        }
        int shapeCount = Integer.parseInt(td.getText());
        td = new TypeInDialog(this, "Output directory?", "Output directory");
        td.setVisible(true);
        if (!td.hitOK()) {
            return;
        }
        String outdir = td.getText();
        try (FileInputStream fis = new FileInputStream(listfile)) {
            MorphableModel morph = new MorphableModel();
            morph.readShapeComponents(pc3file, shapeCount);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            File f = new File(listfile);
            String directory = f.getParent() + File.separatorChar;
            // The output directory typed in is taken relative to the list file's directory; for
            // list /data/list.csv and "out" this gives /data/out/.
            outdir = directory + outdir + File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            // The Morphable Model files use path names as row descriptors
            // this can cause problems in the parser
            // We thus need to allow these symbols to occur in words
            st.ordinaryChar('_');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            // Path separators must be word characters so a relative path such as sub/face.obj
            // comes through as a single token rather than being split at the separator.
            st.wordChars('/', '/');
            st.whitespaceChars(',', ',');
            // Line ends must come through as tokens: each CSV row is one record and the loops
            // below use TT_EOL to tell where one row's values stop.
            st.eolIsSignificant(true);
            st.nextToken();
            double[] comps = new double[shapeCount];
            String objfile = null;
            int i;
            // skip initial line
            while ((st.ttype != StreamTokenizer.TT_EOL)
                    && (st.ttype != StreamTokenizer.TT_EOF)) {
                st.nextToken();
            }
            // Moves past the header's line end to the first token of the first data row.
            st.nextToken();
            while (st.ttype != StreamTokenizer.TT_EOF) {
                // A word or quoted string at the start of a row names the output file, placed
                // under the output directory.
                if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                    objfile = outdir + st.sval;
                }
                // Reads at most shapeCount values from the row, stopping early at the end of the
                // line or file; a row with more columns leaves the extra values for the skip loop
                // below.
                for (i = 0; (st.ttype != StreamTokenizer.TT_EOL) && (st.ttype != StreamTokenizer.TT_EOF) && (i < shapeCount); i++) {
                    comps[i] = PCA.readDouble(st);
                }
                // Discards any columns beyond shapeCount so the next pass starts at a fresh row.
                if ((st.ttype != StreamTokenizer.TT_EOL) && (st.ttype != StreamTokenizer.TT_EOF)) {
                    // not consumed whole line
                    while ((st.ttype != StreamTokenizer.TT_EOL) && (st.ttype != StreamTokenizer.TT_EOF)) {
                        st.nextToken();
                    }
                }
                if (objfile != null) {
                    ObjectGeometry objTmp = morph.reconstruct(comps);
                    f = new File(objfile);
                    File parent = f.getParentFile();
                    if (!parent.exists() && !parent.mkdirs()) {
                        System.out.println("Unable to create directories");
                        JOptionPane.showMessageDialog(this, "Unable to create directories", "Error in pcaReconstructMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
                    } else {
                        objTmp.write(objfile, ObjectGeometry.getImgFile(objfile));
                    }
                    objfile = null;
                    // A fresh zeroed array for every row, so a row with fewer values than
                    // shapeCount gets 0.0 for the rest rather than the previous row's numbers.
                    // With shapeCount 3 and a row holding only 0.5 and -1.2, the third component
                    // is 0.0.
                    comps = new double[shapeCount];
                    i = 0;
                }
                // Steps past the line end to the first token of the next row.
                st.nextToken();
            }
            // The last line may not be terminated
            if (objfile != null) {
                ObjectGeometry objTmp = morph.reconstruct(comps);
                objTmp.write(objfile, ObjectGeometry.getImgFile(objfile));
                objfile = null;
                comps = new double[shapeCount];
            }
        } catch (IOException e) {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in pcaReconstructMenuItemActionPerformed",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private void pairAllPointsRadioButtonActionPerformed(ActionEvent evt) {
        editTemplateToolBar.select(pairAllPointsButton);
        clearPointSelections();
        t3d.clearPairs();
        // -1 means every point already has a partner; otherwise start is the first point of the
        // pair now being built.
        start = t3d.nextPointToPair();
        if (start != -1) {
            // The undo copy is only pushed when there is a point to pair.
            Template3D undoT3d = new Template3D();
            undoT3d.copy(t3d);
            undoTemplateStack.push(undoT3d);
            t3d.setCaptured(start, true);
        } else {
            JOptionPane.showMessageDialog(this,
                "All Points have already been paired. Use Pair 2 Points to change current pairings.",
                "All Points Paired", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
    * reads in a list of obj files and calculates the pca scores
    */
    private void pcaAnalyseMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "Text files", "txt");
        if (listfile == null) {
            return;
        }
        String pc3file = getFile(false, "PC3 files", "pc3");
        if (pc3file == null) {
            return;
        }
        TypeInDialog td = new TypeInDialog(this, "Component count", "Maximum number of components:");
        td.setVisible(true);
        if (!td.hitOK()) {
            return;
        }
        int shapeCount = Integer.parseInt(td.getText());
        String outfile = getFile(true, "CSV files", "csv");
        if (outfile == null) {
            return;
        }
        try (FileInputStream fis = new FileInputStream(listfile); FileWriter writer = new FileWriter(outfile)) {
            MorphableModel morph = new MorphableModel();
            morph.readShapeComponents(pc3file, shapeCount);
            // One geometry instance is reused for every listed object file.
            ObjectGeometry objTmp = objFactory.createInstance();
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            File f = new File(listfile);
            String directory = f.getParent() + File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            // The Morphable Model files use path names as row descriptors
            // this can cause problems in the parser
            // We thus need to allow these symbols to occur in words
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();
            double[] vals;
            // Header row has a trailing separator after each column; with shapeCount 2 it is
            // "Name, shape 0, shape 1, ".
            writer.write("Name, ");
            for (int j = 0; j < shapeCount; j++) {
                writer.write("shape " + j + ", ");
            }
            writer.write("\n");
            while (st.ttype != StreamTokenizer.TT_EOF) {
                // Only word or quoted tokens name object files; anything else in the list is
                // passed over.
                if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                    String objfile = directory + st.sval;
                    objTmp.read(objfile, ObjectGeometry.getImgFile(objfile));
                    // The normalise menu option decides how the scores are computed; only the
                    // first shapeCount scores are written.
                    vals = morph.analyse(objTmp, normaliseCheckboxMenuItem.getState());
                    writer.write(st.sval + ", ");
                    for (int j = 0; j < shapeCount; j++) {
                        writer.write("" + vals[j] + ", ");
                    }
                    writer.write("\n");
                }
                st.nextToken();
            }
            writer.flush();
            writer.close();
            objTmp = null;
        } catch (IOException e) {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in pcaAnalyseMenuItemActionPerformed",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private void createFrom2DMenuItemActionPerformed(ActionEvent evt) {
        t3d = new Template3D(del.izp.getTemplate(), objGeom);
        if (tbg != null) {
            tbg.detach();
        }
        t3d.setSphereSize(sphereSize);
        tbg = t3d.makeTemplate();
        // setSelected only notifies listeners when the state changes, so the box is cleared first
        // to make the following setSelected(true) always fire, even if it was already checked.
        if (displayCheckbox.isSelected()) {
            displayCheckbox.setSelected(false);
        }
        displayCheckbox.setSelected(true);
    }

    private void create2DMenuItemActionPerformed(ActionEvent evt) {
        if (t3d == null) {
            System.out.println("You must load a 3d template first!");
            JOptionPane.showMessageDialog(this, "You must load a 3d template before selecting Move To Face",
                "Error in moveToFaceMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The template is copied onto the undo stack before it is changed, so undo can restore it.
        Template3D undoT3d = new Template3D();
        undoT3d.copy(t3d);
        undoTemplateStack.push(undoT3d);
        Dimension size = del.izp.getSize();
        Template tem = t3d.create2DTemplate(objGeom, size);
        del.izp.setTemplate(tem);
        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        Point3f centre = objGeom.getCentre();
        objScale.addChild(tbg);
        // The pick canvas is bound to a particular branch group, so it has to be remade whenever
        // tbg is replaced.
        templatePickCanvas = new PickCanvas(canv, tbg);
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
        templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
        // Labels are only created when names are shown and none exist yet; existing labels are
        // left as they are.
        if (displayNamesCheckbox.getState() && tnbg == null) {
            tnbg = t3d.makeLabels();
            objScale.addChild(tnbg);
        }
        setStatus("Move to Face Complete.");
    }

    private void batchCreateFrom2DMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "Text files", "txt");
        if (listfile == null) {
            return;
        }
        try {
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            String directory = new File(listfile).getParent() + File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            // The Morphable Model files use path names as row descriptors
            // this can cause problems in the parser
            // We thus need to allow these symbols to occur in words
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();
            Vector<String> inputFiles = new Vector<>();
            String temfile;
            int i = 0;
            while (st.ttype != StreamTokenizer.TT_EOF) {
                // Only word or quoted tokens are taken as file names; for each one a 3D template
                // is built from the current 2D template and saved next to that file.
                if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                    temfile = directory + st.sval;
                    inputFiles.add(temfile);
                    objGeom.read(temfile);
                    t3d = new Template3D(del.izp.getTemplate(), objGeom);
                    t3d.saveTemplate(temfile, false);
                    i++;
                }
                st.nextToken();
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error in batch create from 2D: " + ex, "Error in batchcreate from 2D", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        if (tbg != null) {
            tbg.detach();
        }
        // After the loop t3d is the template built for the last file in the list, and that is the
        // one rebuilt for display.
        t3d.setSphereSize(sphereSize);
        tbg = t3d.makeTemplate();
    }

    private void batchCreate2DMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "Text files", "txt");
        if (listfile == null) {
            return;
        }
        try {
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            String directory = new File(listfile).getParent() + File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            // The Morphable Model files use path names as row descriptors
            // this can cause problems in the parser
            // We thus need to allow these symbols to occur in words
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();
            Vector<String> inputFiles = new Vector<>();
            String objFile, temFile, textureFile;
            int i = 0;
            while (st.ttype != StreamTokenizer.TT_EOF) {
                // Each row names an object file followed by its 3D template file, both relative to
                // the list file's directory.
                if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                    objFile = directory + st.sval;  //gets obj path
                    st.nextToken();//get tem path
                    // Skips tokens up to the next word, which is taken as the template path for
                    // this object.
                    while (st.ttype != StreamTokenizer.TT_WORD) {
                        st.nextToken();
                    }
                    temFile = directory + st.sval; //gets tem path
                    inputFiles.add(objFile);
                    textureFile = getReadTextureFileName(objFile);
                    objGeom.read(objFile, textureFile);
                    Image img = objGeom.getImage();
                    // The 2D template is laid out in the pixel frame of the object's texture
                    // image.
                    Dimension d = new Dimension(img.getWidth(null), img.getHeight(null));
                    t3d = new Template3D();
                    t3d.makeTemplate(temFile);
                    Template template = t3d.create2DTemplate(objGeom, d);
                    //need to write out template file.
                    int length = objFile.length();
                    //replaces the 3 character extension with tem
                    String temName = objFile.substring(0, length - 3);
                    temName = temName + "tem";
                    template.write(temName);
                    i++;
                }
                st.nextToken();
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error in batch create from 2D: " + ex, "Error in batchcreate from 2D", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        if (tbg != null) {
            tbg.detach();
        }
        t3d.setSphereSize(sphereSize);
        tbg = t3d.makeTemplate();
    }

    private void convertToObjMenuItemActionPerformed(ActionEvent evt) {
        ObjectGeometry newObj = objFactory.createInstance(t3d,objGeom);
        objGeom = newObj;
        redisplay();
    }

    private void removeHairMenuItemActionPerformed(ActionEvent evt) {
        t3d.removeOuterHairLine(tbg);
        // Cleared and set again so the checkbox listeners run even when it was already checked.
        if (displayCheckbox.isSelected()) {
            displayCheckbox.setSelected(false);
        }
        displayCheckbox.setSelected(true);
    }

    private void setSphereSizeMenuItemActionPerformed(ActionEvent evt) {
        if (objGeom != null) {
            String value = JOptionPane.showInputDialog(this, "Sphere Size:",
                Float.valueOf(sphereSize));
            if (value != null) {
                try {
                    sphereSize = Float.parseFloat(value);
                    // The undo copy is pushed only after the number has parsed, so an invalid
                    // entry leaves the stack unchanged.
                    Template3D undoT3d = new Template3D();
                    undoT3d.copy(t3d);
                    undoTemplateStack.push(undoT3d);
                    t3d.setSphereSize(sphereSize);
                    if (tbg != null) {
                        tbg.detach();
                    }
                    tbg = t3d.makeTemplate();
                    Point3f centre = objGeom.getCentre();
                    tbg.setCapability(17);
                    tbg.setCapability(13);
                    objScale.addChild(tbg);
                    templatePickCanvas = new PickCanvas(canv, tbg);
                    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
                    templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
                    if (displayNamesCheckbox.getState() && tnbg == null) {
                        tnbg = t3d.makeLabels();
                        objScale.addChild(tnbg);
                    }
                    setStatus("Sphere Size set to: " + value);
                } catch (NumberFormatException nfe) {
                    setStatusError("Invalid Number : " + value);
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu.",
                "Set Sphere Size Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void setFontSizeMenuItemActionPerformed(ActionEvent evt) {
        if (objGeom != null) {
            String value = JOptionPane.showInputDialog(this, "Font Size:",
                Integer.valueOf(t3d.getFontSize()));
            if (value != null) {
                try {
                    int fontSize = Integer.parseInt(value);
                    t3d.setFontSize(fontSize);
                    // Labels are only rebuilt when names are shown; otherwise the new size takes
                    // effect the next time labels are made.
                    if (displayNamesCheckbox.getState()) {
                        if (tnbg != null) {
                            tnbg.detach();
                        }
                        tnbg = t3d.makeLabels();
                        objScale.addChild(tnbg);
                    }
                    setStatus("Label font size set to: " + value);
                } catch (NumberFormatException nfe) {
                    setStatusError("Invalid Number : " + value);
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu.",
                "Set Sphere Size Error", JOptionPane.ERROR_MESSAGE);
        }
    }

	private void orientate3PointMenuItemActionPerformed(boolean defaultMethod) {
        // Orientation moves the geometry, so the template spheres, the pick canvas and the labels
        // are all rebuilt afterwards.
        if (defaultMethod) {objGeom.orientateThreePoint(t3d); }
        else {objGeom.orientateThreePointAlternative(t3d); }
        redisplay();
        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        Point3f centre = objGeom.getCentre();
        tbg.setCapability(17);
        tbg.setCapability(13);
        objScale.addChild(tbg);
        templatePickCanvas = new PickCanvas(canv, tbg);
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
        templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
        if (displayNamesCheckbox.getState()) {
            if (tnbg == null) {
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
            }
        }
        displayCheckbox.setState(true);
        if (displayNamesCheckbox.getState()) {
            if (tnbg != null) {
                tnbg.detach();
            }
            tnbg = t3d.makeLabels();
            objScale.addChild(tnbg);
        }
        setStatus("Orientation Complete");
	}
	private void orientateDialogMenuItemActionPerformed() {
        setPreviewPlatform();

		rDialog = new RotationDialog(this);
		rDialog.reset();
		rDialog.setVisible(true);
	}

    public void rotateObjectTemplateXYZ(double x, double y, double z) {
        x = Math.toRadians(x);
        y = Math.toRadians(y);
        z = Math.toRadians(z);
        Matrix3d rot = new Matrix3d();
        rot.setIdentity();
        Matrix3d temp = new Matrix3d();
        temp.setIdentity();
        temp.rotX(x);
        rot.mul(temp);
        temp.rotY(y);
        rot.mul(temp);
        temp.rotZ(z);
        rot.mul(temp);
        // For a rotation matrix the transpose is its inverse, so this applies the opposite of
        // Rx*Ry*Rz. That equals the inverse rotations taken in Z, Y, X order.
        rot.transpose();
        Transform3D t3dRotate = new Transform3D();
        t3dRotate.set(rot);
        Matrix4d mat = new Matrix4d();
        t3dRotate.get(mat);
        // The mesh and the template get the same matrix, so landmark points stay on the surface
        // after the turn.
        objGeom.transform(mat);
        t3d.transform(mat);
        redisplay();
        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        Point3f centre = objGeom.getCentre();
        // Capabilities are set before addChild, because Java3D refuses capability changes once the
        // group is live. ALLOW_DETACH is what lets the next rebuild call tbg.detach().
        tbg.setCapability(BranchGroup.ALLOW_DETACH);
        tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        objScale.addChild(tbg);
        // The pick canvas is rebuilt because the old one still points at the detached branch
        // group. Picking is bounded by a sphere of radius 1000 about the origin, starting from the
        // mesh centre.
        templatePickCanvas = new PickCanvas(canv, tbg);
        BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 1000);
        templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
        // Labels are only added when none are attached, so existing labels are left as they are
        // here.
        if (displayNamesCheckbox.getState() && tnbg == null) {
            tnbg = t3d.makeLabels();
            objScale.addChild(tnbg);
        }
        setStatus("Orientation Complete");
    }

    private void loadNamesMenuItemActionPerformed(ActionEvent evt) {
        //choose name text file
        String nameFile = getFile(false, "Name text files", "txt");
        if (nameFile == null) {
            return;
        }
        ArrayList<String> names = new ArrayList();
        try {
            //open file
            FileInputStream fis = new FileInputStream(nameFile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            //configure
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            st.wordChars('_', '_');
            // Digits, '.' and '-' are made ordinary first to drop their numeric parsing, then made
            // word characters. A name such as "007" or "-1.5" then arrives as a word with its text
            // unchanged.
            st.ordinaryChars('0', '9');
            st.ordinaryChars('.', '.');
            st.ordinaryChars('-', '-');
            st.wordChars('0', '9');
            st.wordChars('.', '.');
            st.wordChars('-', '-');
            st.nextToken();
            while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
                    String name = st.sval;
                    names.add(name);
                } else if (st.ttype == StreamTokenizer.TT_NUMBER) {
                    String name = "" + st.nval;
                    names.add(name);
                }
                st.nextToken();
            }
            // Names are kept in file order. Empty entries cannot occur because only word, quoted
            // and number tokens are added.
            t3d.setPointNames(names);
            //regenerate names
            if (displayNamesCheckbox.getState()) {
                if (tnbg != null) {
                    tnbg.detach();
                }
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
            }
            fis.close();
            fir.close();
            setStatus("Names Loaded.");
        } catch (IOException e) {
            setStatusError("IO Error");
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in loadNamesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveNamesMenuItemActionPerformed(ActionEvent evt) {
        try {
            String filename = getFile(true, "Text Files", "txt");
            if (filename == null) {
                return;
            }
            filename = checkExtension(filename, "txt");
            Writer writer = new FileWriter(filename);
            t3d.writePointNames(writer);
            writer.flush();
            writer.close();
            setStatus("" + "Point Names Saved.");
        } catch (Exception e) {
            System.out.print(e);
            setStatusError("Save Point Names Failed.");
            JOptionPane.showMessageDialog(this, e, "Error in saveNamesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void loadPairPointsMenuItemActionPerformed(ActionEvent evt) {
        String filename = getFile(false, "Symmetry File", "sym2");
        if (filename == null) {
            return;
        }
        filename = checkExtension(filename, "sym2");
        int ret = t3d.loadPointPairs(filename);
        // loadPointPairs reports failures as negative codes (-1 not found, -2 read failure, -3 too
        // few template points). Any other value is the number of pairs loaded.
        switch (ret) {
            case -1:
                setStatusError(filename + " not found.");
                break;
            case -3:
                setStatusError(filename + " load stopped. Not enough points in the Template.");
                break;
            case -2:
                setStatusError(filename + " load failed.");
                break;
            default:
                setStatus(filename + " loaded. Pairs:" + ret);
                break;
        }
    }

    private void savePointPairsMenuItemActionPerformed(ActionEvent evt) {
        String filename = getFile(true, "Symmetry File", "sym2");
        if (filename == null) {
            return;
        }
        filename = checkExtension(filename, "sym2");
        if (t3d.savePointPairs(filename)) {
            setStatus(filename + " saved.");
        } else {
            setStatusError("Save failed.");
        }
    }

    private void mirrorXTemplateMenuItemActionPerformed(ActionEvent evt) {
        // The snapshot is pushed before the template is changed, so popping it restores the state
        // before this action.
        Template3D undoT3d = new Template3D();
        undoT3d.copy(t3d);
        undoTemplateStack.push(undoT3d);
        t3d.mirrorPointXZero();
        // The pair swap always follows the X mirror here, in both the template and the mesh mirror
        // actions.
        t3d.swapPairCoords();
        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        objScale.addChild(tbg);
        if (objGeom != null) {
            templatePickCanvas = new PickCanvas(canv, tbg);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 1000);
            templatePickCanvas.setShapeBounds(bounds, new Point3d(objGeom.getCentre()));
        }

        if (displayNamesCheckbox
                .getState()) {
            if (tnbg != null) {
                tnbg.detach();
            }
            tnbg = t3d.makeLabels();
            objScale.addChild(tnbg);
        }
        setStatus("Points Mirrored using X-axis.");
    }

    private void symmetriseMenuItemActionPerformed(ActionEvent evt) {
        try {
            Template3D undoT3d = new Template3D();
            undoT3d.copy(t3d);
            undoTemplateStack.push(undoT3d);
            objGeom.symmetrise(t3d);
            redisplay();
            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            objScale.addChild(tbg);

            if (displayNamesCheckbox
                    .getState()) {
                if (tnbg != null) {
                    tnbg.detach();
                }
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
            }
            setStatus("Points Mirrored using X-axis.");
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in symmetriseMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void mirrorXMeshMenuItemActionPerformed(ActionEvent evt) {
        try {
            // Mesh and template are mirrored about the same plane, x = 0, so they stay aligned. No
            // undo snapshot is pushed for this action.
            objGeom.mirrorVerticesX(0);
            t3d.mirrorPointXZero();
            t3d.swapPairCoords();
            redisplay();

            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            objScale.addChild(tbg);
            templatePickCanvas = new PickCanvas(canv, tbg);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 1000);
            templatePickCanvas.setShapeBounds(bounds, new Point3d(objGeom.getCentre()));

            if (displayNamesCheckbox
                    .getState()) {
                if (tnbg != null) {
                    tnbg.detach();
                }
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
            }
            setStatus("Mesh Mirrored using X-axis.");
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in mirrorXMeshMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void measureFaceMenuItemActionPerformed(ActionEvent evt) {
        try {
            // The writer wraps System.out and is only flushed, not closed. Closing it would close
            // the console stream.
            Writer writer = new PrintWriter(System.out);
            t3d.writeMeasureNumberedHeaders(writer);
            t3d.writeAllMeasures(writer);
            writer.flush();
            setStatus("Measures Printed to Console.");
        } catch (Exception e) {
            System.out.print(e);
            setStatusError("Error Printing Measures to Console.");
            JOptionPane.showMessageDialog(this, e, "Error in measureFaceMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void measureFaceToFileMenuItemActionPerformed(ActionEvent evt) {
        //choose output file
        String filename = getFile(true, "Comma-Separated Values", "csv");
        if (filename == null) {
            return;
        }
        filename = checkExtension(filename, "csv");
        // FileWriter creates or truncates the file here, before the header dialog. Cancelling
        // therefore leaves an empty file behind.
        try (Writer writer = new FileWriter(filename)) {

            // Custom button text
            Object[] options = {"Numbers", "Names", "Cancel"};
            int n = JOptionPane.showOptionDialog(this,
                    "<html>Choose Column Header type:<ul><li>Standard Numbers- 'point 5 x'</li><li>Custom Names - 'cLr x'</li></ul></html>",
                    "Choose Column Headers",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            // showOptionDialog returns the option index, or CLOSED_OPTION (-1) when the dialog is
            // closed. Closing falls through to the cancel branch.
            switch (n) {
                case 0://numbers
                    t3d.writeMeasureNumberedHeaders(writer);
                    break;
                case 1://names
                    t3d.writeMeasureNameHeaders(writer);
                    break;
                default://cancelled
                    writer.close();
                    return;
            }

            t3d.writeAllMeasures(writer);
            writer.flush();
            writer.close();
            setStatus("Measures to File Complete.");
        } catch (Exception e) {
            System.out.print(e);
            setStatusError("Measures to File Failed.");
            JOptionPane.showMessageDialog(this, e, "Error in measureFaceToFileMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void moveToFaceMenuItemActionPerformed(ActionEvent evt) {
        if (t3d == null) {
            System.out.println("You must load a 3d template first!");
            JOptionPane.showMessageDialog(this, "You must load a 3d template before selecting Move To Face",
                    "Error in moveToFaceMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Template3D undoT3d = new Template3D();
        undoT3d.copy(t3d);
        undoTemplateStack.push(undoT3d);
        t3d.moveToSurface(objGeom);
        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        Point3f centre = objGeom.getCentre();
        objScale.addChild(tbg);
        templatePickCanvas = new PickCanvas(canv, tbg);
        BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 1000);
        templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));

        if (displayNamesCheckbox.getState() && tnbg == null) {
            tnbg = t3d.makeLabels();
            objScale.addChild(tnbg);
        }
        setStatus("Move to Face Complete.");
    }

    private void copyTemplateMenuItemActionPerformed(ActionEvent evt) {
        // The snapshot is pushed before the file dialogs, so a cancelled copy still leaves an
        // entry on the undo stack.
        if (t3d != null) {
            Template3D undoT3d = new Template3D();
            undoT3d.copy(t3d);
            undoTemplateStack.push(undoT3d);
        }
        try {
            String objfilename = getFile(false, "Original Object File", "obj");
            if (objfilename == null) {
                return;
            }
            String t3dfilename = getFile(false, "Original Template3D File", "t3d");
            if (t3dfilename == null) {
                return;
            }
            ObjectGeometry srcObj = objFactory.createInstance();
            // The source mesh is only used to carry positions across. The error text below assumes
            // it shares its vertex structure with objGeom.
            srcObj.read(objfilename, ObjectGeometry.getImgFile(objfilename));
            t3d.readTemplate(t3dfilename);
            t3d.copyLocation(srcObj, objGeom);
            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            Point3f centre = objGeom.getCentre();
            objScale.addChild(tbg);

            templatePickCanvas = new PickCanvas(canv, tbg);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 1000);
            templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));

            if (displayNamesCheckbox.getState() && tnbg == null) {
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
            }
            setStatus("Copy Location Complete.");
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Problem copying locations, make sure the source and target object files have the same mesh structure",
                    "Error in copyTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public Canvas3D getCanvas() {
        return canv;
    }

    public ViewingPlatform getMainViewPlatform() {
        return view1.getViewingPlatform();
    }

    public JFileChooser getFileChooser() {
        JFileChooser chooser;
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        } else {
            chooser = new JFileChooser(currentDirectory);
        }
        return chooser;
    }

    public String getFile(boolean save, String description, String ext) {
        JFileChooser chooser;
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        } else {
            chooser = new JFileChooser(currentDirectory);
        }
        if (save) {
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        } else {
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        }
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension(ext);
        filter.setDescription(description);
        chooser.setFileFilter(filter);
        int returnVal;
        if (save) {
            returnVal = chooser.showSaveDialog(this);
        } else {
            returnVal = chooser.showOpenDialog(this);
        }
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The chosen folder is remembered so the next chooser opens there. Returns the
            // absolute path, or null on cancel, close or error.
            currentDirectory = chooser.getSelectedFile().getParent();
            return chooser.getSelectedFile().getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * This overload always shows an open dialog, whatever the extensions are.
     */
    public String getFile(boolean save, String description, String[] exts) {
        JFileChooser chooser;
        if (currentDirectory == null) {
            chooser = new JFileChooser();
        } else {
            chooser = new JFileChooser(currentDirectory);
        }
        ExampleFileFilter filter = new ExampleFileFilter();
        for (String element : exts) {
            filter.addExtension(element);
        }
        filter.setDescription(description);
        chooser.setFileFilter(filter);
        int returnVal;
        returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            currentDirectory = chooser.getSelectedFile().getParent();
            return chooser.getSelectedFile().getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * adds extension to filename if not present - returns new filename
     * @param filename Complete path and filename
     * @param ext Extension - without '.'
     * @return complete path and filename with extension
     */
    public String checkExtension(String filename, String ext) {
        // Compares the last ext.length()+1 characters with "." + ext, ignoring case. For example
        // "a.CSV" with "csv" compares ".CSV" and is returned unchanged, while "a.txt" becomes
        // "a.txt.csv". The filename must be at least ext.length()+1 characters long or substring
        // throws StringIndexOutOfBoundsException.
        String last4 = filename.substring(filename.length() - ext.length() - 1, filename.length());
        if (last4.compareToIgnoreCase("." + ext) != 0) {
            return filename += "." + ext; // add extension to filename
        } else {
            return filename;
        }
    }

    private void warp3DTemplateMenuItemActionPerformed(ActionEvent evt, int warpMethod) {
        if (t3d == null) {
            System.out.println("You must load a 3d template first!");
            JOptionPane.showMessageDialog(this, "You must load a 3d template first!",
                    "Error in warp3DTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String file2 = getFile(false, "3D templates", "t3d");
        if (file2 == null) {
            return;
        }

        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        setCursor(hourglassCursor);
        Template3D t2 = new Template3D();
        try {
            t2.readTemplate(file2);
            // 0 = displacement warp, 1 = thin-plate spline warp
            if (warpMethod == 0) {
                objGeom.warp3D(t3d, t2);
            } else if (warpMethod == 1) {
                objGeom.warp3DTPS(t3d, t2);
            }
            redisplay();
            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate(file2);
            tbg.setCapability(BranchGroup.ALLOW_DETACH);
            tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            objScale.addChild(tbg);
            displayCheckbox.setState(true);
            setStatus("Warp3D Complete.");
        } catch (Exception e) {
            System.out.println(e);
            setStatusError("Warp3D Failed.");
            JOptionPane.showMessageDialog(this, e, "Error in warp3DTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
        // Runs after both the success and the failure path, because every Exception is caught
        // above.
        setCursor(Cursor.getDefaultCursor());
    }

    private void decimateMeshMenuItemActionPerformed(ActionEvent evt) {
        objGeom.decimate();
        redisplay();
    }

    private void batchMeasureMenuItemActionPerformed(ActionEvent evt) {
        setStatus("Starting Batch Measure..");
        // This is only a warning and the batch still runs. The check also assumes t3d is not null.
        if (t3d.getCount() == 0) {
            System.err.println("WARNING! Column headers will not be written as no T3D file open.");
            setStatusError("WARNING! Column headers will not be written as no T3D file open.");
        }
        // choose list file
        String listfile = getFile(false, "Open t3d List File", "txt");
        if (listfile == null) {
            return;
        }

        //get filename
        String outfilename = getFile(true, "Comma separated value", "csv");
        if (outfilename == null) {
            setStatus("Batch Measure Canceled.");
            return;
        }
        outfilename = checkExtension(outfilename, "csv");
        //start waiting
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        setCursor(hourglassCursor);
        try (FileInputStream fis = new FileInputStream(listfile); FileWriter writer = new FileWriter(outfilename)) {
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            //configure
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            st.wordChars('_', '_');
            // '\\' and '/' are word characters so an entry with path separators is read as one
            // token. parseNumbers is still active here, so a name starting with a digit, '.' or
            // '-' is split off as a number. Such names need quoting.
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();
            // open example file to get directory
            File f = new File(listfile);
            // Each listed entry is resolved relative to the list file's folder, not the current
            // directory.
            String directory = f.getParent() + File.separatorChar;
            System.out.println("Directory:" + directory);

            Object[] options = {"Numbers", "Names", "Cancel"};
            int n = JOptionPane.showOptionDialog(this,
                    "<html>Choose Column Header type:<ul><li>Standard Numbers- 'point 5 x'</li><li>Custom Names - 'cLr x'</li></ul></html>",
                    "Choose Column Headers",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            // The numbered header is written by writeMeasureHeaders, while the names header adds a
            // name column first. Each data row likewise starts with the entry name and ", ".
            switch (n) {
                case 0://numbers
                    t3d.writeMeasureHeaders(writer);
                    break;
                case 1://names
                    t3d.writeNameColumnHeader(writer);
                    t3d.writeMeasureNameHeaders(writer);
                    break;
                // The output file already exists at this point and is left empty on cancel. The
                // cursor must be reset here because this return skips the reset at the end.
                default://cancelled
                    writer.close();
                    fir.close();
                    setCursor(Cursor.getDefaultCursor());
                    return;
            }

            // read names
            while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.ttype != StreamTokenizer.TT_WORD && st.ttype != '"') {
                    System.out.println("Invalid syntax:" + st.sval);
                    st.nextToken();
                } else {
                    // load Template
                    String t3dfile = directory + st.sval;
                    t3d.getTemplate(t3dfile);
                    writer.write(st.sval + ", ");
                    // save measurements
                    t3d.writeAllMeasures(writer);
                    st.nextToken();
                }
            }
            writer.flush();
            writer.close();
            fir.close();
            if (objGeom != null) {
                redisplay();
            }
            System.out.println("Batch measure complete.");
            setStatus("Batch Measure Complete.");
        } catch (IOException e) {
            setStatusError("Batch Measure Error.");
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in batchMeasureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
        setCursor(Cursor.getDefaultCursor());
    }

    private void displayTransparentCheckboxItemStateChanged(ItemEvent evt) {
        //turn mesh transparency on and off
        if (shape == null && morph == null) { //no shape object created yet
            displayTransparentCheckbox.setSelected(false);
        } else if (displayTransparentCheckbox.getState()) {
            Appearance app;
            // A morph takes precedence over a plain shape when both exist.
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            // Uses transp (0.2) with FASTEST blending. Setting null below removes the attributes,
            // making the mesh opaque again.
            TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.FASTEST, transp);
            app.setTransparencyAttributes(ta);
            // Keeps the toolbar toggle in step with the menu item.
            displayTransparentButton.setSelected(true);
        } else {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            app.setTransparencyAttributes(null);
            displayTransparentButton.setSelected(false);
        }
    }

    private void displayShadedCheckboxItemStateChanged(ItemEvent evt) {
        //turn mesh lighting on and off
        if (shape == null && morph == null) { //no shape object created yet
        } else if (displayShadedCheckbox.getState()) {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            Material mat = app.getMaterial();
            // Lighting is switched on the shared Material, so every part drawn with this
            // appearance changes.
            mat.setLightingEnable(true);
        } else {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            Material mat = app.getMaterial();
            mat.setLightingEnable(false);
        }
    }

    private void panelResized(ComponentEvent evt) {// GEN-FIRST:event_panelResized
        if (canv != null && panel1 != null) {
            canv.setSize(panel1.getWidth(), panel1.getHeight());
            canv.doLayout();
        }
    }// GEN-LAST:event_panelResized

    private void displayAxisCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayAxisCheckboxItemStateChanged
        if (displayAxisCheckbox.getState()) {
            // A new axis group is built each time the box is checked and detached when it is
            // unchecked. Each Box half-extent of 200 gives a bar 400 units long centred on the
            // origin.
            axisRoot = new BranchGroup();
            // ALLOW_DETACH must be set before compile and attach so the unchecked branch can
            // remove the group.
            axisRoot.setCapability(BranchGroup.ALLOW_DETACH);
            Appearance app = new Appearance();
            Color3f color1 = new Color3f(1.0f, 1.0f, 1.0f);
            ColoringAttributes color1ca = new ColoringAttributes(color1, ColoringAttributes.NICEST);
            app.setColoringAttributes(color1ca);
            Box x = new Box(200, 0.3f, 0.3f, app);
            Box y = new Box(0.3f, 200, 0.3f, app);
            Box z = new Box(0.3f, 0.3f, 200, app);
            axisRoot.addChild(x);
            axisRoot.addChild(y);
            axisRoot.addChild(z);
            axisRoot.compile();
            objScale.addChild(axisRoot);
            displayAxisButton.setSelected(true);
        } else {
            if (axisRoot != null) {
                axisRoot.detach();
            }
            displayAxisButton.setSelected(false);
        }
    }// GEN-LAST:event_displayAxisCheckboxItemStateChanged

    private void addAngleCheckboxActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addAngleCheckboxActionPerformed
        if (t3d != null && !displayAnglesCheckbox.getState()) {
            // Selecting the angles box afterwards fires its handler, which detaches this group and
            // attaches a new one under objScale.
            angles = t3d.makeAngles();
            objRoot.addChild(angles);
            displayAnglesCheckbox.setSelected(true);
        }
        clearPointSelections();
    }// GEN-LAST:event_addAngleCheckboxActionPerformed

    private void addEdgeCheckboxActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addEdgeCheckboxActionPerformed
        if (t3d != null && !displayEdgesCheckbox.getState()) {
            if (paths == null) {
                paths = objGeom.getShortestPaths(t3d);
            }
            objRoot.addChild(paths);
            displayEdgesCheckbox.setSelected(true);
        }
        clearPointSelections();
    }// GEN-LAST:event_addEdgeCheckboxActionPerformed

    private void displayAnglesCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayAnglesCheckboxItemStateChanged
        if (t3d != null && displayAnglesCheckbox.getState()) {
            if (angles != null) {
                angles.detach();
            }
            angles = t3d.makeAngles();
            objScale.addChild(angles);
            displayAnglesButton.setSelected(true);
        } else {
            if (angles != null) {
                angles.detach();
            }
            displayAnglesButton.setSelected(false);
        }
    }// GEN-LAST:event_displayAnglesCheckboxItemStateChanged

    private void displayEdgesCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayEdgesCheckboxItemStateChanged
        if (t3d != null && displayEdgesCheckbox.getState()) {
            if (paths != null) {
                paths.detach();
            }
            paths = objGeom.getShortestPaths(t3d);
            objScale.addChild(paths);
            displayEdgesButton.setSelected(true);
        } else {
            if (paths != null) {
                paths.detach();
            }
            displayEdgesButton.setSelected(false);
        }
    }// GEN-LAST:event_displayEdgesCheckboxItemStateChanged

    private void displayNamesCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayNamesCheckboxItemStateChanged
        if (t3d != null && displayNamesCheckbox.getState()) {
            try {
                tnbg = t3d.makeLabels();
                objScale.addChild(tnbg);
                displayNamesButton.setSelected(true);
            } catch (Exception e) {
                System.out.println(e);
JOptionPane.showMessageDialog(this,e,"Error in displayNamesCheckboxItemStateChanged",JOptionPane.ERROR_MESSAGE);
            }

        } else {
            if (tnbg != null) {
                tnbg.detach();
            }
            displayNamesButton.setSelected(false);
        }
    }// GEN-LAST:event_displayNamesCheckboxItemStateChanged

    private void displayCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayCheckboxItemStateChanged
        if (objGeom != null) {
            if (t3d != null && displayCheckbox.getState()) {
                view1.orbit.setTranslateEnable(false);
                try {
                    // tbg is built only when none is cached. Deleting and loading templates clear
                    // or replace it, so it is rebuilt after those.
                    if (tbg == null) {
                        tbg = t3d.makeTemplate();
                    }
                    objScale.addChild(tbg);
                    // A new PickCanvas is made each time so picking is limited to the current tbg.
                    // The bounds are a sphere of radius 1000 around the origin, and the start
                    // point is the object's centre.
                    templatePickCanvas = new PickCanvas(canv, tbg);
                    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
                    Point3f centre = objGeom.getCentre();

                    templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
                    if (displayNamesCheckbox.isSelected()) {
                        if (tnbg == null) {
                            tnbg = t3d.makeLabels();
                        }
                        objScale.addChild(tnbg);
                    }

                    displayToolBar.setVisible(true);
                    editTemplateToolBar.setVisible(true);
                    displayTemplateButton.setSelected(true);

                } catch (Exception e) {
                    System.out.println(e);
JOptionPane.showMessageDialog(this,e,"Error in displayCheckboxItemStateChanged",JOptionPane.ERROR_MESSAGE);
                }
            } else {
                view1.orbit.setTranslateEnable(true);
                if (tbg != null) {
                    tbg.detach();
                }
                // tnbg is detached only while names are selected, because it is attached here only
                // in that case.
                if (displayNamesCheckbox.getState() && tnbg != null) {
                    tnbg.detach();
                }
                displayToolBar.setVisible(false);
                editTemplateToolBar.setVisible(false);
                displayTemplateButton.setSelected(false);
            }
        } else {
            JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu before enabling 3D template.",
                    "Unable to Enable 3D Template", JOptionPane.ERROR_MESSAGE);
        }
    }// GEN-LAST:event_displayCheckboxItemStateChanged

    /**
     * Restores the most recent snapshot into the existing t3d object. Swing fires no ItemEvent
     * when setSelected is given the current state, so each selected box is turned off and on again
     * to make its handler rebuild and reattach the group for the restored template.
     */
    private void undoTemplateMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_undoTemplateMenuItemActionPerformed
        if (undoTemplateStack.empty()) {
            return;
        }
        Template3D undoT3d = undoTemplateStack.pop();
        t3d.copy(undoT3d);
        clearPointSelections();

        if (tbg != null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        // Capabilities must be set before the group is attached or compiled, because Java 3D
        // refuses to change them on live or compiled nodes.
        tbg.setCapability(BranchGroup.ALLOW_DETACH);
        tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        if (displayCheckbox.isSelected()) {
            displayCheckbox.setSelected(false);
        }
        displayCheckbox.setSelected(true);
        if (displayAnglesCheckbox.isSelected()) {
            displayAnglesCheckbox.setSelected(false);
            displayAnglesCheckbox.setSelected(true);
        }
        if (displayNamesCheckbox.isSelected()) {
            displayNamesCheckbox.setSelected(false);
            displayNamesCheckbox.setSelected(true);
        }
        if (displayEdgesCheckbox.isSelected()) {
            displayEdgesCheckbox.setSelected(false);
            displayEdgesCheckbox.setSelected(true);
        }
        setStatus("Previous Change removed");
    }// GEN-LAST:event_undoTemplateMenuItemActionPerformed

    private void newPlaneMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_newPlaneMenuItemActionPerformed
        if (pbg != null) {
            pbg.detach();
        }
        pbg = new BranchGroup();
        pbg.setCapability(BranchGroup.ALLOW_DETACH);
        pbg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        pbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

        TransformGroup ptg = new TransformGroup();
        // Transform read/write is needed by the set-plane and symmetry-plane actions, and children
        // read is needed for their getChild(0).
        ptg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        ptg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        ptg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        ptg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        Appearance app = new Appearance();
        Color3f color1 = new Color3f(1.0f, 0.0f, 0.0f);
        ColoringAttributes color1ca = new ColoringAttributes(color1, ColoringAttributes.NICEST);
        app.setColoringAttributes(color1ca);
        Appearance app2 = new Appearance();
        Color3f color2 = new Color3f(0.0f, 1.0f, 0.0f);
        ColoringAttributes color2ca = new ColoringAttributes(color2, ColoringAttributes.NICEST);
        app2.setColoringAttributes(color2ca);

        // Box takes half-dimensions, so the plane is 200 × 200 and 0.2 thick. Its normal lies
        // along Z, which matches the initial plane {0,0,1,0}. The back face is green and the front
        // red, so the two sides can be told apart.
        Box x = new Box(100, 100, 0.1f, app);
        x.getShape(Box.BACK).setAppearance(app2);
        ptg.addChild(x);
        pbg.addChild(ptg);

        pbg.compile();

        // When the box is not selected, selecting it fires its handler, which attaches this pbg
        // because pbg is no longer null.
        if (displayPlaneCheckbox.isSelected()) {
            objScale.addChild(pbg);
        } else {
            displayPlaneCheckbox.setSelected(true);
        }
    }// GEN-LAST:event_newPlaneMenuItemActionPerformed

    private void displayPlaneCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayPlaneCheckboxItemStateChanged
        if (displayPlaneCheckbox.getState()) {
            if (pbg == null) {
                newPlaneMenuItemActionPerformed(null);
            } else {
                objScale.addChild(pbg);
            }
        } else {
            if (pbg != null) {
                pbg.detach();
            }
        }
    }// GEN-LAST:event_displayPlaneCheckboxItemStateChanged

    /**
     * The rotation is composed as Rx * Ry * Rz from the dialog angles in degrees. The box normal
     * (0,0,1) is turned by it, and D = -n·t puts the translation point on the plane. For example,
     * no rotation and translation (0,0,5) give plane (0,0,1,-5), which is z = 5.
     */
    private void setPlaneMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_setPlaneMenuItemActionPerformed
        // Selecting the plane box fires its handler, which builds pbg when none exists, but only
        // if the box was not already selected. getChild(0) below expects the TransformGroup that
        // newPlaneMenuItemActionPerformed puts first.
        displayPlaneCheckbox.setSelected(true);
        PlaneDialog pd = new PlaneDialog(this);
        pd.setVisible(true);
        if (pd.hitOK()) {
            Transform3D tran3d = new Transform3D();
            TransformGroup ptg = (TransformGroup) pbg.getChild(0);
            ptg.getTransform(tran3d);
            Vector3d translate = new Vector3d(pd.getTranslations());
            tran3d.setTranslation(translate);
            Matrix3d rotate = new Matrix3d();
            rotate.setIdentity();
            Matrix3d newRot = new Matrix3d();
            newRot.rotX(Math.toRadians(pd.getXRotation()));
            rotate.mul(newRot);
            newRot.rotY(Math.toRadians(pd.getYRotation()));
            rotate.mul(newRot);
            newRot.rotZ(Math.toRadians(pd.getZRotation()));
            rotate.mul(newRot);
            Vector3d planeNormal = new Vector3d(0d, 0d, 1d);
            rotate.transform(planeNormal);
            //plane Ax + By + Cz +D = 0
            float D = (float) (-planeNormal.dot(translate));
            plane[0] = (float) planeNormal.x;
            plane[1] = (float) planeNormal.y;
            plane[2] = (float) planeNormal.z;
            plane[3] = D;

            tran3d.setRotation(rotate);
            ptg.setTransform(tran3d);
        }
    }// GEN-LAST:event_setPlaneMenuItemActionPerformed

    /**
     * Draws the template's symmetry plane through the point nearest the object's centre. The plane
     * array is replaced by the template's own array, so later plane reads see the symmetry plane.
     */
    private void symPlaneMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_symPlaneMenuItemActionPerformed
        displayPlaneCheckbox.setSelected(true);
        Transform3D tran3d = new Transform3D();
        TransformGroup ptg = (TransformGroup) pbg.getChild(0);
        ptg.getTransform(tran3d);
        plane = t3d.getSymmetryPlane();
        Vector3d N = new Vector3d(plane[0], plane[1], plane[2]);
        Vector3d tran = new Vector3d(objGeom.getCentre());
        // This projects the centre onto the plane Nx + D = 0, which is exact when N has unit
        // length. For example, N = (1,0,0), D = -2 and centre (5,1,0) give alpha = 2 - 5 = -3 and
        // the point (2,1,0), which lies on x = 2.
        double alpha = -plane[3] - tran.dot(N);
        N.scaleAdd(alpha, tran);
        tran3d.setTranslation(N);
        // Rz(thi) * Rx(theta) turns the box normal (0,0,1) into (sin theta sin thi, -sin theta cos
        // thi, cos theta). With thi = atan2(A, -B) this equals (A, B, C) when the normal is unit.
        // acos gives NaN if |C| > 1.
        double theta = Math.acos(plane[2]);
        double thi = Math.atan2(plane[0], -plane[1]);
        Matrix3d rotate = new Matrix3d();
        rotate.setIdentity();
        Matrix3d newRot = new Matrix3d();
        newRot.rotZ(thi);
        rotate.mul(newRot);
        newRot.rotX(theta);
        rotate.mul(newRot);
        tran3d.setRotation(rotate);
        ptg.setTransform(tran3d);
    }// GEN-LAST:event_symPlaneMenuItemActionPerformed

    private void deleteAllMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_deleteAllMenuItemActionPerformed
        // The current template is pushed for undo. Every cached group is then detached and nulled,
        // so the display handlers rebuild them from the empty template.
        Template3D undoT3d = new Template3D();
        undoT3d.copy(t3d);
        undoTemplateStack.push(undoT3d);
        t3d = new Template3D();
        if (tnbg != null) {
            tnbg.detach();
            tnbg = null;
        }
        if (tbg != null) {
            tbg.detach();
            tbg = null;
        }
        if (paths != null) {
            paths.detach();
            paths = null;
        }
        if (angles != null) {
            angles.detach();
            angles = null;
        }
        displayCheckbox.setSelected(true);
        displayEdgesCheckbox.setSelected(false);
        displayNamesCheckbox.setSelected(false);
        displayAnglesCheckbox.setSelected(false);
        addPointRadioButton.setSelected(true);
        System.gc();
    }// GEN-LAST:event_deleteAllMenuItemActionPerformed

    private void loadTemplateMenuItemActionPerformed(ActionEvent evt) {
        String file = getFile(false, "3D templates", "t3d");
        if (file == null) {
            return;
        }

        // The snapshot is taken before t3d is replaced, so undo can return to the template that
        // was shown.
        Template3D undoT3d = new Template3D();
        undoT3d.copy(t3d);
        undoTemplateStack.push(undoT3d);
        try {
            t3d = new Template3D();
            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate(file);
            redisplayTemplate3D();
            setStatus("Template Opened: " + file);

        } catch (Exception e) {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in loadTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
            return; //could not load file
        }
        // A successful load empties the undo history. A failed load returns before this point and
        // leaves the snapshot pushed above, so undo can bring back the previous template.
        undoTemplateStack = new Stack<>();
    }

    /**
     * Shows a freshly built tbg. The capability calls come before the displayCheckbox toggle,
     * because that toggle attaches tbg. Labels are switched off and tnbg dropped, since they were
     * made from the previous template.
     */
    private void redisplayTemplate3D() {
        tbg.setCapability(BranchGroup.ALLOW_DETACH);
        tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        if (displayCheckbox.isSelected()) {
            displayCheckbox.setSelected(false);
        }
        displayCheckbox.setSelected(true);
        displayNamesCheckbox.setSelected(false);
        view1.orbit.setTranslateEnable(false);
        if (tnbg != null) {
            tnbg.detach();
        }
        tnbg = null;
        del.getIZP().setTemplate3D(t3d);
    }

    private void saveTemplateMenuItemActionPerformed(ActionEvent evt) {
        String filename = getFile(true, "3D templates", "t3d");
        if (filename == null) {
            return;
        }
        filename = checkExtension(filename, "t3d");
        try {
            t3d.saveTemplate(filename);
            setStatus("Template Saved: " + filename);
        } catch (Exception e) {
            System.out.println(e);
            JOptionPane.showMessageDialog(this, e, "Error in saveTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }

    }

    private void averageTemplatesMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "Text files", "txt");
        if (listfile == null) {
            return;
        }
        //read template files from the list
        try {
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            // Each name in the list is resolved against the list file's directory.
            String directory = new File(listfile).getParent() + File.separatorChar;

            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('\"');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken(); //read first token

            objGeom.N = 0;
            Vector<String> inputFiles = new Vector<>();
            int i = 0;
            while (st.ttype != StreamTokenizer.TT_EOF) {
                // Only word and quoted-string tokens are taken as template files. Numbers and
                // other symbols are dropped.
                if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
                    String temfile = directory + st.sval;
                    inputFiles.add(temfile);
                    i++;
                }
                st.nextToken();
            }
            t3d.average(inputFiles);
            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            tbg.setCapability(BranchGroup.ALLOW_DETACH);
            tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            if (displayCheckbox.isSelected()) {
                displayCheckbox.setSelected(false);
            }
            displayCheckbox.setSelected(true);
            displayNamesCheckbox.setSelected(false);
            view1.orbit.setTranslateEnable(false);
            if (tnbg != null) {
                tnbg.detach();
            }
            tnbg = null;
            fis.close();
        } catch (IOException e) {
            System.out.println(e);
JOptionPane.showMessageDialog(this,e,"Error in averageTemplatesMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);
        }

    }

    private void pcaTemplatesMenuItemActionPerformed(ActionEvent evt) {
        String listfile = getFile(false, "Text files", "txt");
        if (listfile == null) {
            return;
        }
        String pcafile = getFile(true, "PCA files", "pca");
        if (pcafile == null) {
            return;
        }
        //read template files from the list
        try {
            FileInputStream fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            String directory = new File(listfile).getParent() + File.separatorChar;

            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('\"');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken(); //read first token

            objGeom.N = 0;
            Vector<String> inputFiles = new Vector<String>();
            int i = 0;
            while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
                    String temfile = directory + st.sval;
                    inputFiles.add(temfile);
                    i++;
                }
                st.nextToken();
            }
            //run PCA
            PCA pca = t3d.calculatePCA(inputFiles);

            //save results
            pca.writeBinary(pcafile);

            if (tbg != null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            tbg.setCapability(BranchGroup.ALLOW_DETACH);
            tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            if (displayCheckbox.isSelected()) {
                displayCheckbox.setSelected(false);
            }
            displayCheckbox.setSelected(true);
            displayNamesCheckbox.setSelected(false);
            view1.orbit.setTranslateEnable(false);
            if (tnbg != null) {
                tnbg.detach();
            }
            tnbg = null;
            fis.close();
        } catch (IOException e) {
            System.out.println(e);
JOptionPane.showMessageDialog(this,e,"Error in averageTemplatesMenuItemActionPerformed",JOptionPane.ERROR_MESSAGE);
        }

    }


    //texture
    private void displayTextureCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayTextureCheckboxItemStateChanged
        if (shape == null && morph == null) {
            return;
        }
        if (displayTextureCheckbox.getState()) {
            Appearance app;
            // When there is a morph, its appearance is used in place of the shape's. If the
            // appearance has no Texture object, a full redisplay is done because there is nothing
            // to enable or disable.
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            Texture tex = app.getTexture();
            if (tex != null) {
                tex.setEnable(true);
            } else {
                redisplay();
            }
        } else {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            Texture tex = app.getTexture();
            if (tex != null) {
                tex.setEnable(false);
            } else {
                redisplay();
            }
        }
    }// GEN-LAST:event_displayTextureCheckboxItemStateChanged

    //wireframe
    private void displayWireframeCheckboxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_displayWireframeCheckboxItemStateChanged
        if (shape == null && morph == null) {
            return;
        }
        if (displayWireframeCheckbox.getState()) {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            // The polygon mode is changed in place on the shown appearance's attributes, so it
            // takes effect without rebuilding the geometry.
            PolygonAttributes pa = app.getPolygonAttributes();
            pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        } else {
            Appearance app;
            if (morph != null) {
                app = morph.getAppearance();
            } else {
                app = shape.getAppearance();
            }
            PolygonAttributes pa = app.getPolygonAttributes();
            pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        }
    }// GEN-LAST:event_displayWireframeCheckboxItemStateChanged


	private void shapePCAFilesMenuItemActionPerformed(ActionEvent evt) {
		String listfile=getFile(false,"Text files","txt");
		if(listfile==null) {
			return;
		}
		String pc3file=getFile(true,"PCA shape file","pc3");
		if(pc3file==null) {
			return;
		}
		pc3file=checkExtension(pc3file,"pc3");
		try {
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);
			// List entries are resolved relative to the list file's own folder, not the working
			// directory.
			String directory=new File(listfile).getParent()+File.separatorChar;
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			// These characters are made word characters so a path containing underscores or
			// separators comes through as one token.
			st.wordChars('_', '_');
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');
			st.nextToken();
			objGeom.N = 0;
			Vector<String> inputFiles=new Vector<String>();
			int i=0;
			while ( st.ttype != StreamTokenizer.TT_EOF ) {
				// Look for a file name or quoted string
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
					String objfile=directory+st.sval;
					inputFiles.add(objfile);
					i++;
				}
				st.nextToken(); // read next token
			}
			objGeom.shapePCAFiles(inputFiles,pc3file);
			redisplay();
			fis.close();
		} catch (Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in shapePCAFilesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}
	private void recalculateNormalsMenuItemActionPerformed(ActionEvent evt) {
		if(objGeom!=null)
			objGeom.calculateNormals();
		redisplay();
	}


	private void shapePCAMenuItemActionPerformed(ActionEvent evt) {
		String listfile=getFile(false,"Text files","txt");
		if(listfile==null) {
			return;
		}
		String pc3file=getFile(true,"PCA shape file","pc3");
		if(pc3file==null) {
			return;
		}
		pc3file=checkExtension(pc3file,"pc3");
		try {
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);
			File f=new File(listfile);
			String directory=f.getParent()+File.separatorChar;
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');
			st.nextToken();
			Vector<Vector<Point3f>> inputFiles=new Vector<Vector<Point3f>>();
			int i=0;
			while ( st.ttype != StreamTokenizer.TT_EOF ) {
				// Look for a file name or quoted string
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
					ObjectGeometry target=objFactory.createInstance();
					String objfile=directory+st.sval;
					int length=objfile.length();
					String texfile=getReadTextureFileName(objfile);
					System.out.println("Reading "+objfile);
					if(target.read(objfile,texfile)) {
						// Only meshes that read successfully and have the same vertex count as the
						// current model are kept; others are skipped without a message.
						if(target.getVertices().size()==objGeom.getVertices().size()) {
							System.out.println("Adding "+objfile+" to list");
							if(normaliseCheckboxMenuItem.getState()) {
								// Aligned to the current model before collection, so the PCA sees
								// shape differences rather than pose.
								target.rigidBodyNormalise(objGeom);
							}
							inputFiles.add(target.getVertices());						
						}
					}
					i++;
				}
				st.nextToken(); // read next token
			}
			objGeom.shapePCAMemory2(inputFiles,pc3file);
			redisplay();
			fis.close();
		} catch (IOException e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in shapePCAMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Display the results of a PCA of the templates.  An active template must be
	 * loaded with same number of positions as surface.
	 * @param evt
	 */
	private void shapePCATemplatesMenuItemActionPerformed(ActionEvent evt) {
		if(t3d==null || t3d.getActiveCount()!=objGeom.getVertices().size()) {
			JOptionPane.showMessageDialog(this, "Surface/Template mismatch",  "Must have a surface loaded with same number of vertices as active template points.  Use Template->Convert To Obj to make one.", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String listfile=getFile(false,"Text files","txt");
		if(listfile==null) {
			return;
		}
		String pc3file=getFile(true,"PCA shape file","pc3");
		if(pc3file==null) {
			return;
		}
		pc3file=checkExtension(pc3file,"pc3");
		try {
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);
			File f=new File(listfile);
			String directory=f.getParent()+File.separatorChar;
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');
			st.nextToken();
			objGeom.N = 0;
			// Snapshot taken before the loop, because objGeom is averaged into on every accepted
			// entry; warps and normalisation must start from the surface as it was loaded.
			ObjectGeometry tmpObj=objFactory.createInstance();
			tmpObj.copy(objGeom);
			Vector<Vector<Point3f>> inputFiles=new Vector<Vector<Point3f>>();  // For output
			int i=0;
			while ( st.ttype != StreamTokenizer.TT_EOF ) {
				// Look for a file name or quoted string
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
					Template3D tem=new Template3D();
					String temfile=directory+st.sval;
					int length=temfile.length();
					// Swaps the last three characters for the template extension, so a
					// three-letter extension is assumed; "dir/face01.obj" becomes
					// "dir/face01.t3d".
					temfile=temfile.substring(0, length-3)+"t3d";
					System.out.println("Reading "+temfile);
					tem.readTemplate(temfile);
					// Templates whose point count differs from the active template are skipped
					// without a message.
					if(tem.getCount()==t3d.getCount()) {  // If template is valid
						System.out.println("Adding "+temfile+" to list");
						// Fresh copies of the snapshot and the active template for every entry, so
						// no entry starts from the state left by an earlier warp.
						ObjectGeometry tmp=objFactory.createInstance();    // Make copy to warp
						tmp.copy(tmpObj);
						Template3D tmpTem=new Template3D();
						tmpTem.copy(t3d);
						tmp.warp3D(tmpTem, tem);
						// Written to the working directory; i counts every listed name, skipped
						// ones included, so the numbering can have gaps.
						tmp.write("low_res_warp"+i+".obj", "low_res_warp"+i+".jpg");
						if(normaliseCheckboxMenuItem.getState()) {
							tmp.rigidBodyNormalise(tmpObj);
						}
						inputFiles.add(tmp.getVertices());						
						objGeom.addToAverage(tmp,false);
					}
					i++;
				}
				st.nextToken(); // read next token
			}
			objGeom.shapePCAMemory2(inputFiles,pc3file);
			redisplay();
			fis.close();
		} catch (IOException e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in shapePCAMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}


	private void buildCombinedAppearanceMenuItemActionPerformed(ActionEvent evt) {
		TypeInDialog td;
		String listfile=getFile(false,"Text files","txt");
		if(listfile==null) {
			return;
		}
		String pc3file=getFile(false,"PC3 files","pc3");
		if(pc3file==null) {
			return;
		}
		td=new TypeInDialog(this, "Shape component count", "Maximum number of shape components:");
		td.setVisible(true);
		if(!td.hitOK()) return;
		int shapeCount=Integer.parseInt(td.getText());
		String pcifile=getFile(false,"PCI files","pci");
		if(pcifile==null) {
			return;
		}
		td=new TypeInDialog(this, "Colour component count", "Maximum number of colour components:");
		td.setVisible(true);
		if(!td.hitOK()) return;
		int colCount=Integer.parseInt(td.getText());
		String mskfile=getFile(false,"Mask files","msk");
		if(mskfile==null) {
			return;
		}
		String outPc3file=getFile(true,"Save PC3 files","pc3");
		if(outPc3file==null) {
			return;
		}
		String outPcifile=getFile(false,"Save PCI files","pci");
		if(outPcifile==null) {
			return;
		}
		try {
			CombinedAppearanceModel morph=new CombinedAppearanceModel();
			morph.readShapeComponents(pc3file,shapeCount);
			morph.readColourComponents(pcifile, colCount);
			morph.setVertexDifference();
			morph.normaliseShapeComponents();
			Mask mask=new Mask();
			mask.read(mskfile);
			PCI pci=morph.getPCI();
			FloatImage[] average=pci.getAverage();
			int w=average[0].getWidth();
			int h=average[0].getHeight();
			// The mask is rendered at the size of the first average image so it lines up with it
			// pixel for pixel.
			FloatImage maskImg=morph.getPCI().getTemplate().getMask(mask, w, h,0.0f,1.0f);
			double[] weights=new double[colCount];
			double shpVarExp=0;
			double colVarExp=0;
			for(int i=0;i<colCount;i++) {
				// Each weight is sqrt(shapeCov[i] / (colourCov[i] * totalVariance)); shapeCov 4,
				// colourCov 0.5 and totalVariance 2 give sqrt(4 / 1) = 2. Both covariance arrays
				// need at least colCount entries.
				weights[i]=Math.sqrt(morph.getShapeCovariances()[i]/(morph.getColourCovar()[i]*pci.getTotalVariance()));
			}
			if(!morph.buildModel(listfile, weights, maskImg, true, 1.0)) throw new IOException("The model could not be built from "+listfile);
			morph.writeShapeComponents(outPc3file);
			pci=morph.getPCI();
			pci.write(outPcifile);
		} catch (IOException e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in buildCombinedAppearanceMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Warps the active model in the 3D Warper by templates to a surface.
	 * @param evt
	 */
	private void warp3DMenuItemActionPerformed(ActionEvent evt) {
		if(t3d==null) {
			System.out.println("You must load a 3d template first!");
			JOptionPane.showMessageDialog(this, "You must load a 3d template first!", "Error in warp3DMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String[] exts={"obj","avg"};
		String objfile=getFile(false,"Objects and averages",exts);
		if(objfile==null) return;
		int length=objfile.length();
		String texfile=getReadTextureFileName(objfile);
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR); 
		String file2=getFile(false,"3D templates","t3d");
		if(file2==null) return;
		// The wait cursor is set only after both choosers are answered, so cancelling either one
		// leaves the normal cursor.
		setCursor(hourglassCursor);
		Template3D t2=new Template3D();
		// Read new object file
		try {
			ObjectGeometry obj=objFactory.createInstance();
			obj.read(objfile,texfile);
			System.out.println("Object file loaded "+objfile);
			t2.readTemplate(file2);
			objGeom.warpICP3DtraceTriangles(t3d,t2,obj,warpSplitCheckboxMenuItem.getState());
			redisplay();

			// Now display new template
			if(tbg!=null) {
				tbg.detach();
			}
			tbg=t3d.makeTemplate(file2);
			del.getIZP().setTemplate3D(t3d);
			tbg.setCapability(17);
			tbg.setCapability(13);
			objScale.addChild(tbg);
			displayCheckbox.setState(true);
		} catch(Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in warp3DMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
		// Reached after both success and failure, so the wait cursor never stays set.
		setCursor(Cursor.getDefaultCursor());
	}
	/**
	 * Warps the active model to a target object, using a reference object for the active
	 * model and a reference object for the target
	 * @param evt
	 */
	private void warpReferenceMenuItemActionPerformed(ActionEvent evt) {
		String[] exts={"obj","avg"};
		String objfile=getFile(false,"Target Object file",exts);
		if(objfile==null) return;
		String texfile=getReadTextureFileName(objfile);
		String ref1=getFile(false,"Reference Object file for this",exts);
		if(ref1==null) return;
		String ref2=getFile(false,"Reference Object file for target",exts);
		if(ref2==null) return;
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR); 
		setCursor(hourglassCursor);
		Template3D t2=new Template3D();
		// Read new object file
		try {
			ObjectGeometry obj=objFactory.createInstance();
			obj.read(objfile,texfile);
			ObjectGeometry objRef=objFactory.createInstance();
			String refTexfile1=getReadTextureFileName(ref1);
			objRef.read(ref1,refTexfile1);
			ObjectGeometry targetRef=objFactory.createInstance();
			String refTexfile2=getReadTextureFileName(ref2);
			targetRef.read(ref2,refTexfile2);
			objGeom.warpUsingReference(obj,objRef,targetRef);
			redisplay();
		} catch(Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in warpReferenceMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
		setCursor(Cursor.getDefaultCursor());
	}
	/**
	 * Warps the active model in the 3D Warper by templates to a set of surfaces.  Writes the
	 * warped objects to an output directory.
	 * @param evt
	 */
	private void batchWarp3DMenuItemActionPerformed(ActionEvent evt) {
		if(t3d==null) {
			System.out.println("You must load a 3d template first!");
			JOptionPane.showMessageDialog(this, "You must load a 3d template first!", "Error in batchWarp3DMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String listfile=getFile(false,"Open t3d List File","txt");
		if(listfile==null) return;
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new File("."));
		chooser.setDialogTitle("Output directory");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
		if(chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION) return;
		File outDir=chooser.getSelectedFile();
		String outDirStr=outDir.getPath()+File.separatorChar;

		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR); 
		setCursor(hourglassCursor);
		try {
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');
			st.nextToken();
			File f=new File(listfile);
			String directory=f.getParent()+File.separatorChar;
			System.out.println("Directory:"+directory);
			while ( st.ttype != StreamTokenizer.TT_EOF ) {
				// A token with no string value, such as a bare number, ends the batch at that
				// point; the cursor is restored before leaving.
				String objfile=st.sval;
				if(objfile==null) {
					setCursor(Cursor.getDefaultCursor());
					return;
				}
				// Drops the last four characters, the dot and a three-letter extension;
				// "sub/face01.obj" gives "sub/face01", whose subfolder is then kept under the
				// output directory.
				String basefile=objfile.substring(0, objfile.length()-4); // Remove known extension
				objfile=directory+objfile;
				int length=objfile.length();
				String texfile=getReadTextureFileName(objfile);
				String t3dfile=objfile.substring(0, length-3)+"t3d";
				Template3D t2=new Template3D();
				// A copy per entry keeps t3d unchanged across the batch; the copy, moved by the
				// warp, is what gets saved as the warped template.
				Template3D t3dcopy=new Template3D();
				t3dcopy.copy(t3d);
				// Read new object file
				ObjectGeometry obj=objFactory.createInstance();
				obj.read(objfile,texfile);
				t2.readTemplate(t3dfile);
				ObjectGeometry newObjGeom=objFactory.createInstance();
				// Each entry warps its own copy, so the displayed model is left untouched and
				// every entry starts from it.
				newObjGeom.copy(objGeom);
				newObjGeom.warpICP3DtraceTriangles(t3dcopy,t2,obj,warpSplitCheckboxMenuItem.getState());
				System.out.println("writing: "+outDirStr+basefile+"_warped.obj");
				File outf=new File(outDirStr+basefile+"_warped.obj");	
				// Needed because basefile can carry subfolders from the list entry that do not
				// exist under the output directory yet.
				outf.getParentFile().mkdirs();// Create any missing output directories
				newObjGeom.write(outDirStr+basefile+"_warped.obj", outDirStr+basefile+"_warped.jpg");
				t3dcopy.saveTemplate(outDirStr+basefile+"_warped.t3d", false);
				st.nextToken();
			}
			setCursor(Cursor.getDefaultCursor()); 
			fis.close();
		} catch(Exception e) {
			System.out.println(e);
			setCursor(Cursor.getDefaultCursor()); 
			JOptionPane.showMessageDialog(this, e, "Error in batchWarp3DMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}
	@Override
	public ObjectGeometry getObjectGeometry() {
		return objGeom;
	}
	public Template3D getTemplate3D() {
		return t3d;
	}
	// Get ObjectGeometry from outside world and display correctly
	public void setObjectGeometry(ObjectGeometry obj) {
		objGeom=obj;
		redisplay();
		Image img=objGeom.getImage();
		del.setImage(img);
		resetArea();
		setCursor(Cursor.getDefaultCursor()); 
	}
	/**
	 * Replaces the current 3D Template with a new one.
	 * @param tem
	 */
	public void setTemplate3D(Template3D tem) {
		Template3D undoT3d=new Template3D();
		undoT3d.copy(t3d);  // Save for undo operation
		undoTemplateStack.push(undoT3d);
		// If redisplay throws, the copy pushed above stays on the stack.
		try {
			t3d=tem;
			if(tbg!=null) tbg.detach();
			tbg=t3d.makeTemplate();
			redisplayTemplate3D();
		} catch(Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in setTemplate3D", JOptionPane.ERROR_MESSAGE);
			return;
		}
		undoTemplateStack=new Stack<Template3D>();  // Setting a new 3d means stack is cleared
	}
	/**
	 * Automatically adapts the loaded object into the 3D Warper object.  If a pc3 file is provided
	 * its shape components are used for the adaptation.
	 * @param evt
	 */
	private void autoWarp3DMenuItemActionPerformed(ActionEvent evt) {
		String pc3file=getFile(false,"PC3 files","pc3");
		int shapeCount=0;
		// Cancelling the PC3 chooser does not abort; it selects the adaptation path without a
		// shape model.
		if(pc3file!=null) {
			TypeInDialog td=new TypeInDialog(this, "Maximum number of components?", "Component count");
			td.setVisible(true);
			if(!td.hitOK()) return;
			shapeCount=Integer.parseInt(td.getText());
		}	
		String[] exts={"obj","avg"};
		String objfile=getFile(false,"Objects and averages",exts);
		if(objfile==null) return;
		int length=objfile.length();
		String texfile=getReadTextureFileName(objfile);
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR); 
		setCursor(hourglassCursor);
		// Read new object file
		try {
			if(pc3file!=null) {
				MorphableModel morph=new MorphableModel();
				morph.readShapeComponents(pc3file, shapeCount);
				ObjectGeometry obj=objFactory.createInstance();
				obj.read(objfile,texfile);
				// With a shape model, the adapted result returned by the model becomes the current
				// geometry.
				objGeom=morph.autoAdaptShape(objGeom,obj,warpSplitCheckboxMenuItem.getState());
			} else {
				ObjectGeometry obj=objFactory.createInstance();
				obj.read(objfile, texfile);
				// Without a model, the loaded object is adapted to the current geometry and then
				// replaces it, so its own texture and mesh become current.
				obj.autoAdaptShape(objGeom,warpSplitCheckboxMenuItem.getState());
				objGeom=obj;
			}
			redisplay();
		} catch(Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in autoWarp3DMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
		setCursor(Cursor.getDefaultCursor());
	}
	private void smoothSurfaceActionPerformed(ActionEvent evt) {
		objGeom.smoothVertices(10.0);
		redisplay();
	}


	
	private void importWRLMenuItemActionPerformed(ActionEvent evt) {
		try {
			String objfile=getFile(false,"VRML files","wrl");
			if(objfile==null) return;
			// objGeom is replaced before the import, so if importWRL throws, the current model is
			// a new instance without the VRML data.
			objGeom=objFactory.createInstance();
			objGeom.importWRL(objfile);
			displayTextureCheckbox.setSelected(true);
			displayShadedCheckbox.setSelected(true);
			displayWireframeCheckbox.setSelected(false);
			redisplay();
			resetArea();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex, "Error in importWRLMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}
	private void autoAlignListMenuItemActionPerformed(ActionEvent evt) {
		String listfile=getFile(false,"Text files","txt");
		if(listfile==null) return;
		try {
			ArrayList<String> objs=new ArrayList<String>();
			File f=new File(listfile); 
			Scanner sc=new Scanner(f);
			while(sc.hasNext()) {
				String iname;
				// Quoted names let list entries contain spaces.
				if(multiScaleEdgeMDLFile.hasNextQuotedString(sc)) {
					iname=multiScaleEdgeMDLFile.nextQuotedString(sc);
				} else {
					iname=sc.next();
				}
				objs.add(iname);
				System.out.println("Reading: "+iname);
			}
			String preStr=JOptionPane.showInputDialog(this, "Specify number of pre-processed faces (if any) or 0", "0");
			// Text that is not a number throws here and is reported by the catch below.
			int prewarped=Integer.parseInt(preStr);
			multiScaleEdgeMDLFile gir=new multiScaleEdgeMDLFile(objs,prewarped,f.getParent()+File.separator);
			// Alignment runs on its own thread so the frame stays responsive; exceptions thrown
			// inside it do not reach the catch below.
			Thread thread=new Thread(gir);
			thread.start();
		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error in group alignment", "Error in groupwise alignment", JOptionPane.ERROR_MESSAGE);
		}
	}
    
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
                    t3d.copy(normal);
                    return;
            }
           
            writer.flush();
            writer.close(); 
            setStatus("Mirror X=0 Distance Measures Saved.");
            
            // Restores t3d to the unmirrored copy after the distances are written.
            t3d.copy(normal);
            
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
                    t3d=normal;
                    return;
            }
            
            
            writer.flush();
            writer.close(); 
            setStatus("Mirror (Best Fit) Distance Measures Saved.");
            
            // The unmirrored copy, whose spheres are the ones shown, becomes the template again.
            t3d=normal;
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


  /**
    * Super imposes another ObjectGeometry file on the current display,
    * or removes the super imposed one if present.
    */
  private void superImpositionMenuItemActionPerformed(ActionEvent evt) {
    try {
      // A non-null secondShapeRoot means a super imposition is shown; this item toggles it on and
      // off.
      if (secondShapeRoot == null) {
        String t3dFile=null;
        if (t3d.getCount() != 0) {
          // A template is asked for only when the current 3D template has points; cancelling that
          // dialog skips the rigid body normalisation.
          t3dFile = getFile(false,"3D templates","t3d");
        }
        String[] exts = {"obj","avg"};
        String objFile = getFile(false,"Object and average files",exts);
        if (objFile == null) {
          return;
        }
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        setCursor(hourglassCursor);
        int length = objFile.length();
        String textureFile = getReadTextureFileName(objFile);
        ObjectGeometry objGeom2 = objFactory.createInstance();
        objGeom2.read(objFile,textureFile);
        Template3D t2 = new Template3D();
        if(t3dFile!=null) {
          t2.readTemplate(t3dFile);
          // Aligns the second geometry with the current template so both shapes share one frame.
          boolean rigid = objGeom2.rigidBodyNormalise(t2,t3d);
          if(rigid==true) {
            this.setStatus("Rigid Body Normalise Template Successful.");
            if (tbg != null) {
              tbg.detach();
            }
            displayCheckbox.setState(true);
          } else {
            this.setStatusError("Rigid Body Normalise Template Failed.");
          }
        }
        // The primary shape is rebuilt first, so objScale holds its current transform before the
        // second shape is hung under it.
        redisplay();
        Shape3D shape2 = objGeom2.getShape3D();
        secondShapeRoot = new BranchGroup();
        secondShapeRoot.addChild(shape2);
        // Set before attaching, since a live node's capabilities cannot change; the removal branch
        // relies on it.
        secondShapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
        // As a child of objScale the second shape gets the same scale and translation as the
        // primary one.
        objScale.addChild(secondShapeRoot);
        setCursor(Cursor.getDefaultCursor());
        superImpositionMenuItem.setText("Remove Super Imposition");
      } else {
        secondShapeRoot.detach();
        secondShapeRoot = null;
        superImpositionMenuItem.setText("Super Imposition");
        System.gc();
      }
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in superImpositionMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  private void loadKeyMenuItemActionPerformed(boolean avKey) {
    try {
      String file = getFile(false,"Key files","txt");
      if (file == null) {
        return;
      }
      if(avKey) {
        averageKey.loadColourChart(new File(file));
      } else {
        individualKey.loadColourChart(new File(file));
      }
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in loadKeyMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
    * Compares the instance (Average or basic ObjectGeometry)
    * with a loaded .avg file using the T squared or probabilistic
    * display method
    */
  private void compareAveragesMenuItemActionPerformed(ActionEvent evt) {
    try {
      String objfile = getFile(false,"Average files","avg");
      if (objfile == null) {
        return;
      }
      int length = objfile.length();
      String texfile = getReadTextureFileName(objfile);
      ObjectGeometry target = objFactory.createInstance();
      target.read(objfile,texfile);
      redisplay(target, 1);
      // Key over 0..1, matching the probability labels drawn for type 1.
      status.setIcon(new ImageIcon(this.createKeyImage(1,256,32,0f,1f)));
      status.setText("T-squared Probability");
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in compareAveragesMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
    * Saves an average of the captured instances to a new file, together
    * with its texture file.
    */
  private void saveAverageMenuItemActionPerformed(ActionEvent evt) {
    try {
      String filename = getFile(true,"Averages","avg");
      if (filename == null) {
        return;
      }
      // The extension is fixed before the texture name is derived, so the texture name follows the
      // saved file name.
      filename = checkExtension(filename,"avg");
      int length = filename.length();
      String textureFile = getWriteTextureFileName(filename);
      System.out.println("Texture = "+textureFile);
      objGeom.writeAverage(filename,textureFile);
      setTitle("Morph Analyser - "+filename);
    } catch (IOException ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in saveAverageMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
    * Compares the instance (Average or basic ObjectGeometry)
    * with a loaded .avg file using the Mahalanobis distance display method
    */
  private void compareIndividualMenuItemActionPerformed(ActionEvent evt) {
    try {
      String objfile = getFile(false,"Averages","avg");
      if (objfile == null) {
        return;
      }
      int length = objfile.length();
      String texfile = getReadTextureFileName(objfile);
      ObjectGeometry target = objFactory.createInstance();
      target.read(objfile,texfile);
      redisplay(target, 0);
      // Key over 0..4, matching the distance labels drawn for type 0.
      status.setIcon(new ImageIcon(this.createKeyImage(0,256,32,0f,4.0f)));
      status.setText("Mahanalobis Distance");
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in compareIndividualMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
    * Display the curvature of the captured instance
    */
  private void displayCurvatureMenuItemActionPerformed(ActionEvent evt) {
    try {
      redisplay(null,2);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in displayCurvatureMenuItemActionPerformed",
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  public BufferedImage createKeyImage(int type,int width,int height,float min,float max) {
    BufferedImage key = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
    Graphics g;
    switch(type) {
      case 0:
        for(int x=0;x<width;x++) {
          // Maps x=0 to min and x=width-1 to max. For width 256 over 0..4, x=64 gives about 1.004.
          // A width of 1 divides zero by zero and yields NaN.
          float val = min+(max-min)*x/(width-1);
          Color c = ObjectGeometry.radius_to_colour(val,individualKey);
          for(int y=0;y<height;y++) {
            key.setRGB(x,y,c.getRGB());
          }
        }
        g = key.getGraphics();
        // The labels are fixed text at quarter widths and match the 0..4 range used for the
        // Mahalanobis key, whatever min and max are passed. "4" sits 5 pixels in from the right
        // edge to stay inside the image.
        g.drawString("0",0,16);
        g.drawString("1",width/4,16);
        g.drawString("2",width/2,16);
        g.drawString("3",3*width/4,16);
        g.drawString("4",width-5,16);
        break;
      case 1:
        for(int x=0;x<width;x++) {
          float val = min+(max-min)*x/(width-1);
          Color c = ObjectGeometry.prob_to_colour(val,averageKey);
          for(int y=0;y<height;y++) {
            key.setRGB(x,y,c.getRGB());
          }
        }
        g = key.getGraphics();
        // Fixed labels for the 0..1 probability range, placed as in the case above.
        g.drawString("0",0,16);
        g.drawString("0.25",width/4,16);
        g.drawString("0.5",width/2,16);
        g.drawString("0.75",3*width/4,16);
        g.drawString("1.0",width-5,16);
        break;
    }
    // Any other type returns a fully transparent image, since TYPE_INT_ARGB pixels start at zero.
    return key;
  }

  public BranchGroup createKey(int type,int width,int height,float min,float max,int ticks) {
    // The key image is always type 0, 512 by 32 over 0..4, and the texture below is created at the
    // same size; both sides are powers of two.
    BufferedImage keyImage = createKeyImage(0,512,32,0f,4.0f);
    QuadArray quad = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
    // The quad spans -0.9 to 0.9 in x and -0.9 to -0.8 in y, a thin strip along the bottom, and
    // the texture coordinates map the whole image onto it.
    quad.setCoordinate(0, new Point3f(-0.9f, -0.9f, 0.0f));
    quad.setCoordinate(1, new Point3f(-0.9f, -0.8f, 0.0f));
    quad.setCoordinate(2, new Point3f(0.9f, -0.8f, 0.0f));
    quad.setCoordinate(3, new Point3f(0.9f, -0.9f, 0.0f));
    quad.setTextureCoordinate(0, 0, new TexCoord2f(0.0f, 0.f));
    quad.setTextureCoordinate(0, 1, new TexCoord2f(0.0f, 1.0f));
    quad.setTextureCoordinate(0, 2, new TexCoord2f(1f, 1.0f));
    quad.setTextureCoordinate(0, 3, new TexCoord2f(1f, 0f));
    Appearance app = new Appearance();
    PolygonAttributes pa = new PolygonAttributes();
    // CULL_NONE keeps the strip visible from behind as well.
    pa.setCullFace(PolygonAttributes.CULL_NONE);
    app.setPolygonAttributes(pa);
    Texture2D tex =  new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB,512,32);
    tex.setImage(0, new ImageComponent2D(ImageComponent2D.FORMAT_RGB,keyImage));
    app.setTexture(tex);
    Shape3D key = new Shape3D(quad, app);

    BranchGroup bg = new BranchGroup();
    TransformGroup tg = new TransformGroup();
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    // A Billboard writes its target group's transform while live, so the group needs transform
    // write access.
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    tg.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
    tg.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
    // This local t3d hides the template field of the same name.
    Transform3D t3d = new Transform3D();
    tg.setTransform(t3d);
    Billboard bb = new Billboard(tg,Billboard.ROTATE_ABOUT_POINT, new Point3f());
    // The Billboard only runs while its scheduling bounds meet the view's activation region; a
    // sphere of radius 1000 covers the scene.
    BoundingSphere bounds = new BoundingSphere(new Point3d(),1000);
    bb.setSchedulingBounds(bounds);
    bg.addChild(tg);
    tg.addChild(key);
    tg.addChild(bb);
    return bg;
  }

  private void importTFMActionPerformed(ActionEvent evt) {
    try {
      String objfile = getFile(false,"TFM files","tfm");
      if (objfile == null) {
        return;
      }
      objGeom = objFactory.createInstance();
      objGeom.importTFM(objfile);
      resetArea();
      redisplay();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in importTFMActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  private void trimToMaskMenuItemActionPerformed(ActionEvent evt) {
    String objfile = getFile(false,"Masks","msk");
    if (objfile == null) {
      return;
    }
    ImageZoomPanel izp = del.getIZP();
    Template template = izp.getTemplate();
    Mask mask = new Mask();
    try {
      mask.read(objfile);
    } catch (Exception e) {
      System.out.println(e);
      JOptionPane.showMessageDialog(this,e,"Error in trimToMaskMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
      // The display is refreshed even when the mask fails to load, and the geometry is left
      // untrimmed.
      redisplay();
      return;
    }
    objGeom.trimToMask2(mask,template,invertMaskCheckboxMenuItem.getState());
    redisplay();
  }

  private void trimToPlaneMenuItemActionPerformed(ActionEvent evt) {
    objGeom.trimToPlane2(plane);
    redisplay();
  }

  private void addToAverageMenuItemActionPerformed(ActionEvent evt) {
    try {
      String objfile = getFile(false,"Object files","obj");
      if (objfile == null) {
        return;
      }
      int length = objfile.length();
      String texfile = getReadTextureFileName(objfile);
      ObjectGeometry target = objFactory.createInstance();
      target.read(objfile,texfile);
      objGeom.addToAverage(target,normaliseCheckboxMenuItem.getState());
      redisplay();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in addToAverageMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  private void matchToBaseMenuItemActionPerformed(ActionEvent evt) {
    String objfile = getFile(false,"Object files","obj");
    if (objfile == null) {
      return;
    }
    int length = objfile.length();
    // The template path swaps the last three characters: "face.obj" gives "face.tem". Only a three
    // letter extension maps this way.
    String temfile = objfile.substring(0,length-3)+"tem";
    try {
      DataInputStream in = new DataInputStream(new FileInputStream(temfile));
      Template template1 = new Template();
      template1.read(in);
      in.close();
      Template template2 = del.getTemplate();
      String texfile = getReadTextureFileName(objfile);
      ObjectGeometry targetMorphed = objFactory.createInstance();
      // The object is read twice: this copy is warped onto the current geometry, while the second
      // stays unwarped and is the reference for rigid body normalisation.
      targetMorphed.read(objfile,texfile);
      targetMorphed.interpolatedWarpSingleTexture(objGeom,template2,template1);
      ObjectGeometry target = objFactory.createInstance();
      target.read(objfile,texfile);
      targetMorphed.rigidBodyNormalise(target);
      // The warped copy replaces objGeom only when every step above succeeded.
      objGeom = targetMorphed;
      redisplay();
    } catch (Exception e) {
      System.out.println(e);
      JOptionPane.showMessageDialog(this,e,"Error in matchToBaseMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  public void setTexture(BufferedImage img) {
    objGeom.setTexture(img);
    redisplay();
  }

  /**
   * Returns the previous text so the caller can restore it, and removes any key icon shown beside
   * it.
   */
  public String setStatus(String newStatus) {
    String temp = status.getText();
    status.setIcon(null);
    status.setForeground(Color.BLACK);
    status.setText(newStatus);
    return temp;
  }
  
  public String setStatusError(String newError) {
    String temp = status.getText();
    status.setIcon(null);
    status.setForeground(Color.RED);
    status.setText(newError);
    return temp;
  }

  public void showTemplate(Template template) {
    try {
      if (shapeRoot != null) {
        shapeRoot.detach();
      }
      shape = objGeom.getShape3D(template);
      Point3f centre = objGeom.getCentre();
      float radius = objGeom.getMeanRadius(centre)*2f;
      tran3d.setScale(1/radius);
      centre.scale(-1/radius);
      tran3d.setTranslation(new Vector3f(centre));
      objScale.setTransform(tran3d);
      shapeRoot = new BranchGroup();
      shapeRoot.addChild(shape);
      shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
      pc2 = new PickCanvas(canv,shapeRoot);
      pc2.setTolerance(0.0f);
      BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
      pc2.setShapeBounds(bounds, new Point3d(centre));
      objScale.addChild(shapeRoot);
    } catch (InterruptedException ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in showTemplate",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  public void display(Morph morph) {
    if (shapeRoot != null) {
      shapeRoot.detach();
    }
    Point3f centre = objGeom.getCentre();
    float radius = objGeom.getMeanRadius(centre)*2f;
    tran3d.setScale(1/radius);
    centre.scale(-1/radius);
    tran3d.setTranslation(new Vector3f(centre));
    objScale.setTransform(tran3d);
    shapeRoot = new BranchGroup();
    shapeRoot.addChild(morph);
    shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
    Appearance app = morph.getAppearance();
    if (displayWireframeCheckbox.getState()) {
      PolygonAttributes pa = app.getPolygonAttributes();
      pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
    } else {
      PolygonAttributes pa = app.getPolygonAttributes();
      pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    }
    // The Morph's appearance must already hold polygon attributes, a texture and a material; a
    // null one throws here.
    Texture tex = app.getTexture();
    tex.setEnable(displayTextureCheckbox.getState());
    Material mat = app.getMaterial();
    mat.setLightingEnable(displayShadedCheckbox.getState());
    pc2 = new PickCanvas(canv,shapeRoot);
    pc2.setTolerance(0.0f);
    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
    pc2.setShapeBounds(bounds, new Point3d(centre));
    objScale.addChild(shapeRoot);
  }

  public void redisplay() {
    try {
      if (shapeRoot != null) {
        shapeRoot.detach();
      }
      shape = objGeom.getShape3D();
      Point3f centre = objGeom.getCentre();
      float radius = objGeom.getMeanRadius(centre)*2f;
      // The radius is twice the mean radius, so this scale and the translation set next put the
      // centre at the origin and the mean radius at 0.5. Example: centre (10,0,0) and mean radius
      // 5 give radius 10, scale 0.1 and translation (-1,0,0), which maps (10,0,0) to the origin. A
      // mean radius of zero makes the scale infinite.
      tran3d.setScale(1/radius);
      // After this call centre holds the translation rather than the surface centre, and that
      // value is what the pick canvas gets as its start point below.
      centre.scale(-1/radius);
      tran3d.setTranslation(new Vector3f(centre));
      objScale.setTransform(tran3d);
      shapeRoot = new BranchGroup();
      shapeRoot.addChild(shape);
      // Capabilities cannot be set on a live node, so ALLOW_DETACH is set before the group goes
      // under objScale; the next redisplay needs it to detach this group.
      shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
      Appearance app = shape.getAppearance();
      if (displayWireframeCheckbox.getState()) {
        PolygonAttributes pa = app.getPolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
      } else {
        PolygonAttributes pa = app.getPolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
      }
      Texture tex = app.getTexture();
      if (tex == null) {
        // An appearance that holds its texture in texture unit 0 returns null from getTexture, so
        // the first unit's texture is used instead.
        tex = app.getTextureUnitState(0).getTexture();
      }
      tex.setEnable(displayTextureCheckbox.getState());
      Material mat = app.getMaterial();
      mat.setLightingEnable(displayShadedCheckbox.getState());
      // A pick canvas is bound to one branch, so it is rebuilt for every new shapeRoot; a
      // tolerance of 0 makes it pick with a ray rather than a cone.
      pc2 = new PickCanvas(canv,shapeRoot);
      pc2.setTolerance(0.0f);
      BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
      pc2.setShapeBounds(bounds, new Point3d(centre));
      objScale.addChild(shapeRoot);
    } catch (InterruptedException ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in redisplay()",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  public void redisplay(ObjectGeometry target, int type) {
    try {
      if(type==1) {
        // Each result shape is built before the old one is detached, so a failure here leaves the
        // current display in place.
        shape = target.T_squared(objGeom,normaliseCheckboxMenuItem.getState(),averageKey);
      } else if(type==0) {
        shape = target.compare_individual(objGeom,normaliseCheckboxMenuItem.getState(),individualKey);
      } else if(type==2) {
        // Cancelling returns null, parseInt then throws and the outer catch reports it; the old
        // shape stays because nothing has been detached yet.
        String scaleStr = JOptionPane.showInputDialog(this,"Input scale 1..9","3");
        int scale = Integer.parseInt(scaleStr);
        objGeom.calculateCurvature(scale);
        shape = objGeom.displayCurvature();
      }
      if (shapeRoot != null) {
        shapeRoot.detach();
      }
      Appearance app = shape.getAppearance();
      if (displayWireframeCheckbox.getState()) {
        PolygonAttributes pa = app.getPolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
      } else {
        PolygonAttributes pa = app.getPolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
      }
      Material mat = app.getMaterial();
      mat.setLightingEnable(displayShadedCheckbox.getState());
      // Scale and centre come from objGeom, not target, so the result is framed like the captured
      // instance.
      Point3f centre = objGeom.getCentre();
      float radius = objGeom.getMeanRadius(centre)*2f;
      tran3d.setScale(1/radius);
      centre.scale(-1/radius);
      tran3d.setTranslation(new Vector3f(centre));
      objScale.setTransform(tran3d);
      shapeRoot = new BranchGroup();
      shapeRoot.addChild(shape);
      shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
      pc2 = new PickCanvas(canv,shapeRoot);
      pc2.setTolerance(0.0f);
      BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
      pc2.setShapeBounds(bounds, new Point3d(centre));
      objScale.addChild(shapeRoot);
    } catch(Exception e) {
      JOptionPane.showMessageDialog(this,e,"Error in comparison",
      JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
    }
  }

  public void redisplayCylinder() {
    try {
      if (shapeRoot != null) {
        shapeRoot.detach();
      }
      Point3f centre = new Point3f();
      // centre and radiusOut are filled in by getCylinderShape3D; the radius is used as returned,
      // without the doubling the other display methods apply.
      Float[] radiusOut = new Float[1];
      shape = objGeom.getCylinderShape3D(centre,radiusOut);
      float radius = radiusOut[0];
      tran3d.setScale(1/radius);
      centre.scale(-1/radius);
      tran3d.setTranslation(new Vector3f(centre));
      objScale.setTransform(tran3d);
      shapeRoot = new BranchGroup();
      shapeRoot.addChild(shape);
      shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
      pc2 = new PickCanvas(canv,shapeRoot);
      pc2.setTolerance(0.0f);
      BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
      pc2.setShapeBounds(bounds, new Point3d(centre));
      objScale.addChild(shapeRoot);
    } catch (InterruptedException ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in redisplayCylinder()",
      JOptionPane.ERROR_MESSAGE);
    }
  }

  private void rotateLeftTextureMenuItemActionPerformed(ActionEvent evt) {
    try {
      // With no 3D template the rotation uses 0.5f.
      if (t3d != null) {
        objGeom.rotateLeftTexture(t3d.getMidX());
      } else {
        objGeom.rotateLeftTexture(0.5f);
      }
      redisplay();
      Image img = objGeom.getImage();
      // The delineator is given the rotated image so its view matches the geometry.
      del.setImage(img);
      del.setVisible(true);
      System.gc();
    } catch (InterruptedException ex) {
      JOptionPane.showMessageDialog(this,ex,"Error in rotateLeftTextureMenuItemActionPerformed",
      JOptionPane.ERROR_MESSAGE);
    }
  }

    /**
     * Rotates the left texture about the template's mid X, or 0.5 when no template is loaded. It
     * then swaps, redraws and opens the delineator on the new image. The rotate must come before
     * the swap, because the swap acts on the rotated texture.
     */
    private void rotateLeftAndSwapTextureMenuItemActionPerformed(ActionEvent evt)
    {
        try 
        {
            if(t3d != null)
                objGeom.rotateLeftTexture(t3d.getMidX());
            else
                objGeom.rotateLeftTexture(0.5f);
            objGeom.swapTexture();
            redisplay();
            
            // launch delineator
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            
            // Only a hint to the JVM to reclaim the replaced textures; it may be ignored.
            System.gc();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in rotateLeftAndSwapTextureMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void rotateRightTextureMenuItemActionPerformed(ActionEvent evt)
    {
        try 
        {
            objGeom.rotateRightTexture();
            redisplay();
            // launch delineator
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            
            System.gc();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in rotateRightTextureMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void rotateWholeTextureMenuItemActionPerformed(ActionEvent evt)
    {
        try 
        {
            objGeom.rotateTexture();
            redisplay();

            // launch delineator
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            
            System.gc();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in rotateWholeTextureMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void swapTextureMenuItemActionPerformed(ActionEvent evt)
    {
        try 
        {
            objGeom.swapTexture();
            redisplay();
            // launch delineator
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            
            System.gc();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in swapTextureMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void launchDelineatorMenuItemActionPerformed(ActionEvent evt)
     {
        // Every branch below reads objGeom, so a face must be loaded first.
        if(objGeom != null) // This verifies that there is a face loaded.
        {
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
        }
        else // if there is no face loaded.
        {
            javax.swing.JOptionPane.showMessageDialog(this,
                "Please Open or Import a face using the File menu before launching delineator.",
                "Unable to launch Delineator", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void launchPreviewMenuItemActionPerformed(ActionEvent evt)
    {
        if(objGeom != null) // This verifies that there is a face loaded.
        {
            Preview2 prev = new Preview2(this);
            prev.setDalvoZo(this);
            prev.setVisible(true);
        }
        else // if there is no face loaded.
        {
            javax.swing.JOptionPane.showMessageDialog(this,
                "Please Open or Import a face using the File menu before launching Preview.",
                "Unable to launch Preview", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveMenuItemActionPerformed(ActionEvent evt)
    {
        try 
        {
            String filename = getFile(true, "Object files", "obj");
            if (filename == null) return;
            // getWriteTextureFileName swaps the last three characters, so the name has to end in a
            // three-letter extension here; "face.obj" gives "face.jpg".
            filename = checkExtension(filename, "obj");
            filename.length();
            String textureFile = getWriteTextureFileName(filename);
            System.out.println("Texture = " + textureFile);
            objGeom.write(filename, textureFile);
            this.setTitle("Morph Analyser - " + filename);
            setStatus("Saved: " + filename);
        } catch (IOException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,"Error in saveMenuItemActionPerformed", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void remapCylinderMenuItemActionPerformed(ActionEvent evt) 
    {
        try
        {
            BufferedImage leftRightImg[] = new BufferedImage[2];
            // Index 0 becomes the zoom panel's image and index 1 its blend image.
            leftRightImg = objGeom.mapSingleTexture2();
            ImageZoomPanel izp = del.getIZP();
            izp.setImage(leftRightImg[0]);
            izp.setBlendImage(leftRightImg[1]);
            izp.setDisplayState(3);
            redisplay();
            System.gc();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in remapCylinderMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void remapMeanValueMenuItemActionPerformed(ActionEvent evt) 
    {
        try
        {
            objGeom.flattenTexture(remapSquareCheckboxMenuItem.isSelected());
            redisplay();
            System.gc();
        } catch (IterativeSolverNotConvergedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this,
                "Error in remapMeanValueMenuItemActionPerformed,"
                + " not converged after " + ex.getIterations()
                + " iterations, final residual " + ex.getResidual(),
                ex.toString(),
                javax.swing.JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    private void remapLinearMenuItemActionPerformed(ActionEvent evt) 
    {
        try
        {
            BufferedImage leftRightImg[] = new BufferedImage[2];
            leftRightImg = objGeom.mapSingleTexture();
            ImageZoomPanel izp = del.getIZP();
            izp.setImage(leftRightImg[0]);
            izp.setBlendImage(leftRightImg[1]);
            izp.setDisplayState(3);
            redisplay();
        } catch (InterruptedException ex)
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
                "Error in remapLinearMenuItemActionPerformed",
                javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }
              

    private void exitMenuItemActionPerformed(ActionEvent evt) 
    {
        System.exit(0);
    }

    private void openHistoryMenuItemActionPerformed(String menuItemText)
    {
        // History items read "N. path", so dropping the first three characters leaves the path,
        // and the last three characters are taken as the extension.
        String filename = menuItemText.substring(3);
        String extension = menuItemText.substring(menuItemText.length()-3, menuItemText.length());
        // "obj" and "avg" open as geometry and "tsb" is imported. Any other extension returns
        // without changing the title.
        if(extension.compareToIgnoreCase("obj") == 0 || extension.compareToIgnoreCase("avg") == 0)
            openOBJ(filename);
        else if(extension.compareToIgnoreCase("tsb") == 0)
            importTSB(filename);
        else 
            return;
        setTitle("Morph Analyser - " + filename);
    }


    /**
     * Replaces the last three characters with "jpg"; "head.obj" gives "head.jpg". A name shorter
     * than three characters throws StringIndexOutOfBoundsException.
     */
    public static String getWriteTextureFileName(String filename)
    {
        int length = filename.length();
        String textureFile = filename.substring(0, length-3) + "jpg";
        return textureFile;
    }
        
    
    /**
     * getReadTextureFileName
     * Checks for the texture file in the following order;
     *  .jpg, .png, .gif, .tif, .bmp
     * 
     * Returns filename, will return last filename checked if no files exists.
     */
    public static String getReadTextureFileName(String filename)
    {
        // Like the write name, this assumes a three-letter extension. Each later format is tried
        // only if every earlier one is missing.
        int length = filename.length();
        /* try jpg files */
        String textureFile = filename.substring(0, length-3) + "jpg";
        File texFile = new File(textureFile);
        
        /* try png files */
        if(!texFile.exists())
        {
            textureFile = filename.substring(0, length-3) + "png";
            texFile = new File(textureFile);
        }
        /* try gif files */
        if(!texFile.exists())
        {
            textureFile = filename.substring(0, length-3) + "gif";
            texFile = new File(textureFile);
        }
        /* try tif files */
        if(!texFile.exists())
        {
            textureFile = filename.substring(0, length-3) + "tif";
            texFile = new File(textureFile);
        }
        /* try bmp files */
        if(!texFile.exists())
        {
            textureFile = filename.substring(0, length-3) + "bmp";
            texFile = new File(textureFile);
        }
        return textureFile;
    }
    
    private void openOBJ(String filename)
    {
        try
        {
            // The view is reset and objGeom is replaced before reading, so the previous geometry
            // is dropped even if the read throws.
            resetView();
            System.gc();
            Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
            setCursor(hourglassCursor);
            String textureFile = getReadTextureFileName(filename);
            // A fresh instance from the factory, so nothing from the previous model carries over.
            objGeom = objFactory.createInstance();
            objGeom.read(filename,textureFile);

            redisplay();
            Image img = objGeom.getImage();
            del.setImage(img);
            resetArea();
            setCursor(Cursor.getDefaultCursor());
        } catch (Exception ex) // catch any and all exceptions here
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
            "Error in remapLinearMenuItemActionPerformed",
            javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Which items are visible encodes how many entries the history holds, from 0 to 3. A new name
     * always goes into slot 1 and older ones move down; when all three are full, the entry in slot
     * 3 is dropped.
     */
    private void updateOpenHistory(String filename)
    {        
        if(!openLast1MenuItem.isVisible())  // if no history
        {
            openLast1MenuItem.setVisible(true);
            openLast1MenuItem.setText("1. " + filename);
        }
        else if(!openLast2MenuItem.isVisible())    // if only 1 in history
        {
            // Strips the "1. " prefix before re-numbering the entry as slot 2.
            String temp = openLast1MenuItem.getText().substring(3);
            openLast2MenuItem.setVisible(true);
            openLast2MenuItem.setText("2. " + temp);
            openLast1MenuItem.setText("1. " + filename);
        }
        else // if 2 in history
        {        
            if(!openLast3MenuItem.isVisible())
                openLast3MenuItem.setVisible(true);            
            
            // Slot 2 must be copied into slot 3 before slot 1 overwrites slot 2.
            String temp = openLast2MenuItem.getText().substring(3);
            openLast3MenuItem.setText("3. " + temp);
            temp = openLast1MenuItem.getText().substring(3);
            openLast2MenuItem.setText("2. " + temp);
            openLast1MenuItem.setText("1. " + filename);
        }
    }

    private void importTSB(String filename)
    {
        try
        {
            resetView();
            System.gc();
            Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
            setCursor(hourglassCursor);

            objGeom = objFactory.createInstance();
            
            objGeom.importTSB(filename);
            
            // After a TSB import, texture and shading are switched on and wireframe is switched
            // off.
            displayTextureCheckbox.setSelected(true);
            displayShadedCheckbox.setSelected(true);
            displayWireframeCheckbox.setSelected(false);
            
            // auto rotate remap if tsbAutoRemapCheckbox is selected
            if(tsbAutoRemapCheckbox.getState()){
                BufferedImage img = objGeom.getImage();
                BufferedImage leftRightImg[] = new BufferedImage[2];
                // Rotation runs only when both sides exceed 600 pixels; an 800x500 image goes
                // straight to remapping.
                if(img.getHeight() > 600 && img.getWidth() > 600)
                {
                    // Uses the same rotation midpoint rule as
                    // rotateLeftAndSwapTextureMenuItemActionPerformed.
                    if(t3d != null)
                        objGeom.rotateLeftTexture(t3d.getMidX());
                    else
                        objGeom.rotateLeftTexture(0.5f);
                    objGeom.rotateTexture();
                }
                leftRightImg = objGeom.mapSingleTexture2();
                ImageZoomPanel izp = del.getIZP();
                izp.setImage(leftRightImg[0]);
                izp.setBlendImage(leftRightImg[1]);
                izp.setDisplayState(3);
                del.setVisible(true);
            } else
            {
                Image img = objGeom.getImage();
                del.setImage(img);
            }
            redisplay();
            resetArea();
            setCursor(Cursor.getDefaultCursor());
            
        } catch (Exception ex) // catch any and all exceptions here
        {
            javax.swing.JOptionPane.showMessageDialog(this, ex,
            "Error in remapLinearMenuItemActionPerformed",
            javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private void openMenuItemActionPerformed(ActionEvent evt) 
    {
        //Show the dialog; wait until the dialog returns.
        String[] exts = {"obj", "avg"};
        String filename = getFile(false,"Object and average files", exts);
        if (filename == null) return;
        openOBJ(filename);
        this.setTitle("Morph Analyser - " + filename);
        updateOpenHistory(filename);
    }

    public void clearCanvas() {
        System.out.println("Clearing");
        // Detaching needs the matching capability, which createSceneGraph sets while the graph is
        // being built.
        if (objRoot != null) {
            objRoot.detach();
        }
    }

    /**
     * If any index is 0 or more, t3d must be non-null. All three slots go back to -1 afterwards,
     * whether or not they were set.
     */
    private void clearPointSelections() {
        if (start >= 0) {
            t3d.setCaptured(start, false);
        }
        if (middle >= 0) {
            t3d.setCaptured(middle, false);
        }
        if (end >= 0) {
            t3d.setCaptured(end, false);
        }
        end = -1;
        middle = -1;
        start = -1;
    }

    /** Create and return a scene graph */
    public BranchGroup createSceneGraph(BufferedImage background) {
        objRoot = new BranchGroup();
        // Java 3D only accepts capability changes before a node goes live, so all of them are set
        // while the graph is still being built.
        objRoot.setCapability(1);
        objRoot.setCapability(12);
        objRoot.setCapability(13);
        objRoot.setCapability(17);
        objRoot.setCapability(14);

        objScale = new TransformGroup();
        tran3d = new Transform3D();

        Point3f centre = new Point3f(0, 0, 0);

        // scale the face
        float radius = 300.0f;
        // Scales model units by 1/300, so a vertex 300 units from the origin lands at distance
        // 1.0.
        tran3d.setScale(1.0f / radius);

        // translate model to centre
        centre.scale(-1.0f / radius);
        tran3d.setTranslation(new Vector3f(centre));
        objScale.setTransform(tran3d);
        objRoot.addChild(objScale);
        objScale.setCapability(18);
        objScale.setCapability(17);
        objScale.setCapability(1);
        objScale.setCapability(5);
        objScale.setCapability(13);
        objScale.setCapability(12);
        objScale.setCapability(17);
        objScale.setCapability(14);

        // The background and the lights act only inside this 1000-unit sphere about the origin.
        // The scaled model, which is about 1 unit across, stays well within it.
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);

        if (background != null) {
            // Set up the background
            ImageComponent2D image;

            image = new ImageComponent2D(1, background);
            bgNode = new Background(image);
            // Records whether the background holds an image or a plain colour.
            bgImage = true;
        } else {
            Color3f bgColor = new Color3f(0.05f, 0.05f, 0.5f);
            bgNode = new Background(bgColor);
            bgImage = false;
        }
        bgNode.setApplicationBounds(bounds);
        bgNode.setCapability(16);
        bgNode.setCapability(17);
        bgNode.setCapability(14);
        bgNode.setCapability(15);
        objRoot.addChild(bgNode);
 
        // Set up ambient light
        Color3f ambientColor = new Color3f(0.2f, 0.2f, 0.2f);
        ambientLight = new AmbientLight(ambientColor);
        ambientLight.setInfluencingBounds(bounds);
        ambientLight.setEnable(true);
        objRoot.addChild(ambientLight);
        
        // Set up the global direction lights
        Color3f light1Color = new Color3f(1.0f, 1.0f, 1.0f);
        // Spherical angles turned into a unit vector (sin t, cos t sin p, cos t cos p). For
        // light1, t=0 and p=pi give about (0, 0, -1); for light2, t=0 and p=0 give (0, 0, 1).
        Vector3f light1Direction = new Vector3f((float)Math.sin(light1Theta),
                                                     (float)(Math.cos(light1Theta)*Math.sin(light1Phi)),
                                                     (float)(Math.cos(light1Theta)*Math.cos(light1Phi)));
        Color3f light2Color = new Color3f(1.0f, 1.0f, 1.0f);
        Vector3f light2Direction = new Vector3f((float)Math.sin(light2Theta),
                                                     (float)(Math.cos(light2Theta)*Math.sin(light2Phi)),
                                                     (float)(Math.cos(light2Theta)*Math.cos(light2Phi)));
        Point3f l1aty = new Point3f(100.0f, 0.0f, 0.0f);
        Point3f l1atx = new Point3f(-100.0f,0.0f, 0.0f);
        Point3f l2aty = new Point3f(1.0f,0.0f,0.0f);
        
        // These capabilities are set before objRoot is returned, while the graph is not yet live.
        light1 = new DirectionalLight(light1Color, light1Direction);
        light1.setCapability(18);
        light1.setCapability(19);
        light1.setInfluencingBounds(bounds);
        light1.setEnable(true);
        objRoot.addChild(light1);
        
        light2 = new DirectionalLight(light2Color, light2Direction);
        light2.setCapability(18);
        light2.setCapability(19);
        light2.setInfluencingBounds(bounds);
        light2.setEnable(true);
        objRoot.addChild(light2);
        
        return objRoot;
    }
    
    /**
     * Each button reuses the first action listener of its menu item. All of these menu items must
     * already have a listener, or the [0] lookup throws ArrayIndexOutOfBoundsException.
     */
    private void createMainToolBar(){
        // Toolbar for main functions
        mainToolBar = new JToolBar("Main", JToolBar.HORIZONTAL);
        mainToolBar.setFloatable(true);
        // Open model
        JButton openButton = new JButton();
        openButton.addActionListener(openMenuItem.getActionListeners()[0]);
        openButton.setIcon(openMenuItem.getIcon());
        openButton.setToolTipText(openMenuItem.getToolTipText());
        mainToolBar.add(openButton);
        // Import TSB
        JButton importTSBButton = new JButton();
        importTSBButton.addActionListener(importTSBMenuItem.getActionListeners()[0]);
        importTSBButton.setIcon(importTSBMenuItem.getIcon());
        importTSBButton.setToolTipText(importTSBMenuItem.getToolTipText());
        mainToolBar.add(importTSBButton);
        // Save model
        JButton saveButton = new JButton();
        saveButton.addActionListener(saveMenuItem.getActionListeners()[0]);
        saveButton.setIcon(saveMenuItem.getIcon());
        saveButton.setToolTipText(saveMenuItem.getToolTipText());
        mainToolBar.add(saveButton);
        // Save Average
        JButton saveAverageButton = new JButton();
        saveAverageButton.addActionListener(saveAverageMenuItem.getActionListeners()[0]);
        saveAverageButton.setIcon(saveAverageMenuItem.getIcon());
        saveAverageButton.setToolTipText(saveAverageMenuItem.getToolTipText());
        mainToolBar.add(saveAverageButton);
        mainToolBar.addSeparator();
        // Launch Delineator
        JButton launchDelineatorButton = new JButton();
        launchDelineatorButton.addActionListener(launchDelineatorMenuItem.getActionListeners()[0]);
        launchDelineatorButton.setIcon(launchDelineatorMenuItem.getIcon());
        launchDelineatorButton.setText("D");
        launchDelineatorButton.setToolTipText(launchDelineatorMenuItem.getToolTipText());
        mainToolBar.add(launchDelineatorButton);
        // Launch Preview
        JButton launchPreviewButton = new JButton();
        launchPreviewButton.addActionListener(launchPreviewMenuItem.getActionListeners()[0]);
        launchPreviewButton.setIcon(launchPreviewMenuItem.getIcon());
        launchPreviewButton.setToolTipText(launchPreviewMenuItem.getToolTipText());
        mainToolBar.add(launchPreviewButton);
        // Orientate using 3 points menuItem
        JButton orientate3PointButton = new JButton();
        orientate3PointButton.addActionListener(orientate3PointMenuItem.getActionListeners()[0]);
        orientate3PointButton.setIcon(orientate3PointMenuItem.getIcon());
        orientate3PointButton.setText("Orientate");
        orientate3PointButton.setToolTipText(orientate3PointMenuItem.getToolTipText());
        mainToolBar.add(orientate3PointButton);
        mainToolBar.addSeparator();
        // Label for Average Panel
        JLabel averageLabel = new JLabel("AVG:");
        mainToolBar.add(averageLabel);
        // Add to Average
        JButton addToAverageButton = new JButton();
        addToAverageButton.addActionListener(addToAverageMenuItem.getActionListeners()[0]);
        addToAverageButton.setIcon(addToAverageMenuItem.getIcon());
        addToAverageButton.setToolTipText(addToAverageMenuItem.getToolTipText());
        mainToolBar.add(addToAverageButton);
        // Average List
        JButton averageListButton = new JButton();
        averageListButton.addActionListener(averageListMenuItem.getActionListeners()[0]);
        averageListButton.setIcon(averageListMenuItem.getIcon());
        averageListButton.setToolTipText(averageListMenuItem.getToolTipText());
        mainToolBar.add(averageListButton);
        mainToolBar.addSeparator();
        // Display Template Toggle Button
        displayTemplateButton = new JToggleButton();
        // Copies the toggle button's state onto displayCheckbox. Nothing in this listener updates
        // the button when the checkbox changes.
        displayTemplateButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if(displayTemplateButton.isSelected())
                    displayCheckbox.setSelected(true);
                else
                    displayCheckbox.setSelected(false);
            }
        });
        displayTemplateButton.setIcon(displayCheckbox.getIcon());
        displayTemplateButton.setText("T3D");
        displayTemplateButton.setToolTipText(displayCheckbox.getToolTipText());
        mainToolBar.add(displayTemplateButton);        
    }
     
     /**
      * Builds the template toolbar from the template menu items. Those items must already exist
      * and have a listener attached, or the getActionListeners()[0] calls fail.
      */
     private void createTemplateToolBar(){
         
         templateToolBar = new JToolBar("3D Template", JToolBar.HORIZONTAL);
         JLabel templateLabel = new JLabel("Template:");
         templateToolBar.add(templateLabel);
         
         JButton undoTemplateButton = new JButton();
         // Only the first listener of the menu item is reused. An item with no listener throws
         // ArrayIndexOutOfBoundsException here, and any later listeners on the item are not called
         // from this button.
         undoTemplateButton.addActionListener(undoTemplateMenuItem.getActionListeners()[0]);
         undoTemplateButton.setIcon(undoTemplateMenuItem.getIcon());
         undoTemplateButton.setToolTipText(undoTemplateMenuItem.getToolTipText());
         templateToolBar.add(undoTemplateButton);
         
         JButton loadTemplateButton = new JButton();
         
         loadTemplateButton.addActionListener(loadTemplateMenuItem.getActionListeners()[0]);
         loadTemplateButton.setIcon(loadTemplateMenuItem.getIcon());
         loadTemplateButton.setToolTipText(loadTemplateMenuItem.getToolTipText());
         templateToolBar.add(loadTemplateButton);


         JButton saveTemplateButton = new JButton();
         saveTemplateButton.addActionListener(saveTemplateMenuItem.getActionListeners()[0]);
         saveTemplateButton.setIcon(saveTemplateMenuItem.getIcon());
         saveTemplateButton.setToolTipText(saveTemplateMenuItem.getToolTipText());
        templateToolBar.add(saveTemplateButton);
        
         JButton createFrom2DButton = new JButton();
        createFrom2DButton.addActionListener(createFrom2DMenuItem.getActionListeners()[0]);
        createFrom2DButton.setIcon(createFrom2DMenuItem.getIcon());
        createFrom2DButton.setText("From2D");
        createFrom2DButton.setToolTipText(createFrom2DMenuItem.getToolTipText());
        
        JButton batchCreateFrom2DButton = new JButton();
        batchCreateFrom2DButton.addActionListener(batchCreateFrom2DMenuItem.getActionListeners()[0]);
        batchCreateFrom2DButton.setIcon(batchCreateFrom2DMenuItem.getIcon());
        batchCreateFrom2DButton.setText("From2D");
        batchCreateFrom2DButton.setToolTipText(batchCreateFrom2DMenuItem.getToolTipText());
         
        JButton deletAllButton = new JButton();
        deletAllButton.addActionListener(deleteAllMenuItem.getActionListeners()[0]);
        deletAllButton.setIcon(deleteAllMenuItem.getIcon());
        deletAllButton.setToolTipText(deleteAllMenuItem.getToolTipText());
        templateToolBar.add(deletAllButton);
     }
     /**
      * Builds the display toggles. Each toggle reads its icon and tooltip from the matching
      * checkbox, so the checkboxes must be built before this runs.
      */
     private void createDisplayToolBar(){
        
        
         displayToolBar = new JToolBar("Template Display");
         // The toolbar starts hidden and has to be shown explicitly elsewhere.
         displayToolBar.setVisible(false);
         JLabel displayLabel = new JLabel("<html><font size='2'><b>Display: </b></font></html>");

         displayToolBar.add(displayLabel);
         
         // Each toggle button keeps its matching display menu checkbox in sync
         displayNamesButton = new JToggleButton();
         // Mirrors the toggle state onto the checkbox. Calling setSelected on the checkbox fires
         // the checkbox's own listeners, so the menu handler performs the display change. Only
         // this direction is wired here.
         displayNamesButton.addItemListener(new ItemListener()
         {
             public void itemStateChanged(ItemEvent evt){
                 if(displayNamesButton.isSelected()){
                     displayNamesCheckbox.setSelected(true);
                 }
                 else{
                     displayNamesCheckbox.setSelected(false);
                 }

             }
         });
         displayNamesButton.setIcon(displayNamesCheckbox.getIcon());
         displayNamesButton.setText("<html><font size='2'>Names");
         displayNamesButton.setToolTipText(displayNamesCheckbox.getToolTipText());
         displayToolBar.add(displayNamesButton);
         
         displayEdgesButton = new JToggleButton();
         displayEdgesButton.addItemListener(new ItemListener()
         {
             public void itemStateChanged(ItemEvent evt){
                 if(displayEdgesButton.isSelected()){
                     displayEdgesCheckbox.setSelected(true);
                 }
                 else{
                     displayEdgesCheckbox.setSelected(false);
                 }

             }
         });
         displayEdgesButton.setIcon(displayEdgesCheckbox.getIcon());
         displayEdgesButton.setText("<html><font size='2'>Edges");
         displayEdgesButton.setToolTipText(displayEdgesCheckbox.getToolTipText());
         displayToolBar.add(displayEdgesButton);
         
                 
         displayAnglesButton = new JToggleButton();
         displayAnglesButton.addItemListener(new ItemListener()
         {
             public void itemStateChanged(ItemEvent evt){
                 if(displayAnglesButton.isSelected()){
                     displayAnglesCheckbox.setSelected(true);
                 }
                 else{
                     displayAnglesCheckbox.setSelected(false);
                 }

             }
         });
         displayAnglesButton.setIcon(displayAnglesCheckbox.getIcon());
         displayAnglesButton.setText("<html><font size='2'>Angles");
         displayAnglesButton.setToolTipText(displayAnglesCheckbox.getToolTipText());
         displayToolBar.add(displayAnglesButton);
                  

         displayTransparentButton = new JToggleButton(); 
         displayTransparentButton.addItemListener(new ItemListener()
         {
             public void itemStateChanged(ItemEvent evt){
                 if(displayTransparentButton.isSelected()){
                     displayTransparentCheckbox.setSelected(true);
                 }
                 else{
                     displayTransparentCheckbox.setSelected(false);
                 }

             }
         });
         displayTransparentButton.setIcon(displayTransparentCheckbox.getIcon());
         displayTransparentButton.setText("<html><font size='2'>Trans");
         displayTransparentButton.setToolTipText(displayTransparentCheckbox.getToolTipText());
         displayToolBar.add(displayTransparentButton);
         
         displayAxisButton = new JToggleButton(); 
         displayAxisButton.addItemListener(new ItemListener()
         {
             public void itemStateChanged(ItemEvent evt){
                 if(displayAxisButton.isSelected()){
                     displayAxisCheckbox.setSelected(true);
                 }
                 else{
                     displayAxisCheckbox.setSelected(false);
                 }

             }
         });
         displayAxisButton.setIcon(displayAxisCheckbox.getIcon());
         displayAxisButton.setText("<html><font size='2'>Axis");
         displayAxisButton.setToolTipText(displayAxisCheckbox.getToolTipText());
         displayToolBar.add(displayAxisButton);
     }
      /**
       * Builds the vertical edit toolbar. The order of the createAndAddToggleButton calls sets the
       * button order, and the separators split it into groups. Each toggle selects its radio menu
       * item, marks itself in editTemplateToolBar and usually clears point selections, so a
       * half-made edge or angle is not carried into the next mode.
       */
      private void createEditTemplateToolBar(){
          //Edit

        editTemplateToolBar = new EditTemplateToolBar("Edit 3D Template", JToolBar.VERTICAL); 

        selectPointButton = editTemplateToolBar.createAndAddToggleButton(selectPointRadioButton);  
        selectPointButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                selectPointRadioButton.setSelected(true);
                editTemplateToolBar.select(selectPointButton);
                clearPointSelections();
        }});
        
        movePointButton = editTemplateToolBar.createAndAddToggleButton(movePointRadioButton); 
        // Move point is the mode selected at startup. The button is set directly, so no listener
        // runs for this initial state.
        movePointButton.setSelected(true);
        movePointButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
            movePointRadioButton.setSelected(true);
            editTemplateToolBar.select(movePointButton);
            clearPointSelections();
        }});
        
        addPointButton = editTemplateToolBar.createAndAddToggleButton(addPointRadioButton);         
        addPointButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                addPointRadioButton.setSelected(true);
                editTemplateToolBar.select(addPointButton);
                clearPointSelections();
            }});

        
        
        namePointButton = editTemplateToolBar.createAndAddToggleButton(namePointRadioButton);        
        namePointButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                namePointRadioButton.setSelected(true);
                editTemplateToolBar.select(namePointButton);
                clearPointSelections();
            }});
        
        deletePointButton = editTemplateToolBar.createAndAddToggleButton(deletePointRadioButton); 
        deletePointButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                deletePointRadioButton.setSelected(true);
                editTemplateToolBar.select(deletePointButton);
                clearPointSelections();
            }});

        editTemplateToolBar.addSeparator();
        
        addEdgeButton = editTemplateToolBar.createAndAddToggleButton(addEdgeRadioButton);
        addEdgeButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                addEdgeRadioButton.setSelected(true);
                editTemplateToolBar.select(addEdgeButton);
                // Adding edges switches the edge display on. Setting the toggle fires its item
                // listener, which also ticks the menu checkbox.
                displayEdgesButton.setSelected(true);
                clearPointSelections();
            }});
        
        addAngleButton = editTemplateToolBar.createAndAddToggleButton(addAngleRadioButton);
        addAngleButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                addAngleRadioButton.setSelected(true);
                editTemplateToolBar.select(addAngleButton);
                // Adding angles switches the angle display on in the same way.
                displayAnglesButton.setSelected(true);
                clearPointSelections();
            }});

        editTemplateToolBar.addSeparator();
                
        addPointSameXButton = editTemplateToolBar.createAndAddToggleButton(addPointSameXRadioButton);
        addPointSameXButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                addPointSameXRadioButton.setSelected(true);
                editTemplateToolBar.select(addPointSameXButton);
                clearPointSelections();
            }});
        
        addPointSameYButton = editTemplateToolBar.createAndAddToggleButton(addPointSameYRadioButton); 
        addPointSameYButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                addPointSameYRadioButton.setSelected(true);
                editTemplateToolBar.select(addPointSameYButton);
                clearPointSelections();
            }});
        
        addMidPointButton = editTemplateToolBar.createAndAddToggleButton(addMidPointRadioButton);
        addMidPointButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                addMidPointRadioButton.setSelected(true);
                editTemplateToolBar.select(addMidPointButton);
                clearPointSelections();
            }});
        
        editTemplateToolBar.addSeparator();
        
        pairPointsButton = editTemplateToolBar.createAndAddToggleButton(pairPointsRadioButton); 
        // Unlike the other modes, selecting pair points keeps the current point selections.
        pairPointsButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                pairPointsRadioButton.setSelected(true);
                editTemplateToolBar.select(pairPointsButton);
            }});

        pairAllPointsButton = editTemplateToolBar.createAndAddToggleButton(pairAllPointsRadioButton); 
        // This button is not passed to editTemplateToolBar.select. It runs the pair-all handler
        // directly after selecting the radio item.
        pairAllPointsButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent evt){
                pairAllPointsRadioButton.setSelected(true);
                pairAllPointsRadioButtonActionPerformed(evt);
            }});

        editTemplateToolBar.addSeparator();
        
        editTemplateToolBar.createAndAddButton(moveToFaceMenuItem);

        editTemplateToolBar.createAndAddButton(copyTemplateMenuItem);

        editTemplateToolBar.createAndAddButton(setSphereSizeMenuItem);
        
        editTemplateToolBar.addSeparator();
        
        editTemplateToolBar.createAndAddButton(measureFaceMenuItem);
        editTemplateToolBar.createAndAddButton(measureFaceToFileMenuItem);
        // createAndAddButton returns the new button, so its label can be shortened here.
        JButton batchMeasureButton = editTemplateToolBar.createAndAddButton(batchMeasureMenuItem);
        batchMeasureButton.setText("BM");
  
    }
 
    /**
    * @param args the command line arguments
     */
    public static void main(String args[]) {
        
        // Removes any installed security manager before media initialization and file access.
        System.setSecurityManager(null);
        
        // Media support is initialized before any frame is created, so capture code used by the
        // frames finds it ready.
        JMFInitializer.initJMF();

        // Zero arguments open an empty window. One argument is an image path. Two arguments open
        // an OBJ file from args[1], and args[0] is ignored. Three or more arguments open no
        // window.
        if(args.length == 0)
            new DalvoZo2(null).setVisible(true);
        else if(args.length == 1){
            // ImageIcon waits for the image to load. An unreadable path still gives an icon, so
            // the failure only shows up during the conversion below.
            ImageIcon ii = new ImageIcon(args[0]);
            BufferedImage testImg;
            try {
                testImg = ObjectGeometry.ImageToBufferedImage(ii.getImage(), ii.getImageObserver());
                // This path opens DalvoZo_2, not DalvoZo2, with the converted image.
                new DalvoZo_2(testImg).setVisible(true);
            } catch (InterruptedException ex) {
                System.out.println("Error in main");
                ex.printStackTrace();
            }
        }
        
        else if(args.length == 2){
            DalvoZo2 mA = new DalvoZo2(null);
            mA.setVisible(true);
            // The frame is made visible before the model is loaded, so the window appears even if
            // opening the OBJ file fails.
            mA.openOBJ(args[1]);
        }
    }
    
    @Override
    public void mouseClicked(MouseEvent me) {
		// The exact equality means right button with no other modifier. With shift, ctrl or alt
		// held, no branch here runs.
		if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
		   	displayCheckbox.getState() && addPointRadioButton.isSelected()) {
		    pc2.setShapeLocation(me);
		    PickResult result = pc2.pickClosest();

		    if (result != null && result.numIntersections() > 0) {
				PickIntersection closest = result.getIntersection(0);
				double minDist = closest.getDistance();
				
				// Find the closest of the intersections
				for (int i=1; i<result.numIntersections(); i++) {
				    PickIntersection pick = result.getIntersection(i);
				    double dist = pick.getDistance();
				    if (dist < minDist) {
						minDist = dist;
						closest = pick;
				    }
				}

				Point3d hitPoint = closest.getPointCoordinates();
		    
				// The template graph is built on the first added point, and templatePickCanvas is
				// created along with it.
				if (tbg == null) {
					tbg = t3d.makeTemplate();
					Point3f centre = objGeom.getCentre();
					
					objScale.addChild(tbg);
					templatePickCanvas = new PickCanvas(canv, tbg);
					BoundingSphere bounds =
		    			new BoundingSphere(new Point3d(0, 0, 0), 1000.0);
					// Template picking only sees shapes inside a sphere of radius 1000 around the
					// object centre.
					templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
					if (displayNamesCheckbox.getState()) {
						if (tnbg == null) {
							tnbg = t3d.makeLabels();
						}

						objScale.addChild(tnbg);
					}
				}
		
				// A negative sphere size means it is still unset. A mean radius of 100 gives a
				// size of 2.
				if (t3d.getSphereSize() < 0.0) {
					Point3f centre = objGeom.getCentre();
					t3d.setSphereSize(objGeom.getMeanRadius(centre)/50.0f);
				}
					// The snapshot is pushed before the change, so popping it restores the
					// template as it was before this click.
					Template3D undoT3d = new Template3D();
					undoT3d.copy(t3d);
					undoTemplateStack.push(undoT3d);
				t3d.addPoint(new Point3d(hitPoint), tbg);
				
				if (displayNamesCheckbox.getState()) {
					// If names are shown add this name to the tnbg too
					if (tnbg == null) {
						tnbg = t3d.makeLabels();
						objScale.addChild(tnbg);
					} else {
						// addPoint appends, so the new point is the last index.
						int i = t3d.getCount()-1;
						Point3d v = t3d.getCoords().get(i);
						String name = (String) t3d.getNames().get(i);
					
						BranchGroup tg = t3d.createLabel(v, name);
						tnbg.addChild(tg);
					}
				}
		    }
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
			  displayCheckbox.getState() && deletePointRadioButton.isSelected()) {
			
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup) result.getNode(PickResult.BRANCH_GROUP);
		   		index = t3d.getIndex(captured);

		   		// An index outside 0..count-1 is ignored, so a pick that is not a template point
		   		// deletes nothing.
		   		if (index >= 0 && index < t3d.getCount()) {
	    				Template3D undoT3d = new Template3D();
	    				undoT3d.copy(t3d);
	    				undoTemplateStack.push(undoT3d);

   					t3d.deletePoint(index, tbg);
		   		}
		   	}
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
			  displayCheckbox.getState() && addEdgeRadioButton.isSelected()) {
			
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		// start and end hold -1 until chosen. One undo snapshot on the first click covers
		   		// the whole edge.
		   		if (start == -1) {
						Template3D undoT3d = new Template3D();
						undoT3d.copy(t3d);
						undoTemplateStack.push(undoT3d);

			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display start point
		   		} else {
			   		end = t3d.getIndex(captured);
			   		t3d.setCaptured(end, true); // Graphically display end point
			   		if (start >= 0 && start < t3d.getCount() &&
			   			end >=0 && end < t3d.getCount()) {
				   		t3d.addEdge(start, end);
				   		// Each path is wrapped in its own BranchGroup because Java 3D only lets a
				   		// BranchGroup be added to a live group.
				   		Shape3D newEdge = objGeom.getShortestPath(start, end, t3d);
				   		
				   		BranchGroup bg = new BranchGroup();
				   		bg.addChild(newEdge);
				   		paths.addChild(bg);
			   		}
			   		t3d.setCaptured(start, false); // Ungraphically display start and end points
			   		t3d.setCaptured(end, false);
			   		
			   		start = -1;
			   		end = -1;
		   		}
		   	}			
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState() && addAngleRadioButton.isSelected()) {
				
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		if (start == -1) {
						Template3D undoT3d = new Template3D();
						undoT3d.copy(t3d);
						undoTemplateStack.push(undoT3d);

			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display start point
		   		} else if (middle == -1) {
		   			middle = t3d.getIndex(captured);
		   			t3d.setCaptured(middle, true); // Graphically display second point
		   		} else {
			   		end = t3d.getIndex(captured);
			   		t3d.setCaptured(end, true); // Graphically display end point

			   		t3d.addAngle(start, middle, end);

			   		// The whole angle graph is rebuilt and replaces the old one, so angles must
			   		// already be attached before the first angle is completed.
			   		angles.detach();
			   		angles = t3d.makeAngles();
			   		objScale.addChild(angles);
			   		t3d.setCaptured(start, false); // Ungraphically display start, middle and end points
			   		t3d.setCaptured(middle, false);
			   		t3d.setCaptured(end, false);
			   		
			   		middle = -1;
			   		start = -1;
			   		end = -1;
		   		}
		   	}			
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState() && 
				  (addPointSameXRadioButton.isSelected() ||
				   addPointSameYRadioButton.isSelected())) {
			
			// The first click picks a template point. The second places the new point on the
			// surface.
			if (start == -1) {
	    		
				Template3D undoT3d = new Template3D();
				undoT3d.copy(t3d);
				undoTemplateStack.push(undoT3d);

				PickResult result = null;
				templatePickCanvas.setShapeLocation(me);
			   	result = templatePickCanvas.pickClosest();

			   	if (result != null && result.numIntersections() > 0) {
			   		captured = (BranchGroup) result.getNode(PickResult.BRANCH_GROUP);
			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display start point
			   	}
			} else {
			   	pc2.setShapeLocation(me);
			    PickResult result = pc2.pickClosest();

			    if (result != null && result.numIntersections() > 0) {
					PickIntersection closest = result.getIntersection(0);
					double minDist = closest.getDistance();
					
					// Find the closest of the intersections
					for (int i=1; i<result.numIntersections(); i++) {
					    PickIntersection pick = result.getIntersection(i);
					    double dist = pick.getDistance();
					    if (dist < minDist) {
							minDist = dist;
							closest = pick;
					    }
					}
					Point3d selectedPoint = t3d.getPoint(start);
					Point3d hitPoint = closest.getPointCoordinates();
					if (addPointSameXRadioButton.isSelected()) {
						// One coordinate is taken from the chosen point. Selected (3, 7, z) and
						// hit (5, 9, z') give (3, 9, z') for same X.
						hitPoint.x = selectedPoint.x;
					} else {
						hitPoint.y = selectedPoint.y;
					}
					// Project the point onto the surface
					Point3d segEnd = new Point3d(hitPoint.x, hitPoint.y,
							hitPoint.z - 100.0);
					Point3d segStart = new Point3d(hitPoint.x, hitPoint.y,
							hitPoint.z + 100.0);

					SceneGraphPath sgp = new SceneGraphPath(model.getLocale(), shape);
			   		double[] dist = new double[2];					

			   		// Project the point onto the closest intersection with the surface
			   		if (shape.intersect(sgp, new PickSegment(segStart, segEnd), dist)) {
			   			// dist[0] is the distance from segStart to the closest hit. With hit z =
			   			// 10, segStart.z = 110 and dist[0] = 100.5, the new point gets z = 9.5.
			   			segStart.z -= dist[0];
			   			t3d.addPoint(new Point3d(segStart), tbg);	
			   		}
		
						if (displayNamesCheckbox.getState()) {
							// If names are shown add this name to the tnbg too
							if (tnbg == null) {
								tnbg = t3d.makeLabels();
								objScale.addChild(tnbg);
							} else {
								int i = t3d.getCount()-1;
								Point3d v = t3d.getCoords().get(i);
								String name = (String) t3d.getNames().get(i);
							
								BranchGroup tg = t3d.createLabel(v, name);
								tnbg.addChild(tg);
							}
						}					

					}
				// Whatever the second click hit, the mode resets to wait for a new start point.
				t3d.setCaptured(start, false);
			    start = -1;
			}
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState() && addMidPointRadioButton.isSelected()) {
				
				PickResult result = null;

			   	templatePickCanvas.setShapeLocation(me);
			   	result = templatePickCanvas.pickClosest();

			   	if (result != null && result.numIntersections() > 0) {
			   		captured = (BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

			   		if (start == -1) {
		    			
						Template3D undoT3d = new Template3D();
						undoT3d.copy(t3d);
						undoTemplateStack.push(undoT3d);

				   		start = t3d.getIndex(captured);
				   		t3d.setCaptured(start, true); // Graphically display start point
			   		} else {
				   		end = t3d.getIndex(captured);
				   		t3d.setCaptured(end, true); // Graphically display end point
				   		if (start >= 0 && start < t3d.getCount() &&
				   			end >=0 && end < t3d.getCount()) {
				   			
				   			Point3d firstPoint = new Point3d(t3d.getPoint(start));
				   			Point3d secondPoint = t3d.getPoint(end);
				   			// Midpoint in x and y only. (0, 0, 5) and (4, 2, 7) give (2, 1); z
				   			// comes from projecting onto the surface.
				   			firstPoint.x += (secondPoint.x-firstPoint.x)/2.0;
				   			firstPoint.y += (secondPoint.y-firstPoint.y)/2.0;
				   			
							Point3d segEnd = new Point3d(firstPoint.x, firstPoint.y,
									firstPoint.z - 100.0);
							Point3d segStart = new Point3d(firstPoint.x, firstPoint.y,
									firstPoint.z + 100.0);

							SceneGraphPath sgp = new SceneGraphPath(model.getLocale(), shape);
					   		double[] dist = new double[2];					
	
					   		// Project the point onto the closest intersection with the surface
					   		if (shape.intersect(sgp, new PickSegment(segStart, segEnd), dist)) {
					   			segStart.z -= dist[0];
					   			t3d.addPoint(new Point3d(segStart), tbg);
					   		}
			
							if (displayNamesCheckbox.getState()) {
								// If names are shown add this name to the tnbg too
								if (tnbg == null) {
									tnbg = t3d.makeLabels();
									objScale.addChild(tnbg);
								} else {
									int i = t3d.getCount()-1;
									Point3d v = t3d.getCoords().get(i);
									String name = (String) t3d.getNames().get(i);
								
									BranchGroup tg = t3d.createLabel(v, name);
									tnbg.addChild(tg);
								}
							}
			   		}
			   		t3d.setCaptured(start, false); // Ungraphically display start and end points
			   		t3d.setCaptured(end, false);
			   		
			   		start = -1;
			   		end = -1;
		   		}
		   	}			

		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState() && namePointRadioButton.isSelected()) {
				
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		if (start == -1) {
					Template3D undoT3d = new Template3D();
					undoT3d.copy(t3d);
					undoTemplateStack.push(undoT3d);
					
			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display chosen point
			   		String oldName = t3d.getName(start);

			   		String newName =
			   			JOptionPane.showInputDialog(this, "New point name", oldName);
			   		t3d.setPointName(start, newName);
			   		
			   		t3d.setCaptured(start, false);
			   		start = -1;
			   		if (displayNamesCheckbox.getState()) {
			   			// update the names
			   			if (tnbg == null) {
			   				tnbg = t3d.makeLabels();
			   				objScale.addChild(tnbg);
			   			} else {
			   				// A renamed point changes its label text, so all labels are rebuilt.
			   				tnbg.detach();
			   				tnbg = t3d.makeLabels();
			   				objScale.addChild(tnbg);
			   			}
			   		}
		   		}
		   	}			

		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState() && selectPointRadioButton.isSelected()) {
			
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		// The previous choice stays in start, so the next click can unmark it.
		   		if (start != -1) {
		   			t3d.setCaptured(start, false); // Ungraphically display previously chosen point
		   		}
	    			
			   	start = t3d.getIndex(captured);
			   	t3d.setCaptured(start, true); // Graphically display chosen point
			   	String info = "<html><b>Name:</b> " + t3d.getName(start) + "  ";
			   	Point3d selected = t3d.getPoint(start);
			   	info += "<b>X:</b> " + selected.x + "  ";
			   	info += "<b>Y:</b> " + selected.y + "  ";
			   	info += "<b>Z:</b> " + selected.z;
			   	setStatus(info);
		   	}			

		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState()  &&
				  pairAllPointsRadioButton.isSelected()) {
				
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		if (start == -1) {
			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display start point
		   		} else {
			   		end = t3d.getIndex(captured);

			   		t3d.setCaptured(end, true); // Graphically display end point
			   		if (start >= 0 && start < t3d.getCount() &&
			   			end >=0 && end < t3d.getCount()) {
			   			setStatus(t3d.addPair(start, end));
			   		}
			   		t3d.setCaptured(start, false); // Ungraphically display start and end points
			   		t3d.setCaptured(end, false);
			   		
			   		// After each pair the next unpaired point becomes the start, so only partners
			   		// need clicking. A value of -1 means none are left.
			   		start = t3d.nextPointToPair();
			   		end = -1;
			   		if (start != -1) {
			   			t3d.setCaptured(start, true); 
			   			// The string returned by setStatus("") is kept and extended with the next
			   			// point's name.
			   			String pairedNext = "<html>" + setStatus("");
			   			pairedNext += " <b>Next: </b>" + t3d.getName(start);
			   			setStatus(pairedNext);
			   		} else {
			   			setStatus("All Paired");
			   		}
		   		}
		   	}			
		} else  if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
				  displayCheckbox.getState()  &&
				  pairPointsRadioButton.isSelected()) {
				
			PickResult result = null;

		   	templatePickCanvas.setShapeLocation(me);
		   	result = templatePickCanvas.pickClosest();

		   	if (result != null && result.numIntersections() > 0) {
		   		captured = (BranchGroup) result.getNode(PickResult.BRANCH_GROUP);

		   		if (start == -1) {
						Template3D undoT3d = new Template3D();
						undoT3d.copy(t3d);
						undoTemplateStack.push(undoT3d);

			   		start = t3d.getIndex(captured);
			   		t3d.setCaptured(start, true); // Graphically display start point
		   		} else {
			   		end = t3d.getIndex(captured);
			   		t3d.setCaptured(end, true); // Graphically display end point
			   		if (start >= 0 && start < t3d.getCount() &&
			   			end >=0 && end < t3d.getCount()) {
			   			
			   			setStatus(t3d.addPair(start, end));
			   		}
			   		
			   		t3d.setCaptured(start, false); // Ungraphically display start and end points
			   		t3d.setCaptured(end, false);
			   		
			   		end = -1;
			   		start = -1;
		   		}
		   	}			
		}
    }

    @Override
    public void mouseDragged(MouseEvent me) {
		if (captured != null && me.getModifiers() == InputEvent.BUTTON3_MASK &&
			displayCheckbox.getState() && movePointRadioButton.isSelected()) {
		    // Project the mouse position onto the plane at depth prevZ
		    Point3d v = new Point3d();
		    canv.getPixelLocationInImagePlate(me.getX(), me.getY(), v);

		    Point3d eye = new Point3d();
		    canv.getCenterEyeInImagePlate(eye);

		    // Ray from the eye through the pixel, cut at depth prevZ. With eye.z = 0.5, pixel v.z
		    // = 0 and prevZ = -0.5, t = (-0.5 - 0.5) / (0 - 0.5) = 2, so the point lies twice as
		    // far from the eye as the pixel.
		    double t = (prevZ - eye.z) / (v.z - eye.z);

		    v.x = eye.x  + t * (v.x - eye.x);
		    v.y = eye.y  + t * (v.y - eye.y);
		    v.z = prevZ;

		    // The point is found in image plate coordinates first and only then mapped to local
		    // coordinates, so modelToView must already hold the image plate to local transform.
		    modelToView.transform(v);

		    Transform3D tran3d = new Transform3D();
		    // captured is whatever node was picked last in any mode, and its child 0 must be a
		    // TransformGroup. index must refer to that same point for the label to follow.
		    TransformGroup tg = (TransformGroup) captured.getChild(0);
			tg.getTransform(tran3d);
		    tran3d.setTranslation(new Vector3d(v));
		    tg.setTransform(tran3d);
		   
		    if (displayNamesCheckbox.getState() && tnbg != null &&
		    	index >= 0 && index < t3d.getCount()) {
		    	// Child i of tnbg must be the label of template point i, and each label holds its
		    	// TransformGroup at child 0.
		    	BranchGroup nbg = (BranchGroup) tnbg.getChild(index);
		    	TransformGroup ntg = (TransformGroup) nbg.getChild(0);
		    	Transform3D tran3d2 = new Transform3D();
			    // The label transform starts from identity, so it keeps only this translation.
			    tran3d2.setTranslation(new Vector3d(v));
			    ntg.setTransform(tran3d2);
		    }
		} else if (me.getModifiers() == InputEvent.BUTTON3_MASK &&
			displayPlaneCheckbox.isSelected() && movePlaneRadioButton.isSelected()) {
			// This local tran3d shadows the field, which is left unchanged.
			Transform3D tran3d = new Transform3D();
		    TransformGroup ptg = (TransformGroup) pbg.getChild(0);
			ptg.getTransform(tran3d);
			int xC = me.getX() - lastX;
			int yC = me.getY() - lastY;
			Vector3d translate = new Vector3d();
			tran3d.get(translate);
			// Half a unit per pixel. Dragging 10 pixels right and 4 down moves the plane by +5 in
			// x and -2 in y, since screen y grows downward.
			translate.x += .5*xC;
			translate.y -= .5*yC;
			tran3d.setTranslation(translate);
	    	ptg.setTransform(tran3d);
			// The next delta is measured from here, so lastX and lastY must be refreshed after
			// every step.
			lastX = me.getX();
			lastY = me.getY();
		} else if (SwingUtilities.isRightMouseButton(me) && me.isShiftDown() &&
			displayPlaneCheckbox.isSelected() && movePlaneRadioButton.isSelected()) {
			Transform3D tran3d = new Transform3D();
		    TransformGroup ptg = (TransformGroup) pbg.getChild(0);
			ptg.getTransform(tran3d);
			int xC = me.getX() - lastX;
			int yC = me.getY() - lastY;
			Matrix3d rotate = new Matrix3d();

			tran3d.get(rotate);
			double xD = .5*xC;
			double yD = .5*yC;
			Matrix3d newRot = new Matrix3d();
			// Half a degree per pixel. A 20 pixel horizontal drag turns the plane 10 degrees about
			// Y. Post-multiplying applies the turn in the plane's own frame, Y before X.
			newRot.rotY(Math.toRadians(xD));
			rotate.mul(newRot);
			newRot.rotX(Math.toRadians(yD));
			rotate.mul(newRot);
			tran3d.setRotation(rotate);
	    	ptg.setTransform(tran3d);
			lastX = me.getX();
			lastY = me.getY();
		} else if (SwingUtilities.isRightMouseButton(me) && me.isControlDown() &&
			displayPlaneCheckbox.isSelected() && movePlaneRadioButton.isSelected()) {
			Transform3D tran3d = new Transform3D();
		    TransformGroup ptg = (TransformGroup) pbg.getChild(0);
			ptg.getTransform(tran3d);
			int yC = me.getY() - lastY;
			Vector3d translate = new Vector3d();
			tran3d.get(translate);
			// Only vertical mouse motion moves the plane in z, at half a unit per pixel.
			translate.z += .5*yC;
			tran3d.setTranslation(translate);
	    	ptg.setTransform(tran3d);
			lastX = me.getX();
			lastY = me.getY();
        } else if (SwingUtilities.isRightMouseButton(me) && me.isAltDown() && 
        		
        		selectAreaRadioButton.isSelected()) {
        	pc2.setShapeLocation(me);
		    PickResult result = pc2.pickClosest();
		    if (result != null && result.numIntersections() > 0) {
				PickIntersection closest = result.getIntersection(0);
				double minDist = closest.getDistance();
				
				// Find the closest of the intersections
				for (int i=1; i<result.numIntersections(); i++) {
				    PickIntersection pick = result.getIntersection(i);
				    double dist = pick.getDistance();
				    if (dist < minDist) {
						minDist = dist;
						closest = pick;
				    }
				}
				Point3d hitPoint = closest.getPointCoordinates();
				Point3f hitF = new Point3f(hitPoint);
				Set<BoundedTriangle> bSet = bTree.closestTriangles(hitF, .0001f);
				if (addAreaRadioButton.isSelected()) {
					for (BoundedTriangle bT : bSet) {
						selection.add(bT);
					}
				} else {
					for (BoundedTriangle bT : bSet) {
						selection.remove(bT);
					}
				}
				// Only one selection overlay is attached at a time. areabg stays null until the
				// first selection.
				if (areabg != null) {
					areabg.detach();
				}
				areabg = selection.makeSelection();
				objScale.addChild(areabg);
        	}
        }
    }
    
    
     // Unused event listeners
     public void mouseEntered(MouseEvent e) {}
     public void mouseExited(MouseEvent e) {}


    // Mouse movement is not used
    public void mouseMoved(MouseEvent me) {}

    // A mouse button has been pressed
    public void mousePressed(MouseEvent me)
    {
        // Exact equality with BUTTON3_MASK accepts only a right press with no Shift, Ctrl or Alt
        // held, unlike the plane branch in mouseReleased, which uses isRightMouseButton.
        if(me.getModifiers() == MouseEvent.BUTTON3_MASK
                 && displayCheckbox.getState() 
                 && movePointRadioButton.isSelected())
        {
            // Fire off a pick 
            PickResult result = null;

            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();

            // A picking result has been found
            if(result!=null && result.numIntersections() > 0)
            {
                BranchGroup bg = (BranchGroup)
                result.getNode(PickResult.BRANCH_GROUP) ;
                captured = bg;
                
                // get the transform group.
                TransformGroup tg = (TransformGroup) captured.getChild(0);
        
                // A picked branch that is not one of the template's points returns before anything
                // is pushed, so no undo entry is made for it.
                index = t3d.getIndex(captured);
                if(index == -1) return;

                // Save the current template in the undo stack
                Template3D undoT3d = new Template3D();
                // The snapshot is taken before setCaptured, so undoing restores the template
                // without the captured flag.
                undoT3d.copy(t3d);
                undoTemplateStack.push(undoT3d);
                
                // set this object to captured
                t3d.setCaptured(index,true);
        
                Transform3D t1 = new Transform3D();
                tg.getTransform(t1);
        
                Transform3D tr3d = result.getLocalToVworld();
        
                // Project the center of transformation to view position 
                // of the sphere
                 Vector3d tran = new Vector3d();
                 t1.get(tran);
                 Point3d v = new Point3d(tran);
            
                 Transform3D t2 = new Transform3D();
                 canv.getImagePlateToVworld(t2);
        
                 t1.invert();
                 t2.invert();
        
                 // The result is inverse(image plate to vworld) × local-to-vworld × inverse(t1),
                 // so it maps the sphere's centre into image plate coordinates; the second mul
                 // works on a copy so the operand is not also the result.
                 modelToView.mul(t2, tr3d);
                 modelToView.mul(new Transform3D(modelToView), t1);
        
                 modelToView.transform(v);
            
                 // The depth of the captured sphere in image plate space is kept, and modelToView
                 // is left inverted, so both stay in fields after this handler returns.
                 prevZ = v.z;
                 modelToView.invert();
            }
            else
                captured = null;
        }
        else if(displayPlaneCheckbox.isSelected() 
                && movePlaneRadioButton.isSelected())
        {
            lastX = me.getX();
            lastY = me.getY();
        }
    }
    
    // A mouse button has been released 
    public void mouseReleased(MouseEvent me)
    {
        // Move the point to its new position 
        if(me.getModifiers() == MouseEvent.BUTTON3_MASK
            && captured != null 
            && displayCheckbox.getState()
            && movePointRadioButton.isSelected())
        {  
            if(index >=0 && index < t3d.getCount()) 
                t3d.setCaptured(index,false);
        
            // Project to the screen
            pc2.setShapeLocation(me);
            PickResult result = pc2.pickClosest();
        
            Point3d hitPoint = null;
            // A picking result is found 
            if(result!=null && result.numIntersections() > 0)
            {
                try {
                    PickIntersection closest = result.getIntersection(0);
                    double  minDist = closest.getDistance();
            
                    // Every intersection is scanned for the smallest distance instead of taking
                    // the first one in the list.
                    for (int i = 1; i<result.numIntersections(); i++)
                    {
                        PickIntersection pick = result.getIntersection(i);
                        double dist = pick.getDistance();
                
                        if(dist < minDist) 
                        {
                                    minDist = dist;
                                    closest = pick;
                        }
                    } 

                // Get the hit coordinates
                hitPoint = closest.getPointCoordinates();
            
                // Transform the sphere to this position 
                Transform3D tran3d = new Transform3D();                

                // The sphere keeps its rotation and scale; only its translation is replaced by the
                // hit point.
                TransformGroup tg =(TransformGroup)captured.getChild(0);

                tg.getTransform(tran3d);
                tran3d.setTranslation(new Vector3d(hitPoint));
                
                tg.setTransform(tran3d);
            
                t3d.setPoint(index, hitPoint);
                t3d.setActive(index, true);
                 } 
                catch (Exception e)
                {
                        System.out.println("Caught GUI Error: " + e);
                        JOptionPane.showMessageDialog(this,e,"Error in mouseReleased",JOptionPane.ERROR_MESSAGE);
                }
            
                // Update the name
                if(displayNamesCheckbox.getState() 
                   && tnbg!= null 
                   && hitPoint != null 
                   && index >= 0 
                   && index < t3d.getCount())
                { 
                    // The label branch group at the same index as the template point must be the
                    // one for that point.
                    BranchGroup nbg = (BranchGroup)tnbg.getChild(index);
                    TransformGroup ntg = (TransformGroup)nbg.getChild(0);
                    
                    Transform3D tran3d = new Transform3D();
                    tran3d.setTranslation(new Vector3d(hitPoint));
                    ntg.setTransform(tran3d);
                }
                
                // Update the edges
                if(displayEdgesCheckbox.getState())
                {
                                        // Passing null rebuilds the edge display from the current
                                        // template.
                                        displayEdgesCheckboxItemStateChanged(null);
                }
            
                }
                else
                {
                        // Point deleted
                        t3d.setActive(index, false);
                }
            } 
            else if(SwingUtilities.isRightMouseButton(me) 
            && displayPlaneCheckbox.isSelected() 
            && movePlaneRadioButton.isSelected())
            {
                // Calculate the plane equation
                Transform3D tran3d = new Transform3D();                

            TransformGroup ptg = (TransformGroup)pbg.getChild(0);

            ptg.getTransform(tran3d);

                    // Get the planes equation for 0,0,1 and 0,0,0
            Matrix4d mat = new Matrix4d();
            tran3d.get(mat);

                Point3d planePoint = new Point3d(0,0,0);
                Point3d planeNormal = new Point3d(0,0,1);

                mat.transform(planeNormal);
                mat.transform(planePoint);


                // Subtracting the moved origin from the moved (0,0,1) turns that point into a
                // direction, so any translation drops out of the normal; its length follows any
                // scale in the transform.
                planeNormal.sub(planePoint);

                Vector3d pP = new Vector3d(planePoint);
                Vector3d pN = new Vector3d(planeNormal);

                // The plane is stored as ax+by+cz+d=0 with d = -(n·p). For example, normal (0,0,1)
                // through the point (0,0,2) gives D = 2 and plane {0,0,1,-2}, that is z = 2.
                float D = (float)pN.dot(pP);

            plane[0] = (float)planeNormal.x;
            plane[1] = (float)planeNormal.y;
            plane[2] = (float)planeNormal.z;
            plane[3] = -D;
            }
            // Cleared on every release, whichever branch ran.
            captured = null;
    }
    

    // Allow for all the menu items
    private void removePolygonsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removePolygonsMenuItemActionPerformed
        // Delete the selected triangles
        if(areabg != null) areabg.detach();

        
        if(selection != null) 
            objGeom.removeTriangles(selection);

        // The selection is replaced with an empty one rather than null, so selecting areas again
        // keeps the existing octree.
        selection = new TriangleSelectionJ3D();
        
        redisplay();

    }//GEN-LAST:event_removePolygonsMenuItemActionPerformed

    private void clearAreaMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearAreaMenuItemActionPerformed
        // Clear the selected areas 
        if(areabg != null) areabg.detach();

        selection = new TriangleSelectionJ3D();

    }//GEN-LAST:event_clearAreaMenuItemActionPerformed

    // Reset the area
    private void resetArea()
    {
        // Clearing both makes the next area selection rebuild the octree from the current geometry
        // and start an empty selection.
        bTree = null;
        selection = null;
        
        if(selectAreaRadioButton.isSelected()) 
            selectAreaRadioButtonItemStateChanged(null);
    }
    
    private void selectAreaRadioButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_selectAreaRadioButtonItemStateChanged
        if(selectAreaRadioButton.isSelected())
        {  
            // Check the octree is built 
            if(bTree==null)
            {
                setStatus("Preparing for Area Selection");
                // Set the bounds with a margin around the object
                Point3d tlower = new Point3d(objGeom.getBoxMin());
                Point3d tupper = new Point3d(objGeom.getBoxMax());
                
                // Each side gets 5% of 1.1 times the span, i.e. 5.5% of the object's extent. For x
                // from 0 to 10, txmax = 11 and the bounds become -0.55 to 10.55. An axis with zero
                // extent gets no margin.
                double txmax = (tupper.x - tlower.x)*1.1;
                double tymax = (tupper.y - tlower.y)*1.1;
                double tzmax = (tupper.z - tlower.z)*1.1;

                tlower.x -= 0.05 * txmax;
                tlower.y -= 0.05 * tymax;
                tlower.z -= 0.05 * tzmax;

                tupper.x += 0.05 * txmax;
                tupper.y += 0.05 * tymax;
                tupper.z += 0.05 * tzmax;
                
                bTree = new BoundingSphereOctTree(objGeom.vertices,
                                                  objGeom.triangles, 
                                                  objGeom.texCoords,
                                                  new Point3f(tlower), 
                                                  new Point3f(tupper),8);
            }
            
            // Initialise the selection
            if(selection == null) 
                selection = new TriangleSelectionJ3D();
            
            // Add the selection node
            if(areabg!=null) 
                areabg.detach();

            // A display node is attached only when at least one triangle is selected; with an
            // empty selection areabg stays detached.
            if(selection.size() > 0)
            {
                areabg = selection.makeSelection();
                objScale.addChild(areabg);
            }
            setStatus("Ready for Area Selection");
        }
        else
        {
            // Remove the selection
            if(areabg !=null)
            {
                    areabg.detach();
                    areabg = null;
            }
            
            System.gc();
        }
    }//GEN-LAST:event_selectAreaRadioButtonItemStateChanged

    private void settingsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_settingsActionPerformed
        Color3f col3 = new Color3f();
        bgNode.getColor(col3);

        SettingsDialog settings = new SettingsDialog(DalvoZo2.this,col3.get(),transp);
        settings.setVisible(true);
        
        // New colour and transparency are applied only when the dialog reports OK; otherwise both
        // stay unchanged.
        if(settings.hitOK())
        {
            // Change the background colour
            Color newColor = settings.getBackgroundColor();
            bgNode.setColor(new Color3f(newColor));
            
            // Stored only; this method changes no geometry with the new value.
            transp = settings.getTransparency();
        }
        
    }//GEN-LAST:event_settingsActionPerformed

    // Capture a sequence of screenshots. Allow the user to select parameters for the sequence
    private void captureScreenshotActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_captureScreenshotActionPerformed
        ScreenShot screenShot = new ScreenShot(canv,view1.getViewingPlatform(),1);
        JPanel control = screenShot.getControlPanel(canv.getWidth(),canv.getHeight());
        
        JDialog screenDialog = new JDialog(this,"Screenshot Control",false);
        screenDialog.add(control,BorderLayout.CENTER);
        screenDialog.setBounds(350,500,250,120); // (start_x, start_y, width, height)
        screenDialog.setVisible(true);
        
        
    }//GEN-LAST:event_captureScreenshotActionPerformed

    // Create random screenshots 
    private void createRandomActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_createRandomActionPerformed
        
        ScreenShot screenShot = new ScreenShot(canv,view1.getViewingPlatform(),1);
        
        // Setup the preview platform
        setPreviewPlatform();
        
        // Remove the orbit capability
        removeOrbitRotate();
        
        for(int i=0;i<10;i++)
        {
            // Create a random rotation 
            rotateXYZ((Math.random()-0.5)*18,
                      (Math.random()-0.5)*90,
                      (Math.random()-0.5)*36);
            
            float r = (float)Math.random();
            float g = (float)Math.random();
            float b = (float)Math.random();
            
            bgNode.setColor(new Color3f(r,g,b));

            // Modify the second light
            light2Phi = (float)((Math.random()-0.5)*2*Math.PI);
            light2Theta = (float)((Math.random()-0.5)*2*Math.PI);
            
            // (sinθ, cosθ·sinφ, cosθ·cosφ) always has unit length; θ = 0, φ = 0 gives (0,0,1).
            Vector3f light2Direction = 
                    new Vector3f((float)Math.sin(light2Theta),
                    (float)(Math.cos(light2Theta)*Math.sin(light2Phi)),
                    (float)(Math.cos(light2Theta)*Math.cos(light2Phi)));        
            
            light2.setDirection(light2Direction);
            
            // Modify the first light
            light1Phi = (float)((Math.random()-0.5)*2*Math.PI);
            light1Theta = (float)((Math.random()-0.5)*2*Math.PI);
            
            Vector3f light1Direction = 
                    new Vector3f((float)Math.sin(light1Theta),
                    (float)(Math.cos(light1Theta)*Math.sin(light1Phi)),
                    (float)(Math.cos(light1Theta)*Math.cos(light1Phi)));        
            
            light1.setDirection(light1Direction);
            
            // Snap the image 
            screenShot.snapImageFile("screenshot"+i+".jpg");
        }
        
        // Remove the preview platform
        
        removePreview();    
        
        // Re add the orbit rotate 
        addOrbitRotate();
    }//GEN-LAST:event_createRandomActionPerformed

    private void displayNMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayNMenuItemActionPerformed
        // Display the number of vertex locations
        setStatus("N = " + objGeom.N);
    }//GEN-LAST:event_displayNMenuItemActionPerformed
    
    /** Return the rotation matrix associated with angle x,y,z. Angles are in Degrees
     * 
     * @param xrot angle in degrees to rotate about x
     * @param yrot angle in degrees to rotate about y
     * @param zrot angle in degrees to rotate about z
     * @return Rotation matrix
     */
    public static Matrix3d getXYZRotation(double xrot, double yrot, double zrot)
    {  
        xrot = Math.toRadians(xrot);
        yrot = Math.toRadians(yrot);
        zrot = Math.toRadians(zrot);

        // The product is Rx·Ry·Rz, so when applied to a vector the z rotation acts first and the x
        // rotation last.
        Matrix3d rot = new Matrix3d();
        rot.setIdentity();
        Matrix3d temp = new Matrix3d();
        temp.setIdentity();
        
        temp.rotX(xrot);
        rot.mul(temp);
        
        temp.rotY(yrot);
        rot.mul(temp);
        
        temp.rotZ(zrot);
        rot.mul(temp);

        return rot;
    }
    
    // Return the current transform as t3dCurrent. Can be used in routines to rotate the viewing platform
    public Transform3D getCurrentTransform()
    {
        Transform3D t3dCurrent=new Transform3D();
        
        viewingPlatform1TGroup.getTransform(t3dCurrent);
        
        return t3dCurrent;
    }
    
    // Sets the current transform
    public void setCurrentTransform(Transform3D t3dCurrent)
    {
        viewingPlatform1TGroup.setTransform(t3dCurrent);
    }
    
    /** Rotate the viewing platform by the angles specified.
     * 
     * @param xrot angle in degrees to rotate about x
     * @param yrot angle in degrees to rotate about y
     * @param zrot angle in degrees to rotate about z
     * 
     */
    public void rotateXYZ(double xrot, double yrot, double zrot)
    {    
        xrot = Math.toRadians(xrot);
        yrot = Math.toRadians(yrot);
        zrot = Math.toRadians(zrot);
        
        Transform3D t3dCurrent=new Transform3D();
        
        // View platform is always 1
        viewingPlatform1TGroup.getTransform(t3dCurrent);
        
        Matrix3d rot = new Matrix3d();
        rot.setIdentity();
        Matrix3d temp = new Matrix3d();
        temp.setIdentity();
        
        temp.rotX(xrot);
        rot.mul(temp);
        
        temp.rotY(yrot);
        rot.mul(temp);
        
        temp.rotZ(zrot);
        rot.mul(temp);
        
        Transform3D t3dRotate = new Transform3D();
        t3dRotate.set(rot); 
        
        // Post-multiplying applies the rotation in the platform's own frame, not in world axes.
        t3dCurrent.mul(t3dRotate);
        
        viewingPlatform1TGroup.setTransform(t3dCurrent);        
    }

    /** Translate the viewing platform by the amounts specified.
     * 
     * @param x translation in the x direction
     * @param y translation in the y direction
     * @param z translation in the z direction
     */
    public void translateXYZ(double x, double y, double z)
    {       
        Transform3D t3dCurrent=new Transform3D();
        
        // View platform is always 1
        viewingPlatform1TGroup.getTransform(t3dCurrent);
        
        Matrix3d id = new Matrix3d();
        id.setIdentity();
        
        Vector3d trans = new Vector3d(x,y,z);
        
        Transform3D translate = new Transform3D(id, trans, 1);
        
        // As with rotateXYZ, the offset is taken along the platform's current axes.
        t3dCurrent.mul(translate);
        
        viewingPlatform1TGroup.setTransform(t3dCurrent);
    }
    
    /** Set the direction of the lights
     * 
     * @param phi rotation of vector about the x axis
     * @param theta rotation of vector about the y axis
     * @param number number of the light (1 or 2)
     */
    public void setLightDirection(double phi, double theta, int number)
    {
        Vector3f light2Direction;
        Vector3f light1Direction;
        switch(number){
            case 1: light1Phi = (float)phi;
                light1Theta = (float)theta;
                
                light1Direction = 
                    new Vector3f((float)Math.sin(light1Theta),
                    (float)(Math.cos(light1Theta)*Math.sin(light1Phi)),
                    (float)(Math.cos(light1Theta)*Math.cos(light1Phi)));        
            
                light1.setDirection(light1Direction);
                break;
                
            case 2: light2Phi = (float)phi;
                light2Theta = (float)theta;
                
                light2Direction = 
                    new Vector3f((float)Math.sin(light2Theta),
                    (float)(Math.cos(light2Theta)*Math.sin(light2Phi)),
                    (float)(Math.cos(light2Theta)*Math.cos(light2Phi)));        
            
                light2.setDirection(light2Direction);
                break;
        }
    }
    
    /**
     * Sets the home transform to the nominal viewing transform and resets the view.
     */
    public void removePreview()
    {              
        // Calculate the current Home transform relative to the nominal home position
        Transform3D home = new Transform3D();
        // The nominal viewing transform is set first and then read back, so the orbit's home
        // becomes that position.
        view1.getViewingPlatform().setNominalViewingTransform();
        view1.getViewingPlatform().getViewPlatformTransform().getTransform(home);
        view1.orbit.setHomeTransform(home);
        
        // Reset the view
        resetView();
    }
    
    /**
     * Resets the view to the original position.
     */
    public void resetView()
    {
        // Going home resets the orbit transform; the separate platform group is then set to
        // identity to drop rotations and translations made through rotateXYZ and translateXYZ.
        view1.orbit.goHome();
        
        // Reset any rotations or viewing positions
        if(viewingPlatform1TGroup != null)
            viewingPlatform1TGroup.setTransform(new Transform3D());
    }
    
    // Reset the view for canvas 2
    public void resetView2()
    {
        view2.orbit.goHome();
    }
    
    // Reset the view for canvas 3
    public void resetView3()
    {
        view3.orbit.goHome();
    }
    
    /**
     * Disables rotation by the orbit behaviour.
     */
    public void removeOrbitRotate()
    {
        view1.orbit.setRotateEnable(false);
    }
    
    /**
     * Enables rotation by the orbit behaviour.
     */
    public void addOrbitRotate()
    {
        view1.orbit.setRotateEnable(true);
    }
    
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
            // A cancelled dialog gives null, which matches no name, so nothing is removed. The
            // submenu goes and the jar's Plugin3D classes are cleaned up.
            if(pluginMenu.getMenuComponent(i).getName().equals(selectedValue) ){
                pluginMenu.remove(i);
                try {
                    removePlugin(selectedValue);
                } catch (MalformedURLException ex) {
                    JOptionPane.showMessageDialog(this, ex, "Error in removePluginMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
                }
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

  // =====================================
  // INNER CLASS: Model
  // =====================================
  class InnerModel {
    VirtualUniverse universe;

    Locale locale;

    BranchGroup scene;

    public InnerModel() {
      universe = new VirtualUniverse();
      locale = new Locale(universe);
    }

    /**
     * Only one content branch is ever attached. The previous scene is detached first, which Java
     * 3D allows only if that branch group has the detach capability.
     */
    public void setScene(BranchGroup scene) {
      if (this.scene != null) {
        locale.removeBranchGraph(this.scene);
      }
      this.scene = scene;
      locale.addBranchGraph(this.scene);
    }

    public void addViewingPlatform(ViewingPlatform viewingPlatform) {
      locale.addBranchGraph(viewingPlatform);
    }

    public Locale getLocale() {
      return locale;
    }

    public VirtualUniverse getUniverse() {
      return universe;
    }

    public void remove(ViewingPlatform viewingPlatform) {
      locale.removeBranchGraph(viewingPlatform);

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
}
