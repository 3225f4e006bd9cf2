/*
 * Builds ObjectGeometry objects by direct constructor calls, either empty or from a template and
 * an existing geometry, and reports a fixed name.
 */
package DalvoZo.batch;

import DalvoZo.ObjectGeometry;
import DalvoZo.Template3D;

public class DefaultObjectGeometryFactory implements ObjectGeometryFactory{

	@Override
	public ObjectGeometry createInstance() {
		return new ObjectGeometry();
	}

	@Override
	public ObjectGeometry createInstance(Template3D template, ObjectGeometry obj) {
		return new ObjectGeometry(template, obj);
	}

	@Override
	public String getName() {
		return "DefaultObjectGeometryFactory";
	}

}
