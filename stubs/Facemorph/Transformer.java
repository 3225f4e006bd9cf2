// Stand-in for the Facemorph library class Transformer, written for DalvoZo from its callers.
package Facemorph;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import javax.swing.ImageIcon;

/** Image conversion helpers. */
public class Transformer {

    /** Draws any AWT image (e.g. from getScaledInstance) into a new ARGB BufferedImage. */
    public static BufferedImage ImageToBufferedImage(Image img, ImageObserver observer) {
        img = loaded(img);
        BufferedImage b = new BufferedImage(img.getWidth(observer), img.getHeight(observer),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        g.drawImage(img, 0, 0, observer);
        g.dispose();
        return b;
    }

    /** The image with its pixels fully produced (toolkit images load asynchronously). */
    static Image loaded(Image img) {
        return img instanceof BufferedImage ? img : new ImageIcon(img).getImage();
    }
}
