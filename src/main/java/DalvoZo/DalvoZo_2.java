/*
 * Swing frame that shows a textured 3D mesh (ObjectGeometry) in a Java 3D canvas and lets the user
 * edit, measure and compare a 3D landmark template (Template3D) placed on it. initComponents
 * builds the menus, each routing to a private handler, and the toolbars then reuse those menu
 * listeners. Every displayed part (mesh, template spheres, labels, edges, angles, axis) is a
 * detachable BranchGroup under objRoot, which sits inside the objScale TransformGroup that
 * redisplay resizes to fit the mesh. Right-button canvas events edit the template according to the
 * selected mode radio item, keeping partly picked point indices in start, middle and end between
 * clicks.
 */
package DalvoZo;

import Facemorph.FloatImage;
import DalvoZo.ui.EditTemplateToolBar;
import DalvoZo.ui.WindowUtilities;
import DalvoZo.util.ColourScale;
import com.sun.j3d.loaders.SceneBase;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.vecmath.Point3f;
import DalvoZo.ui.ExitListener;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import Facemorph.PCA;
import DalvoZo.ui.ExampleFileFilter;
import DalvoZo.ui.TypeInDialog;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.picking.PickCanvas;
import java.awt.Cursor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.Writer;
import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JFileChooser;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import java.util.Vector;
import Facemorph.Mask;
import Facemorph.Template;
import DalvoZo.capture.Preview;
import com.sun.j3d.loaders.Scene;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.vecmath.Vector3f;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import DalvoZo.capture.ScreenShot;
import DalvoZo.ui.SettingsDialog;
import com.sun.j3d.utils.picking.PickIntersection;
import com.sun.j3d.utils.picking.PickResult;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.media.j3d.PickSegment;
import javax.media.j3d.SceneGraphPath;
import javax.swing.JDialog;
import javax.vecmath.Vector3d;
import java.awt.geom.Point2D;
import java.awt.Polygon;
import javax.vecmath.Matrix3d;

/**
 * Implements the mouse interfaces itself because the constructor registers this frame as the
 * canvas's mouse and motion listener, and IDalvoZo because the delineator and preview windows
 * receive this frame and call back into it for status text, textures, redisplay and view control.
 */
public class DalvoZo_2 extends JFrame implements MouseListener, MouseMotionListener, IDalvoZo {

	private static final long serialVersionUID = -4106241373496760106L;
	private final static String HELP = "www.morph-help.example/DalvoZo/help/index.htm";
	private final static String TITLE = "Morph Analyser";
	/**
	 * Appended to TITLE with a space by the constructor to form the initial window title; opening
	 * or saving a file later replaces the title with a fixed prefix and the file path.
	 */
	private final static String VERSION = "1.7";
	private SimpleUniverse universe;
	/**
	 * Top branch returned by createSceneGraph and attached to the universe once in the
	 * constructor; clearCanvas removes it from the locale, which takes the whole scene including
	 * lights and background off screen.
	 */
	private javax.media.j3d.BranchGroup root;
	/**
	 * Holds objRoot as its scene group; createSceneGraph hangs that group under objScale, and the
	 * preview methods move it between objScale and the preview transform groups, so s is how they
	 * find it again.
	 */
	private SceneBase s;
	/**
	 * Branch group of the template sphere hit by the most recent right-button pick; mouseDragged
	 * moves the TransformGroup that is its first child, and mouseReleased always resets this to
	 * null when the button comes up.
	 */
	private javax.media.j3d.BranchGroup captured;
	/**
	 * Picks only against the template branch tbg; every place that rebuilds tbg also builds a new
	 * PickCanvas, because a picker made for the old branch would keep hitting detached spheres.
	 */
	private com.sun.j3d.utils.picking.PickCanvas templatePickCanvas;
	/**
	 * Picks against the mesh branch shapeRoot with zero tolerance; each redisplay variant replaces
	 * it along with shapeRoot, and add-point and move-point clicks use it to find the surface
	 * under the cursor.
	 */
	private com.sun.j3d.utils.picking.PickCanvas pc2;
	private javax.media.j3d.Canvas3D canv;
	/**
	 * Background node created in createSceneGraph; settingsActionPerformed reads its colour to
	 * seed the dialog and writes the chosen colour back, which works only because colour read and
	 * write capabilities were set before it went live.
	 */
	Background bgNode;
	/**
	 * Records whether the constructor was given a background image (true) or fell back to the
	 * plain colour (false).
	 */
	boolean bgImage;
	/**
	 * Transparency value handed to TransparencyAttributes when Display Transparent is on; 0.2
	 * until the Settings dialog returns a different value with OK.
	 */
	private float transp = 0.2f;
	/**
	 * Sphere size last typed into Set Sphere Size; createFrom2DMenuItemActionPerformed reapplies
	 * it to the template it builds so new spheres match the chosen size.
	 */
	private float sphereSize = 1.0f;
	/**
	 * Image-plate depth of the sphere being dragged, recorded by mousePressed; mouseDragged
	 * intersects the eye ray with the plane at this depth so the sphere moves parallel to the
	 * screen.
	 */
	private double prevZ = 0;
	/**
	 * After mousePressed finishes, this holds the inverse of the sphere-local to image-plate
	 * transform, so mouseDragged can map a point on the image plate back into the sphere's local
	 * frame.
	 */
	private javax.media.j3d.Transform3D modelToView = new javax.media.j3d.Transform3D();
	/**
	 * Template index of the point grabbed by mousePressed or picked for deletion; mouseReleased
	 * uses it to write the final position and to clear or set the point's active flag.
	 */
	private int index;
	/**
	 * start, middle and end hold template indices of points picked so far in multi-click modes,
	 * with -1 meaning none yet; clearPointSelections uncaptures any that are set and resets all
	 * three.
	 */
	private int start = -1;
	private int end = -1;
	private int middle = -1;
	/**
	 * Delineator window sharing this frame: texture changes push the mesh image into it, and
	 * trimToMask, matchToBase, createFrom2D and the remap handlers read its 2D template or zoom
	 * panel.
	 */
	Delineator del;
	FloatImage average;
	/**
	 * Current mesh; stays null until a file is opened or imported, and most handlers dereference
	 * it directly, so they assume a face has been loaded.
	 */
	ObjectGeometry objGeom;
	Point3f centre;
	/**
	 * Current template; never left null by the shown code, but Delete all, Load, Create from 2D
	 * and Batch Measure replace or refill it, so any branch built from it has to be rebuilt
	 * afterwards.
	 */
	Template3D t3d = null;
	ViewingPlatform viewingPlatform;
	/**
	 * Spheres of the template; null whenever the template has been cleared, and several handlers
	 * build it lazily when they find it null.
	 */
	BranchGroup tbg = null;
	/**
	 * Name labels of the template; label children are kept in point order, since the name, move
	 * and add handlers address a point's label by the point's index.
	 */
	BranchGroup tnbg = null;
	/**
	 * Scene group under objScale that every displayable branch is added to and detached from; its
	 * children write and extend capabilities are set in the constructor before it goes live, which
	 * is what allows that.
	 */
	BranchGroup objRoot = null;
	private BranchGroup objPreviewBGroup = null;
	private BranchGroup objTranslateBGroup = null;
	/**
	 * Branch holding the mesh Shape3D; each redisplay variant detaches it, builds a new one with
	 * ALLOW_DETACH so the next call can detach it again, and adds it to objRoot.
	 */
	BranchGroup shapeRoot = null;
	private BranchGroup axisRoot = null;
	/**
	 * Shortest-path edge lines between template points; the add-edge click appends new edges into
	 * it, so edge display must be built before edges are added.
	 */
	BranchGroup paths = null;
	BranchGroup angles = null;
	/**
	 * Current mesh Shape3D; the same-X, same-Y and midpoint modes intersect a vertical segment
	 * with it to find surface heights, and transparency is applied to its appearance.
	 */
	Shape3D shape = null;
	/**
	 * Orbit controller of the view; template display switches its panning off, the preview window
	 * switches its rotation, and resetView sends it back to the home transform.
	 */
	OrbitBehavior orbit = null;
	/**
	 * TransformGroup that scales and centres everything below it; redisplay overwrites its
	 * transform from the mesh's centre and radius, and the preview methods replace its children.
	 */
	TransformGroup objScale;
	private TransformGroup objTranslateTGroup;
	private TransformGroup objPreviewTGroup;
	/**
	 * Scratch transform reused by every redisplay variant and by createSceneGraph to build the
	 * scale-and-translate transform for objScale.
	 */
	Transform3D tran3d = new Transform3D();
	/**
	 * Folder of the last file approved in either getFile variant; the next chooser opens there,
	 * and it stays null until a file has been chosen once.
	 */
	String currentDirectory = null;
	/**
	 * Colour scales for the two comparison displays, loaded from classpath resources in the
	 * constructor; one or both stay null if loading throws.
	 */
	ColourScale individualKey;
	ColourScale averageKey;
	/**
	 * Type codes for redisplay(target, type): AVERAGE colours by the T-squared comparison,
	 * INDIVIDUAL by the individual comparison.
	 */
	public static int INDIVIDUAL = 0, AVERAGE = 1;
	private JCheckBoxMenuItem tsbAutoRemapCheckbox;
	private JCheckBoxMenuItem displayAnglesCheckbox;
	private JCheckBoxMenuItem invertMaskCheckboxMenuItem;
	private JCheckBoxMenuItem displayCheckbox;
	private JCheckBoxMenuItem displayEdgesCheckbox;
	private JCheckBoxMenuItem displayAxisCheckbox;
	private JCheckBoxMenuItem displayNamesCheckbox;
	private JCheckBoxMenuItem displayTransparentCheckbox;
	private JRadioButtonMenuItem addPointRadioButton;
	private JRadioButtonMenuItem addMidPointRadioButton;
	private JRadioButtonMenuItem addPointSameXRadioButton;
	private JRadioButtonMenuItem addPointSameYRadioButton;
	private JRadioButtonMenuItem movePointRadioButton;
	private JRadioButtonMenuItem deletePointRadioButton;
	private JRadioButtonMenuItem addEdgeRadioButton;
	private JRadioButtonMenuItem addAngleRadioButton;
	private JRadioButtonMenuItem namePointRadioButton;
	private JRadioButtonMenuItem selectPointRadioButton;
	private JRadioButtonMenuItem pairPointsRadioButton;
	private JRadioButtonMenuItem pairAllPointsRadioButton;
	private JMenu fileMenu;
	private JMenu editMenu;
	private JMenu helpMenu;
	private JMenu statisticsMenu;
	private JMenu templateMenu;
	private JMenu symmetryMenu;
	private JMenuBar menuBar;
	private JMenuItem openMenuItem;
	private JMenuItem trimToMaskMenuItem;
	private JMenuItem importTFMMenuItem;
	private JMenuItem compareIndividualMenuItem;
	private JMenuItem saveAverageMenuItem;
	private JMenuItem compareAveragesMenuItem;
	private JMenuItem rigidBodyMenuItem;
	private JMenuItem rigidBodyTemplateMenuItem;
	private JMenuItem procrustMeasureMenuItem;
	private JMenuItem transformMenuItem;
	private JMenuItem helpMenuItem;
	private JMenuItem importTSBMenuItem;
	private JMenuItem averageListMenuItem;
	private JMenuItem displayNMenuItem;
	private JMenuItem exitMenuItem;
	private JMenuItem importWRLMenuItem;
	private JMenuItem warp3DMenuItem;
	private JMenuItem saveTemplateMenuItem;
	private JMenuItem shapePCAMenuItem;
	private JMenuItem deleteAllMenuItem;
	private JMenuItem recalculateNormalsMenuItem;
	private JMenuItem shapePCAFilesMenuItem;
	private JMenuItem loadTemplateMenuItem;
	private JMenuItem batchMeasureMenuItem;
	private JMenuItem warp3DTemplateMenuItem;
	private JMenuItem remapLinearMenuItem;
	private JMenuItem moveToFaceMenuItem;
	private JMenuItem measureFaceMenuItem;
	private JMenuItem measureFaceToFileMenuItem;
	private JMenuItem loadNamesMenuItem;
	private JMenuItem orientate3PointMenuItem;
	private JMenuItem setSphereSizeMenuItem;
	private JMenuItem createFrom2DMenuItem;
	private JMenuItem pcaAnalyseShapeMenuItem;
	private JMenuItem pcaReconstructMenuItem;
	private JMenuItem remapCylinderMenuItem;
	private JMenuItem saveMenuItem;
	private JMenuItem launchDelineatorMenuItem;
	private JMenuItem rotateLeftTextureMenuItem;
	private JMenuItem rotateRightTextureMenuItem;
	private JMenuItem rotateWholeTextureMenuItem;
	private JMenuItem swapTextureMenuItem;
	private JMenuItem blackAndWhiteRotateMenuItem;
	private JMenuItem matchToBaseMenuItem;
	private JMenuItem addToAverageMenuItem;
	private JMenuItem settingsMenuItem;
	private JMenuItem launchPreviewMenuItem;
	private JMenuItem openLast1MenuItem;
	private JMenuItem openLast2MenuItem;
	private JMenuItem openLast3MenuItem;
	private JMenuItem captureScreenshotMenuItem;
	private JMenuItem loadPointPairsMenuItem;
	private JMenuItem savePointPairsMenuItem;
	private JMenuItem mirrorXTemplateMenuItem;
	private JMenuItem measurePairsDifferencesXMirrorMenuItem;
	private Container toolbarPanel;
	private JToolBar mainToolBar;
	private JToggleButton displayTemplateButton;
	private JToolBar templateToolBar;
	private JToolBar displayToolBar;
	private JToggleButton displayNamesButton;
	private JToggleButton displayAnglesButton;
	private JToggleButton displayEdgesButton;
	private JToggleButton displayTransparentButton;
	private JToggleButton displayAxisButton;
	private EditTemplateToolBar editTemplateToolBar;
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
	private JToggleButton pairAllPointsButton;
	private JToggleButton namePointButton;
	/**
	 * Makes the twelve editing-mode radio items mutually exclusive; mouseClicked, mousePressed and
	 * mouseReleased decide what a right click does by testing which of them is selected.
	 */
	private ButtonGroup displayGroup;
	private JPanel panel1;
	private JPanel statusPanel;
	/**
	 * Status bar text; setStatus paints it black and setStatusError red, and both return the
	 * previous text so callers can restore it.
	 */
	private JLabel status;

	/** Creates new form DalvoZo_2 */
	public DalvoZo_2(java.awt.image.BufferedImage background) {
		// Builds the Swing widgets first, then the delineator and an empty template, then the
		// canvas, universe and orbit behaviour, and only then the scene graph; the two colour keys
		// load last, and if either fails a warning dialog appears and the remaining key is left
		// null.
		super(TITLE + " " + VERSION);
		WindowUtilities.setOfficeLookAndFeel();
		initComponents();
		// Created with no inputs; the back reference set next lets the delineator reach this
		// frame's IDalvoZo methods.
		del = new Delineator(null, null, null);
		del.setDalvoZo(this);

		t3d = new Template3D();
		GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
		// Starts at 600 by 600; the resize listener on panel1 later stretches it to fill the
		// panel.
		canv = new Canvas3D(config);
		canv.setSize(600, 600);
		// Canvas mouse events come to this frame's mouse methods, which carry out template editing
		// in the selected mode.
		canv.addMouseListener(this);
		canv.addMouseMotionListener(this);

		panel1.add(canv);
		//3d stuff

		universe = new SimpleUniverse(canv);
		viewingPlatform = universe.getViewingPlatform();
		// Moves the viewer back along +z so objects near the origin are in view; createSceneGraph
		// scales the scene down so it fits in that region.
		viewingPlatform.setNominalViewingTransform();

		//Orbit controls
		orbit = new OrbitBehavior(canv, OrbitBehavior.REVERSE_ALL);
		// Behaviours run only while the view lies inside their scheduling bounds, so this
		// 1000-unit sphere around the origin keeps orbiting active across the scaled scene.
		BoundingSphere bounds = new BoundingSphere(new javax.vecmath.Point3d(0.0, 0.0, 0.0), 1000.0);

		orbit.setSchedulingBounds(bounds);
		viewingPlatform.setViewPlatformBehavior(orbit);

		//allow panning, at a tenth of the default speed
		orbit.setTranslateEnable(true);

		// Multiplies both pan speeds by 0.1; with a default factor of 1.0 a drag now moves the
		// view a tenth as far.
		orbit.setTransFactors(orbit.getTransXFactor() * 0.1, orbit.getTransYFactor() * 0.1);

		//record home view
		Transform3D home = new Transform3D();
		// Captured after the nominal viewing transform is set, so resetView's goHome returns
		// exactly to this starting view.
		viewingPlatform.getViewPlatformTransform().getTransform(home);
		orbit.setHomeTransform(home);

		//add scene to scene graph

		s = new SceneBase();
		// Capabilities must be set before the group becomes live in addBranchGraph below; without
		// them later detach, add and remove calls on objRoot would throw.
		objRoot = new BranchGroup();
		objRoot.setCapability(BranchGroup.ALLOW_DETACH);
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		s.setSceneGroup(objRoot);

		// The returned root holds objScale, the background and the lights, with s's scene group
		// (objRoot) placed under objScale.
		root = createSceneGraph(s, background);

		// Makes the graph live and rendering; from here on only capability-enabled changes are
		// allowed on its nodes.
		universe.addBranchGraph(root);

		pack();

		System.gc();

		//create colour keys
		try {
			// Resources are resolved through the class loader, so the key files have to be on the
			// classpath.
			individualKey = new ColourScale(this.getClass().getClassLoader().getResource("DalvoZo/resources/key-compare-individual.txt"));
			averageKey = new ColourScale(this.getClass().getClassLoader().getResource("DalvoZo/resources/key-compare-average.txt"));
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Problem loading colour keys", "Problem loading colour keys", JOptionPane.WARNING_MESSAGE);
		}
	}

    /**
     * Creates and wires every menu item, then builds the toolbars; the create*ToolBar methods copy
     * each menu item's first action listener, icon and tooltip, so the menu listeners have to be
     * registered before those calls.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        // The Java 3D canvas is a heavyweight component, so lightweight popups and tooltips would
        // be painted underneath it; forcing heavyweight popups keeps menus and tips visible over
        // the canvas.
        javax.swing.JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        //Sets Heavy Weight Tooltips.
        javax.swing.ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        panel1 = new javax.swing.JPanel();
        menuBar = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        openMenuItem = new JMenuItem();
        importTSBMenuItem = new javax.swing.JMenuItem();
        tsbAutoRemapCheckbox = new JCheckBoxMenuItem();
        importTFMMenuItem = new javax.swing.JMenuItem();
        importWRLMenuItem = new javax.swing.JMenuItem();
        saveMenuItem = new javax.swing.JMenuItem();
        saveAverageMenuItem = new javax.swing.JMenuItem();
        exitMenuItem = new javax.swing.JMenuItem();
        editMenu = new javax.swing.JMenu();
        remapLinearMenuItem = new javax.swing.JMenuItem();
        remapCylinderMenuItem = new javax.swing.JMenuItem();
        launchDelineatorMenuItem = new javax.swing.JMenuItem();
        rotateLeftTextureMenuItem = new javax.swing.JMenuItem();
        rotateRightTextureMenuItem = new javax.swing.JMenuItem();
        swapTextureMenuItem = new javax.swing.JMenuItem();
        blackAndWhiteRotateMenuItem = new javax.swing.JMenuItem();
        invertMaskCheckboxMenuItem = new javax.swing.JCheckBoxMenuItem();
        trimToMaskMenuItem = new javax.swing.JMenuItem();
        rigidBodyMenuItem = new javax.swing.JMenuItem();
        rigidBodyTemplateMenuItem = new javax.swing.JMenuItem();
        procrustMeasureMenuItem = new javax.swing.JMenuItem();
        warp3DMenuItem = new javax.swing.JMenuItem();
        recalculateNormalsMenuItem = new javax.swing.JMenuItem();
        warp3DTemplateMenuItem = new javax.swing.JMenuItem();
        orientate3PointMenuItem = new javax.swing.JMenuItem();

        statisticsMenu = new javax.swing.JMenu();
        matchToBaseMenuItem = new javax.swing.JMenuItem();
        displayNMenuItem = new javax.swing.JMenuItem();
        addToAverageMenuItem = new javax.swing.JMenuItem();
        averageListMenuItem = new javax.swing.JMenuItem();
        compareIndividualMenuItem = new javax.swing.JMenuItem();
        compareAveragesMenuItem = new javax.swing.JMenuItem();
        transformMenuItem = new javax.swing.JMenuItem();
        shapePCAMenuItem = new javax.swing.JMenuItem();
        shapePCAFilesMenuItem = new javax.swing.JMenuItem();
        pcaAnalyseShapeMenuItem = new javax.swing.JMenuItem();
        pcaReconstructMenuItem = new javax.swing.JMenuItem();

        templateMenu = new javax.swing.JMenu();
        displayCheckbox = new javax.swing.JCheckBoxMenuItem();
        displayEdgesCheckbox = new javax.swing.JCheckBoxMenuItem();
        displayNamesCheckbox = new javax.swing.JCheckBoxMenuItem();
        displayAnglesCheckbox = new JCheckBoxMenuItem();
        loadTemplateMenuItem = new javax.swing.JMenuItem();
        saveTemplateMenuItem = new javax.swing.JMenuItem();
        deleteAllMenuItem = new javax.swing.JMenuItem();
        addPointRadioButton = new javax.swing.JRadioButtonMenuItem();
        movePointRadioButton = new javax.swing.JRadioButtonMenuItem();
        deletePointRadioButton = new javax.swing.JRadioButtonMenuItem();
        addEdgeRadioButton = new javax.swing.JRadioButtonMenuItem();
        addAngleRadioButton = new javax.swing.JRadioButtonMenuItem();
        measureFaceMenuItem = new javax.swing.JMenuItem();
        measureFaceToFileMenuItem = new javax.swing.JMenuItem();
        batchMeasureMenuItem = new javax.swing.JMenuItem();
        moveToFaceMenuItem = new javax.swing.JMenuItem();
        loadNamesMenuItem = new javax.swing.JMenuItem();
        setSphereSizeMenuItem = new javax.swing.JMenuItem();
        createFrom2DMenuItem = new javax.swing.JMenuItem();

        helpMenu = new javax.swing.JMenu();
        helpMenuItem = new JMenuItem();

        symmetryMenu = new javax.swing.JMenu();
        loadPointPairsMenuItem = new javax.swing.JMenuItem();
        savePointPairsMenuItem = new javax.swing.JMenuItem();
        mirrorXTemplateMenuItem = new javax.swing.JMenuItem();
        measurePairsDifferencesXMirrorMenuItem = new javax.swing.JMenuItem();
        rotateWholeTextureMenuItem = new javax.swing.JMenuItem();
        settingsMenuItem = new javax.swing.JMenuItem();
        launchPreviewMenuItem = new javax.swing.JMenuItem();
        displayTransparentCheckbox = new javax.swing.JCheckBoxMenuItem();
        displayAxisCheckbox = new javax.swing.JCheckBoxMenuItem();
        addMidPointRadioButton = new javax.swing.JRadioButtonMenuItem();
        addPointSameXRadioButton = new javax.swing.JRadioButtonMenuItem();
        addPointSameYRadioButton = new javax.swing.JRadioButtonMenuItem();
        namePointRadioButton = new javax.swing.JRadioButtonMenuItem();
        selectPointRadioButton = new javax.swing.JRadioButtonMenuItem();
        pairPointsRadioButton = new javax.swing.JRadioButtonMenuItem();
        pairAllPointsRadioButton = new JRadioButtonMenuItem();

        // Only one editing mode can be selected at a time; adding a twelfth item here is needed
        // for any new mode to deselect the others.
        displayGroup = new javax.swing.ButtonGroup();
        displayGroup.add(selectPointRadioButton);
        displayGroup.add(addPointRadioButton);
        displayGroup.add(movePointRadioButton);
        displayGroup.add(deletePointRadioButton);
        displayGroup.add(addEdgeRadioButton);
        displayGroup.add(addAngleRadioButton);
        displayGroup.add(addMidPointRadioButton);
        displayGroup.add(addPointSameXRadioButton);
        displayGroup.add(addPointSameYRadioButton);
        displayGroup.add(namePointRadioButton);
        displayGroup.add(pairPointsRadioButton);
        displayGroup.add(pairAllPointsRadioButton);

        openLast1MenuItem = new javax.swing.JMenuItem();
        openLast2MenuItem = new javax.swing.JMenuItem();
        openLast3MenuItem = new javax.swing.JMenuItem();
        captureScreenshotMenuItem = new JMenuItem();

        // Window closing is handled by ExitListener rather than by a default close operation on
        // the frame.
        addWindowListener(new ExitListener());

        panel1.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT));
        // Resizing the panel resizes the Canvas3D to match, because the canvas is given an
        // explicit size rather than being stretched by the layout.
        panel1.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentResized(java.awt.event.ComponentEvent evt)
            {
                panelResized(evt);
            }
        });
        this.add(panel1, BorderLayout.CENTER);

        statusPanel = new javax.swing.JPanel();
        statusPanel.setLayout(new BorderLayout());
        statusPanel.setSize(600, 40);
        statusPanel.setPreferredSize(new Dimension(600, 40));
        // Opaque white background so the red and black status colours stay readable against it.
        status = new javax.swing.JLabel();
        status.setOpaque(true);
        status.setBackground(Color.WHITE);
        status.setHorizontalAlignment(SwingConstants.CENTER);
        status.setSize(300, 30);
        status.setPreferredSize(new Dimension(300, 30));
        statusPanel.add(status, BorderLayout.CENTER);
        this.add(statusPanel, BorderLayout.SOUTH);

        fileMenu.setText("File");
        openMenuItem.setText("Open...");
        openMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                openMenuItemActionPerformed(evt);
            }
        });
        // Icons are loaded from the classpath; a missing resource gives a null URL and ImageIcon
        // construction would fail during startup.
        openMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Open16.gif")));
        // Uses the platform's menu shortcut modifier, so the same accelerator follows the usual
        // key for menu shortcuts on each system.
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        openMenuItem.setToolTipText("Open an existing .OBJ or .AVG");
        fileMenu.add(openMenuItem);

        //Add the open history items to the file menu.
        fileMenu.add(openLast1MenuItem);
        fileMenu.add(openLast2MenuItem);
        fileMenu.add(openLast3MenuItem);

        openLast1MenuItem.setVisible(false);
        openLast1MenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                // Passes the item's label, which starts with its number prefix such as "1. ";
                // openHistoryMenuItemActionPerformed strips that prefix before opening.
                openHistoryMenuItemActionPerformed(openLast1MenuItem.getText());
            }
        });
        openLast2MenuItem.setVisible(false);
        openLast2MenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                openHistoryMenuItemActionPerformed(openLast2MenuItem.getText());
            }
        });
        openLast3MenuItem.setVisible(false);
        openLast3MenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                openHistoryMenuItemActionPerformed(openLast3MenuItem.getText());
            }
        });

        fileMenu.addSeparator();

        importTSBMenuItem.setText("Import TSB");
        importTSBMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                importTSBMenuItemActionPerformed(evt);
            }
        });
        importTSBMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Import16.gif")));
        importTSBMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        importTSBMenuItem.setToolTipText("Import a .TSB file");
        fileMenu.add(importTSBMenuItem);
        // Read by importTSB: when checked, an imported TSB has its texture remapped immediately
        // instead of being shown as loaded.
        tsbAutoRemapCheckbox.setText("TSB Auto remap texture");
        fileMenu.add(tsbAutoRemapCheckbox);
        importTFMMenuItem.setText("Import TFM");
        importTFMMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                importTFMActionPerformed(evt);
            }
        });
        importTFMMenuItem.setToolTipText("Import a .TFM file");
        fileMenu.add(importTFMMenuItem);

        // Replaces the current mesh with one imported from a VRML file, then redisplays.
        importWRLMenuItem.setText("Import WRL (edited)");
        importWRLMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                importWRLMenuItemActionPerformed(evt);
            }
        });
        importWRLMenuItem.setToolTipText("Import a .WRL (edited) file");
        fileMenu.add(importWRLMenuItem);

        fileMenu.addSeparator();

        saveMenuItem.setText("Save...");
        saveMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                saveMenuItemActionPerformed(evt);
            }
        });
        saveMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Save16.gif")));
        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        saveMenuItem.setToolTipText("Save a .OBJ file");

        fileMenu.add(saveMenuItem);

        saveAverageMenuItem.setText("Save Average");
        saveAverageMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                saveAverageMenuItemActionPerformed(evt);
            }
        });
        saveAverageMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/SaveAll16.gif")));
        saveAverageMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        saveAverageMenuItem.setToolTipText("Save an Average file");

        fileMenu.add(saveAverageMenuItem);

        fileMenu.addSeparator();

        captureScreenshotMenuItem.setText("Capture Screenshot");
        captureScreenshotMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                captureScreenshotActionPerformed(evt);
            }
        });
        captureScreenshotMenuItem.setToolTipText("Save the current view to .JPG or .GIF");
        fileMenu.add(captureScreenshotMenuItem);

        settingsMenuItem.setText("Settings");
        settingsMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                settingsActionPerformed(evt);
            }
        });
        settingsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Preferences16.gif")));
        settingsMenuItem.setToolTipText("Change Program properties");

        fileMenu.add(settingsMenuItem);

        fileMenu.addSeparator();

        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                exitMenuItemActionPerformed(evt);
            }
        });
        exitMenuItem.setToolTipText("Exit Program");
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        editMenu.setText("Edit");

        launchDelineatorMenuItem.setText("Launch Delineator...");
        launchDelineatorMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                launchDelineatorMenuItemActionPerformed(evt);
            }
        });
        launchDelineatorMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        launchDelineatorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Delineator16.png")));

        editMenu.add(launchDelineatorMenuItem);

        launchPreviewMenuItem.setText("Launch Preview...");
        launchPreviewMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                launchPreviewMenuItemActionPerformed(evt);
            }
        });
        launchPreviewMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Movie16.gif")));
        launchPreviewMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));

        editMenu.add(launchPreviewMenuItem);

        editMenu.addSeparator();

        remapLinearMenuItem.setText("Remap Texture (Linear)");
        remapLinearMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                remapLinearMenuItemActionPerformed(evt);
            }
        });

        editMenu.add(remapLinearMenuItem);

        // Remap Cylinder Menu. Binds actionPerformed to remapCylinderMenuItemActionPerformed().
        remapCylinderMenuItem.setText("Remap Texture (Cylinder)");
        remapCylinderMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                remapCylinderMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(remapCylinderMenuItem);

        //Add the Rotate Texture menu item.
        rotateLeftTextureMenuItem.setText("Rotate Left Texture");
        rotateLeftTextureMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                rotateLeftTextureMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(rotateLeftTextureMenuItem);

        rotateRightTextureMenuItem.setText("Rotate Right Texture");
        rotateRightTextureMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                rotateRightTextureMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(rotateRightTextureMenuItem);

        rotateWholeTextureMenuItem.setText("Rotate Whole Texture");
        rotateWholeTextureMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                rotateWholeTextureMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(rotateWholeTextureMenuItem);

        //Swap Textures Menu Item.
        swapTextureMenuItem.setText("Swap Left & Right Textures");
        swapTextureMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                swapTextureMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(swapTextureMenuItem);

        //Black and White Scanner Texture Menu Item
        blackAndWhiteRotateMenuItem.setText("Rotate & Swap a B&W Scanner Texture ");
        // Combines a left rotation and a left-right swap in one step, calling
        // rotateLeftAndSwapTextureMenuItemActionPerformed.
        blackAndWhiteRotateMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                rotateLeftAndSwapTextureMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(blackAndWhiteRotateMenuItem);

        editMenu.addSeparator();

        //Invert Mask.
        invertMaskCheckboxMenuItem.setText("Invert Mask");
        editMenu.add(invertMaskCheckboxMenuItem);

        //Trim to Mask.
        trimToMaskMenuItem.setText("Trim to Mask");
        trimToMaskMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                trimToMaskMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(trimToMaskMenuItem);

        editMenu.addSeparator();

        //Rigid Body Normalise.
        rigidBodyMenuItem.setText("Rigid Body Normalise");
        rigidBodyMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                rigidBodyMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(rigidBodyMenuItem);

        rigidBodyTemplateMenuItem.setText("Rigid Body Normalise (T3D)");
        rigidBodyTemplateMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                rigidBodyTemplateMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(rigidBodyTemplateMenuItem);

        //Procrust Measure Menu Item
        procrustMeasureMenuItem.setText("Procrust Measure");
        procrustMeasureMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                procrustMeasureMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(procrustMeasureMenuItem);

        warp3DMenuItem.setText("Warp3D");
        warp3DMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                warp3DMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(warp3DMenuItem);


        recalculateNormalsMenuItem.setText("Recalculate Normals");
        recalculateNormalsMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                recalculateNormalsMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(recalculateNormalsMenuItem);

        warp3DTemplateMenuItem.setText("Warp3D (Template)");
        warp3DTemplateMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                warp3DTemplateMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(warp3DTemplateMenuItem);


        orientate3PointMenuItem.setText("Orientate 3 Point");
        orientate3PointMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                orientate3PointMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(orientate3PointMenuItem);

        menuBar.add(editMenu);

        statisticsMenu.setText("Statistics");

        matchToBaseMenuItem.setText("Match to Base Face...");
        matchToBaseMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                matchToBaseMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(matchToBaseMenuItem);

        displayNMenuItem.setText("Display N");
        displayNMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                displayNMenuItemActionPerformed(evt);
            }
        });
        displayNMenuItem.setToolTipText("Display Number of Objects in the Average");
        statisticsMenu.add(displayNMenuItem);

        addToAverageMenuItem.setText("Add to Average ...");
        addToAverageMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                addToAverageMenuItemActionPerformed(evt);
            }
        });
        addToAverageMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Add16.gif")));
        addToAverageMenuItem.setToolTipText("Add an .OBJ to this Average");
        statisticsMenu.add(addToAverageMenuItem);

        averageListMenuItem.setActionCommand("Average List");
        averageListMenuItem.setText("Average List");
        averageListMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                averageListMenuItemActionPerformed(evt);
            }
        });
        averageListMenuItem.setToolTipText("Create Average from list file");
        averageListMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/History16.gif")));
        statisticsMenu.add(averageListMenuItem);

        compareIndividualMenuItem.setText("Compare Individual");
        compareIndividualMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                compareIndividualMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(compareIndividualMenuItem);

        compareAveragesMenuItem.setText("Compare Averages");
        compareAveragesMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                compareAveragesMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(compareAveragesMenuItem);

        transformMenuItem.setText("Transform");
        transformMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                transformMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(transformMenuItem);

        shapePCAMenuItem.setActionCommand("Shape PCA ...");
        shapePCAMenuItem.setText("Shape PCA ...");
        shapePCAMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                shapePCAMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(shapePCAMenuItem);

        shapePCAFilesMenuItem.setText("Shape PCA (Files)");
        shapePCAFilesMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                shapePCAFilesMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(shapePCAFilesMenuItem);

        pcaAnalyseShapeMenuItem.setText("PCA Analyse Shape");
        pcaAnalyseShapeMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                pcaAnalyseMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(pcaAnalyseShapeMenuItem);

        pcaReconstructMenuItem.setText("PCA Reconstruct");
        pcaReconstructMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                pcaReconstructMenuItemActionPerformed(evt);
            }
        });
        statisticsMenu.add(pcaReconstructMenuItem);

        menuBar.add(statisticsMenu);

        templateMenu.setText("Template");

        displayCheckbox.setText("Display");
        // The item listener does all the work; the action listener added below calls a handler
        // with an empty body.
        displayCheckbox.addItemListener(new java.awt.event.ItemListener()
        {

            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                displayCheckboxItemStateChanged(evt);
            }
        });
        displayCheckbox.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                displayCheckboxActionPerformed(evt);
            }
        });
        // A bare '1' keystroke as accelerator; the other display checkboxes use '2' to '6' in the
        // same way.
        displayCheckbox.setAccelerator(KeyStroke.getKeyStroke('1'));

        templateMenu.add(displayCheckbox);

        displayNamesCheckbox.setText("Display Names");
        displayNamesCheckbox.addItemListener(new java.awt.event.ItemListener()
        {

            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                displayNamesCheckboxItemStateChanged(evt);
            }
        });
        displayNamesCheckbox.setAccelerator(KeyStroke.getKeyStroke('2'));

        templateMenu.add(displayNamesCheckbox);

        displayEdgesCheckbox.setText("Display Edges");
        displayEdgesCheckbox.addItemListener(new java.awt.event.ItemListener()
        {

            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                displayEdgesCheckboxItemStateChanged(evt);
            }
        });
        displayEdgesCheckbox.setAccelerator(KeyStroke.getKeyStroke('3'));

        templateMenu.add(displayEdgesCheckbox);

        displayAnglesCheckbox.setText("Display Angles");
        displayAnglesCheckbox.addItemListener(new java.awt.event.ItemListener()
        {

            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                displayAnglesCheckboxItemStateChanged(evt);
            }
        });
        displayAnglesCheckbox.setAccelerator(KeyStroke.getKeyStroke('4'));

        templateMenu.add(displayAnglesCheckbox);

        displayTransparentCheckbox.setText("Display Transparent");
        displayTransparentCheckbox.addItemListener(new java.awt.event.ItemListener()
        {

            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                displayTransparentCheckboxItemStateChanged(evt);
            }
        });
        displayTransparentCheckbox.setAccelerator(KeyStroke.getKeyStroke('5'));

        templateMenu.add(displayTransparentCheckbox);

        displayAxisCheckbox.setText("Display Axis");
        displayAxisCheckbox.addItemListener(new java.awt.event.ItemListener()
        {

            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                displayAxisCheckboxItemStateChanged(evt);
            }
        });
        displayAxisCheckbox.setAccelerator(KeyStroke.getKeyStroke('6'));

        templateMenu.add(displayAxisCheckbox);

        templateMenu.addSeparator();

        loadTemplateMenuItem.setText("Load");
        loadTemplateMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                loadTemplateMenuItemActionPerformed(evt);
            }
        });
        loadTemplateMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Open16.gif")));
        templateMenu.add(loadTemplateMenuItem);

        saveTemplateMenuItem.setText("Save");
        saveTemplateMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                saveTemplateMenuItemActionPerformed(evt);
            }
        });
        saveTemplateMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Save16.gif")));
        templateMenu.add(saveTemplateMenuItem);

        deleteAllMenuItem.setText("Delete all");
        deleteAllMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Remove16.gif")));
        deleteAllMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                deleteAllMenuItemActionPerformed(evt);
            }
        });
        deleteAllMenuItem.setToolTipText("Delete All of currently open 3D Template");

        templateMenu.add(deleteAllMenuItem);

        templateMenu.addSeparator();

        selectPointRadioButton.setText("Select Point");
        selectPointRadioButton.setToolTipText("Display Point information in the status bar.");
        selectPointRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/SelectPoint16.png")));
        selectPointRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            // The toggle-button fields referenced by these listeners are still null at this point;
            // createEditTemplateToolBar assigns them later in initComponents, before any click can
            // fire the listener.
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(selectPointButton);
            }
        });

        templateMenu.add(selectPointRadioButton);

        movePointRadioButton.setText("Move Point");
        movePointRadioButton.setToolTipText("Move Point.");
        // Move Point is the starting mode, matching movePointButton, which
        // createEditTemplateToolBar also marks selected.
        movePointRadioButton.setSelected(true);
        movePointRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/MovePoint16.png")));
        movePointRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(movePointButton);
            }
        });

        templateMenu.add(movePointRadioButton);

        addPointRadioButton.setText("Add Point");
        addPointRadioButton.setToolTipText("Add Point");
        addPointRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/AddPoint16.png")));
        addPointRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(addPointButton);
            }
        });

        templateMenu.add(addPointRadioButton);

        namePointRadioButton.setText("Name Point");
        namePointRadioButton.setToolTipText("Name a Point.");
        namePointRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/NamePoint16.png")));
        namePointRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(namePointButton);
            }
        });

        templateMenu.add(namePointRadioButton);

        deletePointRadioButton.setText("Delete Point");
        deletePointRadioButton.setToolTipText("Delete Point.");
        deletePointRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Delete16.gif")));
        deletePointRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(deletePointButton);
            }
        });

        templateMenu.add(deletePointRadioButton);

        addEdgeRadioButton.setText("Add Edge");
        // Two listeners are registered on this item: this one turns on edge display and resets any
        // partial picks, and the one below syncs the toolbar, so choosing Add Edge from the menu
        // does both.
        addEdgeRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                addEdgeCheckboxActionPerformed(evt);
            }
        });
        addEdgeRadioButton.setToolTipText("Add an Edge between two selected Points.");
        addEdgeRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/AddEdge16.png")));
        addEdgeRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(addEdgeButton);
            }
        });

        templateMenu.add(addEdgeRadioButton);

        addAngleRadioButton.setText("Add Angle");
        // Like Add Edge, two listeners: this one turns on angle display and clears the picked
        // points, the next syncs the toolbar.
        addAngleRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                addAngleCheckboxActionPerformed(evt);
            }
        });
        addAngleRadioButton.setToolTipText("Add an Angle between three selected Points.");
        addAngleRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/AddAngle16.png")));
        addAngleRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(addAngleButton);
            }
        });

        templateMenu.add(addAngleRadioButton);

        addPointSameXRadioButton.setText("Add Point Same X");
        addPointSameXRadioButton.setToolTipText("Add a Point with the same X coordinate as a selected point.");
        addPointSameXRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/AddPointSameX16.png")));
        addPointSameXRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(addPointSameXButton);
            }
        });

        templateMenu.add(addPointSameXRadioButton);

        addPointSameYRadioButton.setText("Add Point Same Y");
        addPointSameYRadioButton.setToolTipText("Add a Point with the same Y coordinate as a selected point.");
        addPointSameYRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/AddPointSameY16.png")));
        addPointSameYRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(addPointSameYButton);
            }
        });

        templateMenu.add(addPointSameYRadioButton);

        addMidPointRadioButton.setText("Add Mid Point (XY)");
        addMidPointRadioButton.setToolTipText("Add a Point equal distance between two selected points (X&Y only).");
        addMidPointRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/AddMidPoint16.png")));
        addMidPointRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(addMidPointButton);
            }
        });

        templateMenu.add(addMidPointRadioButton);

        pairPointsRadioButton.setText("Pair 2 Points");
        pairPointsRadioButton.setToolTipText("Pair two points for Asymmetry calculations. The 2 selected point's previous pairings will be removed");
        pairPointsRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/AddMidPoint16.png")));
        pairPointsRadioButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                editTemplateToolBar.select(pairPointsButton);
            }
        });
        templateMenu.add(pairPointsRadioButton);

        pairAllPointsRadioButton.setText("Automated Pair Points");
        pairAllPointsRadioButton.setToolTipText("Pair each highlighted Point for Asymmetry calculations.");
        pairAllPointsRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/AddMidPoint16.png")));
        // Calls pairAllPointsRadioButtonActionPerformed, which also chooses the first unpaired
        // point, so choosing this mode starts the pairing sequence at once.
        pairAllPointsRadioButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                pairAllPointsRadioButtonActionPerformed(evt);
            }
        });
        templateMenu.add(pairAllPointsRadioButton);

        templateMenu.addSeparator();

        measureFaceMenuItem.setText("Measure Face");
        measureFaceMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                measureFaceMenuItemActionPerformed(evt);
            }
        });
        measureFaceMenuItem.setToolTipText("Measure current Face to the Console.");
        measureFaceMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Ruler16.png")));

        templateMenu.add(measureFaceMenuItem);

        measureFaceToFileMenuItem.setText("Measure Face to File");
        measureFaceToFileMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                measureFaceToFileMenuItemActionPerformed(evt);
            }
        });
        measureFaceToFileMenuItem.setToolTipText("Measure current Face to a .csv file.");
        measureFaceToFileMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/MeasureToFile16.png")));

        templateMenu.add(measureFaceToFileMenuItem);

        batchMeasureMenuItem.setText("Batch Measure...");
        batchMeasureMenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                batchMeasureMenuItemActionPerformed(evt);
            }
        });
        batchMeasureMenuItem.setToolTipText("Measure a list of faces to a .csv file.");

        templateMenu.add(batchMeasureMenuItem);

        templateMenu.addSeparator();

        moveToFaceMenuItem.setText("Move to Face");
        moveToFaceMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                moveToFaceMenuItemActionPerformed(evt);
            }
        });
        moveToFaceMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/MoveToFace16.png")));
        moveToFaceMenuItem.setToolTipText("Move the 3D template to the face.");

        templateMenu.add(moveToFaceMenuItem);

        loadNamesMenuItem.setText("Load Names");
        loadNamesMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadNamesMenuItemActionPerformed(evt);
            }
        });
        loadNamesMenuItem.setToolTipText("Load Point names from a separate file.");

        templateMenu.add(loadNamesMenuItem);

        setSphereSizeMenuItem.setText("Set Sphere Size");
        setSphereSizeMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setSphereSizeMenuItemActionPerformed(evt);
            }
        });
        setSphereSizeMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/SetSphereSize16.png")));
        setSphereSizeMenuItem.setToolTipText("Set the Point sphere size.");

        templateMenu.add(setSphereSizeMenuItem);

        createFrom2DMenuItem.setText("Create from 2D");
        createFrom2DMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createFrom2DMenuItemActionPerformed(evt);
            }
        });

        createFrom2DMenuItem.setToolTipText("Create 3D template from the current 2D template in the delineator.");
        templateMenu.add(createFrom2DMenuItem);


        menuBar.add(templateMenu);

        //symmetry menu
        symmetryMenu.setText("Symmetry");

        loadPointPairsMenuItem.setText("Load Point Pairs");
        loadPointPairsMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadPairPointsMenuItemActionPerformed(evt);
            }
        });
        // Handler loads a .sym2 pair file into the current template; see
        // loadPairPointsMenuItemActionPerformed for the status codes it reports.
        loadPointPairsMenuItem.setToolTipText("Pair Points in a template to .SYM file for Asymmetry functions.");
        symmetryMenu.add(loadPointPairsMenuItem);

        savePointPairsMenuItem.setText("Save Point Pairs");
        savePointPairsMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                savePointPairsMenuItemActionPerformed(evt);
            }
        });
        savePointPairsMenuItem.setToolTipText("Pair Points in a template to .SYM file for Asymmetry functions.");
        symmetryMenu.add(savePointPairsMenuItem);

        mirrorXTemplateMenuItem.setText("Mirror Template (X=0 Plane)");
        mirrorXTemplateMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mirrorMenuItemActionPerformed(evt);
            }
        });
        mirrorXTemplateMenuItem.setToolTipText("Mirrors the 3D template for Asymmetry functions using the X = 0 plane.");
        symmetryMenu.add(mirrorXTemplateMenuItem);

        measurePairsDifferencesXMirrorMenuItem.setText("Measure Pairs Differences (X=0 Mirror)");
        measurePairsDifferencesXMirrorMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                measurePairsDifferencesXMirrorMenuItemActionPerformed(evt);
            }
        });
        measurePairsDifferencesXMirrorMenuItem.setToolTipText("Measures the differences between Points and their Mirrored Partner using the X = 0 mirror plane.");
        symmetryMenu.add(measurePairsDifferencesXMirrorMenuItem);

        menuBar.add(symmetryMenu);

        helpMenu.setText("Help");
        helpMenuItem.setText("Online Help");
        helpMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpMenuItemActionPerformed(evt);
            }
        });
        helpMenuItem.setToolTipText("Open your Web browser and open to the Online help page.");
        helpMenu.add(helpMenuItem);

        menuBar.add(helpMenu);

        this.setJMenuBar(menuBar);

        // A plain AWT Container with left flow layout holds the main and template toolbars side by
        // side along the top of the frame.
        toolbarPanel = new java.awt.Container();
        toolbarPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));


        // Each creator copies listeners from menu items already configured above;
        // createEditTemplateToolBar also assigns the toggle-button fields that the radio-item
        // listeners read.
        createMainToolBar();
        createTemplateToolBar();
        createDisplayToolBar();
        createEditTemplateToolBar();


        //Add the toolbars to the container.
        toolbarPanel.add(mainToolBar);
        toolbarPanel.add(templateToolBar);
        toolbarPanel.setPreferredSize(new Dimension(600, 35));
        this.add(toolbarPanel, BorderLayout.PAGE_START);
        // The editing toolbar goes on the leading edge; displayCheckboxItemStateChanged shows or
        // hides it together with the display toolbar.
        this.add(editTemplateToolBar, BorderLayout.LINE_START);
        // The display toolbar lives in the status panel and starts hidden; it becomes visible when
        // the template is displayed.
        statusPanel.add(displayToolBar, BorderLayout.LINE_START);

        pack();
    }

    /**
     * Rebuilds meshes from PCA weights: the chosen CSV has a header line, then rows of an output
     * OBJ name followed by component weights; each row is reconstructed from the first shapeCount
     * components of the PC3 file and written into a folder beside the list file.
     */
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
        // Component count typed by the user; it sizes the weights array and caps how many weights
        // are read from each row.
        int shapeCount = Integer.parseInt(td.getText());
        td=new TypeInDialog(this, "Output directory?", "Output directory");
        td.setVisible(true);
        if(!td.hitOK()) {
            return;
        }
        String outdir = td.getText();
        FileInputStream fis = null;
        try {
            MorphableModel morph=new MorphableModel();
            morph.readShapeComponents(pc3file, shapeCount);
            fis = new FileInputStream(listfile);
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            File f=new File(listfile);
            String directory = f.getParent()+File.separatorChar;
            // The output folder is taken relative to the list file's folder; for a list in data/
            // and a typed name recon, files go to data/recon/.
            outdir = directory+outdir+File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('\"');
            st.ordinaryChar(95);
            // Underscores, backslashes and slashes become word characters so an unquoted path such
            // as sub/face_1.obj stays one token.
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            // With commas as whitespace, a row like "face1.obj, 0.5, -1.2" yields a word token and
            // then two numbers.
            st.whitespaceChars(',',','); // Commas separate the columns
            // End-of-line tokens are needed here because each row's weights have to stop at the
            // line break rather than run into the next row's name.
            st.eolIsSignificant(true);

            st.nextToken();
            double[] comps = new double[shapeCount];
            String objfile=null;
            // Skips every token of the header line, leaving the tokenizer on its end-of-line
            // token.
            while(st.ttype!=StreamTokenizer.TT_EOF && st.ttype!=StreamTokenizer.TT_EOL) {
                st.nextToken();
            }
            // Moves past the header's end of line to the first token of the first data row.
            st.nextToken();
            while(st.ttype!=StreamTokenizer.TT_EOF) {
                // A word or a quoted string gives the output file name; it is joined to the output
                // folder, so names can include subfolders.
                if(st.ttype==StreamTokenizer.TT_WORD || st.ttype=='\"') {
                    objfile=outdir+st.sval;
                }
                // Fills weights left to right until the line ends or shapeCount values are read;
                // with shapeCount 2 the row "a.obj,1,2,3" gives weights 1 and 2.
                for(int i=0;st.ttype!=StreamTokenizer.TT_EOL && st.ttype!=StreamTokenizer.TT_EOF && i<shapeCount;i++) {
                    comps[i]=PCA.readDouble(st);
                }
                // Extra columns beyond shapeCount are consumed here so the next iteration starts
                // on the following row.
                if(st.ttype!=StreamTokenizer.TT_EOL && st.ttype!=StreamTokenizer.TT_EOF) { // skip any further columns on this line
                    while(st.ttype!=StreamTokenizer.TT_EOL && st.ttype!=StreamTokenizer.TT_EOF) {
                        st.nextToken();
                    }
                }
                if(objfile!=null) {
                    ObjectGeometry objTmp = morph.reconstruct(comps);
                    f=new File(objfile);
                    File parent = f.getParentFile();
                    // The parent folder is created on demand; when creation fails the row is
                    // reported and skipped rather than written.
                    if(!parent.exists() && !parent.mkdirs()) {
                        System.out.println("Unable to create directories");
                    } else {
                        objTmp.write(objfile,ObjectGeometry.getImgFile(objfile));
                    }
                    objfile=null;
                    // A fresh zeroed array per row, so a row with fewer weights than shapeCount
                    // leaves the remaining components at zero.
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
        } finally {
            // Closing the underlying stream also releases the reader and tokenizer built on it.
            closeQuietly(fis);
        }
    }

    /**
     * Starts automated pairing: any previously picked points are cleared, then the template's next
     * unpaired point becomes start and is highlighted, so the next right click on a sphere picks
     * its partner in mouseClicked.
     */
    private void pairAllPointsRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                         
        editTemplateToolBar.select(pairAllPointsButton);
        clearPointSelections();
        // nextPointToPair returns -1 when every point already has a partner, which is the case
        // reported in the dialog below.
        start=t3d.nextPointToPair();
        if(start!=-1) {
            t3d.setCaptured(start,true);
        } else {
            javax.swing.JOptionPane.showMessageDialog(this,"All Points have already been paired. Use Pair 2 Points to change current pairings.","All Points Paired",javax.swing.JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Projects each mesh named in a text list onto the first shapeCount components of a PC3 model
     * and writes one CSV row per mesh: its name as listed, then the component values.
     */
    private void pcaAnalyseMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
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
        
        // Asked after the component count; cancelling returns before any file is opened.
        String outfile = getFile(true, "CSV files", "csv");
        FileInputStream fis = null;
        FileWriter writer = null;
        if(outfile==null) {
            return;
        }
        
        try {
            MorphableModel morph=new MorphableModel();
            morph.readShapeComponents(pc3file, shapeCount);
            // One ObjectGeometry is reused for every listed file, each read replacing the previous
            // contents.
            ObjectGeometry objTmp = new ObjectGeometry();
            fis = new FileInputStream(listfile);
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
            writer = new java.io.FileWriter(outfile);
            // Header row of the form "Name, shape 0, shape 1, ...", with one shape column per
            // requested component.
            writer.write("Name, ");
            for(int j=0;j<shapeCount;j++) {
                writer.write("shape "+j+", ");
            }
            writer.write("\n");
            while(st.ttype!=StreamTokenizer.TT_EOF) {
                if(st.ttype==StreamTokenizer.TT_WORD || st.ttype=='\"') {
                    // Names in the list are resolved against the list file's folder; the texture
                    // path comes from ObjectGeometry.getImgFile.
                    String objfile=directory+st.sval;
                    objTmp.read(objfile,ObjectGeometry.getImgFile(objfile));
                    double[] vals = morph.analyse(objTmp,true);
                    // The row uses the name as written in the list, not the full path, so rows
                    // match list entries.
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
        } finally {
            closeQuietly(writer);
            closeQuietly(fis);
        }
    }

    /**
     * Builds a new template from the delineator's 2D template and the current mesh, then forces
     * the display checkbox off and on so its item listener adds the new branch and rebuilds the
     * template picker.
     */
    private void createFrom2DMenuItemActionPerformed(java.awt.event.ActionEvent evt) {                                                     
        t3d=new Template3D(del.izp.getTemplate(),objGeom);
        if(tbg!=null) {
            // The old spheres are detached first; the new branch is created below but added to the
            // scene only by the checkbox listener.
            tbg.detach();
        }
        t3d.setSphereSize(sphereSize);
        tbg = t3d.makeTemplate();
        if(displayCheckbox.isSelected()) {
            // setSelected fires an item event only when the state actually changes, so when
            // display is already on this off-then-on pair is what makes the listener run and show
            // the new template.
            displayCheckbox.setSelected(false);
        }
        displayCheckbox.setSelected(true);
    }

    /**
     * Applies a typed sphere size to the template and rebuilds its sphere branch, its picker and,
     * when names are shown but no label branch exists, the labels.
     */
    private void setSphereSizeMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        TypeInDialog tid = new TypeInDialog(this, "Transform amount", "Type in the new size below");
        tid.setVisible(true);
        if(tid.hitOK()) {
            // Float.parseFloat runs only after OK; the value is also kept in sphereSize for later
            // template creation.
            sphereSize=Float.parseFloat(tid.getText());
            t3d.setSphereSize(sphereSize);
            if(tbg!=null) {
                tbg.detach();
            }
            tbg = t3d.makeTemplate();
            // The template picker is bounded around the mesh centre, so objGeom must already be
            // loaded.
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
        }
    }

    /**
     * Reorients the mesh from three template points, redisplays it, then rebuilds the template
     * spheres, picker and labels so they follow the new coordinates.
     */
    private void orientate3PointMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Reorient the object using three points of the template.
        objGeom.orientateThreePoint(t3d);
        redisplay();
        // Rebuild the template display for the new coordinates.
        if(tbg!=null) {
            tbg.detach();
        }
        // The template's coordinates have changed, so the old sphere branch cannot be reused and
        // is replaced.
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
        // setState routes through setSelected, so the display item listener runs only if display
        // was off.
        displayCheckbox.setState(true);
        // Replaces any existing label branch with labels at the new coordinates; when the check
        // above already created one, that branch is detached and rebuilt here.
        if(displayNamesCheckbox.getState()) {
            if(tnbg!=null) {
                tnbg.detach();
            }
            tnbg = t3d.makeLabels();
            objRoot.addChild(tnbg);
        }
    }

    /**
     * Reads point names from a text file, one per word or quoted token in file order, and hands
     * the list to the template, which applies them in point order.
     */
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
            // Underscores count as word characters so names like left_eye stay one token; quoting
            // allows spaces.
            st.wordChars('_', '_');
            st.nextToken();String name;
            while(st.ttype!=StreamTokenizer.TT_EOF) {
                if(st.ttype==StreamTokenizer.TT_WORD || st.ttype=='\"') {
                    name=st.sval;
                    names.add(name);
                }
                st.nextToken();
            }
            // Names are set only after the whole file is read, so a read error leaves the
            // template's names unchanged.
            t3d.setPointNames(names);
            fis.close();
            fir.close();
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Loads point pairs into the template and reports the result; the load's return value is
     * either a negative error code or the number of pairs loaded.
     */
    private void loadPairPointsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        String filename = getFile(false, "Symmetry File", "sym2");
        if(filename==null) {
            return;
        }
        // Adds the .sym2 extension when missing, because the chooser filter does not stop a user
        // typing a name without it.
        filename = checkExtension(filename,"sym2");
        int ret = t3d.loadPointPairs(filename);
        switch(ret) {
        // Negative codes -3, -2 and -1 are failures, shown in red; any other value is the pair
        // count shown in black.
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

    /**
     * Saves the template's point pairs to a .sym2 file and reports success or failure in the
     * status bar.
     */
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

    /**
     * Mirrors the template's points through the x = 0 plane, then rebuilds spheres, picker and,
     * when names are shown, labels at the mirrored positions.
     */
    private void mirrorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        t3d.mirrorPointXZero();
        if(tbg!=null) {
            tbg.detach();
        }
        tbg = t3d.makeTemplate();
        objRoot.addChild(tbg);
        templatePickCanvas=new PickCanvas(canv,tbg);
        // Without a mesh there is no centre to bound the picker around, so the picker keeps its
        // default bounds.
        if(objGeom!=null) {
            BoundingSphere bounds= new BoundingSphere(new Point3d(0.0, 0.0, 0.0),1000.0);
            templatePickCanvas.setShapeBounds(bounds, new Point3d(objGeom.getCentre()));
        }
        if(displayNamesCheckbox.getState()) {
            if(tnbg!=null) {
                tnbg.detach();
            }
            tnbg = t3d.makeLabels();
            objRoot.addChild(tnbg);
        }
    }

    /**
     * Writes numbered column headers and the current template's measures to standard output.
     */
    private void measureFaceMenuItemActionPerformed(java.awt.event.ActionEvent evt) {                                                    
        try {
            // The PrintWriter wraps System.out and is flushed but never closed, so standard output
            // stays open for later writes.
            Writer writer = new PrintWriter(System.out);
            t3d.writeMeasureNumberedHeaders(writer);
            t3d.writeAllMeasures(writer);
            writer.flush();
        } catch (Exception e) {
            System.out.print(e);
        }
    }

    /**
     * Same output as Measure Face, written to a chosen CSV file instead; the finally block closes
     * the file even when writing throws.
     */
    private void measureFaceToFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {                                                          
        try {
            String filename = getFile(true, "Comma-Separated Values", "csv");
            if(filename==null) {
                return;
            }
            filename = checkExtension(filename,"csv");
            Writer writer = new java.io.FileWriter(filename);
            try {
                t3d.writeMeasureNumberedHeaders(writer);
                t3d.writeAllMeasures(writer);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            System.out.print(e);
        }
    }

    /**
     * Moves the template's points onto the mesh surface, then rebuilds spheres and picker; the
     * label branch is created only if names are shown and none exists.
     */
    private void moveToFaceMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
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

    public SimpleUniverse getUniverse() {
        return universe;
    }

    /**
     * Shows an open or save chooser filtered to one extension and returns the absolute path, or
     * null on cancel; an approved choice also moves currentDirectory to that file's folder.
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
        // The filter only narrows what the chooser lists; a typed name can have any extension,
        // which is why save handlers pass the result through checkExtension.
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
     * Multi-extension variant used to pick .obj or .avg files; it always shows an open dialog.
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
     * Returns the name unchanged when it already ends with "." plus ext in any letter case,
     * otherwise appends it; "scan.CSV" with "csv" is kept, "scan" becomes "scan.csv". Despite the
     * variable name, ext.length()+1 characters are compared, five for "sym2".
     */
    public String checkExtension(String filename, String ext) {
        String last4 = filename.substring(filename.length()-ext.length()-1,filename.length());
        if(last4.compareToIgnoreCase("."+ext)==0) {
            return filename;
        } else {
            return filename = filename+"."+ext;
        }
    }

    /**
     * Warps the mesh so the current template's points move onto those of a template read from
     * file, redisplays, and shows the file's template as the new sphere branch.
     */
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
        Template3D t2 = new Template3D();
        try {
            t2.readTemplate(file2);
            objGeom.warp3D(t3d, t2); // Do warp
            redisplay();
            if(tbg!=null) {
                tbg.detach();
            }
            // makeTemplate(file2) builds the sphere branch from the chosen file, so the spheres
            // shown after the warp come from that file.
            tbg = t3d.makeTemplate(file2);
            tbg.setCapability(BranchGroup.ALLOW_DETACH);
            tbg.setCapability(13);
            objRoot.addChild(tbg);
            displayCheckbox.setState(true);
        } catch(Exception e) {
            System.out.println(e);
        }
        // Reached after success or a caught exception, so the wait cursor never stays on.
        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Measures every template file named in a text list and writes one CSV row per file: the name
     * as listed, then the measures; each file is read into the current template, so t3d holds the
     * last file when the batch ends.
     */
    private void batchMeasureMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        System.out.println("Starting Batch measure..");
        // Column headers come from the template open before the batch starts, so with no points
        // loaded the CSV gets none.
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
        // The extension is added before the writer is created, so the file on disk always ends in
        // .csv.
        outfilename = checkExtension(outfilename,"csv");
        
        // Set a hourglass for Long Operations
        Cursor hourglassCursor    = new Cursor(Cursor.WAIT_CURSOR);
        this.setCursor(hourglassCursor);
        
        FileInputStream fis = null;
        FileWriter writer = null;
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
            writer = new java.io.FileWriter(outfilename);
            File f=new File(listfile);
            String directory = f.getParent()+File.separatorChar;
            System.out.println("Directory:"+directory);
            // Headers are written once from the starting template; each row then has to have the
            // same measure layout.
            t3d.writeMeasureHeaders(writer);
            while(st.ttype!=StreamTokenizer.TT_EOF) {
                if(st.ttype==StreamTokenizer.TT_WORD || st.ttype=='\"') {
                    String t3dfile=directory+st.sval;
                    // Loads this list entry into t3d itself, replacing the template that was
                    // current.
                    t3d.getTemplate(t3dfile);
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
            // The mesh is redisplayed only when one is loaded, since redisplay dereferences
            // objGeom.
            if(objGeom!=null) {
                redisplay();
            }
            System.out.println("Batch measure complete.");
        } catch (IOException ex) {
            System.out.println(ex);
        } finally {
            closeQuietly(writer);
            closeQuietly(fis);
        }
        this.setCursor(Cursor.getDefaultCursor());
    }

    @Override
    public ObjectGeometry getObjectGeometry() {
        return objGeom;
    }

    private void displayTransparentCheckboxItemStateChanged(java.awt.event.ItemEvent evt) {
        // Make the model transparent
        if(displayTransparentCheckbox.getState()) {
            // FASTEST mode with the configured transparency; the attributes are set on the current
            // shape's appearance.
            TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.FASTEST,transp);
            // The checkbox can be toggled before any mesh exists; the null check keeps that from
            // failing, and the toolbar button is synced either way.
            if(shape!=null) shape.getAppearance().setTransparencyAttributes(ta);
            displayTransparentButton.setSelected(true);
        } else {
            if(shape!=null) shape.getAppearance().setTransparencyAttributes(null);
            displayTransparentButton.setSelected(false);
        }
    }

    /**
     * Shows or removes three white axis bars through the origin; a new axis branch is built each
     * time the option is turned on.
     */
    private void displayAxisCheckboxItemStateChanged(java.awt.event.ItemEvent evt) {
        if(displayAxisCheckbox.getState()) {
            axisRoot = new BranchGroup();
            axisRoot.setCapability(BranchGroup.ALLOW_DETACH);
            Appearance app = new Appearance();
            Color3f color1= new Color3f(1.0f, 1.0f, 1.0f);
            ColoringAttributes color1ca=new ColoringAttributes(color1, ColoringAttributes.NICEST);
            app.setColoringAttributes(color1ca);
            // Box dimensions are half-extents, so each bar is 400 units long and 0.6 units thick
            // along its other two axes.
            Box x = new Box(200f,.3f,.3f,app);
            Box y = new Box(.3f,200f,.3f,app);
            Box z = new Box(.3f,.3f,200f,app);
            axisRoot.addChild(x);
            axisRoot.addChild(y);
            axisRoot.addChild(z);
            // Compiled before being added; the ALLOW_DETACH set above still lets the off branch
            // detach it.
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

    /**
     * Builds a fresh angle branch from the template each time the option turns on, and detaches it
     * when off; the toolbar toggle follows the checkbox.
     */
    private void displayAnglesCheckboxItemStateChanged(java.awt.event.ItemEvent evt) {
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

    /**
     * Entering Add Angle mode turns on angle display if needed, so the angle branch exists before
     * the third click calls angles.detach.
     */
    private void addAngleCheckboxActionPerformed(java.awt.event.ActionEvent evt) {
        if(t3d!=null && !displayAnglesCheckbox.getState()) {
            displayAnglesCheckbox.setSelected(true);
        }
        end = middle = start = -1; /// Finished with the previous angle.
    }

    /**
     * Builds and adds a new label branch when names are turned on and detaches it when off; an
     * exception while building labels is printed and leaves the toggle button unchanged.
     */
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

    /**
     * Keeps the canvas exactly the size of panel1, since the canvas was given a fixed size and the
     * flow layout would not stretch it.
     */
    private void panelResized(java.awt.event.ComponentEvent evt)
    {//GEN-FIRST:event_panelResized
        if ( (canv != null) && (panel1 != null))
        {
            canv.setSize(panel1.getWidth(),panel1.getHeight());
            canv.doLayout();
        }

    }//GEN-LAST:event_panelResized

    /**
     * Replaces the template with an empty one and detaches and nulls every template-related
     * branch, so handlers that build branches lazily start from scratch.
     */
    private void deleteAllMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {//GEN-FIRST:event_deleteAllMenuItemActionPerformed
        t3d = new Template3D();
        if (tnbg != null)
        {
            tnbg.detach();
            tnbg = null;
        }
        if (tbg != null)
        {
            tbg.detach();
            tbg = null;
        }
        if (paths != null)
        {
            paths.detach();
            paths = null;
        }
        if (angles != null)
        {
            angles.detach();
            angles = null;
        }
        // If display was off this fires the item listener, which builds an empty sphere branch
        // because tbg is now null.
        displayCheckbox.setSelected(true);
        displayEdgesCheckbox.setSelected(false);
        displayNamesCheckbox.setSelected(false);
        displayAnglesCheckbox.setSelected(false);
        // Leaves the editor in Add Point mode, the mode in which the first points of a new
        // template are placed.
        addPointRadioButton.setSelected(true);
        System.gc();
    }//GEN-LAST:event_deleteAllMenuItemActionPerformed

    private void addEdgeCheckboxActionPerformed(java.awt.event.ActionEvent evt)
    {
        // called when the display edges mode menu option selected
        // to turn on the display edges toggle button is selected
        if (t3d != null)
        {
            // Only acts when edges are hidden; an existing paths branch is reused, otherwise
            // shortest paths are computed.
            if (displayEdgesCheckbox.getState() == false)
            {
                if (paths == null)
                    paths = objGeom.getShortestPaths(t3d);
                objRoot.addChild(paths);
                // This fires displayEdgesCheckboxItemStateChanged, which detaches the branch just
                // added and attaches a newly computed one.
                displayEdgesCheckbox.setSelected(true);
            }
        }
    }//GEN-LAST:event_addEdgeCheckboxActionPerformed

    private void saveTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {//GEN-FIRST:event_saveTemplateMenuItemActionPerformed
        String filename = getFile(true, "3D templates", "t3d");
		if (filename == null) return;
		// Appends .t3d if the typed name lacks it.
		filename = checkExtension(filename, "t3d");

		try
		{
			t3d.saveTemplate(filename);
		}
		catch (Exception e)
		{
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in saveTemplateMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_saveTemplateMenuItemActionPerformed

	private void displayEdgesCheckboxItemStateChanged(java.awt.event.ItemEvent evt)
	{//GEN-FIRST:event_displayEdgesCheckboxItemStateChanged
		// display Edges Checkbox pressed
		if ((t3d != null) && (displayEdgesCheckbox.getState() == true))
		{
			// add edge paths
			if (paths!= null)
				paths.detach();
			// Shortest paths are recomputed on every turn-on, so edges follow points that have
			// moved since the last display.
			paths = objGeom.getShortestPaths(t3d);
			objRoot.addChild(paths);
			displayEdgesButton.setSelected(true);
		}
		else
		{
			// remove edges
			if (paths != null)
				paths.detach();
			displayEdgesButton.setSelected(false);
		}
	}//GEN-LAST:event_displayEdgesCheckboxItemStateChanged

	private void displayCheckboxActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_displayCheckboxActionPerformed
	}

	/**
	 * Shows or hides the template; it needs a loaded mesh, because the picker is bounded around
	 * the mesh centre, and otherwise only shows an error dialog.
	 */
	private void displayCheckboxItemStateChanged(java.awt.event.ItemEvent evt)
	{//GEN-FIRST:event_displayCheckboxItemStateChanged
		BoundingSphere bounds; // for pickCanvas
		// Display Template Checkbox pressed
		if (objGeom != null)
		{
			if ((t3d != null) && (displayCheckbox.getState() == true))
			{
				// Add template to root
				orbit.setTranslateEnable(false);
				// In OrbitBehavior the right button pans, so panning is switched off while the
				// template is shown and right-button events are left to the editing handlers.
				try
				{
					// An existing sphere branch is reused so points added or moved since it was
					// built are not lost.
					if (tbg == null)
						tbg = t3d.makeTemplate();
					objRoot.addChild(tbg);
					// A new picker is built every time the branch is attached so picks are made
					// against the live spheres.
					templatePickCanvas = new PickCanvas(canv, tbg);

					// pickCanvas set shape bounds
					bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
					Point3f centre = objGeom.getCentre();
					templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));

					// if needed, add the names to root.
					if (displayNamesCheckbox.isSelected())
                    {
                        // Labels are reused when already built and created only when missing.
                        if (tnbg == null)
							tnbg = t3d.makeLabels();
                        objRoot.addChild(tnbg);
                    }

					// display toolbars
					displayToolBar.setVisible(true);
					editTemplateToolBar.setVisible(true);
					displayTemplateButton.setSelected(true);
				}
				catch (Exception e)
				{

					System.out.println(e);
				}
			}
			else
			{
				// remove template
				orbit.setTranslateEnable(true);
				// Detaching leaves the branch in tbg, so turning display back on re-adds the same
				// spheres.
				if (tbg != null)
					tbg.detach();

				// The label branch is detached only when names are shown, because otherwise it is
				// not attached.
				if ((displayNamesCheckbox.getState() == true) && (tnbg != null))
					tnbg.detach();

				// hide toolbars
				displayToolBar.setVisible(false);
				editTemplateToolBar.setVisible(false);
				displayTemplateButton.setSelected(false);
			}
		}
		else
			JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu before enabling 3D template.",
										  "Unable to Enable 3D Template", JOptionPane.ERROR_MESSAGE);
	}//GEN-LAST:event_displayCheckboxItemStateChanged

	/**
	 * Replaces the template with one read from file; the display is toggled off and on to attach
	 * the new spheres and the label branch is cleared so labels are rebuilt for the new points.
	 */
	private void loadTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_loadTemplateMenuItemActionPerformed
		// Load a 3D template, delete the old one

		String file = getFile(false, "3D templates", "t3d");
		if (file == null) return;

		try
		{
			t3d = new Template3D();
			if (tbg != null)
				tbg.detach();
			// Builds both the template data and its sphere branch from the file in one call.
			tbg = t3d.makeTemplate(file);
			tbg.setCapability(BranchGroup.ALLOW_DETACH);
			tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			// display new template
			if (displayCheckbox.isSelected())
				displayCheckbox.setSelected(false);
			// As in createFrom2D, the off-then-on sequence guarantees an item event so the new
			// branch is attached and the picker rebuilt.
			displayCheckbox.setSelected(true);

			// clear names
			displayNamesCheckbox.setSelected(false);
			// Set directly because the display listener skips this when no mesh is loaded.
			orbit.setTranslateEnable(false);

			if (tnbg != null)
				tnbg.detach();
			// Nulling makes the next names-on event build labels for the new template instead of
			// reusing old ones.
			tnbg = null;
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}//GEN-LAST:event_loadTemplateMenuItemActionPerformed

	/**
	 * Runs shape PCA over meshes named in a list file, passing their paths to the mesh's
	 * file-based PCA routine, which writes the PC3 result; the displayed shape is then rebuilt.
	 */
	private void shapePCAFilesMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_shapePCAFilesMenuItemActionPerformed
		// Shape Principal Components Analysis - Files on disk
		String listfile = getFile(false, "Text files", "txt");
		if (listfile == null) return;

		String pc3file = getFile(true, "PCA shape file", "pc3");
		if (pc3file == null) return;
		pc3file = checkExtension(pc3file, "pc3");

		try
		{
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);

			File f = new File(listfile);
			String directory = f.getParent() + File.separatorChar;

			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');	// allow '_' inside words
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');	// not sure why these are needed, but they are!

			st.nextToken();

			// Resets the mesh's count before the PCA run.
			objGeom.N = 0;

			Vector<String> inputFiles = new Vector<String>();
			Vector<String> outputFiles = new Vector<String>();

			int i = 0;
			while (st.ttype != StreamTokenizer.TT_EOF)
			{
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"')
				{
					// Read filename
					String objfile = directory + st.sval;
					// Each listed name is resolved against the list file's folder before being
					// passed on.
					inputFiles.add(objfile);
					outputFiles.add(new String(directory + "pca" + i + ".obj"));
					i++;
				}
				st.nextToken();
			}

			objGeom.shapePCAFiles(inputFiles, pc3file);

			if (shapeRoot != null)
				shapeRoot.detach();
			// The new shape branch is added without recomputing objScale, so the view keeps its
			// current scaling.
			shapeRoot = new BranchGroup();
			shape = objGeom.getShape3D();
			shapeRoot.addChild(shape);
			shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
			objRoot.addChild(shapeRoot);


			fis.close();
		}
		catch (Exception e)
		{
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in shapePCAFilesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}


	}//GEN-LAST:event_shapePCAFilesMenuItemActionPerformed

	/**
	 * Recomputes the mesh normals and replaces the shape branch so lighting uses the new normals;
	 * the scale transform is left as it is.
	 */
	private void recalculateNormalsMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_recalculateNormalsMenuItemActionPerformed
		// Recalculate normals and rebuild the displayed shape
		try
		{
			if (objGeom != null) objGeom.calculateNormals();

			if (shapeRoot != null)
				shapeRoot.detach();
			shapeRoot = new BranchGroup();
			shape = objGeom.getShape3D();
			shapeRoot.addChild(shape);
			shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
			objRoot.addChild(shapeRoot);

		}
        catch (InterruptedException ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in recalculateNormalsMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_recalculateNormalsMenuItemActionPerformed

	/**
	 * Shape PCA with the meshes held in memory: each listed mesh with the same vertex count as the
	 * current one is read, its vertices collected and added to the current mesh's average, then
	 * the in-memory PCA writes the PC3 file.
	 */
	private void shapePCAMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_shapePCAMenuItemActionPerformed
		// Shape Principal Components Analysis - shapes held in memory
		String listfile = getFile(false, "Text files", "txt");
		if (listfile == null) return;

		String pc3file = getFile(true, "PCA shape file", "pc3");
		if (pc3file == null) return;
		pc3file = checkExtension(pc3file, "pc3");

		try
		{
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);

			File f = new File(listfile);
			String directory = f.getParent() + File.separatorChar;

			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');	// allow '_' inside words
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');	// not sure why these are needed, but they are!

			st.nextToken();

			objGeom.N = 0;

			Vector<Vector<Point3f>> inputFiles = new Vector<Vector<Point3f>>();

			int i = 0;
			while (st.ttype != StreamTokenizer.TT_EOF)
			{
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"')
				{
					ObjectGeometry target = new ObjectGeometry();

					// Read filename
					String objfile = directory + st.sval;
					int length = objfile.length();
					// Texture path is the mesh path with its last three characters replaced, so
					// "dir/face.obj" gives "dir/face.jpg".
					String texfile = objfile.substring(0, length - 3) + "jpg";
					System.out.println("Reading " + objfile);
					// Files that fail to read or differ in vertex count from the current mesh are
					// left out of both the PCA input and the average.
					if (target.read(objfile, texfile) && target.getVertices().size() == objGeom.getVertices().size())
					{
						System.out.println("Adding " + objfile + " to list");
						inputFiles.add(target.getVertices());
						// The true flag averages shape coordinates only.
						objGeom.addToAverage(target, true); // use shape coords only
					}

					i++;
				}
				st.nextToken();
			}

			objGeom.shapePCAMemory2(inputFiles, pc3file);

			if (shapeRoot != null)
				shapeRoot.detach();
			shapeRoot = new BranchGroup();
			shape = objGeom.getShape3D();
			shapeRoot.addChild(shape);
			shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
			objRoot.addChild(shapeRoot);


			fis.close();
		}
		catch (Exception e)
		{
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in shapePCAMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}


	}//GEN-LAST:event_shapePCAMenuItemActionPerformed

	/**
	 * Warps the current mesh onto a target template using an extra mesh read from file, with the
	 * ICP-based call below, then shows the target template's spheres.
	 */
	private void warp3DMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_warp3DMenuItemActionPerformed

		if (t3d == null)
		{
			System.out.println("You must load a 3d template first!");
			return;
		}

		// Warp the current shape onto a template, based on ICP
		String[] exts = {"obj", "avg"};
		String objfile = getFile(false, "Objects and averages", exts);
		if (objfile == null) return;

		int length = objfile.length();
		// Texture path derived by swapping the last three characters for "jpg", so an .avg file
		// pairs with a .jpg of the same base name.
		String texfile = objfile.substring(0, length - 3) + "jpg";

		String file2 = getFile(false, "3D templates", "t3d");
		if (file2 == null) return;

		// Do warping
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		setCursor(hourglassCursor);

		// Template to warp to
		Template3D t2 = new Template3D();
		try
		{
            // Object to warp
			ObjectGeometry obj = new ObjectGeometry();
			obj.read(objfile, texfile);
			t2.readTemplate(file2);
			// Inputs are the current template, the target template and the extra mesh; the final
			// false is passed through unchanged.
			objGeom.warpICP3DtraceTriangles(t3d, t2, obj, false);
			redisplay();

			// display template
			if (tbg != null)
				tbg.detach();
			tbg = t3d.makeTemplate(file2);
			tbg.setCapability(BranchGroup.ALLOW_DETACH);
			tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			objRoot.addChild(tbg);
			displayCheckbox.setState(true);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

		hourglassCursor = Cursor.getDefaultCursor();
		setCursor(hourglassCursor);
	}//GEN-LAST:event_warp3DMenuItemActionPerformed

	private void importWRLMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_importWRLMenuItemActionPerformed
		// Import a 3D VRML model, replacing the old one
		try
		{
			String objfile = getFile(false, "VRML files", "wrl");
			if (objfile == null) return;

			// A new mesh replaces the old one before importing; if the import throws, objGeom
			// still refers to this new mesh.
			objGeom = new ObjectGeometry();
			objGeom.importWRL(objfile);

			// display new object
			redisplay();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in importWRLMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_importWRLMenuItemActionPerformed

	/**
	 * Builds an average from a list of meshes: the current mesh's count is reset, then each listed
	 * file that reads successfully is added to objGeom's average with shape coordinates only.
	 */
	private void averageListMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_averageListMenuItemActionPerformed

		String listfile = getFile(false, "Text files", "txt");
		if (listfile == null) return;

		// Read file
		try
		{
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);

			File f = new File(listfile);
			String directory = f.getParent() + File.separatorChar;

			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');	// allow '_' inside words
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');	// not sure why these are needed, but they are!

			st.nextToken();

			// One target mesh is reused for every file in the list.
			ObjectGeometry target = new ObjectGeometry();
			objGeom.N = 0;
			while (st.ttype != StreamTokenizer.TT_EOF)
			{
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"')
				{
					// Read filename
					String objfile = directory + st.sval;
					System.out.println("Reading " + objfile);

					// Texture file name
					int length = objfile.length();
					String texfile = objfile.substring(0, length - 3) + "jpg";
					// A file that fails to read is reported and skipped and does not stop the rest
					// of the list.
					if (target.read(objfile, texfile))
					{
						System.out.println("Adding " + objfile);
						objGeom.addToAverage(target, true);
					}
					else
					{
						System.out.println("Problem reading " + objfile + ", skipping file");
					}
				}
				st.nextToken();
			}
			fir.close();
			fis.close();
			redisplay();
		}
		catch (IOException e)
		{
			System.out.println(e);
		}

	}//GEN-LAST:event_averageListMenuItemActionPerformed

	/**
	 * After import the title shows the file and the history menu records it so it can be reopened
	 * from the File menu.
	 */
	private void importTSBMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_importTSBMenuItemActionPerformed
		String filename = getFile(false, "TSB files", "tsb");
		if (filename == null) return;
		importTSB(filename);
		setTitle("Morph Analyser - " + filename);
		updateOpenHistory(filename);
	}//GEN-LAST:event_importTSBMenuItemActionPerformed

	/**
	 * Starts an external browser process with a fixed program path and help address; any failure
	 * to launch is printed and otherwise ignored.
	 */
	private void helpMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_helpMenuItemActionPerformed
		try
		{
			Runtime.getRuntime().exec("C:\\Program Files\\Internet Explorer\\IEXPLORE.EXE "
									  + "\"www.help.example/DalvoZo/help/index.htm\"");
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

	}//GEN-LAST:event_helpMenuItemActionPerformed

	/**
	 * Transforms the current mesh along the difference between a source and a target mesh by a
	 * typed amount from 0 to 1; both files are chosen before the amount is asked for.
	 */
	private void transformMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_transformMenuItemActionPerformed

		String[] exts = {"obj", "avg"};
		String srcobjfile = getFile(false, "Object and average files", exts);
		if (srcobjfile == null) return;

		// Texture file name
		int length = srcobjfile.length();
		String srctexfile = srcobjfile.substring(0, length - 3) + "jpg";

		// Choose target file
		String dstobjfile = getFile(false, "Object and average files", exts);
		if (dstobjfile == null) return;

		// Texture file name
		length = dstobjfile.length();
		String dsttexfile = dstobjfile.substring(0, length - 3) + "jpg";

		TypeInDialog tid = new TypeInDialog(this, "Type in the amount of transform below (0 to 1):", "Transform amount");
		tid.setVisible(true);
		if (tid.hitOK())
		{
			try
			{
				// Get amount to transform
				float amount = Float.parseFloat(tid.getText());

				ObjectGeometry source = new ObjectGeometry();
				source.read(srcobjfile, srctexfile);

				ObjectGeometry target = new ObjectGeometry();
				target.read(dstobjfile, dsttexfile);

				objGeom.transform(source, target, amount, true); // true for shape only	(same as averaging)
				redisplay();
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(this, ex, "Error in transformMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
			}
		}

	}//GEN-LAST:event_transformMenuItemActionPerformed

	/**
	 * Rigidly aligns the current mesh to a chosen target mesh and reports success in black or
	 * failure in red; the mesh is redisplayed either way.
	 */
	private void rigidBodyMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_rigidBodyMenuItemActionPerformed
		try
		{
			String[] exts = {"obj", "avg"};
			String objfile = getFile(false, "Object and average files", exts);
			if (objfile == null) return;

			// Texture file name
			int length = objfile.length();
			String texfile = objfile.substring(0, length - 3) + "jpg";

			ObjectGeometry target = new ObjectGeometry();

			target.read(objfile, texfile);

			boolean rigid = objGeom.rigidBodyNormalise(target);
			if (rigid)
				setStatus("Rigid Body Normalise Successful.");
			else
				setStatusError("Rigid Body Normalise Failed.");

			redisplay();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in rigidBodyMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_rigidBodyMenuItemActionPerformed

	/**
	 * Writes distances between each template point and its mirrored partner: a copy keeps the
	 * original points while t3d is mirrored through x = 0 and each pair's coordinates swapped,
	 * then t3d is restored.
	 */
	private void measurePairsDifferencesXMirrorMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_measurePairsDifferencesMenuItemActionPerformed
		// Measure pair point differences
		try
		{
			String filename = getFile(true, "Comma-Separated Values", "csv");
			if (filename == null) return;
			filename = checkExtension(filename, "csv");

			Writer writer = new FileWriter(filename);

			Template3D normal = new Template3D();
			// The copy must be taken before mirroring, because writePointDistances compares the
			// original points with the mirrored ones.
			normal.copy(t3d);
			t3d.mirrorPointXZero();
			t3d.swapPairCoords();
			normal.writePointDistances(t3d, writer, true);
			writer.flush();
			writer.close();
			setStatus("Mirror X=0 Distance Measures Saved.");
			// Undoes the swap and the mirror. If anything above throws, this is skipped and t3d
			// stays mirrored.
			t3d.swapPairCoords();
			t3d.mirrorPointXZero();
		}
		catch (Exception e)
		{
			setStatus("Mirror X=0 Distance Measures Failed." + e);
		}
	}//GEN-LAST:event_measurePairsDifferencesMenuItemActionPerformed

	/**
	 * Rigidly aligns the current mesh and template to a second template from file; on success it
	 * writes point distances between the two templates to a chosen CSV and redraws the spheres.
	 */
	private void procrustMeasureMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_procrustMeasureMenuItemActionPerformed
		if (t3d == null)
		{
			System.out.println("You must load a 3d template first!");
			return;
		}

		// Load template
		String file2 = getFile(false, "3D templates", "t3d");
		if (file2 == null) return;

		// Do calculation
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		setCursor(hourglassCursor);

		Template3D t2 = new Template3D();

		try
		{
			t2.readTemplate(file2);

			// Procrust
			boolean rigid = objGeom.rigidBodyNormalise(t3d, t2);
			if (rigid)
			{

				try
				{
					// do distances
					String filename = getFile(true, "Comma-Separated Values", "csv");
					if (filename == null)
					{
						// Cancelling the CSV chooser returns early, so the cursor is reset here
						// rather than at the end of the method.
						setCursor(Cursor.getDefaultCursor());
						return;
					}
					filename = checkExtension(filename, "csv");

					Writer writer = new FileWriter(filename);
					t3d.writePointDistances(t2, writer);
					writer.flush();
					writer.close();
					setStatus("Procrust Distance Measures Saved.");

					if (tbg != null)
						tbg.detach();
					// The rebuilt sphere branch is added to objScale here, not objRoot; the
					// preview methods remove everything under objScale, so it does not survive
					// entering preview.
					tbg = t3d.makeTemplate();
					objScale.addChild(tbg);
				}
				catch (Exception e)
				{
					setStatus("Procrust Distance Measures Failed." + e);
				}
			}
			else
				setStatusError("Rigid Body Normalise (Template) Failed.");

			redisplay();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

		hourglassCursor = Cursor.getDefaultCursor();
		setCursor(hourglassCursor);
	}//GEN-LAST:event_procrustMeasureMenuItemActionPerformed

	/**
	 * Rigidly aligns the current mesh and template to a template read from file and redraws the
	 * spheres on success, without writing distances.
	 */
	private void rigidBodyTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_rigidBodyTemplateMenuItemActionPerformed
		if (t3d == null)
		{
			System.out.println("You must load a 3d template first!");
			return;
		}

		// Load template
		String file2 = getFile(false, "3D templates", "t3d");
		if (file2 == null) return;

		// Rigid body
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		setCursor(hourglassCursor);

		Template3D t2 = new Template3D();

		try
		{
			t2.readTemplate(file2);

			// Procrust
			boolean rigid = objGeom.rigidBodyNormalise(t3d, t2);
			if (rigid)
			{

				setStatus("Rigid Body Normalise Template Successful.");
				if (tbg != null)
					tbg.detach();
				tbg = t3d.makeTemplate();
				objScale.addChild(tbg);
				displayCheckbox.setState(true);
			}
			else
				setStatusError("Rigid Body Normalise Template Failed.");

			redisplay();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}


		hourglassCursor = Cursor.getDefaultCursor();
		setCursor(hourglassCursor);
	}//GEN-LAST:event_rigidBodyTemplateMenuItemActionPerformed

	/**
	 * Colours the current mesh by comparison with a chosen average, using the average colour key.
	 */
	private void compareAveragesMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_compareAveragesMenuItemActionPerformed
		try
		{
			String objfile = getFile(false, "Average files", "avg");
			if (objfile == null) return;

			// Texture file name
			int length = objfile.length();
			String texfile = objfile.substring(0, length - 3) + "jpg";

			ObjectGeometry target = new ObjectGeometry();

			target.read(objfile, texfile);
			redisplay(target, AVERAGE);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in compareAveragesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_compareAveragesMenuItemActionPerformed

	/**
	 * Writes the current average to a chosen .avg file with its texture saved beside it under the
	 * same base name.
	 */
	private void saveAverageMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_saveAverageMenuItemActionPerformed
		try
		{
			String filename = getFile(true, "Averages", "avg");
			if (filename == null) return;
			filename = checkExtension(filename, "avg");

			int length = filename.length();
			// After checkExtension the name ends in .avg, so "out.avg" gives texture "out.jpg".
			String textureFile = filename.substring(0, length - 3) + "jpg";

			System.out.println("Texture = " + textureFile);
			objGeom.writeAverage(filename, textureFile);
			setTitle("Morph Analyser - " + filename);
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in saveAverageMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_saveAverageMenuItemActionPerformed

	/**
	 * Colours the current mesh by comparison with a chosen average, using the individual colour
	 * key.
	 */
	private void compareIndividualMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_compareIndividualMenuItemActionPerformed
		try
		{
			String objfile = getFile(false, "Averages", "avg");
			if (objfile == null) return;

			// Texture file name
			int length = objfile.length();
			String texfile = objfile.substring(0, length - 3) + "jpg";

			ObjectGeometry target = new ObjectGeometry();

			target.read(objfile, texfile);
			redisplay(target, INDIVIDUAL);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in compareIndividualMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}


	}//GEN-LAST:event_compareIndividualMenuItemActionPerformed

    /**
     * Replaces the mesh with one imported from a TFM file; template display is turned off first so
     * its branches are detached and its toolbars hidden before the new mesh is shown.
     */
    private void importTFMActionPerformed(ActionEvent evt) {
        try {
            String objfile = getFile(false, "TFM files", "tfm");
            if (objfile == null)
                return;
            objGeom = new ObjectGeometry();
            objGeom.importTFM(objfile);
            if (displayCheckbox.getState()) {
                displayCheckbox.setState(false);
                displayCheckboxItemStateChanged(null);
            }
            redisplay();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in compareIndividualMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Trims the mesh with a mask file and the delineator's 2D template; the Invert Mask item
     * decides which side is kept.
     */
    private void trimToMaskMenuItemActionPerformed(ActionEvent evt) {
        String objfile = getFile(false, "Masks", "msk");
        if (objfile == null) {
            return;
        }
        ImageZoomPanel izp = del.getIZP();
        Template template = izp.getTemplate();
        Mask mask = new Mask();
        try {
            // If the mask cannot be read the mesh is redisplayed unchanged and the trim is
            // skipped.
            mask.read(objfile);
        } catch (Exception e) {
            System.out.println(e);
            redisplay();
            return;
        }
        objGeom.trimToMask2(mask, template, invertMaskCheckboxMenuItem.getState());
        redisplay();
    }

    /**
     * Adds one chosen mesh, with its same-named .jpg texture, to the current average with shape
     * coordinates only, then redisplays.
     */
    private void addToAverageMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            String objfile = getFile(false, "Object files", "obj");
            if (objfile == null)
                return;
            int length = objfile.length();
            String texfile = objfile.substring(0, length - 3) + "jpg";
            ObjectGeometry target = new ObjectGeometry();
            target.read(objfile, texfile);
            objGeom.addToAverage(target, true);
            redisplay();
        } catch (Exception ex) {
            Logger.getLogger(DalvoZo_2.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, ex, "Error in addToAverageMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Warps a chosen mesh using its own 2D template, read from a .tem file of the same base name,
     * and the delineator's template, rigidly aligns it to an unwarped copy of itself, and makes
     * the result the current mesh.
     */
    private void matchToBaseMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        String objfile = getFile(false, "Object files", "obj");
        if (objfile == null)
            return;
        int length = objfile.length();
        // For "dir/f.obj" this gives "dir/f.tem"; the texture below becomes "dir/f.jpg".
        String temfile = objfile.substring(0, length - 3) + "tem";
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(temfile));
            Template template1 = new Template();
            try {
                template1.read(in);
            } finally {
                // The inner finally closes the template stream even when reading it throws.
                in.close();
            }
            Template template2 = del.getTemplate();
            String texfile = objfile.substring(0, length - 3) + "jpg";
            ObjectGeometry targetMorphed = new ObjectGeometry();
            targetMorphed.read(objfile, texfile);
            targetMorphed.interpolatedWarpSingleTexture(objGeom, template2, template1);
            ObjectGeometry target = new ObjectGeometry();
            // A second, unwarped read of the same file is the reference the warped mesh is aligned
            // back to.
            target.read(objfile, texfile);
            targetMorphed.rigidBodyNormalise(target);
            objGeom = targetMorphed;
            redisplay();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Called by other windows to replace the mesh texture; the mesh is redisplayed at once so the
     * new image shows.
     */
    @Override
    public void setTexture(BufferedImage img) {
        objGeom.setTexture(img);
        redisplay();
    }

    /*
       * This function sets the status label's text in black and returns
       * the orignal text so that it can be restored later if required
       */
    @Override
    public String setStatus(String newStatus) {
        String temp = status.getText();
        status.setForeground(Color.BLACK);
        status.setText(newStatus);
        return temp;
    }

    /*
       * This function sets the status label's text in red and returns
       * the orignal text so that it can be restored later if required
       */
    @Override
    public String setStatusError(String newError) {
        String temp = status.getText();
        status.setForeground(Color.RED);
        status.setText(newError);
        return temp;
    }

    // shows the object built with the given template
    @Override
    public void showTemplate(Template template) {
        // Variant of redisplay that builds the shape from a given 2D template; the scaling and
        // picker setup below are the same as in redisplay.
        try {
            if (shapeRoot != null) {
                shapeRoot.detach();
            }
            shape = objGeom.getShape3D(template);
            Point3f centre = objGeom.getCentre();
            // Scales by twice the mean radius around the centre: with centre (100,0,0) and mean
            // radius 50, radius is 100, scale 0.01 and translation (-1,0,0), which maps the centre
            // to the origin and the mean radius to 0.5.
            float radius = 2.0f * objGeom.getMeanRadius(centre);
            tran3d.setScale(1.0f / radius);
            // The centre is scaled and negated in place so it can serve as the translation that
            // cancels the scaled centre.
            centre.scale(-1.0f / radius);
            tran3d.setTranslation(new Vector3f(centre));
            objScale.setTransform(tran3d);
            shapeRoot = new BranchGroup();
            shapeRoot.addChild(shape);
            shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
            // A new picker is needed because the old one was built for the detached shape branch.
            pc2 = new PickCanvas(canv, shapeRoot);
            // Zero tolerance makes picks hit actual mesh geometry rather than a surrounding
            // region.
            pc2.setTolerance(0.0f);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
            pc2.setShapeBounds(bounds, new Point3d(centre));
            objRoot.addChild(shapeRoot);
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in showTemplate", JOptionPane.ERROR_MESSAGE);
        }
    }

    // calculate the mesh and display it in the canvas
    @Override
    public void redisplay() {
        // Detaching the previous branch first ensures only one mesh is ever attached under
        // objRoot.
        try {
            if (shapeRoot != null) {
                shapeRoot.detach();
            }
            shape = objGeom.getShape3D();
            Point3f centre = objGeom.getCentre();
            // Same fit-to-view scaling as showTemplate, recomputed from the mesh each time so
            // loading a different-sized mesh keeps it in view.
            float radius = 2.0f * objGeom.getMeanRadius(centre);
            tran3d.setScale(1.0f / radius);
            centre.scale(-1.0f / radius);
            tran3d.setTranslation(new Vector3f(centre));
            objScale.setTransform(tran3d);
            shapeRoot = new BranchGroup();
            shapeRoot.addChild(shape);
            shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
            // The mesh picker is rebuilt alongside the shape because add-point and move-point
            // clicks pick against it.
            pc2 = new PickCanvas(canv, shapeRoot);
            pc2.setTolerance(0.0f);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
            pc2.setShapeBounds(bounds, new Point3d(centre));
            objRoot.addChild(shapeRoot);
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in showTemplate", JOptionPane.ERROR_MESSAGE);
        }
    }

    // calculate the comparison mesh against the target and display it in the canvas
    public void redisplay(ObjectGeometry target, int type) {
        // Unlike the other variants this catches every exception, including failures inside the
        // comparison calls.
        try {
            if (shapeRoot != null) {
                shapeRoot.detach();
            }
            // AVERAGE colours by the T-squared comparison with averageKey, INDIVIDUAL by the
            // individual comparison with individualKey; the target is compared against the current
            // mesh.
            if (type == AVERAGE) {
                shape = target.T_squared(objGeom, true, averageKey);
            } else if (type == INDIVIDUAL) {
                shape = target.compare_individual(objGeom, true, individualKey);
            }
            // Scaling comes from the current mesh, not the target, so the comparison appears at
            // the same size as the mesh itself.
            Point3f centre = objGeom.getCentre();
            float radius = 2.0f * objGeom.getMeanRadius(centre);
            tran3d.setScale(1.0f / radius);
            centre.scale(-1.0f / radius);
            tran3d.setTranslation(new Vector3f(centre));
            objScale.setTransform(tran3d);
            shapeRoot = new BranchGroup();
            shapeRoot.addChild(shape);
            shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
            pc2 = new PickCanvas(canv, shapeRoot);
            pc2.setTolerance(0.0f);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
            pc2.setShapeBounds(bounds, new Point3d(centre));
            objRoot.addChild(shapeRoot);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in redisplay", JOptionPane.ERROR_MESSAGE);
        }
    }

// calculate the cylinder mesh and display it in the canvas
    public void redisplayCylinder() {
        // Shows the cylindrical version of the mesh; unlike redisplay, the centre and radius are
        // produced by the shape builder.
        try {
            if (shapeRoot != null) {
                shapeRoot.detach();
            }
            Point3f centre = new Point3f();
            Float[] R = new Float[1]; // receives the cylinder radius
            // The centre and the one-element array are filled in by the call, acting as output
            // parameters.
            shape = objGeom.getCylinderShape3D(centre, R);
            float radius = R[0];
            // The radius is used directly rather than doubled: a cylinder radius of 80 gives scale
            // 1/80.
            tran3d.setScale(1.0f / radius);
            centre.scale(-1.0f / radius);
            tran3d.setTranslation(new Vector3f(centre));
            objScale.setTransform(tran3d);
            shapeRoot = new BranchGroup();
            shapeRoot.addChild(shape);
            shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
            pc2 = new PickCanvas(canv, shapeRoot);
            pc2.setTolerance(0.0f);
            BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
            pc2.setShapeBounds(bounds, new Point3d(centre));
            objRoot.addChild(shapeRoot);
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in redisplayCylinder", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Rotates the left part of the texture, redisplays, and shows the changed image in the
     * delineator, which is made visible.
     */
    private void rotateLeftTextureMenuItemActionPerformed(ActionEvent evt) {
        try {
            objGeom.rotateLeftTexture(0.5f);
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in rotateLeftTextureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Rotates the left texture and then swaps left and right, in that order, before redisplay and
     * updating the delineator.
     */
    private void rotateLeftAndSwapTextureMenuItemActionPerformed(ActionEvent evt) {
        try {
            objGeom.rotateLeftTexture(0.5f);
            objGeom.swapTexture();
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in rotateLeftAndSwapTextureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Rotates the right texture, redisplays, and shows the updated image in the delineator.
     */
    private void rotateRightTextureMenuItemActionPerformed(ActionEvent evt) {
        try {
            objGeom.rotateRightTexture();
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in rotateRightTextureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Rotates the whole texture, then refreshes the mesh and the delineator image.
     */
    private void rotateWholeTextureMenuItemActionPerformed(ActionEvent evt) {
        try {
            objGeom.rotateTexture();
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in rotateWholeTextureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Swaps the left and right textures, then refreshes the mesh and the delineator image.
     */
    private void swapTextureMenuItemActionPerformed(ActionEvent evt) {
        try {
            objGeom.swapTexture();
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in swapTextureMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows the delineator with the current mesh image; without a mesh only an error dialog
     * appears.
     */
    private void launchDelineatorMenuItemActionPerformed(ActionEvent evt) {
        if (objGeom != null) {
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            del.setImage(img);
            del.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu before launching delineator.", "Unable to launch Delineator", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens a new Preview window bound to this frame; it needs a loaded mesh.
     */
    private void launchPreviewMenuItemActionPerformed(ActionEvent evt) {
        if (objGeom != null) {
            Preview prev = new Preview(this);
            prev.setDalvoZo(this);
            prev.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu before launching Preview.", "Unable to launch Preview", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes the mesh to a chosen .obj file with its texture as a .jpg of the same base name, then
     * puts the path in the title.
     */
    private void saveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            String filename = getFile(true, "Object files", "obj");
            if (filename == null)
                return;
            filename = checkExtension(filename, "obj");
            int length = filename.length();
            // After checkExtension the name ends in .obj, so "face.obj" gives texture "face.jpg".
            String textureFile = filename.substring(0, length - 3) + "jpg";
            System.out.println("Texture = " + textureFile);
            objGeom.write(filename, textureFile);
            setTitle("Morph Analyser - " + filename);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in saveMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Remaps the texture with the cylinder method and loads the two returned images into the
     * delineator's zoom panel as main and blend images before redisplay.
     */
    private void remapCylinderMenuItemActionPerformed(ActionEvent evt) {
        try {
            System.gc();
            BufferedImage[] leftRightImg = new BufferedImage[2];
            // expects leftRight to be a 2 element array of images
            leftRightImg = objGeom.mapSingleTexture2();
            ImageZoomPanel izp = del.getIZP();
            izp.setImage(leftRightImg[0]);
            izp.setBlendImage(leftRightImg[1]);
            izp.setDisplayState(3);
            redisplay();
            System.gc();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in remapCylinderMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same as the cylinder remap but with the linear mapping; the two returned images go to the
     * zoom panel as main and blend images.
     */
    private void remapLinearMenuItemActionPerformed(ActionEvent evt) {
        try {
            BufferedImage[] leftRightImg = new BufferedImage[2];
            // expects leftRight to be a 2 element array of images
            leftRightImg = objGeom.mapSingleTexture();
            ImageZoomPanel izp = del.getIZP();
            izp.setImage(leftRightImg[0]);
            izp.setBlendImage(leftRightImg[1]);
            izp.setDisplayState(3);
            redisplay();
        } catch (InterruptedException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in remapLinearMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Ends the whole JVM immediately; nothing is saved.
     */
    private void exitMenuItemActionPerformed(ActionEvent evt) {
        System.exit(0);
    }

    // Open most recently used filenames by name in file history
    private void openHistoryMenuItemActionPerformed(String menuItemText) {
        String filename = menuItemText.substring(3);// remove prepeneded id number
        // The last three characters of the label choose the loader, so "2. dir/face.avg" is opened
        // as an OBJ and "1. scan.tsb" through importTSB.
        String extension = menuItemText.substring(menuItemText.length() - 3, menuItemText.length());
        // OBJ and AVG files share the same reader; the history itself is not reordered when an
        // entry is reopened.
        if (extension.compareToIgnoreCase("obj") == 0 || extension.compareToIgnoreCase("avg") == 0) {
            openOBJ(filename);
        } else if (extension.compareToIgnoreCase("tsb") == 0) {
            importTSB(filename);
        } else {
            // Any other extension is ignored and the title stays as it was.
            return;
        }
        setTitle("Morph Analyser - " + filename);
    }

    /**
     * Resets the view, reads a mesh and its same-named .jpg texture, redisplays it and puts its
     * image in the delineator.
     */
    private void openOBJ(String filename) {
        try {
            // Returning the orbit to home first means the new mesh appears from the starting
            // viewpoint.
            resetView();
            System.gc();
            java.awt.Cursor hourglassCursor = new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR);
            this.setCursor(hourglassCursor);
            int length = filename.length();
            // "dir/face.obj" gives "dir/face.jpg".
            String textureFile = filename.substring(0, length - 3) + "jpg";
            System.out.println("Texture = " + textureFile);
            objGeom = new ObjectGeometry();
            objGeom.read(filename, textureFile);
            redisplay();
            // delineator window now shows new image:
            Image img = objGeom.getImage();
            // The image is passed to the delineator without making its window visible.
            del.setImage(img);
            setCursor(Cursor.getDefaultCursor());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in openOBJ", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Keeps up to three recent files, newest first: after opening A, B, C, D the items read "1.
     * D", "2. C", "3. B". Duplicates are not removed, so reopening C then gives "1. C", "2. D",
     * "3. C".
     */
    private void updateOpenHistory(String filename) {
        // The first file only shows and fills item 1.
        if (!openLast1MenuItem.isVisible()) {
            openLast1MenuItem.setVisible(true);
            openLast1MenuItem.setText("1. " + filename);
        } else if (!openLast2MenuItem.isVisible()) {
            String temp = openLast1MenuItem.getText().substring(3);// remove prepeneded id number
            openLast2MenuItem.setVisible(true);
            openLast2MenuItem.setText("2. " + temp);
            openLast1MenuItem.setText("1. " + filename);
        } else {
            // From the third file on, item 2 moves to 3 and item 1 to 2, so the oldest entry is
            // dropped.
            if (!openLast3MenuItem.isVisible()) {
                openLast3MenuItem.setVisible(true);
            }
            String temp = openLast2MenuItem.getText().substring(3);// remove prepeneded id number
            openLast3MenuItem.setText("3. " + temp);
            temp = openLast1MenuItem.getText().substring(3);// remove prepeneded id number
            openLast2MenuItem.setText("2. " + temp);
            openLast1MenuItem.setText("1. " + filename);
        }
    }

    /**
     * Resets the view and imports a TSB mesh; with auto remap on, its texture is remapped into the
     * delineator at once, otherwise the plain image is passed to the delineator.
     */
    private void importTSB(String filename) {
        try {
            resetView();
            System.gc();
            java.awt.Cursor hourglassCursor = new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR);
            this.setCursor(hourglassCursor);
            objGeom = new ObjectGeometry();
            objGeom.importTSB(filename);
            if (tsbAutoRemapCheckbox.getState()) {
                BufferedImage img = objGeom.getImage();
                // expects leftRight to be a 2 element array of images
                BufferedImage[] leftRightImg = new BufferedImage[2];
                // A texture larger than 600 pixels in both width and height is rotated left and
                // then rotated whole before the remap; smaller ones are remapped as loaded.
                if ((img.getHeight() > 600) && (img.getWidth() > 600)) {
                    objGeom.rotateLeftTexture(0.5f);
                    objGeom.rotateTexture();
                }
                // The cylinder remap, as used by the Remap Texture (Cylinder) menu item.
                leftRightImg = objGeom.mapSingleTexture2();
                ImageZoomPanel izp = del.getIZP();
                izp.setImage(leftRightImg[0]);
                izp.setBlendImage(leftRightImg[1]);
                izp.setDisplayState(3);
                del.setVisible(true);
            } else {
                // Without remap the delineator just receives the image and is not shown.
                Image img = objGeom.getImage();
                del.setImage(img);
            }
            redisplay();
            setCursor(Cursor.getDefaultCursor());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex, "Error in importTSB", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens an object or average file chosen by the user from disk.
     */
    private void openMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The chooser lists .obj and .avg files; both are opened by openOBJ.
        String[] exts = {"obj", "avg"};
        String filename = getFile(false, "Object and average files", exts);
        if (filename == null)
            return;
        openOBJ(filename);
        setTitle("Morph Analyser - " + filename);
        // Recorded in the history only after the open attempt, even if reading failed and an error
        // dialog was shown.
        updateOpenHistory(filename);
    }

    /**
     * Removes the whole scene root from the locale, leaving an empty universe.
     */
    public void clearCanvas() {
        System.out.println("Clearing");
        if (root != null) {
            universe.getLocale().removeBranchGraph(root);
        }
    }

    /**
     * Uncaptures any point held in start, middle or end, then resets all three to -1, ending any
     * half-finished edge, angle, pair or same-coordinate pick.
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
        // Reset after uncapturing, since setCaptured needs the old indices.
        end = -1;
        middle = -1;
        start = -1;
    }

    /**
     * Closes a stream if one was opened; a close failure is printed rather than thrown, so a
     * finally block can call it without masking an earlier exception.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                System.out.println(e);
            }
        }
    }

    /**
     * creates the scene graph root holding the scaled scene, the background and the lights
     */
    public BranchGroup createSceneGraph( Scene s, BufferedImage background)
    {
        // This local root shadows the objRoot field; it holds objScale, the background and lights,
        // while the field's group goes under objScale.
        BranchGroup objRoot = new BranchGroup();
        objRoot.setCapability(1);
        objRoot.setCapability(12);
        objRoot.setCapability(13);
        objRoot.setCapability(17);
        objRoot.setCapability(14);
        // Every mesh and template branch sits below objScale, so one transform scales and centres
        // all of them together.
        objScale = new TransformGroup();
        tran3d = new Transform3D();
        Point3f  centre = new Point3f( 0.0f, 0.0f, 0.0f );
        // Initial scale of 1/300 about the origin until the first redisplay replaces it with one
        // fitted to the mesh.
        float rad = 300.0f;
            
        tran3d.setScale(1.0f / rad);
        centre.scale(-1.0f / rad);
        tran3d.setTranslation( new Vector3f( centre ) );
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
        // s's scene group is the objRoot field set up in the constructor; parenting it here is
        // what puts all later branches under the scale.
        s.getSceneGroup().setCapability(12);
        objScale.addChild(s.getSceneGroup());

        // create the background node for the 3D universe
        BoundingSphere bounds =
            new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);

        // With an image the background shows it, otherwise a dark blue colour is used; bgImage
        // records which.
        if (background!= null)
        {
            bgNode = new Background(new ImageComponent2D(1, background));
            bgImage = true;
        }
        else
        {
            Color3f bgColor = new Color3f( 0.05f, 0.05f, 0.5f );
            bgNode = new Background(bgColor);
            bgImage = false;
        }
        // The background is applied only while the view lies inside the 1000-unit sphere used
        // throughout the scene.
        bgNode.setApplicationBounds(bounds);
        bgNode.setCapability(16);
        bgNode.setCapability(17);
        objRoot.addChild(bgNode);
        // create the ambient lighting node:
        Color3f ambientColor = new Color3f(0.5f, 0.5f, 0.5f);
        // Half-grey ambient light gives faces turned away from the directional lights some
        // brightness.
        AmbientLight ambientLightNode = new AmbientLight(ambientColor);
        ambientLightNode.setInfluencingBounds(bounds);
        objRoot.addChild(ambientLightNode);

        // Set up the directional lights
        Color3f light1Color = new Color3f(0.25f, 0.25f, 0.25f);
        // Dim grey light shining along -z, into the scene from the viewer's side.
        Vector3f light1Direction  = new Vector3f(0.0f, 0.0f, -1.0f);
        Color3f light2Color = new Color3f(1.0f, 1.0f, 1.0f);	// white directional light
        Vector3f light2Direction  = new Vector3f(-1.0f, 0.0f, 0.0f);

        // Both directional lights use the same influence bounds as the ambient light.
        DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
        light1.setInfluencingBounds(bounds);
        objRoot.addChild(light1);

        DirectionalLight light2 = new DirectionalLight(light2Color, light2Direction);
        light2.setInfluencingBounds(bounds);
        return objRoot;
    }

    /**
     * Builds the top toolbar from existing menu items, so each button runs the same handler and
     * shows the same icon and tooltip as its menu item.
     */
    private void createMainToolBar() {
        mainToolBar = new JToolBar("Main", JToolBar.HORIZONTAL);
        mainToolBar.setFloatable(true);

        JButton openButton = new JButton();
        // getActionListeners()[0] is the handler attached in initComponents, so button and menu
        // item call the same method.
        openButton.addActionListener(openMenuItem.getActionListeners()[0]);
        openButton.setIcon(openMenuItem.getIcon());
        openButton.setToolTipText(openMenuItem.getToolTipText());
        mainToolBar.add(openButton);

        JButton importTSBButton = new JButton();
        importTSBButton.addActionListener(importTSBMenuItem.getActionListeners()[0]);
        importTSBButton.setIcon(importTSBMenuItem.getIcon());
        importTSBButton.setToolTipText(importTSBMenuItem.getToolTipText());
        mainToolBar.add(importTSBButton);

        JButton saveButton = new JButton();
        saveButton.addActionListener(saveMenuItem.getActionListeners()[0]);
        saveButton.setIcon(saveMenuItem.getIcon());
        saveButton.setToolTipText(saveMenuItem.getToolTipText());
        mainToolBar.add(saveButton);

        JButton saveAverageButton = new JButton();
        saveAverageButton.addActionListener(saveAverageMenuItem.getActionListeners()[0]);
        saveAverageButton.setIcon(saveAverageMenuItem.getIcon());
        saveAverageButton.setToolTipText(saveAverageMenuItem.getToolTipText());
        mainToolBar.add(saveAverageButton);

        mainToolBar.addSeparator();

        JButton launchDelineatorButton = new JButton();
        launchDelineatorButton.addActionListener(launchDelineatorMenuItem.getActionListeners()[0]);
        launchDelineatorButton.setIcon(launchDelineatorMenuItem.getIcon());
        launchDelineatorButton.setText("D");
        launchDelineatorButton.setToolTipText(launchDelineatorMenuItem.getToolTipText());
        mainToolBar.add(launchDelineatorButton);

        JButton launchPreviewButton = new JButton();
        launchPreviewButton.addActionListener(launchPreviewMenuItem.getActionListeners()[0]);
        launchPreviewButton.setIcon(launchPreviewMenuItem.getIcon());
        launchPreviewButton.setToolTipText(launchPreviewMenuItem.getToolTipText());
        mainToolBar.add(launchPreviewButton);

        JButton orientate3PointButton = new JButton();
        orientate3PointButton.addActionListener(orientate3PointMenuItem.getActionListeners()[0]);
        orientate3PointButton.setIcon(orientate3PointMenuItem.getIcon());
        orientate3PointButton.setText("Orientate");
        orientate3PointButton.setToolTipText(orientate3PointMenuItem.getToolTipText());
        mainToolBar.add(orientate3PointButton);

        mainToolBar.addSeparator();

        JLabel averageLabel = new JLabel("AVG:");
        mainToolBar.add(averageLabel);

        JButton addToAverageButton = new JButton();
        addToAverageButton.addActionListener(addToAverageMenuItem.getActionListeners()[0]);
        addToAverageButton.setIcon(addToAverageMenuItem.getIcon());
        addToAverageButton.setToolTipText(addToAverageMenuItem.getToolTipText());
        mainToolBar.add(addToAverageButton);

        JButton averageListButton = new JButton();
        averageListButton.addActionListener(averageListMenuItem.getActionListeners()[0]);
        averageListButton.setIcon(averageListMenuItem.getIcon());
        averageListButton.setToolTipText(averageListMenuItem.getToolTipText());
        mainToolBar.add(averageListButton);

        mainToolBar.addSeparator();

        // keep the menu check box in sync with the toggle button
        displayTemplateButton = new JToggleButton();
        // Turns the display checkbox on or off with the button; the checkbox listener sets the
        // button back to the same state, and setSelected fires no event when the state is
        // unchanged, so the two do not loop.
        displayTemplateButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (displayTemplateButton.isSelected()) {
                    displayCheckbox.setSelected(true);
                } else {
                    displayCheckbox.setSelected(false);
                }
            }
        });
        displayTemplateButton.setIcon(displayCheckbox.getIcon());
        displayTemplateButton.setText("T3D");
        displayTemplateButton.setToolTipText(displayCheckbox.getToolTipText());
        mainToolBar.add(displayTemplateButton);
    }

    /**
     * Builds the template toolbar with load, save and delete-all buttons taken from the Template
     * menu items.
     */
    private void createTemplateToolBar() {
        templateToolBar = new JToolBar("3D Template", JToolBar.HORIZONTAL);

        JLabel templateLabel = new JLabel("Template:");
        templateToolBar.add(templateLabel);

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

        // built but not added to the toolbar
        JButton createFrom2DButton = new JButton();
        createFrom2DButton.addActionListener(createFrom2DMenuItem.getActionListeners()[0]);
        createFrom2DButton.setIcon(createFrom2DMenuItem.getIcon());
        createFrom2DButton.setText("From2D");
        createFrom2DButton.setToolTipText(createFrom2DMenuItem.getToolTipText());

        // Delete all is the last button; the From2D button built above is not added to this
        // toolbar.
        JButton deletAllButton = new JButton();
        deletAllButton.addActionListener(deleteAllMenuItem.getActionListeners()[0]);
        deletAllButton.setIcon(deleteAllMenuItem.getIcon());
        deletAllButton.setToolTipText(deleteAllMenuItem.getToolTipText());
        templateToolBar.add(deletAllButton);

    }

    /**
     * Display toggles for names, edges, angles, transparency and axis plus a reset-view button;
     * the bar starts hidden and the display checkbox shows it with the template.
     */
    private void createDisplayToolBar() {
        displayToolBar = new JToolBar("Template Display");

        displayToolBar.setVisible(false);

        JLabel displayLabel = new JLabel("<html><font size='2'><b>Display: </b></font></html>");
        displayToolBar.add(displayLabel);

        // Goes back to the home view recorded in the constructor.
        JButton displayReset = new JButton();
        displayReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                resetView();
            }
        });
        displayReset.setIcon(new ImageIcon(getClass().getClassLoader().getResource("icons/Home16.gif")));
        displayReset.setToolTipText("Reset View Position.");
        displayReset.setMargin(new Insets(0, 0, 0, 0));
        displayToolBar.add(displayReset);

        // Each toggle mirrors one display checkbox in both directions: the toggle sets the
        // checkbox and the checkbox handler sets the toggle, with no loop because unchanged states
        // fire no event.
        displayNamesButton = new JToggleButton();
        displayNamesButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (displayNamesButton.isSelected()) {
                    displayNamesCheckbox.setSelected(true);
                } else {
                    displayNamesCheckbox.setSelected(false);
                }
            }
        });
        displayNamesButton.setIcon(displayNamesCheckbox.getIcon());
        displayNamesButton.setText("<html><font size='2'>Names");
        displayNamesButton.setToolTipText(displayNamesCheckbox.getToolTipText());
        displayToolBar.add(displayNamesButton);

        displayEdgesButton = new JToggleButton();
        displayEdgesButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (displayEdgesButton.isSelected()) {
                    displayEdgesCheckbox.setSelected(true);
                } else {
                    displayEdgesCheckbox.setSelected(false);
                }
            }
        });
        displayEdgesButton.setIcon(displayEdgesCheckbox.getIcon());
        displayEdgesButton.setText("<html><font size='2'>Edges");
        displayEdgesButton.setToolTipText(displayEdgesCheckbox.getToolTipText());
        displayToolBar.add(displayEdgesButton);

        displayAnglesButton = new JToggleButton();
        displayAnglesButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (displayAnglesButton.isSelected()) {
                    displayAnglesCheckbox.setSelected(true);
                } else {
                    displayAnglesCheckbox.setSelected(false);
                }
            }
        });
        displayAnglesButton.setIcon(displayAnglesCheckbox.getIcon());
        displayAnglesButton.setText("<html><font size='2'>Angles");
        displayAnglesButton.setToolTipText(displayAnglesCheckbox.getToolTipText());
        displayToolBar.add(displayAnglesButton);

        displayTransparentButton = new JToggleButton();
        displayTransparentButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (displayTransparentButton.isSelected()) {
                    displayTransparentCheckbox.setSelected(true);
                } else {
                    displayTransparentCheckbox.setSelected(false);
                }
            }
        });
        displayTransparentButton.setIcon(displayTransparentCheckbox.getIcon());
        displayTransparentButton.setText("<html><font size='2'>Trans");
        displayTransparentButton.setToolTipText(displayTransparentCheckbox.getToolTipText());
        displayToolBar.add(displayTransparentButton);

        displayAxisButton = new JToggleButton();
        displayAxisButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (displayAxisButton.isSelected()) {
                    displayAxisCheckbox.setSelected(true);
                } else {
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
     * Builds the vertical editing toolbar; each mode button is created from its menu radio item
     * and, when pressed, selects that radio item so the mouse handlers see the new mode.
     */
    private void createEditTemplateToolBar() {
        editTemplateToolBar = new EditTemplateToolBar("Edit 3D Template", JToolBar.VERTICAL);

        // each toggle button is created from its menu radio button
        selectPointButton = editTemplateToolBar.createAndAddToggleButton(selectPointRadioButton);
        // Selecting a mode also clears picked points, so a half-finished pick from the previous
        // mode is not carried into the new one.
        selectPointButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectPointRadioButton.setSelected(true);
                editTemplateToolBar.select(selectPointButton);
                clearPointSelections();
            }
        });

        movePointButton = editTemplateToolBar.createAndAddToggleButton(movePointRadioButton);
        // Starts selected to match the default Move Point radio item.
        movePointButton.setSelected(true);
        movePointButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                movePointRadioButton.setSelected(true);
                editTemplateToolBar.select(movePointButton);
                clearPointSelections();
            }
        });

        addPointButton = editTemplateToolBar.createAndAddToggleButton(addPointRadioButton);
        addPointButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addPointRadioButton.setSelected(true);
                editTemplateToolBar.select(addPointButton);
                clearPointSelections();
            }
        });

        namePointButton = editTemplateToolBar.createAndAddToggleButton(namePointRadioButton);
        namePointButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                namePointRadioButton.setSelected(true);
                editTemplateToolBar.select(namePointButton);
                clearPointSelections();
            }
        });

        deletePointButton = editTemplateToolBar.createAndAddToggleButton(deletePointRadioButton);
        deletePointButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deletePointRadioButton.setSelected(true);
                editTemplateToolBar.select(deletePointButton);
                clearPointSelections();
            }
        });

        editTemplateToolBar.addSeparator();

        addEdgeButton = editTemplateToolBar.createAndAddToggleButton(addEdgeRadioButton);
        addEdgeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addEdgeRadioButton.setSelected(true);
                editTemplateToolBar.select(addEdgeButton);
                // Entering Add Edge mode also turns on edge display via its toggle, so the paths
                // branch exists when the second click appends an edge.
                displayEdgesButton.setSelected(true);
                clearPointSelections();
            }
        });

        addAngleButton = editTemplateToolBar.createAndAddToggleButton(addAngleRadioButton);
        addAngleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addAngleRadioButton.setSelected(true);
                editTemplateToolBar.select(addAngleButton);
                // Angle display is turned on so the third click in this mode has an angles branch
                // to replace.
                displayAnglesButton.setSelected(true);
                clearPointSelections();
            }
        });

        editTemplateToolBar.addSeparator();

        addPointSameXButton = editTemplateToolBar.createAndAddToggleButton(addPointSameXRadioButton);
        addPointSameXButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addPointSameXRadioButton.setSelected(true);
                editTemplateToolBar.select(addPointSameXButton);
                clearPointSelections();
            }
        });

        addPointSameYButton = editTemplateToolBar.createAndAddToggleButton(addPointSameYRadioButton);
        addPointSameYButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addPointSameYRadioButton.setSelected(true);
                editTemplateToolBar.select(addPointSameYButton);
                clearPointSelections();
            }
        });

        addMidPointButton = editTemplateToolBar.createAndAddToggleButton(addMidPointRadioButton);
        addMidPointButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addMidPointRadioButton.setSelected(true);
                editTemplateToolBar.select(addMidPointButton);
                clearPointSelections();
            }
        });

        editTemplateToolBar.addSeparator();

        // Pair mode keeps current picks instead of clearing them.
        pairPointsButton = editTemplateToolBar.createAndAddToggleButton(pairPointsRadioButton);
        pairPointsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pairPointsRadioButton.setSelected(true);
                editTemplateToolBar.select(pairPointsButton);
            }
        });

        pairAllPointsButton = editTemplateToolBar.createAndAddToggleButton(pairAllPointsRadioButton);
        pairAllPointsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pairAllPointsRadioButton.setSelected(true);
                // Delegates to the handler that also picks the first unpaired point, just like the
                // menu item.
                pairAllPointsRadioButtonActionPerformed(evt);
            }
        });

        editTemplateToolBar.addSeparator();

        // Plain buttons built from menu items for one-shot actions rather than modes.
        editTemplateToolBar.createAndAddButton(moveToFaceMenuItem);
        editTemplateToolBar.createAndAddButton(setSphereSizeMenuItem);

        editTemplateToolBar.addSeparator();

        editTemplateToolBar.createAndAddButton(measureFaceMenuItem);
        editTemplateToolBar.createAndAddButton(measureFaceToFileMenuItem);

        // Short label so the button stays narrow in the vertical toolbar.
        JButton batchMeasureButton = editTemplateToolBar.createAndAddButton(batchMeasureMenuItem);
        batchMeasureButton.setText("BM");
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws InterruptedException {
        // No arguments opens with the plain colour background; one argument is a background image
        // path; with two, the second is an OBJ opened at once and the first is ignored. Any other
        // count starts nothing.
        if (args.length == 0) {

            DalvoZo_2 testAppFrame2 = new DalvoZo_2(null);
            testAppFrame2.setVisible(true);

        } else if (args.length == 1) { // single argument - background image filename expected
            ImageIcon ii = new ImageIcon(args[0]);
            // The image is converted to a BufferedImage because the constructor builds its
            // background from one.
            BufferedImage testImg = ObjectGeometry.ImageToBufferedImage(ii.getImage(), ii.getImageObserver());

            DalvoZo_2 testAppFrame2 = new DalvoZo_2(testImg);
            testAppFrame2.setVisible(true);

        } else if (args.length == 2) { // two arguments - the second one is the OBJ template to open
            DalvoZo_2 mA = new DalvoZo_2(null);
            mA.setVisible(true);
            // Opened after the frame is visible, so loading happens with the window already on
            // screen.
            mA.openOBJ(args[1]);
        }
    }

    /** Clicked the mouse.
        Handles a right click according to the selected editing mode. */
    public void mouseClicked(MouseEvent me){
        // The modifiers must equal the right-button mask exactly, so a right click with Shift or
        // Ctrl held matches no branch; every branch also requires the template to be displayed.
        if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && addPointRadioButton.isSelected()){
            // Add Point picks against the mesh, not the template, because the new point goes on
            // the surface.
            pc2.setShapeLocation(me);
            PickResult result = pc2.pickClosest();
            Point3d hitPoint;
            if(result != null &&  result.numIntersections() > 0){
                // Determine the closest intersection to the eye, and set the 
                // Hit Point to it
                PickIntersection closest = result.getIntersection(0);
                // The loop keeps the intersection nearest the eye, so with hits at distances 4.2
                // and 3.1 the one at 3.1 becomes the new point.
                double minDist = closest.getDistance();
                for(int i=1; i<result.numIntersections(); i++){
                    PickIntersection pick = result.getIntersection(i);
                    double dist = pick.getDistance();
                    if(dist < minDist){
                        minDist = dist;
                        closest = pick;
                    }
                }
                hitPoint = closest.getPointCoordinates();
                System.out.println("Hit point = " + hitPoint);
                // The first point added to an empty template creates the sphere branch, its picker
                // and, if names are shown, labels.
                if(tbg == null){
                    tbg = t3d.makeTemplate();
                    Point3f centre = objGeom.getCentre();
                    objRoot.addChild(tbg);
                    templatePickCanvas = new PickCanvas(canv, tbg);
                    BoundingSphere bounds = new BoundingSphere(new Point3d(0,0,0), 1000);
                    templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));
                    if(displayNamesCheckbox.getState()){
                        if(tnbg == null)  tnbg = t3d.makeLabels();
                        objRoot.addChild(tnbg);
                    }
                }
                // A negative sphere size means none has been set; it then defaults to a fiftieth
                // of the mesh's mean radius, so a mean radius of 100 gives spheres of size 2.
                if(t3d.getSphereSize() < 0){
                    Point3f centre = objGeom.getCentre();
                    t3d.setSphereSize(objGeom.getMeanRadius(centre)/50f);
                }
                // The template adds the point and its sphere into tbg in one call.
                t3d.addPoint(new Point3d(hitPoint), tbg);
                if(displayNamesCheckbox.getState()){
                    if(tnbg == null){
                        tnbg = t3d.makeLabels();
                        objRoot.addChild(tnbg);
                    }
                    else{
                        // The new point is the last one, so only its label is appended, keeping
                        // labels in point order.
                        int i = t3d.getCount()-1;
                        Point3d v = t3d.getCoords().get(i);
                        String name = (String)t3d.getNames().get(i);
                        BranchGroup tg = t3d.createLabel(v, name);
                        tnbg.addChild(tg);
                    }
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && deletePointRadioButton.isSelected()){
            // Delete picks against the template spheres, and the index check ignores picks that do
            // not map to a point.
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured =
                    (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                index = t3d.getIndex(captured);
                if(index >= 0 && index < t3d.getCount())  t3d.deletePoint(index, tbg);
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && addEdgeRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured =
                        (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                // First click stores and highlights the start point; the second click completes
                // the edge.
                if(start == -1){
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
                else{
                    end = t3d.getIndex(captured);
                    t3d.setCaptured(end, true);
                    // The edge is added only when both indices map to points; a pick returning -1
                    // is dropped but still ends the edge attempt.
                    if(start >= 0 && start < t3d.getCount() &&
                            end >= 0 && end < t3d.getCount()){
                        t3d.addEdge(start, end);
                        // Only the new edge's shortest path is computed and appended to paths,
                        // instead of recomputing all edges.
                        Shape3D newEdge = objGeom.getShortestPath(start, end, t3d);
                        BranchGroup bg = new BranchGroup();
                        bg.addChild(newEdge);
                        paths.addChild(bg);
                    }
                    // Both points are unhighlighted and the state reset whether or not the edge
                    // was added.
                    t3d.setCaptured(start, false);
                    t3d.setCaptured(end, false);
                    start = -1;
                    end = -1;
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && addAngleRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured =
                        (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                // Three clicks choose start, vertex and end; after the third the angle is added
                // and the whole angle branch rebuilt.
                if(start == -1){  // Selecting start of angle edge
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
                else if(middle == -1){  // Selecting middle of angle (vertex)
                        middle = t3d.getIndex(captured);
                        t3d.setCaptured(middle, true);
                    }
                else{  // Selecting end of angle edge
                    end = t3d.getIndex(captured);
                    t3d.setCaptured(end, true);
                    // Unlike edges, these indices are not range-checked before the angle is added.
                    t3d.addAngle(start, middle, end);
                    angles.detach();
                    angles = t3d.makeAngles();
                    objRoot.addChild(angles);
                    t3d.setCaptured(start, false);
                    t3d.setCaptured(middle, false);
                    t3d.setCaptured(end, false);
                    middle = -1;
                    start = -1;
                    end = -1;
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && 
                    (addPointSameXRadioButton.isSelected() || 
                    addPointSameYRadioButton.isSelected())){
            // The first click picks the reference point from the template spheres; the second
            // click picks the mesh.
            if(start == -1){  //select the active point
                PickResult result = null;
                templatePickCanvas.setShapeLocation(me);
                result = templatePickCanvas.pickClosest();
                if (result != null && result.numIntersections() > 0) {
                    captured =
                            (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
            }
            else { // Add a new point with the same x or y coordinate as the active point
                               
                // The second click picks against the mesh to get a surface point near the cursor.
                pc2.setShapeLocation(me);
                PickResult result = pc2.pickClosest();
                if(result != null &&  result.numIntersections() > 0){
                    // Determine the closest intersection to the eye, and set the 
                    // Hit Point to it
                    PickIntersection closest = result.getIntersection(0);
                    double minDist = closest.getDistance();
                    for(int i=1; i<result.numIntersections(); i++){
                        PickIntersection pick = result.getIntersection(i);
                        double dist = pick.getDistance();
                        if(dist < minDist){
                            minDist = dist;
                            closest = pick;
                        }
                    }
                    Point3d selectedPoint = t3d.getPoint(start);
                    Point3d hitPoint1 = closest.getPointCoordinates();
                    System.out.println("Selected point = " + selectedPoint);
                    System.out.println("Hit point initial = " + hitPoint1);
                    // Copies the reference point's x or y onto the hit point depending on the
                    // mode, moving the hit sideways off the surface.
                    if(addPointSameXRadioButton.isSelected()){
                        hitPoint1.x = selectedPoint.x;
                    }
                    else hitPoint1.y = selectedPoint.y;
                    // A segment from z+100 to z-100 through the adjusted point is cast against the
                    // shape to find the surface height at the new x and y.
                    Point3d segEnd = new Point3d(hitPoint1.x, hitPoint1.y, hitPoint1.z - 100);
                    Point3d segStart = new Point3d(hitPoint1.x, hitPoint1.y, hitPoint1.z + 100);
                    // Intersect the shape along the vertical segment through the hitpoint
                    SceneGraphPath sgp = new SceneGraphPath(universe.getLocale(), shape);
                    double dist[] = new double[2];
                    if(shape.intersect(sgp, new PickSegment(segStart, segEnd), dist)){
                        // dist[0] is the distance from segStart to the hit, so subtracting it
                        // gives the surface z: with the adjusted point at z 10 and the surface at
                        // z 30, segStart is z 110, dist[0] is 80, and the point is added at z 30.
                        segStart.z -= dist[0];
                        System.out.println("Hit point final = " + segStart);
                        t3d.addPoint(new Point3d(segStart), tbg);
                    }
                    if(displayNamesCheckbox.getState()){
                        if(tnbg == null){
                            tnbg = t3d.makeLabels();
                            objRoot.addChild(tnbg);
                        }
                        else{
                            int i = t3d.getCount()-1;
                            Point3d v = t3d.getCoords().get(i);
                            String name = (String)t3d.getNames().get(i);
                            BranchGroup tg = t3d.createLabel(v, name);
                            tnbg.addChild(tg);
                        }
                    }
                }
                // The reference point is released even when no surface was hit, so the next click
                // starts a new pick.
                t3d.setCaptured(start, false);
                start = -1;
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && addMidPointRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured =
                    (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                // Midpoint mode: two clicks on template points, then a point midway in x and y,
                // projected onto the surface.
                if(start == -1){
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
                else{
                    end = t3d.getIndex(captured);
                    t3d.setCaptured(end, true);
                    if(start >= 0 && start < t3d.getCount() &&
                            end >= 0 && end < t3d.getCount()){
                        // A copy is taken so the template's own first point is not modified.
                        Point3d firstPoint = new Point3d(t3d.getPoint(start));
                        Point3d secondPoint = t3d.getPoint(end);
                        // Only x and y are averaged, z stays at the first point's: (0,0,5) and
                        // (10,4,9) give (5,2,5) before projection.
                        firstPoint.x += (secondPoint.x-firstPoint.x)/2;
                        firstPoint.y += (secondPoint.y-firstPoint.y)/2;
                        System.out.println("Mid Point initial = " + firstPoint);
                        Point3d segEnd = new Point3d(firstPoint.x, firstPoint.y, firstPoint.z - 100);
                        Point3d segStart = new Point3d(firstPoint.x, firstPoint.y, firstPoint.z + 100);
                        // Intersect the shape along the vertical segment through the midpoint
                        SceneGraphPath sgp = new SceneGraphPath(universe.getLocale(), shape);
                        double dist[] = new double[2];
                        // As in same-X/Y mode, a point is added only when the vertical segment
                        // hits the shape.
                        if(shape.intersect(sgp, new PickSegment(segStart, segEnd), dist)){
                            segStart.z -= dist[0];
                            System.out.println("Hit point final = " + segStart);
                            t3d.addPoint(new Point3d(segStart), tbg);
                        }
                        if(displayNamesCheckbox.getState()){
                            if(tnbg == null){
                                tnbg = t3d.makeLabels();
                                objRoot.addChild(tnbg);
                            }
                            else{
                                int i = t3d.getCount()-1;
                                Point3d v = t3d.getCoords().get(i);
                                String name = (String)t3d.getNames().get(i);
                                BranchGroup tg = t3d.createLabel(v, name);
                                tnbg.addChild(tg);
                            }
                        }
                    }
                    t3d.setCaptured(start, false);
                    t3d.setCaptured(end, false);
                    start = -1;
                    end = -1;
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && namePointRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured =
                    (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                if(start == -1){  // Only want to select one point
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                    // The dialog is pre-filled with the point's current name.
                    TypeInDialog nameDialog = new TypeInDialog(this, "Name Point", "New Point Name:",
                            t3d.getName(start));
                    nameDialog.setVisible(true);
                    // getText is read once setVisible returns, and the name is stored under the
                    // point picked by this click; Cancel keeps the old name.
                    if(nameDialog.hitOK())  t3d.setPointName(start, nameDialog.getText());
                    t3d.setCaptured(start, false);
                    start = -1;
                    if(displayNamesCheckbox.getState()){
                        if(tnbg == null){
                            tnbg = t3d.makeLabels();
                            objRoot.addChild(tnbg);
                        }
                        else{
                            // The label branch is indexed by point, so replacing child i swaps in
                            // a label with the new name.
                            int i = t3d.getIndex(captured);
                            Point3d v = t3d.getCoords().get(i);
                            String name = (String)t3d.getNames().get(i);
                            BranchGroup tg = t3d.createLabel(v, name);
                            tnbg.setChild(tg, i);
                        }
                    }
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && selectPointRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured =
                    (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                // Only one point is selected at a time; the previous one is unhighlighted first.
                if(start != -1)  t3d.setCaptured(start, false); // Deselect previous captured
                start = t3d.getIndex(captured);
                t3d.setCaptured(start, true);
                // Display selected points information in status box
                String info = "<html><b>Name:</b> " + t3d.getName(start) + "  ";
                // The status shows name and coordinates in HTML with bold field labels.
                Point3d selected = t3d.getPoint(start);
                info += "<b>X:</b> " + selected.x + "  ";
                info += "<b>Y:</b> " + selected.y + "  ";
                info += "<b>Z:</b> " + selected.z;
                setStatus(info);
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && pairAllPointsRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured =
                        (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                if(start == -1){  // Selecting start of pair
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
                else{  // Selecting end of pair
                    end = t3d.getIndex(captured);
                    t3d.setCaptured(end, true);
                    if(start >= 0 && start < t3d.getCount() &&
                            end >= 0 && end < t3d.getCount()){
                        // addPair's returned text goes straight to the status bar.
                        setStatus(t3d.addPair(start, end));
                    }
                    t3d.setCaptured(start, false);
                    t3d.setCaptured(end, false);
                    // After each pair the next unpaired point is highlighted automatically; -1
                    // means all are paired.
                    start = t3d.nextPointToPair(); // Next point is active
                    end = -1;
                    if(start != -1)  t3d.setCaptured(start, true);
                    else setStatus("All Paired");
                }
            }
        }
        else if( (me.getModifiers() == InputEvent.BUTTON3_MASK ) && 
                    displayCheckbox.getState() && pairPointsRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured =
                        (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                if(start == -1){  // Selecting start of pair
                    start = t3d.getIndex(captured);
                    t3d.setCaptured(start, true);
                }
                else{  // Selecting end of pair
                    end = t3d.getIndex(captured);
                    t3d.setCaptured(end, true);
                    if(start >= 0 && start < t3d.getCount() &&
                            end >= 0 && end < t3d.getCount()){
                        // Manual pairing ends with start reset, so the next click begins a new
                        // pair.
                        setStatus(t3d.addPair(start, end));
                    }
                    t3d.setCaptured(start, false);
                    t3d.setCaptured(end, false);
                    end = -1;
                    start = -1;  // Can go on to pair any two points
                }
            }
        }
    }

    /**
     * Moves the grabbed sphere across the screen during a right-button drag in Move Point mode; it
     * assumes mousePressed has set prevZ and modelToView for this drag.
     */
    public void mouseDragged(MouseEvent me){
        // deal with dragging a node to move
        if(captured != null  && (me.getModifiers() == InputEvent.BUTTON3_MASK) && 
                            displayCheckbox.getState() && 
                            movePointRadioButton.isSelected()){

             Point3d v = new Point3d();
             // v is the cursor position on the image plate and eye is the centre eye, both in
             // image-plate coordinates.
             canv.getPixelLocationInImagePlate(me.getX(), me.getY(), v);
             Point3d eye = new Point3d();
             canv.getCenterEyeInImagePlate(eye);

             // Intersects the ray from eye through v with the plane z = prevZ: with eye z 2, v z 0
             // and prevZ 0.5, t is 0.75 and x becomes eye.x + 0.75 * (v.x - eye.x).
             double t = (prevZ - eye.z)/(v.z - eye.z);
             v.x = eye.x + t*(v.x - eye.x);
             v.y = eye.y + t*(v.y - eye.y);
             // Depth is pinned to the value recorded at press time.
             v.z = prevZ;

             // modelToView was inverted in mousePressed, so this maps the image-plate point back
             // into the sphere's local frame.
             modelToView.transform(v);

             // This local Transform3D hides the t3d template field within this method.
             Transform3D t3d = new Transform3D();
             // The picked branch's first child is taken to be the sphere's TransformGroup; only
             // its translation is replaced.
             TransformGroup tg = (TransformGroup)captured.getChild(0);
             tg.getTransform(t3d);
             t3d.setTranslation(new Vector3d(v));
             tg.setTransform(t3d);
        }
    }

    public void mouseEntered(MouseEvent e){}

    public void mouseExited(MouseEvent e){}

    public void mouseMoved(MouseEvent me){}

    /** Called when the mouse is pressed.
        If moving a point, records the canvas location where moved from. */
    public void mousePressed(MouseEvent me){
        // Starts a drag: picks the template sphere under the cursor, highlights it, and records
        // its depth and a transform for mapping later drag positions.
        if((me.getModifiers() == InputEvent.BUTTON3_MASK) && displayCheckbox.getState() 
                            && movePointRadioButton.isSelected()){
            PickResult result = null;
            templatePickCanvas.setShapeLocation(me);
            result = templatePickCanvas.pickClosest();
            if (result != null && result.numIntersections() > 0) {
                captured =
                    (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
                // Cast as in mouseDragged: the sphere's first child is its TransformGroup.
                TransformGroup tg = (TransformGroup)captured.getChild(0);
                // Record the index of point being moved
                index = t3d.getIndex(captured);
                // Check that it found a valid index of a point
                if(index == -1)  return;
                // Mark the point as captured
                t3d.setCaptured(index, true);

                // t1 is the sphere's own transform, whose translation is its position.
                Transform3D t1 = new Transform3D();
                tg.getTransform(t1);

                // tr3d maps the picked node's local coordinates to the virtual world.
                Transform3D tr3d = result.getLocalToVworld();
                
                // Build the transform from the point's local coordinates to
                // image plate coordinates, then invert it for dragging
                Vector3d tran = new Vector3d();
                t1.get(tran);
                Point3d v = new Point3d(tran);
                Transform3D t2 = new Transform3D();

                // Inverting the image-plate-to-world transform gives world-to-image-plate.
                canv.getImagePlateToVworld(t2);
                t1.invert();
                t2.invert();

                // Combines world-to-plate, local-to-world and the inverse of the sphere's own
                // transform into one transform to image-plate coordinates.
                modelToView.mul(t2, tr3d);
                modelToView.mul(new Transform3D(modelToView), t1);

                // The sphere's position mapped into image-plate coordinates; its z becomes the
                // drag depth.
                modelToView.transform(v);

                prevZ = v.z;

                // Inverted once here so every drag event maps image-plate points back without
                // recomputing.
                modelToView.invert();

            }
            else captured = null;
        }
    }

    /** Called when the mouse is released.
        If moving a point, sets the point to the position where released. */
    public void mouseReleased(MouseEvent me){
        // Applies only to a drag that grabbed a sphere; other right-button releases just clear
        // captured below.
        if((me.getModifiers() == InputEvent.BUTTON3_MASK) && 
                  captured != null && displayCheckbox.getState() && 
                  movePointRadioButton.isSelected()){
            // The sphere is unhighlighted before its final position is set.
            if(index >= 0 && index < t3d.getCount())  t3d.setCaptured(index, false);
            // The release point is picked against the mesh, so the sphere snaps to the surface
            // under the cursor rather than staying at its dragged depth.
            pc2.setShapeLocation(me);
            PickResult result = pc2.pickClosest();
            Point3d hitPoint = null;
            if(result != null &&  result.numIntersections() > 0){
                try{
                    // Determine the closest intersection to the eye, and set the 
                    // Hit Point to it
                    PickIntersection closest = result.getIntersection(0);
                    double minDist = closest.getDistance();
                    for(int i=1; i<result.numIntersections(); i++){
                        PickIntersection pick = result.getIntersection(i);
                        double dist = pick.getDistance();
                        if(dist < minDist){
                                minDist = dist;
                                closest = pick;
                        }
                    }
                    // As in Add Point, the nearest intersection to the eye is used.
                    hitPoint = closest.getPointCoordinates();
                    Transform3D tran3d = new Transform3D();
                    TransformGroup tg = (TransformGroup)captured.getChild(0);
                    tg.getTransform(tran3d);
                    tran3d.setTranslation(new Vector3d(hitPoint));

                    tg.setTransform(tran3d);
                    // Stores the surface point in the template and marks the point active.
                    t3d.setPoint(index, hitPoint);
                    t3d.setActive(index, true);
                } // end of try
                catch(Exception e){
                    System.out.println("Caught GUI Error: " + e);
                }
                // Moves the name as well if moving a point with names displayed.
                if(displayNamesCheckbox.getState() && tnbg != null && hitPoint != null &&
                        index >= 0 && index < t3d.getCount()){
                    // Labels are indexed like points, so the label for this index is moved to the
                    // same position.
                    BranchGroup nbg = (BranchGroup)tnbg.getChild(index);
                    TransformGroup ntg = (TransformGroup)nbg.getChild(0);
                    Transform3D tran3d = new Transform3D();
                    tran3d.setTranslation(new Vector3d(hitPoint));
                    ntg.setTransform(tran3d);
                }
                // Edges are fully recomputed after a move so paths follow the new position.
                if(displayEdgesCheckbox.getState())  // Redraw edges on released
                    displayEdgesCheckboxItemStateChanged(null);
            }
            else{  // mouse released outside of object to deactivate
                // A release off the mesh leaves the sphere where it was dragged and marks the
                // point inactive.
                t3d.setActive(index, false);
            }
        }
        // Cleared on every release, so a later drag without a new press moves nothing.
        captured = null;
    }

   private void settingsActionPerformed(ActionEvent evt){
        Color3f col3 = new Color3f();
        bgNode.getColor(col3);  // obtain the current color in the Color3f object
        // creates a new SettingsDialog with the current color as initial selected color
        SettingsDialog settings = new SettingsDialog(this, col3.get(), transp);
        settings.setVisible(true);
		
        // Cancel leaves both the background colour and transparency unchanged.
        if (settings.hitOK()) {  // only need to check values if OK button pressed
            Color newColor = settings.getBackgroundColor(); // get the selected color
            bgNode.setColor(new Color3f(newColor));  // changes the color of the 3D background to selected one
            transp = settings.getTransparency();   // save current transparency setting
        }
    }                                        

    /**
     * Opens a non-modal control dialog for capturing the canvas, sized from the canvas's current
     * width and height.
     */
    private void captureScreenshotActionPerformed(ActionEvent evt){ 
        ScreenShot screenShot = new ScreenShot(canv, universe, 1f);
        // hands method the size of the 3D canvas, and gets back the control panel to adjust
        // capturing sequence
        JPanel control = screenShot.getControlPanel(canv.getWidth(), canv.getHeight());
        // Creates a dialog window (non modal) to display the control panel in
        JDialog screenDialog = new JDialog(this, "Screenshot Control", false);
        // adds the control panel to the dialog window
        screenDialog.add(control, BorderLayout.CENTER);
        // Sets the dialog window bounds and shows it
        screenDialog.setBounds(350, 500, 250, 120);
        screenDialog.setVisible(true);
    } 

    // Displays the N value in the status bar
   private void displayNMenuItemActionPerformed(ActionEvent evt){
       // Shows the mesh's N field, the count that the average and PCA handlers reset or update.
       setStatus("N = " + objGeom.N);
   }

    /**
     * Rotates the preview group by angles in degrees about x, then y, then z; requires
     * initForPreview to have created objPreviewTGroup.
     */
    @Override
    public void rotateXYZ(double x, double y, double z) {
        // Math.toRadians converts the degrees, so 90 becomes about 1.5708.
        x = Math.toRadians(x);
        y = Math.toRadians(y);
        z = Math.toRadians(z);
        Transform3D t3dRotate = new Transform3D();
        Transform3D t3dCurrent = new Transform3D();
        objPreviewTGroup.getTransform(t3dCurrent);
        // rot is built as Rx times Ry times Rz, each factor reusing temp.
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
        t3dRotate.setRotation(rot);

        // apply the new rotation on top of the current one
        t3dRotate.mul(t3dCurrent);
        // Multiplying the new rotation onto the current transform accumulates, so calling twice
        // with x = 45 gives 90 degrees about x.
        objPreviewTGroup.setTransform(t3dRotate);
    }

    /**
     * Builds the preview chain objScale, preview branch, rotatable group, translate branch, scene
     * group; the translate branch is created first if missing.
     */
    public void initForPreview() {
        if (objTranslateBGroup == null) {
            addPreviewTranslate();
        }
        // The preview branch needs ALLOW_DETACH only for removal; the rotation group allows
        // transform reads and writes for rotateXYZ.
        objPreviewBGroup = new BranchGroup();
        objPreviewBGroup.setCapability(BranchGroup.ALLOW_DETACH);
        Transform3D rot3d = new Transform3D();
        rot3d.setIdentity();
        objPreviewTGroup = new TransformGroup(rot3d);
        objPreviewTGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        objPreviewTGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        objPreviewBGroup.addChild(objPreviewTGroup);
        // A node may have only one parent, so objScale's children, including the translate branch
        // added by addPreviewTranslate, are removed before that branch is reparented.
        objScale.removeAllChildren();
        objPreviewTGroup.addChild(objTranslateBGroup);
        // Everything under objScale now goes through the preview rotation.
        objScale.addChild(objPreviewBGroup);
    }

    /**
     * Undoes the preview chain and puts the scene group directly back under objScale; it needs
     * addPreviewTranslate to have run, since objTranslateTGroup is dereferenced.
     */
    @Override
    public void removePreview() {
        objScale.removeAllChildren();
        // The scene group has to be detached from the translate group before objScale can take it
        // as a child again.
        objTranslateTGroup.removeAllChildren();
        objTranslateBGroup = null;
        objTranslateTGroup = null;
        objPreviewBGroup = null;
        objPreviewTGroup = null;
        // Branches added directly to objScale before the preview, such as spheres from the
        // rigid-body handlers, are not restored.
        objScale.addChild(s.getSceneGroup());
    }

    /**
     * Wraps the scene group in a fixed translation and makes that the only child of objScale.
     */
    public void addPreviewTranslate() {
        objTranslateBGroup = new BranchGroup();
        objTranslateBGroup.setCapability(BranchGroup.ALLOW_DETACH);
        Transform3D translate = new Transform3D();
        // Offset of 0 in x, 20 in y and 90 in z, in model units, so objScale's scaling shrinks it
        // along with the mesh.
        Vector3f vec = new Vector3f(0.0f, 20.0f,90.0f);
        translate.set(vec);
        objTranslateTGroup = new TransformGroup(translate);
        objTranslateBGroup.addChild(objTranslateTGroup);
        // Children capabilities let removePreview take the scene group back out; no transform
        // write is enabled because this offset never changes.
        objTranslateTGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        objTranslateTGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        objTranslateTGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        objTranslateTGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        // Clears objScale so the scene group can be reparented under the translate group.
        objScale.removeAllChildren();
        objTranslateTGroup.addChild(s.getSceneGroup());
        objScale.addChild(objTranslateBGroup);
    }

    /**
     * Sets the rotation back to identity; does nothing when no preview is active.
     */
    public void resetPreviewRotate() {
        if (objPreviewTGroup != null) {
            objPreviewTGroup.setTransform(new Transform3D());
        }
    }

    /**
     * Returns the view to the home transform recorded in the constructor.
     */
    @Override
    public void resetView() {
        this.orbit.goHome();
    }

    /**
     * Disables and re-enables orbit rotation, letting the preview window stop mouse rotation while
     * it drives the view.
     */
    @Override
    public void removeOrbitRotate() {
         this.orbit.setRotateEnable(false);
    }

    @Override
    public void addOrbitRotate() {
        this.orbit.setRotateEnable(true);        
    }

    /**
     * Crops the mesh with a four-corner polygon from the two rectangle corners; coordinates are
     * cast to int, so (10.7, 5.2) and (40.9, 30.1) give corners (10,5), (10,30), (40,30), (40,5).
     */
    @Override
    public void cropMeshToRect(Point2D.Float rectStart, Point2D.Float rectEnd) {
        // The same crop as DalvoZo2's: the rectangle's corners, in order, as the mask.
        objGeom.trimToMask(new Polygon(new int[] {(int)rectStart.x, (int)rectStart.x, (int)rectEnd.x, (int)rectEnd.x},
                new int[] {(int)rectStart.y, (int)rectEnd.y, (int)rectEnd.y, (int)rectStart.y}, 4));
        // Redisplay rebuilds the shape from the trimmed mesh and refits the scale to what remains.
        redisplay();
    }

}
