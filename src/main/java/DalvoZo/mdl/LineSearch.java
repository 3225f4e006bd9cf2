package DalvoZo.mdl;

/**
 * Line searches along a direction, over functions of the step length.
 */
public class LineSearch {

    /**
     * A function of the step length s along a line.
     */
    public interface Function {

        /**
         * @return {f(s), df/ds}
         */
        double[] evaluate(double s);
    }
}
