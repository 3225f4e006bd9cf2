/*
 * A Swing dialog that previews a timed rotation of the main application's 3D view and can save
 * each frame as a JPEG and build a movie from those frames. On the edit panel the user sets start
 * and end angles, steps, time, view distance and output options. OK resets the view, applies the
 * distance and the start rotation, then shrinks the dialog to a small play panel. Play steps from
 * a start quaternion to an end quaternion, applying one transform per step with a pause between
 * steps, and can capture each frame through ScreenShot and hand the files to MovieMaker.
 * setDalvoZo must be called before any button or the window close is used, because every handler
 * calls morphApp.
 */
package DalvoZo.capture;

import DalvoZo.DalvoZo2;
import DalvoZo.ui.ExampleFileFilter;

import com.l2fprod.common.swing.JDirectoryChooser;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * This class provides the preview interface dialog for movie making.
 */
public class Preview2 extends javax.swing.JDialog {
	private static final long serialVersionUID = -715298452782714973L;
	private JFormattedTextField endXJFormattedTextField;
	private JFormattedTextField endYJFormattedTextField;
	private JFormattedTextField endZJFormattedTextField;
	private JLabel endXJLabel;
	private JLabel endYJLabel;
	private JLabel endZJLabel;
	private JTextField directoryJTextField;
	private JTextField movieJTextField;
	private JCheckBox saveJpegCheckBox;
	private JCheckBox saveMovieCheckBox;
	private JButton browseJButton;
	private JButton browseMovieJButton;
	private JFormattedTextField scaleJFormattedTextField;
	private JLabel scaleJLabel;
	private JLabel scaleJLabel2;
	private JFormattedTextField startXJFormattedTextField;
	private JPanel playJPanel;
	private JPanel directoryJPanel;
	private JPanel movieJPanel;
	private JPanel editJPanel;
	private JLabel timeJLabel;
	private JFormattedTextField timeJFormattedTextField;
	private JLabel stepsJLabel;
	private JFormattedTextField stepsJFormattedTextField;
	private JLabel distanceJLabel;
	private JLabel distanceXJLabel;
	private JLabel distanceYJLabel;
	private JLabel distanceZJLabel;
	private JFormattedTextField distanceXJFormattedTextField;
	private JFormattedTextField distanceYJFormattedTextField;
	private JFormattedTextField distanceZJFormattedTextField;
	private JSeparator jSeparator;
	private JLabel anglesJLabel;
	private JButton cancelButton;
	private JButton okButton;
	private JFormattedTextField startYJFormattedTextField;
	private JFormattedTextField startZJFormattedTextField;
	private JPanel buttonPanel;
	private JLabel startZJLabel;
	private JLabel startYJLabel;
	private JLabel startXJLabel;
	private JButton playJButton;
	private JButton rewindJButton;
	private JButton backJButton;
	/**
	 * Locale-default number format shared by every formatted field and by parseField.
	 */
	private NumberFormat nformat;
	/**
	 * Stays null until setDalvoZo supplies the application.
	 */
	private DalvoZo2 morphApp = null;
	/**
	 * Set true after a play finishes; rewind acts only while it is true, then clears it.
	 */
	private boolean performed;
	/**
	 * Start angles read from the fields when OK is pressed, then reused by play and rewind until
	 * the next OK.
	 */
	private double startX, startY, startZ;
	/**
	 * JPEG output directory; it is also the starting folder for the movie file chooser.
	 */
	private File currentDirectory = null;
	/**
	 * After a successful choice it always ends in ".mov" or ".avi", ignoring case.
	 */
	private File movieFile = null;

	/**
	* Main method for testing.
	* @param args java.lang.String[]
	*/
	public static void main(String[] args) {
		// Opens the dialog on a bare frame with no application attached.
		JFrame frame = new JFrame();
		Preview2 inst = new Preview2(frame);
		inst.setVisible(true);
	}

	/**
	* Constructor.
	* 
	* @param frame javax.swing.JFrame
	*/
	public Preview2(javax.swing.JFrame frame) {
		super(frame, "Preview");
		// The format must exist before initGUI, because each formatted field is constructed with
		// it.
		nformat = NumberFormat.getInstance();
		initGUI();
	}

	/**
	* Associates this class with the 'DalvoZo2' master application.
	* 
	* @param morphApp DalvoZo.DalvoZo2
	*/
	public void setDalvoZo(DalvoZo2 morphApp) {
		// Prepares the application's view for preview. closeActionPerformed reverses both calls
		// with removePreview and addOrbitRotate.
		this.morphApp = morphApp;
		morphApp.setPreviewPlatform();
		morphApp.removeOrbitRotate();
	}

	/*
	* Initialise the GUI.
	*/
	private void initGUI() {
		try {
			// Closing from the window frame takes the same path as the Close button, so the
			// application is restored either way.
			this.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent evt) {
				closeActionPerformed(null);
				}
			});
			editJPanel = new JPanel();
			// Null layout: every child is placed by its own setBounds call.
			editJPanel.setLayout(null);
			getContentPane().add(editJPanel);
			// Angle fields start at "0", so by default OK leaves the view unrotated.
			startXJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(startXJFormattedTextField);
			startXJFormattedTextField.setText("0");
			startXJFormattedTextField.setBounds(100, 35, 50, 20);
			startYJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(startYJFormattedTextField);
			startYJFormattedTextField.setText("0");
			startYJFormattedTextField.setBounds(100, 65, 50, 20);
			startZJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(startZJFormattedTextField);
			startZJFormattedTextField.setText("0");
			startZJFormattedTextField.setBounds(100, 95, 50, 20);
			startXJLabel = new JLabel();
			editJPanel.add(startXJLabel);
			startXJLabel.setText("Start X:");
			startXJLabel.setBounds(30, 35, 50, 20);
			startYJLabel = new JLabel();
			editJPanel.add(startYJLabel);
			startYJLabel.setText("Start Y:");
			startYJLabel.setBounds(30, 65, 50, 20);
			startZJLabel = new JLabel();
			editJPanel.add(startZJLabel);
			startZJLabel.setText("Start Z:");
			startZJLabel.setBounds(30, 95, 50, 20);
			endXJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(endXJFormattedTextField);
			endXJFormattedTextField.setText("0");
			endXJFormattedTextField.setBounds(300, 35, 50, 20);
			endYJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(endYJFormattedTextField);
			endYJFormattedTextField.setText("0");
			endYJFormattedTextField.setBounds(300, 65, 50, 20);
			endZJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(endZJFormattedTextField);
			endZJFormattedTextField.setText("0");
			endZJFormattedTextField.setBounds(300, 95, 50, 20);
			endXJLabel = new JLabel();
			editJPanel.add(endXJLabel);
			endXJLabel.setText("End X:");
			endXJLabel.setBounds(230, 35, 50, 20);
			endYJLabel = new JLabel();
			editJPanel.add(endYJLabel);
			endYJLabel.setText("End Y:");
			endYJLabel.setBounds(230, 65, 50, 20);
			endZJLabel = new JLabel();
			editJPanel.add(endZJLabel);
			endZJLabel.setText("End Z:");
			endZJLabel.setBounds(230, 95, 50, 20);
			// Holds OK and Close side by side. Its own FlowLayout sizes the buttons from their
			// preferred sizes.
			buttonPanel = new JPanel();
			FlowLayout buttonPanelLayout = new FlowLayout();
			editJPanel.add(buttonPanel);
			buttonPanel.setLayout(buttonPanelLayout);
			buttonPanel.setBounds(182, 322, 175, 35);
			okButton = new JButton();
			buttonPanel.add(okButton);
			okButton.setText("OK");
			okButton.setPreferredSize(new java.awt.Dimension(80, 25));
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
				okActionPerformed(evt);
				}
			});
			cancelButton = new JButton();
			buttonPanel.add(cancelButton);
			cancelButton.setText("Close");
			cancelButton.setPreferredSize(new java.awt.Dimension(80, 25));
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeActionPerformed(evt);
				}
			});
			anglesJLabel = new JLabel();
			editJPanel.add(anglesJLabel);
			anglesJLabel.setText("Angles");
			anglesJLabel.setBounds(55, 15, 70, 20);
			// Divides the angle fields from the timing fields.
			jSeparator = new JSeparator();
			editJPanel.add(jSeparator);
			jSeparator.setBounds(110, 130, 160, 7);
			stepsJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(stepsJFormattedTextField);
			// Defaults of 10 steps over 5 seconds give a 500 ms pause per step and a 2 fps movie.
			stepsJFormattedTextField.setText("10");
			stepsJFormattedTextField.setBounds(100, 150, 50, 20);
			stepsJLabel = new JLabel();
			editJPanel.add(stepsJLabel);
			stepsJLabel.setText("Steps:");
			stepsJLabel.setBounds(35, 150, 50, 20);
			timeJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(timeJFormattedTextField);
			timeJFormattedTextField.setText("5");
			timeJFormattedTextField.setBounds(300, 150, 50, 20);
			timeJLabel = new JLabel();
			editJPanel.add(timeJLabel);
			timeJLabel.setText("Time (seconds):");
			timeJLabel.setBounds(180, 150, 100, 20);
			distanceJLabel = new JLabel();
			editJPanel.add(distanceJLabel);
			distanceJLabel.setText("Distance");
			distanceJLabel.setBounds(35, 180, 50, 20);
			distanceXJLabel = new JLabel();
			editJPanel.add(distanceXJLabel);
			distanceXJLabel.setText("X:");
			distanceXJLabel.setBounds(100, 180, 30, 20);
			distanceYJLabel = new JLabel();
			editJPanel.add(distanceYJLabel);
			distanceYJLabel.setText("Y:");
			distanceYJLabel.setBounds(190, 180, 30, 20);
			distanceZJLabel = new JLabel();
			editJPanel.add(distanceZJLabel);
			distanceZJLabel.setText("Z:");
			distanceZJLabel.setBounds(280, 180, 30, 20);
			distanceXJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(distanceXJFormattedTextField);
			distanceXJFormattedTextField.setText("0");
			distanceXJFormattedTextField.setBounds(120, 180, 50, 20);
			distanceYJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(distanceYJFormattedTextField);
			distanceYJFormattedTextField.setText("0");
			distanceYJFormattedTextField.setBounds(210, 180, 50, 20);
			distanceZJFormattedTextField = new JFormattedTextField(nformat);
			editJPanel.add(distanceZJFormattedTextField);
			// Default view distance is (0, 0, 3).
			distanceZJFormattedTextField.setText("3");
			distanceZJFormattedTextField.setBounds(300, 180, 50, 20);
			// The field is reassigned here, so it keeps only this second separator; the first one
			// stays on the panel.
			jSeparator = new JSeparator();
			editJPanel.add(jSeparator);
			jSeparator.setBounds(112, 224, 161, 7);
			saveJpegCheckBox = new JCheckBox();
			editJPanel.add(saveJpegCheckBox);
			saveJpegCheckBox.setText("Save JPEGs");
			saveJpegCheckBox.setBounds(14, 245, 84, 28);
			// Every JPEG option follows this box. Unticking it also unticks Save Movie, so a movie
			// is only requested while JPEG capture is on.
			saveJpegCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent evt) {
				directoryJTextField.setEnabled(saveJpegCheckBox.isSelected());
				browseJButton.setEnabled(saveJpegCheckBox.isSelected());
				saveMovieCheckBox.setEnabled(saveJpegCheckBox.isSelected());
				scaleJLabel.setEnabled(saveJpegCheckBox.isSelected());
				scaleJLabel2.setEnabled(saveJpegCheckBox.isSelected());
				scaleJFormattedTextField.setEnabled(saveJpegCheckBox.isSelected());
				if (saveJpegCheckBox.isSelected() == false) {
					saveMovieCheckBox.setSelected(false);
				}
				}
			});
			directoryJPanel = new JPanel();
			editJPanel.add(directoryJPanel);
			directoryJPanel.setBounds(105, 238, 259, 42);
			// FlowLayout(0) aligns to the left, since FlowLayout.LEFT is 0.
			FlowLayout thisLayout = new FlowLayout(0);
			directoryJPanel.setLayout(thisLayout);
			directoryJTextField = new JTextField();
			directoryJTextField.setEnabled(false);
			directoryJPanel.add(directoryJTextField);
			directoryJTextField.setText("Press Browse");
			// FlowLayout replaces these bounds during layout; the preferred size set below decides
			// the field's size.
			directoryJTextField.setBounds(133, 203, 63, 28);
			directoryJTextField.setEditable(false);
			directoryJTextField.setPreferredSize(new java.awt.Dimension(160, 22));
			browseJButton = new JButton();
			browseJButton.setEnabled(false);
			directoryJPanel.add(browseJButton);
			browseJButton.setText("Browse");
			browseJButton.setPreferredSize(new java.awt.Dimension(70, 25));
			browseJButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
				chooseDirectory();
				}
			});
			// Starts disabled, and only the JPEG checkbox enables it.
			saveMovieCheckBox = new JCheckBox();
			saveMovieCheckBox.setEnabled(false);
			editJPanel.add(saveMovieCheckBox);
			saveMovieCheckBox.setText("Save Movie");
			saveMovieCheckBox.setBounds(14, 280, 84, 28);
			saveMovieCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent evt) {
				movieJTextField.setEnabled(saveMovieCheckBox.isSelected());
				browseMovieJButton.setEnabled(saveMovieCheckBox.isSelected());
				}
			});
			movieJPanel = new JPanel();
			editJPanel.add(movieJPanel);
			movieJPanel.setBounds(105, 280, 259, 42);
			FlowLayout thisLayout1 = new FlowLayout(0);
			movieJPanel.setLayout(thisLayout1);
			movieJTextField = new JTextField();
			movieJTextField.setEnabled(false);
			movieJPanel.add(movieJTextField);
			movieJTextField.setText("Press Browse");
			movieJTextField.setEditable(false);
			movieJTextField.setPreferredSize(new java.awt.Dimension(160, 22));
			browseMovieJButton = new JButton();
			browseMovieJButton.setEnabled(false);
			movieJPanel.add(browseMovieJButton);
			browseMovieJButton.setText("Browse");
			browseMovieJButton.setPreferredSize(new java.awt.Dimension(70, 25));
			browseMovieJButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
				chooseMovieOutput();
				}
			});
			// Percentage of screen size. The default 100 becomes an off-screen scale of 1.0 after
			// division by 100.
			scaleJFormattedTextField = new JFormattedTextField(nformat);
			scaleJFormattedTextField.setEnabled(false);
			editJPanel.add(scaleJFormattedTextField);
			scaleJFormattedTextField.setText("100");
			scaleJFormattedTextField.setBounds(98, 322, 49, 21);
			scaleJLabel = new JLabel();
			scaleJLabel.setEnabled(false);
			editJPanel.add(scaleJLabel);
			scaleJLabel.setText("Scale:");
			scaleJLabel.setBounds(28, 315, 63, 21);
			scaleJLabel2 = new JLabel();
			scaleJLabel2.setEnabled(false);
			editJPanel.add(scaleJLabel2);
			scaleJLabel2.setText("(% of Screen)");
			scaleJLabel2.setBounds(21, 329, 70, 21);
			// Added straight to the content pane beside the edit panel. Which of the two shows is
			// switched by setVisible.
			playJPanel = new JPanel();
			getContentPane().add(playJPanel);
			playJPanel.setBounds(7, 0, 196, 35);
			FlowLayout thisLayout2 = new FlowLayout(0);
			playJPanel.setLayout(thisLayout2);
			rewindJButton = new JButton();
			playJPanel.add(rewindJButton);
			rewindJButton.setPreferredSize(new java.awt.Dimension(28, 28));
			// Icons are loaded as classpath resources through the class loader.
			rewindJButton.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader().getResource("DalvoZo/icons/Rewind24.gif")));
			rewindJButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
				rewindActionPerformed(evt);
				}
			});
			playJButton = new JButton();
			playJPanel.add(playJButton);
			playJButton.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader().getResource("DalvoZo/icons/Play24.gif")));
			playJButton.setPreferredSize(new java.awt.Dimension(28, 28));
			playJButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
				// The play button runs the quaternion version, not playActionPerformed.
				playQuatActionPerformed(evt);
				}
			});
			backJButton = new JButton();
			playJPanel.add(backJButton);
			backJButton.setText("Edit");
			backJButton.setPreferredSize(new java.awt.Dimension(75, 30));
			// Edit hides the play panel, restores the 400x400 size and shows the edit panel again.
			// It keeps the stored start angles and the current view.
			backJButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
				playJPanel.setVisible(false);
				max();
				editJPanel.setVisible(true);
				}
			});
			// The dialog opens on the edit panel with the play panel hidden.
			playJPanel.setVisible(false);
			editJPanel.setVisible(true);
			editJPanel.setBounds(0, 0, 400, 380);
			// With a null layout, the two panels keep the bounds given above.
			getContentPane().setLayout(null);
			this.setSize(400, 400);
			this.setPreferredSize(new java.awt.Dimension(400, 400));
		} catch (Exception e) {
			// Any failure while building is only printed, which can leave the dialog partly built.
			e.printStackTrace();
		}
	}

	/*
	* Minimise the panel.
	*/
	private void min() {
		// Small enough that only the play panel's row of buttons is left in view while the edit
		// panel is hidden.
		Dimension resize = new Dimension(180, 70);
		this.setSize(resize);
		this.setPreferredSize(resize);
	}

	/*
	* Maximise the panel.
	*/
	private void max() {
		Dimension resize = new Dimension(400, 400);
		this.setSize(resize);
		this.setPreferredSize(resize);
	}

	/**
	* Allow the user to choose the directory to place JPEG files into.
	*/
	private void chooseDirectory() {
		JDirectoryChooser dChooser;
		// Reopens at the last chosen directory, if there is one.
		if (currentDirectory == null) {
			dChooser = new JDirectoryChooser();
		} else {
			dChooser = new JDirectoryChooser(currentDirectory);
		}

		int ret = dChooser.showSaveDialog(getParent());
		// Cancelling keeps the earlier directory and text unchanged.
		if (ret == JFileChooser.APPROVE_OPTION) {
			currentDirectory = dChooser.getSelectedFile();
			directoryJTextField.setText(currentDirectory.toString());
		}
	}

	/**
	* Allow the user to choose the filename for the movie output.
	*/
	private void chooseMovieOutput() {
		JFileChooser chooser;
		if (currentDirectory == null) {
			chooser = new JFileChooser();
		} else {
			chooser = new JFileChooser(currentDirectory);
		}
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		ExampleFileFilter movFilter = new ExampleFileFilter();
		movFilter.addExtension("mov");
		movFilter.setDescription("Quicktime Movie File");
		chooser.addChoosableFileFilter(movFilter);
		// Only the ".mov" filter is offered; the all-files option is removed.
		chooser.setAcceptAllFileFilterUsed(false);
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			movieFile = chooser.getSelectedFile();
			String movieFileS = movieFile.toString();
			// Compares the last four characters of the path. "clip" becomes "clip.mov", while
			// "clip.AVI" is kept as it is.
			movieFileS = movieFileS.substring(movieFileS.length() - 4, movieFileS.length());
			if ((movieFileS.compareToIgnoreCase(".mov") != 0) && (movieFileS.compareToIgnoreCase(".avi") != 0)) {
				movieFile = new File(movieFile.toString() + ".mov");
			}
			movieJTextField.setText(movieFile.toString());
		}
	}

	/**
	* Close the panel and signal the master panel.
	* 
	* @param evt java.awt.event.ActionEvent
	*/
	private void closeActionPerformed(java.awt.event.ActionEvent evt) {
		// Undoes what setDalvoZo set up on the application.
		morphApp.removePreview();
		morphApp.addOrbitRotate();
		// The dialog is hidden rather than disposed, so it can be shown again.
		setVisible(false);
		// Only a request to the JVM to collect garbage.
		System.gc();
	}

	/**
	* Play the rotation as stepwise angle increments from the start angles.
	* 
	* @param evt java.awt.event.ActionEvent
	*/
	private void playActionPerformed(java.awt.event.ActionEvent evt) {
		// Older play path: it rotates by equal angle increments through rotateXYZ and reads the
		// fields with Double.parseDouble instead of parseField.
		double time = Double.parseDouble(timeJFormattedTextField.getText());
		double steps = Double.parseDouble(stepsJFormattedTextField.getText());
		double xAngle = Double.parseDouble(endXJFormattedTextField.getText()) - startX;
		double yAngle = Double.parseDouble(endYJFormattedTextField.getText()) - startY;
		double zAngle = Double.parseDouble(endZJFormattedTextField.getText()) - startZ;
		// Pause per step in ms. For example, 5 s over 10 steps gives 500.
		long gap = Math.round(time * 1000 / steps);
		// Per-step increment of the angle span. An end of 90 from a start of 0 over 10 steps gives
		// 9 per step.
		double xAngleStep = xAngle / steps;
		double yAngleStep = yAngle / steps;
		double zAngleStep = zAngle / steps;

		ScreenShot screen = null;
		String newName = null;
		Vector<File> fileVec = new Vector<File>();
		if (saveJpegCheckBox.isSelected()) {
			if (currentDirectory == null) {
				morphApp.setStatusError("Please specify JPEG output directory.");
				return;
			}
			screen = new ScreenShot(morphApp.getCanvas(), morphApp.getMainViewPlatform(), 1.0f);
			screen.setOffScreenScale(Float.parseFloat(scaleJFormattedTextField.getText()) / 100);
			// The list starts with two entries before the loop adds one per step.
			fileVec.addElement(new File(currentDirectory.toString() + "\\capture.jpg"));
			newName = currentDirectory.toString() + "\\capture";
			screen.getSaveImageName(newName, newName);
			fileVec.addElement(new File(newName + ".jpg"));
		}

		for (int i = 1; i <= steps; i++) {
			morphApp.rotateXYZ(xAngleStep, yAngleStep, zAngleStep);
			if (saveJpegCheckBox.isSelected() && screen != null && newName != null) {
				screen.getSaveImageName(newName, newName);
				fileVec.addElement(new File(newName + ".jpg"));
			}
			try {
				Thread.sleep(gap);
			} catch (InterruptedException ie) {
			}
		}
		if (saveJpegCheckBox.isSelected())
			morphApp.setStatus("JPEG Files Saved : " + currentDirectory.toString() + "\\");

		performed = true;
		if (saveMovieCheckBox.isSelected()) {
			if (movieFile == null) {
				morphApp.setStatusError("Movie File Not Saved: No filename specified.");
				screen.removeCanvas();
				screen = null;
				System.gc();
				return;
			}
			// Drops the list's final entry before the movie is built.
			fileVec.remove(fileVec.lastElement());
			File[] jpegFiles = fileVec.toArray(new File[0]);
			double frameRate = steps / time;
			try {
				MovieMaker movMaker = new MovieMaker(screen.getWidth(), screen.getHeight(), frameRate, movieFile, jpegFiles);
				movMaker.makeMovie();
				morphApp.setStatus("Movie File Saved : " + movieFile.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (saveJpegCheckBox.isSelected()) {
			screen.removeCanvas();
			screen = null;
		}
		System.gc();
	}
	
	/**
	* Play the rotation from given angles.
	* 
	* @param evt java.awt.event.ActionEvent
	*/
	private void playQuatActionPerformed(java.awt.event.ActionEvent evt) {
		// Here the end fields are absolute angles, not offsets from the start angles.
		double time = parseField(timeJFormattedTextField);
		double steps = parseField(stepsJFormattedTextField);
		double xAngle = parseField(endXJFormattedTextField);
		double yAngle = parseField(endYJFormattedTextField);
		double zAngle = parseField(endZJFormattedTextField);

		// Rotation matrices for the start and end angles, turned into quaternions q1 and q2 so the
		// path between them can be interpolated.
		Matrix3d idMat = DalvoZo2.getXYZRotation(startX, startY, startZ);
		Matrix3d mat = DalvoZo2.getXYZRotation(xAngle, yAngle, zAngle);

		Quat4d q = new Quat4d();
		Quat4d q1 = new Quat4d();
		Quat4d q2 = new Quat4d();
		q1.set(idMat);
		q2.set(mat);

		// Example: 5 s and 10 steps give a 500 ms pause. With 0 steps the loop never runs.
		long gap = Math.round(time * 1000 / steps);
		// Resets the view and captures its transform as a fixed base. Each frame multiplies an
		// absolute orientation into this base, so steps do not build on each other.
		morphApp.resetView();
		Transform3D t3d = morphApp.getCurrentTransform();
		Matrix4d originalMat = new Matrix4d();
		t3d.get(originalMat);
		Matrix4d newMat = new Matrix4d();
		// Setting a Matrix4d from a quaternion gives a pure rotation. It is then multiplied on the
		// left of the base transform.
		newMat.set(q1);
		newMat.mul(newMat, originalMat);
		// Puts the view at the start orientation before any frame is captured.
		t3d.set(newMat);
		morphApp.setCurrentTransform(t3d);

		ScreenShot screen = null;
		String baseName = null;
		Vector<File> fileVec = new Vector<File>();

		if (saveJpegCheckBox.isSelected()) {
			if (currentDirectory == null) {
				morphApp.setStatusError("Please specify JPEG output directory.");
				return;
			}
			screen = new ScreenShot(morphApp.getCanvas(), morphApp.getMainViewPlatform(), 1.0f);
			screen.setTotalCount((int) steps);
			screen.setOffScreenScale((float) parseField(scaleJFormattedTextField) / 100);
			// Uses the platform separator, unlike the older play path.
			baseName = currentDirectory.toString() + File.separator + "capture";
			// The start orientation is saved before the loop, so 10 steps produce 11 files.
			String newName = screen.getSaveImageName(baseName, baseName);
			fileVec.addElement(new File(newName));
		}

		for (int i = 1; i <= steps; i++) {
			// Spherical interpolation at i/steps. Step 5 of 10 lies halfway, and the last whole
			// step reaches q2 exactly when steps is a whole number; with 2.5 steps the loop stops
			// at i=2, a fraction of 0.8.
			q.interpolate(q1, q2, (double) i / steps);
			newMat.set(q);
			newMat.mul(newMat, originalMat);
			t3d.set(newMat);
			morphApp.setCurrentTransform(t3d);
			if (saveJpegCheckBox.isSelected() && screen != null && baseName != null) {
				String newName = screen.getSaveImageName(baseName, baseName);
				fileVec.addElement(new File(newName));
			}
			try {
				Thread.sleep(gap);
			} catch (InterruptedException ie) {
			}
		}
		if (saveJpegCheckBox.isSelected())
			morphApp.setStatus("JPEG Files Saved : " + currentDirectory.toString() + "\\");

		// Allows rewind.
		performed = true;
		if (saveMovieCheckBox.isSelected()) {
			// A movie was asked for with no file chosen: the error is reported and the capture
			// canvas released before returning.
			if (movieFile == null) {
				morphApp.setStatusError("Movie File Not Saved: No filename specified.");
				screen.removeCanvas();
				screen = null;
				System.gc();
				return;
			}
			// Includes the start frame along with every step frame.
			File[] jpegFiles = fileVec.toArray(new File[0]);
			// Frames per second. For example, 10 steps over 5 s gives 2.
			double frameRate = steps / time;
			try {
				MovieMaker movMaker = new MovieMaker(screen.getWidth(), screen.getHeight(), frameRate, movieFile, jpegFiles);
				movMaker.makeMovie();
				morphApp.setStatus("Movie File Saved : " + movieFile.toString());
			} catch (Exception e) {
				e.printStackTrace();
				morphApp.setStatusError("Movie File Not Saved: " + e.getMessage());
			}
		}
		// Releases the off-screen capture canvas once the JPEGs and any movie are done.
		if (saveJpegCheckBox.isSelected()) {
			screen.removeCanvas();
			screen = null;
		}
		System.gc();
	}

	/*
	* Parse a field's text with the locale-aware number format.
	*/
	private double parseField(JFormattedTextField field) {
		try {
			// Parses a leading number in the default locale, where any grouping and decimal marks
			// follow that locale. Text after the number is ignored, so "12abc" gives 12.
			return nformat.parse(field.getText()).doubleValue();
		} catch (ParseException e) {
			// Used when the format finds no leading number. A NumberFormatException from here
			// reaches the caller.
			return Double.parseDouble(field.getText());
		}
	}

	/**
	* Restart the rotation from it's starting position.
	* 
	* @param evt java.awt.event.ActionEvent
	*/
	private void rewindActionPerformed(java.awt.event.ActionEvent evt) {
		// Has no effect until a play has completed since the last rewind.
		if (performed) {
			morphApp.resetView();
			// Returns the view to the start angles stored when OK was last pressed.
			morphApp.rotateXYZ(startX, startY, startZ);
			performed = false;
		}
	}

	/**
	* Start the movie process, after the 'OK' button has been pressed.
	* 
	* @param evt java.awt.event.ActionEvent
	*/
	private void okActionPerformed(java.awt.event.ActionEvent evt) {
		// Starts from a reset view, so the distance and start rotation are not added to an earlier
		// state.
		morphApp.resetView();
		double distX = parseField(distanceXJFormattedTextField);
		double distY = parseField(distanceYJFormattedTextField);
		double distZ = parseField(distanceZJFormattedTextField);
		morphApp.setViewPlatform1Distance(new Vector3d(distX, distY, distZ));

		// Cached so play and rewind use the same start without reading the fields again.
		startX = parseField(startXJFormattedTextField);
		startY = parseField(startYJFormattedTextField);
		startZ = parseField(startZJFormattedTextField);
		morphApp.rotateXYZ(startX, startY, startZ);
		// Switches to the compact play panel for running the preview.
		editJPanel.setVisible(false);
		min();
		playJPanel.setVisible(true);
	}

}
