/*
 * An IOException that keeps, beside its message, the response content tied to the protocol
 * failure, which getContent returns.
 */
package com.ralmelia.android.client.server;

import java.io.IOException;

public class RalmeliaProtocolException extends IOException {
	private static final long serialVersionUID = -8336471282063454272L;
	
	private String fContent;
	
	public RalmeliaProtocolException(String detailMessage, String content) {
		super(detailMessage);
		fContent = content;
	}
	
	public String getContent() {
	    return fContent;
	}

}
