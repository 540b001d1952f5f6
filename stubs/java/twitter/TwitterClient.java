package twitter;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a Twitter client (the app names no Twitter library): sign-in and status updates are answered in
 * process, as the service would answer them, with no network.
 */
public class TwitterClient {
	private static final int MAX_STATUS_LENGTH = 140;
	private static final String SCREEN_NAME = "vell_user";
	private static final AtomicLong lastStatusId = new AtomicLong();

	private String mAccessToken = null;

	/** Signs in and answers the account's screen name. */
	public String signIn() {
		mAccessToken = UUID.randomUUID().toString();
		return SCREEN_NAME;
	}

	/** Posts a status, with an image when media is not null, and answers the new status id. */
	public long updateStatus(String status, File media) throws TwitterException {
		if (mAccessToken == null)
			throw new TwitterException("Bad Authentication data.");
		if (status == null || status.trim().isEmpty())
			throw new TwitterException("Missing required parameter: status.");
		if (status.codePointCount(0, status.length()) > MAX_STATUS_LENGTH)
			throw new TwitterException("Status is over 140 characters.");
		if (media != null && !media.canRead())
			throw new TwitterException("The validation of media ids failed.");
		return lastStatusId.incrementAndGet();
	}
}
