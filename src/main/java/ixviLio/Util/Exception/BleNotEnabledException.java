/*
 * Checked exception without message or cause; callers catch it by type.
 */
package ixviLio.Util.Exception;

public class BleNotEnabledException extends Exception {
	private static final long serialVersionUID = 1L;

	public BleNotEnabledException() {
		super();
	}
}
