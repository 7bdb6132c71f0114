/*
 * Holds one chat message: row id, contact id, status code, text and timestamp. Only the status can
 * change after construction. It is kept in an AtomicInteger, so setStatus and getStatus see the
 * latest value across threads without locking. equals and hashCode compare all five values, status
 * included, so a message whose status changes no longer equals or hashes as it did before.
 */
package com.melvario.btcom.storage;

import java.util.concurrent.atomic.AtomicInteger;

public class ChatMessage {
	private final AtomicInteger status;
	private final String text;
	private final long timestamp;
	private final long id;
	private final long contactId;
	
	/**
	 * Creates a message that has not been stored yet, marked by id -1;
	 * ContactDatabase.insertMessage returns a copy that carries the real row id.
	 */
	public ChatMessage(long contactId, int status, String text, long timestamp) {
		this(-1, contactId, status, text, timestamp);
	}
	
	public ChatMessage(final long id, final long contactId, final int status, final String text, final long timestamp) {
		this.status = new AtomicInteger();
		this.id = id;
		this.contactId = contactId;
		this.status.set(status);
		this.text = text;
		this.timestamp = timestamp;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	
	public void setStatus(int status) {
		this.status.set(status);
	}

	/**
	 * @return the contactId
	 */
	public long getContactId() {
		return contactId;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status.get();
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChatMessage other = (ChatMessage) obj;
		if (id != other.id)
			return false;
		if (contactId != other.contactId)
			return false;
		if (status.get() != other.status.get())
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XORing its high and low 32-bit halves, then mixed in
		// with the usual multiply-by-31 scheme.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + (int) (contactId ^ (contactId >>> 32));
		result = prime * result + (status.get());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}
	
	
}
