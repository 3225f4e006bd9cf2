/*
 * A modal one-line text prompt shows a label at the top, an input field in the middle and OK and
 * Cancel below. Only OK copies the field's text into result, so getText stays null until OK is
 * pressed. A result from an earlier OK stays after a later Cancel. Cancel hides the dialog, while
 * closing the window also disposes it, and neither path stores text.
 */
package DalvoZo.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TypeInDialog extends JDialog {

	private static final long serialVersionUID = 8499518907997506318L;
	private String result;
	/**
	 * Starts false. The window-close path never sets it, so it keeps its last value there.
	 */
	private boolean OK;
	private JButton okButton;
	private JButton cancelButton;
	private JLabel label1;
	private JPanel panel1;
	private JTextField inputTextField;
	public TypeInDialog(java.awt.Frame parent, String title, String label) {
		super(parent, title, true);
		initComponents();
		// The caller's label replaces the default text, but the accessible name set in
		// initComponents keeps the default wording.
		label1.setText(label);
	}
	
	public TypeInDialog(java.awt.Frame parent, String title, String label, String textField) {
		this(parent, title, label);
		
		// Runs after the chained constructor has built the field, so the prefilled text lands in
		// the real input.
		inputTextField.setText(textField);
	}

	private void initComponents() {
		this.setPreferredSize(new Dimension(300, 100));
		inputTextField = new JTextField();
		label1 = new JLabel();
		panel1 = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		inputTextField.setPreferredSize(new Dimension(170, 23));
		add(inputTextField, BorderLayout.CENTER);
		inputTextField.setSize(170, 23);

		label1.setHorizontalAlignment(SwingConstants.CENTER);
		label1.setText("Type in the amount below.");
		add(label1, BorderLayout.NORTH);
		label1.getAccessibleContext().setAccessibleName(
				"Type in the amount below.");

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		panel1.add(okButton);
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		panel1.add(cancelButton);
		add(panel1, BorderLayout.SOUTH);

		pack();
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		OK = false;
		setVisible(false);
	}

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// The text is captured here at OK time, so later edits to the field do not change getText.
		result = inputTextField.getText();
		OK = true;
		setVisible(false);
	}

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		// Unlike Cancel, this path disposes the window and leaves OK and result as they were.
		setVisible(false);
		dispose();
	}

	public String getText() {
		return result;
	}
	public boolean hitOK() {
		return OK;
	}
}
