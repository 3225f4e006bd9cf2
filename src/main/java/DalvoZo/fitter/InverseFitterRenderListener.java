package DalvoZo.fitter;

import Facemorph.ImageToJpeg;

import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;

import javax.media.opengl.DebugGL;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLException;
import javax.media.opengl.glu.GLU;
import javax.vecmath.Vector3f;

/**
 * Renders the model with a shader that places vertices using stored modelview and projection
 * matrices. Each vertex samples the subject texture at the point where the current transform
 * projects it, so the subject is mapped back onto the model.
 */
public class InverseFitterRenderListener implements GLEventListener {

	int width, height;
	boolean complete = false;
	int shaderProgHandle;
	int matMVHandle, matPHandle;

	MorphOffscreen morphOffscreen;

	float[] matMV;
	float[] matP;
	Vector oldVerts;

	public InverseFitterRenderListener(int w, int h, MorphOffscreen morphOffscreen) {
		this.morphOffscreen = morphOffscreen;
		width = w;
		height = h;
	}

	public void setComplete(boolean done) {
		this.complete = done;
	}

	public boolean getComplete() {
		return this.complete;
	}

	/**
	 * Copies each vertex, so later changes to the caller's array do not move the stored positions.
	 */
	public void setVerts(Vector3f[] verts) {
		oldVerts = new Vector();
		for (int i = 0; i < verts.length; i++) {
			oldVerts.add(new Vector3f(verts[i].x, verts[i].y, verts[i].z));

		}
	}

	/**
	 * The arrays are kept by reference and uploaded to the shader on every display call.
	 */
	public void setMVmat(float[] mat) {
		matMV = mat;
	}

	public void setPmat(float[] mat) {
		matP = mat;
	}

	@Override
	public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {

	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		GL gl = drawable.getGL();
		float h = (float) height / (float) width;

		gl.glMatrixMode(GL.GL_PROJECTION);

		// ////////////////////////////////////////////
		// print out GL information
		System.err.println("InverseFitterRenderListener: reshape");
		System.err.println("GL_VENDOR: " + gl.glGetString(GL.GL_VENDOR));
		System.err.println("GL_RENDERER: " + gl.glGetString(GL.GL_RENDERER));
		System.err.println("GL_VERSION: " + gl.glGetString(GL.GL_VERSION));
		System.err.println();
		System.err.println("glLoadTransposeMatrixfARB() supported: "
				+ gl.isFunctionAvailable("glLoadTransposeMatrixfARB"));

		gl.glLoadIdentity();
		// The frustum keeps the aspect ratio of height over width; the object sits 600 units away,
		// between the near plane at 5 and the far plane at 6000.
		gl.glFrustum(-1.0, 1.0, -h, h, 5.0, 6000.0); // near=5, far=6000

		gl.glMatrixMode(GL.GL_MODELVIEW);

		// call glLoadIdentity first, otherwise rotation is ignored somehow
		gl.glLoadIdentity();
		// move the "camera" away from the object
		gl.glTranslatef(0.0f, 0.0f, -600.0f);

		// Draws the colour pass before the textures below are replaced.
		morphOffscreen.offscreenColour.display();

		// set the background texture
		gl.glBindTexture(GL.GL_TEXTURE_2D, morphOffscreen.subjectID[0]);

		// this has to be created as an image for now
		BufferedImage bimg = null;
		try {
			// The background is scaled to the new viewport size before it is uploaded. If the
			// conversion is interrupted, bimg stays null when it is passed on.
			bimg = ObjectGeometry.ImageToBufferedImage(morphOffscreen.background.getScaledInstance(width, height, Image.SCALE_SMOOTH), null);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		MorphOffscreen.makeRGBTexture(gl, bimg);

		// "false" colour the input to roughly match the model
		// "fudge" factor gamma empirically based on colour cast of
		// render to cloudy-day photo

		gl.glBindTexture(GL.GL_TEXTURE_2D, morphOffscreen.subjectID[1]);
		// The second texture holds a brightened copy of the same image, adjusted by
		// brightnessFudge.
		bimg = MorphableModel.getBrightenedVersion(bimg, morphOffscreen.brightnessFudge);
		MorphOffscreen.makeRGBTexture(gl, bimg);

		gl.glFinish();

	}

	@Override
	public void display(GLAutoDrawable drawable) {
		GL gl = drawable.getGL();
		new GLU();

		// Clear the depth buffer
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glClear(GL.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL.GL_PROJECTION);
		// Both matrix stacks are pushed here and popped after drawing, so the per-frame scale and
		// pose do not build up across frames.
		gl.glPushMatrix();
		gl.glScalef(morphOffscreen.xscale, morphOffscreen.yscale, 1.0f);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();

		// center the object for rotation :P
		gl.glTranslated(morphOffscreen.translation.x, morphOffscreen.translation.y, morphOffscreen.translation.z);
		gl.glScalef(morphOffscreen.scale, morphOffscreen.scale, morphOffscreen.scale);
		double[] aa = morphOffscreen.view_quat.getAngleAxis();

		// getAngleAxis returns the angle first, followed by the rotation axis.
		gl.glRotated(aa[0], aa[1], aa[2], aa[3]);
		gl.glTranslated(-morphOffscreen.centre.x, -morphOffscreen.centre.y, -morphOffscreen.centre.z);

		gl.glActiveTexture(GL.GL_TEXTURE2);
		// The shader samples texture unit 2, which init binds to subTexture.
		gl.glBindTexture(GL.GL_TEXTURE_2D, morphOffscreen.backgroundTexID);
		gl.glUseProgramObjectARB(shaderProgHandle);
		gl.glUniformMatrix4fvARB(matMVHandle, 1, false, FloatBuffer.wrap(matMV));
		// Uniforms are uploaded after the program is made current, as these calls need.
		gl.glUniformMatrix4fvARB(matPHandle, 1, false, FloatBuffer.wrap(matP));

		// This lookup uses this listener's own program handle, as init does.
		morphOffscreen.vertexBHandle = gl.glGetAttribLocationARB(shaderProgHandle, "vertexB");

		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glShadeModel(GL.GL_SMOOTH);
		gl.glColor4f(1, 1, 1, 1);
		morphOffscreen.draw_obj_inverse(gl, oldVerts);
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPopMatrix();

		gl.glFlush();
		gl.glFinish();

		// /////////////////////////////////
		// grab the grabbed image
		if (morphOffscreen.grabbing) {
			morphOffscreen.grabImg = morphOffscreen.grab(gl);
			morphOffscreen.grabbing = false;
		}

		// /////////////////////////////////////
		// grab to float value target image
		if (morphOffscreen.grabfloat) {
			morphOffscreen.grab(gl, morphOffscreen.grabtarget);
			morphOffscreen.grabfloat = false;
			gl.glFlush();
			gl.glFinish();
		}

		if (morphOffscreen.grabtexture) {
			// Copies the framebuffer into targetTexID at the current canvas size.
			gl.glBindTexture(GL.GL_TEXTURE_2D, morphOffscreen.targetTexID);
			gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0,
					morphOffscreen.canvas.getWidth(), morphOffscreen.canvas.getHeight());
				morphOffscreen.grabtexture = false;
			gl.glFlush();
			gl.glFinish();

			boolean debug = false;
			if (debug) {
				// read the target texture back and save it as a jpeg
				int width = morphOffscreen.canvas.getWidth();
				int height = morphOffscreen.canvas.getHeight();
				float[] data = new float[3 * width * height];
				gl.glGetTexImage(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(data));
				gl.glFlush();
				gl.glFinish();
				BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						Color c = new Color(data[(x + y * width) * 3], data[(x + y * width) * 3 + 1],
								data[(x + y * width) * 3 + 2]);
						// Rows are flipped because GL images start at the bottom-left, while
						// BufferedImage rows start at the top.
						bimg.setRGB(x, height - 1 - y, c.getRGB());
					}
				}
				try {
					FileOutputStream out = new FileOutputStream("output" + MorphOffscreen.counter + ".jpg");
					ImageToJpeg.writeJpeg(bimg, out, width, height);
					MorphOffscreen.counter++;
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}

		if (morphOffscreen.grabstencil) {
			morphOffscreen.grab(gl, morphOffscreen.grabtarget, morphOffscreen.stenciltarget);
			morphOffscreen.grabstencil = false;
		}
		// Marks the frame as rendered so callers waiting on completion can read the results.
		setComplete(true);
	}

	private String vertexProgram =

			"attribute vec3 vertexB;"
					+ "uniform mat4 oldMV;"
					+ "uniform mat4 oldP;"
					+

					// output variables
					"varying vec2 texCoord;"
					+

					// main routine
					"void main(void) {"

					+ "   vec4 vB = vec4(vertexB, 1.0);"

					// the x, y, z coordinates of this vertex
					+ "    vec4 vert = gl_Vertex;"
					+

					// Set the position of the current vertex, all fixed for now
					"    gl_Position     = oldP * oldMV * vB;"
					+

					// Use the transformation matrix
					"    vert = gl_ModelViewProjectionMatrix * vert;"
					+

					// mapping vert to [0..1] coordinates
					"    texCoord    = vec2((vert.x/vert.w)*0.5+0.5, (vert.y/vert.w)*0.5+0.5);"
					+ "}";

	// end of vertex shader

	private String fragmentProgram =

			// uniform variable
			"uniform sampler2D subTexture;"
					+

					// input variables
					"varying vec2 texCoord;"
					+

					// main routine
					"void main(void) {"
					+ "    vec3  texColor;"
					+
					"    texColor =  texture2D(subTexture, texCoord.st).rgb;"

					+ "     gl_FragColor = vec4 (texColor, 1.0);"
					+
					"}";

	// end of fragment shader

	@Override
	public void init(GLAutoDrawable drawable) {
		// DebugGL checks for GL errors after each call, which slows rendering.
		drawable.setGL(new DebugGL(drawable.getGL()));
		GL gl = drawable.getGL();

		int vertexShaderHandle = gl.glCreateShaderObjectARB(GL.GL_VERTEX_SHADER);
		int fragShaderHandle = gl.glCreateShaderObjectARB(GL.GL_FRAGMENT_SHADER);

		int[] progLen = new int[1];

		try {
			String[] progs = new String[1];

			// compile vertex shader
			progs[0] = vertexProgram;
			// An explicit length is passed, so the source string needs no terminator.
			progLen[0] = progs[0].length();
			gl.glShaderSourceARB(vertexShaderHandle, 1, // number of source
					// srings
					progs, IntBuffer.wrap(progLen)); // string and length
			gl.glCompileShaderARB(vertexShaderHandle);

			// check that program compiled
			gl.glGetObjectParameterivARB(vertexShaderHandle,
					GL.GL_OBJECT_COMPILE_STATUS_ARB, IntBuffer.wrap(progLen));
			// The same int array is reused to receive each compile, link and validate status,
			// where 0 means failure. Any failure is reported to the caller of init as a GLException.
			if (progLen[0] == 0) {
				System.out.println("Error compiling vertex shader "
						+ "object, exiting");
				throw new GLException("Error compiling vertex shader object");
			}
			System.out.println("Compiled vertex shader object");

			// compile fragment shader
			progs[0] = fragmentProgram;
			progLen[0] = progs[0].length();
			gl.glShaderSourceARB(fragShaderHandle, 1, // number of source
					// srings
					progs, IntBuffer.wrap(progLen)); // string and length
			gl.glCompileShaderARB(fragShaderHandle);

			// check that program compiled
			gl.glGetObjectParameterivARB(fragShaderHandle,
					GL.GL_OBJECT_COMPILE_STATUS_ARB, IntBuffer.wrap(progLen));
			if (progLen[0] == 0) {
				System.out.println("Error compiling fragment shader "
						+ "object, exiting");
				throw new GLException("Error compiling fragment shader object");
			}
			System.out.println("Compiled fragment shader object");

		} catch (Exception e) {
			System.out.println(e);
			throw new GLException(e.toString());
		}

		// get a handle for the shader program
		shaderProgHandle = gl.glCreateProgramObjectARB();

		// create program executable
		gl.glAttachObjectARB(shaderProgHandle, vertexShaderHandle);
		gl.glAttachObjectARB(shaderProgHandle, fragShaderHandle);
		gl.glLinkProgramARB(shaderProgHandle);

		gl.glGetObjectParameterivARB(shaderProgHandle,
				GL.GL_OBJECT_LINK_STATUS_ARB, IntBuffer.wrap(progLen));
		if (progLen[0] == 0) {
			System.out.println("Error compiling shader object, exiting");
			throw new GLException("Error linking shader program");
		}

		gl.glUseProgramObjectARB(shaderProgHandle);
		int subTextureHandle = gl.glGetUniformLocationARB(
				shaderProgHandle, "subTexture");
		// bind sampler2D subTexture to texture unit # 2
		gl.glUniform1iARB(subTextureHandle, 2);

		matMVHandle = gl.glGetUniformLocationARB(shaderProgHandle, "oldMV");
		// Before the matrices are set, zero-filled ones are uploaded; with these every vertex
		// collapses until setMVmat and setPmat are called.
		if (matMV == null) {
			matMV = new float[16];
		}
		gl.glUniformMatrix4fvARB(matMVHandle, 1, false, FloatBuffer.wrap(matMV));

		matPHandle = gl.glGetUniformLocationARB(shaderProgHandle, "oldP");
		if (matP == null) {
			matP = new float[16];
		}
		gl.glUniformMatrix4fvARB(matPHandle, 1, false, FloatBuffer.wrap(matP));

		morphOffscreen.vertexBHandle = gl.glGetAttribLocationARB(shaderProgHandle, "vertexB");

		gl.glValidateProgramARB(shaderProgHandle);
		gl.glGetObjectParameterivARB(shaderProgHandle,
				GL.GL_OBJECT_VALIDATE_STATUS_ARB, IntBuffer.wrap(progLen));
		if (progLen[0] == 0) {
			System.out.println("Error validating shader object, exiting");
			throw new GLException("Error validating shader program");
		}

		// Face culling is enabled only here, so back faces are never textured.
		gl.glEnable(GL.GL_CULL_FACE);
		gl.glDisable(GL.GL_LIGHTING);
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glShadeModel(GL.GL_SMOOTH);

		gl.glEnable(GL.GL_NORMALIZE);

		float h = (float) height / (float) width;

		gl.glMatrixMode(GL.GL_PROJECTION);

		// ////////////////////////////////////////////
		// print out GL information
		System.err.println("GL_VENDOR: " + gl.glGetString(GL.GL_VENDOR));
		System.err.println("GL_RENDERER: " + gl.glGetString(GL.GL_RENDERER));
		System.err.println("GL_VERSION: " + gl.glGetString(GL.GL_VERSION));
		System.err.println();
		System.err.println("glLoadTransposeMatrixfARB() supported: "
				+ gl.isFunctionAvailable("glLoadTransposeMatrixfARB"));

		gl.glLoadIdentity();
		gl.glFrustum(-1.0, 1.0, -h, h, 5.0, 6000.0); // near=5, far=6000

		gl.glMatrixMode(GL.GL_MODELVIEW);

		// call glLoadIdentity first, otherwise rotation is ignored somehow
		gl.glLoadIdentity();
		// move the "camera" away from the object
		gl.glTranslatef(0.0f, 0.0f, -600.0f);
	}
}
