/*
 * Runs downloads in two stages. A worker posts a download-begin XML request for a video id. When
 * the reply has status OK plus a session id, URL and key set, a second worker fetches the files.
 * Vell, thumbnail, video and request downloads each keep a map of pending ids to Handlers, a
 * progress flag and a static current id, so each category runs one transfer at a time and starts
 * the next id when one completes. Preview and my-video downloads hold a single Handler and no
 * queue. Callers learn of each stage through Handler messages whose what field is a MESSAGE_ code.
 */
package com.cysanix.vell.util;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.network.ThreadWorker;
import com.cysanix.vell.network.XMLFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * One shared instance holds all queue state, so every caller sees the same pending maps, progress
 * flags and workers.
 */
public class DownloadManager {
	
	/**
	 * Values placed in Message.what for the caller's Handler, in the order a successful download
	 * sends them: request, create, start, progress, complete; FAIL can arrive at any stage.
	 */
	public static final int MESSAGE_SESSION_REQUEST = 1;   
	public static final int MESSAGE_SESSION_CREATE = 2;
	public static final int MESSAGE_DOWNLOAD_START = 3;
	public static final int MESSAGE_DOWNLOAD_PROGRESS = 4;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 5;
	public static final int MESSAGE_SESSION_CLOSE = 6;
	public static final int MESSAGE_DOWNLOAD_FAIL = 8;
	
	/**
	 * Category codes, set as the worker tag; both workers' callbacks and sendMessage branch on
	 * them to find which queue or handler a result belongs to.
	 */
	private static final int DOWNLOAD_VELL = 10;
	private static final int DOWNLOAD_THUMB = 16;
	private static final int DOWNLOAD_VIDEO = 17;
	private static final int DOWNLOAD_PREVIEW = 18;
	private static final int DOWNLOAD_MY_VELL = 20;
	private static final int DOWNLOAD_REQ = 25;
	
	/**
	 * Created lazily on the first getInstance call and then reused.
	 */
	private static DownloadManager mInstance = null;
	
	/**
	 * Id being transferred in each queued category; sendMessage looks it up in the matching map to
	 * find the Handler to notify, and it is null whenever that category is idle or stopped.
	 */
	public static String currentDownloadVideoId = null;
	public static String currentDownloadThumbVideoId = null;
	public static String currentDownloadVideoVideoId = null;
	public static String currentDownloadReqVideoId = null;
	
	/**
	 * Pending requests per category, video id to the Handler waiting on it; an entry stays in the
	 * map while its transfer runs and is removed only after COMPLETE is sent, or when a failure
	 * clears the whole map.
	 */
	HashMap<String, Handler> downloadQueue = new HashMap<String, Handler>();
	HashMap<String, Handler> downloadThumbQueue = new HashMap<String, Handler>();
	HashMap<String, Handler> downloadVideoQueue = new HashMap<String, Handler>();
	HashMap<String, Handler> downloadReqQueue = new HashMap<String, Handler>();
	
	/**
	 * Single listeners for the unqueued preview and my-video downloads; a new request replaces the
	 * previous Handler.
	 */
	Handler previewDownloadHandler = null;
	Handler myDownloadHandler = null;
	
	/**
	 * Workers kept in fields so the matching stop method can cancel them while they run.
	 */
	XMLSendWorker previewXmlSendWorker = null;		
	FileSendWorker previewFileSendWorker = null;	
	
	XMLSendWorker myXmlSendWorker = null;		
	FileSendWorker myFileSendWorker = null;	
	
	XMLSendWorker vellXmlSendWorker = null;		
	FileSendWorker vellFileSendWorker = null;
	
	XMLSendWorker reqXmlSendWorker = null;		
	FileSendWorker reqFileSendWorker = null;
	
	/**
	 * True from the moment a category starts a transfer until it completes or stops; while true,
	 * further requests only wait in the map.
	 */
	boolean isDownloadProgress = false;
	boolean isThumbDownloadProgress = false;
	boolean isVideoDownloadProgress = false;
	boolean isReqDownloadProgress = false;
	
	public DownloadManager() {
	}	
	
	public static DownloadManager getInstance() {
		if(mInstance == null) {
			mInstance = new DownloadManager();
		}
		return mInstance;
	}
	
	/**
	 * Lets callers see whether an id is already pending or in progress in the vell queue, so they
	 * can avoid adding it twice.
	 */
	public boolean queueCheck(String videoId) {
		return downloadQueue.containsKey(videoId);
	}
	
	public boolean queueThumbCheck(String videoId) {
		return downloadThumbQueue.containsKey(videoId);
	}
	
	public boolean queueVideoCheck(String videoId) {
		return downloadVideoQueue.containsKey(videoId);
	}
	
	public boolean queueReqCheck(String videoId) {
		return downloadReqQueue.containsKey(videoId);
	}
	
	/**
	 * Cancels whichever preview stage is running, then sends FAIL to the preview Handler and
	 * forgets it.
	 */
	public void stopDownloadPreviewVideo() {
		// Only a RUNNING worker is cancelled; a finished or never-started worker is left alone,
		// and a null field means no preview was ever requested.
		if(previewXmlSendWorker != null && previewXmlSendWorker.getStatus() == AsyncTask.Status.RUNNING) {
			boolean result = previewXmlSendWorker.cancel(true);
			Ln.e("DownloadManager, stopDownloadPreviewVideo, previewXmlSendWorker, result : " + result);
		}
		
		if(previewFileSendWorker != null && previewFileSendWorker.getStatus() == AsyncTask.Status.RUNNING) {
			boolean result = previewFileSendWorker.cancel(true);
			Ln.e("DownloadManager, stopDownloadPreviewVideo, previewFileSendWorker, result : " + result);
		}
		
		stopDownloadVell(DOWNLOAD_PREVIEW);
	}
	
	/**
	 * Same as the preview stop, for the my-video download and its single Handler.
	 */
	public void stopDownloadMyVideo() {
		if(myXmlSendWorker != null && myXmlSendWorker.getStatus() == AsyncTask.Status.RUNNING) {
			boolean result = myXmlSendWorker.cancel(true);
			Ln.e("DownloadManager, stopDownloadMyVideo, myXmlSendWorker, result : " + result);
		}
		
		if(myFileSendWorker != null && myFileSendWorker.getStatus() == AsyncTask.Status.RUNNING) {
			boolean result = myFileSendWorker.cancel(true);
			Ln.e("DownloadManager, stopDownloadMyVideo, myFileSendWorker, result : " + result);
		}
		
		stopDownloadVell(DOWNLOAD_MY_VELL);
	}
	
	/**
	 * Cancels the running vell workers, then fails every Handler waiting in the vell queue and
	 * empties it, so nothing from the queue resumes.
	 */
	public void stopDownloadVell() {
		if(vellXmlSendWorker != null && vellXmlSendWorker.getStatus() == AsyncTask.Status.RUNNING) {
			boolean result = vellXmlSendWorker.cancel(true);
			Ln.e("DownloadManager, stopDownloadVell, videoXmlSendWorker, result : " + result);
		}
		
		if(vellFileSendWorker != null && vellFileSendWorker.getStatus() == AsyncTask.Status.RUNNING) {
			boolean result = vellFileSendWorker.cancel(true);
			Ln.e("DownloadManager, stopDownloadVell, videoFileSendWorker, result : " + result);
		}
		
		stopDownloadVell(DOWNLOAD_VELL);
	}
	
	/**
	 * Cancels the running request workers, then fails and clears every pending request-queue
	 * entry.
	 */
	public void stopDownloadReq() {
		if(reqXmlSendWorker != null && reqXmlSendWorker.getStatus() == AsyncTask.Status.RUNNING) {
			boolean result = reqXmlSendWorker.cancel(true);
			Ln.e("DownloadManager, stopDownloadVell, reqXmlSendWorker, result : " + result);
		}
		
		if(reqFileSendWorker != null && reqFileSendWorker.getStatus() == AsyncTask.Status.RUNNING) {
			boolean result = reqFileSendWorker.cancel(true);
			Ln.e("DownloadManager, stopDownloadVell, reqFileSendWorker, result : " + result);
		}
		
		stopDownloadVell(DOWNLOAD_REQ);
	}
	
	/**
	 * Not queued: a second call replaces the Handler and the worker field, so only the latest
	 * caller receives messages.
	 */
	public void downloadMyVideo(String videoId,  Handler handler) {
		try {
			Ln.d("downloadMyVideo, videoId : " + videoId);
			
			// The Handler must be stored before sendMessage below, which reads this field to
			// deliver SESSION_REQUEST.
			myDownloadHandler = handler;
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_BEGIN, videoId);
			
			myXmlSendWorker = new XMLSendWorker();
			myXmlSendWorker.setTag(DOWNLOAD_MY_VELL);
			myXmlSendWorker.execute(xmlBody);
			
			// Sent right after the worker is started; the server reply arrives later through
			// XMLSendWorker.onPostExecute.
			sendMessage(MESSAGE_SESSION_REQUEST, DOWNLOAD_MY_VELL);
			
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
		}
		
	}
	
	/**
	 * Preview counterpart of downloadMyVideo, with the same single-Handler replacement rule.
	 */
	public void downloadPreviewVideo(String videoId,  Handler handler) {
		try {
			Ln.d("downloadPreviewVideo, videoId : " + videoId);
			
			previewDownloadHandler = handler;
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_BEGIN, videoId);
			
			previewXmlSendWorker = new XMLSendWorker();
			previewXmlSendWorker.setTag(DOWNLOAD_PREVIEW);
			previewXmlSendWorker.execute(xmlBody);
			
			sendMessage(MESSAGE_SESSION_REQUEST, DOWNLOAD_PREVIEW);
			
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
		}
		
	}
	
	/**
	 * Queues a video file download unless it is already stored or pending; in either of those
	 * cases it returns without messaging the handler.
	 */
	public void downloadVideo(String videoId, Handler handler) {
		try {
			Ln.d("downloadVideo, videoId : " + videoId);
			// For id "v1" the checked path is VELL_STORE_PATH followed by "v1.vell".
			String filePath = GlobalPreferences.VELL_STORE_PATH + videoId + ".vell";
			
			if(Util.isFileExist(filePath) || downloadVideoQueue.containsKey(videoId)) {
				Ln.d("file exist or already add, return...");
				return;
			}
			
			// If a video transfer is already running, startDownloadVideo returns at once and this
			// id waits until the running one completes.
			downloadVideoQueue.put(videoId, handler);
			startDownloadVideo();
			
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
		}
	}
	
	/**
	 * Null or empty ids are dropped before any path is built, so no request reaches the server for
	 * them.
	 */
	public void downloadThumb(String videoId, Handler handler) {
		try {
			Ln.d("downloadThumb, videoId : " + videoId);
			if(videoId == null || videoId.isEmpty()) {
				Ln.d("videoId is null!");
				return;
			}
			
			// For id "v1" the checked file is VELL_STORE_THUMB_PATH followed by "v1.png".
			String filePath = GlobalPreferences.VELL_STORE_THUMB_PATH + videoId + ".png";
			
			if(Util.isFileExist(filePath) || downloadThumbQueue.containsKey(videoId)) {
				Ln.d("file exist or already add, return...");
				return;
			}
			
			downloadThumbQueue.put(videoId, handler);
			startDownloadThumb();
			
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
		}
		
	}
	
	/**
	 * Neither the stored file nor the queue is checked here; putting an id that is already pending
	 * replaces its Handler, so only the last caller for that id is notified.
	 */
	public void downloadVell(String videoId, Handler handler) {
		try {
			Ln.d("downloadVell, videoId : " + videoId);
			
			downloadQueue.put(videoId, handler);
			startDownloadVell();
			
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
		}
	}
	
	/**
	 * Same as downloadVell for the request queue: no existence check, and a repeated id keeps only
	 * the newest Handler.
	 */
	public void downloadReq(String videoId, Handler handler) {
		try {
			Ln.d("downloadReq, videoId : " + videoId);
			
			downloadReqQueue.put(videoId, handler);
			startDownloadReq();
			
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
		}
	}
	
	/**
	 * FAIL is not delivered to a single Handler. It goes through stopDownloadVell, which notifies
	 * every waiter in the category and resets its state. Other codes go to the current Handler
	 * with arg1 0.
	 */
	private void sendMessage(int message, int category) {
		if(message == MESSAGE_DOWNLOAD_FAIL) {
			stopDownloadVell(category);
		} else {
			sendMessage(message, 0, category);
		}
	}
	
	/**
	 * Picks the Handler for the category's current id, or the single field for preview and
	 * my-video. If the category code is unknown, or no Handler is registered, the message is
	 * dropped silently.
	 */
	private void sendMessage(int message, int arg1, int category) {
		Handler handler = null;
		
		if(category == DOWNLOAD_VELL) {
			handler = downloadQueue.get(currentDownloadVideoId);
		} else if (category == DOWNLOAD_THUMB) {
			handler = downloadThumbQueue.get(currentDownloadThumbVideoId);
		} else if (category == DOWNLOAD_VIDEO) {
			handler = downloadVideoQueue.get(currentDownloadVideoVideoId);
		} else if (category == DOWNLOAD_PREVIEW) {
			handler = previewDownloadHandler;
		} else if (category == DOWNLOAD_MY_VELL) {
			handler = myDownloadHandler;
		} else if (category == DOWNLOAD_REQ) {
			handler = downloadReqQueue.get(currentDownloadReqVideoId);
		}
		
		if(handler != null) {
			// Example: a progress call with arg1 37 for DOWNLOAD_VIDEO gives the waiting Handler a
			// message with what 4 and arg1 37.
			Message msg = new Message();
			msg.what = message;
			msg.arg1 = arg1;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Returns one pending request id, or null when the map is empty; callers treat null as nothing
	 * left to do.
	 */
	private String getReqVideoIdFromQueue() {
		String reqVideoId = null;
		
		if(downloadReqQueue.isEmpty()) {
			Ln.e("getReqVideoIdFromQueue, downloadReqQueue is null, return");
		} else {
			Set<String> keySet = downloadReqQueue.keySet();
			String keySetArray[] = new String[keySet.size()];
			keySet.toArray(keySetArray);
			// Element 0 follows HashMap iteration order, so the id chosen is not necessarily the
			// one queued first.
			reqVideoId = keySetArray[0];
			Ln.d("getReqVideoIdFromQueue, ReqVideoId : " + reqVideoId);
		}
		
		return reqVideoId;
	}
	
	/**
	 * Same selection as the request queue, applied to the video queue, and with the same HashMap
	 * ordering.
	 */
	private String getVideoVideoIdFromQueue() {
		String videoVideoId = null;
		
		if(downloadVideoQueue.isEmpty()) {
			Ln.e("getVideoVideoIdFromQueue, downloadVideoQueue is null, return");
		} else {
			Set<String> keySet = downloadVideoQueue.keySet();
			String keySetArray[] = new String[keySet.size()];
			keySet.toArray(keySetArray);
			videoVideoId = keySetArray[0];
			Ln.d("getVideoVideoIdFromQueue, videoVideoId : " + videoVideoId);
		}
		
		return videoVideoId;
	}
	
	/**
	 * Same selection for the thumbnail queue; null when nothing is pending.
	 */
	private String getThumbVideoIdFromQueue() {
		String thumbVideoId = null;
		
		if(downloadThumbQueue.isEmpty()) {
			Ln.e("getThumbVideoIdFromQueue, downloadThumbQueue is null, return");
		} else {
			Set<String> keySet = downloadThumbQueue.keySet();
			String keySetArray[] = new String[keySet.size()];
			keySet.toArray(keySetArray);
			thumbVideoId = keySetArray[0];
			Ln.d("getThumbVideoIdFromQueue, thumbVideoId : " + thumbVideoId);
		}
		
		return thumbVideoId;
	}
	
	/**
	 * Same selection for the vell queue; null when nothing is pending.
	 */
	private String getVideoIdFromQueue() {
		String videoId = null;
		
		if(downloadQueue.isEmpty()) {
			Ln.e("getVideoIdFromQueue, downloadQueue is null, return");
		} else {
			Set<String> keySet = downloadQueue.keySet();
			String keySetArray[] = new String[keySet.size()];
			keySet.toArray(keySetArray);
			videoId = keySetArray[0];
			Ln.d("getVideoIdFromQueue, videoId : " + videoId);
		}
		
		return videoId;
	}
	
	/**
	 * Starts the next request transfer only when none is running. The flag is set before the
	 * worker starts, so calls made meanwhile just queue their ids.
	 */
	private void startDownloadReq() {
		Ln.d("startDownloadReq, isDownloadProgress : " + isReqDownloadProgress);
		if(isReqDownloadProgress) {
			return;
		}
		
		// The current id has to be set before sendMessage, because sendMessage finds the Handler
		// through it.
		currentDownloadReqVideoId = getReqVideoIdFromQueue();
		// With an empty queue the flag stays false, so the next downloadReq call starts a new
		// transfer.
		if(currentDownloadReqVideoId == null || currentDownloadReqVideoId.isEmpty()) {
			Ln.d("queue is emply, finish download...");
		} else {
			isReqDownloadProgress = true;
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_BEGIN, currentDownloadReqVideoId);
			// Kept in reqXmlSendWorker so stopDownloadReq can cancel it.
			XMLSendWorker worker = reqXmlSendWorker = new XMLSendWorker();
			worker.setTag(DOWNLOAD_REQ);
			worker.execute(xmlBody);
			
			sendMessage(MESSAGE_SESSION_REQUEST, DOWNLOAD_REQ);
		}
	}
	
	/**
	 * Same start rule as startDownloadReq, guarded by isVideoDownloadProgress.
	 */
	private void startDownloadVideo() {
		Ln.d("startDownloadVideo, isDownloadProgress : " + isDownloadProgress);
		if(isVideoDownloadProgress) {
			return;
		}
		
		currentDownloadVideoVideoId = getVideoVideoIdFromQueue();
		if(currentDownloadVideoVideoId == null || currentDownloadVideoVideoId.isEmpty()) {
			Ln.d("queue is emply, finish download...");
		} else {
			isVideoDownloadProgress = true;
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_BEGIN, currentDownloadVideoVideoId);
			// This worker is held only in a local variable, unlike the vell and request workers.
			XMLSendWorker worker = new XMLSendWorker();
			worker.setTag(DOWNLOAD_VIDEO);
			worker.execute(xmlBody);
			
			sendMessage(MESSAGE_SESSION_REQUEST, DOWNLOAD_VIDEO);
		}
	}
	
	/**
	 * Same start rule for the vell queue. Completion in FileSendWorker calls this again, so the
	 * queue drains one id at a time.
	 */
	private void startDownloadVell() {
		Ln.d("startDownloadVell, isDownloadProgress : " + isDownloadProgress);
		if(isDownloadProgress) {
			return;
		}
		
		currentDownloadVideoId = getVideoIdFromQueue();
		if(currentDownloadVideoId == null || currentDownloadVideoId.isEmpty()) {
			Ln.d("queue is emply, finish download...");
		} else {
			isDownloadProgress = true;
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_BEGIN, currentDownloadVideoId);
			XMLSendWorker worker = vellXmlSendWorker = new XMLSendWorker();
			worker.setTag(DOWNLOAD_VELL);
			worker.execute(xmlBody);
			
			sendMessage(MESSAGE_SESSION_REQUEST, DOWNLOAD_VELL);
		}
	}
	
	/**
	 * Same start rule for thumbnails; its worker is also held only locally.
	 */
	private void startDownloadThumb() {
		Ln.d("startDownloadThumb, isThumbDownloadProgress : " + isThumbDownloadProgress);
		if(isThumbDownloadProgress) {
			return;
		}
		
		currentDownloadThumbVideoId = getThumbVideoIdFromQueue();
		if(currentDownloadThumbVideoId == null || currentDownloadThumbVideoId.isEmpty()) {
			Ln.d("thumb queue is emply, finish download...");
		} else {
			isThumbDownloadProgress = true;
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_BEGIN, currentDownloadThumbVideoId);
			XMLSendWorker worker = new XMLSendWorker();
			worker.setTag(DOWNLOAD_THUMB);
			worker.execute(xmlBody);
			
			sendMessage(MESSAGE_SESSION_REQUEST, DOWNLOAD_THUMB);
		}
	}
	
	/**
	 * Failure and reset path for any category despite the name. Queued categories clear their
	 * current id and flag, send FAIL to every Handler still in the map, then empty the map.
	 * Preview and my-video notify their one Handler and null it.
	 */
	private void stopDownloadVell(int category) {
		Collection<Handler> ch = null;
		if(category == DOWNLOAD_VELL) {
			currentDownloadVideoId = null;
			isDownloadProgress = false;
			ch = downloadQueue.values();
		} else if (category == DOWNLOAD_THUMB) {
			currentDownloadThumbVideoId = null;
			isThumbDownloadProgress = false;
			ch = downloadThumbQueue.values();
		} else if (category == DOWNLOAD_VIDEO) {
			currentDownloadVideoVideoId = null;
			isVideoDownloadProgress = false;
			ch = downloadVideoQueue.values();
		} else if (category == DOWNLOAD_REQ) {
			currentDownloadReqVideoId = null;
			isReqDownloadProgress = false;
			ch = downloadReqQueue.values();
		}
		
		// Preview and my-video leave ch null, so they skip this loop and are handled by the second
		// chain below.
		if(ch != null) {
			Iterator<Handler> it = ch.iterator();
			
			while(it.hasNext()) {
				Handler handler = it.next();
				if(handler != null) {
					Message msg = Message.obtain();
					msg.what = MESSAGE_DOWNLOAD_FAIL;
					handler.sendMessage(msg);
				}
			}
		}
		
		// The map is cleared only after the loop above, because clearing first would leave no
		// Handlers to tell.
		if(category == DOWNLOAD_VELL) {
			downloadQueue.clear();
		} else if (category == DOWNLOAD_THUMB) {
			downloadThumbQueue.clear();
		} else if (category == DOWNLOAD_VIDEO) {
			downloadVideoQueue.clear();
		} else if (category == DOWNLOAD_PREVIEW) {
			if(previewDownloadHandler != null) {
				Message msg = Message.obtain();
				msg.what = MESSAGE_DOWNLOAD_FAIL;
				previewDownloadHandler.sendMessage(msg);
				previewDownloadHandler = null;
			}
		} else if (category == DOWNLOAD_MY_VELL) {
			if(myDownloadHandler != null) {
				Message msg = Message.obtain();
				msg.what = MESSAGE_DOWNLOAD_FAIL;
				myDownloadHandler.sendMessage(msg);
				myDownloadHandler = null;
			}
		} else if (category == DOWNLOAD_REQ) {
			downloadReqQueue.clear();
		}
		
	}
	
	/**
	 * Second stage for my-video. It checks the session reply, then starts a file worker that
	 * receives the key array as its execute parameters.
	 */
	private void downloadMyVell(String session, String downloadUrl, String[] keySet) {
		try {
			Ln.d("downloadMyVell, session : " + session + ", downloadUrl : " + downloadUrl);
			Ln.d("keySet length : " + keySet.length);
			
			// A missing or empty session, URL or key set means the server reply cannot drive a
			// transfer, so the download is failed instead.
			if(session == null || downloadUrl == null || keySet == null 
						|| session.isEmpty() || downloadUrl.isEmpty() || keySet.length == 0) {
				sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_MY_VELL);
				return;
			}
			
			myFileSendWorker = new FileSendWorker();
			myFileSendWorker.setWorkerType(FileSendWorker.TYPE_MY_DOWNLOAD);
			myFileSendWorker.setTag(DOWNLOAD_MY_VELL);
			myFileSendWorker.setRequestUrl(downloadUrl);
			myFileSendWorker.setSession(session);
			
			myFileSendWorker.execute(keySet);
			// START is sent after execute, so the Handler hears of the transfer while the worker
			// is already running.
			sendMessage(MESSAGE_DOWNLOAD_START, DOWNLOAD_MY_VELL);
		} catch (Exception e) {
			// Any exception fails the download as well as being reported, so the Handler is not
			// left waiting.
			Util.getInstance().sendErrorReport(e);
			sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_MY_VELL);
		}
	}
	
	/**
	 * Preview counterpart of downloadMyVell; it stores its worker so stopDownloadPreviewVideo can
	 * cancel it.
	 */
	private void downloadStorePreview(String session, String downloadUrl, String[] keySet) {
		try {
			Ln.d("downloadStorePreview, session : " + session + ", downloadUrl : " + downloadUrl);
			Ln.d("keySet length : " + keySet.length);
			
			if(session == null || downloadUrl == null || keySet == null 
						|| session.isEmpty() || downloadUrl.isEmpty() || keySet.length == 0) {
				sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_PREVIEW);
				return;
			}
			
			previewFileSendWorker = new FileSendWorker();
			previewFileSendWorker.setWorkerType(FileSendWorker.TYPE_PREVIEW_DOWNLOAD);
			previewFileSendWorker.setTag(DOWNLOAD_PREVIEW);
			previewFileSendWorker.setRequestUrl(downloadUrl);
			previewFileSendWorker.setSession(session);
			
			previewFileSendWorker.execute(keySet);
			sendMessage(MESSAGE_DOWNLOAD_START, DOWNLOAD_PREVIEW);
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
			sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_PREVIEW);
		}
	}
	
	/**
	 * Second stage for the video queue. A failed check or exception here fails every waiting video
	 * request through stopDownloadVell.
	 */
	private void downloadStoreVideo(String session, String downloadUrl, String[] keySet) {
		try {
			Ln.d("downloadStoreVideo, session : " + session + ", downloadUrl : " + downloadUrl);
			Ln.d("keySet length : " + keySet.length);
			
			if(session == null || downloadUrl == null || keySet == null 
						|| session.isEmpty() || downloadUrl.isEmpty() || keySet.length == 0) {
				sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_VIDEO);
				return;
			}
			
			FileSendWorker worker = new FileSendWorker();
			worker.setWorkerType(FileSendWorker.TYPE_VIDEO_DOWNLOAD);
			worker.setTag(DOWNLOAD_VIDEO);
			worker.setRequestUrl(downloadUrl);
			worker.setSession(session);
			
			worker.execute(keySet);
			sendMessage(MESSAGE_DOWNLOAD_START, DOWNLOAD_VIDEO);
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
			sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_VIDEO);
		}
	}
	
	/**
	 * Second stage for the thumbnail queue, using the thumbnail-store worker type.
	 */
	private void downloadStoreThumbnail(String session, String downloadUrl, String[] keySet) {
		try {
			Ln.d("downloadStoreThumbnail, session : " + session + ", downloadUrl : " + downloadUrl);
			Ln.d("keySet length : " + keySet.length);
			
			if(session == null || downloadUrl == null || keySet == null 
						|| session.isEmpty() || downloadUrl.isEmpty() || keySet.length == 0) {
				sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_THUMB);
				return;
			}
			
			FileSendWorker worker = new FileSendWorker();
			worker.setWorkerType(FileSendWorker.TYPE_THUMBNAIL_STORE_DOWNLOAD);
			worker.setTag(DOWNLOAD_THUMB);
			worker.setRequestUrl(downloadUrl);
			worker.setSession(session);
			
			worker.execute(keySet);
			sendMessage(MESSAGE_DOWNLOAD_START, DOWNLOAD_THUMB);
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
			sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_THUMB);
		}
	}
	
	/**
	 * Second stage for the request queue. The worker is kept in reqFileSendWorker for
	 * cancellation.
	 */
	private void downloadReqThumbnail(String session, String downloadUrl, String[] keySet) {
		try {
			Ln.d("downloadReqThumbnail, session : " + session + ", downloadUrl : " + downloadUrl);
			Ln.d("keySet length : " + keySet.length);
			
			if(session == null || downloadUrl == null || keySet == null 
						|| session.isEmpty() || downloadUrl.isEmpty() || keySet.length == 0) {
				sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_REQ);
				return;
			}
			
			FileSendWorker worker = reqFileSendWorker = new FileSendWorker();
			worker.setWorkerType(FileSendWorker.TYPE_THUMBNAIL_REQ_DOWNLOAD);
			worker.setTag(DOWNLOAD_REQ);
			worker.setRequestUrl(downloadUrl);
			worker.setSession(session);
			
			worker.execute(keySet);
			sendMessage(MESSAGE_DOWNLOAD_START, DOWNLOAD_REQ);
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
			sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_REQ);
		}
	}
	
	/**
	 * Second stage for the vell queue. One worker fetches video and thumbnail together, and it is
	 * stored in vellFileSendWorker for cancellation.
	 */
	private void downloadFriendsVideoAndThumbnail(String session, String downloadUrl, String[] keySet) {
		try {
			Ln.d("downloadFriendsVideoAndThumbnail, session : " + session + ", downloadUrl : " + downloadUrl);
			Ln.d("keySet length : " + keySet.length);
			
			if(session == null || downloadUrl == null || keySet == null 
						|| session.isEmpty() || downloadUrl.isEmpty() || keySet.length == 0) {
				sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_VELL);
				return;
			}
			
			FileSendWorker worker = vellFileSendWorker = new FileSendWorker();
			worker.setWorkerType(FileSendWorker.TYPE_VIDEO_AND_THUMBNAIL_DOWNLOAD);
			worker.setTag(DOWNLOAD_VELL);
			worker.setRequestUrl(downloadUrl);
			worker.setSession(session);
			
			worker.execute(keySet);
			sendMessage(MESSAGE_DOWNLOAD_START, DOWNLOAD_VELL);
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
			sendMessage(MESSAGE_DOWNLOAD_FAIL, DOWNLOAD_VELL);
		}
	}
	
	/**
	 * Sends a download-verify request for a video id; FileSendWorker calls it only after a
	 * successful video-queue transfer.
	 */
	private void downloadVerify(String videoId) {
		try {
			Ln.d("DownloadVerify, videoId : " + videoId);
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_VERIFY, videoId);
			XMLSendWorker worker = new XMLSendWorker();
			worker.setTag(worker.TAG_DOWNLOAD_VERIFY);
			worker.execute(xmlBody);
			
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
		}
	}
	
	/**
	 * Asks the server to close the given download session. FileSendWorker calls it after each file
	 * transfer that returns a non-null result, whether or not that transfer succeeded.
	 */
	private void downloadSessionClose(String session) {
		try {
			Ln.d("DownloadSessionClose, session : " + session);
			String xmlBody = XMLFactory.writeXML(XMLFactory.FORM_DOWNLOAD_SESSION_CLOSE, session);
			XMLSendWorker worker = new XMLSendWorker();
			worker.setTag(worker.TAG_DOWNLOAD_SESSION_CLOSE);
			worker.execute(xmlBody);
			
		} catch (Exception e) {
			Util.getInstance().sendErrorReport(e);
		}
	}
	
	/**
	 * Handles the server reply to each XML request and moves the matching category on to its next
	 * step.
	 */
	private class XMLSendWorker  extends ThreadWorker {
		
		@Override
		protected void onPostExecute(String result) {
			
			try {
				super.onPostExecute(result);
				
				// For each download category, status OK sends SESSION_CREATE and then starts the
				// file stage from the parsed session id, URL and keys. Any other status sends FAIL
				// for the category.
				if(tag == DOWNLOAD_VELL) {
					String status = XMLFactory.parseXML(result, "status");
					Ln.d("XMLSendWorker, onPostExecute, TAG_DOWNLOAD, status : " + status);
					if(status.equalsIgnoreCase("OK")) {
						sendMessage(MESSAGE_SESSION_CREATE, tag);
						
						String session = XMLFactory.parseXML(result, "session", "id");
						String downloadUrl = XMLFactory.parseXML(result, "session", "url");
						String[] keySet = XMLFactory.parseVideoXMLKeySet(result);
						
						downloadFriendsVideoAndThumbnail(session, downloadUrl, keySet);
					} else {
						Ln.e("Download Session Create Fail...");
						sendMessage(MESSAGE_DOWNLOAD_FAIL, tag);
					}
				} 
				else if(tag == DOWNLOAD_THUMB || tag == DOWNLOAD_REQ) {
					String status = XMLFactory.parseXML(result, "status");
					Ln.d("XMLSendWorker, onPostExecute, " + tag + ", status : " + status);
					if(status.equalsIgnoreCase("OK")) {
						sendMessage(MESSAGE_SESSION_CREATE, tag);
						
						String session = XMLFactory.parseXML(result, "session", "id");
						String downloadUrl = XMLFactory.parseXML(result, "session", "url");
						String[] keySet = XMLFactory.parseVideoXMLKeySet(result);
						
						if(tag == DOWNLOAD_THUMB) {
							downloadStoreThumbnail(session, downloadUrl, keySet);
						} else if(tag == DOWNLOAD_REQ) {
							downloadReqThumbnail(session, downloadUrl, keySet);
						} 
					} else {
						Ln.e("Download Session Create Fail...");
						sendMessage(MESSAGE_DOWNLOAD_FAIL, tag);
					}
				} 
				else if(tag == DOWNLOAD_VIDEO) {
					String status = XMLFactory.parseXML(result, "status");
					Ln.d("XMLSendWorker, onPostExecute, TAG_VIDEO_DOWNLOAD, status : " + status);
					if(status.equalsIgnoreCase("OK")) {
						sendMessage(MESSAGE_SESSION_CREATE, tag);
						
						String session = XMLFactory.parseXML(result, "session", "id");
						String downloadUrl = XMLFactory.parseXML(result, "session", "url");
						String[] keySet = XMLFactory.parseVideoXMLKeySet(result);
						
						downloadStoreVideo(session, downloadUrl, keySet);
					} else {
						Ln.e("Download Session Create Fail...");
						sendMessage(MESSAGE_DOWNLOAD_FAIL, tag);
					}
				} 
				else if(tag == DOWNLOAD_PREVIEW) {
					String status = XMLFactory.parseXML(result, "status");
					Ln.d("XMLSendWorker, onPostExecute, TAG_PREVIEW_DOWNLOAD, status : " + status);
					if(status.equalsIgnoreCase("OK")) {
						sendMessage(MESSAGE_SESSION_CREATE, tag);
						
						String session = XMLFactory.parseXML(result, "session", "id");
						String downloadUrl = XMLFactory.parseXML(result, "session", "url");
						String[] keySet = XMLFactory.parseVideoXMLKeySet(result);
						
						downloadStorePreview(session, downloadUrl, keySet);
					} else {
						Ln.e("Download Session Create Fail...");
						sendMessage(MESSAGE_DOWNLOAD_FAIL, tag);
					}
				} 
				else if(tag == DOWNLOAD_MY_VELL) {
					String status = XMLFactory.parseXML(result, "status");
					Ln.d("XMLSendWorker, onPostExecute, TAG_MY_DOWNLOAD, status : " + status);
					if(status.equalsIgnoreCase("OK")) {
						sendMessage(MESSAGE_SESSION_CREATE, tag);
						
						String session = XMLFactory.parseXML(result, "session", "id");
						String downloadUrl = XMLFactory.parseXML(result, "session", "url");
						String[] keySet = XMLFactory.parseVideoXMLKeySet(result);
						
						downloadMyVell(session, downloadUrl, keySet);
					} else {
						Ln.e("Download Session Create Fail...");
						sendMessage(MESSAGE_DOWNLOAD_FAIL, tag);
					}
				} else if(tag == TAG_DOWNLOAD_SESSION_CLOSE || tag == TAG_DOWNLOAD_VERIFY) {
					// session close (11) or download verify (19) response
					sendMessage(MESSAGE_SESSION_CLOSE, tag);
				}
			} catch (Exception e) {
				// A parse error or exception fails the category like a non-OK status does.
				Util.getInstance().sendErrorReport(e);
				sendMessage(MESSAGE_DOWNLOAD_FAIL, tag);
			}
		}
		
	}
	
	/**
	 * Runs the file transfer and decides, from its string result, whether the download completed.
	 * Success in a queued category advances to the next pending id.
	 */
	private class FileSendWorker  extends ThreadWorker {

		/**
		 * Passed to setWorkerType; each file-stage method uses exactly one of these values.
		 */
		public static final int TYPE_VIDEO_AND_THUMBNAIL_DOWNLOAD = 3;
		public static final int TYPE_THUMBNAIL_STORE_DOWNLOAD = 5;
		public static final int TYPE_VIDEO_DOWNLOAD = 6;
		public static final int TYPE_PREVIEW_DOWNLOAD = 7;
		public static final int TYPE_MY_DOWNLOAD = 8;
		public static final int TYPE_THUMBNAIL_REQ_DOWNLOAD = 9;
		
		@Override
		protected void onPostExecute(String result) {
			
			try {
				super.onPostExecute(result);
				Ln.d("FileSendWorker, onPostExecute, result : " + result);
				
				// The session is closed whenever a result came back. A video-queue transfer that
				// returned "true" is also verified first, using the current video id.
				if(result != null) {
					if(tag == DOWNLOAD_VIDEO && result.equalsIgnoreCase("true")) {
						downloadVerify(currentDownloadVideoVideoId);
						downloadSessionClose(session);
					} else {
						downloadSessionClose(session);
					}
				}
				
				// For video, preview and my-video, any result other than "true" (null included) is
				// a failure; the constant-first comparison keeps null from throwing here.
				if((tag == DOWNLOAD_VIDEO || tag == DOWNLOAD_PREVIEW || tag == DOWNLOAD_MY_VELL) && !"true".equalsIgnoreCase(result)) {
					sendMessage(MESSAGE_DOWNLOAD_FAIL, tag);
					return;
				}
				
				if(tag == DOWNLOAD_VELL) {
					if(result.equalsIgnoreCase("true")) {
						// After a vell succeeds, each id ContactManager still needs is checked for
						// local files. Ids whose check returns a path are marked in the database,
						// and a broadcast then tells the friend list to refresh.
						ArrayList<String> newVideoList = ContactManager.getInstance().getAllNeedDownloadVideoID();
						
						Iterator<String> it = newVideoList.iterator();
						while(it.hasNext()) {
							String id = it.next();
							String path = Util.checkFriendFileExist(id);
							Ln.d("exist check, path : " + path);
							if(path != null) {
								// Video and Thumb file download complete.
								DBManager.getInstance().friendUpdateVideoId(id);
							}
						}
						
						Util.cleanVideoFiles();
						
						Ln.d("MainTabActivity, After file download, sendBroadcast : ACTION_NOTIFY_FRIEND_LIST_UPDATE");
						Intent intent = new Intent("com.cysanix.vell.action.FRIENDS_LIST_UPDATE");
						GlobalPreferences.getContext().sendBroadcast(intent);
						
						// COMPLETE is sent before the id leaves the map, because sendMessage finds
						// the Handler through currentDownloadVideoId; removing it first would drop
						// the message.
						sendMessage(MESSAGE_DOWNLOAD_COMPLETE, tag);
						
						// Queue 처리.
						downloadQueue.remove(currentDownloadVideoId);
						isDownloadProgress = false;
						currentDownloadVideoId = null;
						startDownloadVell();
					} else {
						// A failed vell shows a toast and then fails every pending vell request,
						// which also ends the queue.
						ToastUtils.showToast("다운로드가 실패하였습니다. 다시 시도해 주세요.");
						sendMessage(MESSAGE_DOWNLOAD_FAIL, tag);
					}
				} 
				else if(tag == DOWNLOAD_THUMB) {
					// Thumbnail transfers report COMPLETE and move to the next id whatever the
					// result string was.
					sendMessage(MESSAGE_DOWNLOAD_COMPLETE, tag);
					
					// Queue 처리.
					downloadThumbQueue.remove(currentDownloadThumbVideoId);
					isThumbDownloadProgress = false;
					currentDownloadThumbVideoId = null;
					startDownloadThumb();
				} 
				else if(tag == DOWNLOAD_VIDEO) {
					// Only reached with a "true" result, since failures returned above; sends
					// COMPLETE, then dequeues and starts the next video.
					sendMessage(MESSAGE_DOWNLOAD_COMPLETE, tag);
					
					// Queue 처리.
					downloadVideoQueue.remove(currentDownloadVideoVideoId);
					isVideoDownloadProgress = false;
					currentDownloadVideoVideoId = null;
					startDownloadVideo();
				} 
				else if(tag == DOWNLOAD_PREVIEW) {
					// Preview and my-video have no queue, so completion only notifies their
					// Handler, which stays registered.
					sendMessage(MESSAGE_DOWNLOAD_COMPLETE, tag);
				} 
				else if(tag == DOWNLOAD_MY_VELL) {
					sendMessage(MESSAGE_DOWNLOAD_COMPLETE, tag);
				} 
				else if(tag == DOWNLOAD_REQ) {
					// Like thumbnails, request transfers report COMPLETE and advance whatever the
					// result string was.
					sendMessage(MESSAGE_DOWNLOAD_COMPLETE, tag);
					
					// Queue 처리.
					downloadReqQueue.remove(currentDownloadReqVideoId);
					isReqDownloadProgress = false;
					currentDownloadReqVideoId = null;
					startDownloadReq();
				}
				
			} catch (Exception e) {
				Util.getInstance().sendErrorReport(e);
				sendMessage(MESSAGE_DOWNLOAD_FAIL, tag);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			Ln.d("onProgressUpdate, value : " + values[0]);
			sendMessage(MESSAGE_DOWNLOAD_PROGRESS, values[0], tag);
		}
	}

}
