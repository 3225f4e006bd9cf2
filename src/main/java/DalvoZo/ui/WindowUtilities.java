package DalvoZo.ui;

import javax.swing.UIManager;

public class WindowUtilities {

    /**
     * Gives the windows the look of the platform's own programs. Where that look cannot be set,
     * Swing keeps its default one.
     */
    public static void setOfficeLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println("Error setting look and feel: " + e);
        }
    }
}
