/*
 * Carries the VK error code beside the message; Api.call throws it whenever a reply has an error
 * object.
 */
package com.elvaza.kate.api;

/**
 * An "error" object in a VK reply.
 */
public class KException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * 0 when the reply gave no numeric code, since Api.call reads it with optInt.
	 */
	public int error_code;

	public KException(int error_code, String message) {
		super(message);
		this.error_code = error_code;
	}
}
