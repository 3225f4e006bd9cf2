// Stand-in for the Facemorph library class Mask, written for DalvoZo from its callers.
package Facemorph;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * A mask over a landmark template: closed contours through template point indices. A .msk file
 * is text with one contour per line: the point indices in order, optionally preceded by "+"
 * (the contour's inside belongs to the mask, the default) or "-" (the inside is cut out again,
 * a hole). Blank lines and lines starting with '#' are skipped. Template.getMask renders it.
 */
public class Mask {

    private Vector<Vector<Integer>> contours = new Vector<Vector<Integer>>();
    private Vector<Boolean> directions = new Vector<Boolean>();

    public void read(String file) throws IOException {
        contours = new Vector<Vector<Integer>>();
        directions = new Vector<Boolean>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                boolean inside = true;
                if (line.startsWith("+") || line.startsWith("-")) {
                    inside = line.charAt(0) == '+';
                    line = line.substring(1).trim();
                }
                Vector<Integer> contour = new Vector<Integer>();
                for (String tok : line.split("[\\s,]+")) {
                    if (tok.isEmpty()) continue;
                    try {
                        contour.add(Integer.parseInt(tok));
                    } catch (NumberFormatException e) {
                        throw new IOException("Bad point index '" + tok + "' in " + file);
                    }
                }
                contours.add(contour);
                directions.add(inside);
            }
        }
    }

    /** The contours, each a list of template point indices. */
    public Vector<Vector<Integer>> getContours() {
        return contours;
    }

    /** Per contour: true if its inside belongs to the mask, false if it is a hole. */
    public Vector<Boolean> getDirections() {
        return directions;
    }
}
