// Stand-in for JOGL 1's com.sun.opengl.util.Animator, written for DalvoZo from its callers (who
// animate a GLCanvas or GLJPanel): handed on to JOGL 2's Animator.
package com.sun.opengl.util;

import com.jogamp.opengl.GLAutoDrawable;

public class Animator
{
    private final com.jogamp.opengl.util.Animator animator;

    public Animator(GLAutoDrawable drawable)
    {
        animator = new com.jogamp.opengl.util.Animator(drawable);
    }

    public void start()
    {
        animator.start();
    }

    public void stop()
    {
        animator.stop();
    }
}
