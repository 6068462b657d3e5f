/*
 * Exception thrown with or without a message, built on AppException.
 */
package unnamed;

public class AppMessageException extends AppException {

	public AppMessageException() {
		super();
	}

	public AppMessageException(String message) {
		super(message);
	}

}
