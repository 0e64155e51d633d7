/*
 * Requests the category labels for the experience and keeps them for getCategory. It is a GET to
 * "mobile_init" that carries the location label. It overrides processResponse so that
 * ServerV3Category.parse reads the raw body, and it reports success or failure to its delegate
 * itself.
 */
package com.ralmelia.android.client.server;

import com.ralmelia.android.client.data.CategoryLabel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * The set-up request of an experience switch: fetches the category labels of the experience sent
 * in the X-Ralmelia-experience header, in the form ServerV3Category reads.
 */
public class ServerV3MobileInit extends ServerRequest {

    private ArrayList<CategoryLabel> fCategory;

    public ServerV3MobileInit(Delegate delegate) {
        super(delegate);
    }

    @Override
    protected HttpUriRequest generateRequest() {
        HttpGet get = generateBaseRequest("mobile_init");
        setLocationLabel(get);
        return get;
    }

    /**
     * Empty, because processResponse is overridden and reads the stream directly.
     */
    @Override
    protected void processResponseObject(JSONObject object, String requestTimestamp) throws RalmeliaParserException {
    }

    @Override
    public void processResponse(InputStream in, String requestTimestamp) throws IOException {
        // getCategory stays null until a response parses successfully.
        try {
            List<CategoryLabel> category = ServerV3Category.parse(in);
            // A null list from the parser counts as a failure, just like a read error.
            if (category == null) {
                throw new IOException("No labels for the experience");
            }
            fCategory = (ArrayList<CategoryLabel>) category;
            fireComplete();
        } catch (IOException ex) {
            // The delegate is told here, and the exception is then rethrown, so ServerConnection
            // only logs it.
            fireFailed(ex);
            throw ex;
        }
    }

    public ArrayList<CategoryLabel> getCategory() {
        return fCategory;
    }
}
