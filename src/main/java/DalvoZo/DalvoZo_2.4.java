package DalvoZo;
import DalvoZo.ui.EditTemplateToolBar;
import DalvoZo.ui.TypeInDialog;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.picking.PickCanvas;
import java.awt.Cursor;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.Vector;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Main window. The object, template, labels, paths and angles each sit in their own BranchGroup
 * under objRoot, which is detached and rebuilt when the view changes.
 */
public class DalvoZo_2 extends JFrame implements MouseListener, MouseMotionListener, IDalvoZo
{

    private PickCanvas templatePickCanvas;
    private Canvas3D canv;


    ObjectGeometry objGeom;
    Point3f centre;
    Template3D t3d = null;
    // BranchGroups
    BranchGroup tbg = null;      // Template
    BranchGroup tnbg = null;     // Template names
    BranchGroup objRoot = null;  // root of scene graph containing object
    BranchGroup shapeRoot = null;// shapes
    BranchGroup paths = null;    // shortest paths shape3d
    BranchGroup angles = null;   // numbers indicating angles shape3d
    Shape3D shape = null;        // object shape3d

    //Behaviors
    OrbitBehavior orbit = null;

    TransformGroup objScale;

    // Display mode constants
    public static int INDIVIDUAL = 0;
    public static int AVERAGE = 1;


    private javax.swing.JCheckBoxMenuItem displayAnglesCheckbox;
    private javax.swing.JCheckBoxMenuItem displayCheckbox;
    private javax.swing.JCheckBoxMenuItem displayEdgesCheckbox;
    private javax.swing.JCheckBoxMenuItem displayNamesCheckbox;
    private javax.swing.JRadioButtonMenuItem addPointRadioButton;

    private javax.swing.JToggleButton displayTemplateButton;  // shows whether the template is displayed
    private javax.swing.JToolBar displayToolBar; // so we can hide it

    private javax.swing.JToggleButton displayEdgesButton; // depressed or not

    private EditTemplateToolBar editTemplateToolBar; // so we can hide it

    private javax.swing.JPanel panel1;

    private void panelResized(java.awt.event.ComponentEvent evt)
    {//GEN-FIRST:event_panelResized
        if ( (canv != null) && (panel1 != null))
        {
            // Keeps the 3D canvas the same size as its panel when the panel is resized.
            canv.setSize(panel1.getWidth(),panel1.getHeight());
            canv.doLayout();
        }

    }//GEN-LAST:event_panelResized

    private void deleteAllMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {//GEN-FIRST:event_deleteAllMenuItemActionPerformed
        // All cached groups are detached and set to null so each one is rebuilt from the new,
        // empty template the next time it is shown.
        t3d = new Template3D();
        if (tnbg != null)
        {
            tnbg.detach();
            tnbg = null;
        }
        if (tbg != null)
        {
            tbg.detach();
            tbg = null;
        }
        if (paths != null)
        {
            paths.detach();
            paths = null;
        }
        if (angles != null)
        {
            angles.detach();
            angles = null;
        }
        // If this changes the box's state, its listener rebuilds the template from the empty t3d
        // made above. If the box was already selected, no event fires.
        displayCheckbox.setSelected(true);
        displayEdgesCheckbox.setSelected(false);
        displayNamesCheckbox.setSelected(false);
        displayAnglesCheckbox.setSelected(false);
        addPointRadioButton.setSelected(true);
        System.gc();
    }//GEN-LAST:event_deleteAllMenuItemActionPerformed


    private void addEdgeCheckboxActionPerformed(java.awt.event.ActionEvent evt)
    {
        // called when the display edges mode menu option selected
        // to turn on the display edges toggle button is selected
        if (t3d != null)
        {
            if (displayEdgesCheckbox.getState() == false)
            {
                // A previously computed path group is reused if one exists.
                if (paths == null)
                    paths = objGeom.getShortestPaths(t3d);
                objRoot.addChild(paths);
                displayEdgesCheckbox.setSelected(true);
            }
        }
    }//GEN-LAST:event_addEdgeCheckboxActionPerformed

    private void saveTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {//GEN-FIRST:event_saveTemplateMenuItemActionPerformed
        String filename = getFile(true, "3D templates", "t3d");
		// A null name ends the action without changes.
		if (filename == null) return;
		filename = checkExtension(filename, "t3d");

		try
		{
			t3d.saveTemplate(filename);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}//GEN-LAST:event_saveTemplateMenuItemActionPerformed

	private void displayEdgesCheckboxItemStateChanged(java.awt.event.ItemEvent evt)
	{//GEN-FIRST:event_displayEdgesCheckboxItemStateChanged
		// display Edges Checkbox pressed
		if ((t3d != null) && (displayEdgesCheckbox.getState() == true))
		{
			// add edge paths
			if (paths!= null)
				paths.detach();
			// Paths are always recomputed from the current t3d when edges are turned on; a
			// previous group is never reused here.
			paths = objGeom.getShortestPaths(t3d);
			objRoot.addChild(paths);
			displayEdgesButton.setSelected(true);
		}
		else
		{
			// remove edges
			if (paths != null)
				paths.detach();
			displayEdgesButton.setSelected(false);
		}
	}//GEN-LAST:event_displayEdgesCheckboxItemStateChanged

	private void displayCheckboxActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_displayCheckboxActionPerformed
	}


	private void displayCheckboxItemStateChanged(java.awt.event.ItemEvent evt)
	{//GEN-FIRST:event_displayCheckboxItemStateChanged
		BoundingSphere bounds; // for pickCanvas
		// Display Template Checkbox pressed
		if (objGeom != null)
		{
			if ((t3d != null) && (displayCheckbox.getState() == true))
			{
				// Add template to root
				orbit.setTranslateEnable(false);
				try
				{
					// A cached tbg is reused. deleteAll and reloads clear or replace it so that a
					// fresh group is built.
					if (tbg == null)
						tbg = t3d.makeTemplate();
					objRoot.addChild(tbg);
					// A new PickCanvas is made on every show, so picking always targets the
					// current tbg.
					templatePickCanvas = new PickCanvas(canv, tbg);

					// pickCanvas set shape bounds
					bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000.0);
					// This local shadows the field centre, which is left unchanged.
					Point3f centre = objGeom.getCentre();
					templatePickCanvas.setShapeBounds(bounds, new Point3d(centre));

					// if needed, add the names to root.
					if (displayNamesCheckbox.isSelected())
                    {
                        if (tnbg == null)
							tnbg = t3d.makeLabels();
                        objRoot.addChild(tnbg);
                    }

					// display toolbars
					displayToolBar.setVisible(true);
					editTemplateToolBar.setVisible(true);
					displayTemplateButton.setSelected(true);
				}
				catch (Exception e)
				{

					System.out.println(e);
				}
			}
			else
			{
				// remove template
				orbit.setTranslateEnable(true);
				if (tbg != null)
					tbg.detach();

				// tnbg is only attached while names are checked, so it is only detached under the
				// same condition.
				if ((displayNamesCheckbox.getState() == true) && (tnbg != null))
					tnbg.detach();

				// hide toolbars
				displayToolBar.setVisible(false);
				editTemplateToolBar.setVisible(false);
				displayTemplateButton.setSelected(false);
			}
		}
		else
			JOptionPane.showMessageDialog(this, "Please Open or Import a face using the File menu before enabling 3D template.",
										  "Unable to Enable 3D Template", JOptionPane.ERROR_MESSAGE);
	}//GEN-LAST:event_displayCheckboxItemStateChanged

	private void loadTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_loadTemplateMenuItemActionPerformed
		// Load a 3D template, delete the old one

		String file = getFile(false, "3D templates", "t3d");
		if (file == null) return;

		try
		{
			t3d = new Template3D();
			if (tbg != null)
				tbg.detach();
			tbg = t3d.makeTemplate(file);
			// Capabilities must be set before the group goes live; ALLOW_DETACH is what lets later
			// reloads, deletes and hides call detach() on it.
			tbg.setCapability(BranchGroup.ALLOW_DETACH);
			tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			// display new template
			if (displayCheckbox.isSelected())
				displayCheckbox.setSelected(false);
			displayCheckbox.setSelected(true);

			// clear names
			displayNamesCheckbox.setSelected(false);
			orbit.setTranslateEnable(false);

			// If names were checked, the handler fired above attached the old tnbg, built from the
			// previous template. It is detached and dropped here so makeLabels() runs again for
			// the new template.
			if (tnbg != null)
				tnbg.detach();
			tnbg = null;
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}//GEN-LAST:event_loadTemplateMenuItemActionPerformed


	private void shapePCAFilesMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_shapePCAFilesMenuItemActionPerformed
		// Shape Principal Components Analysis - Files on disk
		String listfile = getFile(false, "Text files", "txt");
		if (listfile == null) return;

		String pc3file = getFile(true, "PCA shape file", "pc3");
		if (pc3file == null) return;
		pc3file = checkExtension(pc3file, "pc3");

		try
		{
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);

			File f = new File(listfile);
			// List entries are resolved against the list file's own folder. For example,
			// data/list.txt containing face1.obj gives data/face1.obj.
			String directory = f.getParent() + File.separatorChar;

			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			// StreamTokenizer treats '/' as a comment character by default, so without these a
			// path such as sub/face.obj would be cut short. With '\' and '/' as word characters, a
			// relative path stays one TT_WORD token.
			st.wordChars('_', '_');	// allow '_' inside words
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');	// not sure why these are needed, but they are!

			st.nextToken();

			objGeom.N = 0;

			Vector<String> inputFiles = new Vector<String>();
			Vector<String> outputFiles = new Vector<String>();

			int i = 0;
			while (st.ttype != StreamTokenizer.TT_EOF)
			{
				// Quoted names come back with ttype '"' and the text in sval. Other tokens are
				// skipped. Because numbers are still parsed, an unquoted name starting with a
				// digit or '.' loses that prefix as a separate numeric token.
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"')
				{
					// Read filename
					String objfile = directory + st.sval;
					inputFiles.add(objfile);
					outputFiles.add(new String(directory + "pca" + i + ".obj"));
					i++;
				}
				st.nextToken();
			}

			objGeom.shapePCAFiles(inputFiles, pc3file);

			if (shapeRoot != null)
				shapeRoot.detach();
			shapeRoot = new BranchGroup();
			shape = objGeom.getShape3D();
			shapeRoot.addChild(shape);
			shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
			objRoot.addChild(shapeRoot);


			fis.close();
		}
		catch (Exception e)
		{
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in shapePCAFilesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}


	}//GEN-LAST:event_shapePCAFilesMenuItemActionPerformed

	private void recalculateNormalsMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_recalculateNormalsMenuItemActionPerformed
		// Recalculate normals and rebuild the displayed shape
		try
		{
			if (objGeom != null) objGeom.calculateNormals();

			if (shapeRoot != null)
				shapeRoot.detach();
			shapeRoot = new BranchGroup();
			shape = objGeom.getShape3D();
			shapeRoot.addChild(shape);
			shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
			objRoot.addChild(shapeRoot);

		}
        catch (InterruptedException ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in recalculateNormalsMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_recalculateNormalsMenuItemActionPerformed

	private void shapePCAMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_shapePCAMenuItemActionPerformed
		// Shape Principal Components Analysis - shapes held in memory
		String listfile = getFile(false, "Text files", "txt");
		if (listfile == null) return;

		String pc3file = getFile(true, "PCA shape file", "pc3");
		if (pc3file == null) return;
		pc3file = checkExtension(pc3file, "pc3");

		try
		{
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);

			File f = new File(listfile);
			String directory = f.getParent() + File.separatorChar;

			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');	// allow '_' inside words
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');	// not sure why these are needed, but they are!

			st.nextToken();

			objGeom.N = 0;

			Vector<Vector<Point3f>> inputFiles = new Vector<Vector<Point3f>>();

			int i = 0;
			while (st.ttype != StreamTokenizer.TT_EOF)
			{
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"')
				{
					ObjectGeometry target = new ObjectGeometry();

					// Read filename
					String objfile = directory + st.sval;
					int length = objfile.length();
					// The texture name swaps the last three characters for "jpg", e.g. face1.obj
					// gives face1.jpg. This assumes a three-letter extension; a name shorter than
					// three characters throws StringIndexOutOfBoundsException.
					String texfile = objfile.substring(0, length - 3) + "jpg";
					System.out.println("Reading " + objfile);
					// A file is used only if it reads successfully and has exactly as many
					// vertices as objGeom. Anything else is dropped without a message, so
					// inputFiles can be shorter than the list.
					if (target.read(objfile, texfile) && target.getVertices().size() == objGeom.getVertices().size())
					{
						System.out.println("Adding " + objfile + " to list");
						inputFiles.add(target.getVertices());
						objGeom.addToAverage(target, true); // use shape coords only
					}

					i++;
				}
				st.nextToken();
			}

			objGeom.shapePCAMemory2(inputFiles, pc3file);

			if (shapeRoot != null)
				shapeRoot.detach();
			shapeRoot = new BranchGroup();
			shape = objGeom.getShape3D();
			shapeRoot.addChild(shape);
			shapeRoot.setCapability(BranchGroup.ALLOW_DETACH);
			objRoot.addChild(shapeRoot);


			fis.close();
		}
		catch (Exception e)
		{
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in shapePCAMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}


	}//GEN-LAST:event_shapePCAMenuItemActionPerformed

	private void warp3DMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_warp3DMenuItemActionPerformed

		if (t3d == null)
		{
			System.out.println("You must load a 3d template first!");
			return;
		}

		// Warp the current shape onto a template, based on ICP
		String[] exts = {"obj", "avg"};
		String objfile = getFile(false, "Objects and averages", exts);
		if (objfile == null) return;

		int length = objfile.length();
		String texfile = objfile.substring(0, length - 3) + "jpg";

		String file2 = getFile(false, "3D templates", "t3d");
		if (file2 == null) return;

		// Do warping
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		setCursor(hourglassCursor);

		// Template to warp to
		Template3D t2 = new Template3D();
		try
		{
            // Object to warp
			ObjectGeometry obj = new ObjectGeometry();
			obj.read(objfile, texfile);
			t2.readTemplate(file2);
			// t3d and t2 are both passed along with obj; the flag is false.
			objGeom.warpICP3DtraceTriangles(t3d, t2, obj, false);
			redisplay();

			// display template
			if (tbg != null)
				tbg.detach();
			// The group shown is rebuilt through t3d from file2, the second template chosen above.
			tbg = t3d.makeTemplate(file2);
			tbg.setCapability(BranchGroup.ALLOW_DETACH);
			tbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			objRoot.addChild(tbg);
			displayCheckbox.setState(true);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

		// The cursor reset sits after the try/catch, so it still runs when an exception is caught.
		hourglassCursor = Cursor.getDefaultCursor();
		setCursor(hourglassCursor);
	}//GEN-LAST:event_warp3DMenuItemActionPerformed

	private void importWRLMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_importWRLMenuItemActionPerformed
		// Import a 3D VRML model, replacing the old one
		try
		{
			String objfile = getFile(false, "VRML files", "wrl");
			if (objfile == null) return;

			// objGeom is replaced before importWRL runs, so a failed import leaves the new
			// instance in place rather than the previous model.
			objGeom = new ObjectGeometry();
			objGeom.importWRL(objfile);

			// display new object
			redisplay();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in importWRLMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_importWRLMenuItemActionPerformed

	private void averageListMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_averageListMenuItemActionPerformed

		String listfile = getFile(false, "Text files", "txt");
		if (listfile == null) return;

		// Read file
		try
		{
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);

			File f = new File(listfile);
			String directory = f.getParent() + File.separatorChar;

			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');	// allow '_' inside words
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');	// not sure why these are needed, but they are!

			st.nextToken();

			// One ObjectGeometry is reused for every file in the list rather than one per file.
			ObjectGeometry target = new ObjectGeometry();
			objGeom.N = 0;
			while (st.ttype != StreamTokenizer.TT_EOF)
			{
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"')
				{
					// Read filename
					String objfile = directory + st.sval;
					System.out.println("Reading " + objfile);

					// Texture file name
					int length = objfile.length();
					String texfile = objfile.substring(0, length - 3) + "jpg";
					if (target.read(objfile, texfile))
					{
						System.out.println("Adding " + objfile);
						objGeom.addToAverage(target, true);
					}
					else
					{
						System.out.println("Problem reading " + objfile + ", skipping file");
					}
				}
				st.nextToken();
			}
			fir.close();
			fis.close();
			redisplay();
		}
		catch (IOException e)
		{
			System.out.println(e);
		}

	}//GEN-LAST:event_averageListMenuItemActionPerformed

	private void importTSBMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_importTSBMenuItemActionPerformed
		String filename = getFile(false, "TSB files", "tsb");
		if (filename == null) return;
		importTSB(filename);
		setTitle("Morph Analyser - " + filename);
		updateOpenHistory(filename);
	}//GEN-LAST:event_importTSBMenuItemActionPerformed


	private void helpMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_helpMenuItemActionPerformed
		try
		{
			// This only opens help where that executable exists at that exact path. Otherwise exec
			// throws IOException, which is printed.
			Runtime.getRuntime().exec("C:\\Program Files\\Internet Explorer\\IEXPLORE.EXE "
									  + "\"www.help.example/DalvoZo/help/index.htm\"");
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

	}//GEN-LAST:event_helpMenuItemActionPerformed

	private void transformMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_transformMenuItemActionPerformed

		String[] exts = {"obj", "avg"};
		String srcobjfile = getFile(false, "Object and average files", exts);
		if (srcobjfile == null) return;

		// Texture file name
		int length = srcobjfile.length();
		String srctexfile = srcobjfile.substring(0, length - 3) + "jpg";

		// Choose target file
		String dstobjfile = getFile(false, "Object and average files", exts);
		if (dstobjfile == null) return;

		// Texture file name
		length = dstobjfile.length();
		String dsttexfile = dstobjfile.substring(0, length - 3) + "jpg";

		// The 0 to 1 range is only asked for in the prompt. parseFloat accepts any float, and
		// non-numeric text throws NumberFormatException, which the dialog below shows.
		TypeInDialog tid = new TypeInDialog(this, "Type in the amount of transform below (0 to 1):", "Transform amount");
		tid.setVisible(true);
		if (tid.hitOK())
		{
			try
			{
				// Get amount to transform
				float amount = Float.parseFloat(tid.getText());

				ObjectGeometry source = new ObjectGeometry();
				source.read(srcobjfile, srctexfile);

				ObjectGeometry target = new ObjectGeometry();
				target.read(dstobjfile, dsttexfile);

				objGeom.transform(source, target, amount, true); // true for shape only	(same as averaging)
				redisplay();
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(this, ex, "Error in transformMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
			}
		}

	}//GEN-LAST:event_transformMenuItemActionPerformed

	private void rigidBodyMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_rigidBodyMenuItemActionPerformed
		try
		{
			String[] exts = {"obj", "avg"};
			String objfile = getFile(false, "Object and average files", exts);
			if (objfile == null) return;

			// Texture file name
			int length = objfile.length();
			String texfile = objfile.substring(0, length - 3) + "jpg";

			ObjectGeometry target = new ObjectGeometry();

			target.read(objfile, texfile);

			boolean rigid = objGeom.rigidBodyNormalise(target);
			if (rigid)
				setStatus("Rigid Body Normalise Successful.");
			else
				setStatusError("Rigid Body Normalise Failed.");

			redisplay();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in rigidBodyMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_rigidBodyMenuItemActionPerformed

	private void measurePairsDifferencesXMirrorMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_measurePairsDifferencesMenuItemActionPerformed
		// Measure pair point differences
		try
		{
			String filename = getFile(true, "Comma-Separated Values", "csv");
			if (filename == null) return;
			filename = checkExtension(filename, "csv");

			// FileWriter empties an existing file as soon as it is opened, before any measurement
			// runs.
			Writer writer = new FileWriter(filename);

			Template3D normal = new Template3D();
			// normal holds a copy of the points taken before the mirror and pair swap below, so
			// distances are written between the original and mirrored points.
			normal.copy(t3d);
			t3d.mirrorPointXZero();
			t3d.swapPairCoords();
			normal.writePointDistances(t3d, writer, true);
			writer.flush();
			writer.close();
			setStatus("Mirror X=0 Distance Measures Saved.");
			// mirrorPointXZero is called a second time here, but swapPairCoords only once. If
			// anything above throws, this second call is skipped and t3d stays mirrored.
			t3d.mirrorPointXZero();
		}
		catch (Exception e)
		{
			setStatus("Mirror X=0 Distance Measures Failed." + e);
		}
	}//GEN-LAST:event_measurePairsDifferencesMenuItemActionPerformed

	private void procrustMeasureMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_procrustMeasureMenuItemActionPerformed
		if (t3d == null)
		{
			System.out.println("You must load a 3d template first!");
			return;
		}

		// Load template
		String file2 = getFile(false, "3D templates", "t3d");
		if (file2 == null) return;

		// Do calculation
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		setCursor(hourglassCursor);

		Template3D t2 = new Template3D();

		try
		{
			t2.readTemplate(file2);

			// Procrust
			boolean rigid = objGeom.rigidBodyNormalise(t3d, t2);
			if (rigid)
			{

				try
				{
					// do distances
					String filename = getFile(true, "Comma-Separated Values", "csv");
					if (filename == null)
					{
						// This return skips the cursor reset at the end of the method, so the
						// default cursor is restored here first.
						setCursor(Cursor.getDefaultCursor());
						return;
					}
					filename = checkExtension(filename, "csv");

					Writer writer = new FileWriter(filename);
					t3d.writePointDistances(t2, writer);
					writer.flush();
					writer.close();
					setStatus("Procrust Distance Measures Saved.");

					if (tbg != null)
						tbg.detach();
					tbg = t3d.makeTemplate();
					// Here the template is added under objScale, not objRoot as in the display
					// handler.
					objScale.addChild(tbg);
				}
				catch (Exception e)
				{
					setStatus("Procrust Distance Measures Failed." + e);
				}
			}
			else
				setStatusError("Rigid Body Normalise (Template) Failed.");

			redisplay();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

		hourglassCursor = Cursor.getDefaultCursor();
		setCursor(hourglassCursor);
	}//GEN-LAST:event_procrustMeasureMenuItemActionPerformed

	private void rigidBodyTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_rigidBodyTemplateMenuItemActionPerformed
		if (t3d == null)
		{
			System.out.println("You must load a 3d template first!");
			return;
		}

		// Load template
		String file2 = getFile(false, "3D templates", "t3d");
		if (file2 == null) return;

		// Rigid body
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		setCursor(hourglassCursor);

		Template3D t2 = new Template3D();

		try
		{
			t2.readTemplate(file2);

			// Procrust
			boolean rigid = objGeom.rigidBodyNormalise(t3d, t2);
			if (rigid)
			{

				setStatus("Rigid Body Normalise Template Successful.");
				if (tbg != null)
					tbg.detach();
				tbg = t3d.makeTemplate();
				objScale.addChild(tbg);
				displayCheckbox.setState(true);
			}
			else
				setStatusError("Rigid Body Normalise Template Failed.");

			redisplay();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}


		hourglassCursor = Cursor.getDefaultCursor();
		setCursor(hourglassCursor);
	}//GEN-LAST:event_rigidBodyTemplateMenuItemActionPerformed

	private void compareAveragesMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_compareAveragesMenuItemActionPerformed
		try
		{
			String objfile = getFile(false, "Average files", "avg");
			if (objfile == null) return;

			// Texture file name
			int length = objfile.length();
			String texfile = objfile.substring(0, length - 3) + "jpg";

			ObjectGeometry target = new ObjectGeometry();

			target.read(objfile, texfile);
			redisplay(target, AVERAGE);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in compareAveragesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_compareAveragesMenuItemActionPerformed

	private void saveAverageMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_saveAverageMenuItemActionPerformed
		try
		{
			String filename = getFile(true, "Averages", "avg");
			if (filename == null) return;
			filename = checkExtension(filename, "avg");

			// The same three-character cut as for reading, e.g. out.avg gives out.jpg.
			int length = filename.length();
			String textureFile = filename.substring(0, length - 3) + "jpg";

			System.out.println("Texture = " + textureFile);
			objGeom.writeAverage(filename, textureFile);
			setTitle("Morph Analyser - " + filename);
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in saveAverageMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}

	}//GEN-LAST:event_saveAverageMenuItemActionPerformed

	private void compareIndividualMenuItemActionPerformed(java.awt.event.ActionEvent evt)
	{//GEN-FIRST:event_compareIndividualMenuItemActionPerformed
		try
		{
			String objfile = getFile(false, "Averages", "avg");
			if (objfile == null) return;

			// Texture file name
			int length = objfile.length();
			String texfile = objfile.substring(0, length - 3) + "jpg";

			ObjectGeometry target = new ObjectGeometry();

			target.read(objfile, texfile);
			redisplay(target, INDIVIDUAL);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, ex, "Error in compareIndividualMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}


	}//GEN-LAST:event_compareIndividualMenuItemActionPerformed

 }
