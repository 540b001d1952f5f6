/*
 * Builds the request bodies sent to a server and parses the XML replies it returns. writeXML takes
 * a request-form constant and positional string values. It returns either an ampersand-joined
 * key=value string (three forms) or an XML document wrapped in a message/request envelope, often
 * filled from the stored user id and ContactManager's contact list. Small replies are read with a
 * DOM parser: notice count, one tag, one attribute, video keys, store items and notifications.
 * Contact lists are streamed with a pull parser into DBManager inside a transaction. Every parse
 * method catches its exceptions, sends them to Util's error report, and returns a default or the
 * partial result.
 */
package com.cysanix.vell.network;

import android.text.TextUtils;
import android.util.Xml;

import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.db.DBManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.receiver.NotifyInfo;
import com.cysanix.vell.ui.store.StoreInfo;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static constants and static methods; no state is kept between calls, so each call
 * builds its own parser or serializer.
 */
public class XMLFactory {

	/**
	 * Request-form identifiers passed to writeXML; each value selects one body layout in its
	 * if/switch chain, so a new form needs a new branch there or it falls to the default case.
	 */
	public static final int FORM_SIGN_UP                       = 1;
	public static final int FORM_SIGN_OUT                      = 2;
	public static final int FORM_C2DM_REGISTER                 = 3;
	public static final int FORM_GREETING_MSG_UPDATE           = 4;
	public static final int FORM_EMAIL_ADDR_UPDATE             = 5;
	public static final int FORM_USERNAME_UPDATE               = 6;
	public static final int FORM_FRIENDS_LIST_UPDATE           = 7;
	public static final int FORM_FRIENDS_LIST_INIT             = 8;
	public static final int FORM_UPLOAD_BEGIN                  = 9;
	public static final int FORM_UPLOAD_SESSION_CLOSE          = 10;
	public static final int FORM_DOWNLOAD_BEGIN                = 11;
	public static final int FORM_DOWNLOAD_SESSION_CLOSE        = 12;
	public static final int FORM_C2DM_NOTIFICATION_SYNC        = 13;
	public static final int FORM_USERNAME_GREETING_UPDATE      = 14;
	public static final int FORM_VIDEO_ID_UPDATE               = 15;
	public static final int FORM_BACKUP_PROFILE                = 16;
	public static final int FORM_RESTORE_PROFILE               = 17;
	public static final int FORM_GET_STORE_ITEMS_ALL           = 18;
	public static final int FORM_GET_STORE_ITEMS_TOP           = 19;
	public static final int FORM_GET_STORE_ITEMS_NEW           = 20;
	public static final int FORM_DOWNLOAD_VERIFY               = 21;
	public static final int FORM_ACCEPT_CALL_NOTIFICATION      = 22;
	public static final int FORM_VELL_UPDATE_NOTIFICATION      = 23;
	public static final int FORM_APP_VERSION_INFO              = 24;
	public static final int FORM_APP_RECOMMENDATION            = 25;
	public static final int FORM_APP_SYNC_BLOCK                = 26;
	public static final int FORM_APP_SYNC_UNBLOCK              = 27;

	/**
	 * Handled by writeXML like the other forms; its value only has to differ from every other
	 * FORM_ constant, since the switch matches on the number.
	 */
	public static final int FORM_VELL_INSTALL_NOTIFICATION     = 231;

	/**
	 * Forms 102, 103 and 105 are handled before the serializer is created and produce plain
	 * key=value text, while 100, 101 and 104 go through the XML switch.
	 */
	public static final int FORM_REPORT_ADB_LOG                = 100;
	public static final int FORM_REPORT_EXCEPTION_LOG          = 101;
	public static final int FORM_REPORT_ERROR_LOG              = 102;
	public static final int FORM_NOTICE_COUNT_CHECK            = 103;
	public static final int FORM_PING                          = 104;
	public static final int FORM_ASK_TO_DEVELOPER              = 105;

	public static final int FORM_GET_STORE_ITEMS_SEARCH        = 201;

	/**
	 * Modes for the contact pull parsers: set on each contact or invitation start tag, and read
	 * when a video tag's id arrives to decide whether it is a thumbnail id or the contact's video
	 * id.
	 */
	public static final int PARSE_CONTACT                      = 1;
	public static final int PARSE_INVITATION                   = 2;

	/**
	 * Returns the integer text of the first count element anywhere in the reply, e.g.
	 * "<r><count>3</count></r>" gives 3; no count element, a null body or any parse error gives 0.
	 */
	public static int parseNoticeCount(String xmlBody){
		Document doc = null;
		NodeList nodeList = null;
		int noticeCount = 0;

		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlBody));
			doc = db.parse(is);

			// getElementsByTagName searches the whole tree in document order, so the count element
			// may sit at any depth and only the first match is used.
			nodeList = doc.getElementsByTagName("count");

			if(nodeList.getLength() > 0){
				// getTextContent joins all descendant text, and Integer.valueOf accepts no
				// surrounding spaces, so "<count> 3 </count>" throws NumberFormatException, is
				// reported, and leaves 0.
				noticeCount = Integer.valueOf(nodeList.item(0).getTextContent());
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Util.getInstance().sendErrorReport(e);
		}

		Ln.d("XMLFactory, parseNoticeCount, noticeCount : " + noticeCount);

		return noticeCount;
	}

	/**
	 * Returns the value of the first child node of the first element named tag, e.g.
	 * "<a><b>x</b></a>" with tag "b" gives "x"; a null body, a missing tag or a parse error gives
	 * "" instead of null.
	 */
	public static String parseXML(String xmlBody, String tag){
		String ret = "";

		// A null body is checked here because StringReader would throw on it; the method returns
		// "" without sending an error report.
		if(xmlBody == null){
			Ln.d("xmlBody is null, return \"\"...");
		}
		else{
			Document doc = null;
			NodeList nodeList = null;

			try{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(xmlBody));
				doc = db.parse(is);

				nodeList = doc.getElementsByTagName(tag);

				if(nodeList.getLength() > 0){
					// Only the first child is read, so "<b>x<c/>y</b>" yields "x"; an empty
					// element has no first child and the resulting exception is caught with ret
					// still "".
					ret = nodeList.item(0).getFirstChild().getNodeValue();
				}
			}
			catch(Exception e){
				e.printStackTrace();
				Util.getInstance().sendErrorReport(e);
			}
			
			Ln.d("XMLFactory, parseXML, tag : " + tag + ", value : " + ret);
		}


		// A first child that is an element has a null node value; this turns that case into "" so
		// callers get a non-null string.
		if(ret == null){
			ret = "";
		}

		return ret;
	}

	/**
	 * Returns one attribute of the first element named tag, e.g. tag "session", attribute "id" on
	 * <session id="9"/> gives "9"; unlike the two-argument overload, a missing tag, missing
	 * attribute or parse error returns null.
	 */
	public static String parseXML(String xmlBody, String tag, String attribute){
		Document doc = null;
		NodeList nodeList = null;

		String ret = null;

		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlBody));
			doc = db.parse(is);

			nodeList = doc.getElementsByTagName(tag);

			if(nodeList.getLength() > 0){
				// Each step is checked before the next so a missing attribute leaves ret null
				// instead of throwing into the catch block.
				if(nodeList.item(0).getAttributes().getLength() > 0){
					if(nodeList.item(0).getAttributes().getNamedItem(attribute) != null){
						ret = nodeList.item(0).getAttributes().getNamedItem(attribute).getNodeValue();
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Util.getInstance().sendErrorReport(e);
		}

		return ret;
	}

	/**
	 * Returns one "id:key:size" string per video element, e.g. <video id="7" key="k" size="120"/>
	 * gives "7:k:120"; no video elements give an empty array and a parse failure before allocation
	 * gives null.
	 */
	public static String[] parseVideoXMLKeySet(String xmlBody){
		Document doc = null;
		NodeList nodeList = null;
		String[] ret = null;

		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlBody));
			doc = db.parse(is);

			nodeList = doc.getElementsByTagName("video");

			// The array is sized before the loop, so if a video lacks id, key or size the
			// exception ends the loop and the later slots stay null in the returned array.
			ret = new String[nodeList.getLength()];

			for (int i = 0; i < nodeList.getLength(); i++) {
				String id = nodeList.item(i).getAttributes().getNamedItem("id").getNodeValue();
				String key = nodeList.item(i).getAttributes().getNamedItem("key").getNodeValue();
				String size = nodeList.item(i).getAttributes().getNamedItem("size").getNodeValue();

				ret[i] = id + ":" + key + ":" + size;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Util.getInstance().sendErrorReport(e);
		}

		return ret;
	}

	/**
	 * Turns each storeitem element into a StoreInfo, reading its direct children by name without
	 * regard to case and tagging every item with the caller's category; returns null rather than
	 * an empty list.
	 */
	public static ArrayList<StoreInfo> parseStoreItems(String xmlBody, int category){
		Document doc = null;
		NodeList nodeList = null;

		ArrayList<StoreInfo> si = new ArrayList<StoreInfo>();

		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlBody));
			doc = db.parse(is);

			nodeList = doc.getElementsByTagName("storeitem");

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);

				String videoId = null;
				String title = null;
				String date = null;
				// Defaults used when a storeitem has no downloaded or badge child; videoId, title
				// and date stay null when their children are absent.
				Integer downloadNumber = 0;
				Integer badge = 0;

				NodeList child = childNode.getChildNodes();
				// getChildNodes also returns whitespace text nodes, whose name "#text" matches
				// none of the branches below and is skipped.
				for(int k = 0; k < child.getLength(); k++){
					Node cNode = child.item(k);
					String nodeName = cNode.getNodeName();
					String value = cNode.getTextContent();

					if(nodeName.equalsIgnoreCase("title")){
						title = value;
					}
					else if(nodeName.equalsIgnoreCase("downloaded")){
						// A non-numeric downloaded value throws, which ends the whole outer loop;
						// items added before it are still returned.
						downloadNumber = Integer.valueOf(value);
					}
					else if(nodeName.equalsIgnoreCase("date")){
						date = value;
					}
					else if(nodeName.equalsIgnoreCase("badge")){
						// The badge is reduced to a flag: any text gives 1, e.g.
						// <badge>new</badge> gives 1 and <badge/> gives 0.
						if(value == null || value.isEmpty()){
							badge = 0;
						}
						else{
							badge = 1;
						}
					}
					else if(nodeName.equalsIgnoreCase("video")){
						if(cNode != null){
							// The video child carries the id as an attribute, not as text; without
							// an id attribute videoId stays null and the item is still added.
							if(cNode.getAttributes().getLength() > 0){
								if(cNode.getAttributes().getNamedItem("id") != null){
									videoId = cNode.getAttributes().getNamedItem("id").getNodeValue();
								}
							}
						}
					}
				}

				Ln.d("videoId : " + videoId + ", title : " + title + ", date : " + date + ", count : " + downloadNumber + ", badge : " + badge + ", category : " + category);
				StoreInfo item = new StoreInfo(videoId, title, date, downloadNumber, badge, category);
				si.add(item);

			}

		}
		catch(Exception e){
			// No stack trace is printed here, only the report; the list keeps whatever items were
			// added before the failure.
			Util.getInstance().sendErrorReport(e);
		}

		// An empty result becomes null, so callers must check for null both when the reply had no
		// items and when parsing failed before the first one.
		if(si.size() <= 0){
			si = null;
		}

		return si;
	}

	/**
	 * Builds one NotifyInfo per notification element from its guid and type attributes and its
	 * mdn, name and subject children; the list it returns is never null, and it is empty when
	 * nothing parsed.
	 */
	public static ArrayList<NotifyInfo> parseNotificationXMLNotiSet(String xmlBody){
		Document doc = null;

		NodeList nodeList = null;

		ArrayList<NotifyInfo> notiSet = new ArrayList<NotifyInfo>();

		String guid;
		String type;
		String mdn;
		String name;
		String subject;

		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlBody));
			doc = db.parse(is);

			nodeList = doc.getElementsByTagName("notification");
			NodeList childNode = null;

			Ln.d("XMLFactory, parseNotificationXMLNotiSet, notiSet length : " + nodeList.getLength());

			for (int i = 0; i < nodeList.getLength(); i++) {

				// Reset for each notification so that a child missing from this element does not
				// inherit the previous element's value.
				mdn = null;
				name = null;
				subject = null;

				// guid and type are required: a notification without either throws, and only the
				// entries added before it are returned.
				guid = nodeList.item(i).getAttributes().getNamedItem("guid").getNodeValue();
				type = nodeList.item(i).getAttributes().getNamedItem("type").getNodeValue();

				if(nodeList.item(i).hasChildNodes()){
					childNode = nodeList.item(i).getChildNodes();
					Ln.d("hasChildNode true, count : " + childNode.getLength());
					for(int j = 0; j < childNode.getLength(); j++){
						Node node = childNode.item(j);

						String nodeName = node.getNodeName();
						String nodeValue = node.getTextContent();
						Ln.d("nodeName : " + nodeName + ", nodeValue : " + nodeValue);

						if(nodeName.equalsIgnoreCase("mdn")){

							mdn = nodeValue;
						}
						else if(nodeName.equalsIgnoreCase("name")){
							name = nodeValue;
						}
						else if(nodeName.equalsIgnoreCase("subject")){
							subject = nodeValue;
						}
					}
				}

				Ln.d("guid : " + guid + ", type : " + type + ", mdn : " + mdn + ", name : " + name + ", subject : " + subject);
				// The timestamp is the parse time, not a value from the reply, so all entries from
				// one call carry nearly the same time.
				notiSet.add(new NotifyInfo(guid, type, System.currentTimeMillis(), mdn, name, subject));
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Util.getInstance().sendErrorReport(e);
		}

		return notiSet;
	}

	/**
	 * Applies an incremental contact sync: pull events fill one reusable ContactInfo from
	 * attributes and text, each closing contact or invitation tag writes it with friendUpdate, and
	 * denied and removed entries are cleared after the whole document is read.
	 */
	public static void parseSyncContactXML(String xmlBody){
		XmlPullParserFactory parserCreator;
		XmlPullParser parser;

		// Holds the name from the last START_TAG or END_TAG event; TEXT events are matched against
		// it to decide which ContactInfo field the text belongs to.
		String tag = null;

		String stringValue;

		int eventType;

		// A single accumulator reused for every element; it is cleared when a contact or
		// invitation starts and again after each database write.
		ContactInfo ci = new ContactInfo();

		DBManager db = DBManager.getInstance();

		int contactStatus = PARSE_CONTACT;

		try {
			parserCreator = XmlPullParserFactory.newInstance();
			parser = parserCreator.newPullParser();
			parser.setInput(new StringReader(xmlBody));

			eventType = parser.getEventType();

			Ln.d("parseSyncContactXML, getEventType : " + eventType);
			
			// The transaction begins after the parser is set up; endTransaction below sits after
			// the catch block, so it runs on both the normal and the exception path.
			db.beginTransaction();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					tag = parser.getName();
					
					// This is a separate if, not part of the else-if chain below, so the
					// contactlist tag is tested here and then falls through the remaining checks
					// without a match.
					if(tag.equalsIgnoreCase("contactlist")) {
	            		int attrCnt = parser.getAttributeCount();
                		for (int i = 0; i < attrCnt; i++) {
	                		final String attrName = parser.getAttributeName(i);
	                		final String attrValue = parser.getAttributeValue(i);
	                		if (TextUtils.equals(attrName, "lastSync")) {
		                		Util.parseXSDateTime(attrValue);
	                		}
                		}
					}

					// An invitation switches the mode so its video id is later stored as a
					// thumbnail id instead of going through the video-id decision.
					if(tag.equalsIgnoreCase("invitation")){
						contactStatus = PARSE_INVITATION;
						ci.clear();
					}
					else if(tag.equalsIgnoreCase("contact")){
						contactStatus = PARSE_CONTACT;
						ci.clear();

						int attCount = parser.getAttributeCount();

						for (int a = 0; a < attCount; a++) {
							String name = parser.getAttributeName(a);
							String value = parser.getAttributeValue(a);

							if(name.equalsIgnoreCase("status")){
								ci.setStatus(value);
							}
							else if(name.equalsIgnoreCase("invite")){
								ci.setInvite(value);
							}
							else if(name.equalsIgnoreCase("block")){
								ci.setBlock(value);
							}
						}

					}
					else if(tag.equalsIgnoreCase("video")){
						int attCount = parser.getAttributeCount();

						for (int a = 0; a < attCount; a++) {
							String name = parser.getAttributeName(a);
							String value = parser.getAttributeValue(a);

							if(name.equalsIgnoreCase("id")){

								if(contactStatus == PARSE_INVITATION){
									ci.setThumbVideoId(value);
								}
								else{
									ArrayList<ContactInfo> myList = ContactManager.getInstance().getContactInfoList();
									int index = myList.indexOf(ci.getNumber());
									
									ContactInfo contactInfo = null;
									
									// When the list lookup gives -1, the contact is looked up by
									// number through ContactManager; it can still be null for a
									// number not known locally.
									if (index == -1) {
										contactInfo = ContactManager.getInstance().getContactInfoByNumber(ci.getNumber());
									} else {
										contactInfo = myList.get(index);
									}
									
									// oldVideoId stays null for a contact unknown on the device,
									// which the branches below treat like a contact without a
									// video.
									String oldVideoId = null;
									if (contactInfo != null) {
										oldVideoId = contactInfo.getVideoId();
									}
									
									String currentVideoId = value;

									// Decide which video id the contact keeps and whether a new one must be downloaded
									Ln.d("Contact Video ID determine, oldVideoId : "+oldVideoId+", currentVideoId : "+currentVideoId);
									// Worked cases: old "12", new "0" deletes the old files and
									// stores "0"; old "12", new "15" without a local file keeps
									// "12" and marks "15" pending; old null, new "15" without a
									// file stores "0" with "15" pending.
									if (currentVideoId.equalsIgnoreCase("0")) {
										if (oldVideoId != null && !oldVideoId.equalsIgnoreCase("0")) {
											// 기존 파일들을 모두 삭제 해주어야 한다.
											Util.deleteThumbnailAndVideoFileById(oldVideoId);
										}
										
										ci.setNewVideoId("");
										ci.setVideoId("0");
									} else if (oldVideoId != null && !oldVideoId.equalsIgnoreCase(currentVideoId)) {
										// checkFriendFileExist returning null means no local file
										// for that id, so the id is queued in newVideoId for
										// download rather than shown at once.
										if (Util.checkFriendFileExist(currentVideoId) == null) {
											ci.setNewVideoId(currentVideoId);
											ci.setVideoId(oldVideoId); // 기존 파일 유지.
										} else {
											// 파일이 이미 존재하기 때문에 바로 세팅
											ci.setNewVideoId("");
											ci.setVideoId(currentVideoId);
											// The file is already present, so the thumbnail for
											// the contact's national number is switched to the new
											// id now instead of after a download.
											Util.setContactThumbnail(ci.getNationalNumber(), ci.getVideoId(), false);
										}
									} else if (Util.checkFriendFileExist(currentVideoId) == null) {
										ci.setNewVideoId(currentVideoId);
										ci.setVideoId("0");
									} else if (oldVideoId != null && oldVideoId.equalsIgnoreCase(currentVideoId)) {
										ci.setVideoId(currentVideoId);
									} else {
										// No old id but the file is already on the device, e.g.
										// old null, new "15" with a local file, so the id is set
										// and the thumbnail refreshed.
										ci.setVideoId(currentVideoId);
										Util.setContactThumbnail(ci.getNationalNumber(), ci.getVideoId(), false);
									}
								}
							}
							else{
								if(name.equalsIgnoreCase("lastModified")){


								}
							}
						}
						
					}

				}
				break;

				// On a closing contact tag the server fields in ci are merged with the local
				// record, which supplies name, email, origin, contact id and add time.
				case XmlPullParser.END_TAG: {
					tag = parser.getName();

					if(tag.equalsIgnoreCase("contact")){

						ArrayList<ContactInfo> myList = ContactManager.getInstance().getContactInfoList();
						int index = myList.indexOf(ci.getNumber());
						ContactInfo contactInfo = null;
						
						if (index != -1) {
							contactInfo = ContactManager.getInstance().getContactInfoList().get(index);
						} else {
							contactInfo = ContactManager.getInstance().getContactInfoByNumber(ci.getNumber());
						}
						
						// A contact not known locally gets an empty ContactInfo so the getters
						// below have an object to read.
						if (contactInfo == null) {
							contactInfo = new ContactInfo();
						}
						
						String memEmail;
						String from = contactInfo.getFromContact();
						memEmail = contactInfo.getEmail();
						long addTime = contactInfo.getAddTime();
						String contactId = contactInfo.getContactId();
						
						
						// An add time of 0 means none was stored, so the current time is used.
						if(addTime == 0){
							addTime = System.currentTimeMillis();
						}

						// A contact that becomes a friend in this sync gets a fresh add time, e.g.
						// stored status "invited" and new status "friend" sets it to now even if
						// an add time was stored.
						if(!contactInfo.getStatus().equalsIgnoreCase("friend") && ci.getStatus().equalsIgnoreCase("friend")){
							addTime = System.currentTimeMillis();
						}

						// When ci's pending video id is "-1", the local greeting, video id and
						// display name are kept and the pending id is written as "".
						if(ci.getNewVideoId().equalsIgnoreCase("-1")){
							Ln.d("newVideoId is -1, restore old contact info...");
							db.friendUpdate(
									ci.getNumber(),
									contactInfo.getName(),
									memEmail,
									contactInfo.getGreeting(),
									contactInfo.getVideoId(),
									"",
									from,
									ci.getStatus(),
									ci.getInvite(),
									ci.getBlock(),
									ci.getInviteRequest(),
									addTime,
									null,
									contactId,
									contactInfo.getDisplayName());

						}
						else{
							// Otherwise the server's greeting, display name and the video ids
							// chosen on the video tag are written, while name, email, origin and
							// contact id still come from the local record.
							db.friendUpdate(
									ci.getNumber(),
									contactInfo.getName(),
									memEmail,
									ci.getGreeting(),
									ci.getVideoId(),
									ci.getNewVideoId(),
									from,
									ci.getStatus(),
									ci.getInvite(),
									ci.getBlock(),
									ci.getInviteRequest(),
									addTime,
									null,
									contactId,
									ci.getDisplayName());

						}
						
						// Cleared so the next contact or invitation starts with no values carried
						// over.
						ci.clear();
					}
					else if(tag.equalsIgnoreCase("invitation")){
						// An invitation is written only from the server data in ci, marked as an
						// incoming request with "yes", with its thumbnail id passed and no contact
						// id.
						ci.setInviteRequest("yes");
						db.friendUpdate(
								ci.getNumber(),
								ci.getName(),
								ci.getEmail(),
								ci.getGreeting(),
								ci.getVideoId(),
								ci.getNewVideoId(),
								ci.getFromContact(),
								ci.getStatus(),
								ci.getInvite(),
								ci.getBlock(),
								ci.getInviteRequest(),
								ci.getAddTime(),
								ci.getThumbVideoId(),
								null,
								ci.getDisplayName());
						
						ci.clear();

					}

				}
				break;

				case XmlPullParser.TEXT: {
					// Text is assigned by the last tag name; the name element fills the display
					// name, not the name field, which keeps its local value on contacts.
					stringValue = parser.getText();

					if(tag.equalsIgnoreCase("mdn")){
						ci.setNumber(stringValue);

					}
					else if(tag.equalsIgnoreCase("name")){
						ci.setDisplayName(stringValue);
					}
					else if(tag.equalsIgnoreCase("email")){
						ci.setEmail(stringValue);
					}
					else if(tag.equalsIgnoreCase("greeting")){
						ci.setGreeting(stringValue);

					}
				}

				break;

				default:
				break;

				} //end switch

				// next() moves to the following event, and the loop stops on END_DOCUMENT; an
				// exception here leaves the loop through the catch block.
				eventType = parser.next();

			} //end while

			// These two clears run only after the whole document parsed without an exception,
			// since a failure jumps straight to the catch block.
			db.clearAllDenied();
			db.clearAllRemoved();
		} //end try

		catch (Exception e) {
			e.printStackTrace(); 
			Util.getInstance().sendErrorReport(e);
		}

		db.endTransaction();
	}

	/**
	 * Rebuilds the contact table from a full contact list: the table is emptied, then each contact
	 * or invitation in the reply is written with friendAdd, using the same pull-parser loop,
	 * accumulator and video-id rules as parseSyncContactXML.
	 */
	public static void parseContactXML(String xmlBody){
		XmlPullParserFactory parserCreator;
		XmlPullParser parser;

		String tag = null;

		String stringValue;

		int eventType;

		ContactInfo ci = new ContactInfo();

		DBManager db = DBManager.getInstance();

		int contactStatus = PARSE_CONTACT;

		try {
			// The whole reply body is written to the debug log before parsing.
			Ln.d("parseContactXML, xmlBody : " + xmlBody);
			
			parserCreator = XmlPullParserFactory.newInstance();
			parser = parserCreator.newPullParser();
			parser.setInput(new StringReader(xmlBody));
			eventType = parser.getEventType();

			Ln.d("parseContactXML, getEventType : " + eventType);
			
			// The table is emptied before the transaction starts, so every row present afterwards
			// comes from friendAdd calls made during this parse.
			db.clearContactDB();
			db.beginTransaction();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					tag = parser.getName();
		

					// An invitation switches the mode and clears the accumulator so its later
					// video id is taken as a thumbnail id.
					if(tag.equalsIgnoreCase("invitation")){
						contactStatus = PARSE_INVITATION;
						ci.clear();

					}
					else if(tag.equalsIgnoreCase("contact")){
						contactStatus = PARSE_CONTACT;
						ci.clear();
						// As in the sync parser, only status, invite and block attributes of a
						// contact are copied.
						int attCount = parser.getAttributeCount();

						for (int a = 0; a < attCount; a++) {
							String name = parser.getAttributeName(a);
							String value = parser.getAttributeValue(a);

							if(name.equalsIgnoreCase("status")){
								ci.setStatus(value);
							}
							else if(name.equalsIgnoreCase("invite")){
								ci.setInvite(value);
							}
							else if(name.equalsIgnoreCase("block")){
								ci.setBlock(value);
							}
						}

					}
					else if(tag.equalsIgnoreCase("video")){
						int attCount = parser.getAttributeCount();

						for (int a = 0; a < attCount; a++) {
							String name = parser.getAttributeName(a);
							String value = parser.getAttributeValue(a);

							if(name.equalsIgnoreCase("id")){

								if(contactStatus == PARSE_INVITATION){
									ci.setThumbVideoId(value);
								}
								else{
									ArrayList<ContactInfo> myList = ContactManager.getInstance().getContactInfoList();
									int index = myList.indexOf(ci.getNumber());
									String oldVideoId = myList.get(index).getVideoId();
									String currentVideoId = value;
	
									// Decide which video id the contact keeps and whether a new one must be downloaded
									Ln.d("Contact Video ID determine, oldVideoId : "+oldVideoId+", currentVideoId : "+currentVideoId);
									// Same decision as in the sync parser: e.g. old "12", new "12"
									// with the file on the device keeps "12" and does not touch
									// the thumbnail.
									if (currentVideoId.equalsIgnoreCase("0")) {
										if (!oldVideoId.equalsIgnoreCase("0")) {
											// 기존 파일들을 모두 삭제 해주어야 한다.
											Util.deleteThumbnailAndVideoFileById(oldVideoId);
										}
										
										ci.setNewVideoId("");
										ci.setVideoId("0");
									} else if (!oldVideoId.equalsIgnoreCase(currentVideoId)) {
										// No local file for the new id, so it is queued for
										// download while the old id stays visible.
										if (Util.checkFriendFileExist(currentVideoId) == null) {
											ci.setNewVideoId(currentVideoId);
											ci.setVideoId(oldVideoId); // 기존 파일 유지.
										} else {
											// 파일이 이미 존재하기 때문에 바로 세팅
											ci.setNewVideoId("");
											ci.setVideoId(currentVideoId);
											Util.setContactThumbnail(ci.getNationalNumber(), ci.getVideoId(), false);
										}
									} else if (Util.checkFriendFileExist(currentVideoId) == null) {
										ci.setNewVideoId(currentVideoId);
										ci.setVideoId("0");
									} else if (oldVideoId.equalsIgnoreCase(currentVideoId)) {
										ci.setVideoId(currentVideoId);
									} else {
										ci.setVideoId(currentVideoId);
										Util.setContactThumbnail(ci.getNationalNumber(), ci.getVideoId(), false);
									}
								}
							}
							else{
								if(name.equalsIgnoreCase("lastModified")){

								}
							}

						}

					}

				}
				break;

				case XmlPullParser.END_TAG: {
					tag = parser.getName();
	
					// The closing contact tag merges server values in ci with the local record for
					// the same number, as in the sync parser but with friendAdd.
					if(tag.equalsIgnoreCase("contact")){
						int index = ContactManager.getInstance().getContactInfoList().indexOf(ci.getNumber());
						ContactInfo oldInfo = ContactManager.getInstance().getContactInfoList().get(index);
	
						String memEmail;
						String from = oldInfo.getFromContact();
						memEmail = oldInfo.getEmail();
						String contactId = oldInfo.getContactId();
						long addTime = oldInfo.getAddTime();
						// A missing add time becomes now, and a contact turning into a friend
						// below also gets now.
						if(addTime == 0){
							addTime = System.currentTimeMillis();
						}
						
						if(!oldInfo.getStatus().equalsIgnoreCase("friend") && ci.getStatus().equalsIgnoreCase("friend")){
							addTime = System.currentTimeMillis();
						}
						
						// The "-1" pending id keeps the local greeting, video id and display name
						// and writes an empty pending id.
						if(ci.getNewVideoId().equalsIgnoreCase("-1")){
							Ln.d("newVideoId is -1, restore old contact info...");
							db.friendAdd(
									ci.getNumber(),
									oldInfo.getName(),
									memEmail,
									oldInfo.getGreeting(),
									oldInfo.getVideoId(),
									"",
									from,
									ci.getStatus(),
									ci.getInvite(),
									ci.getBlock(),
									ci.getInviteRequest(),
									addTime,
									null,
									contactId,
									oldInfo.getDisplayName());
							
						}
						else{
							// Otherwise server greeting, display name and chosen video ids are
							// stored, with name, email, origin and contact id kept from the local
							// record.
							db.friendAdd(
									ci.getNumber(),
									oldInfo.getName(),
									memEmail,
									ci.getGreeting(),
									ci.getVideoId(),
									ci.getNewVideoId(),
									from,
									ci.getStatus(),
									ci.getInvite(),
									ci.getBlock(),
									ci.getInviteRequest(),
									addTime,
									null,
									contactId,
									ci.getDisplayName());
							
						}
						
						ci.clear();
					}
					else if(tag.equalsIgnoreCase("invitation")){
						// Invitations are written from server data only, marked "yes" as incoming
						// requests, with a thumbnail id and no contact id.
						ci.setInviteRequest("yes");
						db.friendAdd(
								ci.getNumber(),
								ci.getName(),
								ci.getEmail(),
								ci.getGreeting(),
								ci.getVideoId(),
								ci.getNewVideoId(),
								ci.getFromContact(),
								ci.getStatus(),
								ci.getInvite(),
								ci.getBlock(),
								ci.getInviteRequest(),
								ci.getAddTime(),
								ci.getThumbVideoId(),
								null,
								ci.getDisplayName());
						ci.clear();

					}

				}
				break;

				case XmlPullParser.TEXT: {
					stringValue = parser.getText();

					// Text goes to the field named by the last tag seen; name fills the display
					// name.
					if(tag.equalsIgnoreCase("mdn")){

						ci.setNumber(stringValue);

					}
					else if(tag.equalsIgnoreCase("name")){

						ci.setDisplayName(stringValue);

					}
					else if(tag.equalsIgnoreCase("email")){
						ci.setEmail(stringValue);

					}
					else if(tag.equalsIgnoreCase("greeting")){

						ci.setGreeting(stringValue);

					}

				}

				break;

				default:
				break;

				} //end switch

				// Advances to the next event; the loop ends at END_DOCUMENT.
				eventType = parser.next();

			} //end while

		} //end try

		catch (Exception e) {
			e.printStackTrace();
			Util.getInstance().sendErrorReport(e);
		}

		// Runs after the catch block, so the transaction is ended whether or not parsing failed.
		db.endTransaction();

	}

	/**
	 * Returns the request body for requestForm, reading value by position as each form needs; too
	 * few values throws outside the try for the plain-text forms, while in the XML forms it is
	 * caught and the text written so far is returned.
	 */
	public static String writeXML(int requestForm, String... value){
		XmlSerializer xmlWriter = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();

		// The namespace is written as an ordinary xmlns attribute with an empty namespace on each
		// message element, not declared through setPrefix.
		String xmlns = GlobalPreferences.XML_NAME_SPACE;
		String body = "";

		// Used by most XML forms to read the stored user id under "prefs_user_id" and, for contact
		// syncs, the last sync date.
		SharedPrefUtils sp = SharedPrefUtils.getInstance();

		if(requestForm == FORM_REPORT_ERROR_LOG){
			// Values are joined exactly as passed, e.g. {"E","S","L","1.0","10","M"} gives
			// "ErrorType=E&CallStack=S&Log=L&AppVersion=1.0&SdkVersion=10&Model=M".
			body = "ErrorType=" + value[0]
						+ "&CallStack=" + value[1]
						+ "&Log=" + value[2]
						+ "&AppVersion=" + value[3]
						+ "&SdkVersion=" + value[4]
						+ "&Model=" + value[5];
		}
		else if(requestForm == FORM_NOTICE_COUNT_CHECK){
			// Carries only the current locale; any values passed are ignored.
			body = "Locale=" + GlobalPreferences.getCurrentLocale();
		}
		else if(requestForm == FORM_ASK_TO_DEVELOPER){
			// value[0] is the sender, value[1] the subject and value[2] the text, e.g.
			// "From=a&Subject=b&Text=c".
			body = "From=" + value[0]
						+ "&Subject=" + value[1]
						+ "&Text=" + value[2];
		}
		else{
			try{
				// XmlSerializer needs its output set before startDocument, and everything written
				// afterwards ends up in stringWriter.
				xmlWriter.setOutput(stringWriter);
				// Writes an XML declaration with UTF-8 encoding and no standalone attribute.
				xmlWriter.startDocument("UTF-8",null);


				// Most forms share one envelope: a message element with xmlns and locale, a
				// request element whose type names the operation, and usually a userid element.
				switch (requestForm) {
					// Sign-up sends value[0] as the name and value[1] as the greeting, plus device
					// identity fields from GlobalPreferences, and has no userid element.
					case FORM_SIGN_UP:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "register");

								xmlWriter.startTag("", "registerinfo");
									xmlWriter.startTag("", "name");
										xmlWriter.text(value[0]);
									xmlWriter.endTag("", "name");

									xmlWriter.startTag("", "greeting");
										xmlWriter.text(value[1]);
									xmlWriter.endTag("", "greeting");

									xmlWriter.startTag("", "mdn");
										xmlWriter.text(GlobalPreferences.DEVICE_MDN);
									xmlWriter.endTag("", "mdn");

									xmlWriter.startTag("", "mcc");
										xmlWriter.text(GlobalPreferences.DEVICE_MCC);
									xmlWriter.endTag("", "mcc");

									xmlWriter.startTag("", "mnc");
										xmlWriter.text(GlobalPreferences.DEVICE_MNC);
									xmlWriter.endTag("", "mnc");

									xmlWriter.startTag("", "imei");
										xmlWriter.text(GlobalPreferences.DEVICE_IMEI);
									xmlWriter.endTag("", "imei");

									xmlWriter.startTag("", "appVersion");
										xmlWriter.text(GlobalPreferences.DEVICE_APP_VERSION);
									xmlWriter.endTag("", "appVersion");

									xmlWriter.startTag("", "sdkVersion");
										xmlWriter.text(GlobalPreferences.DEVICE_SDK_VERSION);
									xmlWriter.endTag("", "sdkVersion");

									xmlWriter.startTag("", "model");
										xmlWriter.text(GlobalPreferences.DEVICE_MODEL);
									xmlWriter.endTag("", "model");
								xmlWriter.endTag("", "registerinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					case FORM_SIGN_OUT:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "unregister");
								
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Sends value[0] as the c2dm key inside userinfo.
					case FORM_C2DM_REGISTER:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "updateuserinfo");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "userinfo");
									xmlWriter.startTag("", "c2dmkey");
										xmlWriter.text(value[0]);
									xmlWriter.endTag("", "c2dmkey");
								xmlWriter.endTag("", "userinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Sends value[0] as the new greeting inside userinfo.
					case FORM_GREETING_MSG_UPDATE:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
							xmlWriter.attribute("", "type", "updateuserinfo");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "userinfo");
									xmlWriter.startTag("", "greeting");
										xmlWriter.text(value[0]);
									xmlWriter.endTag("", "greeting");
								xmlWriter.endTag("", "userinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Sends value[0] as the new email inside userinfo.
					case FORM_EMAIL_ADDR_UPDATE:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "updateuserinfo");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "userinfo");
									xmlWriter.startTag("", "email");
										xmlWriter.text(value[0]);
									xmlWriter.endTag("", "email");
								xmlWriter.endTag("", "userinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Sends value[0] as the new name inside userinfo.
					case FORM_USERNAME_UPDATE:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "updateuserinfo");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "userinfo");
									xmlWriter.startTag("", "name");
										xmlWriter.text(value[0]);
									xmlWriter.endTag("", "name");
								xmlWriter.endTag("", "userinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Sends only contacts whose updated flag is set; denied ones become reject
					// elements and the rest get a command chosen in the order removed, block
					// "yes", block "unblock", invite "yes", else add.
					case FORM_FRIENDS_LIST_UPDATE:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "synccontact");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "contactlist");
				            		String recentSyncDate = sp.getStringSharedPreference("recent_sync_date_xml");
				            		// Without a stored sync date the lastSync attribute is left
				            		// out.
				            		if (recentSyncDate!=null) {
				            			xmlWriter.attribute("", "lastSync", recentSyncDate);
				            		} 

				                    ArrayList<ContactInfo> listContactInfo = ContactManager.getInstance().getContactInfoList();
				                    for(ContactInfo c : listContactInfo){

				                        if(c.getUpdated()){

				                        	if(c.getInviteRequest().equalsIgnoreCase("deny")){
						                		xmlWriter.startTag("", "reject");
							                		xmlWriter.startTag("", "mdn");
							                			xmlWriter.text(c.getNumber());
							                		xmlWriter.endTag("", "mdn");
							                	xmlWriter.endTag("", "reject");
				                        		// A denied contact produces only the reject element
				                        		// and no contact element.
				                        		continue;
				                        	}

				                            xmlWriter.startTag("", "contact");

				                            if(c.getRemoved()){
				                                //삭제 할 연락처
				                                xmlWriter.attribute("", "command", "del");
				                            }
				                            else if (TextUtils.equals(c.getBlock(), "yes")) {
				                            	xmlWriter.attribute("", "command", "block");
				                            }
				                            else if (TextUtils.equals(c.getBlock(), "unblock")) {
				                            	xmlWriter.attribute("", "command", "unblock");
				                            }
				                            else if (TextUtils.equals(c.getInvite(), "yes")) {
				                                //초대 해야 하는 상태면...
				                                Ln.d("invite yes, status : "+c.getStatus());
				                                if (!TextUtils.equals(c.getStatus(), "friend")) {
				                                    xmlWriter.attribute("", "command", "invite");
				                                }
				                                else{
				                                	//초대 되었으니 add로...
				                                    xmlWriter.attribute("", "command", "add");
				                                }
				                            }
				                            else{
				                                //초대 하지 말아야 할 친구면 기존(add) 방식으로...
				                                xmlWriter.attribute("", "command", "add");
				                            }

				                            xmlWriter.startTag("", "mdn");
				                                xmlWriter.text(c.getNumber());
				                            xmlWriter.endTag("", "mdn");

				                            xmlWriter.endTag("", "contact");
				                        }
				                    }

								xmlWriter.endTag("", "contactlist");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Sends every contact regardless of the updated flag, skipping incoming
					// invitations marked "yes" and turning denied ones into reject elements.
					case FORM_FRIENDS_LIST_INIT:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "initcontact");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "contactlist");

				                    // listContactInfo was declared in the previous case; switch
				                    // cases share one scope, so it is visible here but must be
				                    // assigned because that initializer did not run.
				                    listContactInfo = ContactManager.getInstance().getContactInfoList();
				                    ContactInfo cInfo;
				                    int contactListCount = listContactInfo.size();

				                    for(int i = 0; i < contactListCount; i++){

				                            cInfo = listContactInfo.get(i);

				                            if (cInfo.getInviteRequest().equalsIgnoreCase("yes")) {
						                		continue;
						                	}
				                        	else if(cInfo.getInviteRequest().equalsIgnoreCase("deny")){
						                		xmlWriter.startTag("", "reject");
							                		xmlWriter.startTag("", "mdn");
							                			xmlWriter.text(cInfo.getNumber());
							                		xmlWriter.endTag("", "mdn");
							                	xmlWriter.endTag("", "reject");
				                        		continue;
				                        	}

				                            xmlWriter.startTag("", "contact");

				                            // Here invite is checked before block and there are no
				                            // del or unblock commands, e.g. invite "yes", block
				                            // "yes", status "invited" gives command "invite".
				                            if(cInfo.getInvite().equalsIgnoreCase("yes")){
			                                	Ln.d("invite yes, status : "+cInfo.getStatus());
			                                	if(!cInfo.getStatus().equalsIgnoreCase("friend")){
			                                		xmlWriter.attribute("", "command", "invite");
			                                	}
			                                	else{
			                                		xmlWriter.attribute("", "command", "add");
			                                	}
				                            }
				                            else if (cInfo.getBlock().equalsIgnoreCase("yes")){
				                                xmlWriter.attribute("", "command", "block");
				                            }
				                            else{
				                                xmlWriter.attribute("", "command", "add");
				                            }

				                            xmlWriter.startTag("", "mdn");
				                                xmlWriter.text(cInfo.getNumber());
				                            xmlWriter.endTag("", "mdn");

				                            xmlWriter.endTag("", "contact");
				                    }

								xmlWriter.endTag("", "contactlist");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Opens an upload session and carries only the user id.
					case FORM_UPLOAD_BEGIN:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "beginupload");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Closes the upload session whose id is value[0].
					case FORM_UPLOAD_SESSION_CLOSE:
						xmlWriter.startTag("", "message");
						xmlWriter.attribute("", "xmlns", xmlns);
						xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "endupload");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "session");
									xmlWriter.attribute("", "id", value[0]);
								xmlWriter.endTag("", "session");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");

						break;
					// Every value is a video id, one video element each; with no values the
					// videolist element is empty.
					case FORM_DOWNLOAD_BEGIN:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "begindownload");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "videolist");
									for(int i = 0; i < value.length; i++){
										xmlWriter.startTag("", "video");
											xmlWriter.attribute("", "id", value[i]);
										xmlWriter.endTag("", "video");
									}
								xmlWriter.endTag("", "videolist");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Closes the download session whose id is value[0].
					case FORM_DOWNLOAD_SESSION_CLOSE:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "enddownload");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "session");
									xmlWriter.attribute("", "id", value[0]);
								xmlWriter.endTag("", "session");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Each value is a notification guid to sync, written as one notification
					// element per guid.
					case FORM_C2DM_NOTIFICATION_SYNC:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "syncnotification");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "notificationlist");
					                  String recentSyncDatec2dm = sp.getStringSharedPreference("prefs_notification_list_last_sync");
					                  // The last sync attribute is written only when a non-empty
					                  // date is stored.
					                  if(recentSyncDatec2dm != null && !recentSyncDatec2dm.isEmpty()){
					                	  xmlWriter.attribute("", "lastStync", recentSyncDatec2dm);
					                  }
									for(int i = 0; i < value.length; i++){
										xmlWriter.startTag("", "notification");
											xmlWriter.attribute("", "guid", value[i]);
										xmlWriter.endTag("", "notification");
									}
								xmlWriter.endTag("", "notificationlist");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// value[0] is the new name and value[1] the new greeting, sent together in one
					// userinfo.
					case FORM_USERNAME_GREETING_UPDATE:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "updateuserinfo");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
	
								xmlWriter.startTag("", "userinfo");
									xmlWriter.startTag("", "name");
										xmlWriter.text(value[0]);
									xmlWriter.endTag("", "name");
									xmlWriter.startTag("", "greeting");
										xmlWriter.text(value[1]);
									xmlWriter.endTag("", "greeting");
								xmlWriter.endTag("", "userinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// The video id goes in an id attribute from value[0], not as text.
					case FORM_VIDEO_ID_UPDATE:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "updateuserinfo");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
	
								xmlWriter.startTag("", "userinfo");
									xmlWriter.startTag("", "video");
										xmlWriter.attribute("", "id", value[0]);
									xmlWriter.endTag("", "video");
								xmlWriter.endTag("", "userinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// value[0] is the email and value[1] the password inside profilekey.
					case FORM_BACKUP_PROFILE:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "backupprofile");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
	
								xmlWriter.startTag("", "profilekey");
									xmlWriter.startTag("", "email");
										xmlWriter.text(value[0]);
									xmlWriter.endTag("", "email");
									xmlWriter.startTag("", "password");
										xmlWriter.text(value[1]);
									xmlWriter.endTag("", "password");
	
								xmlWriter.endTag("", "profilekey");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// value[0] is the mdn, value[1] the email and value[2] the password inside
					// profilekey.
					case FORM_RESTORE_PROFILE:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "restoreprofile");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
	
								xmlWriter.startTag("", "profilekey");
									xmlWriter.startTag("", "mdn");
										xmlWriter.text(value[0]);
									xmlWriter.endTag("", "mdn");
	
									xmlWriter.startTag("", "email");
										xmlWriter.text(value[1]);
									xmlWriter.endTag("", "email");
									xmlWriter.startTag("", "password");
										xmlWriter.text(value[2]);
									xmlWriter.endTag("", "password");
								xmlWriter.endTag("", "profilekey");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Store queries page by offset from value[0] with a page size fixed at 5, e.g.
					// offset "10" asks for items 10 to 14 of the "all" list.
					case FORM_GET_STORE_ITEMS_ALL:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "getstoreitems");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
	
								xmlWriter.startTag("", "storequery");
									xmlWriter.attribute("", "type", "all");
									xmlWriter.attribute("", "offset", value[0]);
									xmlWriter.attribute("", "count", Integer.toString(5));
	
								xmlWriter.endTag("", "storequery");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Search adds the query text from value[1] as the storequery element's text;
					// the offset is value[0] and the page size is 5.
					case FORM_GET_STORE_ITEMS_SEARCH:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "getstoreitems");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
	
								xmlWriter.startTag("", "storequery");
									xmlWriter.attribute("", "type", "search");
									xmlWriter.attribute("", "offset", value[0]);
									xmlWriter.attribute("", "count", Integer.toString(5));
									xmlWriter.text(value[1]);
								xmlWriter.endTag("", "storequery");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					case FORM_GET_STORE_ITEMS_TOP:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "getstoreitems");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
	
								xmlWriter.startTag("", "storequery");
									xmlWriter.attribute("", "type", "top");
									xmlWriter.attribute("", "offset", value[0]);
									xmlWriter.attribute("", "count", Integer.toString(5));
	
								xmlWriter.endTag("", "storequery");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					case FORM_GET_STORE_ITEMS_NEW:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "getstoreitems");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
	
								xmlWriter.startTag("", "storequery");
									xmlWriter.attribute("", "type", "new");
									xmlWriter.attribute("", "offset", value[0]);
									xmlWriter.attribute("", "count", Integer.toString(5));
	
								xmlWriter.endTag("", "storequery");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Verifies a single video whose id is value[0].
					case FORM_DOWNLOAD_VERIFY:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "verifydownload");
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
								xmlWriter.startTag("", "videolist");
									xmlWriter.startTag("", "video");
										xmlWriter.attribute("", "id", value[0]);
									xmlWriter.endTag("", "video");
								xmlWriter.endTag("", "videolist");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Pushes to the recipient mdn in value[0] an acceptCall item whose value is
					// this device's own MDN.
					case FORM_ACCEPT_CALL_NOTIFICATION:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "sendpush");
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
								xmlWriter.startTag("", "pushinfo");
									xmlWriter.attribute("", "type", "Custom");
									xmlWriter.startTag("", "recipient");
										xmlWriter.attribute("", "type", "mdn");
										xmlWriter.startTag("", "mdn");
											xmlWriter.text(value[0]);
										xmlWriter.endTag("", "mdn");
									xmlWriter.endTag("", "recipient");
									xmlWriter.startTag("", "data");
										xmlWriter.startTag("", "item");
											xmlWriter.attribute("", "key", "acceptCall");
											xmlWriter.attribute("", "value", GlobalPreferences.DEVICE_MDN);
										xmlWriter.endTag("", "item");
									xmlWriter.endTag("", "data");
								xmlWriter.endTag("", "pushinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// A push whose only content is the UpdateVideo type; no values are read.
					case FORM_VELL_UPDATE_NOTIFICATION:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "sendpush");
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
								xmlWriter.startTag("", "pushinfo");
									xmlWriter.attribute("", "type", "UpdateVideo");
								xmlWriter.endTag("", "pushinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// A push whose only content is the UpdateFriend type; no values are read.
					case FORM_VELL_INSTALL_NOTIFICATION:
						xmlWriter.startTag("", "message");
						xmlWriter.attribute("", "xmlns", xmlns);
						xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "sendpush");
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
								xmlWriter.startTag("", "pushinfo");
									xmlWriter.attribute("", "type", "UpdateFriend");
								xmlWriter.endTag("", "pushinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
						
					// Asks for app version info, sending only the user id.
					case FORM_APP_VERSION_INFO:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "getappversioninfo");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					// Sends only the user id with the recommendation request type.
					case FORM_APP_RECOMMENDATION:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "recommendation");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
						
					// Blocks the single number in value[0]; unlike the full list update it writes
					// lastSync without checking the stored date first.
					case FORM_APP_SYNC_BLOCK:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "synccontact");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
								
								xmlWriter.startTag("", "contactlist");
				            		xmlWriter.attribute("", "lastSync", sp.getStringSharedPreference("recent_sync_date_xml"));
	
				            		xmlWriter.startTag("", "contact");
					            		xmlWriter.attribute("", "command", "block");
				            			xmlWriter.startTag("", "mdn");
					            			xmlWriter.text(value[0]);
					            		xmlWriter.endTag("", "mdn");
				            		xmlWriter.endTag("", "contact");
								xmlWriter.endTag("", "contactlist");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
					
					// Unblocks the single number in value[0], with the same lastSync handling as
					// the block form.
					case FORM_APP_SYNC_UNBLOCK:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "synccontact");
									xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");

								xmlWriter.startTag("", "contactlist");
				            		xmlWriter.attribute("", "lastSync", sp.getStringSharedPreference("recent_sync_date_xml"));
					
				            		xmlWriter.startTag("", "contact");
					            		xmlWriter.attribute("", "command", "unblock");
				            			xmlWriter.startTag("", "mdn");
					            			xmlWriter.text(value[0]);
					            		xmlWriter.endTag("", "mdn");
				            		xmlWriter.endTag("", "contact");
							xmlWriter.endTag("", "contactlist");
						xmlWriter.endTag("", "request");
					xmlWriter.endTag("", "message");
					break;
	
					// value[0] becomes the errorinfo text of the adb log report.
					case FORM_REPORT_ADB_LOG:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "error_adblog");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
	
								xmlWriter.startTag("", "errorinfo");
									xmlWriter.text(value[0]);
								xmlWriter.endTag("", "errorinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
						break;
	
					// value[0] becomes the errorinfo text of the exception report.
					case FORM_REPORT_EXCEPTION_LOG:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());
	
							xmlWriter.startTag("", "request");
								xmlWriter.attribute("", "type", "error_exception");
	
								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
	
								xmlWriter.startTag("", "errorinfo");
									xmlWriter.text(value[0]);
								xmlWriter.endTag("", "errorinfo");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
					break;
					// Sends only the user id with the ping request type.
					case FORM_PING:
						xmlWriter.startTag("", "message");
							xmlWriter.attribute("", "xmlns", xmlns);
							xmlWriter.attribute("", "locale", GlobalPreferences.getCurrentLocale());

							xmlWriter.startTag("", "request");
							xmlWriter.attribute("", "type", "ping");

								xmlWriter.startTag("", "userid");
									xmlWriter.text(sp.getStringSharedPreference("prefs_user_id"));
								xmlWriter.endTag("", "userid");
							xmlWriter.endTag("", "request");
						xmlWriter.endTag("", "message");
		
					break;
					// An unknown form writes no elements, so the body is just the XML declaration.
					default:
					break;
				}

				// endDocument closes any start tags left open and flushes the serializer into
				// stringWriter.
				xmlWriter.endDocument();
	
				}
				catch(Exception e){
					e.printStackTrace();
					Util.getInstance().sendErrorReport(e);
				}
	
				// Taken after the catch block, so a failure partway through returns whatever XML
				// was written up to that point.
				body = stringWriter.toString();
		}

		return body;
	}

}
