/*
 * Checked exception with no message or cause; only its type informs.
 */
package ixviLio.Util.Exception;

public class BleCantGetDistanceException extends Exception {
	private static final long serialVersionUID = 1L;

	public BleCantGetDistanceException() {
		super();
	}
}
