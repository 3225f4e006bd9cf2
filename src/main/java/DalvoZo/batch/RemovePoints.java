/*
 * A Plugin3D whose setup prints a message and then, like cleanup, throws
 * UnsupportedOperationException, so neither ever returns a value.
 */
package DalvoZo.batch;

import DalvoZo.DalvoZo2;

public class RemovePoints implements Plugin3D {

    @Override
    public boolean setup(DalvoZo2 dalvozo) {
        System.out.println("new item being added to the plugin menu ");
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean cleanup(DalvoZo2 dalvozo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
