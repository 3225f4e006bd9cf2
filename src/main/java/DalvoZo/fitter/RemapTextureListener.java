/*
 * Renders a 3D mesh into the layout of its own texture, mixing two textures per fragment by how
 * directly the surface faces the viewer. init compiles and links the shader pair once and binds
 * the two samplers to texture units 0 and 1. display draws the mesh through ObjectDrawer under the
 * current pose, and each vertex is placed at its texture coordinate instead of its screen
 * position. The result is then either copied back into modTex or, when getAlpha is set, read into
 * data as RGBA floats whose alpha holds the facing weight. setTex must supply both texture handles
 * before display runs.
 */
package DalvoZo.fitter;

import Facemorph.BigMat;
import Facemorph.Template;

import DalvoZo.Template3D;
import DalvoZo.math.Quaternion;
import DalvoZo.math.Vector3D;

import java.awt.geom.Point2D;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.media.opengl.DebugGL;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLException;
import javax.media.opengl.glu.GLU;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class RemapTextureListener implements GLEventListener
  { 
    /**
     * subTex is sampled at each vertex's projected screen position and modTex at the mesh's
     * texture coordinates; when getAlpha is false, display overwrites modTex with the rendered
     * frame.
     */
    int subTex, modTex; // OpenGL texture handles
    int shaderProgHand; // OpenGL shader program handle
    int width, height;
    /**
     * Used only when Kmat is null, as an x/y scale applied on top of the projection matrix.
     */
    float xscale, yscale; // x,y scale for orthographic projection
    boolean debug = false;
    /**
     * Also drives the setAlpha uniform, so the output alpha holds the facing weight instead of the
     * constant 0.5.
     */
    boolean getAlpha; // boolean flag - if true, read back RGBA pixels into data
    /**
     * Replaced by a new array on each display with getAlpha set, holding width*height*4 floats in
     * glReadPixels order (rows from the bottom); null until then.
     */
    float[] data;
    /**
     * When non-null, its 4x4 entries are loaded as the modelview matrix and the fixed projection
     * built in display is used.
     */
    BigMat Kmat = null;
    Vector3D rotation = new Vector3D();
    Template3D t3d;
    Template tem;
    int canvasheight;
    ObjectDrawer od;
      
    public RemapTextureListener(int w, int h, float xs, float ys, BigMat Kmat, Template3D t3d, Template tem,
            int canvasheight, ObjectDrawer od)
      {
      this.Kmat = Kmat;
      this.tem = tem;
      this.t3d = t3d;
      this.canvasheight = canvasheight;
      this.od = od;
      width=w; height=h; xscale=xs; yscale=ys;
      }
    
    public void setTex(int subTex, int modTex)
      {
      this.subTex=subTex; this.modTex=modTex;
      }
    
    public void setDebug(boolean val)
      {
      this.debug = val;
      }
    
    public void setGetAlpha(boolean ga)
      {
      getAlpha=ga;
      }    
    
    public int getSubTex()
      {
      return subTex;
      }
    
    public int getModTex()
      {
      return modTex;
      }
    
    public float[] getData()
      {
      return data;
      }
    
    /**
     * Blends by the interpolated facing weight: alpha 1 gives pure subTex and alpha 0 pure modTex;
     * for example, alpha 0.25 gives 0.25*sub + 0.75*mod.
     */
    public String getFragmentShader()
      {
      String code = "uniform sampler2D subTex;";
      code += "uniform sampler2D modTex;";
      code += "varying vec2 texCoord1;";
      code += "varying vec2 texCoord2;";
      code += "varying float alpha;";
      code += "uniform int setAlpha;";
      code += "void main(void) {";
      code += "vec3  texColor1 = texture2D(subTex, texCoord1).rgb;";
      code += "vec3  texColor2 = texture2D(modTex, texCoord2).rgb;";
      code += "vec3 texColor = texColor1*alpha + texColor2*(1.0-alpha);";
      
      code += "if (setAlpha==1) gl_FragColor = vec4 (texColor, alpha); else ";
      code += "gl_FragColor = vec4 (texColor, 0.5);";
      code += "}";
      return code;
      }
    
    /**
     * alpha is the z of the eye-space normal clamped at 0, so faces turned away get weight 0.
     * texCoord1 maps normalised device x,y from [-1,1] to [0,1], so -0.5 becomes 0.25. gl_Position
     * maps the texture coordinate from [0,1] to [-1,1], so s=0.75 gives x=0.5 and the mesh is
     * rasterised in texture layout.
     */
    public String getVertexShader()
      {
      String code = "varying vec2 texCoord1;";
      code += "varying vec2 texCoord2;";
      code += "varying float alpha;";
      
      code += "void main(void) {";
      code += "vec3 norm = gl_Normal.xyz;";
      code += "norm = normalize(gl_NormalMatrix * norm);";
      code += "vec3 viewDirection = vec3(0.0, 0.0, 1.0);";
      code += "alpha = max(dot(viewDirection, norm), 0.0);";
      
      code += "vec4 pos = gl_ModelViewProjectionMatrix * gl_Vertex;";
      code += "texCoord1 = pos.xy * (1.0/pos.w);";      
      
      code += "texCoord1.s=((texCoord1.s)+1.0)*0.5;";
      code += "texCoord1.t=((texCoord1.t)+1.0)*0.5;";
      
      code += "texCoord2 = gl_MultiTexCoord0.st;";
      
      code += "gl_Position = vec4(gl_MultiTexCoord0.s*2.0-1.0, gl_MultiTexCoord0.t*2.0-1.0, 0.0, 1.0);";
      code += "}";
      return code;
      }
    
    public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
      {}
    
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
      {}
    
    // ------------------------------ DISPLAY() METHOD -----------------------------------
    
    public void display(GLAutoDrawable drawable) 
      {
      Point3f centre = od.getCentre();
      
      GL gl = drawable.getGL();
      GLU glu = new GLU();

      gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
      
      // Expects the program from init to be current, because glUniform writes to the active
      // program.
      int setAlphaHand = gl.glGetUniformLocationARB(shaderProgHand, "setAlpha");
      if (getAlpha) gl.glUniform1iARB(setAlphaHand, 1); else gl.glUniform1iARB(setAlphaHand, 0);
      
      // Draw the model texture as the background (orthographic projection)
      if (getAlpha)
        {
        // Draws modTex as a full-screen quad with the fixed pipeline (program 0), so texels the
        // mesh does not cover keep the model texture.
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(-1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glBindTexture(GL.GL_TEXTURE_2D, modTex);
        
        gl.glActiveTexture(GL.GL_TEXTURE1);
        gl.glDisable(GL.GL_TEXTURE_2D);
        gl.glActiveTexture(GL.GL_TEXTURE2);
        gl.glDisable(GL.GL_TEXTURE_2D);
        
        gl.glColor4f(1.0f, 1.0f, 1.0f, 0.0f);
        gl.glUseProgramObjectARB(0);
        gl.glShadeModel(GL.GL_FLAT);
        gl.glBegin(GL.GL_QUADS);
          gl.glTexCoord2f(0,0); gl.glVertex3f(-1,-1, 0);
          gl.glTexCoord2f(1,0); gl.glVertex3f(1,-1, 0);
          gl.glTexCoord2f(1,1); gl.glVertex3f(1, 1, 0);
          gl.glTexCoord2f(0,1); gl.glVertex3f(-1, 1, 0);
        gl.glEnd();
        // Clearing depth after the quad stops it from hiding the mesh drawn next.
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
        gl.glUseProgramObjectARB(shaderProgHand);
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPopMatrix();

        // Unit 1 is re-enabled because the shader samples modTex from it.
        gl.glActiveTexture(GL.GL_TEXTURE1);
        gl.glEnable(GL.GL_TEXTURE_2D);
        }
        
      gl.glMatrixMode(GL.GL_PROJECTION);
      gl.glPushMatrix();
      double[] projMat = null;
      
      if (Kmat != null)
        {
        // Column-major matrix: x and y pass through, w takes the eye z (entry 11), and clip z is
        // 0.2z-0.1; at z=1, depth becomes 0.1 after the divide.
        projMat = new double[16];
        projMat[0] = 1.0;
        projMat[5] = 1.0;
        projMat[10] = 0.2;
        projMat[11] = 1.0;
        projMat[14] = -0.1;
        
        gl.glLoadMatrixd(DoubleBuffer.wrap(projMat));

        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        double[] kmat = new double[16];
        // kmat[i+j*4] holds row i, column j, which transposes the row/column indexing into
        // OpenGL's column-major layout.
        for (int i=0; i<4; i++)
          for (int j=0; j<4; j++)
            kmat[i+j*4] = Kmat.get(i, j);
        
        gl.glLoadMatrixd(DoubleBuffer.wrap(kmat));
        
        boolean debug = false;
        if (debug)
          {
          double[] modMat = new double[16];
          gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, DoubleBuffer.wrap(modMat));

          System.out.print("\nmodMat = {");
          for (int i=0; i<16; i++) System.out.print(modMat[i]+", ");
          System.out.println("\n");

          int[] view = new int[4];
          gl.glGetIntegerv(GL.GL_VIEWPORT, IntBuffer.wrap(view));

          ArrayList<Point3d> coords = t3d.getCoords();
          ArrayList<Boolean> active = t3d.getActiveFlags();

          double[] X = new double[3];

          // Prints ten random active vertices, projected through the current matrices, beside
          // their template points; an inactive pick is retried by undoing the loop step.
          for (int i=0; i<10; i++)
            {
            int j = (int)(Math.random()*coords.size());

            Boolean bool = active.get(j);
            if (!bool)
              {
              i--;
              continue;
              }

            Point3d coord2 = coords.get(j);
            Point3d coord = new Point3d(coord2.x-centre.x, coord2.y-centre.y, coord2.z-centre.z);
            Point2D.Float q = tem.getPoint(j);
            // Flips the template y into OpenGL's bottom-up row order to match gluProject output.
            Point2D.Float p = new Point2D.Float(q.x, canvasheight-q.y-1);


            glu.gluProject(coord.x, coord.y, coord.z, DoubleBuffer.wrap(modMat), DoubleBuffer.wrap(projMat),
                    IntBuffer.wrap(view), DoubleBuffer.wrap(X));

            System.out.println("Original = ("+p.x+", "+p.y+"), Projected = ("+X[0]+", "+X[1]+", "+X[2]+")");
            }
          }

        }
      else
        {
        // Without Kmat, the projection set in init is scaled in x and y, and the modelview keeps
        // init's translation of -600 in z.
        gl.glScalef(xscale, yscale, 1.0f);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        }

      // Transforms apply to vertices in reverse call order: recentre on centre, rotate, scale,
      // then translate.
      Vector3D translation = od.getTranslation();
      gl.glTranslated(translation.x, translation.y, translation.z);

      float scale = od.getScale();
      gl.glScalef(scale, scale, scale);

      Quaternion view_quat = od.getQuaternion();
      double[] aa = view_quat.getAngleAxis();
      // aa[0] is used as the angle in degrees and aa[1..3] as the axis.
      gl.glRotated(aa[0], aa[1], aa[2], aa[3]);

      gl.glTranslated(-centre.x, -centre.y, -centre.z);
      
      gl.glActiveTexture(GL.GL_TEXTURE0);
      gl.glBindTexture(GL.GL_TEXTURE_2D, subTex);
      
      gl.glActiveTexture(GL.GL_TEXTURE1);
      gl.glBindTexture(GL.GL_TEXTURE_2D, modTex);
      
      gl.glEnable(GL.GL_DEPTH_TEST);
      gl.glShadeModel(GL.GL_SMOOTH);
  
      od.draw_obj(gl);
      
      // Pops both stacks pushed earlier, so each frame starts again from the matrices set in init.
      gl.glPopMatrix();
      gl.glMatrixMode(GL.GL_PROJECTION);
      gl.glPopMatrix();
  
      gl.glFlush();
      gl.glFinish();
      
      // Unit 1 is still active from the earlier bind, so this queries and writes modTex.
      gl.glBindTexture(GL.GL_TEXTURE_2D, modTex);
      int[] dim = new int[1];
      
      // The copy and readback cover exactly the texture's level-0 size.
      gl.glGetTexLevelParameteriv(GL.GL_TEXTURE_2D, 0, GL.GL_TEXTURE_WIDTH, IntBuffer.wrap(dim));
      int width = dim[0];
      gl.glGetTexLevelParameteriv(GL.GL_TEXTURE_2D, 0, GL.GL_TEXTURE_HEIGHT, IntBuffer.wrap(dim));
      int height = dim[0];
      
      // Copies the framebuffer region from the origin into modTex, redefining it as RGB so the
      // next pass samples the blended result.
      if (!getAlpha)
        gl.glCopyTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, 0, 0, width, height, 0); 
      else
      {
        data = new float[width*height*4];
        // Reads from the front buffer after glFinish has completed the drawing.
        gl.glReadBuffer(GL.GL_FRONT);
        gl.glReadPixels(0, 0, width, height, GL.GL_RGBA, GL.GL_FLOAT, FloatBuffer.wrap(data));
      }
        
      gl.glFlush();
      gl.glFinish();
      }


    public void init(GLAutoDrawable drawable)
      {
      // DebugGL checks for a GL error after each call.
      drawable.setGL(new DebugGL(drawable.getGL()));
      GL gl = drawable.getGL();
      GLU glu = new GLU();

      int vertexShaderHand = gl.glCreateShaderObjectARB(GL.GL_VERTEX_SHADER_ARB);
      int fragShaderHand = gl.glCreateShaderObjectARB(GL.GL_FRAGMENT_SHADER_ARB);
      
      int[] progLen = new int[1];
      String[] progs = new String[1];
      progs[0] = getVertexShader();
      progLen[0] = progs[0].length();
      gl.glShaderSourceARB(vertexShaderHand, 1, progs, IntBuffer.wrap(progLen));
      gl.glCompileShaderARB(vertexShaderHand);
      // progLen is reused to receive the status; 0 means compiling failed.
      gl.glGetObjectParameterivARB(vertexShaderHand, GL.GL_OBJECT_COMPILE_STATUS_ARB, IntBuffer.wrap(progLen));
      if (progLen[0] == 0)
        {
        System.out.println("Error compiling vertex shader object, exiting");
        throw new GLException("Error compiling vertex shader object");
        }
      System.out.println("Compiled vertex shader object");
      
      progs[0] = getFragmentShader();
      progLen[0] = progs[0].length();
      gl.glShaderSourceARB(fragShaderHand, 1, progs, IntBuffer.wrap(progLen));
      gl.glCompileShaderARB(fragShaderHand);
      gl.glGetObjectParameterivARB(fragShaderHand, GL.GL_OBJECT_COMPILE_STATUS_ARB, IntBuffer.wrap(progLen));
      if (progLen[0] == 0)
        {
        System.out.println("Error compiling fragment shader object, exiting");
        throw new GLException("Error compiling fragment shader object");
        }
      System.out.println("Compiled fragment shader object");

      shaderProgHand = gl.glCreateProgramObjectARB();
      gl.glAttachObjectARB(shaderProgHand, vertexShaderHand);
      gl.glAttachObjectARB(shaderProgHand, fragShaderHand);
      gl.glLinkProgramARB(shaderProgHand);
      gl.glGetObjectParameterivARB(shaderProgHand, GL.GL_OBJECT_LINK_STATUS_ARB, IntBuffer.wrap(progLen));
      if (progLen[0] == 0)
        {
        System.out.println("Error compiling shader object, exiting");
        throw new GLException("Error linking shader program");
        }

      gl.glUseProgramObjectARB(shaderProgHand);

      int texture1Hand = gl.glGetUniformLocationARB(shaderProgHand, "subTex");
      // Sampler values are texture unit numbers, matching display's binds of subTex to unit 0 and
      // modTex to unit 1.
      gl.glUniform1iARB(texture1Hand, 0);
      int texture2Hand = gl.glGetUniformLocationARB(shaderProgHand, "modTex");
      gl.glUniform1iARB(texture2Hand, 1);

      gl.glEnable (GL.GL_DEPTH_TEST);
      
      // Frustum height follows the aspect ratio; for example, 640x480 gives h=0.75.
      float h = (float)height/width;
      
      gl.glMatrixMode(GL.GL_PROJECTION);
      gl.glLoadIdentity();
      gl.glFrustum(-1, 1, -h, h, 5, 6000);
  
      gl.glMatrixMode(GL.GL_MODELVIEW); 
      gl.glLoadIdentity();
      // Places the scene 600 units in front of the camera, inside the 5 to 6000 near/far range.
      gl.glTranslatef(0.0f, 0.0f, -600.0f); 
      }

  }
