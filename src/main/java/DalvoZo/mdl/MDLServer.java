/*
 * Declares a class in this package with no fields or methods.
 */
package DalvoZo.mdl;

public class MDLServer {
}
