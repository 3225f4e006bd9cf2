package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.Mask;
import Facemorph.PCI;
import DalvoZo.batch.DefaultObjectGeometryFactory;
import DalvoZo.batch.ObjectGeometryFactory;
import DalvoZo.mdl.multiScaleEdgeMDLFile;
import DalvoZo.ui.TypeInDialog;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Stack;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Morph;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;

/**
 * Frame whose menu actions build shape PCA and combined appearance models and warp the current
 * surface objGeom, mostly driven by the active 3D template t3d.
 */
public class DalvoZo2 extends JFrame implements MouseListener,MouseMotionListener,IDalvoZo{
	private BranchGroup objRoot;
	private Delineator del;
	private ObjectGeometry objGeom;
	private Template3D t3d=null;
	/**
	 * Holds copies of earlier templates, never the live t3d object, so later edits to t3d cannot
	 * change an undo entry.
	 */
	private Stack<Template3D> undoTemplateStack=new Stack<Template3D>();
	private BranchGroup tbg=null;
	private BranchGroup shapeRoot=null;
	private Shape3D shape=null;
	private TransformGroup objScale;
	Morph morph=null;
	double[] weights;
	private ObjectGeometryFactory objFactory=new DefaultObjectGeometryFactory();
	private JCheckBoxMenuItem warpSplitCheckboxMenuItem;
	private JCheckBoxMenuItem normaliseCheckboxMenuItem;
	private JCheckBoxMenuItem displayCheckbox;
	private JCheckBoxMenuItem displayTextureCheckbox;
	private JCheckBoxMenuItem displayShadedCheckbox;
	private JCheckBoxMenuItem displayWireframeCheckbox;


	private void shapePCAFilesMenuItemActionPerformed(ActionEvent evt) {
		String listfile=getFile(false,"Text files","txt");
		if(listfile==null) {
			return;
		}
		String pc3file=getFile(true,"PCA shape file","pc3");
		if(pc3file==null) {
			return;
		}
		pc3file=checkExtension(pc3file,"pc3");
		try {
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);
			// List entries are resolved relative to the list file's own folder, not the working
			// directory.
			String directory=new File(listfile).getParent()+File.separatorChar;
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			// These characters are made word characters so a path containing underscores or
			// separators comes through as one token.
			st.wordChars('_', '_');
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');
			st.nextToken();
			objGeom.N = 0;
			Vector<String> inputFiles=new Vector<String>();
			int i=0;
			while ( st.ttype != StreamTokenizer.TT_EOF ) {
				// Look for a file name or quoted string
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
					String objfile=directory+st.sval;
					inputFiles.add(objfile);
					i++;
				}
				st.nextToken(); // read next token
			}
			objGeom.shapePCAFiles(inputFiles,pc3file);
			// The previous shape branch is removed so only the new PCA shape stays attached to
			// objRoot.
			if(shapeRoot!=null) shapeRoot.detach();
			shapeRoot = new BranchGroup();
			shape=objGeom.getShape3D();
			shapeRoot.addChild(shape);
			shapeRoot.setCapability(17);
			objRoot.addChild(shapeRoot);
			fis.close();
		} catch (Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in shapePCAFilesMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}
	private void recalculateNormalsMenuItemActionPerformed(ActionEvent evt) {
		if(objGeom!=null)
			objGeom.calculateNormals();
		redisplay();
	}


	private void shapePCAMenuItemActionPerformed(ActionEvent evt) {
		String listfile=getFile(false,"Text files","txt");
		if(listfile==null) {
			return;
		}
		String pc3file=getFile(true,"PCA shape file","pc3");
		if(pc3file==null) {
			return;
		}
		pc3file=checkExtension(pc3file,"pc3");
		try {
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);
			File f=new File(listfile);
			String directory=f.getParent()+File.separatorChar;
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');
			st.nextToken();
			Vector<Vector<Point3f>> inputFiles=new Vector<Vector<Point3f>>();
			int i=0;
			while ( st.ttype != StreamTokenizer.TT_EOF ) {
				// Look for a file name or quoted string
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
					ObjectGeometry target=objFactory.createInstance();
					String objfile=directory+st.sval;
					int length=objfile.length();
					String texfile=getReadTextureFileName(objfile);
					System.out.println("Reading "+objfile);
					if(target.read(objfile,texfile)) {
						// Only meshes that read successfully and have the same vertex count as the
						// current model are kept; others are skipped without a message.
						if(target.getVertices().size()==objGeom.getVertices().size()) {
							System.out.println("Adding "+objfile+" to list");
							if(normaliseCheckboxMenuItem.getState()) {
								// Aligned to the current model before collection, so the PCA sees
								// shape differences rather than pose.
								target.rigidBodyNormalise(objGeom);
							}
							inputFiles.add(target.getVertices());						
						}
					}
					i++;
				}
				st.nextToken(); // read next token
			}
			objGeom.shapePCAMemory2(inputFiles,pc3file);
			redisplay();
			fis.close();
		} catch (IOException e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in shapePCAMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Display the results of a PCA of the templates.  An active template must be
	 * loaded with same number of positions as surface.
	 * @param evt
	 */
	private void shapePCATemplatesMenuItemActionPerformed(ActionEvent evt) {
		if(t3d==null || t3d.getActiveCount()!=objGeom.getVertices().size()) {
			JOptionPane.showMessageDialog(this, "Surface/Template mismatch",  "Must have a surface loaded with same number of vertices as active template points.  Use Template->Convert To Obj to make one.", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String listfile=getFile(false,"Text files","txt");
		if(listfile==null) {
			return;
		}
		String pc3file=getFile(true,"PCA shape file","pc3");
		if(pc3file==null) {
			return;
		}
		pc3file=checkExtension(pc3file,"pc3");
		try {
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);
			File f=new File(listfile);
			String directory=f.getParent()+File.separatorChar;
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');
			st.nextToken();
			objGeom.N = 0;
			// Snapshot taken before the loop, because objGeom is averaged into on every accepted
			// entry; warps and normalisation must start from the surface as it was loaded.
			ObjectGeometry tmpObj=objFactory.createInstance();
			tmpObj.copy(objGeom);
			Vector<Vector<Point3f>> inputFiles=new Vector<Vector<Point3f>>();  // For output
			int i=0;
			while ( st.ttype != StreamTokenizer.TT_EOF ) {
				// Look for a file name or quoted string
				if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
					Template3D tem=new Template3D();
					String temfile=directory+st.sval;
					int length=temfile.length();
					// Swaps the last three characters for the template extension, so a
					// three-letter extension is assumed; "dir/face01.obj" becomes
					// "dir/face01.t3d".
					temfile=temfile.substring(0, length-3)+"t3d";
					System.out.println("Reading "+temfile);
					tem.readTemplate(temfile);
					// Templates whose point count differs from the active template are skipped
					// without a message.
					if(tem.getCount()==t3d.getCount()) {  // If template is valid
						System.out.println("Adding "+temfile+" to list");
						// Fresh copies of the snapshot and the active template for every entry, so
						// no entry starts from the state left by an earlier warp.
						ObjectGeometry tmp=objFactory.createInstance();    // Make copy to warp
						tmp.copy(tmpObj);
						Template3D tmpTem=new Template3D();
						tmpTem.copy(t3d);
						tmp.warp3D(tmpTem, tem);
						// Written to the working directory; i counts every listed name, skipped
						// ones included, so the numbering can have gaps.
						tmp.write("low_res_warp"+i+".obj", "low_res_warp"+i+".jpg");
						if(normaliseCheckboxMenuItem.getState()) {
							tmp.rigidBodyNormalise(tmpObj);
						}
						inputFiles.add(tmp.getVertices());						
						objGeom.addToAverage(tmp,false);
					}
					i++;
				}
				st.nextToken(); // read next token
			}
			objGeom.shapePCAMemory2(inputFiles,pc3file);
			redisplay();
			fis.close();
		} catch (IOException e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in shapePCAMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}


	private void buildCombinedAppearanceMenuItemActionPerformed(ActionEvent evt) {
		TypeInDialog td;
		String listfile=getFile(false,"Text files","txt");
		if(listfile==null) {
			return;
		}
		String pc3file=getFile(false,"PC3 files","pc3");
		if(pc3file==null) {
			return;
		}
		td=new TypeInDialog(this, "Shape component count", "Maximum number of shape components:");
		td.setVisible(true);
		if(!td.hitOK()) return;
		int shapeCount=Integer.parseInt(td.getText());
		String pcifile=getFile(false,"PCI files","pci");
		if(pcifile==null) {
			return;
		}
		td=new TypeInDialog(this, "Colour component count", "Maximum number of colour components:");
		td.setVisible(true);
		if(!td.hitOK()) return;
		int colCount=Integer.parseInt(td.getText());
		String mskfile=getFile(false,"Mask files","msk");
		if(mskfile==null) {
			return;
		}
		String outPc3file=getFile(true,"Save PC3 files","pc3");
		if(outPc3file==null) {
			return;
		}
		String outPcifile=getFile(false,"Save PCI files","pci");
		if(outPcifile==null) {
			return;
		}
		try {
			CombinedAppearanceModel morph=new CombinedAppearanceModel();
			morph.readShapeComponents(pc3file,shapeCount);
			morph.readColourComponents(pcifile, colCount);
			morph.setVertexDifference();
			morph.normaliseShapeComponents();
			Mask mask=new Mask();
			mask.read(mskfile);
			PCI pci=morph.getPCI();
			FloatImage[] average=pci.getAverage();
			int w=average[0].getWidth();
			int h=average[0].getHeight();
			// The mask is rendered at the size of the first average image so it lines up with it
			// pixel for pixel.
			FloatImage maskImg=morph.getPCI().getTemplate().getMask(mask, w, h,0.0f,1.0f);
			double[] weights=new double[colCount];
			double shpVarExp=0;
			double colVarExp=0;
			for(int i=0;i<colCount;i++) {
				// Each weight is sqrt(shapeCov[i] / (colourCov[i] * totalVariance)); shapeCov 4,
				// colourCov 0.5 and totalVariance 2 give sqrt(4 / 1) = 2. Both covariance arrays
				// need at least colCount entries.
				weights[i]=Math.sqrt(morph.getShapeCovariances()[i]/(morph.getColourCovar()[i]*pci.getTotalVariance()));
			}
			morph.buildModel(listfile, weights, maskImg, true, 1.0);
			morph.writeShapeComponents(outPc3file);
			pci=morph.getPCI();
			pci.write(outPcifile);
		} catch (IOException e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in buildCombinedAppearanceMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Warps the active model in the 3D Warper by templates to a surface.
	 * @param evt
	 */
	private void warp3DMenuItemActionPerformed(ActionEvent evt) {
		if(t3d==null) {
			System.out.println("You must load a 3d template first!");
			JOptionPane.showMessageDialog(this, "You must load a 3d template first!", "Error in warp3DMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String[] exts={"obj","avg"};
		String objfile=getFile(false,"Objects and averages",exts);
		if(objfile==null) return;
		int length=objfile.length();
		String texfile=getReadTextureFileName(objfile);
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR); 
		String file2=getFile(false,"3D templates","t3d");
		if(file2==null) return;
		// The wait cursor is set only after both choosers are answered, so cancelling either one
		// leaves the normal cursor.
		setCursor(hourglassCursor);
		Template3D t2=new Template3D();
		// Read new object file
		try {
			ObjectGeometry obj=objFactory.createInstance();
			obj.read(objfile,texfile);
			System.out.println("Object file loaded "+objfile);
			t2.readTemplate(file2);
			objGeom.warpICP3DtraceTriangles(t3d,t2,obj,warpSplitCheckboxMenuItem.getState());
			redisplay();

			// Now display new template
			if(tbg!=null) {
				tbg.detach();
			}
			tbg=t3d.makeTemplate(file2);
			del.getIZP().setTemplate3D(t3d);
			tbg.setCapability(17);
			tbg.setCapability(13);
			objScale.addChild(tbg);
			displayCheckbox.setState(true);
		} catch(Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in warp3DMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
		// Reached after both success and failure, so the wait cursor never stays set.
		setCursor(Cursor.getDefaultCursor());
	}
	/**
	 * Warps the active model to a target object, using a reference object for the active
	 * model and a reference object for the target
	 * @param evt
	 */
	private void warpReferenceMenuItemActionPerformed(ActionEvent evt) {
		String[] exts={"obj","avg"};
		String objfile=getFile(false,"Target Object file",exts);
		if(objfile==null) return;
		String texfile=getReadTextureFileName(objfile);
		String ref1=getFile(false,"Reference Object file for this",exts);
		if(ref1==null) return;
		String ref2=getFile(false,"Reference Object file for target",exts);
		if(ref2==null) return;
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR); 
		setCursor(hourglassCursor);
		Template3D t2=new Template3D();
		// Read new object file
		try {
			ObjectGeometry obj=objFactory.createInstance();
			obj.read(objfile,texfile);
			ObjectGeometry objRef=objFactory.createInstance();
			String refTexfile1=getReadTextureFileName(ref1);
			objRef.read(ref1,refTexfile1);
			ObjectGeometry targetRef=objFactory.createInstance();
			String refTexfile2=getReadTextureFileName(ref2);
			targetRef.read(ref2,refTexfile2);
			objGeom.warpUsingReference(obj,objRef,targetRef);
			redisplay();
		} catch(Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in warpReferenceMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
		setCursor(Cursor.getDefaultCursor());
	}
	/**
	 * Warps the active model in the 3D Warper by templates to a set of surfaces.  Writes the
	 * warped objects to an output directory.
	 * @param evt
	 */
	private void batchWarp3DMenuItemActionPerformed(ActionEvent evt) {
		if(t3d==null) {
			System.out.println("You must load a 3d template first!");
			JOptionPane.showMessageDialog(this, "You must load a 3d template first!", "Error in batchWarp3DMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
			return;
		}
		String listfile=getFile(false,"Open t3d List File","txt");
		if(listfile==null) return;
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new File("."));
		chooser.setDialogTitle("Output directory");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
		if(chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION) return;
		File outDir=chooser.getSelectedFile();
		String outDirStr=outDir.getPath()+File.separatorChar;

		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR); 
		setCursor(hourglassCursor);
		try {
			FileInputStream fis = new FileInputStream(listfile);
			InputStreamReader fir = new InputStreamReader(fis);
			StreamTokenizer st = new StreamTokenizer(fir);
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.quoteChar('"');
			st.wordChars('_', '_');
			st.wordChars('\\', '\\');
			st.wordChars('/', '/');
			st.nextToken();
			File f=new File(listfile);
			String directory=f.getParent()+File.separatorChar;
			System.out.println("Directory:"+directory);
			while ( st.ttype != StreamTokenizer.TT_EOF ) {
				// A token with no string value, such as a bare number, ends the batch at that
				// point; the cursor is restored before leaving.
				String objfile=st.sval;
				if(objfile==null) {
					setCursor(Cursor.getDefaultCursor());
					return;
				}
				// Drops the last four characters, the dot and a three-letter extension;
				// "sub/face01.obj" gives "sub/face01", whose subfolder is then kept under the
				// output directory.
				String basefile=objfile.substring(0, objfile.length()-4); // Remove known extension
				objfile=directory+objfile;
				int length=objfile.length();
				String texfile=getReadTextureFileName(objfile);
				String t3dfile=objfile.substring(0, length-3)+"t3d";
				Template3D t2=new Template3D();
				// A copy per entry keeps t3d unchanged across the batch; the copy, moved by the
				// warp, is what gets saved as the warped template.
				Template3D t3dcopy=new Template3D();
				t3dcopy.copy(t3d);
				// Read new object file
				ObjectGeometry obj=objFactory.createInstance();
				obj.read(objfile,texfile);
				t2.readTemplate(t3dfile);
				ObjectGeometry newObjGeom=objFactory.createInstance();
				// Each entry warps its own copy, so the displayed model is left untouched and
				// every entry starts from it.
				newObjGeom.copy(objGeom);
				newObjGeom.warpICP3DtraceTriangles(t3dcopy,t2,obj,warpSplitCheckboxMenuItem.getState());
				System.out.println("writing: "+outDirStr+basefile+"_warped.obj");
				File outf=new File(outDirStr+basefile+"_warped.obj");	
				// Needed because basefile can carry subfolders from the list entry that do not
				// exist under the output directory yet.
				outf.getParentFile().mkdirs();// Create any missing output directories
				newObjGeom.write(outDirStr+basefile+"_warped.obj", outDirStr+basefile+"_warped.jpg");
				t3dcopy.saveTemplate(outDirStr+basefile+"_warped.t3d");
				st.nextToken();
			}
			setCursor(Cursor.getDefaultCursor()); 
			fis.close();
		} catch(Exception e) {
			System.out.println(e);
			setCursor(Cursor.getDefaultCursor()); 
			JOptionPane.showMessageDialog(this, e, "Error in batchWarp3DMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}
	@Override
	public ObjectGeometry getObjectGeometry() {
		return objGeom;
	}
	public Template3D getTemplate3D() {
		return t3d;
	}
	// Get ObjectGeometry from outside world and display correctly
	public void setObjectGeometry(ObjectGeometry obj) {
		objGeom=obj;
		redisplay();
		Image img=objGeom.getImage();
		del.setImage(img);
		resetArea();
		setCursor(Cursor.getDefaultCursor()); 
	}
	/**
	 * Replaces the current 3D Template with a new one.
	 * @param tem
	 */
	public void setTemplate3D(Template3D tem) {
		Template3D undoT3d=new Template3D();
		undoT3d.copy(t3d);  // Save for undo operation
		undoTemplateStack.push(undoT3d);
		// If redisplay throws, t3d keeps its old value and the copy pushed above stays on the
		// stack.
		try {
			redisplayTemplate3D();
			t3d=tem;
		} catch(Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in setTemplate3D", JOptionPane.ERROR_MESSAGE);
			return;
		}
		undoTemplateStack=new Stack<Template3D>();  // Setting a new 3d means stack is cleared
	}
	/**
	 * Automatically adapts the loaded object into the 3D Warper object.  If a pc3 file is provided
	 * its shape components are used for the adaptation.
	 * @param evt
	 */
	private void autoWarp3DMenuItemActionPerformed(ActionEvent evt) {
		String pc3file=getFile(false,"PC3 files","pc3");
		int shapeCount=0;
		// Cancelling the PC3 chooser does not abort; it selects the adaptation path without a
		// shape model.
		if(pc3file!=null) {
			TypeInDialog td=new TypeInDialog(this, "Maximum number of components?", "Component count");
			td.setVisible(true);
			if(!td.hitOK()) return;
			shapeCount=Integer.parseInt(td.getText());
		}	
		String[] exts={"obj","avg"};
		String objfile=getFile(false,"Objects and averages",exts);
		if(objfile==null) return;
		int length=objfile.length();
		String texfile=getReadTextureFileName(objfile);
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR); 
		setCursor(hourglassCursor);
		// Read new object file
		try {
			if(pc3file!=null) {
				MorphableModel morph=new MorphableModel();
				morph.readShapeComponents(pc3file, shapeCount);
				ObjectGeometry obj=objFactory.createInstance();
				obj.read(objfile,texfile);
				// With a shape model, the adapted result returned by the model becomes the current
				// geometry.
				objGeom=morph.autoAdaptShape(objGeom,obj,warpSplitCheckboxMenuItem.getState());
			} else {
				ObjectGeometry obj=objFactory.createInstance();
				obj.read(objfile, texfile);
				// Without a model, the loaded object is adapted to the current geometry and then
				// replaces it, so its own texture and mesh become current.
				obj.autoAdaptShape(objGeom,warpSplitCheckboxMenuItem.getState());
				objGeom=obj;
			}
			redisplay();
		} catch(Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e, "Error in autoWarp3DMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
		setCursor(Cursor.getDefaultCursor());
	}
	private void smoothSurfaceActionPerformed(ActionEvent evt) {
		objGeom.smoothVertices(10.0);
		redisplay();
	}


	
	private void importWRLMenuItemActionPerformed(ActionEvent evt) {
		try {
			String objfile=getFile(false,"VRML files","wrl");
			if(objfile==null) return;
			// objGeom is replaced before the import, so if importWRL throws, the current model is
			// a new instance without the VRML data.
			objGeom=objFactory.createInstance();
			objGeom.importWRL(objfile);
			displayTextureCheckbox.setSelected(true);
			displayShadedCheckbox.setSelected(true);
			displayWireframeCheckbox.setSelected(false);
			redisplay();
			resetArea();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex, "Error in importWRLMenuItemActionPerformed", JOptionPane.ERROR_MESSAGE);
		}
	}
	private void autoAlignListMenuItemActionPerformed(ActionEvent evt) {
		String listfile=getFile(false,"Text files","txt");
		if(listfile==null) return;
		try {
			ArrayList<String> objs=new ArrayList<String>();
			File f=new File(listfile); 
			Scanner sc=new Scanner(f);
			while(sc.hasNext()) {
				String iname;
				// Quoted names let list entries contain spaces.
				if(multiScaleEdgeMDLFile.hasNextQuotedString(sc)) {
					iname=multiScaleEdgeMDLFile.nextQuotedString(sc);
				} else {
					iname=sc.next();
				}
				objs.add(iname);
				System.out.println("Reading: "+iname);
			}
			String preStr=JOptionPane.showInputDialog(this, "Specify number of pre-processed faces (if any) or 0", "0");
			// Text that is not a number throws here and is reported by the catch below.
			int prewarped=Integer.parseInt(preStr);
			multiScaleEdgeMDLFile gir=new multiScaleEdgeMDLFile(objs,prewarped,f.getParent()+File.separator);
			// Alignment runs on its own thread so the frame stays responsive; exceptions thrown
			// inside it do not reach the catch below.
			Thread thread=new Thread(gir);
			thread.start();
		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error in group alignment", "Error in groupwise alignment", JOptionPane.ERROR_MESSAGE);
		}
	}
}
