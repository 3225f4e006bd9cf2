package DalvoZo;
import DalvoZo.ui.EditTemplateToolBar;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Main window. Every toolbar button reuses the handler, icon and tooltip of a menu item, so a menu
 * item's behaviour and its toolbar button can't drift apart. The menu items must be built before
 * any createXToolBar method runs.
 */
public class DalvoZo_2 extends JFrame
        implements MouseListener, MouseMotionListener, IDalvoZo {

    private JCheckBoxMenuItem displayAnglesCheckbox;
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
    private JMenuItem openMenuItem;
    private JMenuItem saveAverageMenuItem;
    private JMenuItem importTSBMenuItem;
    private JMenuItem averageListMenuItem;
    private JMenuItem saveTemplateMenuItem;
    private JMenuItem deleteAllMenuItem;
    private JMenuItem loadTemplateMenuItem;
    private JMenuItem batchMeasureMenuItem;
    private JMenuItem moveToFaceMenuItem;
    private JMenuItem measureFaceMenuItem;
    private JMenuItem measureFaceToFileMenuItem;
    private JMenuItem orientate3PointMenuItem;
    private JMenuItem setSphereSizeMenuItem;
    private JMenuItem createFrom2DMenuItem;
    private JMenuItem saveMenuItem;
    private JMenuItem launchDelineatorMenuItem;
    private JMenuItem addToAverageMenuItem;
    private JMenuItem launchPreviewMenuItem;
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
     * Builds the horizontal main toolbar. Each button takes the first action listener of its menu
     * item, so that item must already have at least one listener, or indexing [0] throws
     * ArrayIndexOutOfBoundsException. If an item has more than one listener, only the first is
     * wired to the button.
     */
    private void createMainToolBar() {
        mainToolBar = new JToolBar("Main", JToolBar.HORIZONTAL);
        mainToolBar.setFloatable(true);

        JButton openButton = new JButton();
        // Shares the menu item's listener object instead of copying its logic, so changing the
        // handler changes both controls.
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
        // Text is shown beside the icon so the button is readable even when the menu item has no
        // icon.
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
        // The sync runs one way only. Clicking the button updates the checkbox, but this listener
        // never updates the button from the checkbox. setSelected on the checkbox fires its item
        // listeners, not its action listeners, so display logic tied to the checkbox must listen
        // for item events to react here.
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
     * Builds the template toolbar: load, save and delete-all. Like the main toolbar, it relies on
     * each menu item already having a listener at index 0.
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

        JButton deletAllButton = new JButton();
        deletAllButton.addActionListener(deleteAllMenuItem.getActionListeners()[0]);
        deletAllButton.setIcon(deleteAllMenuItem.getIcon());
        deletAllButton.setToolTipText(deleteAllMenuItem.getToolTipText());
        // Shares the delete-all menu item's handler, so any confirmation it shows also applies
        // when this button is clicked.
        templateToolBar.add(deletAllButton);

    }

    /**
     * Builds the display toolbar. Each toggle here drives the matching menu check box through an
     * item listener, the same way as the template toggle on the main toolbar.
     */
    private void createDisplayToolBar() {
        displayToolBar = new JToolBar("Template Display");

        // The toolbar starts hidden and only appears once something else makes it visible.
        displayToolBar.setVisible(false);

        // The HTML label gives a smaller bold font than the default toolbar font. The toggle texts
        // below use the same markup.
        JLabel displayLabel = new JLabel("<html><font size='2'><b>Display: </b></font></html>");
        displayToolBar.add(displayLabel);

        JButton displayReset = new JButton();
        displayReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                resetView();
            }
        });
        // The class loader resolves the path from the classpath root, not from this class's
        // package. If the icon is absent, getResource returns null and creating the ImageIcon
        // fails.
        displayReset.setIcon(new ImageIcon(getClass().getClassLoader().getResource("icons/Home16.gif")));
        displayReset.setToolTipText("Reset View Position.");
        // Zero margin keeps this icon-only button as compact as the toggles beside it.
        displayReset.setMargin(new Insets(0, 0, 0, 0));
        displayToolBar.add(displayReset);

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
     * Builds the vertical edit toolbar. Each mode toggle selects its menu radio button, so the
     * menu stays the single record of the current edit mode. editTemplateToolBar.select is then
     * called so only the chosen toggle stays pressed.
     */
    private void createEditTemplateToolBar() {
        editTemplateToolBar = new EditTemplateToolBar("Edit 3D Template", JToolBar.VERTICAL);

        // each toggle button is created from its menu radio button
        selectPointButton = editTemplateToolBar.createAndAddToggleButton(selectPointRadioButton);
        selectPointButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectPointRadioButton.setSelected(true);
                editTemplateToolBar.select(selectPointButton);
                // Clearing the selection stops points picked in the previous mode from carrying
                // over into this one.
                clearPointSelections();
            }
        });

        movePointButton = editTemplateToolBar.createAndAddToggleButton(movePointRadioButton);
        // Move is the toggle shown pressed when the window opens.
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
                // Turns edge display on so a newly added edge is visible. This fires the edges
                // toggle's item listener, which also checks the menu box.
                displayEdgesButton.setSelected(true);
                clearPointSelections();
            }
        });

        addAngleButton = editTemplateToolBar.createAndAddToggleButton(addAngleRadioButton);
        addAngleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addAngleRadioButton.setSelected(true);
                editTemplateToolBar.select(addAngleButton);
                // Turns angle display on so a newly added angle is visible, with the menu box
                // following through the toggle's item listener.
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

        // Unlike the other modes, pairing does not clear point selections when it is chosen.
        pairPointsButton = editTemplateToolBar.createAndAddToggleButton(pairPointsRadioButton);
        pairPointsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pairPointsRadioButton.setSelected(true);
                editTemplateToolBar.select(pairPointsButton);
            }
        });

        pairAllPointsButton = editTemplateToolBar.createAndAddToggleButton(pairAllPointsRadioButton);
        // This handler does not call editTemplateToolBar.select itself. It passes the same event
        // to the menu radio button's handler instead.
        pairAllPointsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pairAllPointsRadioButton.setSelected(true);
                pairAllPointsRadioButtonActionPerformed(evt);
            }
        });

        editTemplateToolBar.addSeparator();

        editTemplateToolBar.createAndAddButton(moveToFaceMenuItem);
        editTemplateToolBar.createAndAddButton(setSphereSizeMenuItem);

        editTemplateToolBar.addSeparator();

        editTemplateToolBar.createAndAddButton(measureFaceMenuItem);
        editTemplateToolBar.createAndAddButton(measureFaceToFileMenuItem);

        // createAndAddButton returns the button, so its text can be set after creation. The short
        // label keeps the vertical toolbar narrow.
        JButton batchMeasureButton = editTemplateToolBar.createAndAddButton(batchMeasureMenuItem);
        batchMeasureButton.setText("BM");
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws InterruptedException {
        // Chooses startup from the number of arguments: none opens an empty frame, one gives a
        // background image, two gives an OBJ template as the second argument. With three or more
        // arguments no frame is created and the program does nothing.
        if (args.length == 0) {

            DalvoZo_2 testAppFrame2 = new DalvoZo_2(null);
            testAppFrame2.setVisible(true);

        } else if (args.length == 1) { // single argument - background image filename expected
            // The image is loaded through ImageIcon and then converted to a BufferedImage before
            // the frame is built.
            ImageIcon ii = new ImageIcon(args[0]);
            BufferedImage testImg = ObjectGeometry.ImageToBufferedImage(ii.getImage(), ii.getImageObserver());

            DalvoZo_2 testAppFrame2 = new DalvoZo_2(testImg);
            testAppFrame2.setVisible(true);

        } else if (args.length == 2) { // two arguments - the second one is the OBJ template to open
            DalvoZo_2 mA = new DalvoZo_2(null);
            // The frame is shown before the template is opened, so openOBJ runs on a window that
            // is already visible. The first argument is not used in this branch.
            mA.setVisible(true);
            mA.openOBJ(args[1]);
        }
    }

    
}
