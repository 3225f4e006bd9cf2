/*
 * A modal dialog edits a background colour and a transparency number. A JColorChooser is seeded
 * with the old colour and a text field with the old float. OK, Cancel and the window close button
 * only hide the dialog and set OK. The getters read the live widgets afterwards, so a caller
 * checks hitOK before trusting them. Transparency is parsed only when asked for and no range is
 * enforced here; the label's "0 to 1" is the only guide.
 */
package DalvoZo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SettingsDialog extends JDialog {

	private static final long serialVersionUID = 8756545182850519881L;
	private boolean OK = false;
	private JPanel mainJPanel;
	private JPanel transparencyPanel;
	private JTextField transparencyTextField;
	private JLabel transparencyJLabel;
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private JPanel colorPanel;
	private JLabel bgColorLabel;
	private JColorChooser backgroundColorChooser;
	/**
	 * Both values only seed the widgets when they are built; nothing later reads or changes them.
	 */
	private Color oldBG;
	private float transp;
	
	public SettingsDialog(java.awt.Frame parent, Color oldBG, float transp) {
		super(parent, "Settings", true);
		this.oldBG = oldBG;
		this.transp = transp;
		initComponents();
	}

	private void initComponents() {
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		buttonPanel.add(okButton);
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		buttonPanel.add(cancelButton);
		mainJPanel = new JPanel();
		BoxLayout mainJPanelLayout = new BoxLayout(mainJPanel, BoxLayout.Y_AXIS);
		mainJPanel.setLayout(mainJPanelLayout);
		getContentPane().add(mainJPanel, BorderLayout.CENTER);
		
		colorPanel = new JPanel();
		mainJPanel.add(colorPanel);
		
		bgColorLabel = new JLabel();
		colorPanel.add(bgColorLabel);
		bgColorLabel.setText("Background Colour:");
		
		backgroundColorChooser = new JColorChooser(oldBG);
		colorPanel.add(backgroundColorChooser);
		// An empty panel replaces the chooser's default preview, so no preview is shown.
		backgroundColorChooser.setPreviewPanel	(new JPanel());
		backgroundColorChooser.setPreferredSize(new Dimension(420, 250));
		
		transparencyPanel = new JPanel();
		mainJPanel.add(transparencyPanel);
		
		transparencyJLabel = new JLabel("Transparency (0 to 1):");
		transparencyPanel.add(transparencyJLabel);
		// Concatenation uses Float.toString, so a transp of 0.5f shows as "0.5".
		transparencyTextField = new JTextField("" + transp);
		transparencyTextField.setSize(50, 20);
		transparencyPanel.add(transparencyTextField);
		transparencyTextField.setPreferredSize(new Dimension(50, 20));
		
		add(buttonPanel, BorderLayout.SOUTH);

		// pack lays out the components, then setSize fixes the window at 430 by 360.
		pack();
		setSize(430, 360);
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		OK = false;
		setVisible(false);
	}

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		OK = true;
		setVisible(false);
	}

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		// Closing the window counts as a cancel, leaving hitOK false.
		OK = false;
		setVisible(false);
	}
	
	/**
	 * Returns the chooser's current selection even after Cancel, which is why hitOK must be
	 * checked first.
	 */
	public Color getBackgroundColor() {
		return backgroundColorChooser.getColor();
	}
	
	public float getTransparency() {
		// Float.parseFloat throws NumberFormatException on text such as "" or "abc", and it
		// accepts values outside 0 to 1.
		return Float.parseFloat(transparencyTextField.getText());
	}
	
	public boolean hitOK() {
		return OK;
	}

}
