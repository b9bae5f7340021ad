/*
 * Checked exception with neither message nor cause; only its type matters.
 */
package ixviLio.Util.Exception;

public class NoDbAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoDbAvailableException() {
		super();
	}
}
