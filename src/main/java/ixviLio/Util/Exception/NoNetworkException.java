/*
 * Checked exception with no message or cause; catchers tell it by type.
 */
package ixviLio.Util.Exception;

public class NoNetworkException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoNetworkException() {
		super();
	}
}
