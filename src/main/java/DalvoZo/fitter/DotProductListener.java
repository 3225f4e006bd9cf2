/*
 * Computes, on the GPU, either a scaled per-pixel difference of two textures or their dot product,
 * using a GLSL shader whose mode is chosen by an integer uniform. init compiles the shader and
 * stores the uniform locations that display later writes to, so setTex, setOperation and setScale
 * must be called before a display. In multiply mode display renders the product, repeatedly halves
 * the image by 2x2 averaging, then reads back the single remaining pixel and scales it to a sum,
 * which getResult returns. display changes the operation field during its passes and restores it
 * to multiply at the end.
 */
package DalvoZo.fitter;

import Facemorph.ImageToJpeg;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.DebugGL;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLException;
import javax.media.opengl.glu.GLU;

/***
	This class implements a GLEventListner
	that implements.. a dot product in OpenGL
***/
public class DotProductListener implements GLEventListener {
	/**
	 * Operation codes; their values match what the fragment shader tests: 1 difference, 2 product,
	 * anything else the 2x2 shrink.
	 */
	int subtract = 1;
	int multiply = 2;
	int operation = subtract;
	int shrink = 3;
	/**
	 * tex1 and tex2 are the inputs for units 0 and 1. tex3 receives each pass's framebuffer copy,
	 * so it must already have level-0 storage of at least width by height.
	 */
	int tex1, tex2, tex3;
	/**
	 * Number of halving passes after the product pass; it is derived from width alone, and height
	 * is halved the same number of times.
	 */
	int mipmax = 1;
	int width, height;
	int scaleHand;
	int pCount;
	int opHand;
	int shaderProgHand;
	int widthHand;
	int heightHand;
	/**
	 * Sum of products from the latest multiply-mode display; 0 until one has run.
	 */
	float result;
	
	float scale = 1.0f;
	
	BufferedImage background;
	
	boolean debug = false;
	int counter = 0;
	
	public DotProductListener(int width, int height) {
		this.width = width;
		this.height = height;
		// Truncated log2 of the width, e.g. width 600 gives log2 9.23 and so 9 passes.
		mipmax = (int)(Math.log(width)/Math.log(2));
	}
	
	public void setTex(int tex1,int tex2, int tex3) {
		this.tex1 = tex1;
		this.tex2 = tex2;
		this.tex3 = tex3;
	}
	
	public void setDebug(boolean val) {
		debug = val;
	}
	
	public float getResult() {
		return result;
	}
	
	public String getFragmentShader() {
		// render to quad
		String code = "uniform sampler2D texture1;";
		code += "uniform sampler2D texture2;";
		code += "uniform int operation;";
		code += "uniform float width;";
		code += "uniform float height;";
		code += "uniform float scale;";
		code += "varying vec2 texCoord;";
		code += "void main(void) {";
		code += "vec3 texColor = vec3(0.0);";
		code += "float i, j;";
		// The difference is multiplied by scale here, and the debug image in display divides it
		// back out.
		code += "if (operation==1) texColor = (texture2D(texture1, texCoord).rgb-texture2D(texture2, texCoord).rgb)*scale;";
		code += "else if (operation==2) texColor = texture2D(texture1, texCoord).rgb*texture2D(texture2, texCoord).rgb;";
		code += "else ";
		// Shrink mode: each output pixel averages four samples at texCoord*2, offset half a texel
		// each way, which is the 2x2 block of the previous image, twice as large.
		code += "for (i=-0.5; i<=0.5; i+=1.0) ";
		code += "for (j=-0.5; j<=0.5; j+=1.0) ";
		code += "texColor += (texture2D(texture1, texCoord*2.0+vec2(i/width, j/height)).rgb)*0.25;";
		code += "gl_FragColor = vec4 (texColor, 1.0);";
		code += "}";
		return code;
	}

	public String getVertexShader() {
			// render to quad
			String code =  "varying vec2 texCoord;";
			code += "void main(void) {";
			code += "gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;";
			code += "texCoord = gl_MultiTexCoord0.st;";
			code += "}";
			return code;
	}

	public void setOperation(int op) {
		this.operation = op;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}
	
	public void displayChanged(GLAutoDrawable drawable,boolean modeChanged, boolean deviceChanged) {
	}
	
	public void reshape(GLAutoDrawable drawable,int x, int y, int width, int height) {
		final GL gl = drawable.getGL();
		final GLU glu = new GLU();

		this.width = width;
		this.height = height;
		
		// display replaces this projection with one matching the aspect ratio.
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrtho(-1, 1, -1, 1, -1, 1);

		mipmax = (int)(Math.log(width)/Math.log(2));
	}

	public void display(GLAutoDrawable drawable) {
		final GL gl = drawable.getGL();
		if (operation==multiply) gl.glUniform1iARB(opHand, 2);
		else gl.glUniform1iARB(opHand, 1);
		gl.glUniform1fARB(scaleHand, scale);
		gl.glColor3f(1f, 1f, 1f);
		
		// The vertical ortho range follows the aspect ratio, e.g. 640x480 gives -0.75 to 0.75.
		float h = (float)height/(float)width;
		
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrtho(-1, 1, -h, h, -1, 1);
		
		int iterations;
		// One product pass plus mipmax shrink passes, e.g. 10 passes take a 512-wide product down
		// to one pixel.
		if (operation==multiply) iterations = mipmax+1;
		else iterations = 1;
		
		double[] debugRes = new double[iterations];
		
		// The quad size in clip units and its texture extent both halve on each shrink pass, so
		// the quad covers exactly the W by H pixels being written.
		float vx = 2f, vy = 2f;
		float t2x = 1.0f, t2y = 1.0f;
		
		int W = width, H = height;
		
		int t1 = tex1, t2 = tex2, t3 = tex3;
		for (int i=0; i<iterations; i++) {
			gl.glClearColor(0, 0, 0, 0);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, t1);
			
			gl.glActiveTexture(GL.GL_TEXTURE1);
			gl.glBindTexture(GL.GL_TEXTURE_2D, t2);
			
			
			float v2x = vx-1f;
			float v2y = vy-1f;
			
			gl.glBegin(GL.GL_QUADS);
				gl.glTexCoord2f(0f, 0f);
				gl.glVertex3f(-1f, -1f, 0);
				
				gl.glTexCoord2f(0f, t2y);
				gl.glVertex3f(-1f, v2y, 0);
				
				
				gl.glTexCoord2f(t2x, t2y);
				gl.glVertex3f(v2x, v2y, 0);
				
				gl.glTexCoord2f(t2x, 0f);
				gl.glVertex3f(v2x, -1f, 0);
			gl.glEnd();
					
			gl.glFlush();
			gl.glFinish();
			
			// copy the texture to the next width/2 buffer
			
			gl.glBindTexture(GL.GL_TEXTURE_2D, t3);
			
			
			// Copies the lower-left W by H framebuffer block into tex3, which is bound on unit 1
			// because that unit is still active; the next pass reads it as texture1 through t1.
			gl.glCopyTexSubImage2D (GL.GL_TEXTURE_2D, 0,
							0, 0, 
							0, 0,
							W, H);
			// After the product pass, every remaining pass shrinks, which is why operation is
			// reset after the loop.
			if (operation==multiply) {
				operation = shrink;
				gl.glUniform1iARB(opHand, 3);
			}	
			
			if (operation==shrink) {
				t2x /= 2f;
				t2y /= 2f;
				vx /= 2f;
				vy /= 2f;
				
				W /=2;
				H /=2;
				t1 = t3;
			}	
			
			gl.glFlush();
			gl.glFinish();
			
		}
		// Pixel (0,0) now holds the mean of the channel products. Summing the channels and
		// multiplying by the pixel count recovers the dot product, e.g. a mean of 0.25 over 64x64
		// gives 1024.
		if (operation==multiply || operation==shrink) {
			operation = multiply;
			
			gl.glUniform1iARB(opHand, 2);
			float[] data = new float[3];
			gl.glReadPixels(0, 0, 1, 1, GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(data));
			
			gl.glFlush();
			gl.glFinish();
			
			result = data[0]+data[1]+data[2];
			result *= (width*height);
		}	
		
		// Reads level 0 of the texture bound on the active unit, tex3, which holds the scaled
		// difference.
		if (debug && operation==subtract) {
			float[] data = new float[3*width*height];
			
			gl.glGetTexImage(GL.GL_TEXTURE_2D,0,GL.GL_RGB,GL.GL_FLOAT,FloatBuffer.wrap(data));
			
			// convert the buffer into an image
			BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int y=0; y<height; y++) {
				for (int x=0; x<width; x++) {
					for (int i=0; i<3; i++) {
						// Undoes scale and maps a difference of -1..1 onto 0..1, e.g. a difference
						// of 0.4 with scale 2 is stored as 0.8, becomes 0.2, then 0.7.
						data[(x + y*width)*3+i] *= (0.5f/scale);
						data[(x + y*width)*3+i] += 0.5f;

						data[(x + y*width)*3+i] = (data[(x + y*width)*3+i]<0f)?0f:((data[(x + y*width)*3+i]>1f)?1f:data[(x + y*width)*3+i]);
					}
					Color c = new Color(	data[(x + y*width)*3],
															data[(x + y*width)*3+1],
															data[(x + y*width)*3+2]);
					// GL rows start at the bottom, so rows are flipped.
					bimg.setRGB(x, height-1-y, c.getRGB());
				}
			}
			//write the jpeg
			try {
				FileOutputStream out = new FileOutputStream("output"+counter+".jpg");
				ImageToJpeg.writeJpeg(bimg, out,width,height);
				// The file index advances only after a successful write.
				counter++;
			} catch (Exception e) { 
				System.out.println(e);
			}
		}
	}
	
	@SuppressWarnings("static-access")
	public void init(GLAutoDrawable drawable) {
		// Every later GL call made through drawable.getGL() is checked for GL errors.
		drawable.setGL(new DebugGL(drawable.getGL()));
		final GL gl = drawable.getGL();
		final GLU glu = new GLU();
		
		
		int vertexShaderHand = gl.glCreateShaderObjectARB(gl.GL_VERTEX_SHADER_ARB);
		int fragShaderHand = gl.glCreateShaderObjectARB(gl.GL_FRAGMENT_SHADER_ARB);
		int progLen[]=new int[1];
		
		
		// compile the vertex shader
		String progs[]=new String[1];
		
		progs[0]=getVertexShader();
		progLen[0]= progs[0].length();
		gl.glShaderSourceARB(vertexShaderHand,1,progs,IntBuffer.wrap(progLen));
		gl.glCompileShaderARB(vertexShaderHand);
		gl.glGetObjectParameterivARB(vertexShaderHand, gl.GL_OBJECT_COMPILE_STATUS_ARB,
                IntBuffer.wrap(progLen));
     // progLen is reused to receive the compile status. A status of 0 is reported to the caller
     // of init as a GLException.
     if (progLen[0]==0) { System.out.println("Error compiling vertex shader object, exiting"); throw new GLException("Error compiling vertex shader object");}
     else System.out.println("Compiled vertex shader object");
     
		progs[0]=getFragmentShader();
		progLen[0]= progs[0].length();
		gl.glShaderSourceARB(fragShaderHand,1,progs,IntBuffer.wrap(progLen));
		gl.glCompileShaderARB(fragShaderHand);
		gl.glGetObjectParameterivARB(fragShaderHand, gl.GL_OBJECT_COMPILE_STATUS_ARB,
                IntBuffer.wrap(progLen));
		if (progLen[0]==0) {
			System.out.println("Error compiling fragment shader object, exiting");
			throw new GLException("Error compiling fragment shader object");
		}
		else System.out.println("Compiled fragment shader object");
		
		// The linked program is made current, so the uniforms set below apply to it, and the
		// glUniform calls in display rely on it staying current.
		shaderProgHand = gl.glCreateProgramObjectARB();
		gl.glAttachObjectARB(shaderProgHand,vertexShaderHand);
		gl.glAttachObjectARB(shaderProgHand,fragShaderHand);
		gl.glLinkProgramARB(shaderProgHand);
		gl.glGetObjectParameterivARB(shaderProgHand, gl.GL_OBJECT_LINK_STATUS_ARB,
                IntBuffer.wrap(progLen));
		if (progLen[0]==0) { System.out.println("Error compiling shader object, exiting"); throw new GLException("Error linking shader program");}
	
		// use the shader
		gl.glUseProgramObjectARB(shaderProgHand);
	 
	 
	 	float[] pos = {0.0f, 0f, .70f, 0.0f};
	 	float[] red = { .8f, 0.1f, 0.0f, 1.0f };
	 	float[] green = { 0.0f, .8f, 0.2f, 1.0f };
	 	float[] blue = { 0.2f, 0.2f, 1.0f, 1.0f };
	 	
		// tell the shader which textures are which
		opHand = gl.glGetUniformLocationARB(shaderProgHand,"operation");
		gl.glUniform1iARB(opHand,1);
		
		// Samplers bind texture1 to unit 0 and texture2 to unit 1, the units display binds t1 and
		// t2 to.
		int texture1Hand = gl.glGetUniformLocationARB(shaderProgHand,"texture1");
		gl.glUniform1iARB(texture1Hand,0);
		
		
		int texture2Hand = gl.glGetUniformLocationARB(shaderProgHand,"texture2");
		gl.glUniform1iARB(texture2Hand,1);
		
		scaleHand = gl.glGetUniformLocationARB(shaderProgHand,"scale");
		gl.glUniform1fARB(scaleHand,scale);
		
		
		widthHand = gl.glGetUniformLocationARB(shaderProgHand,"width");
		// The width and height uniforms are set only here, so the shrink offsets use the size that
		// was current at init.
		gl.glUniform1fARB(widthHand,(float)width);
			
		
		heightHand = gl.glGetUniformLocationARB(shaderProgHand,"height");
		gl.glUniform1fARB(heightHand,(float)height);
		
		float[] lpos = {5f,5f, 10f,0f};
		
		// turn on the Z-Buffer
        gl.glEnable(gl.GL_DEPTH_TEST);
        

	}
}
