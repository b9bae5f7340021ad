/*
 * Checked exception without a message or cause; only its type informs.
 */
package ixviLio.Util.Exception;

public class TagHasNoObjectException extends Exception {
	private static final long serialVersionUID = 1L;

	public TagHasNoObjectException() {
		super();
	}
}
