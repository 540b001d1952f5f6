/*
 * Holds one contact's fields as strings plus timestamps, flags and a ContactKind, and carries them
 * between Android components as a Parcelable. Getters turn null strings into "" through
 * preventNullException, while setters store values as given. isNewFriend and getIsUpdate compare
 * the stored times with a last-launch time read from shared preferences. writeToParcel and
 * readFromParcel must list fields in the same order, since a Parcel holds no field names.
 */
package com.cysanix.vell.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

public class ContactInfo implements Parcelable {
	/**
	 * Package-private fields, so code in this package can read or write them directly, bypassing
	 * the null-to-empty getters.
	 */
	String number = null;
	String name = null;
	String email = null;
	String fromContact = null;
	String greeting = null;
	String video_id = null;
	String status = null;
	String invite = null;
	String block = null;
	String inviteRequest = null;
	String new_video_id = null;
	/**
	 * isNewFriend compares addTime, and getIsUpdate compares downloadTime, against the same
	 * preference value.
	 */
	long 	addTime;
	ContactKind contactKind;	
	boolean removed = false;
	/**
	 * Defaults to true, and clear() leaves both removed and updated untouched.
	 */
	boolean updated = true;
	String thumb_video_id;
	String contact_id;
	long downloadTime;
	String displayName;
	
	/**
	 * Ordinals are written into parcels, so reordering or inserting constants changes what
	 * parcelled data decodes to.
	 */
	public static enum ContactKind {
		NONE,
		TWOWAY_FRIEND,
		ONEWAY_FRIEND,
		BLOCK,
		RECOMMEND,
		REQUEST,
		NEWFRIEND,
		UPDATEVELL
		
	}

	/**
	 * Starts with every string null, both times 0 and the kind NONE.
	 */
	public ContactInfo() {
		clear();
	}


	/**
	 * Leaves new_video_id, thumb_video_id and contactKind null, and removed and updated at their
	 * defaults false and true.
	 */
	public ContactInfo(String number, String name, String email, String fromContact, 
			String greeting, String video_id, String status, String invite,
			String block, String inviteRequest, long addTime, String contact_id, long downloadTime, String displayName) {
		this.number = number;
		this.name = name;
		this.email = email;
		this.fromContact = fromContact;
		this.greeting = greeting;
		this.video_id = video_id;
		this.status = status;
		this.invite = invite;
		this.block = block;
		this.inviteRequest = inviteRequest;
		this.addTime = addTime;
		this.contact_id = contact_id;
		this.downloadTime = downloadTime;
		this.displayName = displayName;

	}
	
	/**
	 * Same as the constructor above but also sets removed and updated; contactKind still starts
	 * null, and getContactKind returns it as is.
	 */
	public ContactInfo(String number, String name, String email, String fromContact, 
			String greeting, String video_id, String status, String invite,
			String block, String inviteRequest, long addTime, boolean removed, boolean updated, String contact_id, long downloadTime, String displayName) {
		this.number = number;
		this.name = name;
		this.email = email;
		this.fromContact = fromContact;
		this.greeting = greeting;
		this.video_id = video_id;
		this.status = status;
		this.invite = invite;
		this.block = block;
		this.inviteRequest = inviteRequest;
		this.addTime = addTime;
		this.removed = removed;
		this.updated = updated;
		this.contact_id = contact_id;
		this.downloadTime = downloadTime;
		this.displayName = displayName;

	}

	public void clear() {
		number = null;
		name = null;
		email = null;
		fromContact = null;
		greeting = null;
		video_id = null;
		status = null;
		invite = null;
		block = null;
		inviteRequest = null;
		new_video_id = null;
		addTime = 0;
		contactKind = ContactKind.NONE;
		thumb_video_id = null;
		contact_id = null;
		downloadTime = 0;
		displayName = null;
	}
	
	/**
	 * Maps null to "" and returns any other string unchanged, so the getters built on it never
	 * hand back null.
	 */
	public String preventNullException(String string){
		
		return string==null? "" : string;
	}
	
	public String getNumber() {
		return preventNullException(number);
	}
	
	/**
	 * Returns "" for a null number instead of passing null to Util.convertGlobalToNational.
	 */
	public String getNationalNumber(){
		return (number!=null? Util.convertGlobalToNational(number): "");
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Falls back to the display name when name is null, so a contact with only displayName "abc"
	 * reports "abc"; if both are null the result is "".
	 */
	public String getName() {
		return (name!=null? preventNullException(name) : this.getDisplayName());
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getDisplayName() {
		return preventNullException(displayName);
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmail() {
		return preventNullException(email);
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFromContact() {
		return preventNullException(fromContact);
	}

	public void setFromContact(String fromContact) {
		this.fromContact = fromContact;
	}

	public String getGreeting() {
		return preventNullException(greeting);
	}

	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public String getVideoId() {
		return preventNullException(video_id);
	}

	public void setVideoId(String video_id) {
		this.video_id = video_id;
	}
	
	public String getStatus() {
		return preventNullException(status);
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getInvite() {
		return preventNullException(invite);
	}

	public void setInvite(String invite) {
		this.invite = invite;
	}
	
	public String getBlock() {
		return preventNullException(block);
	}

	public void setBlock(String block) {
		this.block = block;
	}
	
	public String getInviteRequest() {
		return preventNullException(inviteRequest);
	}

	public void setInviteRequest(String inviteRequest) {
		this.inviteRequest = inviteRequest;
	}
	
	public String getNewVideoId() {
		return preventNullException(new_video_id);
	}

	public void setNewVideoId(String new_video_id) {
		this.new_video_id = new_video_id;
	}

	public void setAddTime(long time){
		this.addTime = time;
	}
	
	public long getAddTime(){
		return this.addTime;
	}

	public void setRemoved(boolean removed){
		this.removed = removed;
	}

	public boolean getRemoved(){
		return this.removed;
	}
	
	public void setUpdated(boolean updated){
		this.updated = updated;
	}
	
	public boolean getUpdated(){
		return this.updated;
	}
	
	public void setContactId(String contact_id){
		this.contact_id= contact_id;
	}
	
	public void setDownloadTime(long downloadTime){
		this.downloadTime= downloadTime;
	}
	
	public long getDownloadTime(){
		return this.downloadTime;
	}
	

	public String getContactId(){
		return preventNullException(this.contact_id);
	}
	
	/**
	 * True only when addTime is strictly later than the stored last launch time; with equal
	 * values, e.g. both 1000, the contact is not new.
	 */
	public boolean isNewFriend() {
		SharedPrefUtils prefs = SharedPrefUtils.getInstance();
		long lastLaunchTime = prefs.getLongSharedPreference("prefs_last_friend_launch_time");
		return (this.addTime > lastLaunchTime ?  true : false) ; 
	}
	
	/**
	 * Same comparison as isNewFriend but on downloadTime, logging the result before returning it.
	 */
	public boolean getIsUpdate() {
		boolean isUpdate = false;
		SharedPrefUtils prefs = SharedPrefUtils.getInstance();
		long lastLaunchTime = prefs.getLongSharedPreference("prefs_last_friend_launch_time");
		if(this.downloadTime > lastLaunchTime){
			isUpdate = true;
		}
		Ln.e("getIsUpdate : " +isUpdate);
		return isUpdate ; 
	}
	
	public void setContactKind(ContactKind kind){
		this.contactKind = kind;
	}
	
	public ContactKind getContactKind(){
		return this.contactKind;
	}
	
	public void setThumbVideoId(String thumb_video_id){
		this.thumb_video_id = thumb_video_id;
	}
	
	public String getThumbVideoId(){
		return preventNullException(this.thumb_video_id);
	}
	
	/**
	 * Only strings, longs and ints are written, so no special contents are reported.
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Rebuilds instances through the private Parcel constructor; newArray serves typed array
	 * creation for Parcel readers.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ContactInfo createFromParcel(Parcel in) {
			return new ContactInfo(in);
		}

		public ContactInfo[] newArray(int size) {
			return new ContactInfo[size];
		}
	};
	
	/**
	 * Writes the strings, then both times, displayName, the flags as 1 or 0, and the kind's
	 * ordinal. A null kind is written as 0, so it reads back as NONE, and ONEWAY_FRIEND, for
	 * example, is written as 2.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.number);
		dest.writeString(this.name);
		dest.writeString(this.email);
		dest.writeString(this.fromContact);
		dest.writeString(this.greeting);
		dest.writeString(this.video_id);
		dest.writeString(this.status);
		dest.writeString(this.invite);
		dest.writeString(this.block);
		dest.writeString(this.inviteRequest);
		dest.writeString(this.thumb_video_id);
		dest.writeString(this.contact_id);
		dest.writeString(this.new_video_id);
		dest.writeLong(this.addTime);
		dest.writeLong(this.downloadTime);
		dest.writeString(this.displayName);
		dest.writeInt(this.removed ? 1 : 0);
		dest.writeInt(this.updated ? 1 : 0);
		dest.writeInt(this.contactKind == null ? 0 : this.contactKind.ordinal());
	}
	
	/**
	 * Must mirror writeToParcel exactly; an added or reordered field shifts every later read.
	 */
	public void readFromParcel(Parcel in) {
		this.number = in.readString();
		this.name = in.readString();
		this.email = in.readString();
		this.fromContact = in.readString();
		this.greeting = in.readString();
		this.video_id = in.readString();
		this.status = in.readString();
		this.invite = in.readString();
		this.block = in.readString();
		this.inviteRequest = in.readString();
		this.thumb_video_id = in.readString();
		this.contact_id = in.readString();
		this.new_video_id = in.readString();
		this.addTime = in.readLong();
		this.downloadTime = in.readLong();
		this.displayName = in.readString();
		this.removed = in.readInt() == 1;
		this.updated = in.readInt() == 1;
		// Indexes values() by the stored ordinal; a value outside 0 to 7 throws
		// ArrayIndexOutOfBoundsException.
		this.contactKind = ContactKind.values()[in.readInt()];
	}
	
	/**
	 * Used only by CREATOR to restore an instance from a parcel.
	 */
	private ContactInfo(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Debug text in a tag-like layout with CRLF line breaks. It prints the raw fields, so nulls
	 * appear as "null", and the times, thumb, contact and new video ids, displayName and kind are
	 * left out.
	 */
	public String toString() {
		return "<CONTACT\r\n" + "\t" + "MDN=\"" + this.number + "\"\r\n"
				+ "\t" + "NAME=\"" + this.name + "\"\r\n" + "\t" + "EMAIL=\"" + this.email + "\"\r\n" 
				+ "\t" + "FROMCONTACT=\"" + this.fromContact + "\"\r\n"
				+ "\t" + "GREETING=\"" + this.greeting + "\"\r\n" + "\t" + "VIDEOID=\"" + this.video_id + "\"\r\n"
				+ "\t" + "STATUS=\"" + this.status + "\"\r\n" + "\t" + "INVITE=\"" + this.invite + "\"\r\n"
				+ "\t" + "BLOCK=\"" + this.block + "\"\r\n" + "\t" + "INVITEREQ=\"" + this.inviteRequest + "\"\r\n"
				+ "\t" + "REMOVED=\"" + this.removed + "\"\r\n" + "\t" + "UPDATED=\"" + this.updated + "\"\r\n"
				+ "/>";
	}
	
}
