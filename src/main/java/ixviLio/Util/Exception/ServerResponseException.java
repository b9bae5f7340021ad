package ixviLio.Util.Exception;

/**
 * The server gave no usable answer after all tries; the last failure, if any, is the cause.
 */
public class ServerResponseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerResponseException(Exception lastException) {
		super(lastException);
	}
}
