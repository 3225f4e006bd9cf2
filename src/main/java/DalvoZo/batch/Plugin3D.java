package DalvoZo.batch;

import DalvoZo.DalvoZo2;

/**
 * An interface that should be implemented by any plugins added to the DalvoZo
 */
public interface Plugin3D {

	/**
	 * Both methods get the running analyser and report success as a boolean.
	 */
	boolean setup(DalvoZo2 dalvozo);

	boolean cleanup(DalvoZo2 dalvozo);

}
