package DalvoZo;

import DalvoZo.capture.JMFInitializer;
import DalvoZo.ui.EditTemplateToolBar;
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
 * Main window. The toolbars built here reuse the listeners, icons and tooltips of the menu items,
 * so the menu bar and the toolbars drive the same handlers.
 */
public class DalvoZo2 extends JFrame implements MouseListener,
        MouseMotionListener, IDalvoZo {
  
    //Display menu items
    private JCheckBoxMenuItem displayAnglesCheckbox;    
    private JCheckBoxMenuItem displayEdgesCheckbox;
    private JCheckBoxMenuItem displayAxisCheckbox;
    private JCheckBoxMenuItem displayNamesCheckbox;
    private JCheckBoxMenuItem displayTransparentCheckbox;
     
    //Edit template menu items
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
    
    private JMenuItem saveTemplateMenuItem;
    private JMenuItem deleteAllMenuItem;
    private JMenuItem loadTemplateMenuItem;
    private JMenuItem undoTemplateMenuItem;
    private JMenuItem batchMeasureMenuItem;
    private JMenuItem moveToFaceMenuItem;
    private JMenuItem copyTemplateMenuItem;
    private JMenuItem measureFaceMenuItem;
    private JMenuItem measureFaceToFileMenuItem;
    private JMenuItem setSphereSizeMenuItem;
    private JMenuItem createFrom2DMenuItem;
    private JMenuItem batchCreateFrom2DMenuItem;
    

    //Toolbars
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

   
    
}
