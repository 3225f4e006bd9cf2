/*
 * Shows an image with a template drawn over it in an ImageZoomPanel inside a scroll pane, and
 * turns each menu choice into a call on that panel or on a separate application object. File
 * commands load and save templates through Template.read and Template.write. Zoom and View items
 * set the panel's zoom ratio and display state. Edit items resize, warp or automatically fit the
 * template. The panel is built in the constructor after initComponents, and handlers read it
 * directly; the application object arrives later through setDalvoZo and stays null until then.
 */
package DalvoZo;

import Facemorph.FloatImage;
import Facemorph.PCA;
import Facemorph.Template;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;

/**
 * Closing the window only hides it (see exitForm), so the frame keeps its panel, template and menu
 * state and can be shown again.
 */
public class Delineator extends JFrame {
	private static final long serialVersionUID = 5492969439042940406L;
/**
 * Holds the image, the template and the current zoom and display state that every view and edit
 * command works on; assigned in the constructor.
 */
ImageZoomPanel izp;
/**
 * Link to the host application, filled by setDalvoZo. While it is null, the crop and
 * texture-update commands do nothing and the 3D check box switches itself back off.
 */
IDalvoZo morphApp = null;

    /** Creates new form Delineator */
    public Delineator(Image img,Template tmplt,Template3D t3d) {
	// initComponents has to run before the panel is made, because it creates the scroll pane and
	// the button groups that the following lines use.
	super("Delineator");
        initComponents();
	// t3d is passed to the panel unchanged; main passes null here.
	izp = new ImageZoomPanel(img,tmplt,t3d);
	jScrollPane1.setViewportView(izp);
	// Grouping the zoom items means only one zoom level shows as checked at a time.
	zoomButtonGroup.add(zoomMenuItem25);
	zoomButtonGroup.add(zoomMenuItem50);
	zoomButtonGroup.add(zoomMenuItem100);
	zoomButtonGroup.add(zoomMenuItem200);
	zoomButtonGroup.add(zoomMenuItem300);
	// All five display items share a group, so only one of them is checked at a time.
	displayButtonGroup.add(displayOffMenuItem);
	displayButtonGroup.add(displayMidlineMenuItem);
	displayButtonGroup.add(displayTemplateMenuItem);
	displayButtonGroup.add(displayThreePointsMenuItem);
	displayButtonGroup.add(displayRectangleMenuItem);
    }

    /**
     * Each handler reads the field when it runs, so this can be called at any point after
     * construction and later menu actions use the new object.
     */
    public void setDalvoZo(IDalvoZo morphApp){
	this.morphApp = morphApp;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        zoomButtonGroup = new ButtonGroup();
        displayButtonGroup = new ButtonGroup();
        jScrollPane1 = new JScrollPane();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        openMenuItem = new JMenuItem();
        SaveMenuItem = new JMenuItem();
        zoomMenu = new JMenu();
        zoomMenuItem25 = new JRadioButtonMenuItem();
        zoomMenuItem50 = new JRadioButtonMenuItem();
        zoomMenuItem100 = new JRadioButtonMenuItem();
        zoomMenuItem200 = new JRadioButtonMenuItem();
        zoomMenuItem300 = new JRadioButtonMenuItem();
        viewMenu = new JMenu();
        displayOffMenuItem = new JRadioButtonMenuItem();
        displayTemplateMenuItem = new JRadioButtonMenuItem();
        displayThreePointsMenuItem = new JRadioButtonMenuItem();
        displayRectangleMenuItem = new JRadioButtonMenuItem();
        display3DTemplateCheckBoxMenuItem = new JCheckBoxMenuItem();
        displayMidlineMenuItem = new JRadioButtonMenuItem();
        refreshDisplay3DTemplateMenuItem = new JMenuItem();
        editMenu = new JMenu();
        fitToWindowMenuItem = new JMenuItem();
        updateTextureMenuItem = new JMenuItem();
        autoDelineateMenuItem = new JMenuItem();
        warpTextureMenuItem = new JMenuItem();
        cropMeshToRectMenuItem = new JMenuItem();

        // Closing the window goes to exitForm, which hides the frame instead of ending the
        // program.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        // With both scroll bars always present, the viewport area stays the same size whether or
        // not the panel fits inside it.
        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // This is the size pack() at the end of the method gives the centre area.
        jScrollPane1.setPreferredSize(new Dimension(400, 400));
        jScrollPane1.setVerifyInputWhenFocusTarget(false);
        getContentPane().add(jScrollPane1, BorderLayout.CENTER);

        fileMenu.setText("File");
        openMenuItem.setText("Open...");
        openMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(openMenuItem);

        SaveMenuItem.setText("Save...");
        SaveMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SaveMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(SaveMenuItem);

        menuBar.add(fileMenu);

        zoomMenu.setText("Zoom");
        zoomMenuItem25.setText("25%");
        zoomMenuItem25.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                zoomMenuItem25ActionPerformed(evt);
            }
        });

        zoomMenu.add(zoomMenuItem25);

        zoomMenuItem50.setText("50%");
        zoomMenuItem50.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                zoomMenuItem50ActionPerformed(evt);
            }
        });

        zoomMenu.add(zoomMenuItem50);

        zoomMenuItem100.setText("100%");
        // This only sets the check mark; no setZoom call is made here, so the panel keeps whatever
        // zoom it starts with until a zoom item is chosen.
        zoomMenuItem100.setSelected(true);
        zoomMenuItem100.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                zoomMenuItem100ActionPerformed(evt);
            }
        });

        zoomMenu.add(zoomMenuItem100);

        zoomMenuItem200.setText("200%");
        zoomMenuItem200.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                zoomMenuItem200ActionPerformed(evt);
            }
        });

        zoomMenu.add(zoomMenuItem200);

        zoomMenuItem300.setText("300%");
        zoomMenuItem300.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                zoomMenuItem300ActionPerformed(evt);
            }
        });

        zoomMenu.add(zoomMenuItem300);

        menuBar.add(zoomMenu);

        viewMenu.setText("View");
        displayOffMenuItem.setText("Display Off");
        // As with the zoom menu, this only marks the item; setDisplayState is not called until the
        // user picks a view.
        displayOffMenuItem.setSelected(true);
        displayOffMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                displayOffMenuItemActionPerformed(evt);
            }
        });

        viewMenu.add(displayOffMenuItem);

        displayTemplateMenuItem.setText("Display Template");
        displayTemplateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                displayTemplateMenuItemActionPerformed(evt);
            }
        });

        viewMenu.add(displayTemplateMenuItem);

        displayThreePointsMenuItem.setText("Display three points");
        displayThreePointsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                displayThreePointsMenuItemActionPerformed(evt);
            }
        });

        viewMenu.add(displayThreePointsMenuItem);

        displayMidlineMenuItem.setText("Display midline");
        displayMidlineMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                displayMidlineMenuItemActionPerformed(evt);
            }
        });

        viewMenu.add(displayMidlineMenuItem);

        displayRectangleMenuItem.setText("Display rectangle");
        displayRectangleMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                displayRectangleMenuItemActionPerformed(evt);
            }
        });

        viewMenu.add(displayRectangleMenuItem);

        // The separator divides the five exclusive display modes above from the 3D items below,
        // which belong to no button group.
        viewMenu.addSeparator();
        display3DTemplateCheckBoxMenuItem.setText("Display 3D template");
        display3DTemplateCheckBoxMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                display3DTemplateCheckBoxMenuItemActionPerformed(evt);
            }
        });

        viewMenu.add(display3DTemplateCheckBoxMenuItem);

        refreshDisplay3DTemplateMenuItem.setText("Refresh 3D Template");
        refreshDisplay3DTemplateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                refreshDisplay3DTemplateMenuItemActionPerformed(evt);
            }
        });

        viewMenu.add(refreshDisplay3DTemplateMenuItem);

        menuBar.add(viewMenu);

        editMenu.setText("Edit");
        fitToWindowMenuItem.setText("Fit to window");
        fitToWindowMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fitToWindowMenuItemActionPerformed(evt);
            }
        });

        editMenu.add(fitToWindowMenuItem);

        warpTextureMenuItem.setText("Warp texture");
        warpTextureMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                warpTextureMenuItemActionPerformed(evt);
            }
        });

        editMenu.add(warpTextureMenuItem);

        updateTextureMenuItem.setText("Update texture");
        updateTextureMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateTextureMenuItemActionPerformed(evt);
            }
        });

        editMenu.add(updateTextureMenuItem);

        autoDelineateMenuItem.setText("Auto delineate");
        autoDelineateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                autoDelineateMenuItemActionPerformed(evt);
            }
        });

        editMenu.add(autoDelineateMenuItem);

        cropMeshToRectMenuItem.setText("Crop mesh to rectangle");
        cropMeshToRectMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cropMeshToRectMenuItemActionPerformed(evt);
            }
        });

        editMenu.add(cropMeshToRectMenuItem);

        menuBar.add(editMenu);

        setJMenuBar(menuBar);

        pack();
    }//GEN-END:initComponents

    /**
     * Reads an ASM description file and fits the panel's template to its image with it. The file
     * holds a normalisation flag, three integers, then the names of the average image, the average
     * template and a PCA model, all taken relative to the folder chosen in the dialog.
     */
    private void autoDelineateMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_autoDelineateMenuItemActionPerformed
		PCA pca = new PCA();
		FileDialog fd = new FileDialog(this,"Open ASM file",FileDialog.LOAD);
		fd.setFile("*.asm");
		fd.setVisible(true);
		FileReader fr = null;
		try {
			fr = new FileReader(fd.getDirectory()+fd.getFile());
			StreamTokenizer st = new StreamTokenizer(fr);		
			st.wordChars('_','_');
			st.quoteChar('"');
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.nextToken();
			// The first token must be a number. Only 1, three-point normalisation, is accepted; 0
			// or any other value prints a message and returns before anything else is read.
			int normaliseFlag = (int)st.nval;
			int p[] = new int[3];
			switch (normaliseFlag) {
			case 0: System.out.println("Only 3 point normalisation supported, sorry");
				return;
			case 1: break;
			default: 
				System.out.println("Only 3 point normalisation supported, sorry");
				return;
			}
			// The next three numeric tokens are stored in p and later passed unchanged to both
			// affineFit and fitPCA.
			for (int i=0;i<3;i++) {
				st.nextToken();
				p[i]=(int)st.nval;
			}
			st.nextToken();
			ImageIcon ii;
			Image averageImage;
			// ImageIcon waits for the image to load, so the getWidth and getHeight calls further
			// down see its real size.
			ii = new ImageIcon(fd.getDirectory()+st.sval);
			averageImage = ii.getImage();
			Template averageTemplate = new Template();
			st.nextToken();
			// The average template is binary and read through a DataInputStream; the finally block
			// closes the stream even when the read throws.
			FileInputStream fis = new FileInputStream(fd.getDirectory()+st.sval);
			DataInputStream dis = new DataInputStream(fis);
			try {
				averageTemplate.read(dis);
			} finally {
				dis.close();
			}
			
			st.nextToken();
			// The fourth name points to the PCA model in text form. The ASM reader is closed here,
			// and closed again in the outer finally with any error ignored.
			pca.readText(fd.getDirectory()+st.sval);
			fr.close();
			
			// The subject is whatever image and template the panel holds now. The fitting calls
			// below act on this template object; nothing is handed back to the panel and no
			// repaint is requested here.
			Template subjectTemplate = izp.getTemplate();
			Image subjectImage = izp.getImage();
			
			int width,height;
			int[] pix;
			PixelGrabber pg;
			
			FloatImage averageFloatImage=new FloatImage(),subjectFloatImage=new FloatImage();
			width = averageImage.getWidth(this);
			height = averageImage.getHeight(this);
			// PixelGrabber fills pix with one packed int per pixel, row by row with a scan width
			// equal to width. For example, a 200 by 300 image gives 60000 entries.
			pix = new int[width*height];
			pg = new PixelGrabber(averageImage,0,0,width,height,pix,0,width);
			try {
				// If the grab is interrupted, the method prints the exception and returns before
				// the template is touched.
				pg.grabPixels();
			} catch (InterruptedException ie) {
				System.out.println(ie);
				return;
			}
			// The average image becomes a FloatImage, the form fitPCA takes. The same steps then
			// repeat for the subject image, reusing width, height, pix and pg.
			averageFloatImage.convertImage(pix,width,height);
			
			width = subjectImage.getWidth(this);
			height = subjectImage.getHeight(this);
			pix = new int[width*height];
			pg = new PixelGrabber(subjectImage,0,0,width,height,pix,0,width);
			try {
				pg.grabPixels();
			} catch (InterruptedException ie) {
				System.out.println(ie);
				return;
			}
			subjectFloatImage.convertImage(pix,width,height);
			
			// Only flag 1 gets this far, because other values returned earlier. affineFit first
			// places the template using the panel's left eye, right eye and mouth points with p.
			// fitPCA is then given both float images, the average template, the model and p.
			switch (normaliseFlag) {
			case 1: subjectTemplate.affineFit(izp.getLeftEye(),izp.getRightEye(),
					izp.getMouth(),p[0],p[1],p[2]);
			subjectTemplate.fitPCA(averageFloatImage,subjectFloatImage,averageTemplate,pca,p[0],p[1],p[2]);
			return;
			default: return;
			}
			
		} catch (Exception e) {
				System.out.println(e);
			return;
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception ce) {
				}
			}
		}
    }//GEN-LAST:event_autoDelineateMenuItemActionPerformed

    /**
     * Passes the panel's rectStart and rectEnd fields to the application exactly as they stand.
     */
    private void cropMeshToRectMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cropMeshToRectMenuItemActionPerformed
	// Does nothing until setDalvoZo has been called; morphApp starts as null.
	if (morphApp!=null)
	    morphApp.cropMeshToRect(izp.rectStart, izp.rectEnd);
    }//GEN-LAST:event_cropMeshToRectMenuItemActionPerformed

    private void display3DTemplateCheckBoxMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_display3DTemplateCheckBoxMenuItemActionPerformed
	// Read on every click, so it reflects whichever template the panel holds at that moment.
	Template template = izp.getTemplate();
	// When the box is unchecked or there is no template or analyser, the plain view is restored
	// where possible and the box is forced off, so the check mark never claims a template is shown
	// when none is.
	if (display3DTemplateCheckBoxMenuItem.getState()&&template!=null&&morphApp!=null)
	    morphApp.showTemplate(template);
	else {
	    if (morphApp!=null)
		morphApp.redisplay();
	    display3DTemplateCheckBoxMenuItem.setSelected(false);
	}
    }//GEN-LAST:event_display3DTemplateCheckBoxMenuItemActionPerformed

    /**
     * Re-sends the panel's current template to the 3D view, but only while the 3D box is checked
     * and a template is loaded. Unlike the check box handler, it changes nothing otherwise.
     */
    private void refreshDisplay3DTemplateMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_refreshDisplay3DTemplateMenuItemActionPerformed
	Template template = izp.getTemplate();
	if (display3DTemplateCheckBoxMenuItem.getState()&&template!=null)
	    morphApp.showTemplate(template);
    }//GEN-LAST:event_refreshDisplay3DTemplateMenuItemActionPerformed

    /**
     * Converts the panel's blended image to a BufferedImage and gives it to the application as its
     * texture. An interrupted conversion is shown in an error dialog rather than printed.
     */
    private void updateTextureMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_updateTextureMenuItemActionPerformed
	if (morphApp!=null) {
	    BufferedImage bimg;
	    try {
		bimg=ObjectGeometry.ImageToBufferedImage(izp.getBlendedImage(),this);
		morphApp.setTexture(bimg);
	    } catch (InterruptedException ex) {
		JOptionPane.showMessageDialog(this,
					      ex,
					      "Error in updateTextureMenuItemActionPerformed", 
					      JOptionPane.ERROR_MESSAGE);
	    }
		
	}
    }//GEN-LAST:event_updateTextureMenuItemActionPerformed

    private void fitToWindowMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fitToWindowMenuItemActionPerformed
	// autoSize receives the panel's current width and height in pixels; the repaint then draws the
	// template at its new size.
	izp.getTemplate().autoSize(izp.getWidth(),izp.getHeight());
	izp.repaint();
    }//GEN-LAST:event_fitToWindowMenuItemActionPerformed

    /**
     * Loads a second template from file and asks the application's geometry object to warp its
     * texture from the panel's template to the new one. The panel then takes the warped image and
     * the new template, so later edits act on the loaded template.
     */
    private void warpTextureMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_warpTextureMenuItemActionPerformed
	FileDialog fd = new FileDialog(this,"Open template file",FileDialog.LOAD);
	fd.setFile("*.tem");
	fd.setVisible(true);
	DataInputStream in;
	String filename;
	try {
	    filename = fd.getFile();
	    in = new DataInputStream(new FileInputStream(fd.getDirectory()+filename));
	    Template tmplt = new Template();
	    try {
		tmplt.read(in);
	    } finally {
		in.close();
	    }
	    ObjectGeometry obj = morphApp.getObjectGeometry();
	    Template temp = izp.getTemplate();
	    // Order matters here: the warp needs the panel's old template as its source, so it must
	    // run before setTemplate replaces it.
	    obj.warpTexture(temp,tmplt);
	    // The application view is redrawn before the panel is updated, so both show the warped
	    // texture once this handler finishes.
	    morphApp.redisplay();
	    izp.setImage(obj.getImage());
	    izp.setTemplate(tmplt);
	    // The title changes only once the warp has succeeded.
	    setTitle("Delineator - "+filename);
	    izp.repaint();
	}
	catch(Exception e) {
	    System.out.println(e);
	}
    }//GEN-LAST:event_warpTextureMenuItemActionPerformed

    /**
     * The display states used by this menu are 0 off, 1 template, 2 three points, 4 midline and 5
     * rectangle; no menu item sets 3.
     */
    private void displayThreePointsMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_displayThreePointsMenuItemActionPerformed
	izp.setDisplayState(2);
    }//GEN-LAST:event_displayThreePointsMenuItemActionPerformed

    private void displayMidlineMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_displayMidlineMenuItemActionPerformed
	izp.setDisplayState(4);
    }//GEN-LAST:event_displayMidlineMenuItemActionPerformed

    private void displayRectangleMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_displayRectangleMenuItemActionPerformed
	izp.setDisplayState(5);
    }//GEN-LAST:event_displayRectangleMenuItemActionPerformed

    private void displayTemplateMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_displayTemplateMenuItemActionPerformed
	izp.setDisplayState(1);
    }//GEN-LAST:event_displayTemplateMenuItemActionPerformed

    private void displayOffMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_displayOffMenuItemActionPerformed
	izp.setDisplayState(0);
    }//GEN-LAST:event_displayOffMenuItemActionPerformed

    /**
     * Writes the panel's template through a PrintStream, whereas Open and Warp read templates
     * through a DataInputStream.
     */
    private void SaveMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_SaveMenuItemActionPerformed
	FileDialog fd = new FileDialog(this,"Save file",FileDialog.SAVE);
	fd.setFile("*.tem");
	fd.setVisible(true);
	String filename;
	try {
	    filename = fd.getFile();
	    // A cancelled dialog gives a null file name, so nothing is written and the title stays as
	    // it was.
	    if (filename==null)
		return;
	    Template tmplt = izp.getTemplate();
	    PrintStream ps = new PrintStream(new FileOutputStream(fd.getDirectory()+filename));
	    try {
		tmplt.write(ps);
	    } finally {
		// Closed in finally so the output file is released even if write throws; the title below
		// changes only after a successful write.
		ps.close();
	    }
	    setTitle("Delineator - "+filename);
	}
	catch(Exception e) {
	    System.out.println(e);
	}
    }//GEN-LAST:event_SaveMenuItemActionPerformed

    /**
     * setZoom takes the ratio as two ints, so 300% is 3/1, 200% is 2/1 and 25% is 1/4.
     */
    private void zoomMenuItem300ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_zoomMenuItem300ActionPerformed
	izp.setZoom(3,1);
    }//GEN-LAST:event_zoomMenuItem300ActionPerformed

    private void zoomMenuItem200ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_zoomMenuItem200ActionPerformed
	izp.setZoom(2,1);
    }//GEN-LAST:event_zoomMenuItem200ActionPerformed

    private void zoomMenuItem100ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_zoomMenuItem100ActionPerformed
	izp.setZoom(1,1);
    }//GEN-LAST:event_zoomMenuItem100ActionPerformed

    private void zoomMenuItem50ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_zoomMenuItem50ActionPerformed
	izp.setZoom(1,2);
    }//GEN-LAST:event_zoomMenuItem50ActionPerformed

    private void zoomMenuItem25ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_zoomMenuItem25ActionPerformed
	izp.setZoom(1,4);
    }//GEN-LAST:event_zoomMenuItem25ActionPerformed

    /**
     * Replaces only the panel's template with one read from the chosen file; the image stays. The
     * title names the file only after the read succeeds, and any failure is printed instead.
     */
    private void openMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_openMenuItemActionPerformed
	FileDialog fd = new FileDialog(this,"Open template file",FileDialog.LOAD);
	fd.setFile("*.tem");
	fd.setVisible(true);
	DataInputStream in;
	String filename;
	try {
	    filename = fd.getFile();
	    in = new DataInputStream(new FileInputStream(fd.getDirectory()+filename));
	    Template tmplt = new Template();
	    try {
		tmplt.read(in);
	    } finally {
		in.close();
	    }
	    izp.setTemplate(tmplt);
	    setTitle("Delineator - "+filename);
	}
	catch(Exception e) {
	    System.out.println(e);
	}
    }//GEN-LAST:event_openMenuItemActionPerformed
    
    /** Hides the window */
    private void exitForm(WindowEvent evt) {//GEN-FIRST:event_exitForm
	setVisible(false);
    }//GEN-LAST:event_exitForm
    
    /**
     * Forwards to the panel and leaves its template unchanged.
     */
    public void setImage(Image img) {
	izp.setImage(img);
    }

    /**
     * Gives callers the live panel itself, so changes made through it show in this window.
     */
    public ImageZoomPanel getIZP() {
	return izp;
    }

    /**
     * Returns the panel's current template object, the same one that the fitting and save commands
     * use.
     */
    public Template getTemplate() {
	return izp.getTemplate();
    }
    
     public static void main(String args[]) {
	// Expects two arguments: args[0] is an image path and args[1] a binary template file.
	Image img = new ImageIcon(args[0]).getImage();
	System.out.println("Image = "+args[0]);
	Template tmplt = new Template();
	DataInputStream in;
	try {
	    in = new DataInputStream(new FileInputStream(args[1]));
	    tmplt.read(in);
	    in.close();
	    // The window opens without a 3D template and without an application object, so the crop,
	    // texture-update and 3D display items do nothing in this mode.
	    new Delineator(img,tmplt,null).setVisible(true);
	}
	catch(Exception e) {
	    // A template that fails to load is printed here and no window is opened.
	    System.out.println(e);
	}
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup zoomButtonGroup;
    /**
     * These two groups make their radio items exclusive; the 3D check box belongs to neither
     * group, so it toggles on its own.
     */
    private ButtonGroup displayButtonGroup;
    private JCheckBoxMenuItem display3DTemplateCheckBoxMenuItem;
    private JMenu fileMenu;
    private JMenu zoomMenu;
    private JMenu viewMenu;
    private JMenu editMenu;
    private JMenuBar menuBar;
    private JMenuItem openMenuItem;
    private JMenuItem SaveMenuItem;
    private JMenuItem fitToWindowMenuItem;
    private JMenuItem updateTextureMenuItem;
    private JMenuItem autoDelineateMenuItem;
    private JMenuItem warpTextureMenuItem;
    private JMenuItem cropMeshToRectMenuItem;
    private JRadioButtonMenuItem zoomMenuItem25;
    private JRadioButtonMenuItem zoomMenuItem50;
    private JRadioButtonMenuItem zoomMenuItem100;
    private JRadioButtonMenuItem zoomMenuItem200;
    private JRadioButtonMenuItem zoomMenuItem300;
    private JRadioButtonMenuItem displayOffMenuItem;
    private JRadioButtonMenuItem displayTemplateMenuItem;
    private JRadioButtonMenuItem displayThreePointsMenuItem;
    private JRadioButtonMenuItem displayRectangleMenuItem;
    private JMenuItem refreshDisplay3DTemplateMenuItem;
    private JScrollPane jScrollPane1;
    private JRadioButtonMenuItem displayMidlineMenuItem;
    // End of variables declaration//GEN-END:variables
    
}
