/*
 * Opens a control window that blends a Java 3D Morph between key shapes. The top slider stands for
 * time, and each move sets the morph weights by linear interpolation between the two key times
 * around it, then repaints the canvas. The play button starts a thread that steps that slider one
 * unit at a time, pauses as many milliseconds as the bottom slider shows and, if asked, saves each
 * frame as a JPEG in a chosen directory. Closing the window stops play and calls removeMorph on
 * the owning DalvoZo2.
 */
package DalvoZo;

import DalvoZo.capture.ScreenShot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Morph;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MorphViewer extends javax.swing.JFrame implements Runnable
{
	Morph morph;
	/**
	 * Times of the key shapes, sorted ascending; weight i goes with timePoints[i], and the last
	 * time sets the top slider's range.
	 */
	ArrayList<Double> timePoints;
	double totalTime;
	DalvoZo2 dalvozo;
	Canvas3D canv;
	boolean playing=false;
	/**
	 * Marks the one play thread allowed to run; replacing or clearing it makes any older thread
	 * leave its loop.
	 */
	private volatile Thread playThread;
	ScreenShot screenShot;
	JFileChooser fileDialog;
	File file;

    /** Creates new form MorphViewer */
    public MorphViewer(DalvoZo2 dalvozo, Canvas3D canv,Morph morph, ArrayList<Double> timePoints,double totalTime)
    {
        initComponents();
		this.morph=morph;
		this.timePoints=timePoints;
		this.totalTime=totalTime;
		this.dalvozo=dalvozo;
		this.canv=canv;
		// Runs after initComponents so that it replaces the EXIT_ON_CLOSE set there; closing this
		// frame then disposes it instead of ending the whole program.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		// Slider units equal time units truncated to int: a last time of 25.0 gives a range of 0
		// to 25.
		jSlider1.setMaximum((int)(double)timePoints.get(timePoints.size()-1));
		Hashtable labelTable=new Hashtable();
		for(int i=0;i<timePoints.size();i++)
		{
			double t=timePoints.get(i);
			// Each key time gets a label at its truncated position; for example, 12.5 is shown as
			// "12.5" at position 12.
			labelTable.put(new Integer((int)t), new JLabel(""+t));
			screenShot=new ScreenShot(canv, dalvozo.getMainViewPlatform(), 1.0f);
		}
		jSlider1.setLabelTable(labelTable);
		jSlider1.setPaintLabels(true);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jSlider1 = new JSlider();
        jToggleButton1 = new JToggleButton();
        jLabel1 = new JLabel();
        jSlider2 = new JSlider();
        saveJpegsCheckBox = new JCheckBox();
        browseButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jSlider1.setToolTipText("Frame select slider");
        jSlider1.setValue(0);
        jSlider1.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jSlider1StateChanged(evt);
            }
        });

        jToggleButton1.setIcon(new ImageIcon(getClass().getResource("/DalvoZo/icons/Play24.gif")));
        jToggleButton1.setToolTipText("Play / pause animation");
        jToggleButton1.setSelectedIcon(new ImageIcon(getClass().getResource("/DalvoZo/icons/Pause24.gif")));
        jToggleButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jToggleButton1ActionPerformed(evt);
            }
        });

        jLabel1.setText("<html><p align=\"center\">Use the top slider to adjust the morph amount or the play button to animate.  The bottom slider selects the pause between frames. When finished exit this frame to return to normal view.</p></html>");

        jSlider2.setMajorTickSpacing(1000);
        jSlider2.setMaximum(1000);
        jSlider2.setMinorTickSpacing(100);
        jSlider2.setPaintLabels(true);
        jSlider2.setPaintTicks(true);
        jSlider2.setToolTipText("Frame pause (ms)");
        jSlider2.setValue(0);

        saveJpegsCheckBox.setText("Save jpegs");
        saveJpegsCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveJpegsCheckBoxActionPerformed(evt);
            }
        });

        browseButton.setText("Browse");
        browseButton.setEnabled(false);
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jToggleButton1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSlider2, GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(35, 35, 35)
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 342, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jSlider1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(224, Short.MAX_VALUE)
                .addComponent(saveJpegsCheckBox)
                .addGap(18, 18, 18)
                .addComponent(browseButton)
                .addGap(18, 18, 18))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSlider1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(saveJpegsCheckBox)
                    .addComponent(browseButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jSlider2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jToggleButton1)
                        .addGap(32, 32, 32))))
        );
        pack();
    }

    private void jSlider1StateChanged(ChangeEvent evt)
	{
		int val=jSlider1.getValue();
		totalTime=(timePoints.get(timePoints.size()-1));
		
		// d maps the slider value back to a time; when the last time is a whole number, d equals
		// the slider value.
		double d=val*totalTime/(double)jSlider1.getMaximum();
		// binary search for the two time points surrounding d
		int lower=0,upper=timePoints.size();
		// Assumes timePoints is sorted with at least two entries. The loop ends with upper ==
		// lower+1 and timePoints[upper] >= d, and timePoints[lower] < d unless lower stayed 0.
		// Example with times 0, 10, 25 and d=15: mid 1 gives lower=1, then mid 2 gives upper=2.
		while(upper>lower+1)
		{
			int mid=(upper+lower)/2;
			double t=timePoints.get(mid);
			if(t<d) lower=mid;
			else upper=mid;
		}
		// All weights are zeroed so only the two bracketing shapes contribute.
		double w[]=morph.getWeights();
		for(int i=0;i<w.length;i++)
		w[i]=0;
		
		// Continuing the example, w[2]=(15-10)/(25-10)=1/3 and w[1]=2/3; the two weights always
		// sum to 1.
		w[upper]=(d-timePoints.get(lower))/(timePoints.get(upper)-timePoints.get(lower));
		w[lower]=1-w[upper];
		morph.setWeights(w);
		// Paints at once with the canvas's own graphics, so each step of play shows up.
		canv.paint(canv.getGraphics());
		
		
	}

    private void formWindowClosing(WindowEvent evt)
	{
		// Clearing playThread makes a running thread fail its identity check, so it also skips
		// resetting the toggle when it ends.
		playing=false;
		playThread=null;
		dalvozo.removeMorph();
		
	}

    private void jToggleButton1ActionPerformed(ActionEvent evt)
	{
		if(jToggleButton1.isSelected())
		{
			// Each press starts a new thread; storing it in playThread makes any earlier one stop
			// at its next check.
			Thread t=new Thread(this);
			playThread=t;
			t.start();
		}
		else
			playing=false;
		
	}

    private void saveJpegsCheckBoxActionPerformed(ActionEvent evt)
	{
		browseButton.setEnabled(saveJpegsCheckBox.isSelected());
	}

    private void browseButtonActionPerformed(ActionEvent evt)
	{
		//get save file interface
      fileDialog=new JFileChooser();
      fileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fileDialog.setCurrentDirectory(new File(System.getProperty("user.dir")));
      int returnVal = fileDialog.showSaveDialog(this);
      // The directory is kept only on approval; cancelling leaves the previous choice, or null, in
      // which case no frames are saved.
      if (returnVal==JFileChooser.APPROVE_OPTION)
        file =fileDialog.getSelectedFile();
	}
	public void run()
	{
		playing=true;
		while(playing && Thread.currentThread()==playThread)
		{
				int currentVal=jSlider1.getValue();
				currentVal++;
				// Play stops once the next value would reach the slider's maximum. setValue fires
				// jSlider1StateChanged, which updates the weights and repaints.
				if(currentVal>=jSlider1.getMaximum()) break;
				jSlider1.setValue(currentVal);
				
				
				if(saveJpegsCheckBox.isSelected())
				if(file!=null)
				{
					// Files are named by slider value, for example frame12.jpg in the chosen
					// directory, so a later run into the same directory overwrites them.
					String frame=file.getPath()+File.separator+"frame"+currentVal+".jpg";
					screenShot.snapImageFile(frame);
				}
				
				try
				{
					// Sleeps 0 to 1000 ms as set on the bottom slider; the value is read on each
					// step, so it can change during play.
					Thread.sleep(jSlider2.getValue());
				}catch(InterruptedException e)
				{
					
				}
			
		}

		// Only the thread still registered resets the toggle, so a replaced thread never unpresses
		// the button of a newer run.
		if(Thread.currentThread()==playThread)
		{
			playing=false;
			jToggleButton1.setSelected(false);
		}
	}
        
   
    private JButton browseButton;
    private JLabel jLabel1;
    private JSlider jSlider1;
    private JSlider jSlider2;
    private JToggleButton jToggleButton1;
    private JCheckBox saveJpegsCheckBox;
    
}
