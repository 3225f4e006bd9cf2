/*
 * Declares a Remote type whose constructor accepts a model and stores nothing.
 */
package DalvoZo.mdl;

import DalvoZo.ObjectGeometry;

import java.rmi.Remote;

public class MDLClient implements Remote {

	MDLClient(ObjectGeometry model)
	{
		
	}
}
