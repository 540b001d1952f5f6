/*
 * Runs one network job on a background thread, chosen by workerType: it posts an XML body and
 * returns the response text, uploads a thumbnail and a video as a base64 multipart body over a raw
 * socket, or downloads multipart responses for a list of "id:key:size" strings and writes their
 * decoded parts to storage folders. Callers set requestUrl, session and workerType before
 * execute(). doInBackground dispatches to one of the three paths and publishes progress as a
 * percentage of bytes moved. onPostExecute then shows a toast for errorCode or a network failure,
 * or, on an external XML "ebusy" status, a popup that ends the process. Static fields carry the id
 * and paths of a restored own item from part parsing to the database insert.
 */
package com.cysanix.vell.network;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;

import com.cysanix.vell.R;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.db.Vell;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.ui.widget.PopupManager;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.ToastUtils;
import com.cysanix.vell.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.GregorianCalendar;

import javax.net.ssl.HttpsURLConnection;

/**
 * The String params are the XML body, the upload file names or the download keys, depending on
 * workerType. Progress values are percentages, and the String result is the response text, an HTTP
 * status code, or "true"/"false".
 */
public class ThreadWorker extends AsyncTask<String, Integer, String> {

	/**
	 * Set only by multiPartDownloadWithVideoKey when the storage check fails; onPostExecute reads
	 * it to pick a toast, and ERROR_NONE shows none.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_FREE_SPACE_LIMIT = 1;
	public static final int ERROR_SDCARD_NOT_MOUNTED = 2;

	/**
	 * doInBackground branches on these values. Types 3 and 5 to 9 all take the download path and
	 * differ only in the X-Vell-FileType header and the destination folder.
	 */
	public final int TYPE_XML_EXTERNAL = 1;
	public final int TYPE_XML_INTERNAL = 2;
	public final int TYPE_FILE_DOWNLOAD = 3;
	public final int TYPE_FILE_UPLOAD = 4;
	public final int TYPE_FILE_THUMB_DOWNLOAD = 5;
	public final int TYPE_FILE_VIDEO_DOWNLOAD = 6;
	public final int TYPE_FILE_PREVIEW_DOWNLOAD = 7;
	public final int TYPE_FILE_MY_DOWNLOAD = 8;
	public final int TYPE_FILE_REQ_DOWNLOAD = 9;

	/**
	 * Stored by setTag; nothing in this class reads tag afterwards.
	 */
	public final int TAG_SIGN_UP = 1;
	public final int TAG_C2DM_UPDATE = 2;
	public final int TAG_GREETING_UPDATE = 3;
	public final int TAG_SIGN_OUT = 4;
	public final int TAG_USERNAME_UPDATE = 5;
	public final int TAG_CONTACT_SYNC_MODIFY = 6;
	public final int TAG_CONTACT_SYNC_FULL = 7;
	public final int TAG_UPLOAD = 8;
	public final int TAG_UPLOAD_SESSION_CLOSE = 9;
	public static final int TAG_DOWNLOAD = 10;
	public final int TAG_DOWNLOAD_SESSION_CLOSE = 11;
	public final int TAG_NOTIFICATION_SYNC = 12;
	public final int TAG_NAME_GREETING_UPDATE = 13;
	public final int TAG_VIDEO_ID_UPDATE = 14;
	public final int TAG_GET_STORE_ITEMS = 15;
	public static final int TAG_THUMB_DOWNLOAD = 16;
	public static final int TAG_VIDEO_DOWNLOAD = 17;
	public static final int TAG_PREVIEW_DOWNLOAD = 18;
	public final int TAG_DOWNLOAD_VERIFY = 19;
	public static final int TAG_MY_DOWNLOAD = 20;
	public final int TAG_PING = 21;
	public static final int TAG_ACCEPT_CALL_NOTIFICATION = 22;
	public static final int TAG_VELL_UPDATE_NOTIFICATION = 23;
	public static final int TAG_LATEST_APP_VERSION_INFO = 24;
	public static final int TAG_REQ_DOWNLOAD = 25;
	public static final int TAG_APP_RECOMMENDATION = 26;
	public static final int TAG_STORE_SEARCH = 27;
	public static final int TAG_VELL_INSTALL_NOTIFICATION = 28;

	/**
	 * Used verbatim in the upload Content-Type header and in every part delimiter, so the header
	 * and body stay consistent if it changes.
	 */
	protected final String boundary = "WTsZO9EovXrusxkh5z_hWlVhdGgMmG";

	protected String requestUrl = GlobalPreferences.REQUEST_XML_URL;
	/**
	 * Must be set before execute(), since doInBackground and onPostExecute both branch on it.
	 */
	protected int workerType = TYPE_XML_EXTERNAL;// 1 : external, 2 : internal
	protected int tag = 0;
	/**
	 * Written by the download loop: the number of keys, and the zero-based index of the key being
	 * fetched.
	 */
	protected int totalCount = 0;
	protected int currentCount = 0;
	/**
	 * Holds getContentLength() of the current download, which is -1 when the server sends no
	 * length; the upload method uses its own local totalSize instead.
	 */
	protected long totalSize;
	/**
	 * Read only for TYPE_XML_INTERNAL; this class itself never assigns it beyond null.
	 */
	protected String xmlBody = null;
	/**
	 * Sent as the X-Vell-Session header on uploads and downloads, but not on XML requests.
	 */
	protected String session = null;

	/**
	 * Appended to by each upload. An AsyncTask instance can run only once, so they start empty for
	 * that single run.
	 */
	protected StringBuilder headersBuffer = new StringBuilder();
	protected StringBuilder bodyBuffer = new StringBuilder();

	protected int errorCode = ERROR_NONE;

	/**
	 * Static, so they outlive the task: during a TYPE_FILE_MY_DOWNLOAD they collect the id and the
	 * stored file paths, which are then used to build the database record.
	 */
	private static String MY_VELL_VIDEO_PATH = null;
	private static String MY_VELL_THUMB_PATH = null;
	private static String MY_VELL_VIDEO_ID = null;

	public final void setRequestUrl(String url) {
		requestUrl = url;
	}

	public final void setSession(String session) {
		this.session = session;
	}

	/**
	 * Takes one of the TYPE_ values above.
	 */
	public final void setWorkerType(int mode) {
		workerType = mode;
	}

	public final void setTag(int newTag) {
		tag = newTag;
	}

	/**
	 * AsyncTask calls this instead of onPostExecute after cancel(), so a cancelled task shows no
	 * toast or popup.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		Ln.e("ThreadWorker, onCancelled, isCanceled : " + isCancelled());
	}

	@Override
	protected void onPostExecute(String result) {

		// Null or empty means the XML request failed, was cancelled, or got a non-200 status, or
		// the upload failed; download types always return "true" or "false" and never reach the
		// else branch.
		if (result != null && !result.isEmpty()) {

			final Context context = GlobalPreferences.getContext();

			// "false" comes only from the download path. errorCode is set there only by the
			// storage check, so HTTP or parse failures return "false" with ERROR_NONE and show
			// nothing.
			if (result.equalsIgnoreCase("false") && (errorCode != ERROR_NONE)
					&& context != null) {

				Ln.d("errorCode : " + errorCode);

				if (errorCode == ERROR_SDCARD_NOT_MOUNTED) {
					ToastUtils
							.showToast(context
									.getString(R.string.exception_sdcard_not_mounted));
				} else if (errorCode == ERROR_FREE_SPACE_LIMIT) {
					// Preview downloads get their own space message; every other download type
					// shares one.
					if (workerType == TYPE_FILE_PREVIEW_DOWNLOAD) {
						ToastUtils.showToast(context
								.getString(R.string.space_limit_preview));
					} else {
						ToastUtils.showToast(context
								.getString(R.string.space_limit_download));
					}
				}
			}

			// Only external XML results are checked for the busy status; internal XML results pass
			// through untouched.
			if (workerType == TYPE_XML_EXTERNAL) {
				String status = XMLFactory.parseXML(result, "status");
				if (status.equalsIgnoreCase("ebusy")) {
					String message = XMLFactory.parseXML(result, "description");
					// The description arrives with literal backslash-n pairs, which are turned
					// into real line breaks for the popup.
					message = message.replace("\\n", "\n");
					PopupManager.showAlertPopup(context, null, message,
							context.getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (GlobalPreferences.fragmentActivity != null) {
										GlobalPreferences.fragmentActivity
												.finish();
									}
									// The activity is finished first, then the whole process is
									// killed, so the app cannot continue after a busy response.
									Process.killProcess(Process.myPid());
								}
							});
					// Returns before super.onPostExecute, so after this popup the method does
					// nothing more.
					return;
				}
			}

		} else {
			ToastUtils.showToast(GlobalPreferences.getContext().getResources()
					.getString(R.string.exception_network_connect_fail));
		}

		super.onPostExecute(result);
	}

	@Override
	protected String doInBackground(String... params) {

		Ln.d("ThreadWorker, doInBackground, params count : " + params.length);
		Ln.d("requestMode : " + workerType);

		String result = null;

		// Dispatches on workerType. Any value not listed leaves result null, which onPostExecute
		// reports as a network failure.
		if (workerType == TYPE_XML_EXTERNAL) {

			// External XML takes its body from params[0]; a call with no arguments returns null
			// without contacting the server.
			if (params.length == 0) {
				Ln.d("params.length is " + params.length
						+ ", return null...");
				result = null;
			} else {
				Ln.d("params[0], requestUrl : " + requestUrl);
				Ln.d("params[1], xmlBody (External : params[0]) : " + params[0]);
				result = XMLRequest(requestUrl, params[0]);
			}
		} else if (workerType == TYPE_XML_INTERNAL) {
			Ln.d("params[0], requestUrl : " + requestUrl);
			Ln.d("params[1], xmlBody (Internal : xmlBody) : " + xmlBody);
			result = XMLRequest(requestUrl, xmlBody);
		} else if (workerType == TYPE_FILE_UPLOAD) {

			// Upload expects exactly two names, thumbnail first, then video; both are relative to
			// the storage folders joined in the upload method.
			String thumbnail = params[0];
			String video = params[1];
			Ln.d("params[0], thumbnail : " + thumbnail);
			Ln.d("params[1], video : " + video);

			result = multiPartFileUploadWithProgress(thumbnail, video);

		} else if (workerType == TYPE_FILE_DOWNLOAD
				|| workerType == TYPE_FILE_THUMB_DOWNLOAD
				|| workerType == TYPE_FILE_VIDEO_DOWNLOAD
				|| workerType == TYPE_FILE_PREVIEW_DOWNLOAD
				|| workerType == TYPE_FILE_MY_DOWNLOAD
				|| workerType == TYPE_FILE_REQ_DOWNLOAD) {

			// Each param is one "id:key:size" download key. The boolean is turned into the strings
			// onPostExecute compares against.
			boolean transferResult = multiPartFileDownloadWithProgress(params);

			if (transferResult) {
				result = "true";
			} else {
				result = "false";
			}
		}

		return result;
	}

	/**
	 * Base64 encode utility
	 */
	private String encodeBase64(InputStream ins) throws Throwable {

		// 8160 is a multiple of 3 (2720 groups), so a full chunk encodes to 10880 characters with
		// no padding and encoded chunks can be appended end to end; only a read whose length is
		// not a multiple of 3 ends in padding.
		byte chunk[] = new byte[8160];
		int len = 0;
		StringBuilder baseBuffer = new StringBuilder();

		while (true) {
			len = ins.read(chunk);
			if (len == -1) {
				break;
			}
			// Base64Coder.encode encodes only the first len bytes, so leftover bytes from an
			// earlier read are not encoded again.
			char[] encode = Base64Coder.encode(chunk, 0, len);

			String encodeString = new String(encode);
			baseBuffer.append(encodeString);
		}

		return baseBuffer.toString();
	}

	/**
	 * Builds a multipart/form-data body with the base64 encoded thumbnail and
	 * video and sends it over a raw socket. Returns the HTTP response code, or
	 * null on failure or cancel.
	 */
	private String multiPartFileUploadWithProgress(String... params) {

		Ln.d("multiPartFileUploadWithProgress, destUrl : " + requestUrl);
		Ln.d("files count : " + params.length);

		int count = params.length;

		// An empty list returns null, which onPostExecute reports as a network failure.
		if (count == 0) {
			Ln.e("file list is not exist, return null");
			return null;
		}

		String thumbnail = params[0];
		String video = params[1];

		// The names are joined to the folder constants with no separator added, so the constants
		// must end with one.
		String thumbnailPath = GlobalPreferences.MY_VELL_THUMB_PATH + thumbnail;
		String videoPath = GlobalPreferences.MY_VELL_DEFAULT_PATH + video;

		Ln.d("thumbnailPath : " + thumbnailPath);
		Ln.d("videoPath : " + videoPath);

		// The request is written by hand onto a socket, so the request line and every header need
		// an explicit CRLF, and the header block ends with an empty line.
		String version_crlf = " HTTP/1.1\r\n";
		String content_crlf = "\r\n";

		Socket socket = null;

		try {
			URL url = new URL(requestUrl);
			String host = url.getHost();
			String path = url.getPath();
			int port = url.getPort();

			// Set default socket port
			if (port == -1) {
				port = url.getDefaultPort();
			}

			Ln.d("host : " + host + ", path : " + path + ", port : " + port);

			// build http message

			/* POST / HTTP/1.1 crlf */
			headersBuffer.append("POST " + path + version_crlf);

			/* HTTP header : Host crlf */
			headersBuffer.append("Host: " + host + content_crlf);

			/* HTTP header : User-Agent crlf */
			headersBuffer.append("User-Agent: " + GlobalPreferences.getUserAgent()
					+ content_crlf);

			/* HTTP header : Content-Type: multipart/form-data; boundary=WTsZO9EovXrusxkh5z_hWlVhdGgMmG crlf */
			headersBuffer
					.append("Content-Type: multipart/form-data; boundary="
							+ boundary + content_crlf);

			/* HTTP header : X-Vell-Session: SESSION_KEY crlf */
			headersBuffer.append("X-Vell-Session: " + session + content_crlf);

			/* HTTP header : Content-Length: LENGTH crlf */
			headersBuffer.append("Content-Length: ");

			/* Thumbnail multipart starter */
			bodyBuffer.append("--" + boundary + content_crlf);

			/* Thumbnail multipart header : Content-Disposition: form-data; name="thumb"; filename="thumbnail.png" crlf */
			bodyBuffer
					.append("Content-Disposition: form-data; name=\"thumb\"; filename=\"thumbnail.png\""
							+ content_crlf);

			/* Thumbnail multipart header : Content-Type: image/png crlf */
			bodyBuffer.append("Content-Type: image/png" + content_crlf);

			/* Thumbnail multipart header : Content-Transfer-Encoding: base64 crlf + crlf */
			bodyBuffer.append("Content-Transfer-Encoding: base64" + content_crlf
					+ content_crlf);

			// The whole thumbnail is read and encoded into memory before anything is sent.
			FileInputStream thumbInputStream = new FileInputStream(new File(
					thumbnailPath));
			String base64EncodeBuffer = encodeBase64(thumbInputStream);

			Ln.d("thumbnail base64 encode length : " + base64EncodeBuffer.length());
			Ln.d("thumbnail base64 encode body : " + base64EncodeBuffer);

			/* Thumbnail multipart body */
			bodyBuffer.append(base64EncodeBuffer);

			/* String contain mime check */
			String filename = "video.vell";
			// Defaults used when the video name matches none of the extensions below.
			String contentType = "video/mp4";

			// Lowercasing makes the checks case-insensitive. ".vell" must end the name, while
			// image types only need to appear anywhere: "clip.jpg.vell" gives video.vell with
			// video/mp4, and "a.png.tmp" gives video.png with image/png.
			String tempPath = videoPath.toLowerCase();

			if (tempPath.endsWith(".vell")) {
				filename = "video.vell";
				contentType = "video/mp4";
			} else if (tempPath.contains(".jpg")) {
				filename = "video.jpg";
				contentType = "image/jpeg";
			} else if (tempPath.contains(".png")) {
				filename = "video.png";
				contentType = "image/png";
			} else if (tempPath.contains(".gif")) {
				filename = "video.gif";
				contentType = "image/gif";
			} else {
				filename = "video.vell";
				contentType = "video/mp4";
			}
			
			Ln.d("tempPath : " + tempPath);
			Ln.d("filename : " + filename);
			Ln.d("content type : " + contentType);

			/* Video multipart starter */
			bodyBuffer.append(content_crlf + "--" + boundary + content_crlf);

			/* Video multipart header : Content-Disposition: form-data; name="video"; filename="video.vell" crlf */
			bodyBuffer
					.append("Content-Disposition: form-data; name=\"video\"; filename=\""
							+ filename + "\"" + content_crlf);

			/* Video multipart header : Content-Type: video/mp4 crlf */
			bodyBuffer.append("Content-Type: " + contentType + content_crlf);

			/* Video multipart header : Content-Transfer-Encoding: base64 crlf + crlf */
			bodyBuffer.append("Content-Transfer-Encoding: base64" + content_crlf
					+ content_crlf);

			// The video is base64 encoded in full in memory, just like the thumbnail.
			FileInputStream videoInputStream = new FileInputStream(new File(
					videoPath));
			base64EncodeBuffer = encodeBase64(videoInputStream);

			Ln.d("video base64 encode length : " + base64EncodeBuffer.length());
			Ln.d("video base64 encode body : " + base64EncodeBuffer);

			/* Video multipart body */
			bodyBuffer.append(base64EncodeBuffer);

			/* Multipart closer */
			bodyBuffer.append(content_crlf + "--" + boundary + "--" + content_crlf);

			/* message total byte size calculate */
			int totalSize = bodyBuffer.length();

			/* Add multipart total length */
			headersBuffer.append(totalSize + content_crlf + content_crlf);

			// Content-Length was set from bodyBuffer.length() in characters. The body holds only
			// fixed ASCII headers and base64 text, so each character becomes one UTF-8 byte and
			// the two counts match.
			InputStream inputBodyStream = new ByteArrayInputStream(bodyBuffer
					.toString().getBytes("UTF-8"));

			/* Http connect */
			socket = new Socket();
			// connect() has no timeout of its own here; the 30-second SO_TIMEOUT set next limits
			// each later read of the response.
			socket.connect(new InetSocketAddress(host, port));
			socket.setSoTimeout(30000);

			OutputStream socketOutputStream = socket.getOutputStream();

			/* Send http header */
			socketOutputStream.write(headersBuffer.toString().getBytes());
			// The headers are sent and flushed before any body bytes, because the Content-Length
			// value was completed only after the body was built.
			socketOutputStream.flush();

			int bufferSize = 8192;
			byte[] sendBuffer = new byte[bufferSize];

			/* Send http body */
			int readLength = 0;
			int sendLength = 0;

			do {

				// Reads up to 8192 bytes at a time from the in-memory body, so progress advances
				// per chunk.
				readLength = inputBodyStream.read(sendBuffer);

				if (readLength == -1) {
					break;
				}

				sendLength = sendLength + readLength;

				socketOutputStream.write(sendBuffer, 0, readLength);
				socketOutputStream.flush();

				/* Upload progress publish */
				Integer progress = (int) (((float) sendLength / (float) totalSize) * 100);
				Ln.d("totalSize : " + totalSize + ", bytesSent : " + sendLength
						+ ", progress : " + progress);

				// Example: with totalSize 20000, sends of 8192, 8192 and 3616 bytes publish 40, 81
				// and 100, since the float ratio is truncated after multiplying by 100.
				publishProgress(progress);

				// Cancellation is checked only after each chunk has been written, so at most one
				// more chunk is sent after cancel().
				if (isCancelled()) {
					Ln.e("ThreadWorker, upload, progress, isCancelled true, return false...");
					socket.close();
					return null;
				}

			} while (true);

			/* Http status parsing */
			String statusCode = null;
			String responseCode = null;
			String responseMessage = null;

			BufferedReader httpStatusStream = new BufferedReader(
					new InputStreamReader(socket.getInputStream()));
			// A status line such as "HTTP/1.1 200 OK" splits into at most three fields, giving
			// "200" and "OK". A line with fewer fields throws, which is caught below and yields
			// null.
			statusCode = httpStatusStream.readLine().trim();

			String[] statusValues = statusCode.split(" ", 3);

			// Round-tripping through Integer makes a non-numeric code throw NumberFormatException,
			// which is caught below.
			responseCode = Integer.toString(new Integer(statusValues[1]));
			responseMessage = statusValues[2];

			Ln.d("responseCode : " + responseCode + ", responseMessage : "
					+ responseMessage);

			String headerLine = null;

			/* Http header parsing */
			while (true) {

				// Header lines are only logged up to the blank line; the response body is never
				// read.
				headerLine = httpStatusStream.readLine();

				if (headerLine == null || headerLine.length() == 0) {
					break;
				}

				Ln.d(headerLine.toString());
			}

			socket.close();

			// Returns the status code as text, e.g. "200". Any code is non-empty, so onPostExecute
			// shows no failure toast whatever the status.
			return responseCode;

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Reached only after an exception; the normal path closes the socket and returns inside
		// the try.
		closeSocket(socket);

		return null;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing, and the trailing separator stops a
	 * sibling folder from matching. With folder "/s/thumb/", "/s/thumb/../x.jpg" resolves to
	 * "/s/x.jpg" and returns false, and "/s/thumb2/a" also fails. A null folder compares against
	 * the working directory.
	 */
	private static boolean isInsideFolder(String folder, String path)
			throws IOException {
		String base = new File(folder == null ? "" : folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.startsWith(prefix);
	}

	private void closeSocket(Socket socket) {
		// Skips sockets that are null or never connected, e.g. when connect() itself threw.
		if (socket == null || !socket.isConnected()) {
			return;
		}

		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("resource")
	private boolean multiPartFileDownloadWithProgress(String[] keySet) {

		Ln.d("multiPartFileUploadWithProgress, destUrl : " + requestUrl);
		Ln.d("keySet count : " + keySet.length);

		if (keySet.length == 0) {
			Ln.e("keySet is not exist, return false");
			return false;
		}

		totalCount = keySet.length;

		for (int i = 0; i < keySet.length; i++) {

			if (isCancelled()) {
				Ln.e("key loop, check isCancelled() true, return false...");
				return false;
			}

			currentCount = i;

			boolean result = multiPartDownloadWithVideoKey(keySet[i]);

			if (result == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Fetches one key with a GET that carries session and key headers, buffers the whole multipart
	 * reply as text, then splits it into parts and writes each decoded part to a folder chosen by
	 * workerType. A TYPE_FILE_MY_DOWNLOAD also inserts a database record afterwards.
	 */
	private boolean multiPartDownloadWithVideoKey(String key) {

		HttpURLConnection urlConnection = null;

		Ln.d("multiPartDownloadWithVideoKey, key : " + key);

		// Example: "42:abc:1048576" gives id "42", videoKey "abc" and videoSize "1048576".
		String[] tmpStrings = key.split(":");

		final String id = tmpStrings[0];
		final String videoKey = tmpStrings[1];
		final String videoSize = tmpStrings[2];

		Ln.d("id : " + id + ", key : " + videoKey + ", size : " + videoSize);

		if (workerType == TYPE_FILE_MY_DOWNLOAD) {
			// Kept in the static field because the database record is built after all parts are
			// parsed.
			MY_VELL_VIDEO_ID = id;
		}

		// An empty size skips the free-space check, and the download goes ahead without it.
		if (videoSize != null && !videoSize.isEmpty()) {

			boolean isAvailable = Util
					.isDownloadAvailable(Integer.valueOf(videoSize));

			if (isAvailable == false) {

				String state = Environment.getExternalStorageState();

				Ln.d("state : " + state);

				// When space is unavailable, an unmounted external storage gives the "not mounted"
				// message; otherwise the cause is treated as lack of free space.
				if (state.contentEquals(Environment.MEDIA_MOUNTED) == false) {
					errorCode = ERROR_SDCARD_NOT_MOUNTED;
				}else{
					errorCode = ERROR_FREE_SPACE_LIMIT;
				}

				return false;
			}
		}

		try {
			URL url = new URL(requestUrl);

			// No request method is set, so HttpURLConnection uses GET, and no body is sent.
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000);// 10초
			urlConnection.setReadTimeout(30000);// 30초
			urlConnection.setRequestProperty("X-Vell-Session", session);
			urlConnection.setRequestProperty("X-Vell-Key", videoKey);

			// Only thumb, request, video and preview types send X-Vell-FileType; my-download and
			// the generic download send none.
			if (workerType == TYPE_FILE_THUMB_DOWNLOAD
					|| workerType == TYPE_FILE_REQ_DOWNLOAD) {
				urlConnection.setRequestProperty("X-Vell-FileType", "thumb");
			} else if (workerType == TYPE_FILE_VIDEO_DOWNLOAD
					|| workerType == TYPE_FILE_PREVIEW_DOWNLOAD) {
				urlConnection.setRequestProperty("X-Vell-FileType", "video");
			}

			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);

			// getResponseCode() is what actually sends the request and waits for the status.
			int result = urlConnection.getResponseCode();
			if (result != HttpURLConnection.HTTP_OK) {

				Ln.e("HTTPS Connection Error, result : " + result);

				StringBuilder errorBuilder = new StringBuilder();
				// On a non-200 status, the error body is read only to be logged, and the key
				// fails.
				BufferedReader errorBr = new BufferedReader(
						new InputStreamReader(urlConnection.getErrorStream()));

				String errorNextLine = null;

				while (true) {

					errorNextLine = errorBr.readLine();

					if (errorNextLine == null) {
						break;
					}

					errorBuilder.append(errorNextLine + "\n");
				}

				Ln.d("Error Stream : " + errorBuilder.toString());

				return false;
			}

			InputStream inputStream = urlConnection.getInputStream();

			boolean isExternal = false;

			// Each type checks its own destination folder before reading. The generic download
			// needs both the friends folder and the friends thumbnail folder.
			if (workerType == TYPE_FILE_THUMB_DOWNLOAD) {
				isExternal = Util
						.isExternalPathAvailable(GlobalPreferences.VELL_STORE_THUMB_PATH);
			} else if (workerType == TYPE_FILE_VIDEO_DOWNLOAD) {
				isExternal = Util
						.isExternalPathAvailable(GlobalPreferences.VELL_STORE_PATH);
			} else if (workerType == TYPE_FILE_PREVIEW_DOWNLOAD) {
				isExternal = Util
						.isExternalPathAvailable(GlobalPreferences.VELL_STORE_PREVIEW_PATH);
			} else if (workerType == TYPE_FILE_MY_DOWNLOAD) {
				isExternal = Util
						.isExternalPathAvailable(GlobalPreferences.MY_VELL_DEFAULT_PATH);
			} else if (workerType == TYPE_FILE_REQ_DOWNLOAD) {
				isExternal = Util
						.isExternalPathAvailable(GlobalPreferences.MY_VELL_REQ_FRIENDS_THUMB_PATH);
			} else {
				isExternal = Util
						.isExternalPathAvailable(GlobalPreferences.MY_VELL_FRIENDS_PATH);

				if (isExternal) {
					isExternal = Util
							.isExternalPathAvailable(GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH);
				}
			}

			// Without an available storage path the download fails
			if (isExternal) {

				int bufferSize = 8192;
				byte[] downBuffer = new byte[bufferSize];

				int readLength = 0;
				int recvLength = 0;
				totalSize = urlConnection.getContentLength();

				StringBuilder sbContents = new StringBuilder();
				String boundaryLine = null;
				String contentIdKey = null;
				String contentMime = null;
				int contentCount = 0;

				/* Multipart http protocol parsing */
				while (true) {

					// The whole response is accumulated as text in sbContents; parsing starts only
					// once the stream ends.
					readLength = inputStream.read(downBuffer);

					if (readLength == -1) {

						urlConnection.disconnect();

						Ln.d("download body size : " + sbContents.toString().length());
						Ln.d("download body : " + sbContents.toString());

						// The text is parsed line by line. A "boundary=" line sets the delimiter,
						// each delimiter line writes the part collected so far, header lines set
						// Content-ID and Content-Type, a blank line starts a part's data, and any
						// other line is appended as data.
						StringReader sr = new StringReader(sbContents.toString());
						BufferedReader br = new BufferedReader(sr);

						String line = null;

						while (true) {

							line = br.readLine();

							if (line == null) {
								break;
							}

							// Expects a line that holds only the boundary parameter, e.g.
							// boundary="abc" gives abc; any other text on that line stays in
							// boundaryLine.
							if (line.contains("boundary=")) {
								boundaryLine = line.replace("boundary=", "")
										.replace("\"", "").trim();
								Ln.d("multipart message boundary : " + boundaryLine);
								continue;
							}

							// The first delimiter only opens counting, since contentCount is still
							// 0. Each later one, including a closing "--abc--", which also
							// contains the boundary, writes the part that has just ended.
							if (boundaryLine != null && line.contains(boundaryLine)) {
								if (contentCount != 0) {

									Ln.d("Contents Size : " + sbContents.length());
									Ln.d("Contents : " + sbContents.toString());

									if (contentIdKey != null) {

										boolean isThumb = false;

										// A Content-ID starting with "thumb" marks a thumbnail;
										// everything else is treated as the video part.
										if (contentIdKey.startsWith("thumb")) {
											isThumb = true;
										} else {
											isThumb = false;
										}

										String contentFilePath = null;
										String ext = null;

										// Maps the part's MIME type to a file extension; mp4 and
										// any unknown type are stored as ".vell".
										if (contentMime.contains("/jpeg")
												|| contentMime.contains("/jpg")) {
											ext = ".jpg";
										} else if (contentMime.contains("/gif")) {
											ext = ".gif";
										} else if (contentMime.contains("/png")) {
											ext = ".png";
										} else if (contentMime.contains("/mp4")) {
											ext = ".vell";
										} else {
											ext = ".vell";
										}

										// Most types name the file after the key's id; preview
										// always writes "preview.vell", replacing the last one,
										// and my-download uses the Content-ID from the response.
										if (workerType == TYPE_FILE_THUMB_DOWNLOAD) {
											contentFilePath = GlobalPreferences.VELL_STORE_THUMB_PATH
													+ id + ext;
										} else if (workerType == TYPE_FILE_VIDEO_DOWNLOAD) {
											contentFilePath = GlobalPreferences.VELL_STORE_PATH
													+ id + ext;
										} else if (workerType == TYPE_FILE_PREVIEW_DOWNLOAD) {
											contentFilePath = GlobalPreferences.VELL_STORE_PREVIEW_PATH
													+ "preview" + ".vell";
										} else if (workerType == TYPE_FILE_MY_DOWNLOAD) {

											if (isThumb) {
												contentFilePath = GlobalPreferences.MY_VELL_THUMB_PATH
														+ contentIdKey + ext;
												// Content-ID comes from the response, so the joined
												// path is checked to stay inside its folder. The
												// IOException reaches the catch below and fails the
												// key.
												if (!isInsideFolder(
														GlobalPreferences.MY_VELL_THUMB_PATH,
														contentFilePath)) {
													throw new IOException(
															"Content-ID outside thumb folder : "
																	+ contentIdKey);
												}
												// Remembered for the database record built after a
												// successful my-download.
												MY_VELL_THUMB_PATH = contentFilePath;
											} else {
												contentFilePath = GlobalPreferences.MY_VELL_DEFAULT_PATH
														+ contentIdKey + ext;
												if (!isInsideFolder(
														GlobalPreferences.MY_VELL_DEFAULT_PATH,
														contentFilePath)) {
													throw new IOException(
															"Content-ID outside video folder : "
																	+ contentIdKey);
												}
												MY_VELL_VIDEO_PATH = contentFilePath;
											}

										} else if (workerType == TYPE_FILE_REQ_DOWNLOAD) {
											contentFilePath = GlobalPreferences.MY_VELL_REQ_FRIENDS_THUMB_PATH
													+ id + ext;
										} else {
											if (isThumb) {
												contentFilePath = GlobalPreferences.MY_VELL_FRIENDS_THUMB_PATH
														+ id + ext;
											} else {
												contentFilePath = GlobalPreferences.MY_VELL_FRIENDS_PATH
														+ id + ext;
											}
										}

										Ln.d("filePath : " + contentFilePath);

										// Takes the parent folder as everything before the last
										// '/' and writes only if that folder is available.
										int srcPathIndex = contentFilePath
												.lastIndexOf("/");
										String pathInner = contentFilePath.substring(
												0, srcPathIndex);
										boolean isAvailablePath = Util
												.isExternalPathAvailable(pathInner);

										if (isAvailablePath) {
											File file = new File(contentFilePath);
											// Any existing file is deleted first, so
											// createNewFile() succeeds and the new content
											// replaces the old.
											if (file.exists()) {
												Ln.d("file exist, delete...");
												file.delete();
											}

											boolean exist = file.createNewFile();

											if (exist) {
												OutputStream fos = new FileOutputStream(
														file);
												// sbContents holds only this part's base64 text,
												// with its lines joined without breaks, so it
												// decodes in one call.
												byte[] decodeByte = Base64Coder
														.decode(sbContents
																.toString());
												fos.write(decodeByte);
												fos.flush();
												fos.close();
											}
										}
									}
								}

								Ln.d("================= contents end =================");
								// Per-part headers are cleared so the next part cannot inherit
								// this part's Content-ID or type.
								contentIdKey = null;
								contentMime = null;
								contentCount++;

								continue;
							}

							// Any line with a colon is treated as a header and never as data;
							// base64 text never contains ':'.
							if (line.contains(":")) {

								Ln.d("# Count " + contentCount + " # : " + line);

								if (line.contains("Content-ID:")) {
									contentIdKey = line.replace("Content-ID:", "")
											.trim();
									Ln.d("Set currentContentId : " + contentIdKey);
									continue;
								} else if (line.contains("Content-Type:")) {
									contentMime = line.replace("Content-Type:", "")
											.trim().toLowerCase();
									Ln.d("Set contentType : " + contentMime);
									continue;
								}

								continue;
							}

							// sbContents can be replaced here because the StringReader already
							// holds its own copy of the whole response; the new builder collects
							// only this part's data.
							if (line.isEmpty()) {
								// Blank lines before the first delimiter are ignored rather than
								// starting a part.
								if (boundaryLine != null && contentCount != 0) {
									Ln.d("================ contents start ================");
									sbContents = new StringBuilder();
								}

								continue;
							}

							sbContents.append(line);
						}

						// Leaves the read loop once the buffered text has been fully parsed.
						break;
					}

					recvLength = recvLength + readLength;

					// Each chunk is turned into text on its own, using the platform default
					// charset.
					String tmpDownBuffer = new String(downBuffer, 0, readLength);
					sbContents.append(tmpDownBuffer);

					// Progress is bytes received as a percentage of the Content-Length, truncated
					// to an integer.
					Integer progress = (int) (((float) recvLength / (float) totalSize) * 100);
					Ln.d("totalSize : " + totalSize + ", bytesReceive : "
							+ recvLength + ", progress : " + progress);

					publishProgress(progress);

					// Cancellation is checked after each chunk; parsing and file writing never
					// start for a cancelled download.
					if (isCancelled()) {
						urlConnection.disconnect();
						Ln.e("progress, check isCancelled() true, return false...");
						return false;
					}
				}
			} else {
				// With no usable destination folder, the key fails before any data is read.
				urlConnection.disconnect();
				return false;
			}

		} catch (Exception e) {
			// Catches network errors, decode failures and the outside-folder IOException alike;
			// the key fails and the connection is released.
			e.printStackTrace();
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			return false;
		}

		/* multipart download successfully done */
		if (workerType == TYPE_FILE_MY_DOWNLOAD) {
			Ln.d("MY_VELL_VIDEO_ID : " + MY_VELL_VIDEO_ID);
			Ln.d("MY_VELL_VIDEO_PATH : " + MY_VELL_VIDEO_PATH);
			Ln.d("MY_VELL_THUMB_PATH : " + MY_VELL_THUMB_PATH);

			// One timestamp is used both as the record date, as a double, and as its add time.
			Long time = (new GregorianCalendar()).getTimeInMillis();

			Vell myVell = new Vell();
			myVell.setTitle(GlobalPreferences.getContext().getString(
					R.string.restore_vell));
			myVell.setPath(MY_VELL_VIDEO_PATH);
			myVell.setThumbPath(MY_VELL_THUMB_PATH);
			myVell.setDate(time.doubleValue());

			// Stored ".vell" files count as video (1); image extensions count as not video (0).
			if (MY_VELL_VIDEO_PATH.endsWith(".vell")) {
				myVell.setIsVideo(1);
			} else {
				myVell.setIsVideo(0);
			}

			myVell.setIsStoreContent(0);
			myVell.setIsMyVell("0");
			myVell.setIsUnknownVell("0");
			myVell.setVideoId(MY_VELL_VIDEO_ID);
			myVell.setAddTime(time);

			DBManager.getInstance().addVell(myVell.getContentValues());

			Vell vell = DBManager.getInstance()
					.getVells("video_id", MY_VELL_VIDEO_ID).get(0);

			Util.setMyVell(vell);
		}

		return true;
	}

	/**
	 * Posts xmlBody and returns the response lines, each ending in "\n", on a 200 status. Any
	 * other status returns an empty string, with the error body only logged; an exception or a
	 * cancel returns null.
	 */
	private String XMLRequest(final String requestUrl, final String xmlBody) {

		Ln.d("XMLRequest, requestUrl : " + requestUrl);

		HttpURLConnection urlConnection = null;
		HttpsURLConnection httpsUrlConnection = null;

		StringBuilder html = new StringBuilder();

		try {
			URL url = new URL(requestUrl);

			// The scheme test is case-sensitive, and only the https branch casts to
			// HttpsURLConnection.
			if (requestUrl.startsWith("https", 0)) {

				httpsUrlConnection = (HttpsURLConnection) url.openConnection();
				httpsUrlConnection.setConnectTimeout(10000);
				// The https read timeout is 30 seconds, while the http branch uses 10.
				httpsUrlConnection.setReadTimeout(30000);
				httpsUrlConnection.setUseCaches(false);
				httpsUrlConnection.setRequestProperty("User-Agent",
						GlobalPreferences.getUserAgent());

				httpsUrlConnection.setDoInput(true);
				// Enabling output makes HttpURLConnection send a POST instead of a GET.
				httpsUrlConnection.setDoOutput(true);

				OutputStreamWriter wr = new OutputStreamWriter(
						httpsUrlConnection.getOutputStream());
				// The body is written with the platform default charset before getResponseCode()
				// sends the request.
				wr.write(xmlBody);
				wr.flush();

				if (httpsUrlConnection == null) {
					return html.toString();
				}

				int result = httpsUrlConnection.getResponseCode();
				Ln.e("HTTPS getResponseCode : " + result);

				// Cancellation is checked once before reading the body, and again after each line.
				if (isCancelled()) {
					Ln.e("ThreadWorker, xmlrequest, body loop, isCancelled true, return false...");
					httpsUrlConnection.disconnect();
					return null;
				}

				if (result == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(
									httpsUrlConnection.getInputStream()));
					String nextLine = null;

					while (true) {
						nextLine = br.readLine();
						if (nextLine == null) {
							break;
						}
						html.append(nextLine + "\n");

						if (isCancelled()) {
							Ln.e("ThreadWorker, xmlrequest, body loop, isCancelled true, return false...");
							httpsUrlConnection.disconnect();
							return null;
						}
					}

					Ln.d("HTTPS Response Body : " + html.toString());

					httpsUrlConnection.disconnect();
				} else {
					// html stays empty on this path, so the caller receives "" and onPostExecute
					// shows the network failure toast.
					Ln.e("HTTPS Connection Error : " + result);

					StringBuilder errorBuilder = new StringBuilder();
					BufferedReader errorBr = new BufferedReader(
							new InputStreamReader(
									httpsUrlConnection.getErrorStream()));

					String errorNextLine = null;

					while (true) {

						errorNextLine = errorBr.readLine();

						if (errorNextLine == null) {
							break;
						}

						errorBuilder.append(errorNextLine + "\n");

						if (isCancelled()) {
							Ln.e("ThreadWorker, xmlrequest, error loop, isCancelled true, return false...");
							httpsUrlConnection.disconnect();
							return null;
						}
					}

					Ln.d("HTTPS Response Body : " + errorBuilder.toString());

					httpsUrlConnection.disconnect();
				}
			} else {

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(10000);// 10초
				// The plain http branch has no cancel check before reading, unlike the https one;
				// it checks only inside the read loops.
				urlConnection.setReadTimeout(10000);
				urlConnection.setUseCaches(false);
				urlConnection.setRequestProperty("User-Agent",
						GlobalPreferences.getUserAgent());

				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				OutputStreamWriter wr = new OutputStreamWriter(
						urlConnection.getOutputStream());
				wr.write(xmlBody);
				wr.flush();

				if (urlConnection == null) {
					return html.toString();
				}

				int result = urlConnection.getResponseCode();
				Ln.e("HTTP getResponseCode : " + result);

				if (result == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(
									urlConnection.getInputStream()));
					String nextLine = null;

					while (true) {
						nextLine = br.readLine();
						if (nextLine == null) {
							break;
						}
						html.append(nextLine + "\n");

						if (isCancelled()) {
							Ln.e("ThreadWorker, xmlrequest, body loop, isCancelled true, return false...");
							urlConnection.disconnect();
							return null;
						}
					}

					Ln.d("HTTP Response Body : " + html.toString());

					urlConnection.disconnect();
				} else {
					// As in the https branch, a non-200 status leaves html empty, and its error
					// body is only logged.
					Ln.e("HTTP Connection Error : " + result);

					StringBuilder errorBuilder = new StringBuilder();
					BufferedReader errorBr = new BufferedReader(
							new InputStreamReader(
									urlConnection.getErrorStream()));

					String errorNextLine = null;

					while (true) {

						errorNextLine = errorBr.readLine();

						if (errorNextLine == null) {
							break;
						}

						errorBuilder.append(errorNextLine + "\n");

						if (isCancelled()) {
							Ln.e("ThreadWorker, xmlrequest, error loop, isCancelled true, return false...");
							urlConnection.disconnect();
							return null;
						}
					}

					Ln.d("HTTP Response Body : " + errorBuilder.toString());

					urlConnection.disconnect();
				}
			}

		} catch (Exception e) {
			// Both connection references are checked, because the exception may come from either
			// branch or before either connection was opened.
			e.printStackTrace();
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (httpsUrlConnection != null) {
				httpsUrlConnection.disconnect();
			}
			return null;
		}

		return html.toString();
	}

}
