/*
 * Unchecked exception, so callers need not declare it; the message is optional.
 */
package unnamed;

public final class DepthLimitException extends RuntimeException {
	public DepthLimitException() {
	}

	public DepthLimitException(String message) {
		super(message);
	}
}
