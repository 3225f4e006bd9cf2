/*
 * Carries a batch request onto a separate thread: the constructor only stores its arguments, and
 * run forwards them to the DalvoZo2 instance's batchProcess.
 */
package DalvoZo.batch;

import DalvoZo.DalvoZo2;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class BatchProcess3D implements Runnable{

	Batchable3D batchable;
	String append;
	Component parent;
	JFileChooser jFileChooser1;
	File f;
	DalvoZo2 dalvozo;

	public BatchProcess3D(Batchable3D batchable, String append, Component parent,
			JFileChooser jFileChooser1, File f, DalvoZo2 dalvozo) {
		this.batchable = batchable;
		this.append = append;
		this.parent = parent;
		this.jFileChooser1 = jFileChooser1;
		this.f = f;
		this.dalvozo = dalvozo;
	}



	public void run(){
		// A null f picks the batchProcess overload without a file argument; otherwise f is passed
		// as the last argument.
		if(f==null){
			dalvozo.batchProcess(batchable, append, parent, jFileChooser1);
		}else{
			dalvozo.batchProcess(batchable, append, parent, jFileChooser1, f);
		}
	}



}
