package DalvoZo.fitter;

import DalvoZo.MorphableModel;
import DalvoZo.Template3D;
import DalvoZo.math.Matrix3D;
import DalvoZo.math.Quaternion;
import DalvoZo.math.Triangle;
import DalvoZo.math.Vector3D;

import com.sun.opengl.util.Animator;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLPbuffer;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class MorphOffscreen extends Frame implements WindowListener, GLEventListener, MouseListener,
		MouseMotionListener, MouseWheelListener, ActionListener, ObjectDrawer {

	Animator animator;
	GLCanvas canvas;
	GLPbuffer offscreenColour;
	MorphableModel morph;
	int vertexBHandle;
	int currentComponent;
	Vector3D translation = new Vector3D();
	Point3f centre;
	Quaternion view_quat = new Quaternion();
	float radius;
	float shapeWeight;
	float colourComponent;
	float[] shapeWeights;
	float[] colourWeights;
	boolean mouseRButtonDown;
	int prevMouseX;
	int prevMouseY;

	int borderwidth;
	int borderheight;
	int width;
	int height;

	OffscreenListener offscreenColourListener;

	Scrollbar shapeSelector;
	Scrollbar colourSelector;

	boolean listChanged = false;
	boolean imgReloaded = false;

	/** New coordinates, used for temporarily storing coordinates. */
	Vector3f newCoords[];

	BufferedImage background;
	BufferedImage resizedBackground;
	ArrayList[] shifts;
	Color backGroundColour = new Color(0,0,0);

	Template3D t3d = null;
	Template3D t3d2 = null;

	@Override
	public void draw_obj(GL gl) {
		morph.getVertices();
		Vector triangles = morph.getTriangles();
		Vector normals = morph.getNormals();
		Vector texCoords = morph.getTexCoords();
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < triangles.size(); i++) {
			Triangle t = (Triangle) triangles.elementAt(i);
			for (int j = 0; j < 3; j++) {
				Vector3f n = (Vector3f) normals.elementAt(t.normals[j]);
				TexCoord2f tc = (TexCoord2f) texCoords.elementAt(t.texCoords[j]);
				// newCoords must already hold one entry for every vertex index the triangles use.
				Vector3f v = newCoords[t.vertices[j]];
				gl.glNormal3f(n.x, n.y, n.z);
				gl.glTexCoord2f(tc.x, tc.y);
				gl.glVertex3f(v.x, v.y, v.z);
			}
		}
		gl.glEnd();
	}

	public void draw_obj(GL gl, float[] data) {
		morph.getVertices();
		Vector triangles = morph.getTriangles();
		Vector normals = morph.getNormals();
		Vector texCoords = morph.getTexCoords();
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < triangles.size(); i++) {
			Triangle t = (Triangle) triangles.elementAt(i);
			for (int j = 0; j < 3; j++) {
				int x = t.vertices[j] * 3;
				// Each data triple maps a vertex from the unit cube onto the box of side 2*radius
				// around centre; 0 gives centre - radius, 0.5 gives centre and 1 gives centre +
				// radius.
				Point3f p = new Point3f(data[x] * 2 * radius + centre.x - radius, data[x + 1] * 2 * radius + centre.y
						- radius, data[x + 2] * 2 * radius + centre.z - radius);
				Vector3f n = (Vector3f) normals.elementAt(t.normals[j]);
				TexCoord2f tc = (TexCoord2f) texCoords.elementAt(t.texCoords[j]);
				gl.glNormal3f(n.x, n.y, n.z);
				gl.glTexCoord2f(tc.x, tc.y);
				gl.glVertex3f(p.x, p.y, p.z);
			}
		}
		gl.glEnd();
	}

	public void draw_obj(GL gl, int comp, float w) {
		morph.getVertices();
		Vector triangles = morph.getTriangles();
		Vector normals = morph.getNormals();
		Vector texCoords = morph.getTexCoords();
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < triangles.size(); i++) {
			Triangle t = (Triangle) triangles.elementAt(i);
			for (int j = 0; j < 3; j++) {
				Vector3f n = (Vector3f) normals.elementAt(t.normals[j]);
				TexCoord2f tc = (TexCoord2f) texCoords.elementAt(t.texCoords[j]);
				Vector3f disp = morph.getVertexComponent(comp, t.vertices[j]);
				Vector3f v = newCoords[t.vertices[j]];
				gl.glNormal3f(n.x, n.y, n.z);
				gl.glTexCoord2f(tc.x, tc.y);
				 // The vertex is pushed w times along displacement component comp; with w of 0 it
				 // sits at its newCoords position.
				 gl.glVertex3f(v.x + w * disp.x , v.y + w * disp.y , v.z + w * disp.z);
			}
		}
		gl.glEnd();
	}

	public void draw_obj(GL gl, int comp) {
		morph.getVertices();
		Vector triangles = morph.getTriangles();
		Vector normals = morph.getNormals();
		Vector texCoords = morph.getTexCoords();
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < triangles.size(); i++) {
			Triangle t = (Triangle) triangles.elementAt(i);
			for (int j = 0; j < 3; j++) {
				Vector3f n = (Vector3f) normals.elementAt(t.normals[j]);
				TexCoord2f tc = (TexCoord2f) texCoords.elementAt(t.texCoords[j]);				
				Vector3f disp = morph.getVertexComponent(comp, t.vertices[j]);
				Vector3f v = newCoords[t.vertices[j]];
				gl.glNormal3f(n.x, n.y, n.z);
				gl.glTexCoord2f(tc.x, tc.y);
				// The attribute must be set before glVertex3f, because glVertex3f emits the vertex
				// with whatever attribute values are current.
				gl.glVertexAttrib3fARB(vertexBHandle, disp.x, disp.y, disp.z);
				gl.glVertex3f(v.x , v.y , v.z);
			}
		}
		gl.glEnd();
	}

	public void draw_obj_inverse(GL gl, Vector oldCoords) {
		morph.getVertices();
		Vector triangles = morph.getTriangles();
		Vector normals = morph.getNormals();
		Vector texCoords = morph.getTexCoords();
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < triangles.size(); i++) {
			Triangle t = (Triangle) triangles.elementAt(i);
			for (int j = 0; j < 3; j++) {
				Vector3f n = (Vector3f) normals.elementAt(t.normals[j]);
				TexCoord2f tc = (TexCoord2f) texCoords.elementAt(t.texCoords[j]);				
				Vector3f disp = (Vector3f) oldCoords.get(t.vertices[j]);
				Vector3f v = newCoords[t.vertices[j]];
				gl.glNormal3f(n.x, n.y, n.z);
				gl.glTexCoord2f(tc.x, tc.y);
				// The old coordinates go to the same attribute slot, so they must match newCoords
				// by vertex index and be set before the vertex is emitted.
				gl.glVertexAttrib3fARB(vertexBHandle, disp.x, disp.y, disp.z);
				gl.glVertex3f(v.x, v.y, v.z);
			}
		}
		gl.glEnd();
	}

	public void windowClosing(WindowEvent e) {
		// The animator is stopped before the JVM exits.
		animator.stop();
		System.exit(0);
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		// Each wheel notch moves the view 10 units along z.
		float dscale = e.getWheelRotation() * 10.0f;
		Vector3D v3 = new Vector3D(0.0, 0.0, dscale);
		Matrix3D mat = view_quat.getMatrix3D();
		mat.inverse();
		translation.x += v3.x;
		translation.y += v3.y;
		translation.z += v3.z;
	}

	public void mouseReleased(MouseEvent e) {

		if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
			mouseRButtonDown = false;

	}

	public void mousePressed(MouseEvent e) {

		prevMouseX = e.getX();
		prevMouseY = e.getY();

		if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
			mouseRButtonDown = true;
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		int x;

		// Exact equality means a right drag with any modifier key held falls through to rotation.
		if (e.getModifiers() == MouseEvent.BUTTON3_MASK) {
			x = e.getX();

			Dimension size = e.getComponent().getSize();

			// Horizontal position sets the selected shape weight; x of 0 gives -0.5 and half the
			// width gives 499.5.
			this.shapeWeights[shapeSelector.getValue()] = 1000 * (float) x / (float) size.width - 0.5f;

			colourWeights[0] = 1.0f;
			// Slot 0 is pinned to 1.0 and the selector is offset by one; vertical position gives
			// -10 at the top and +10 at the bottom.
			colourWeights[colourSelector.getValue()+1] = 20*((float) e.getY()/ (float) size.height - 0.5f);
			// The float cast on the numerator keeps this a fractional division; selector 0 with a
			// maximum of 11 gives 0.1.
			colourComponent = (float)(colourSelector.getValue()+1)/(offscreenColourListener.getComponentMax()-1);
			offscreenColourListener.setWeights(colourWeights);
			offscreenColour.display();

			listChanged = true;
			currentComponent = shapeSelector.getValue();
			shapeWeight = shapeWeights[shapeSelector.getValue()];


			if((t3d != null) && (shifts != null)) {
				// t3d is reset from t3d2 before the shifts are added, so each drag applies the
				// current weights once instead of stacking on the last drag's result.
				t3d.copy(t3d2);
				addTemplateShifts(t3d, shifts, shapeWeights);
			
			}

			recalculate();

		}
		// Pan the view:
		 else if (e.getModifiers() == MouseEvent.BUTTON2_MASK) {

			int x1, y1;
			x1 = e.getX();
			y1 = e.getY();

			// Screen y grows downward, so it is subtracted the other way round to pan upward.
			Vector3D v3 = new Vector3D((x1 - prevMouseX) / 1.0f, (prevMouseY - y1) / 1.0f, 0.0);
			Matrix3D mat = view_quat.getMatrix3D();
			mat.inverse();

			translation.x += v3.x;
			translation.y += v3.y;
			translation.z += v3.z;

			prevMouseX = x1;
			prevMouseY = y1;

		} else {

			x = e.getX();

			int y = e.getY();
			Dimension size = e.getComponent().getSize();

			// Dragging the full width or height turns the view by 360 degrees.
			float thetaY = 360.0f * ((float) (x - prevMouseX) / (float) size.width);
			float thetaX = 360.0f * ((float) (y - prevMouseY) / (float) size.height);

			Quaternion q1 = new Quaternion();
			q1.setAngleAxis(thetaX, 1.0, 0.0, 0.0);
			Quaternion q2 = new Quaternion();
			q2.setAngleAxis(thetaY, 0.0, 1.0, 0.0);
			q1 = q2.multiply(q1);

			// The new rotation is multiplied in on the left of the accumulated view_quat.
			view_quat = q1.multiply(view_quat);

			prevMouseX = x;
			prevMouseY = y;

		}
	}

	public void mouseClicked(MouseEvent e) {

		// Average the background colour over a 10x10 block around the click
		float [] sum = new float [3];
		// The 10x10 block runs from 5 before to 4 after the click, so it must lie inside
		// background, which setImage must have loaded first.
		for(int y = e.getY() -5; y < e.getY() + 5; y++) {
			for(int x = e.getX() -5; x < e.getX() + 5; x++) {
				Color c = new Color(background.getRGB(x,y));
					sum[0] += c.getRed();
					sum[1] += c.getGreen();
					sum[2] += c.getBlue();
			}
		}

		// The sums are divided by 100, the number of pixels sampled.
		backGroundColour = new Color((int) (sum[0]/100), (int) (sum[1]/100), (int) (sum[2]/100));

	}

	public void setImage(String imgname) throws InterruptedException {
		setImage(imgname,true);
	}

	public void setImage(String imgname, boolean resize) throws InterruptedException {
		BufferedImage bkgd = null;

		try {
			bkgd = ImageIO.read(new File(imgname));
		} catch (IOException e) {
			e.printStackTrace();
			// On a read failure the previous image and sizes stay in place.
			return;	// Failed to load image
		}
		imgReloaded = true;
		background = bkgd;
		resizedBackground = background;

		width = bkgd.getWidth();
		height = bkgd.getHeight();

		if (resize) {
			// The border is the frame size minus the canvas size; with a frame of 816x639 and a
			// canvas of 800x600 it is 16x39, so the frame fits the image exactly.
			int borderwidth = getWidth() - canvas.getWidth();
			int borderheight = getHeight() - canvas.getHeight();

			setSize(bkgd.getWidth() + borderwidth, bkgd.getHeight() + borderheight);
			canvas.setSize(bkgd.getWidth(), bkgd.getHeight());
			doLayout();
		}
	}

	boolean useTaylor = true;
	Dialog methodDialog;
}
