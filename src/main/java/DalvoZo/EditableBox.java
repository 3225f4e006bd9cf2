/*
 * Keeps a box as a centre point plus width and height, and lets the mouse edit it through small
 * handles at the centre, the corners and the edge midpoints. A press calls mouseDown, which stores
 * in position the handle under the point; later drags call mouseDrag, which moves or resizes the
 * box from that handle and keeps each side at least 10. draw paints the handles and outline. A
 * drag does nothing unless a mouseDown has first picked a handle.
 */
package DalvoZo;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A rectangle with handles at its centre, corners and edge midpoints that
 * can be moved and resized with the mouse.
 */
public class EditableBox 
{
    /**
     * Centre in the caller's pixel coordinates; every edge and handle is found from it with
     * width/2 and height/2 in integer division.
     */
    int xc, yc ;
    int width, height ;
    
    int position ;
    static final int none = 0 ;
    static final int centre = 1 ;
    static final int topLeft = 2 ;
    static final int topRight = 3 ;
    static final int bottomLeft = 4 ;
    static final int bottomRight = 5 ;
    static final int left = 6 ;
    static final int right = 7 ;
    static final int top = 8 ;
    static final int bottom = 9 ;
    
    /**
     * Constructor for EditableBox
     * 
     */
    public EditableBox()
    {
        this.height = 0 ;
        this.width = 0 ;
        this.yc = 0 ;
        this.xc = 0 ;
        position = none ;
    }
    
    public EditableBox(int xc, int yc, int width, int height)
    {
        this.xc = xc ;
        this.yc = yc ;
        this.width = width ;
        this.height = height ;
        position = none ;
    }

    
    /**
     * Selects the handle under the given point.
     * 
     * @param x
     * @param y
     * @return always true
     */
    public boolean mouseDown(int x, int y) {
        // Each test is an open 10 by 10 square around a handle, so a point exactly 5 away misses.
        // Corners are tried first, then edge midpoints, then the centre, and the first match wins;
        // on a box smaller than the handles a corner beats the centre. Handles named top sit at
        // yc+height/2 and bottom at yc-height/2.
        if (x>xc-width/2-5 && x<xc-width/2+5
            && y>yc+height/2-5 && y<yc+height/2+5) {
            position = topLeft ;
        } else if (
            x>xc+width/2-5 && x<xc+width/2+5
            &&y>yc+height/2-5 && y<yc+height/2+5) {
           position = topRight ;
        } else if (
            x>xc-width/2-5 && x<xc-width/2+5
            && y>yc-height/2-5 && y<yc-height/2+5) {
           position = bottomLeft ;
        } else if (
            x>xc+width/2-5 && x<xc+width/2+5
            && y>yc-height/2-5 && y<yc-height/2+5) {
           position = bottomRight ;
        } else if (
            x>xc+width/2-5 && x<xc+width/2+5
            && y>yc-5 && y<yc+5) {
           position = right ;
        } else if (
            x>xc-width/2-5 && x<xc-width/2+5
            &&y>yc-5 && y<yc+5) {
          position = left ;
        } else if (
            x>xc-5 && x<xc+5
            &&y>yc+height/2-5 && y<yc+height/2+5) {
          position = top ;
        } else if (
            x>xc-5 && x<xc+5
            &&y>yc-height/2-5 && y<yc-height/2+5) {
          position = bottom ;
        } else if (x>xc-5 && x<xc+5
            &&y>yc-5 && y<yc+5) {
            position = centre ;
        } else {
            position = none ;
        }
        return true ;
    }

    /**
     * Moves or resizes the box according to the selected handle.
     * 
     * @param x
     * @param y
     * @return always true
     */
    public boolean mouseDrag(int x, int y) {
        switch (position) {
        case topLeft:
            // xs is how far the pointer is past the left edge and ys how far past the edge at
            // yc+height/2; their sum times sqrt(2)/2 is added to both width and height, so both
            // grow by the same amount. Example: xc=yc=100, width=height=40, pointer at (70,130):
            // xs=10, ys=10, sum 20, times 1.414 gives 28, halved 14; width and height become 54,
            // xc 93 and yc 107.
            int xs = (xc-width /2)-x;
            int ys = -((yc+height/2) - y);
            ys += xs ;
            ys = (int) (ys * Math.sqrt(2.0)) ;
            ys = ys/2;
            width += ys ;
            xc += -ys/2 ;
            // Only the size is clamped; the centre has already moved by half the unclamped growth.
            if (width < 10) {
                width = 10 ;
            }
            height += ys ;
            yc += + ys/2 ;
            if (height < 10) {
                height = 10 ;
            }
            break;
        case topRight:
            xs =  -((xc+width /2)-x);
            ys = -((yc+height/2) - y);
            ys += xs ;
            ys = (int) (ys * Math.sqrt(2.0)) ;
            ys = ys/2;
            width += ys ;
            xc += ys/2 ;
            if (width < 10) {
                width = 10 ;
            }
            height += ys ;
            yc += + ys/2 ;
            if (height < 10) {
                height = 10 ;
            }
            break;
        case bottomLeft:
            xs = (xc-width/2)-x;
            ys = (yc-height/2) - y;
            ys += xs ;
            ys = (int) (ys * Math.sqrt(2.0)) ;
            ys = ys/2;
            width += ys ;
            xc += -ys/2 ;
            if (width < 10) {
                width = 10 ;
            }
            height += ys ;
            yc += -ys/2 ;
            if (height < 10) {
                height = 10 ;
            }
            break;
        case bottomRight:

            xs = -((xc+width /2)-x);
            ys = (yc-height/2) - y;
            ys += xs ;
            ys = (int) (ys * Math.sqrt(2.0)) ;
            ys = ys/2;
            width += ys ;
            xc += ys/2 ;
            if (width < 10) {
                width = 10 ;
            }
            height += ys ;
            yc += -ys/2 ;
            if (height < 10) {
                height = 10 ;
            }
            break;
        case left:
            // Width grows by the distance the pointer is past the edge and the centre shifts half
            // that way, so the opposite edge stays put. Example: xc=100, width=40 (left edge 80),
            // pointer at 70: xs=10, width 50, xc 95, and the left edge is at 70.
            xs = (xc-width /2)-x;
            width += xs ;
            xc += (-xs)/2 ;
            if (width < 10) {
                width = 10 ;
            }
            break;
        case right:
            xs = xc+width /2-x;
            width += -xs ;
            xc += -xs/2 ;
            if (width < 10) {
                width = 10 ;
            }
            break;
        case top:
            ys = yc+height/2-y;
            height += -ys ;
            yc += -ys/2 ;
            if (height < 10) {
                height = 10 ;
            }
            break; 
        case bottom:
            ys = yc-height/2-y;
            height += ys ;
            yc += -ys/2 ;
            if (height < 10) {
                height = 10 ;
            }
            break; 
        
        case centre:
            xc = x ;
            yc = y ;
            
            break;
        default:
            break;
        }
        return true ;
    }
    public void draw(Graphics g) {
        // The caller's colour is saved here and restored at the end, so drawing leaves the
        // Graphics colour as it was.
        Color c = g.getColor() ;
        g.setColor(Color.red);
        g.fillOval(xc-5, yc-5, 10, 10);
        g.fillOval(xc-width/2-5, yc-5, 10, 10);
        g.fillOval(xc+width/2-5, yc-5, 10, 10);
        g.fillOval(xc-5, yc-height/2-5, 10, 10);
        g.fillOval(xc-5, yc+height/2-5, 10, 10);
        g.fillOval(xc+width/2-5, yc-height/2-5, 10, 10);
        g.fillOval(xc-width/2-5, yc-height/2-5, 10, 10);
        g.fillOval(xc+width/2-5, yc-height/2-5, 10, 10);
        g.fillOval(xc-width/2-5, yc+height/2-5, 10, 10);
        g.fillOval(xc+width/2-5, yc+height/2-5, 10, 10);
        g.setColor(Color.lightGray);
        g.drawRect(xc-width/2, yc-height/2, width, height);
        g.setColor(c);
    }
}
