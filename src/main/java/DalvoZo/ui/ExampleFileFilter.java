package DalvoZo.ui;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files ending in one of the added extensions,
 * whatever their case.
 */
public class ExampleFileFilter extends FileFilter {

    private ArrayList<String> extensions = new ArrayList<String>();
    private String description = "";

    /**
     * @param ext extension without the '.', e.g. "obj"
     */
    public void addExtension(String ext) {
        extensions.add(ext.toLowerCase());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }
}
