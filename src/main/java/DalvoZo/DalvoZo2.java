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
}
