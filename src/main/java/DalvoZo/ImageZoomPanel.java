/*
 * Shows an image scaled by zoom/sub in a scrolling panel and lets the mouse edit an overlay chosen
 * by state: template points, three feature points, a vertical midline, or a rectangle. zoomImage
 * builds the scaled copy kept in display, and paintComponent draws it with the current overlay.
 * Mouse handlers divide screen positions by zoom/sub so stored positions are image pixels;
 * mousePressed picks what to edit in pointNum and inPoint, mouseDragged moves it and mouseReleased
 * finishes it. In blend mode two images are cross-faded about midx, which is also written to the
 * Template3D as a fraction of image width.
 */
package DalvoZo;

import Facemorph.Template;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class ImageZoomPanel extends JPanel
    implements MouseListener, MouseMotionListener, Scrollable
{
	private static final long serialVersionUID = -5287996315270826912L;
    Image image;
    /**
     * Scaled copy of image or blended that is actually painted; rebuilt when zoom, the image or
     * the blend changes.
     */
    Image display;
    Image blendImg;
    Image blended;
    Template template;
    Template3D t3d ;
    private int maxUnitIncrement = 1;
    /**
     * pointNum is the grabbed point's index or -1; zoom/sub is the screen-to-image scale; midx is
     * the dividing column in image pixels.
     */
    int pointNum = -1, zoom = 1, sub = 1, midx ;
    /**
     * Width in image pixels of the cross-fade band, one twentieth of the blend image width.
     */
    int overlap ;
    /**
     * inPoint records that a press landed on a template point or the midline, so drag and release
     * move it.
     */
    boolean inPoint = false, stepDelineate = false, displayTemplate = true;
    /**
     * Feature positions in image pixels, edited in DISPLAY_POINTS and passed back to the template
     * when leaving that state.
     */
    Point2D.Float leftEye = new Point2D.Float(),
    	rightEye = new Point2D.Float(),
    	mouth= new Point2D.Float();
    Point2D.Float rectStart = new Point2D.Float();
    Point2D.Float rectEnd = new Point2D.Float();
    int state  ;
    public static final int DISPLAY_NONE = 0;
    public static final int DISPLAY_TEMPLATE = 1;
    public static final int DISPLAY_POINTS = 2;
    public static final int DISPLAY_BLENDED = 3;
    public static final int DISPLAY_MIDLINE = 4;
    public static final int DISPLAY_RECTANGLE = 5;
    
    public ImageZoomPanel(Image img, Template tmplt, Template3D t3d)
	{
		super();
		image = img;
		template = tmplt;
		this.t3d = t3d ;
		sub = 1; 
		zoom = 1; 
		if (image != null) {
			this.setSize(img.getWidth(this), img.getHeight(this));
			display = ImageZoomPanel.zoomImage(img, this, 1, 1);
			// t3d holds the midline as a fraction of image width, scaled back to pixels here: 0.5
			// on a 640-wide image gives 320.
			if (t3d != null) {
				midx = (int) (t3d.getMidX() * img.getWidth(this));
			} else {
				midx = img.getWidth(this)/2 ;
			}
		} else {
			this.setSize(100, 100);
			midx = 50 ;
		}
		state = DISPLAY_TEMPLATE;
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void paintComponent (Graphics g) 
	{
		g.clearRect(0, 0, getWidth(), getHeight());
		if (display != null) {
			g.drawImage(display, 0, 0, this);
		}
		// Overlay positions are image pixels, so they are multiplied by z to land on the scaled
		// picture; at zoom 2, sub 1 a point at (10,20) is drawn at (20,40).
		float z = (float) zoom / (float) sub;
		if (template != null && state == DISPLAY_TEMPLATE) {
			template.drawZoomed(g, 0, 0, z, z);
		} else if (template != null && state == DISPLAY_POINTS) {
			g.setColor(Color.green);
			g.drawOval((int)(leftEye.x * z -10.0f), 
				(int)(leftEye.y * z -10.0f), 20, 20);
			g.drawOval((int)(rightEye.x * z -10.0f), 
				(int)(rightEye.y * z -10.0f), 20, 20);
			g.drawOval((int)(mouth.x * z -30.0f), 
				(int)(mouth.y * z -15.0f), 60, 30);
		} else if (state == DISPLAY_BLENDED || state == DISPLAY_MIDLINE) {
			g.setColor(Color.red);
			g.drawLine(midx * zoom / sub, 0, midx * zoom / sub,
				display.getHeight(this));
		} else if (state == DISPLAY_RECTANGLE) {
			g.setColor(Color.red);
			// drawRect needs a top-left origin and non-negative size, so the four branches take
			// the smaller coordinate as origin whichever way the rectangle was dragged.
			if (rectStart.x < rectEnd.x) {
				if (rectStart.y < rectEnd.y) {
					g.drawRect((int) (rectStart.x * zoom)/sub, 
						(int) (rectStart.y * zoom)/sub, 
						(int) ((rectEnd.x - rectStart.x) * zoom)/sub, 
						(int) ((rectEnd.y - rectStart.y) * zoom)/sub);
				} else {
					g.drawRect((int) (rectStart.x * zoom)/sub, 
						(int) (rectEnd.y * zoom)/sub, 
						(int) ((rectEnd.x - rectStart.x) * zoom)/sub, 
						(int) ((rectStart.y - rectEnd.y) * zoom)/sub);
				}
			} else {
				if (rectStart.y < rectEnd.y) {
					g.drawRect((int) (rectEnd.x * zoom)/sub, 
						(int) (rectStart.y * zoom)/sub, 
						(int) ((rectStart.x - rectEnd.x) * zoom)/sub, 
						(int) ((rectEnd.y - rectStart.y) * zoom)/sub);
				} else {
					g.drawRect((int) (rectEnd.x * zoom)/sub, 
						(int) (rectEnd.y * zoom)/sub, 
						(int) ((rectStart.x - rectEnd.x) * zoom)/sub, 
						(int) ((rectStart.y - rectEnd.y) * zoom)/sub);
				}
			}
		}
	}
    
	public Template getTemplate() 
	{
		return template;
	}
    
	public void setTemplate(Template t) 
	{
		template = t;
		repaint();
	}
    
	public Point2D.Float getLeftEye() 
	{
		return leftEye;
	}
    
	public Point2D.Float getRightEye() 
	{
		return rightEye;
	}
    
	public Point2D.Float getMouth() 
	{
		return mouth;
	}
    
	public void setDisplayState (int state) 
	{
		// Entering point mode copies template points 0, 1 and 96 into the editable left eye, right
		// eye and mouth.
		if (state == DISPLAY_POINTS && template != null) {
			Point2D.Float p = template.getPoint(0);
			leftEye.x = p.x;
			leftEye.y = p.y;
			p = template.getPoint(1);
			rightEye.x = p.x;
			rightEye.y = p.y;
			p = template.getPoint(96);
			mouth.x = p.x;
			mouth.y = p.y;
		}
		// this.state is read before it is overwritten below: only a switch from point mode to
		// template mode passes the edited positions, with template indices 0, 1 and 96, to
		// affineFit.
		if (state == DISPLAY_TEMPLATE && this.state == DISPLAY_POINTS
			&& template != null) {
			template.affineFit(leftEye,rightEye,mouth,0,1,96);
		}
		if (state == DISPLAY_BLENDED && blended != null) {
            display = zoomImage(blended,this,zoom,sub);
        }
        this.state = state;
        repaint();
    }
    
    public void setImage(Image img) 
    {
        image = img;
        // A new image drops any overlay mode and puts the midline at half its width without
        // consulting t3d.
        state = DISPLAY_NONE ;
        if (img != null) {
            this.setSize(img.getWidth(this), img.getHeight(this));
            display = ImageZoomPanel.zoomImage(img, this, zoom, sub);
            midx = img.getWidth(this)/2;
        } else {
            display = null;
        }
    }
    
    public void setTemplate3D(Template3D t3d) {
    	this.t3d = t3d;
    	if (t3d != null && image != null) {
    		midx = (int) (t3d.getMidX() * image.getWidth(this));
    	}
    }
    
    public Image getImage() {
        return image;
    }
    
    public int getMidX() {
        return midx ;
    }
    
    public void setBlendImage(Image img) {
        blendImg = img;
        // The blend reads image at image's size, so image must already be set. midx goes to the
        // centre and overlap to a twentieth of the width: 400 wide gives midx 200 and overlap 20.
        if (img != null) {
            this.setSize(img.getWidth(this), img.getHeight(this));
            midx =  blendImg.getWidth(this)/2 ; 
            overlap = blendImg.getWidth(this)/20;
            state = DISPLAY_BLENDED;
            blended = this.blendCylinderImages(image, blendImg);
            display = ImageZoomPanel.zoomImage(blended,this,zoom,sub);
        } else {
            display = null;
        }
    }
    public Image getBlendedImage() {
        if (blended == null) {
            return null;
        }
        return blended;
    }
    
    public void setZoom(int zoom, int sub) {
        this.zoom = zoom;
        this.sub = sub;
        if (image != null) {
            // Rebuilt from image, not blended, and the panel is resized to it; no repaint is
            // requested here.
            display = ImageZoomPanel.zoomImage(image,this,zoom,sub);
            this.setSize(display.getWidth(this),display.getHeight(this));
        }
    }
    
    public void mouseClicked(MouseEvent e) {}
    
    public void mouseDragged(MouseEvent e) {
        int x = e.getX(), y = e.getY();
        float z = (float) zoom / (float) sub;
        
        // Template mode moves the point grabbed in mousePressed to the pointer, divided by z to
        // get image pixels.
        if (state == DISPLAY_TEMPLATE && template != null && inPoint 
            && pointNum != -1) {
            template.movePoint(pointNum,(int) (x /z), (int) (y/z));
            repaint();
        } else if (state == DISPLAY_POINTS && template != null 
        	&& pointNum != -1) {
        	// Features are numbered 0, 1 and 2 here, not by their template indices.
        	if (pointNum == 0) {
        		leftEye.x = x/z;
        		leftEye.y = y/z;
        	} else if (pointNum == 1) {
        		rightEye.x = x/z;
        		rightEye.y = y/z;
        	} else if (pointNum == 2) {
        		mouth.x = x/z;
        		mouth.y = y/z;
        	}
        	repaint();
        } else if ((state == DISPLAY_BLENDED || state == DISPLAY_MIDLINE)
            		 && inPoint) {
        	// midx follows the pointer and t3d receives it as a fraction of image width: midx 320
        	// on a 640-wide image gives 0.5.
        	midx = (int) (x/z) ;
        	if (t3d != null && image != null) {
        		t3d.setMidX((float) midx/image.getWidth(this));
        	}
            repaint();
        } else if (state == DISPLAY_RECTANGLE) {
        	rectEnd.x = x/z;
        	rectEnd.y = y/z;
        	repaint();
        }
    }
    
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseMoved(MouseEvent e) {}
    
    public void mousePressed(MouseEvent e) {
        int x = e.getX(), y = e.getY();
        
        if (template != null && state == DISPLAY_TEMPLATE) {
            float z = (float) zoom / (float) sub;
	    	// hitZoomedPoint takes image coordinates and returns -1 on a miss; inPoint then
	    	// follows whether a point was hit.
	    	pointNum = template.hitZoomedPoint((int) (x / z), (int) (y / z), z);
            if (pointNum != -1 && inPoint == false) {
                inPoint = true ;
            }
            if (pointNum == -1 && inPoint == true) {
                inPoint = false ;
            }
        } else if (template != null && state == DISPLAY_POINTS) {
            float z = (float) zoom / (float) sub;
            // Each feature is grabbed within a 20 by 20 screen-pixel box around its scaled
            // position; the left eye is tried first, so it wins where boxes overlap.
            if (x < leftEye.x * z + 10.0f && x > leftEye.x * z - 10.0f &&
            	y < leftEye.y * z + 10.0f && y > leftEye.y * z - 10.0f) {
            	pointNum = 0;
            } else if (x < rightEye.x * z + 10.0f && x > rightEye.x * z - 10.0f
            	&& y < rightEye.y * z + 10.0f && y > rightEye.y * z - 10.0f) {
            	pointNum = 1;
            } else if (x < mouth.x * z + 10.0f && x > mouth.x * z - 10.0f
            	&& y < mouth.y * z + 10.0f && y > mouth.y * z - 10.0f) {
            	pointNum = 2;
            } else {
            	pointNum = -1 ;
            }
        } else if (state == DISPLAY_BLENDED || state == DISPLAY_MIDLINE) {
            // X is the press column in image pixels by integer arithmetic; within 10 of midx grabs
            // the line. Example: zoom 2, sub 1, x=405 gives X=202, which grabs a line at 200.
            int X = x * sub / zoom;
            if (X < midx + 10 && X > midx - 10) {
                pointNum = 0 ;
                inPoint = true ;
            } else {
                inPoint = false ;
            }
        } else if (state == DISPLAY_RECTANGLE) {
        	float z = (float) zoom / (float) sub;
        	rectStart.x = x/z;
        	rectStart.y = y/z;
        } else {
            pointNum = -1 ;
        }
    }
    
    public void mouseReleased(MouseEvent e) {
        // Each release in blend mode moves midx to the release column, whether or not the line was
        // grabbed, and recomputes the whole blend and its scaled display.
        if (state == DISPLAY_BLENDED) {
            int x = e.getX();
            float z = (float) zoom / (float) sub;
            midx = (int) (x/z) ;
        	if (t3d != null && image != null) {
        		t3d.setMidX((float) midx/image.getWidth(this));
        	}
            System.out.println("midx = "+midx);
            blended = blendCylinderImages(image, blendImg);
            display = ImageZoomPanel.zoomImage(blended,this,zoom,sub);
            repaint();
        } else if (state == DISPLAY_MIDLINE && inPoint == true) {
            int x = e.getX();
            float z = (float) zoom / (float) sub;
            midx = (int) (x/z);
        	if (t3d != null && image != null) {
        		t3d.setMidX((float) midx/image.getWidth(this));
        	}
            System.out.println("midx = "+midx);
            repaint();
            inPoint = false ;
        } else if (state == DISPLAY_RECTANGLE) {
        	float z = (float) zoom / (float) sub;
        	int x = e.getX(), y = e.getY();
        	rectEnd.x = x/z;
        	rectEnd.y = y/z;
        	repaint();
        }
    }
    
	/** Create a new Image object which is nominally zoomed by zoom, and
	 *  subsampled by sub
	 */
	public static Image zoomImage(Image subjectImage, ImageObserver iob,
		int zoom, int sub) 
	{
		Toolkit tk = Toolkit.getDefaultToolkit();
		int width = subjectImage.getWidth(iob);
		int height = subjectImage.getHeight(iob);
		// Output size is the input size times zoom/sub in integer arithmetic: 100 by 50 gives 200
		// by 100 at zoom 2, sub 1, and 50 by 25 at zoom 1, sub 2.
		int w = width*zoom/sub;
		int h = height*zoom/sub;
		int pix1[] = new int[width*height];
		PixelGrabber pg = new PixelGrabber(subjectImage, 0, 0, width, height,
			pix1, 0, width);
		
		try
		{
			pg.grabPixels();
		}
		catch (InterruptedException e)
		{
			System.out.println("zoomImage grabPixels: "+e);
			// An interrupted grab returns null instead of an image.
			return null;
		}
		int pix2[] = new int[w*h];
	
		// Every sub-th source pixel in each direction fills a zoom by zoom block of the output;
		// the w and h checks drop blocks that would overrun when the size does not divide evenly.
		for (int j = 0, y = 0; j < height; j+=sub, y+=zoom) {
			for (int i = 0, x = 0; i < width; i+=sub, x+=zoom) {
				for (int t = 0; t < zoom && y+t < h; t++) {
					for (int s = 0; s < zoom && x+s < w; s++) {
						pix2[x+s + (y+t)*w] = pix1[i + j * width];
					}
				}
			}
		}
		Image zoomedImage = tk.createImage(new MemoryImageSource(
			w, h,
			ColorModel.getRGBdefault(),
			pix2,0, w));
		return zoomedImage;
	}
    
	public Dimension getPreferredSize() 
	{
		// Before anything is displayed the panel asks for a fixed 320 by 480.
		if (display == null)
			return new Dimension(320, 480);
		else
			return new Dimension(display.getWidth(this), 
			display.getHeight(this));
        }
    
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}
	public int getScrollableBlockIncrement(Rectangle visibleRect,
		int orientation, int direction)
	{
        if (orientation == SwingConstants.HORIZONTAL)
            return visibleRect.width - maxUnitIncrement;
        else
            return visibleRect.height -  maxUnitIncrement;
    }
    
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}
    public int getScrollableUnitIncrement(Rectangle visibleRect,
        int orientation, int direction) {
        
        int currentPosition = 0;
        if (orientation == SwingConstants.HORIZONTAL)
            currentPosition = visibleRect.x;
        else
            currentPosition = visibleRect.y;

        // With maxUnitIncrement at 1 both branches return 1: backwards the remainder is 0, so one
        // unit is used, and forwards gives (p+1)-p.
        if (direction < 0) {
            int newPosition = currentPosition -
                         (currentPosition / maxUnitIncrement)
                                 * maxUnitIncrement;
            return (newPosition == 0) ? maxUnitIncrement : newPosition;
        } else {
            return ((currentPosition / maxUnitIncrement) + 1)
                   * maxUnitIncrement
                   - currentPosition;
        }
    }
    
    /* Blends 2 (correctly aligned) Images together with an overlap
     * of overlap pixels.
    */
    public Image blendCylinderImages(Image img1, Image img2) {
        // Both images are read at img1's size. Columns left of midx-overlap/2 come from img1,
        // columns from midx+overlap/2 on come from img2, and those between are a linear
        // cross-fade.
        int width = img1.getWidth(this), height = img1.getHeight(this);
        int pix1[] = new int[width*height], pix2[] = new int[width*height];
        int newpix[] = new int[width*height];
        PixelGrabber pg = new PixelGrabber(img1, 0, 0, width, height,
            pix1, 0, width);

        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.out.println(e);
            return null;
        }
        pg = new PixelGrabber(img2, 0, 0, width, height, pix2, 0, width);
        try {
            pg.grabPixels();
       } catch (InterruptedException e) {
            System.out.println(e);
            return null;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < (midx-overlap/2) && x < width; x++) {
                newpix[x + y*width] = pix1[x + y*width];
            }
            int start = (midx-overlap/2);
            // Keeps a midline near the left edge from starting the band before column 0.
            if (start < 0) start = 0;
            for (int x = start ; x < (midx+overlap/2) && x < width; x++) {
                // s grows from 0 by 1/overlap per column and weights img2. Example: midx 200,
                // overlap 20 makes the band columns 190 to 209; x=195 gives s=0.25, so 75% img1
                // and 25% img2. With overlap 0 the band is empty.
                float s = (float) (x-(midx-overlap/2)) / (float) (overlap) ;
                float t = 1.0f - s;
                Color c1 = new Color(pix1[x + y*width]);
                Color c2 = new Color(pix2[x + y*width]);

                int r = (int) (c1.getRed()*t + c2.getRed()*s);
				r = (r > 255)? 255 : r;
                int g = (int) (c1.getGreen()*t + c2.getGreen()*s);
                g = (g > 255)? 255 : g;
                int b = (int) (c1.getBlue()*t + c2.getBlue()*s);
                b = (b > 255)? 255 : b;
                // Blended pixels become opaque colours, while copied pixels keep their source
                // alpha.
                Color c3 = new Color(r,g,b);
                newpix[x + y*width] = c3.getRGB();
            }
            for (int x = Math.max(0, midx + overlap/2); x < width; x++) {
                newpix[x + y*width] = pix2[x + y*width];
            }
        }
        Image newImg = createImage(
	    	new MemoryImageSource(width, height, ColorModel.getRGBdefault(),
			newpix, 0, width));
        return newImg;
    }
}
