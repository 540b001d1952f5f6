package twitter;

/**
 * Part of the Twitter client stand-in: an error answered by the service.
 */
public class TwitterException extends Exception {
	public TwitterException(String message) {
		super(message);
	}
}
