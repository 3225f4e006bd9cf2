package DalvoZo.fitter;

/**
 * Colour of one texture pixel and whether it is visible.
 */
public class Sample {

	public float red;
	public float green;
	public float blue;

	/**
	 * Is this sample a visible texture pixel?
	 */
	public boolean visible;


}
