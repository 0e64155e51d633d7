package com.ralmelia.android.client.server;

import com.ralmelia.android.client.application.LocManager;
import com.ralmelia.android.client.data.Affinity;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * @brief Request for server to delete an affinity.
 * 
 */
public class ServerV3DeleteAffinity extends ServerRequest {

    public ServerV3DeleteAffinity(Delegate delegate, Affinity delAffinity) {
        super(delegate);
        fDelAffinity = delAffinity;
    }

    /**
     * @brief Creates a request object with all approriate info to send a delete request and then pass it back to the
     *        caller.
     */
    @Override
    protected HttpUriRequest generateRequest() {

        LocManager locationManager = RalmeliaModel.sharedInstance().locationManager();

        StringBuffer url = new StringBuffer(getBaseURL());
        url.append("/api/v3.3/").append("user/affinity/");
        String affinityGroupName;
        // Group 2 holds the brands, everything else is sent as NCI.
        switch (fDelAffinity.getAffinityGroup()) {
        case Affinity.CHAIN:
            affinityGroupName = "CHN";
            break;
        default:
            affinityGroupName = "NCI";
            break;
        }
        // Group 2 and ID 17 give ".../user/affinity/CHN,17"; any other group is sent as NCI.
        url.append(affinityGroupName).append(',').append(fDelAffinity.getAffinityID());
        // Goto coordinates are added as the query only when a goto location is set.
        if (locationManager.isGotoSet()) {
            url.append("?lat=" + locationManager.getGotoLatitude() + "&lng=" + locationManager.getGotoLongitude());
        }

        HttpDelete del = new HttpDelete(url.toString());
        addRequiredHeaders(del);

        return del;
    }

    /**
     * The body is not read and the delegate is never notified for this request.
     */
    @Override
    public void processResponse(InputStream in, String requestTimestamp) throws IOException {
        // HACK: we do nothing.
    }

    @Override
    protected void processResponseObject(JSONObject object, String requestTimestamp) throws RalmeliaParserException {
        // HACK: we do nothing
    }

    /** The Affinity that the user has set to remove. */
    private Affinity fDelAffinity;

}
