/*
 * Checked exception carrying no message or cause; its type alone signals.
 */
package ixviLio.Util.Exception;

public class BleNotSupportedException extends Exception {
	private static final long serialVersionUID = 1L;

	public BleNotSupportedException() {
		super();
	}
}
