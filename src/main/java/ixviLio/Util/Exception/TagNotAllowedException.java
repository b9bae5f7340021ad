/*
 * Checked exception carrying no message or cause; callers catch it by type.
 */
package ixviLio.Util.Exception;

public class TagNotAllowedException extends Exception {
	private static final long serialVersionUID = 1L;

	public TagNotAllowedException() {
		super();
	}
}
