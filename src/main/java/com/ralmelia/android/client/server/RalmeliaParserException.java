package com.ralmelia.android.client.server;

/**
 * This is thrown if there is a problem with the Ralmelia service being used.
 */
public class RalmeliaParserException extends Exception {
	/**
	 * Fixed serialization ID; keep it unchanged so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -8427119064810668938L;

	/**
	 * Constructs a new instance of this class with its walkback filled in.
	 * 
	 * @param detailMessage Error message.
	 */
	public RalmeliaParserException(String detailMessage, Throwable throwable) {
		// Keeps the underlying failure as the cause, so it stays visible in stack traces.
		super(detailMessage, throwable);
	}

	/**
	 * Constructs a new instance of this class with its walkback filled in.
	 * 
	 * @param detailMessage Error message.
	 */
	public RalmeliaParserException(String detailMessage) {
		super(detailMessage);
	}

}
