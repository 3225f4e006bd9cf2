package DalvoZo;
import DalvoZo.batch.DefaultObjectGeometryFactory;
import DalvoZo.batch.ObjectGeometryFactory;
import DalvoZo.ui.ExitListener;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.vecmath.Vector3d;

/**
 * Main application window. It builds every menu, toolbar and status bar in initComponents and
 * forwards each menu or button event to a handler method on this frame. The frame also receives
 * mouse and mouse-motion events itself.
 */
public class DalvoZo2 extends JFrame
        implements MouseListener, MouseMotionListener, IDalvoZo {
    /**
     * DalvoZo main View
     *
     */
	private InnerView view1;
    /**
     * The TransformGroup for the first ViewingPlatform
     */
    private TransformGroup viewingPlatform1TGroup;

    /**
     * The view platform's own TransformGroup, refreshed from the viewing platform each time the
     * platform is moved. viewingPlatform1TGroup holds its parent.
     */
    private TransformGroup viewingPlatform1TGroup2;

    /**
     * Factory in use until the user picks another from the Factories menu.
     */
    private ObjectGeometryFactory objFactory = new DefaultObjectGeometryFactory();
    private Object buildShapePCAMenuItem;
    private Object batchShapeAnalyseMenuItem;
    private Object batchShapeReconstructMenuItem;
    /**
     * Maps a factory's fully qualified class name to the instance used when that factory is chosen
     * in the Factories menu. Keys must match the menu items' action commands.
     */
    HashMap<String,ObjectGeometryFactory> factories = new HashMap<String,ObjectGeometryFactory>();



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
        toolbarPanel = (Container) new Container();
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

    // Instance variables
    private JCheckBoxMenuItem sidePanelCheckboxMenuItem;
    private JCheckBoxMenuItem iterateAverageCheckboxMenuItem;
    private JCheckBoxMenuItem warpSplitCheckboxMenuItem;

    private JMenuItem batchWarp3DMenuItem;
    private JMenuItem autoWarp3DMenuItem;
    private javax.swing.JMenuItem smoothMenuItem;
    private JMenuItem buildCAMMenuItem;

    private javax.swing.JMenuItem warp3DTPSTemplateMenuItem;

    private javax.swing.JMenuItem removePolygonsMenuItem;
    private javax.swing.JMenuItem volumeSMethodMenuItem;
    private javax.swing.JMenuItem batchVolumeMenuItem;
    private javax.swing.JMenuItem batchVolumeSMenuItem;
    private javax.swing.JMenuItem saveAreaMenuItem;
    private javax.swing.JMenuItem loadAreaMenuItem;

    private javax.swing.JCheckBoxMenuItem normaliseCheckboxMenuItem;
    private javax.swing.JMenuItem viewSetupMenuItem;
    private javax.swing.JCheckBoxMenuItem tsbAutoRemapCheckbox;
    private javax.swing.JCheckBoxMenuItem displayAnglesCheckbox;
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
    private javax.swing.JRadioButtonMenuItem addPointRadioButton;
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

}
