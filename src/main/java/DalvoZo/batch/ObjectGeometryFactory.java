/*
 * Creates ObjectGeometry objects, empty or from a template and existing geometry, and names
 * itself.
 */
package DalvoZo.batch;

import DalvoZo.ObjectGeometry;
import DalvoZo.Template3D;

public interface ObjectGeometryFactory {

	ObjectGeometry createInstance();

	ObjectGeometry createInstance(Template3D template, ObjectGeometry obj);

	String getName();

}
