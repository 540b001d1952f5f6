/*
 * Immutable value for one server notification, filled once through the constructor; only type,
 * number, name and subject can be read back, while guid and time are stored with no getter.
 */
package com.cysanix.vell.receiver;

/* One notification of the notification list the server sends (XMLFactory.parseNotificationXMLNotiSet). */
public class NotifyInfo {
	private String guid;
	private String type;
	private long time;
	private String mdn;
	private String name;
	private String subject;

	public NotifyInfo(String guid, String type, long time, String mdn, String name, String subject) {
		this.guid = guid;
		this.type = type;
		this.time = time;
		this.mdn = mdn;
		this.name = name;
		this.subject = subject;
	}

	public String getType() {
		return type;
	}

	public String getMdn() {
		return mdn;
	}

	public String getName() {
		return name;
	}

	public String getSubject() {
		return subject;
	}
}
