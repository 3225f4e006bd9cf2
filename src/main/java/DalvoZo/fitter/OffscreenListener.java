package DalvoZo.fitter;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.DebugGL;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLException;
import javax.media.opengl.glu.GLU;

/** This class implements a GLEventListener listener for Offscreen Rendering.
 * This is used to render in 2D arrays of intensities using shaders and to find
 * the resultant array using glReadPixels or to copy it to a 2D texture.
 */

public class OffscreenListener implements  GLEventListener 
{
  float[] data;
  float[] weights;
  int tex3D;
  int outTex;
  int inTexGL;
  int outTexGL;
  int width;
  int height;
  int w;
  int h;
  int d;
  
  int weightHand;
  int shaderProgHand;
  int floatbits;
  int texmode;
  
  /** Create a new OffscreenListener.
   * @param data array to store data in.
   * @param w x dimension.
   * @param h y dimension.
   * @param d z dimension.
   * @param screenW width of the rendered image.
   * @param screenH height of the rendered image.
   * @param inputTextureUnit texture unit of the 3D input texture.
   * @param outputTextureUnit texture unit of the 2D output texture.
   * @param floatbits size of components (16 or 32).
   * @param texmode texture mode.
   * @param tex3D the handle for the 3D texture.
   */
  public OffscreenListener (float[] data, int w, int h, int d, 
    		            int screenW, int screenH,
                            int inputTextureUnit,
                            int outputTextureUnit,
    			    int floatbits, int texmode, int tex3D)
    { 
    width = screenW;
    height = screenH;

    this.data = data;
    this.w = w;
    this.h = h;
    this.d = d;
    
    inTexGL = inputTextureUnit;
    outTexGL = outputTextureUnit;
    
    // The array starts zeroed, so until setWeights is called the shader outputs slice 0 unchanged.
    weights = new float[d];
    
    this.floatbits = floatbits;
    this.texmode = texmode;
    this.tex3D = tex3D;
    }


  /** Get width of rendered image. */
  public int getWidth()
    {
    return width;
    }

  /** Get height of rendered image. */
  public int getHeight()
    {
    return height;
    }
  
  /** Set weights for rendering scheme. */
  public void setWeights(float[] w)
    {
    // The array is kept by reference, and later changes by the caller show up on the next display.
    weights = w;
    }

  /** Get maximum value for z dimension.  Indices into weight vector are 0 to max-1. */
  public int getComponentMax()
    {
    return d;
    }

  /** Get OpenGL texture ID of the output texture. */
  public int getOutputTexID()
    {
    return outTex;
    }

  /** Set OpenGL texture id for an output texture. */
  public void setOutputTexID(int ID)
    {
    outTex = ID;
    }

  /** Return the pixel data last rendered. */
  public float[] getData()
    {
    return data;
    }

  /** Return Fragment shader. */
  public String getFragmentShader()
    {
    String code;
    code = "uniform sampler3D pcatexture;";
    // The array length is fixed from d at construction, so weights must hold at least d values
    // before display uploads them.
    code += "uniform float weights["+d+"];";
    code += "uniform float max;";
    code += "varying vec2 texCoord;";
    code += "void main(void) {";
    code += "vec3  texColor;";
    code += "int i;";
    code += "vec3 halfCol = vec3(0.5, 0.5, 0.5);";
    code += "texColor = texture3D(pcatexture, vec3(texCoord, 0.0)).rgb;";
    // Slice 0 is added as is, and every other slice is recentred by subtracting 0.5 and then
    // scaled by its weight. With d = 5, for example, slices 1 to 4 are scaled by weights[1] to
    // weights[4], and weights[0] is never read.
    code += "for (i=1; i<"+d+"; i++) {";
    // The z coordinate i/(max-1) puts slice 0 at 0.0 and the last slice at 1.0. max is set to d in
    // init, so d = 1 would divide by zero, but the loop never runs in that case.
    code += "texColor = texColor + (texture3D(pcatexture, vec3(texCoord, float(i)/(max-1.0))).rgb-halfCol)*weights[i];";
    code += "}";
    code += "gl_FragColor = vec4 (texColor, 1.0);";
    code += "}";
    return code;
    }

  /** Return vertex shader. */
  public String getVertexShader()
    {
    String code;
    code = "varying vec2 texCoord;";
    code += "void main(void) {";
    code += "gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;";
    code += "texCoord = gl_MultiTexCoord0.st;}";
    return code;
    }


  /** Response to a display change. */
  public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
    {
    }

  /** Change in reshape.
   * @param drawable current GL context
   * @param x x location
   * @param y y location
   * @param width width of window
   * @param height height of window
   */
  public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) 
    {
    System.out.println("OffscreenListener: Reshape");

    // get OpenGL Graphics Context
    GL gl = drawable.getGL();
    // get GL Utilities
    GLU glu = new GLU();
   
    gl.glMatrixMode(GL.GL_PROJECTION); // choose projection matrix
    gl.glLoadIdentity();               // reset projection matrix
    // The projection is fixed to the unit cube so that the full-screen quad drawn in display
    // covers the viewport exactly. The x, y, width and height arguments are ignored.
    gl.glOrtho( -1.0, 1.0, -1.0, 1.0, -1.0, 1.0 );
    }

  /** Respond to a draw request.
   * @param drawable current GL context.
   */
  public void display(GLAutoDrawable drawable)
    { 
    GL gl = drawable.getGL();   
    // The uniform is re-sent on every draw because setWeights may have replaced the array since
    // init.
    gl.glUniform1fvARB(weightHand, d, FloatBuffer.wrap(weights));
    gl.glColor3f( 1, 1, 1 );
    gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT );

    // This must be the same unit that init assigned to the pcatexture sampler.
    gl.glActiveTexture(GL.GL_TEXTURE0+inTexGL);
    gl.glBindTexture(GL.GL_TEXTURE_3D, tex3D);

    gl.glBegin( GL.GL_QUADS ); 
    gl.glTexCoord2f(0.0f,0.0f); gl.glVertex3f(-1.0f, -1.0f, 0.0f); 
    gl.glTexCoord2f(0.0f,1.0f); gl.glVertex3f(-1.0f, 1.0f, 0.0f); 
    gl.glTexCoord2f(1.0f,1.0f); gl.glVertex3f(1.0f, 1.0f, 0.0f); 
    gl.glTexCoord2f(1.0f,0.0f); gl.glVertex3f(1.0f, -1.0f, 0.0f); 
    gl.glEnd(); 
    
    gl.glFlush( );
    // glFinish blocks until rendering completes, so the copy or read that follows sees the
    // finished frame.
    gl.glFinish();
    
    // When an output texture exists, the frame stays on the GPU. Otherwise it is read back into
    // data, which needs at least width*height*3 floats because the format is RGB float.
    if (outTexGL != -1 && outTex != -1) {
      gl.glActiveTexture(GL.GL_TEXTURE0+outTexGL);
      gl.glBindTexture(GL.GL_TEXTURE_2D, outTex);
      gl.glCopyTexImage2D(GL.GL_TEXTURE_2D, 0, 
  		    GL.GL_RGB, 0, 0, width, height, 0);
      // Unit 0 is restored as the active unit so that later texture calls are not applied to the
      // output unit.
      gl.glActiveTexture(GL.GL_TEXTURE0);
      }
    else
      {
      gl.glReadPixels ( 0, 0, width, height, 
			    GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(data) );
      }
  
    gl.glFlush();
    gl.glFinish();
    }

  /** Initialisation for GLEventListener.
   * @param drawable current GL context.
   */
  public void init(GLAutoDrawable drawable) 
    {
    System.out.println ("Init");

    // use debug pipeline
    // get GL Graphics Context
    drawable.setGL( new DebugGL( drawable.getGL() ) );
    GL gl = drawable.getGL();
    
    // get GL Utilities
    GLU glu = new GLU();
    
   // create texture object
   int [] texID = new int[1];
   // If outputTextureUnit is -1, no output texture is created and outTex keeps its default of 0.
   if (outTexGL != -1)
     {
     gl.glActiveTexture(GL.GL_TEXTURE0+outTexGL);
     gl.glGenTextures(1, IntBuffer.wrap(texID));
     outTex = texID[0];
     gl.glBindTexture(GL.GL_TEXTURE_2D, outTex);
     // This allocates storage of the full screen size, so that display can copy the frame into it
     // without changing its size.
     MorphOffscreen.make2DTexture(gl, new float[width*height*3], texmode, width, height);
     }
     
    // Create shader handles    
    int vertexShaderHand = gl.glCreateShaderObjectARB(GL.GL_VERTEX_SHADER);
    int fragShaderHand = gl.glCreateShaderObjectARB(GL.GL_FRAGMENT_SHADER);    

    int[] progLen = new int[1];
    String[] progs = new String[1];
    // ===================================================================================
    // Compile the vertex shader
    // ===================================================================================
    progs[0] = getVertexShader();
    progLen[0]=progs[0].length();
    gl.glShaderSourceARB(
      vertexShaderHand, 1, progs, IntBuffer.wrap(progLen));
    gl.glCompileShaderARB(vertexShaderHand);
    // read the compile status into progLen
    gl.glGetObjectParameterivARB(vertexShaderHand, 
      GL.GL_OBJECT_COMPILE_STATUS_ARB,
      IntBuffer.wrap(progLen));
    // check if program compiled
    if(progLen[0] == 0){
         System.out.println("Error compiling vertex shader object, exiting");
         // A compile failure is reported to the caller of init as a GLException.
         throw new GLException("Error compiling vertex shader object");
    }
    else System.out.println("Compiled vertex shader object");
    
    // ===================================================================================
    // compile the fragment shader
    // ===================================================================================
    progs[0] = getFragmentShader();
    progLen[0]=progs[0].length();
    gl.glShaderSourceARB(fragShaderHand, 1, progs, IntBuffer.wrap(progLen));
    gl.glCompileShaderARB(fragShaderHand);
    // read the compile status into progLen
    gl.glGetObjectParameterivARB(fragShaderHand, 
      GL.GL_OBJECT_COMPILE_STATUS_ARB,
      IntBuffer.wrap(progLen));
    // check if program compiled
    if(progLen[0] == 0){
         System.out.println("Error compiling fragment shader object, exiting");
         throw new GLException("Error compiling fragment shader object");
    }
    else System.out.println("Compiled fragment shader object");
    
    // ===================================================================================
    // create and link the shader program
    // ===================================================================================
    shaderProgHand = gl.glCreateProgramObjectARB();
    gl.glAttachObjectARB(shaderProgHand, vertexShaderHand);
    gl.glAttachObjectARB(shaderProgHand, fragShaderHand);
    gl.glLinkProgramARB(shaderProgHand);
    // read the link status into progLen
    gl.glGetObjectParameterivARB(shaderProgHand, 
      GL.GL_OBJECT_LINK_STATUS_ARB,
      IntBuffer.wrap(progLen));
    // check if shader program linked
    if(progLen[0] == 0){
         System.out.println("Error compiling shader object, exiting");
         throw new GLException("Error linking shader program");
    }
    
    // The program must be in use before the glUniform calls below, because those calls apply to
    // the current program.
    gl.glUseProgramObjectARB(shaderProgHand);

    float[] pos = {0.f, 0.f, 0.7f, 0.f};
    float[] red = {0.8f, 0.1f, 0.f, 1.f};
    float[] green = {0.f, 0.8f, 0.2f, 1.f};
    float[] blue = {0.2f, 0.2f, 1.f, 1.f};
    
    int textureHand;
    int maxHand;

    weightHand = gl.glGetUniformLocationARB(shaderProgHand, "weights");
    gl.glUniform1fvARB(weightHand, d, FloatBuffer.wrap(weights));

    textureHand = gl.glGetUniformLocationARB(shaderProgHand, "pcatexture");
    // The sampler takes the texture unit index, not the texture id.
    gl.glUniform1iARB(textureHand, inTexGL);

    maxHand = gl.glGetUniformLocationARB(shaderProgHand, "max");
    // max is set to d, which the shader uses to spread the slice coordinates.
    gl.glUniform1fARB(maxHand, d);
    
    float[] lpos = {5f, 5f, 10f, 0f };
    
    // The quad is drawn at z = 0, so depth testing has no effect on the single layer drawn here.
    gl.glEnable(GL.GL_DEPTH_TEST);
    }        
}
