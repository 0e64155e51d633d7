/*
 * Turns the current user's affinity learning mode on or off: POST to user/affinity/learning_mode
 * when the flag is true, DELETE when it is false. The server's reply is ignored.
 */
package com.ralmelia.android.client.server;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.AbstractHttpMessage;
import org.json.JSONObject;

/**
 * Enable/Disable Person-to-Place Affinity Learners for the Current User.
 * 
 */
public class ServerV3SetAffinityLearning extends ServerRequest
{
    private boolean fFlag;
    
    public ServerV3SetAffinityLearning(ServerRequest.Delegate delegate, boolean flag) {
        super(delegate);
        this.fFlag = flag;
    }
    
    @Override
    protected HttpUriRequest generateRequest() {
        StringBuffer sbuf = generateBaseURL("user/affinity/learning_mode");
        
        // The same object is kept under two types because addRequiredHeaders takes an
        // AbstractHttpMessage, while this method must return an HttpUriRequest.
        AbstractHttpMessage message;
        HttpUriRequest request;
        if (fFlag) {
            HttpPost post = new HttpPost(sbuf.toString());
            message = post;
            request = post;
        }
        else {
            HttpDelete delete = new HttpDelete(sbuf.toString());
            message = delete;
            request = delete;
        }
        
        addRequiredHeaders(message);
        
        return request;
    }
    
    @Override
    protected void processResponseObject(JSONObject jo, String filename) throws RalmeliaParserException {}

    /**
     * Left empty, so the response body is never read and the delegate gets no completion or
     * failure call from here.
     */
    @Override
    public void processResponse(InputStream in, String filename)
            throws IOException {}
}
