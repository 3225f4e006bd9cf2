package DalvoZo.capture;

import Facemorph.FloatImage;

import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DepthComponentFloat;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Raster;
import javax.media.j3d.Screen3D;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3f;

/**
 * <p>
 * Title: ScreenShot
 * </p>
 * <p>
 * Description:  Takes a snapshot of the Canvas3D and save the display results
 * to an image file. You can select the off-line rendering resolution, or
 * set the scale sized based upon the physical screen size. For example,
 * scale the off-line buffer to match your screen display.
 * </p>
 */

public class ScreenShot extends Canvas3D {

	private static final long serialVersionUID = 3418500442953588662L;
    // on-screen canvas being captured
  private Canvas3D canvas;   
  private SimpleUniverse universe;
  private ViewingPlatform viewP;
  private Dimension dim;
  private float offScreenScale = 1.0f;
  private int counter = 0;
  private int totalCount = 1;
  private String imageType = "jpg";
  FloatImage depth;

  private JPanel controlPanel = null;
  JFileChooser fileDialog;
  boolean captureDepth = false;
  JTextField filenameTF;
  JTextField scaleTF;
  JLabel sizeLabel;

  /**
   * Constructor for default SimpleUniverse.
   * @param canvas Canvas3D to be "ScreenShot'd"
   * @param universe SimpleUniverse
   * @param scale float
   */
  public ScreenShot(Canvas3D canvas, SimpleUniverse universe, float scale) {
    super(SimpleUniverse.getPreferredConfiguration(), true);
    this.canvas = canvas;
    this.universe = universe;
    universe.getViewer().getView().addCanvas3D(this);
    setOffScreenScale(scale);
  }
  
  /**
   * Constructor using Viewing Platform from source code.
   * @param canvas Canvas3D
   * @param viewP ViewingPlatform
   * @param scale float
   */
  public ScreenShot(Canvas3D canvas, ViewingPlatform viewP, float scale) {
	    super(SimpleUniverse.getPreferredConfiguration(), true);
	    this.canvas = canvas;
	    this.viewP = viewP;
	    viewP.getViewers()[0].getView().addCanvas3D(this);
	    setOffScreenScale(scale);
  }
  
  /**
   * Constructor using Viewing Platform from source code.
   * @param canvas Canvas3D
   * @param viewP ViewingPlatform
   * @param width int
   * @param height int
   */
  public ScreenShot(Canvas3D canvas, ViewingPlatform viewP, int width, int height) {
	    super(SimpleUniverse.getPreferredConfiguration(), true);
	    this.canvas = canvas;
	    this.viewP = viewP;
	    viewP.getViewers()[0].getView().addCanvas3D(this);
	    setOffScreenSize(width, height);
  }
  
  public void setTotalCount(int totalCount) {
	  this.totalCount = totalCount;
  }

  /**
   * Renders into a temporary width x height RGB buffer, then puts the previous off-screen buffer
   * back so other callers see it unchanged; the returned image comes from the temporary buffer.
   */
  private BufferedImage doRender(int width, int height) {
      ImageComponent2D offScreenBuffer = getOffScreenBuffer();

    BufferedImage bImage = new BufferedImage(width, height,
        BufferedImage.TYPE_INT_RGB);
    ImageComponent2D buffer = new ImageComponent2D(ImageComponent2D.FORMAT_RGB,
        bImage);

    setOffScreenBuffer(buffer);
    renderOffScreenBuffer();
    // renderOffScreenBuffer only starts the render, so the image must not be read until this wait
    // returns.
    waitForOffScreenRendering();

    bImage = getOffScreenBuffer().getImage();
    setOffScreenBuffer(offScreenBuffer); //restore back!

    return bImage;
  }
  
  /**
   * Saves an image file of the render Canvas3D.
   * @param filename Location to store the image file.
   */
  public void snapImageFile(String filename) {
	  snapImageFile(filename, null);
  }

  public void snapImageFile(String filename, String depthFile) {
	// The flag must be set before rendering because postRender reads it during that render and
	// fills depth only when it is true.
	captureDepth = (depthFile != null);
    // dim holds the size from the last setOffScreenScale, setOffScreenSize or control-panel call;
    // at scale 1.5 on a 1280 x 1024 screen this is 1920 x 1536.
    BufferedImage bImage = doRender(dim.width, dim.height);

    try (FileOutputStream fos = new FileOutputStream(filename);
         BufferedOutputStream bos = new BufferedOutputStream(fos)) {

      ImageIO.write(bImage, imageType, bos); //bImage is the BufferedImage

      // depth was filled by postRender during the render above, so it holds the depth of this same
      // frame.
      if(captureDepth)
    	  depth.write(depthFile);

      bos.flush();
      fos.close();
    }
    catch (Exception e) {
      // Failures are only printed, so a caller cannot tell whether the file was written.
      e.printStackTrace();
    }
  }

  /**
   * Sets the off-Screen rendering size based upon the canvas size and a scale factor.
   * @param offScreenScale the value that will scale the off-screen rendering size.
   */
  public void setOffScreenScale(float offScreenScale) {
    // The physical screen size is scaled along with the pixel size so the field of view stays the
    // same and the capture shows what the canvas shows, only at higher resolution.
    this.offScreenScale = offScreenScale;

    // resize the Screen3D
    Screen3D sOn = canvas.getScreen3D();
    Screen3D sOff = this.getScreen3D();
    
    dim = sOn.getSize();
    // Dimension fields are ints, so the product is truncated: 1023 x 1.5 gives 1534.
    dim.width *= offScreenScale;
    dim.height *= offScreenScale;

    sOff.setSize(dim);
    sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() *
                                offScreenScale);
    sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() *
                                 offScreenScale);
  }
  
  /**
   * Sets an exact pixel size; the physical size is scaled by width and height separately, so an
   * aspect ratio other than the screen's stretches the image.
   */
  public void setOffScreenSize(int width, int height) {
	    Screen3D sOn = canvas.getScreen3D();
	    canvas.setSize(sOn.getSize());
	    canvas.doLayout();

	    Screen3D sOff = this.getScreen3D();
	    
	    dim = sOn.getSize();
	    dim.width = width;
	    dim.height = height;

	    // Ratios to the on-screen size, e.g. 2560 / 1280 = 2.0 doubles the physical width.
	    double widthRatio = (double)width / sOn.getSize().width;
	    double heightRatio = (double)height / sOn.getSize().height;
	    sOff.setSize(dim);
	    sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() *
	                                widthRatio);
	    sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() *
	                                 heightRatio);
  }
  
  /**
   * Captures the depth buffer after each frame when depth capture is enabled.
   */
  @Override
  public void postRender() {
    J3DGraphics2D g2d = getGraphics2D();
    // Reading the colour and depth raster after every frame is costly, so it runs only while a
    // depth file was requested.
    if(captureDepth) {
	    int width = getWidth();
	    int height = getHeight();
	    BufferedImage bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	    ImageComponent2D buffer = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, bImage);
	    DepthComponentFloat depthComp = new DepthComponentFloat(width, height);
	    GraphicsContext3D ctx = getGraphicsContext3D();
	    Raster ras = new Raster(new Point3f(), Raster.RASTER_COLOR_DEPTH,
	    		0, 0,
	    		width, height,
	    		buffer, depthComp);
	    ctx.readRaster(ras);
	    depth = new FloatImage(width, height);
	    // Depth values are copied into a new FloatImage each frame, so snapImageFile writes the
	    // latest one.
	    depthComp.getDepthData(depth.getData());
    }
    g2d.flush(true);
  }

  /**
   * Gets the off-Screen rendering scale
   * @return float, current off-screen rendering scale.
   */
  public float getOffScreenScale() {
    return offScreenScale;
  }

  /**
   * Removes this canvas from the view.
   */
  public void removeCanvas() {
	  // Only one of universe or viewP is set, depending on the constructor used.
	  if(universe != null) 
		  universe.getViewer().getView().removeCanvas3D(this);
	  else
		  viewP.getViewers()[0].getView().removeCanvas3D(this);
  }
  
  public Dimension getDimension() {
	  // A copy is returned so callers cannot change the size used for rendering.
	  return (Dimension)dim.clone();
  }

  public JPanel getControlPanel(int w, int h) {

	 if(controlPanel == null) {
		 // The first call overwrites the render size with w x h; later calls return the existing
		 // panel and ignore w and h.
		 dim.width = w;
		 dim.height = h;
		 controlPanel = new JPanel();
		 JButton btSave = new JButton("Save");
		 JLabel label2 = new JLabel("Filename:");
		 JLabel label3 = new JLabel("Scale: ");
		 sizeLabel = new JLabel("Screenshot size - "+dim.width+" x "+dim.height);
		 filenameTF = new JTextField("screenshot_1."+imageType);
		 scaleTF = new JTextField("1.0", 4);


		 filenameTF.setToolTipText("<html>Supports several image file formats, as<br> .png, .jpg, .bmp, etc.");
		 scaleTF.setToolTipText("Set the scale based upon your video screen.");
		 btSave.setToolTipText("Save image on disk.");

		 btSave.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 String name = filenameTF.getText();
				 // The image format follows the file extension, e.g. "shot.png" gives "png"; a
				 // name with no dot makes the whole name the format.
				 imageType = name.substring(name.lastIndexOf(".") + 1, name.length());
				 snapImageFile(name);
			 }
		 });

		 scaleTF.addActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 String scale = scaleTF.getText();
				 // The old scale is kept so that text which is not a number leaves the scale
				 // unchanged and puts the old value back in the field.
				 float temp = offScreenScale;

				 try {
					 offScreenScale = Float.parseFloat(scale);
					 setOffScreenScale(offScreenScale);
					 sizeLabel.setText("ScreenShot - "+dim.width+" x "+dim.height);
				 }
				 catch (Exception ex) {
					 ex.printStackTrace();
					 offScreenScale = temp;
					 scaleTF.setText(offScreenScale +"");
				 }
			 }
		 });

		 controlPanel.setLayout(new BorderLayout());
		 controlPanel.add(sizeLabel, BorderLayout.NORTH);

		 JPanel pan2 = new JPanel();
		 pan2.setLayout(new GridLayout(2,3,2,2));

		 JButton browseButton = new JButton("Browse");
		 browseButton.addActionListener(new ActionListener() {

			 public void actionPerformed(ActionEvent e) {

				 fileDialog = new JFileChooser();

				 fileDialog.setSelectedFile(new File(filenameTF.getText()));
				 fileDialog.setCurrentDirectory(new File(System.getProperty("user.dir")));

				 int returnVal = fileDialog.showSaveDialog(controlPanel);

				 if (returnVal == JFileChooser.APPROVE_OPTION) {

					 File file = fileDialog.getSelectedFile();
					 filenameTF.setText(file.getPath());
				 }
			 }
		 });

		 pan2.add(label2);
		 pan2.add(filenameTF);
		 pan2.add(browseButton);

		 pan2.add(label3);
		 pan2.add(scaleTF);

		 controlPanel.add(pan2, BorderLayout.CENTER);
		 controlPanel.add(btSave, BorderLayout.SOUTH);
	 }
		 
	return controlPanel;
  }
  
  
  public String getSaveImageName(String name) {
	  return getSaveImageName(name, null);
  }

  /**
   * Pads the counter with zeros to the number of digits in totalCount, e.g. counter 7 of 120 gives
   * "007", so names sort in order.
   */
  public String getSaveImageName(String name, String depthName) {
	String countStr = ""+counter;
	String totalStr = ""+totalCount;
	
	while(countStr.length() < totalStr.length())
		countStr = "0"+countStr;
	  
	name = name + countStr +"."+ imageType;
	if(depthName != null)
		depthName = depthName + countStr +".fimg";
	snapImageFile(name, depthName);
	
	// The counter advances even when writing failed, because snapImageFile does not report errors.
	counter++;
	
	return name;
  }
}
