package DalvoZo;
import DalvoZo.ui.EditTemplateToolBar;
import DalvoZo.ui.ExitListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Main application frame: builds the file, edit, statistics, template,
 * symmetry and help menus, wires their actions, and assembles the toolbars
 * and status area.
 */
public class DalvoZo_2 extends javax.swing.JFrame implements MouseListener, MouseMotionListener, IDalvoZo
{
    private JCheckBoxMenuItem tsbAutoRemapCheckbox;
    private JCheckBoxMenuItem displayAnglesCheckbox;
    private JCheckBoxMenuItem invertMaskCheckboxMenuItem;
    private JCheckBoxMenuItem displayCheckbox;
    private JCheckBoxMenuItem displayEdgesCheckbox;
    private JCheckBoxMenuItem displayAxisCheckbox;
    private JCheckBoxMenuItem displayNamesCheckbox;
    private JCheckBoxMenuItem displayTransparentCheckbox;
    /**
     * Editing-mode items. initComponents puts them all in one ButtonGroup, so only one is checked
     * at a time.
     */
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
    private JToolBar templateToolBar;
    private JToolBar displayToolBar;
    private EditTemplateToolBar editTemplateToolBar;
    /**
     * Toolbar buttons that the mode menu items pass to editTemplateToolBar.select. They are read
     * when an item is clicked.
     */
    private JToggleButton selectPointButton;
    private JToggleButton addPointButton;
    private JToggleButton addAngleButton;
    private JToggleButton addEdgeButton;
    private JToggleButton movePointButton;
    private JToggleButton deletePointButton;
    private JToggleButton addPointSameXButton;
    private JToggleButton addPointSameYButton;
    private JLabel status;

    /**
     * Builds the whole window. All items are created first, the editing-mode radio items are
     * grouped, and the status strip is laid out. Each menu is then filled, and the order of its
     * add calls is its on-screen order. The toolbars are built and placed last, and the frame is
     * packed.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        // Popup menus are made heavyweight so they draw on top of any heavyweight component in the
        // frame instead of behind it. This is a default read when each popup is made, so it has to
        // run before any of the menus below are built.
        javax.swing.JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        //Sets Heavy Weight Tooltips.
        javax.swing.ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        // Every component is created here before any is configured, so the group, listeners and
        // layout code below never meet an unset item.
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

        // The ButtonGroup keeps the editing modes exclusive, so choosing one item unchecks the
        // rest. ButtonGroup.add ignores null without error, so every mode item must already be
        // created above this point, or it would quietly be left out of the group and could stay
        // checked beside another.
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

        // Closing the window is routed through ExitListener.
        addWindowListener(new ExitListener());

        panel1.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT));
        // Size changes of panel1, such as those caused by resizing the frame, are passed to
        // panelResized.
        panel1.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentResized(java.awt.event.ComponentEvent evt)
            {
                panelResized(evt);
            }
        });
        // JFrame.add goes to the content pane, whose default layout is BorderLayout, so panel1
        // takes whatever space the toolbars and status strip leave.
        this.add(panel1, BorderLayout.CENTER);

        statusPanel = new javax.swing.JPanel();
        statusPanel.setLayout(new BorderLayout());
        // setSize is overwritten once the layout runs; the preferred size is what counts. In
        // BorderLayout.SOUTH only the preferred height of 40 is kept, and the width stretches to
        // the frame.
        statusPanel.setSize(600, 40);
        statusPanel.setPreferredSize(new Dimension(600, 40));
        status = new javax.swing.JLabel();
        // A JLabel is not opaque by default, so without this the white background would not be
        // painted.
        status.setOpaque(true);
        status.setBackground(Color.WHITE);
        status.setHorizontalAlignment(SwingConstants.CENTER);
        status.setSize(300, 30);
        // In the CENTER of statusPanel the label fills whatever space is left, so its 300 by 30
        // preferred size only feeds the pack calculation.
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
        // getResource returns null when the icon is not on the class path under icons/, and the
        // ImageIcon URL constructor then throws a NullPointerException, which stops the frame from
        // being built. Every icon path in this method carries the same rule.
        openMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/Open16.gif")));
        // getMenuShortcutKeyMask gives Ctrl on most platforms and Command on macOS, so this is
        // Ctrl+O or Cmd+O. The false argument makes the stroke act on key press rather than
        // release.
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        openMenuItem.setToolTipText("Open an existing .OBJ or .AVG");
        fileMenu.add(openMenuItem);

        //Add the open history items to the file menu.
        fileMenu.add(openLast1MenuItem);
        fileMenu.add(openLast2MenuItem);
        fileMenu.add(openLast3MenuItem);

        // The three history entries start hidden. Each listener reads the item's text at click
        // time and passes it to openHistoryMenuItemActionPerformed, so the items can be relabelled
        // and shown later without registering new listeners.
        openLast1MenuItem.setVisible(false);
        openLast1MenuItem.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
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
        tsbAutoRemapCheckbox.setText("TSB Auto remap texture");
        // This checkbox has no listener. Ticking it changes only its selected state, which has to
        // be read from the field by whatever needs it.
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
        blackAndWhiteRotateMenuItem.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // The B&W item runs the combined rotateLeftAndSwapTextureMenuItemActionPerformed
                // handler, not a handler named after the item.
                rotateLeftAndSwapTextureMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(blackAndWhiteRotateMenuItem);

        editMenu.addSeparator();

        //Invert Mask.
        invertMaskCheckboxMenuItem.setText("Invert Mask");
        // Like the TSB auto-remap option, Invert Mask has no listener and only holds a selected
        // state.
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

        // The action command is set to the same words as the label. With no command set, Swing
        // falls back to the label text, so this only matters if the label is changed later.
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
        displayCheckbox.addItemListener(new java.awt.event.ItemListener()
        {

            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                // The item listener also fires when the selection is changed from code, while the
                // action listener further down fires only when the item is activated by the user
                // or its accelerator, so state-sync work and user-action work belong in different
                // handlers.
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
        // Accelerators 1 to 6 are bare typed characters with no modifier key, so pressing the
        // digit alone toggles these display checkboxes. They, and the menu-mask letters O, I, S,
        // A, D and P used above, must stay distinct across the frame.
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

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // The toolbar button is read from its field when the item is clicked, not when the
                // listener is made, so the field only has to be set by the time a user picks the
                // item. The call keeps the edit toolbar's mode in step with the menu choice.
                editTemplateToolBar.select(selectPointButton);
            }
        });

        templateMenu.add(selectPointRadioButton);

        movePointRadioButton.setText("Move Point");
        movePointRadioButton.setToolTipText("Move Point.");
        // Move Point is the mode shown checked at start. setSelected fires no action event, so
        // editTemplateToolBar.select is not called for this initial state.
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
        addEdgeRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                addEdgeCheckboxActionPerformed(evt);
            }
        });
        addEdgeRadioButton.setToolTipText("Add an Edge between two selected Points.");
        addEdgeRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/AddEdge16.png")));
        // This is a second action listener on the same item, so both
        // addEdgeCheckboxActionPerformed and the toolbar select run on every click. Swing does not
        // promise the order in which they run, so neither should depend on the other having run
        // first.
        addEdgeRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                editTemplateToolBar.select(addEdgeButton);
            }
        });

        templateMenu.add(addEdgeRadioButton);

        addAngleRadioButton.setText("Add Angle");
        addAngleRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                addAngleCheckboxActionPerformed(evt);
            }
        });
        addAngleRadioButton.setToolTipText("Add an Angle between three selected Points.");
        addAngleRadioButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource("icons/AddAngle16.png")));
        // As with Add Edge, two action listeners run on each click,
        // addAngleCheckboxActionPerformed and the toolbar select, in no promised order.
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
        // Unlike the other mode items in displayGroup, this one does not call
        // editTemplateToolBar.select itself; it goes straight to
        // pairAllPointsRadioButtonActionPerformed.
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

        // toolbarPanel is a plain AWT Container rather than a JPanel, so it paints nothing of its
        // own behind the toolbars.
        toolbarPanel = new java.awt.Container();
        toolbarPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));


        // All four toolbars must be built before the add calls below. Container.add throws a
        // NullPointerException for a null component, so moving these calls after the adds would
        // break construction.
        createMainToolBar();
        createTemplateToolBar();
        createDisplayToolBar();
        createEditTemplateToolBar();


        //Add the toolbars to the container.
        toolbarPanel.add(mainToolBar);
        toolbarPanel.add(templateToolBar);
        // The toolbar strip is held at 35 pixels high in PAGE_START whatever the frame width.
        // FlowLayout starts a second row when the window is too narrow for both toolbars, and that
        // row falls outside the 35 pixels.
        toolbarPanel.setPreferredSize(new Dimension(600, 35));
        this.add(toolbarPanel, BorderLayout.PAGE_START);
        // The edit-template toolbar stands alone at the frame's LINE_START, to the left of panel1,
        // not in the top strip.
        this.add(editTemplateToolBar, BorderLayout.LINE_START);
        // The display toolbar sits at the left of the status strip, beside the status label, and
        // shares the strip's 40-pixel height.
        statusPanel.add(displayToolBar, BorderLayout.LINE_START);

        // pack sizes the frame from the preferred sizes set above. The top and bottom strips each
        // ask for 600 pixels of width, so the frame opens at least that wide, with 35 plus 40
        // pixels of height going to those two strips.
        pack();
    }
}
