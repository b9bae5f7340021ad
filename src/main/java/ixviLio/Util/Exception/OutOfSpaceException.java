/*
 * Checked exception with no message or cause, recognised only by its type.
 */
package ixviLio.Util.Exception;

public class OutOfSpaceException extends Exception {
	private static final long serialVersionUID = 1L;

	public OutOfSpaceException() {
		super();
	}
}
