/*
 * Renders a 64x64 texture of four coloured quadrants through TextureMapRenderer onto a unit square
 * whose texture coordinates are mirrored left to right, then checks the colour at the centre of
 * each quadrant of the 128x128 result.
 */
package DalvoZo.halfedge;

import static org.junit.Assert.assertEquals;

import DalvoZo.math.Triangle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.vecmath.TexCoord2f;

import org.junit.Test;

/**
 * Renders through OpenGL (needs an X display, e.g. xvfb-run): a texture of four coloured
 * quadrants remapped onto a left-right mirrored layout of the unit square.
 */
public class TextureMapRendererTest
{
    @Test
    public void remapsTextureOntoNewLayout()
    {
        BufferedImage texture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = texture.getGraphics();
        Color[] quadrant = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}; // TL, TR, BL, BR
        for (int q = 0; q < 4; q++) {
            g.setColor(quadrant[q]);
            // Quadrant q fills column q % 2 and row q / 2, so q = 1 is the top-right square
            // starting at (32, 0).
            g.fillRect(q % 2 * 32, q / 2 * 32, 32, 32);
        }

        Vector<TexCoord2f> oldCoords = new Vector<TexCoord2f>();
        Vector<TexCoord2f> newCoords = new Vector<TexCoord2f>();
        float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (float[] c : corners) {
            oldCoords.add(new TexCoord2f(c[0], c[1]));
            // The new u is 1 - u, which mirrors the layout left to right and leaves v unchanged.
            newCoords.add(new TexCoord2f(1 - c[0], c[1]));
        }
        Vector<Triangle> triangles = new Vector<Triangle>();
        // The two triangles index corners 0-1-2 and 0-2-3 of the coordinate lists and together
        // cover the unit square.
        int[][] corner = {{0, 1, 2}, {0, 2, 3}};
        for (int[] t : corner) {
            Triangle tri = new Triangle();
            tri.texCoords = t;
            triangles.add(tri);
        }

        TextureMapRenderer tmr = new TextureMapRenderer(texture, triangles, triangles, oldCoords, newCoords, 128, 128);
        tmr.setVisible(true);
        BufferedImage result = tmr.getImage();
        tmr.setVisible(false);
        tmr.dispose();

        assertEquals(128, result.getWidth());
        int[][] centre = {{32, 32}, {96, 32}, {32, 96}, {96, 96}}; // TL, TR, BL, BR
        for (int q = 0; q < 4; q++) {
            // q ^ 1 swaps left and right within a row: TL and TR trade places, as do BL and BR.
            Color mirrored = quadrant[q ^ 1];
            assertEquals("quadrant " + q, mirrored.getRGB(), result.getRGB(centre[q][0], centre[q][1]));
        }
    }
}
