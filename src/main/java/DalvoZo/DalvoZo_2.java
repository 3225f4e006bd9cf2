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

/**
 * Main window that draws the scene on a Java 3D canvas and handles that canvas's mouse and drag
 * events itself.
 */
public class DalvoZo_2 extends JFrame implements MouseListener, MouseMotionListener, IDalvoZo {

	private static final long serialVersionUID = -4106241373496760106L;
	private final static String HELP = "www.morph-help.example/DalvoZo/help/index.htm";
	private final static String TITLE = "Morph Analyser";
	private final static String VERSION = "1.7";
	private SimpleUniverse universe;
	private javax.media.j3d.BranchGroup root;
	private SceneBase s;
	private javax.media.j3d.BranchGroup captured;
	private com.sun.j3d.utils.picking.PickCanvas templatePickCanvas;
	private com.sun.j3d.utils.picking.PickCanvas pc2;
	private javax.media.j3d.Canvas3D canv;
	Background bgNode;
	boolean bgImage;
	private float transp = 0.2f;
	private float sphereSize = 1.0f;
	private double prevZ = 0;
	private javax.media.j3d.Transform3D modelToView = new javax.media.j3d.Transform3D();
	private int index;
	private int start = -1;
	private int end = -1;
	private int middle = -1;
	Delineator del;
	FloatImage average;
	ObjectGeometry objGeom;
	Point3f centre;
	Template3D t3d = null;
	ViewingPlatform viewingPlatform;
	BranchGroup tbg = null;
	BranchGroup tnbg = null;
	BranchGroup objRoot = null;
	private BranchGroup objPreviewBGroup = null;
	private BranchGroup objTranslateBGroup = null;
	BranchGroup shapeRoot = null;
	private BranchGroup axisRoot = null;
	BranchGroup paths = null;
	BranchGroup angles = null;
	Shape3D shape = null;
	OrbitBehavior orbit = null;
	TransformGroup objScale;
	private TransformGroup objTranslateTGroup;
	private TransformGroup objPreviewTGroup;
	Transform3D tran3d = new Transform3D();
	String currentDirectory = null;
	ColourScale individualKey;
	ColourScale averageKey;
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
	private ButtonGroup displayGroup;
	private JPanel panel1;
	private JPanel statusPanel;
	private JLabel status;

	/** Creates new form DalvoZo_2 */
	public DalvoZo_2(java.awt.image.BufferedImage background) {
		// Gives a window title of "Morph Analyser 1.7".
		super(TITLE + " " + VERSION);
		WindowUtilities.setOfficeLookAndFeel();
		// Must run before the canvas is added to panel1, because this constructor never assigns
		// panel1 itself.
		initComponents();
		del = new Delineator(null, null, null);
		del.setDalvoZo(this);

		t3d = new Template3D();
		GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
		canv = new Canvas3D(config);
		// Sets the canvas's size before pack() runs, so the window is sized around a 600x600
		// drawing area.
		canv.setSize(600, 600);
		canv.addMouseListener(this);
		canv.addMouseMotionListener(this);

		panel1.add(canv);
		//3d stuff

		universe = new SimpleUniverse(canv);
		viewingPlatform = universe.getViewingPlatform();
		// Moves the eye back along +Z so that the region from -1 to 1 in X and Y fills the view.
		// The home transform recorded below depends on this having run first.
		viewingPlatform.setNominalViewingTransform();

		//Orbit controls
		orbit = new OrbitBehavior(canv, OrbitBehavior.REVERSE_ALL);
		// The orbit behaviour is scheduled only while the view platform is inside this sphere. If
		// the view moves more than 1000 units from the origin, mouse orbiting stops responding.
		BoundingSphere bounds = new BoundingSphere(new javax.vecmath.Point3d(0.0, 0.0, 0.0), 1000.0);

		orbit.setSchedulingBounds(bounds);
		viewingPlatform.setViewPlatformBehavior(orbit);

		//allow panning, at a tenth of the default speed
		orbit.setTranslateEnable(true);

		// Scales whatever factors are current, so calling this a second time would slow panning by
		// another factor of ten.
		orbit.setTransFactors(orbit.getTransXFactor() * 0.1, orbit.getTransYFactor() * 0.1);

		//record home view
		Transform3D home = new Transform3D();
		// Must come after setNominalViewingTransform. If it ran earlier, the home view would be
		// the identity transform rather than the nominal view.
		viewingPlatform.getViewPlatformTransform().getTransform(home);
		orbit.setHomeTransform(home);

		//add scene to scene graph

		s = new SceneBase();
		objRoot = new BranchGroup();
		// These capabilities must be set before the graph goes live in addBranchGraph below,
		// because Java 3D rejects capability changes on live nodes. Detach and child write/extend
		// let this branch be removed or have its children replaced at run time.
		objRoot.setCapability(BranchGroup.ALLOW_DETACH);
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		s.setSceneGroup(objRoot);

		root = createSceneGraph(s, background);

		// From this point the scene graph is live, and any node in it can only be changed through
		// capabilities that were set beforehand.
		universe.addBranchGraph(root);

		// Packs only after the canvas is in the panel, so the window's layout includes the 3D
		// view.
		pack();

		System.gc();

		//create colour keys
		try {
			// If either load throws, the failed key stays null and the window still opens after
			// the warning. If the individual key loads and the average key fails, only the average
			// key is null.
			individualKey = new ColourScale(this.getClass().getClassLoader().getResource("DalvoZo/resources/key-compare-individual.txt"));
			averageKey = new ColourScale(this.getClass().getClassLoader().getResource("DalvoZo/resources/key-compare-average.txt"));
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Problem loading colour keys", "Problem loading colour keys", JOptionPane.WARNING_MESSAGE);
		}
	}

}
