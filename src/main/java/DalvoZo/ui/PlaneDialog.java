/*
 * A modal dialog collects three translation and three rotation values in formatted fields placed
 * at fixed pixel positions, each starting at "0". OK, Cancel and the window close button only hide
 * the dialog and record in OK whether OK was pressed. A caller shows the dialog, checks hitOK,
 * then reads values through the getters. The getters parse each field's current text with the
 * shared NumberFormat at call time. Text that cannot be parsed reaches the caller as an unchecked
 * NumberFormatException.
 */
package DalvoZo.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog to enter the position and rotation of the plane.
 */
public class PlaneDialog extends JDialog {

	private static final long serialVersionUID = -6951678274695451609L;
	/**
	 * False unless OK was the last button used, so a fresh or cancelled dialog reports false.
	 */
	private boolean OK = false;
	private JLabel yLabel;
	private JLabel xLabel;
	private JLabel rotationLabel;
	private JLabel translationLabel;
	private JFormattedTextField xTranslationTextField;
	private JPanel mainJPanel;
	private JFormattedTextField zRotationTextField;
	private JFormattedTextField zTranslationTextField;
	private JFormattedTextField yRotationTextField;
	private JFormattedTextField yTranslationTextField;
	private JFormattedTextField xRotationTextField;
	private JLabel zLabel;
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Uses the default locale's format, so whether "1.5" or "1,5" is read as one and a half
	 * depends on that locale. It is shared by every field's formatter and by parseField.
	 */
	private NumberFormat nformat = NumberFormat.getInstance(); 

	public PlaneDialog(java.awt.Frame parent) {
		super(parent, "Position Plane", true);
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
		// With no layout manager, setBounds gives absolute positions: columns at x 112, 189 and
		// 266 for X, Y and Z, the translation row at y 49 and the rotation row at y 84.
		mainJPanel.setLayout(null);
		getContentPane().add(mainJPanel, BorderLayout.CENTER);
		mainJPanel.setPreferredSize(new Dimension(400, 250));

		xTranslationTextField = new JFormattedTextField(nformat);
		mainJPanel.add(xTranslationTextField);
		// The start value is set as text, and the getters read the text rather than the field's
		// committed value.
		xTranslationTextField.setText("0");
		xTranslationTextField.setBounds(112, 49, 63, 21);

		translationLabel = new JLabel();
		mainJPanel.add(translationLabel);
		translationLabel.setText("Translation:");
		translationLabel.setBounds(21, 49, 63, 21);

		rotationLabel = new JLabel();
		mainJPanel.add(rotationLabel);
		rotationLabel.setText("Rotation:");
		rotationLabel.setBounds(21, 84, 63, 21);

		xLabel = new JLabel();
		mainJPanel.add(xLabel);
		xLabel.setText("X:");
		xLabel.setBounds(119, 14, 63, 28);

		yLabel = new JLabel();
		mainJPanel.add(yLabel);
		yLabel.setText("Y:");
		yLabel.setBounds(203, 14, 63, 28);

		zLabel = new JLabel();
		mainJPanel.add(zLabel);
		zLabel.setText("Z:");
		zLabel.setBounds(273, 14, 63, 28);

		xRotationTextField = new JFormattedTextField(nformat);
		mainJPanel.add(xRotationTextField);
		xRotationTextField.setText("0");
		xRotationTextField.setBounds(112, 84, 63, 21);

		yTranslationTextField = new JFormattedTextField(nformat);
		mainJPanel.add(yTranslationTextField);
		yTranslationTextField.setText("0");
		yTranslationTextField.setBounds(189, 49, 63, 21);

		yRotationTextField = new JFormattedTextField(nformat);
		mainJPanel.add(yRotationTextField);
		yRotationTextField.setText("0");
		yRotationTextField.setBounds(189, 84, 63, 21);

		zTranslationTextField = new JFormattedTextField(nformat);
		mainJPanel.add(zTranslationTextField);
		zTranslationTextField.setText("0");
		zTranslationTextField.setBounds(266, 49, 63, 21);

		zRotationTextField = new JFormattedTextField(nformat);
		mainJPanel.add(zRotationTextField);
		zRotationTextField.setText("0");
		zRotationTextField.setBounds(266, 84, 63, 21);

		add(buttonPanel, BorderLayout.SOUTH);

		// pack lays out the components, then setSize fixes the window at 400 by 200 whatever size
		// pack chose.
		pack();
		this.setPreferredSize(new Dimension(400, 200));
		setSize(400, 200);
	}

	/**
	 * Hiding without disposing keeps the fields readable by the getters after the modal show
	 * returns.
	 */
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
		OK = false;
		setVisible(false);
	}
	
	/**
	 * Reads the text through the field's NumberFormat; text it cannot parse throws
	 * NumberFormatException.
	 */
	public double getXTranslation() {
		return parseField(xTranslationTextField);
	}
	
	public double getYTranslation() {
		return parseField(yTranslationTextField);
	}
	
	public double getZTranslation() {
		return parseField(zTranslationTextField);
	}

	/**
	 * NumberFormat.parse reads from the start of the text and may stop early, so "12abc" gives
	 * 12.0 while "" or "abc" throws ParseException. That exception is rewrapped here as
	 * NumberFormatException with the same message.
	 */
	private double parseField(JFormattedTextField field) {
		try {
			return nformat.parse(field.getText()).doubleValue();
		} catch (ParseException e) {
			throw new NumberFormatException(e.getMessage());
		}
	}
	
	/**
	 * Fills index 0, 1 and 2 with x, y and z. A bad field stops the fill with
	 * NumberFormatException before the array is returned.
	 */
	public double[] getTranslations() {
		double[] trans = new double[3];
		trans[0] = getXTranslation();
		trans[1] = getYTranslation();
		trans[2] = getZTranslation();
		return trans;
	}
	
	public double getXRotation() {
		return parseField(xRotationTextField);
	}
	
	public double getYRotation() {
		return parseField(yRotationTextField);
	}
	
	public double getZRotation() {
		return parseField(zRotationTextField);
	}
	
	/**
	 * Same x, y, z order as getTranslations, but read from the rotation row of fields.
	 */
	public double[] getRotations() {
		double[] trans = new double[3];
		trans[0] = getXRotation();
		trans[1] = getYRotation();
		trans[2] = getZRotation();
		return trans;
	}
		
	/**
	 * Callers should check this before using any getter, because the fields keep whatever was
	 * typed even after Cancel.
	 */
	public boolean hitOK() {
		return OK;
	}
	
}
