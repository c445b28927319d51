/*
 * Wraps a vector of notification items and exposes their titles, descriptions and dates as
 * separate arrays in list order, so index i of each array describes the same notification.
 * cleanList clears every item and drops the vector, after which only setNotificationList makes the
 * object usable again.
 */
package com.galtetia.model;

import java.util.Vector;

public class NotificationList {

	// ATRIBUTOS
	private Vector<NotificationItem> notificationlist;

	// CONSTRUCTORS
	public NotificationList() {
		super();
		this.notificationlist = new Vector<NotificationItem>();
	};
	public NotificationList(Vector<NotificationItem> notificationlist) {
		super();
		// Keeps the given vector itself, so the caller and this list see each other's changes.
		this.notificationlist = notificationlist;
	}

	public Vector<NotificationItem> getNotificationList() {
		return notificationlist;
	}

	public void setNotificationList(Vector<NotificationItem> ratelist) {
		this.notificationlist = ratelist;
	}

	public void addNotificationItem(NotificationItem ri) {
		this.notificationlist.addElement(ri);
	}

	public void addNotificationItem(String fecha, String titulo, String text) {
		// Arguments go to the item constructor in date, title, text order.
		this.notificationlist.addElement(new NotificationItem(fecha, titulo, text));
	}

	public void addNotificationItem() {
		this.notificationlist.addElement(new NotificationItem());
	}

	public NotificationItem getNotificationItem(int pos) {
		// Throws ArrayIndexOutOfBoundsException when pos is outside 0 to getCount()-1.
		return this.notificationlist.elementAt(pos);
	}

	public String[] getNotificationItemTitulos() {
		String[] toret = new String[this.notificationlist.size()];
		for (int i = 0; i < this.notificationlist.size(); i++) {
			toret[i] = this.notificationlist.elementAt(i).getTitle();
		}
		return toret;
	}

	public String[] getNotificationItemDescriptions() {
		String[] toret = new String[this.notificationlist.size()];
		for (int i = 0; i < this.notificationlist.size(); i++) {
			toret[i] = this.notificationlist.elementAt(i).getDescription();
		}
		return toret;
	}

	public String[] getNotificationItemfechas() {
		String[] toret = new String[this.notificationlist.size()];
		for (int i = 0; i < this.notificationlist.size(); i++) {
			toret[i] = this.notificationlist.elementAt(i).getDate();
		}
		return toret;
	}

	public int getCount() {
		return this.notificationlist.size();
	}

	public void cleanList() {
		for (int i = 0; i < this.notificationlist.size(); i++) {
			this.notificationlist.elementAt(i).cleanItem();
		}
		this.notificationlist.clear();
		// Any later call except setNotificationList throws NullPointerException, because the
		// vector is now null.
		this.notificationlist = null;
	}
}
