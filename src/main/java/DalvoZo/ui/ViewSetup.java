/*
 * Builds a modal Swing dialog where the user picks a main viewer position and distance, plus
 * settings for two optional side panels. Each of the three areas has a five-way radio group (top,
 * left, centre, right, bottom) and a distance text field. A caller creates the dialog and calls
 * setVisible(true), which blocks because the dialog is modal. Once OK or Cancel hides it, the
 * caller checks hitOK and then reads the getters. The side-panel checkbox turns the side controls
 * on and off through itemStateChanged, and the Default button puts every selection and distance
 * back to its starting value.
 */
package DalvoZo.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * Dialog for setting up view options.
 */
public class ViewSetup extends JDialog implements ItemListener {
    
	private static final long serialVersionUID = -5583419244338591953L;
    /**
     * Starting text of all three distance fields, also restored by the Default button;
     * Double.toString(2.0) gives "2.0".
     */
    private static final double DISTANCE = 2.0;
	/**
	 * Set true only by OK and false by Cancel; closing the window any other way leaves it as it
	 * was.
	 */
	private boolean OK = false;
    private JPanel topPanel;
    private JCheckBox sideViewCheckBox;
    private JPanel centrePanel;
    private JPanel buttonPanel;
    private JButton defaultButton;
    private JButton cancelButton;
    private JButton okButton;
    private JPanel mainViewPanel;
    private JLabel mainDistanceLabel;
    private JTextField distanceTextField;
    private ButtonGroup mainButtonGroup;
    private JRadioButton mainTopRadioButton;
    private JRadioButton mainLeftRadioButton;
    private JRadioButton mainCentreRadioButton;
    private JRadioButton mainRightRadioButton;
    private JRadioButton mainBottomRadioButton;
    private JSeparator topLineSeparator;
    private JSeparator bottomLineSeparator;
    private JSeparator leftLineSeparator;
    private JSeparator rightLineSeparator;
    private JPanel side1ViewPanel;
    private JLabel side1DistanceLabel;
    private JTextField side1TextField;
    private ButtonGroup side1ButtonGroup;
    private JRadioButton side1TopRadioButton;
    private JRadioButton side1LeftRadioButton;
    private JRadioButton side1CentreRadioButton;
    private JRadioButton side1RightRadioButton;
    private JRadioButton side1BottomRadioButton;
    private JPanel side2ViewPanel;
    private JLabel side2DistanceLabel;
    private JTextField side2TextField;
    private ButtonGroup side2ButtonGroup;
    private JRadioButton side2TopRadioButton;
    private JRadioButton side2LeftRadioButton;
    private JRadioButton side2CentreRadioButton;
    private JRadioButton side2RightRadioButton;
    private JRadioButton side2BottomRadioButton;
	
	/**
	 * Main method to display this JDialog
	 */
	public static void main(String[] args) {
		// The frame is never shown; it only acts as the owner the constructor needs.
		JFrame frame = new JFrame();
		ViewSetup inst = new ViewSetup(frame);
		// Because the dialog is modal, this call blocks until OK or Cancel hides the dialog.
		inst.setVisible(true);
	}
	
	//==========================================================================
	// ViewSetup
	//==========================================================================
	/**
	 * The class constructor.
	 * 
	 * @param frame Frame object from parent window
	 */
	public ViewSetup(JFrame frame) {
		// The third argument makes the dialog modal, which is what lets callers read results right
		// after setVisible(true) returns.
		super(frame, "View Setup", true);
		initGUI();
	}
	
	private void initGUI() {
		// Any exception while building is printed and then swallowed, so the constructor can
		// return a partly built dialog.
		try {
			BorderLayout thisLayout = new BorderLayout();
			getContentPane().setLayout(thisLayout);
			{
				buttonPanel = new JPanel();
				getContentPane().add(buttonPanel, BorderLayout.SOUTH);
				buttonPanel.setPreferredSize(new java.awt.Dimension(400, 35));
				{
					defaultButton = new JButton();
					buttonPanel.add(defaultButton);
					defaultButton.setText("Default");
					defaultButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							defaultButtonActionPerformed(evt);
						}
					});
				}
				{
					okButton = new JButton();
					buttonPanel.add(okButton);
					okButton.setText("OK");
					okButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							okButtonActionPerformed(evt);
						}
					});
				}
				{
					cancelButton = new JButton();
					buttonPanel.add(cancelButton);
					cancelButton.setText("Cancel");
					cancelButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							cancelButtonActionPerformed(evt);
						}
					});
				}
			}
			{
				topPanel = new JPanel();
				getContentPane().add(topPanel, BorderLayout.NORTH);
				topPanel.setBounds(2, 1, 392, 35);
				{
					sideViewCheckBox = new JCheckBox();
					topPanel.add(sideViewCheckBox);
					sideViewCheckBox.setText("Side Panels");
					sideViewCheckBox.setPreferredSize(new java.awt.Dimension(108, 18));
					// The dialog itself listens for checkbox changes, so toggling this box calls
					// itemStateChanged.
					sideViewCheckBox.addItemListener(this);
				}
			}
			{
				centrePanel = new JPanel();
				getContentPane().add(centrePanel, BorderLayout.CENTER);
				// With a null layout every child is placed only by its setBounds call, so a
				// component added here without bounds keeps zero size and never shows.
				centrePanel.setLayout(null);
				centrePanel.setPreferredSize(new java.awt.Dimension(413, 280));
				{
					mainViewPanel = new JPanel();
					mainViewPanel.setLayout(null);
					centrePanel.add(mainViewPanel);
					// Bounds are absolute pixels inside centrePanel; the two side panels sit to
					// the right at x = 210.
					mainViewPanel.setBounds(28, 21, 175, 252);
					mainViewPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
					{
						// The five main radio buttons form a cross around the centre button, and
						// the separators below draw the connecting lines between them.
						mainTopRadioButton = new JRadioButton();
						mainViewPanel.add(mainTopRadioButton);
						mainTopRadioButton.setBounds(75, 15, 20, 28);
					}
					{
						topLineSeparator = new JSeparator();
						mainViewPanel.add(topLineSeparator);
						topLineSeparator.setBounds(80, 40, 15, 30);
						topLineSeparator.setOrientation(javax.swing.SwingConstants.VERTICAL);
					}
					{
						mainLeftRadioButton = new JRadioButton();
						mainViewPanel.add(mainLeftRadioButton);
						mainLeftRadioButton.setBounds(20, 65, 20, 28);
					}
					{
						leftLineSeparator = new JSeparator();
						mainViewPanel.add(leftLineSeparator);
						leftLineSeparator.setBounds(40, 78, 30, 10);
						leftLineSeparator.setOrientation(javax.swing.SwingConstants.HORIZONTAL);
					}
					{
						mainCentreRadioButton = new JRadioButton();
						mainViewPanel.add(mainCentreRadioButton);
						mainCentreRadioButton.setBounds(75, 65, 20, 28);
					}
					{
						rightLineSeparator = new JSeparator();
						mainViewPanel.add(rightLineSeparator);
						rightLineSeparator.setBounds(88, 78, 30, 10);
						rightLineSeparator.setOrientation(javax.swing.SwingConstants.HORIZONTAL);
					}
					{
						mainRightRadioButton = new JRadioButton();
						mainViewPanel.add(mainRightRadioButton);
						mainRightRadioButton.setBounds(120, 65, 20, 28);
					}
					{
						bottomLineSeparator = new JSeparator();
						mainViewPanel.add(bottomLineSeparator);
						bottomLineSeparator.setBounds(80, 88, 15, 30);
						bottomLineSeparator.setOrientation(javax.swing.SwingConstants.VERTICAL);
					}
					{
						mainBottomRadioButton = new JRadioButton();
						mainViewPanel.add(mainBottomRadioButton);
						mainBottomRadioButton.setBounds(75, 115, 20, 28);
					}
					{
						// Grouping lets only one of the five be selected at a time; centre is
						// preselected, which matches the fallback value 2 in getMainSelection.
						mainButtonGroup = new ButtonGroup();
						mainButtonGroup.add(mainCentreRadioButton);
						mainButtonGroup.add(mainTopRadioButton);
						mainButtonGroup.add(mainLeftRadioButton);
						mainButtonGroup.add(mainRightRadioButton);
						mainButtonGroup.add(mainBottomRadioButton);
						mainCentreRadioButton.setSelected(true);						
					}
					{
						// The field accepts any text; the value is only checked when
						// getMainDistance parses it.
						distanceTextField = new JTextField(Double.toString(DISTANCE));
						mainViewPanel.add(distanceTextField);
						distanceTextField.setBounds(77, 175, 63, 21);
					}
					{
						mainDistanceLabel = new JLabel();
						mainViewPanel.add(mainDistanceLabel);
						mainDistanceLabel.setText("Distance:");
						mainDistanceLabel.setBounds(14, 175, 56, 21);
					}
				}
				{
					side1ViewPanel = new JPanel();
					side1ViewPanel.setLayout(null);
					centrePanel.add(side1ViewPanel);
					side1ViewPanel.setBounds(210, 21, 161, 126);
					side1ViewPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
					{
						side1TopRadioButton = new JRadioButton();
						side1ViewPanel.add(side1TopRadioButton);
						side1TopRadioButton.setBounds(77, 7, 21, 21);
					}
					{
						side1LeftRadioButton = new JRadioButton();
						side1ViewPanel.add(side1LeftRadioButton);
						side1LeftRadioButton.setBounds(42, 35, 21, 28);
					}
					{
						side1CentreRadioButton = new JRadioButton();
						side1ViewPanel.add(side1CentreRadioButton);
						side1CentreRadioButton.setBounds(77, 35, 21, 28);
					}
					{
						side1RightRadioButton = new JRadioButton();
						side1ViewPanel.add(side1RightRadioButton);
						side1RightRadioButton.setBounds(112, 35, 21, 28);
					}
					{
						side1BottomRadioButton = new JRadioButton();
						side1ViewPanel.add(side1BottomRadioButton);
						side1BottomRadioButton.setBounds(77, 70, 21, 21);
					}
					{
						side1ButtonGroup = new ButtonGroup();
						side1ButtonGroup.add(side1CentreRadioButton);
						side1ButtonGroup.add(side1TopRadioButton);
						side1ButtonGroup.add(side1LeftRadioButton);
						side1ButtonGroup.add(side1RightRadioButton);
						side1ButtonGroup.add(side1BottomRadioButton);
						// Side panel 1 starts on Top, which matches the fallback 0 in
						// getSide1Selection.
						side1TopRadioButton.setSelected(true);				
					}
					{
						side1TextField = new JTextField(Double.toString(DISTANCE));
						side1ViewPanel.add(side1TextField);
						side1TextField.setBounds(77, 98, 63, 21);
					}
					{
						side1DistanceLabel = new JLabel();
						side1ViewPanel.add(side1DistanceLabel);
						side1DistanceLabel.setText("Distance:");
						side1DistanceLabel.setBounds(21, 98, 56, 21);
					}
				}
				{
					side2ViewPanel = new JPanel();
					side2ViewPanel.setLayout(null);
					centrePanel.add(side2ViewPanel);
					side2ViewPanel.setBounds(210, 147, 161, 126);
					side2ViewPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
					{
						side2TopRadioButton = new JRadioButton();
						side2ViewPanel.add(side2TopRadioButton);
						side2TopRadioButton.setBounds(77, 14, 21, 21);
					}
					{
						side2LeftRadioButton = new JRadioButton();
						side2ViewPanel.add(side2LeftRadioButton);
						side2LeftRadioButton.setBounds(49, 42, 21, 21);
					}
					{
						side2CentreRadioButton = new JRadioButton();
						side2ViewPanel.add(side2CentreRadioButton);
						side2CentreRadioButton.setBounds(77, 42, 21, 21);
					}
					{
						side2RightRadioButton = new JRadioButton();
						side2ViewPanel.add(side2RightRadioButton);
						side2RightRadioButton.setBounds(105, 42, 21, 21);
					}
					{
						side2BottomRadioButton = new JRadioButton();
						side2ViewPanel.add(side2BottomRadioButton);
						side2BottomRadioButton.setBounds(77, 70, 21, 14);
					}
					{
						side2ButtonGroup = new ButtonGroup();
						side2ButtonGroup.add(side2CentreRadioButton);
						side2ButtonGroup.add(side2TopRadioButton);
						side2ButtonGroup.add(side2LeftRadioButton);
						side2ButtonGroup.add(side2RightRadioButton);
						side2ButtonGroup.add(side2BottomRadioButton);
						// Side panel 2 starts on Left, which matches the fallback 1 in
						// getSide2Selection.
						side2LeftRadioButton.setSelected(true);				
					}
					{
						side2TextField = new JTextField(Double.toString(DISTANCE));
						side2ViewPanel.add(side2TextField);
						side2TextField.setBounds(77, 98, 63, 21);
					}
					{
						side2DistanceLabel = new JLabel();
						side2ViewPanel.add(side2DistanceLabel);
						side2DistanceLabel.setText("Distance:");
						side2DistanceLabel.setBounds(21, 98, 56, 21);
					}
				}
			}
			// Greys out the side controls because the checkbox starts unchecked; this must run
			// after every side component exists, since enableSidePanels uses them all.
			enableSidePanels(false);
			this.setSize(422, 369);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Only meaningful after the dialog has been hidden; before OK or Cancel it reports the last
	 * stored value.
	 */
	public boolean hitOK() {
		return OK;
	}

	
	private void cancelButtonActionPerformed(ActionEvent evt) {
		OK = false;
		setVisible(false);
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		OK = true;
		setVisible(false);
	}
	
	/**
	 * Resets the three radio groups and the three distance fields to their starting values, but
	 * leaves the side-panel checkbox and the enabled state of the side controls unchanged.
	 */
	private void defaultButtonActionPerformed(ActionEvent evt) {
		mainCentreRadioButton.setSelected(true);
		side1TopRadioButton.setSelected(true);
		side2LeftRadioButton.setSelected(true);
		distanceTextField.setText(Double.toString(DISTANCE));
		side1TextField.setText(Double.toString(DISTANCE));
		side2TextField.setText(Double.toString(DISTANCE));
	}
	
	/**
	 * Get main viewer distance.
	 */
	public double getMainDistance() {
		// Parses the current text on every call, so "2.0" returns 2.0; empty or non-numeric text
		// throws NumberFormatException to the caller.
		return Double.parseDouble(distanceTextField.getText());
	}
	
	/**
	 * Get side panel 1 distance.
	 */
	public double getSide1Distance() {
		// Reads the field even while side panels are disabled, so callers should check
		// sidePanelsSelected first; bad text throws NumberFormatException.
		return Double.parseDouble(side1TextField.getText());
	}
	
	/**
	 * Get side panel 2 distance.
	 */
	public double getSide2Distance() {
		// Same as getSide1Distance but for the second side panel's field.
		return Double.parseDouble(side2TextField.getText());
	}
	
	/**
	 * Get main viewer position element of selected radio button.
	 */
	public int getMainSelection() {
		// All three selection getters use the same codes: 0 top, 1 left, 2 centre, 3 right, 4
		// bottom. Checks run in that order, and the button group keeps at most one selected.
		if(mainTopRadioButton.isSelected()) return 0;
		if(mainLeftRadioButton.isSelected()) return 1;
		if(mainCentreRadioButton.isSelected()) return 2;
		if(mainRightRadioButton.isSelected()) return 3;
		if(mainBottomRadioButton.isSelected()) return 4;
		// Reached only if no button in the group is selected; it falls back to centre, the initial
		// choice.
		return 2;  // default
	}
	
	/**
	 * Get side panel 1 position element of selected radio button.
	 */
	public int getSide1Selection() {
		if(side1TopRadioButton.isSelected()) return 0;
		if(side1LeftRadioButton.isSelected()) return 1;
		if(side1CentreRadioButton.isSelected()) return 2;
		if(side1RightRadioButton.isSelected()) return 3;
		if(side1BottomRadioButton.isSelected()) return 4;
		// The fallback matches side panel 1's initial Top selection.
		return 0;  // default
	}
	
	/**
	 * Get side panel 2 position element of selected radio button.
	 */
	public int getSide2Selection() {
		if(side2TopRadioButton.isSelected()) return 0;
		if(side2LeftRadioButton.isSelected()) return 1;
		if(side2CentreRadioButton.isSelected()) return 2;
		if(side2RightRadioButton.isSelected()) return 3;
		if(side2BottomRadioButton.isSelected()) return 4;
		// The fallback matches side panel 2's initial Left selection.
		return 1;  // default
	}
	
	/**
	 * Enable/disable controls associated with creation of side panels.
	 * @param b true to enable, false to disable
	 */
	private void enableSidePanels(boolean b) {
		// Disabling only greys the controls out: their selections and text are kept, and the
		// getters still return them.
		side1TopRadioButton.setEnabled(b);
		side2TopRadioButton.setEnabled(b);
		side1LeftRadioButton.setEnabled(b);
		side2LeftRadioButton.setEnabled(b);
		side1CentreRadioButton.setEnabled(b);
		side2CentreRadioButton.setEnabled(b);
		side1RightRadioButton.setEnabled(b);
		side2RightRadioButton.setEnabled(b);
		side1BottomRadioButton.setEnabled(b);
		side2BottomRadioButton.setEnabled(b);
		side1DistanceLabel.setEnabled(b);
		side2DistanceLabel.setEnabled(b);
		side1TextField.setEnabled(b);
		side2TextField.setEnabled(b);
	}
	
	/**
	 * Checkbox callback.
	 */
	public void itemStateChanged(ItemEvent evt) {
		// Runs for both select and deselect events and reads the checkbox's current state rather
		// than the event, so the enabled state always matches the box.
		enableSidePanels(sideViewCheckBox.isSelected());
	}
	
	/**
	 * Check state of Side Panel checkbox.
	 * @return boolean state of sideViewCheckBox.isSelected()
	 */
	public boolean sidePanelsSelected() {
		// Returns the checkbox state at the moment of the call, which can differ from what it was
		// when OK was pressed if the dialog is shown again.
		return sideViewCheckBox.isSelected();
	}
	
}
