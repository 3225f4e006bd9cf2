// Stand-in for the Facemorph library class psychomorph.PsychoMorphForm, written for DalvoZo from
// its callers (its class also names a Logger there).
package Facemorph.psychomorph;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class PsychoMorphForm {

    /**
     * Makes the chooser offer only files with the given extensions (plus directories to move
     * through), under the given description, and returns it.
     */
    public static JFileChooser setUpFileDialog(JFileChooser chooser, String description, String[] extensions) {
        FileNameExtensionFilter filter = new FileNameExtensionFilter(description, extensions);
        chooser.resetChoosableFileFilters();
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        return chooser;
    }
}
