package DalvoZo.batch;

import DalvoZo.DalvoZo2;
import DalvoZo.ObjectGeometry;
import DalvoZo.Template3D;

/**
 * Filter applied to each object during a batch. initialise is called before processing and finish
 * after. The getters report whether process reads or writes the template or geometry.
 */
public interface Batchable3D {



	/**
	 * Processes objectGeometry and template according to specific function of
	 * the implementing class.
	 *
	 * @return whether this object is valid
	 */
	public boolean process(ObjectGeometry og, Template3D t ,boolean displayHits);


	/**
	 * Initialises all filters before batch processing
	 */
	public boolean initialise(DalvoZo2 dalvoZo);

	/**
	 * finishes filter after batch processing.
	 */
	public void finish();

	/**
	 * gets the name of the filter so it can appear in the GUI
	 */
	String getName();

	/**
	 * @return if the process method uses the Template3D
	 */
	boolean getReadTemplate3D();

	/**
	 * @return if the process method writes the Template3D
	 */
	boolean getWriteTemplate3D();

	/**
	 * @return if the process method writes the objectGeometry
	 */
	boolean getWriteObjectGeometry();

}
