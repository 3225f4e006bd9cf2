/*
 * Ends the whole program with status 0 as soon as an attached window starts closing.
 */
package DalvoZo.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ExitListener extends WindowAdapter {

    @Override
    public void windowClosing(WindowEvent event) {
    	// close everything and exit
    	System.exit(0);
    }
}
