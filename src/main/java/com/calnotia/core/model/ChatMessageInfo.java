/*
 * Holds a chat message's text, id and type; the fixed serialVersionUID keeps serialized copies
 * readable after compatible field changes.
 */
package com.calnotia.core.model;

import java.io.Serializable;

public class ChatMessageInfo implements Serializable {
	private static final long serialVersionUID = 7906674955014293782L;
	public String message;
	public String id;
	public String type;
}
