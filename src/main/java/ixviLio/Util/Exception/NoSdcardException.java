/*
 * Checked exception carrying neither message nor cause; the type is the signal.
 */
package ixviLio.Util.Exception;

public class NoSdcardException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSdcardException() {
		super();
	}
}
