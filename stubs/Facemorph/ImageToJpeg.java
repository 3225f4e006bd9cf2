// Stand-in for the Facemorph library class ImageToJpeg, written for DalvoZo from its callers.
package Facemorph;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/** Writes an AWT image to a stream as JPEG. The stream is flushed but left open. */
public class ImageToJpeg {

    /** Writes img drawn at width x height. */
    public static void writeJpeg(Image img, OutputStream out, int width, int height) throws IOException {
        img = Transformer.loaded(img);
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(img, 0, 0, width, height, null);
        g.dispose();
        if (!ImageIO.write(rgb, "jpeg", out)) throw new IOException("No JPEG writer available");
        out.flush();
    }

    /** Writes img at its own size, as reported to the observer. */
    public static void writeJpeg(Image img, OutputStream out, ImageObserver observer) throws IOException {
        img = Transformer.loaded(img);
        writeJpeg(img, out, img.getWidth(observer), img.getHeight(observer));
    }
}
