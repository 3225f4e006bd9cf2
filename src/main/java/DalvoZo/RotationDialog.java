package DalvoZo;

import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Orientates the current object and its template by hand: one slider per axis, in degrees. Each
 * slider change turns the object about that axis by the change, through the owner's
 * rotateObjectTemplateXYZ, so moving a slider back undoes its turn.
 */
public class RotationDialog extends JDialog implements ChangeListener {

    private DalvoZo2 owner;
    private JSlider[] sliders = new JSlider[3];
    private int[] applied = new int[3];
    private boolean resetting = false;

    public RotationDialog(DalvoZo2 owner) {
        super(owner, "Orientate Manually", false);
        this.owner = owner;
        getContentPane().setLayout(new GridLayout(3, 2));
        String[] axes = {"X rotation", "Y rotation", "Z rotation"};
        for (int i = 0; i < 3; i++) {
            sliders[i] = new JSlider(-180, 180, 0);
            sliders[i].setMajorTickSpacing(90);
            sliders[i].setPaintTicks(true);
            sliders[i].setPaintLabels(true);
            sliders[i].addChangeListener(this);
            getContentPane().add(new JLabel(axes[i]));
            getContentPane().add(sliders[i]);
        }
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Sets the sliders back to 0 without turning the object; the current orientation becomes the
     * new starting point.
     */
    public void reset() {
        resetting = true;
        for (int i = 0; i < 3; i++) {
            sliders[i].setValue(0);
            applied[i] = 0;
        }
        resetting = false;
    }

    /**
     * Turns the object once a slider comes to rest, by what it moved since the last turn.
     */
    public void stateChanged(ChangeEvent e) {
        if (resetting || ((JSlider) e.getSource()).getValueIsAdjusting()) {
            return;
        }
        int[] delta = new int[3];
        for (int i = 0; i < 3; i++) {
            delta[i] = sliders[i].getValue() - applied[i];
            applied[i] = sliders[i].getValue();
        }
        if (delta[0] != 0 || delta[1] != 0 || delta[2] != 0) {
            owner.rotateObjectTemplateXYZ(delta[0], delta[1], delta[2]);
        }
    }
}
