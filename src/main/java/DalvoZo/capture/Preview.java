package DalvoZo.capture;

import DalvoZo.DalvoZo_2;
import DalvoZo.ui.ExampleFileFilter;

import com.l2fprod.common.swing.JDirectoryChooser;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
*	The class Preview is constructed by DalvoZo and allows the user to
*	animate the object and save a sequence of frames.
*	This window has a options section and an animation section.
*	The animation section allows the user to play the saved 
*	animation an rewind. If the current configuration is wrong the user
*	can go back to the options section and fix the problem.
*
*/

public class Preview extends JDialog {

	private static final long serialVersionUID = 9116667993836499194L;
	private JFormattedTextField endXJFormattedTextField;	// angles
	private JFormattedTextField endYJFormattedTextField;
	private JFormattedTextField endZJFormattedTextField;
	private JLabel endXJLabel;								// formated text
	private JLabel endYJLabel;								// fields
	private JLabel endZJLabel;
	private JTextField directoryJTextField;					// choose file field
	private JTextField movieJTextField;
	private JCheckBox saveJpegCheckBox;					// save data checkboxes
	private JCheckBox saveMovieCheckBox;
	private JButton browseJButton;					// chooser buttons
	private JButton browseMovieJButton;
	private JLabel scaleJLabel2;
	private JFormattedTextField scaleJFormattedTextField;
	private JLabel scaleJLabel;							// formated text 
	private JFormattedTextField startXJFormattedTextField; // angles
	private JPanel playJPanel;
	private JPanel directoryJPanel;						// choose file field
	private JPanel movieJPanel;							// choose file field
	private JPanel editJPanel;
	private JLabel timeJLabel;
	private JFormattedTextField  timeJFormattedTextField; // formated text fields
	private JLabel stepsJLabel;
	private JFormattedTextField	stepsJFormattedTextField; // formated text fields
	private JSeparator jSeparator;
	private JLabel anglesJLabel;
	private JButton cancelButton;
	private JButton okButton;
	private JFormattedTextField startYJFormattedTextField;// angles
	private JFormattedTextField startZJFormattedTextField;// angles
	private JPanel buttonPanel;
	private JLabel startZJLabel;						// formated text
	private JLabel startYJLabel;						// fields	
	private JLabel startXJLabel;
	private JButton playJButton;
	private JButton rewindJButton;
	private JButton backJButton;
	private NumberFormat nformat;						// formatter for formatted fields
	private DalvoZo_2 morphApp = null;				// reference to parent program
	private boolean performed;
	private double startX,startY;
	private double startZ;
	private File currentDirectory= null;
	private File movieFile = null;
	
	/**
	 * 	@param args unused
	 */
	public static void main(String[] args){
		JFrame frame = new JFrame();
		Preview inst = new Preview(frame);
		inst.setVisible(true);
	}

	/**
	 *  Create the Preview dialog owned by the given frame.
	 */
	public Preview(JFrame frame) {
		super(frame, "Preview");
		// One default-locale formatter is shared by every numeric field.
		nformat = NumberFormat.getInstance();
		initGUI();
	}

	/** 
	 *	Associate the DalvoZo with Preview. Set it to Preview settings.
	 *	
	 *	@param mA Reference to the object DalvoZo that created Preview.
	 */
	public void setDalvoZo(DalvoZo_2 mA){
		// morphApp must be set before the dialog is used; every action handler and closing the
		// window dereference it.
		morphApp = mA;
		morphApp.initForPreview();
		
		// The orbit rotation is taken off while previewing and put back by closeActionPerformed.
		morphApp.removeOrbitRotate();				
	}

	/**
	 *
	 *	Initialise all components of Preview. 
	 *  Add listeners to the buttons.
	 */
    private void initGUI(){
        try {
            addWindowListener(new WindowAdapter() { 
               public void windowClosing(WindowEvent evt) { 
                   closeActionPerformed(null); 
               } 
            } 
          );
            {
            	editJPanel = new JPanel();
            	editJPanel.setLayout(null);
            	getContentPane().add(editJPanel);
            	{
					startXJFormattedTextField = new JFormattedTextField(nformat);
					editJPanel.add(startXJFormattedTextField);
					startXJFormattedTextField.setText("0");
					startXJFormattedTextField.setBounds(100, 35, 50, 20);
				}
            	{
            		startYJFormattedTextField = new JFormattedTextField(nformat);
            		editJPanel.add(startYJFormattedTextField);
            		startYJFormattedTextField.setText("0");
            		startYJFormattedTextField.setBounds(100, 65, 50, 20);
            	}
            	{
            		startZJFormattedTextField = new JFormattedTextField(nformat);
            		editJPanel.add(startZJFormattedTextField);
            		startZJFormattedTextField.setText("0");
            		startZJFormattedTextField.setBounds(100, 95, 50, 20);
            	}
            	{
            		startXJLabel = new JLabel();
            		editJPanel.add(startXJLabel);
            		startXJLabel.setText("Start X:");
            		startXJLabel.setBounds(30, 35, 50, 20);
            	}
            	{
            		startYJLabel = new JLabel();
            		editJPanel.add(startYJLabel);
            		startYJLabel.setText("Start Y:");
            		startYJLabel.setBounds(30, 65, 50, 20);
            	}
            	{
            		startZJLabel = new JLabel();
            		editJPanel.add(startZJLabel);
            		startZJLabel.setText("Start Z:");
            		startZJLabel.setBounds(30, 95, 50, 20);
            	}
            	{
            		endXJFormattedTextField = new JFormattedTextField(nformat);
            		editJPanel.add(endXJFormattedTextField);
            		endXJFormattedTextField.setText("0");
            		endXJFormattedTextField.setBounds(300, 35, 50, 20);
            	}
            	{
            		endYJFormattedTextField = new JFormattedTextField(nformat);
            		editJPanel.add(endYJFormattedTextField);
            		endYJFormattedTextField.setText("0");
            		endYJFormattedTextField.setBounds(300, 65, 50, 20);
            	}
            	{
            		endZJFormattedTextField = new JFormattedTextField(nformat);
            		editJPanel.add(endZJFormattedTextField);
            		endZJFormattedTextField.setText("0");
            		endZJFormattedTextField.setBounds(300, 95, 50, 20);
            	}
            	{
            		endXJLabel = new JLabel();
            		editJPanel.add(endXJLabel);
            		endXJLabel.setText("End X:");
            		endXJLabel.setBounds(230, 35, 50, 20);
            	}
            	{
            		endYJLabel = new JLabel();
            		editJPanel.add(endYJLabel);
            		endYJLabel.setText("End Y:");
            		endYJLabel.setBounds(230, 65, 50, 20);
            	}
            	{
            		endZJLabel = new JLabel();
            		editJPanel.add(endZJLabel);
            		endZJLabel.setText("End Z:");
            		endZJLabel.setBounds(230, 95, 50, 20);
            	}
            	{
            		buttonPanel = new JPanel();
            		FlowLayout buttonPanelLayout = new FlowLayout();
            		editJPanel.add(buttonPanel);
            		buttonPanel.setLayout(buttonPanelLayout);
            		buttonPanel.setBounds(180, 270, 175, 35);
            		{
            			okButton = new JButton();
            			buttonPanel.add(okButton);
            			okButton.setText("OK");
            			okButton.setPreferredSize(new java.awt.Dimension(80, 25));
            			okButton.addActionListener(new ActionListener() {
            				public void actionPerformed(ActionEvent evt) {
            					okActionPerformed(evt);
            				}
            			});
            		}
            		{
            			cancelButton = new JButton();
            			buttonPanel.add(cancelButton);
            			cancelButton.setText("Close");
            			cancelButton.setPreferredSize(new java.awt.Dimension(80, 25));
            			cancelButton.addActionListener(new ActionListener() {
            				public void actionPerformed(ActionEvent evt) {
            					closeActionPerformed(evt);
            				}
            			});
            		}
            	}
            	{
            		anglesJLabel = new JLabel();
            		editJPanel.add(anglesJLabel);
            		anglesJLabel.setText("Angles");
            		anglesJLabel.setBounds(55, 15, 70, 20);
            	}
            	{
            		jSeparator = new JSeparator();
            		editJPanel.add(jSeparator);
            		jSeparator.setBounds(110, 130, 160, 7);
            	}
            	{
            		stepsJFormattedTextField = new JFormattedTextField(nformat);
            		editJPanel.add(stepsJFormattedTextField);
            		stepsJFormattedTextField.setText("10");
            		stepsJFormattedTextField.setBounds(100, 150, 50, 20);
            	}
            	{
            		stepsJLabel = new JLabel();
            		editJPanel.add(stepsJLabel);
            		stepsJLabel.setText("Steps:");
            		stepsJLabel.setBounds(35, 150, 50, 20);
            	}
            	{
            		timeJFormattedTextField = new JFormattedTextField(nformat);
            		editJPanel.add(timeJFormattedTextField);
            		timeJFormattedTextField.setText("5");
            		timeJFormattedTextField.setBounds(300, 150, 50, 20);
            	}
            	{
            		timeJLabel = new JLabel();
            		editJPanel.add(timeJLabel);
            		timeJLabel.setText("Time (seconds):");
            		timeJLabel.setBounds(180, 150, 100, 20);
            	}
            	{
            		jSeparator = new JSeparator();
            		editJPanel.add(jSeparator);
            		jSeparator.setBounds(110, 180, 160, 7);
            	}
				{
					saveJpegCheckBox = new JCheckBox();
					editJPanel.add(saveJpegCheckBox);
					saveJpegCheckBox.setText("Save JPEGs");
					saveJpegCheckBox.setBounds(15, 190, 85, 30);
					saveJpegCheckBox.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent evt) {
							// These fields are referenced when the box changes, not when the
							// listener is built, so creating them after this block is fine.
							directoryJTextField.setEnabled(saveJpegCheckBox.isSelected());
							browseJButton.setEnabled(saveJpegCheckBox.isSelected());
							saveMovieCheckBox.setEnabled(saveJpegCheckBox.isSelected());
							scaleJLabel.setEnabled(saveJpegCheckBox.isSelected());
							scaleJLabel2.setEnabled(saveJpegCheckBox.isSelected());
							scaleJFormattedTextField.setEnabled(saveJpegCheckBox.isSelected());

							// Movie output is built from the saved JPEGs, so turning JPEGs off
							// also clears the movie option; the listener on saveMovieCheckBox then
							// disables its own fields.
							if(!saveJpegCheckBox.isSelected())
								saveMovieCheckBox.setSelected(false);
						}
					});
				}
				{
					  directoryJPanel = new JPanel();
					  editJPanel.add(directoryJPanel);
					  directoryJPanel.setBounds(105, 190, 260, 40);
					  FlowLayout thisLayout = new FlowLayout(FlowLayout.LEFT);
					  directoryJPanel.setLayout(thisLayout);
					  {
					   directoryJTextField = new JTextField();
					   directoryJTextField.setEnabled(false);
					   directoryJPanel.add(directoryJTextField);
					   directoryJTextField.setText("Press Browse");
					   directoryJTextField.setBounds(133, 203, 63, 28);
					   directoryJTextField.setEditable(false);
					   directoryJTextField.setPreferredSize(new java.awt.Dimension(160, 22));
					  }
					  {
					   browseJButton = new JButton();
					   browseJButton.setEnabled(false);
					   directoryJPanel.add(browseJButton);
					   browseJButton.setText("Browse");
					   browseJButton.setPreferredSize(new java.awt.Dimension(70, 25));
					   browseJButton.addActionListener(new ActionListener() {
						   public void actionPerformed(ActionEvent evt) {
							   chooseDirectory();
						   }
					   });
				  }
				}
				{
					saveMovieCheckBox = new JCheckBox();
					editJPanel.add(saveMovieCheckBox);
					saveMovieCheckBox.setText("Save Movie");
					saveMovieCheckBox.setBounds(15, 230, 85, 30);
					saveMovieCheckBox.setEnabled(false);
					saveMovieCheckBox.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent evt) {
							movieJTextField.setEnabled(saveMovieCheckBox.isSelected()); 
							browseMovieJButton.setEnabled(saveMovieCheckBox.isSelected());
						}
					});
				}
				{
					  movieJPanel = new JPanel();
					  editJPanel.add(movieJPanel);
					  movieJPanel.setBounds(105, 225, 260, 40);
					  FlowLayout thisLayout = new FlowLayout(FlowLayout.LEFT);
					  movieJPanel.setLayout(thisLayout);
					  {
					   movieJTextField = new JTextField();
					   movieJTextField.setEnabled(false);
					   movieJPanel.add(movieJTextField);
					   movieJTextField.setText("Press Browse");
					   movieJTextField.setEditable(false);
					   movieJTextField.setPreferredSize(new java.awt.Dimension(160, 22));
					  }
					  {
					   browseMovieJButton = new JButton();
					   browseMovieJButton.setEnabled(false);
					   movieJPanel.add(browseMovieJButton);
					   browseMovieJButton.setText("Browse");
					   browseMovieJButton.setPreferredSize(new java.awt.Dimension(70, 25));
					   browseMovieJButton.addActionListener(new ActionListener() {
						   public void actionPerformed(ActionEvent evt) {
						    	chooseMovieOutput();
						   }
					   });
				  }
				}
				{
					scaleJFormattedTextField = new JFormattedTextField(nformat);
					scaleJFormattedTextField.setEnabled(false);
					editJPanel.add(scaleJFormattedTextField);
					scaleJFormattedTextField.setText("100");
					scaleJFormattedTextField.setBounds(100, 270, 50, 20);
				}
				{
					scaleJLabel = new JLabel();
					scaleJLabel.setEnabled(false);
					editJPanel.add(scaleJLabel);
					scaleJLabel.setText("Scale:");
					scaleJLabel.setBounds(30, 265, 60, 20);
				}
				{
					scaleJLabel2 = new JLabel();
					scaleJLabel2.setEnabled(false);
					editJPanel.add(scaleJLabel2);
					scaleJLabel2.setText("(% of Screen)");
					scaleJLabel2.setBounds(20, 280, 70, 20);
				}
			}
            {
            	playJPanel = new JPanel();
            	getContentPane().add(playJPanel);
            	playJPanel.setBounds(7, 0, 196, 35);
            	FlowLayout thisLayout = new FlowLayout();
            	playJPanel.setLayout(thisLayout);
            	{
            		rewindJButton = new JButton();
            		playJPanel.add(rewindJButton);
            		rewindJButton.setPreferredSize(new Dimension(30, 30));
            		rewindJButton.setIcon(new ImageIcon("icons/reverse.gif"));
            		rewindJButton.addActionListener(new ActionListener() {
            			public void actionPerformed(ActionEvent evt) {
            				rewindActionPerformed(evt);
            			}
            		});
            	}
            	{
            		playJButton = new JButton();
            		playJPanel.add(playJButton);
            		playJButton.setIcon(new ImageIcon("icons/play.gif"));
            		playJButton.setPreferredSize(new java.awt.Dimension(30, 30));
            		playJButton.addActionListener(new ActionListener() {
            			public void actionPerformed(ActionEvent evt) {
            				playActionPerformed(evt);
            			}
            		});
            	}
            	{
            		backJButton = new JButton();
            		playJPanel.add(backJButton);
            		backJButton.setText("Edit");
            		backJButton.setPreferredSize(new java.awt.Dimension(75, 30));
            		backJButton.addActionListener(new ActionListener() {
            			public void actionPerformed(ActionEvent evt) {
            				playJPanel.setVisible(false);
            				max();
            				editJPanel.setVisible(true);
            			}
            		});
            	}
            }
            playJPanel.setVisible(false);
            editJPanel.setVisible(true);
            editJPanel.setBounds(0, 0, 400, 360);
            // A null layout is what lets the setBounds calls on editJPanel and playJPanel take
            // effect; both panels occupy the same area, with one shown at a time.
            getContentPane().setLayout(null);
            Dimension dSize = new Dimension(400,360);
            this.setSize(dSize);
            this.setPreferredSize(dSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
	/**
	 *   adjust the window to he animation section.
	 */
    private void min(){
    	// Just large enough for playJPanel's three buttons (196 wide at bounds 7,0,196,35).
    	Dimension resize = new Dimension(200, 65);
    	this.setSize(resize);
    	this.setPreferredSize(resize);
    }
    
	/**
	 *  adjust the window to the option section.
	 */
    private void max(){
    	Dimension resize = new Dimension(400, 360);
    	this.setSize(resize);
    	this.setPreferredSize(resize);
    }
    
	/** 
	 * 	Choose the output directory for saving JPEGs.
	 *
	 */
    private void chooseDirectory(){
    	JDirectoryChooser dChooser;
		// Starts in the last chosen directory when there is one; the JPEG directory is remembered
		// across openings of the dialog.
		if(currentDirectory == null){
			dChooser = new JDirectoryChooser();
		}
		else{
			dChooser = new JDirectoryChooser(currentDirectory);
		}
		int	ret = dChooser.showSaveDialog(getParent());
		if (ret == JDirectoryChooser.APPROVE_OPTION) {
			currentDirectory = dChooser.getSelectedFile();
			directoryJTextField.setText(currentDirectory.toString());
		} 	
    }
    
	/**
	 * 	Choose the output file for the movie.
	 * 
	 */
    private void chooseMovieOutput(){
		JFileChooser chooser;
		// The movie chooser also opens in the JPEG output directory when that has been chosen.
		if(currentDirectory == null){
			chooser = new JFileChooser();
		}
		else{
			chooser = new JFileChooser(currentDirectory);
		}
		
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		
		ExampleFileFilter movFilter = new ExampleFileFilter();
		movFilter.addExtension("mov");
		movFilter.setDescription("Quicktime Movie File");

		//Add custom file filter to the fileChooser.
		chooser.addChoosableFileFilter(movFilter);
		// Only the .mov filter is offered, but the extension check below still accepts a typed
		// ".avi" name.
		chooser.setAcceptAllFileFilterUsed(false);

		//Show it.
		int returnVal = chooser.showSaveDialog(this);

		//Process the results.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			movieFile = chooser.getSelectedFile();
			String movieFileS = movieFile.toString();
			// Takes the last four characters as the extension; a name shorter than four characters
			// makes substring throw StringIndexOutOfBoundsException.
			movieFileS = movieFileS.substring(movieFileS.length()-4,movieFileS.length());
			// Keeps a chosen ".mov" or ".avi" name (any case) and appends ".mov" to anything else,
			// so "clip" becomes "clip.mov".
			if(!(movieFileS.compareToIgnoreCase(".mov") == 0) && !(movieFileS.compareToIgnoreCase(".avi") == 0)){				
				movieFile = new File(movieFile.toString()+".mov");
			}
			movieJTextField.setText(movieFile.toString());
		}
    }
    
	/**
	 *  Called when the Preview window is closed by the user.
	 *  Revert DalvoZo from Preview settings, restore the
	 *  OrbitRotate Behaviour and hide the Preview window.
	 *  
	 * 	@param evt Information about the event that happened.
	 */
    private void closeActionPerformed(ActionEvent evt){
		// Called for both the Close button and the window close box, with evt null in the latter
		// case, so the event is not read here.
		morphApp.removePreview();
		//resume the orbit rotate behavior
		morphApp.addOrbitRotate();			
		morphApp.redisplay();
	    // hide this dialog
        setVisible(false);
        // run garbage collector - don't want to much memory taken up
        System.gc();
    }
    
	/** Take a set of screen shots and build the Movie using MovieMaker.
	 *  
	 * 	@param evt Information about the event that happened.
	 */
    private void playActionPerformed(ActionEvent evt){
    	// Reads the field text with the fields' own locale formatter, so grouping and a decimal
    	// comma ("1,5") are accepted; empty text throws NumberFormatException.
    	double time = parseField(timeJFormattedTextField);
    	double steps = parseField(stepsJFormattedTextField);
    	
    	// Deltas are relative to the start angles stored by okActionPerformed; before OK is
    	// pressed these are 0.
    	double xAngle = parseField(endXJFormattedTextField)-startX;
    	double yAngle = parseField(endYJFormattedTextField)-startY;
    	double zAngle = parseField(endZJFormattedTextField)-startZ;
    	
    	// Delay between frames in milliseconds: 5 seconds over 10 steps gives 5000/10 = 500 ms.
    	// Zero steps gives Infinity here, and Math.round turns that into Long.MAX_VALUE.
    	long gap = Math.round(time*1000/steps);
    	
    	double xAngleStep =xAngle/steps;
    	double yAngleStep =yAngle/steps;
    	double zAngleStep =zAngle/steps;
    	
		ScreenShot screen = null;
		String newName = null;
		Vector<File> fileVec = new Vector<File>();
		
    	if(saveJpegCheckBox.isSelected()){	
    		if(currentDirectory == null){
    			morphApp.setStatusError("Please specify JPEG output directory.");
    			return;
    		}
    		// create a new in memory screen shot taker
    		screen = (new ScreenShot(morphApp.getCanvas(), morphApp.getUniverse(), 1.0f));
    		// The scale field is a percentage: 100 gives an off-screen scale of 1.0, 50 gives 0.5.
    		screen.setOffScreenScale((float)parseField(scaleJFormattedTextField)/100.0f);
    		// newName is the base name; getSaveImageName saves the next numbered frame under it
    		// and returns the name of the file written.
    		newName = currentDirectory.toString()+"/capture";
    		// create the first image
    		fileVec.addElement(new File(screen.getSaveImageName(newName)));
    	}
		// Runs floor(steps) times for a fractional count, while the step angles use the unrounded
		// value, so 2.5 steps rotates only 2/2.5 of the requested span.
		for(int i = 1; i <= steps; i++){
			// Rotates by the per-step delta, not to an absolute angle, so the total reached
			// depends on startX/Y/Z having been applied by okActionPerformed first.
			morphApp.rotateXYZ(xAngleStep, yAngleStep, zAngleStep); 
			// if there is no name file then there is not save option selected
			if(saveJpegCheckBox.isSelected()){					
		        // if there is next file name get one
		        if(screen != null && newName != null){
					// save a new frame in the next incremental file name and grab it in a vector
					// for potential movie building
					fileVec.addElement(new File(screen.getSaveImageName(newName)));
		        }
			}
			try {
				// Sleeps on the event dispatch thread, so the dialog does not repaint or respond
				// to clicks until the whole run ends; an interruption just skips the rest of that
				// pause.
				Thread.sleep(gap); 
			}
			catch (InterruptedException ie) {}	
		}
		if(saveJpegCheckBox.isSelected()){
			morphApp.setStatus("JPEG Files Saved : "+currentDirectory.toString()+"/");
		}
    	// Set before any movie is built, so rewind works even when movie saving fails or returns
    	// early.
    	performed=true;
		// if the user want to build a movie then we can
		if(saveMovieCheckBox.isSelected()){
			if(movieFile == null) {
				morphApp.setStatusError("Movie File Not Saved: No filename specified.");
				// before we stick this screen shot taker free for garbage collection, 
				// ask it to free its resources. For these screen shot takers we allocate
				// a separate off screen buffers for each new screen shot taker 
				screen.removeCanvas();
				screen = null;
				// schedule garbage collection!
				System.gc();
				return;
			}
			// construct movie maker
			File jpegFiles[] = fileVec.toArray(new File[0]);
			// Steps over seconds: 10 steps over 4 seconds gives 2.5 fps.
			double frameRate = steps/time;
			MovieMaker movMaker;
			try {
		        // Frame size comes from the screen shot taker, so the movie matches the scaled
		        // JPEG size.
		        movMaker = new MovieMaker(screen.getDimension().width, screen.getDimension().height, frameRate, movieFile, jpegFiles);
				movMaker.makeMovie();
				morphApp.setStatus("Movie File Saved : "+movieFile.toString());
			} catch (Exception e) {
				e.printStackTrace();
				morphApp.setStatusError("Movie File Not Saved: " + e.getMessage());
			}
		}
		// before we stick this screen shot taker free for garbage collection, 
		// ask it to free its resources. For these screen shot takers we allocate
		// a separate off screen buffers for each new screen shot taker 
		if(saveJpegCheckBox.isSelected()){
			// Only built when JPEGs were saved, so only released then; the early return at the
			// missing movie file releases it separately.
			screen.removeCanvas();
			screen = null;
		}
        // schedule garbage collection!
        System.gc();
    }
    
    private double parseField(JFormattedTextField field){
    	try {
    		return nformat.parse(field.getText()).doubleValue();
    	} catch (java.text.ParseException e) {
    		return Double.parseDouble(field.getText());
    	}
    }

	/**
	 *  Return the object to the start angles after the animation was played.
	 *  This is accessed by pressing the rewind button.
	 *
	 *	  @param evt Information about the event that happened.
	 */
    private void rewindActionPerformed(ActionEvent evt){	 
		// Guarded so a second rewind, or a rewind before any play, does not rotate by the start
		// angles again.
		if(performed){
			morphApp.resetPreviewRotate();
			// Rewinds by resetting and then re-applying the start angles, the same order as
			// okActionPerformed.
			morphApp.rotateXYZ(startX,startY,startZ);
			performed =false;
		}
    }
    
	/**
	 *   Reset the Preview rotate behaviour, rotate the object to the start
	 *   angles and switch to the animation section.
	 *
	 *	  @param evt ActionEvent that is generated by pressing the button.
	 */
    private void okActionPerformed(ActionEvent evt){
    	// Reset comes before rotateXYZ because rotations are relative; without it the start angles
    	// would add onto any earlier preview rotation.
    	morphApp.resetPreviewRotate();	
    	startX = parseField(startXJFormattedTextField);
    	startY = parseField(startYJFormattedTextField);
    	startZ = parseField(startZJFormattedTextField);
    	morphApp.rotateXYZ(startX,startY,startZ);
    	// Swaps to the small play window; the Edit button reverses this with max().
    	editJPanel.setVisible(false);
    	min();
    	playJPanel.setVisible(true);
    }

}
