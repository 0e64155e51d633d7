package com.ralmelia.android.client.server;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Posts a client error report, as plain text, to the server. The server answers 204 when it has
 * taken the report.
 */
public class ServerV3LogClientError extends ServerRequest {

    private String fReport;

    public ServerV3LogClientError(ServerRequest.Delegate delegate, String report) {
        super(delegate);
        fReport = report;
    }

    @Override
    public HttpUriRequest generateRequest() {
        HttpPost post = new HttpPost(generateBaseURL("log_client_error").toString());
        addRequiredHeaders(post);
        post.setEntity(new StringEntity(fReport, ContentType.create("text/plain", "UTF-8")));
        return post;
    }

    @Override
    protected void processResponseObject(JSONObject object, String requestTimestamp) throws RalmeliaParserException {
    }
}
