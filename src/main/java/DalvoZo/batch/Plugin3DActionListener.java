package DalvoZo.batch;

import DalvoZo.DalvoZo2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;

import javax.swing.JOptionPane;

public class Plugin3DActionListener implements ActionListener {

	Class cls;
	boolean batch;
	DalvoZo2 dalvozo;

	/**
	 * A true mode runs the class as a background batch over files. A false mode applies it once to
	 * the currently loaded object.
	 */
	public Plugin3DActionListener(Class cls, boolean mode, DalvoZo2 dalvozo) {
		this.cls = cls;
		batch = mode;
		this.dalvozo = dalvozo;
	}

	public void actionPerformed(ActionEvent evt) {
		//instantiate the selected class, preferring a constructor that takes the DalvoZo2
		Object obj = null;
		try {
			Constructor con = null;
			try {
				// A constructor taking the analyser wins over the no-argument one. Only its
				// absence triggers the fallback.
				con = cls.getConstructor(DalvoZo2.class);
				obj = con.newInstance(new Object[]{dalvozo});

			} catch (NoSuchMethodException e) {
				// A class with neither usable constructor fails here and is reported by the outer
				// catch.
				obj = cls.newInstance();
			} //end constructor try
		} catch (Exception e) {
			JOptionPane.showMessageDialog(dalvozo,
					"Error constructing " + cls + ", error "+e,
					"batchable constructor error",
					JOptionPane.ERROR_MESSAGE);
			return;
		} //end verify and instantiate try
		if (obj instanceof Batchable3D) {
			Batchable3D batchable = (Batchable3D) obj;
			System.out.println("Batchable selected successfully. ");

			if (batch) {
				// Output is written with the "_processed" suffix. A null file makes the batch take
				// its input from the file chooser.
				BatchProcess3D bp = new BatchProcess3D(batchable, "_processed",
						dalvozo, dalvozo.getFileChooser(), null,dalvozo);
				// The batch runs on its own thread, so the event thread that called this listener
				// is not blocked.
				Thread t = new Thread(bp);
				t.start();

			} else {
				// Direct mode runs on the calling thread with hits displayed, between initialise and
				// finish as in a batch, then redraws.
				if (!batchable.initialise(dalvozo)) {
					return;
				}
				batchable.process(dalvozo.getObjectGeometry(), dalvozo.getTemplate3D(),true);
				batchable.finish();
				dalvozo.redisplay();
			} //end if batch or direct
		} else {
			JOptionPane.showMessageDialog(dalvozo,
					"Error " + cls + " is not an instance of Batchable",
					"Batch process error",
					JOptionPane.ERROR_MESSAGE);
		} //end verify and instantiate if
	}
}
