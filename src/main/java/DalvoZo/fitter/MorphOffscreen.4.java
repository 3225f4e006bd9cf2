package DalvoZo.fitter;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;
import Facemorph.PCA;
import Facemorph.Template;

import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;
import DalvoZo.Template3D;
import DalvoZo.math.Vector3D;

import com.sun.opengl.util.Animator;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLPbuffer;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Window that fits the morphable model to images using offscreen pbuffers, and drives the
 * interactive, batch and tracking fits from its menu.
 */
public class MorphOffscreen extends Frame
        implements WindowListener, GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, ActionListener, ObjectDrawer {

    Animator animator;
    GLPbuffer offscreenColour;
    GLPbuffer textureRemapper;
    MorphableModel morph;
    int backgroundTexID;
    /**
     * Number of leading entries in the parameter vector; shape weights begin at this index.
     */
    int shapeCount, colCount, baseCount = 23;
    Point3f centre;
    float[] shapeWeights;
    boolean fitting = false;
    OffscreenListener offscreenColourListener;
    RemapTextureListener textureListener;
    Button powellButton;
    Vector3f[] newCoords;
    BufferedImage background; 
    MenuItem fitMenuItem, pFitMenuItem, gFitMenuItem, bFitMenuItem, tFitMenuItem,
            loadMenuItem, batchAlignMenuItem, saveAlignmentMenuItem, batchFitMenuItem,
            fitToTemplateMenuItem, saveObjMenuItem, batchFitToTemplateMenuItem, ifitMenuItem, trackMenuItem;
    /**
     * Template components from getTemplateComponents; index 0 is skipped wherever they are turned
     * into matrix rows.
     */
    ArrayList[] shifts;
    ArrayList<String> batchFiles;
    /**
     * Open from the start of an alignment batch until the last image has been saved.
     */
    FileWriter alignOut=null;
    Menu fileMenu;
    Template3D t3d=null, t3d2=null;
    Template tem=null;

    boolean useTaylor = true;
    Dialog methodDialog;

    /**
     * Dispatches menu actions by comparing the event source with each stored item; every handled
     * branch returns at once. An InterruptedException from loading or fitting that is not handled
     * inside a branch is logged here, and nothing else is undone.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == fitMenuItem) {
                multiScaleFitToImage();
                return;
            }
            if (e.getSource() == ifitMenuItem) {
                multiScaleFitToImageIC();
                return;
            }
            if (e.getSource() == pFitMenuItem) {
                multiScaleFitToImagePowell();
                return;
            }
            if (e.getSource() == gFitMenuItem) {
                multiScaleFitToImageGA();
                return;
            }
            if (e.getSource() == bFitMenuItem) {
                batchFitToImageGA();
                return;
            }
            if (e.getSource() == tFitMenuItem) {
                // Read back the remapped texture with alpha. Only the first three planes built
                // from it go into the new texture.
                textureListener.setGetAlpha(true);
                textureListener.setTex(backgroundTexID, offscreenColourListener.getOutputTexID());
                textureRemapper.display();
                float[] data = textureListener.getData();
                FloatImage fimgs[] = createFloatImages(data, textureRemapper.getWidth(), textureRemapper.getHeight());

                BufferedImage tex = FloatImage.reconvertImage(fimgs[0], fimgs[1], fimgs[2]);
                setTexture(tex);
                return;
            }
            if (e.getSource() == loadMenuItem) {
                // The animator is stopped while modal file dialogs are open. Every exit from this
                // branch, cancels included, starts it again.
                animator.stop();
                FileDialog fd = new FileDialog(this, "Load Image", FileDialog.LOAD);

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String objfile = fd.getDirectory() + fd.getFile();
                try {
                    setImage(objfile);
                } catch (InterruptedException ex) {
                    Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
                }

                animator.start();
                return;
            }
            if (e.getSource() == trackMenuItem) {
                animator.stop();
                FileDialog fd = new FileDialog(this, "Image List", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String objfile = fd.getDirectory() + fd.getFile();
                String directory = fd.getDirectory();

                fd = new FileDialog(this, "Tracking Results", FileDialog.SAVE);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String outfile = fd.getDirectory() + fd.getFile();

                fd = new FileDialog(this, "Template 3D", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".t3d")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String t3dfile = fd.getDirectory() + fd.getFile();
                fd.getDirectory();

                Template3D averageT3D = new Template3D();
                try {
                    averageT3D.readTemplate(t3dfile);
                } catch (IOException ex) {
                    System.out.println("Error " + ex);
                    animator.start();
                    return;
                }

                // A modal dialog: setVisible(true) blocks until either button hides it. The chosen
                // method stays in useTaylor for the loop below.
                methodDialog = new Dialog(this, true);
                Button taylorButton = new Button("Taylor");
                Button powellButton = new Button("Powell");
                Label methodLabel = new Label("Choose method");

                methodDialog.add(methodLabel, BorderLayout.NORTH);
                methodDialog.add(taylorButton, BorderLayout.CENTER);
                methodDialog.add(powellButton, BorderLayout.SOUTH);
                taylorButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        useTaylor = true;
                        methodDialog.setVisible(false);
                    }
                });

                powellButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        useTaylor = false;
                        methodDialog.setVisible(false);
                    }
                });

                methodDialog.setSize(200, 200);
                methodDialog.doLayout();
                methodDialog.setVisible(true);

                animator.start();
                // Keep an untouched copy of the template. The loop below restores averageT3D from
                // it before every image.
                Template3D averageT3Dcopy = new Template3D();
                averageT3Dcopy.copy(averageT3D);
                // Components are taken before any image is fitted, while averageT3D still holds
                // the template as loaded.
                shifts = getTemplateComponents(averageT3D);

                try {
                    FileWriter fout = new FileWriter(outfile);

                    FileReader fr = new FileReader(objfile);
                    StreamTokenizer st = new StreamTokenizer(fr);
                    st.slashSlashComments(true);
                    st.slashStarComments(true);
                    st.quoteChar('\"');
                    st.ordinaryChar('_');
                    st.wordChars('_', '_');
                    st.wordChars('\\', '\\');
                    st.wordChars('/', '/');
                    st.whitespaceChars(',', ',');
                    st.eolIsSignificant(false);

                    // Parameter layout: the first baseCount entries come first, and shape weights
                    // start at index baseCount. For example, with baseCount 23 and shapeCount 10,
                    // the shape weights sit at indices 23 to 32, and colCount entries follow.
                    double[] params = new double[baseCount + shapeCount + colCount];
                    String imgfile = "";
                    boolean first = true;

                    // With end-of-line not significant, line breaks carry no meaning; only the
                    // token order matters. Each pass consumes two tokens: the image name, and the
                    // token after it, which is not used.
                    st.nextToken();
                    while (st.ttype != StreamTokenizer.TT_EOF) {
                        // If the token is not a name, no new image is loaded. The fit then runs
                        // again on the previous background, and imgfile keeps its previous value.
                        if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                            imgfile = directory + File.separator + st.sval;
                            System.out.println("Opening image: " + imgfile);
                            setImage(imgfile, true);
                        }

                        st.nextToken();
                        float time = 0;


                        // Only the first frame gets the full multi-scale fit. Later frames
                        // continue from the parameters the previous frame left behind, so time
                        // stays 0 in their rows.
                        if (first) {
                            if (useTaylor) {
                                time = multiScaleFitToImage();
                            } else {
                                time = multiScaleFitToImagePowell();
                            }
                        } else {
                            fitting = true;
                            if (useTaylor) {
                                fitToImage(background, 1.0, 0, colCount, 0.001, 1);
                                fitToImage(background, 1.0, shapeCount, 0, 0.001, 200);
                            } else {
                                fitToImagePowell(background, shapeCount, colCount, 1.0, 200);
                            }
                            fitting = false;
                        }
                        // One row per image: name, fit time, then every parameter, all comma
                        // separated. The writer is flushed after each row, so the rows written so
                        // far survive if a later image throws.
                        fout.write(imgfile + ", " + time);
                        params = getParameters(shapeCount, colCount);

                        for (int i = 0; i < params.length; i++) {
                            fout.write(", " + params[i]);
                        }

                        FloatImage[] newCurrent = new FloatImage[3];
                        for (int l = 0; l < 3; l++) {
                            newCurrent[l] = new FloatImage(background.getWidth(), background.getHeight());
                        }

                        render(newCurrent);

                        Image newImg = FloatImage.convertToImage(newCurrent[0], newCurrent[1], newCurrent[2]);
                        File f = new File(imgfile);
                        // The rendered fit goes into the image's own directory under a "fitted_"
                        // prefix. For example, dir/a.jpg becomes dir/fitted_a.jpg, replacing any
                        // earlier file of that name.
                        String outfilename = f.getParent() + File.separator + "fitted_" + f.getName();
                        FileOutputStream out = new FileOutputStream(outfilename);
                        ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());

                        fout.write("\n");
                        fout.flush();


                        // Restore the unmodified 3D template before adding this frame's shape
                        // offsets. addTemplateShifts works on averageT3D, so without this step
                        // each frame's offsets would pile onto the previous frame's result.
                        averageT3D.copy(averageT3Dcopy);
                        double[] newParams = getParameters(shapeCount, colCount);

                        // Shape weights are read from offset baseCount of the parameter vector, so
                        // shapeWeights must hold at least shapeCount entries.
                        for (int i = 0; i < shapeCount; i++) {
                            shapeWeights[i] = (float) newParams[i + baseCount];
                        }
                        addTemplateShifts(averageT3D, shifts, shapeWeights);

                        ArrayList<Point3d> coords = averageT3D.getCoords();
                        ArrayList<Boolean> active = averageT3D.getActiveFlags();

                        Template newTem = new Template();

                        // coords and active are parallel lists. Only active points are projected,
                        // so the written template has as many points as there are active flags.
                        for (int i = 0; i < coords.size(); i++) {
                            Boolean bool = active.get(i);
                            if (bool) {

                                Point3d coord = coords.get(i);

                                // projected point is in [-1, 1]; flip y and scale to pixel coordinates
                                Point2D.Double Q = convert3Dto2D(coord);
                                Q.y = -Q.y;

                                Q.x += 1;
                                Q.y += 1;

                                Q.x *= (double) (background.getWidth() / 2);
                                Q.y *= (double) (background.getHeight() / 2);

                                newTem.addPoint((float) Q.x, (float) Q.y);
                            }
                        }

                        // The projected template is written next to the image with ".tem"
                        // appended, so a.jpg gives a.jpg.tem.
                        newTem.write(imgfile + ".tem");

                        st.nextToken();
                    }
                    fout.flush();
                    fout.close();
                } catch (Exception ex) {
                    System.out.println(ex);
                }

                return;
            }
            if (e.getSource() == batchAlignMenuItem) {
                animator.stop();
                FileDialog fd = new FileDialog(this, "Load Image List", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);

                if ((fd.getFile() == null) || (fd.getFile() == "")) {
                    animator.start();
                    return;
                }

                String objfile = fd.getDirectory() + fd.getFile();
                String directory = fd.getDirectory();
                batchFiles = new ArrayList<String>();

                fd = new FileDialog(this, "Save Alignment File", FileDialog.SAVE);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String savefile = fd.getDirectory() + fd.getFile();
                try {
                    alignOut = new FileWriter(savefile);
                } catch (IOException ex) {
                    System.out.println(ex);
                    animator.start();
                    return;
                }

                try {
                    FileReader fr = new FileReader(objfile);
                    StreamTokenizer st = new StreamTokenizer(fr);
                    st.slashSlashComments(true);
                    st.slashStarComments(true);
                    st.quoteChar('\"');
                    st.ordinaryChar('_');
                    st.wordChars('_', '_');
                    st.wordChars('\\', '\\');
                    st.wordChars('/', '/');
                    st.whitespaceChars(',', ',');
                    // End-of-line tokens come back as TT_EOL and fail the name test below. So
                    // every name or quoted token anywhere in the file becomes one entry.
                    st.eolIsSignificant(true);
                    st.nextToken();
                    while (st.ttype != StreamTokenizer.TT_EOF) {
                        if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                            String imgfile = directory + st.sval;
                            batchFiles.add(imgfile);
                        }

                        st.nextToken();
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                    animator.start();
                    return;
                }

                // While an alignment batch is open, the batch menu entry is replaced by the save
                // entry. Each save writes one row and loads the next image, until the list is used
                // up.
                fileMenu.remove(batchAlignMenuItem);
                fileMenu.add(saveAlignmentMenuItem);

                try {
                    // The first listed image is loaded at once, so the list must contain at least
                    // one name.
                    setImage(batchFiles.get(0));
                } catch (InterruptedException ex) {
                    Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
                }
                animator.start();
                return;
            }
            if (e.getSource() == saveAlignmentMenuItem) {
                // Each row is the quoted image name followed by these parameters. The batch fit
                // handler reads such a file back as a name followed by exactly baseCount numbers,
                // so the two formats must stay in step. The quotes make a name that contains
                // spaces come back as one token.
                double allParams[] = getParameters(0, 0);
                try {
                    alignOut.write("\"" + batchFiles.get(0) + "\"");
                    for (int i = 0; i < allParams.length; i++) {
                        alignOut.write(", " + allParams[i]);
                    }
                    alignOut.write("\n");

                } catch (Exception ex) {
                    System.out.println(ex);
                    return;
                }
                // The entry is dropped only after its row was written. If the write fails, the
                // same image stays current, and choosing save again retries it.
                batchFiles.remove(0);

                // When the last image has been saved, the menus are put back before the writer is
                // closed, so a failed close still leaves the batch entry available.
                if (batchFiles.size() == 0) {
                    fileMenu.add(batchAlignMenuItem);
                    fileMenu.remove(saveAlignmentMenuItem);
                    try {
                        alignOut.flush();
                        alignOut.close();
                    } catch (Exception ex) {
                        System.out.println(ex);
                        return;
                    }
                    return;
                }
                try {
                    setImage(batchFiles.get(0));
                } catch (InterruptedException ex) {
                    Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
                }
                return;
            }
            if (e.getSource() == batchFitMenuItem) {
                animator.stop();
                FileDialog fd = new FileDialog(this, "Batch Aligned Image List", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String objfile = fd.getDirectory() + fd.getFile();
                String directory = fd.getDirectory();

                fd = new FileDialog(this, "Batch Aligned Image Results", FileDialog.SAVE);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile() == "")) {
                    animator.start();
                    return;
                }

                String outfile = fd.getDirectory() + fd.getFile();

                fd = new FileDialog(this, "Template 3D", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".t3d")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String t3dfile = fd.getDirectory() + fd.getFile();
                fd.getDirectory();

                Template3D averageT3D = new Template3D();
                try {
                    averageT3D.readTemplate(t3dfile);
                } catch (IOException ex) {
                    System.out.println("Error " + ex);
                    animator.start();
                    return;
                }

                methodDialog = new Dialog(this, true);
                Button taylorButton = new Button("Taylor");
                Button powellButton = new Button("Powell");
                Label methodLabel = new Label("Choose method");

                methodDialog.add(methodLabel, BorderLayout.NORTH);
                methodDialog.add(taylorButton, BorderLayout.CENTER);
                methodDialog.add(powellButton, BorderLayout.SOUTH);
                taylorButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        useTaylor = true;
                        // useTaylor is a field, so the choice made here also becomes the default
                        // seen by later runs.
                        methodDialog.setVisible(false);
                    }
                });

                powellButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        useTaylor = false;
                        methodDialog.setVisible(false);
                    }
                });

                methodDialog.setSize(200, 200);
                methodDialog.doLayout();
                methodDialog.setVisible(true);


                animator.start();

                Template3D averageT3Dcopy = new Template3D();
                averageT3Dcopy.copy(averageT3D);

                shifts = getTemplateComponents(averageT3D);

                try {

                    FileWriter fout = new FileWriter(outfile);

                    FileReader fr = new FileReader(objfile);
                    StreamTokenizer st = new StreamTokenizer(fr);
                    st.slashSlashComments(true);
                    st.slashStarComments(true);
                    st.quoteChar('\"');
                    st.ordinaryChar('_');
                    st.wordChars('_', '_');
                    st.wordChars('\\', '\\');
                    st.wordChars('/', '/');
                    st.whitespaceChars(',', ',');
                    st.eolIsSignificant(false);

                    double[] params = new double[baseCount + shapeCount + colCount];
                    String imgfile = "";

                    st.nextToken();
                    while (st.ttype != StreamTokenizer.TT_EOF) {
                        if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                            // The name is appended to the list's directory without an extra
                            // separator.
                            imgfile = directory + st.sval;
                            System.out.println("Opening image: " + imgfile);
                            setImage(imgfile);
                        }

                        // Each list entry is a name followed by baseCount alignment numbers, as
                        // written by the alignment save. Shape and colour weights are zeroed, so
                        // every image starts its fit from the saved pose only.
                        for (int i = 0; i < baseCount; i++) {
                            params[i] = PCA.readDouble(st);
                        }
                        for (int i = baseCount; i < params.length; i++) {
                            params[i] = 0;
                        }
                        setParameters(params, shapeCount, colCount);

                        float time;
                        if (useTaylor) {
                            time = multiScaleFitToImage();
                        } else {
                            time = multiScaleFitToImagePowell();
                        }

                        fout.write(imgfile + ", " + time);
                        params = getParameters(shapeCount, colCount);

                        for (int i = 0; i < params.length; i++) {
                            fout.write(", " + params[i]);
                        }

                        FloatImage[] newCurrent = new FloatImage[3];
                        for (int l = 0; l < 3; l++) {
                            newCurrent[l] = new FloatImage(background.getWidth(), background.getHeight());
                        }
                        render(newCurrent);
                        Image newImg = FloatImage.convertToImage(newCurrent[0], newCurrent[1], newCurrent[2]);

                        File f = new File(imgfile);
                        String outfilename = f.getParent() + File.separator + "fitted_" + f.getName();

                        FileOutputStream out = new FileOutputStream(outfilename);
                        ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());

                        fout.write("\n");
                        fout.flush();

                        // Reset to the untouched template before applying this image's shape
                        // weights, so weights from earlier images in the list are not added on
                        // top.
                        averageT3D.copy(averageT3Dcopy);
                        double[] newParams = getParameters(shapeCount, colCount);
                        for (int i = 0; i < shapeCount; i++) {
                            shapeWeights[i] = (float) newParams[i + baseCount];
                        }
                        addTemplateShifts(averageT3D, shifts, shapeWeights);

                        ArrayList<Point3d> coords = averageT3D.getCoords();
                        ArrayList<Boolean> active = averageT3D.getActiveFlags();

                        Template newTem = new Template();

                        for (int i = 0; i < coords.size(); i++) {
                            Boolean bool = active.get(i);
                            if (bool) {

                                Point3d coord = coords.get(i);

                                // Worked example for a 640x480 image. The projected point (-1, 1)
                                // becomes (-1, -1) after the flip and maps to pixel (0, 0). The
                                // point (1, -1) maps to (640, 480).
                                Point2D.Double Q = convert3Dto2D(coord);
                                Q.y = -Q.y;

                                Q.x += 1;
                                Q.y += 1;

                                Q.x *= (double) (background.getWidth() / 2);
                                Q.y *= (double) (background.getHeight() / 2);

                                newTem.addPoint((float) Q.x, (float) Q.y);
                            }
                        }

                        newTem.write(imgfile + ".tem");

                        st.nextToken();
                    }
                    fout.flush();
                    fout.close();
                } catch (Exception ex) {
                    System.out.println(ex);
                }

                return;
            }
            if (e.getSource() == fitToTemplateMenuItem) {
                animator.stop();
                FileDialog fd = new FileDialog(this, "Template 2D", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".tem")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String temfile = fd.getDirectory() + fd.getFile();
                fd.getDirectory();

                tem = new Template();
                tem.read(temfile);

                fd = new FileDialog(this, "Template 3D", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".t3d")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String t3dfile = fd.getDirectory() + fd.getFile();
                fd.getDirectory();

                t3d = new Template3D();
                try {
                    t3d.readTemplate(t3dfile);
                } catch (IOException ex) {
                    System.out.println("Error " + ex);
                    animator.start();
                    return;
                }

                // t3d2 holds a copy of the loaded template only while the fit runs, and is cleared
                // afterwards.
                t3d2 = new Template3D();
                t3d2.copy(t3d);
                shifts = getTemplateComponents(t3d);

                // One row per component, starting from shifts[1]; shifts[0] is never written here.
                // Each row holds x, y and z for every point, interleaved. For example, 100 points
                // give 300 columns, and point j fills columns 3j, 3j+1 and 3j+2. At least two
                // entries are needed in shifts.
                BigMat mat = new BigMat(shifts.length - 1, shifts[1].size() * 3);

                try {
                    // Both files are written under fixed names relative to the working directory
                    // and are replaced on every run. Covariance i is written beside component i +
                    // 1.
                    FileWriter fw = new FileWriter("covar3d.txt");
                    for (int i = 0; i < shifts.length - 1; i++) {
                        fw.write("" + morph.getShapeCovariances()[i] + "\n");
                        ArrayList<Point3d> comp = shifts[i + 1];

                        for (int j = 0; j < comp.size(); j++) {
                            Point3d p = comp.get(j);
                            mat.put(i, j * 3, p.x);
                            mat.put(i, j * 3 + 1, p.y);
                            mat.put(i, j * 3 + 2, p.z);
                        }
                    }
                    mat.write("pca3d.mat");
                    fw.flush();
                    fw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                Template t2 = fitToTemplatePowell(shapeCount, 2000, tem, t3d, shifts, background.getWidth(), background.getHeight(), new Vector3D(centre.x, centre.y, centre.z));
                // The result goes to a fixed file name in the working directory, replacing any
                // earlier one.
                t2.write("projected.tem");

                t3d2 = null;
                animator.start();
                return;
            }

            if (e.getSource() == batchFitToTemplateMenuItem) {
                animator.stop();

                FileDialog fd = new FileDialog(this, "Batch List (Object template)", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String objfile = fd.getDirectory() + fd.getFile();
                String directory = fd.getDirectory();

                fd = new FileDialog(this, "Template 3D", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".t3d")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String t3dfile = fd.getDirectory() + fd.getFile();
                fd.getDirectory();

                t3d = new Template3D();
                try {
                    t3d.readTemplate(t3dfile);
                } catch (IOException ex) {
                    System.out.println("Error " + ex);
                    animator.start();
                    return;
                }

                fd = new FileDialog(this, "Batch Fit Results", FileDialog.SAVE);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String outfile = fd.getDirectory() + fd.getFile();


                tem = new Template();
                shifts = getTemplateComponents(t3d);

                animator.start();
                try {
                    FileReader fr = new FileReader(objfile);
                    StreamTokenizer st = new StreamTokenizer(fr);
                    st.slashSlashComments(true);
                    st.slashStarComments(true);
                    st.quoteChar('\"');
                    st.ordinaryChar('_');
                    st.wordChars('_', '_');
                    st.wordChars('\\', '\\');
                    st.wordChars('/', '/');
                    st.whitespaceChars(',', ',');
                    st.eolIsSignificant(false);

                    double[] params = new double[baseCount + shapeCount + colCount];
                    String imgfile = "";

                    st.nextToken();

                    // The list holds pairs of names: an image, then its 2D template, both relative
                    // to the list's directory. Pairs may span lines because end-of-line is not
                    // significant.
                    while (st.ttype != StreamTokenizer.TT_EOF) {

                        imgfile = st.sval;
                        System.out.println("Opening image: " + directory + imgfile);

                        File ftmp = new File(directory + imgfile);

                        // A missing image skips two tokens, its own name and its template name, so
                        // the next pass starts on the next image.
                        if (!ftmp.exists()) {
                            st.nextToken();
                            st.nextToken();
                            continue;
                        }
                        setImage(directory + imgfile);

                        st.nextToken();
                        String temfile = st.sval;
                        System.out.println("Opening template: " + directory + temfile);

                        ftmp = new File(directory + temfile);
                        // A missing template skips only its own name; the image token was already
                        // consumed above.
                        if (!ftmp.exists()) {
                            st.nextToken();
                            continue;
                        }
                        tem.read(directory + temfile);
                        // Each entry gets a fresh copy of the loaded 3D template. The 2D template
                        // object and the components in shifts are shared by every entry.
                        t3d2 = new Template3D();
                        t3d2.copy(t3d);


                        Template t2 = fitToTemplatePowell(shapeCount, 2000, tem, t3d, shifts, background.getWidth(), background.getHeight(), new Vector3D(centre.x, centre.y, centre.z));
                        // The output name drops the template's extension and adds
                        // "_projected.tem", so face1.tem becomes face1_projected.tem. The template
                        // name must contain a dot, otherwise substring throws and the rest of the
                        // list is not processed.
                        String outtem = temfile.substring(0, temfile.lastIndexOf(".")) + "_projected.tem";
                        t2.write(directory + outtem);

                        st.nextToken();

                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                }

                return;

            }

            if (e.getSource() == saveObjMenuItem) {
                animator.stop();
                FileDialog fd = new FileDialog(this, "Obj Files", FileDialog.SAVE);

                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".obj")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                ObjectGeometry outObj = new ObjectGeometry();
                outObj.copy(morph);


                BufferedImage bimg = getTexture();
                // The offscreen colour render is used only when no texture has been set.
                if (bimg == null) {
                    int outID = offscreenColourListener.getOutputTexID();
                    // With the output texture ID set to -1, the pass renders the model colour
                    // itself, so its data can be read back. The old ID is restored straight after
                    // the readback so later renders are unchanged.
                    offscreenColourListener.setOutputTexID(-1);
                    offscreenColour.display();
                    float[] data = offscreenColourListener.getData();
                    offscreenColourListener.setOutputTexID(outID);
                    FloatImage av[] = morph.getColourAverage();
                    int w = getPowerOfTwo(av[0].getWidth());
                    int h = getPowerOfTwo(av[0].getHeight());
                    // The readback size is capped at 256 in each direction. For example, a value
                    // of 512 from getPowerOfTwo becomes 256. The result is then scaled back to the
                    // colour average's size.
                    w = w > 256 ? 256 : w;
                    h = h > 256 ? 256 : h;

                    bimg = createBufferedImage(data, w, h);
                    bimg = ImageToBufferedImage(bimg.getScaledInstance(av[0].getWidth(), av[1].getHeight(), BufferedImage.SCALE_SMOOTH), null);

                }
                outObj.setTexture(bimg);

                outObj.setVertices(newCoords);
                try {
                    // The texture file name is derived from the chosen .obj path.
                    outObj.write(fd.getDirectory() + fd.getFile(), ObjectGeometry.getImgFile(fd.getDirectory() + fd.getFile()));
                } catch (IOException ex) {
                    Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
                }
                animator.start();
                return;
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
