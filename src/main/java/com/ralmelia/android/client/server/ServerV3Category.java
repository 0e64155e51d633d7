/*
 * Fetches category labels from the "category" endpoint and keeps them, with a last-modified stamp,
 * in a file cache. generateRequest builds a GET and adds carrier, brand and device headers. The
 * overridden addRequiredHeaders adds If-Modified-Since while a stamp is held. processResponse
 * parses the "labels" array. If labels come back, it stores them with the request timestamp,
 * notifies the delegate and writes the cache. If they are absent, it only notifies, so the held
 * list stays. createFromCache rebuilds an instance from that file, rejecting it when its version
 * or cache key differs.
 */
package com.ralmelia.android.client.server;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralmelia.android.client.data.CategoryLabel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaApplication;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.json.JSONParseEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.AbstractHttpMessage;
import org.json.JSONObject;

public class ServerV3Category extends ServerRequest {
    // Cache varaiable.
    private static final int CACHE_VERSION = 3;

    private static final String FILE_CACHE_NAME = "categories.dat";
    private static final String FILE_CACHE_NAME_DEFAULT = "categoriesDef.dat";

    /**
     * Experience ID 1 reads and writes "categoriesDef.dat" and every other experience uses
     * "categories.dat", so the two caches never overwrite each other.
     */
    private static String cacheFileName() {
        return RalmeliaModel.sharedInstance().getExperienceID() == 1 ? FILE_CACHE_NAME_DEFAULT : FILE_CACHE_NAME;
    }

    /**
     * Exception that is thrown if the cache persisted on disk is not in the expected format, and will require
     * discarding.
     */
    public static class IncompatibleCacheFormatException extends IOException {
        private static final long serialVersionUID = -4574005502414129732L;

        public IncompatibleCacheFormatException() {
        }

        public IncompatibleCacheFormatException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Exception that is thrown if the cache persisted on disk has a different cache key than expected, and will
     * require discarding.
     */
    public static class IncompatibleCacheKeyException extends IOException {
        private static final long serialVersionUID = -8763475300067600076L;

        public IncompatibleCacheKeyException() {
        }

        public IncompatibleCacheKeyException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Product, model and device are joined with slashes and sent as the X-Ralmelia-Device header.
     */
    protected static final String PRODUCT = Build.PRODUCT + "/" + Build.MODEL + "/" + Build.DEVICE;

    /**
     * A sentinel meaning no stamp is held; addRequiredHeaders compares against it with equals to
     * decide whether to send If-Modified-Since.
     */
    protected static final String NOT_MODIFIED = "";

    public ServerV3Category(Delegate delegate) {
        // Starts with no categories and no stamp, so the first request always asks for the full
        // list.
        this(delegate, null, NOT_MODIFIED);
    }

    public ServerV3Category(Delegate delegate, List<CategoryLabel> category, String lastModified) {
        super(delegate);

        // A null stamp is normalized so the equals check in addRequiredHeaders and writeUTF in
        // saveToCache, which throws on null, never see null.
        if (lastModified == null) {
            lastModified = NOT_MODIFIED;
        }

        fCategory = category;
        this.lastModified = lastModified;
    }

    @Override
    protected HttpUriRequest generateRequest() {
        // generateBaseRequest calls the overridden addRequiredHeaders below, so If-Modified-Since
        // is already set on the returned GET.
        HttpGet get = generateBaseRequest("category");

        // Setup values for the mobile network headers.
        String mNO = getNetworkOperator();
        String mNB = getNetworkBrand();
        String mD = getProduct();
        // A null brand is replaced before it is logged and set as the X-Ralmelia-MNO header.
        if (mNB == null) {
            mNB = "";
        }
        Log.d("Ralmelia", "Phone info: " + mNO + ":" + mNB + ":" + mD);

        // Set new mobile network headers.
        get.setHeader("X-Ralmelia-MNOActual", mNO);
        get.setHeader("X-Ralmelia-MNO", mNB);
        get.setHeader("X-Ralmelia-Device", mD);

        return get;
    }

    @Override
    protected void addRequiredHeaders(AbstractHttpMessage get) {
        super.addRequiredHeaders(get);

        if (!NOT_MODIFIED.equals(lastModified)) {
            get.addHeader("If-Modified-Since", lastModified);
        }
    }

    /**
     * The key for the caching services.
     * 
     * @return The cache key to use for this server request.
     */
    public static String cacheKey() {
        // The key ties a cache file to brand, experience and language; brand 5, experience 2 and
        // language "en" give "category/5/2/en".
        RalmeliaSettings s = RalmeliaSettings.sharedInstance();
        RalmeliaModel m = RalmeliaModel.sharedInstance();

        return "category/" + s.getBrandID() + "/" + m.getExperienceID() + "/" + s.getLanguage();
    }

    /* mobile network accessor methods. */

    /**
     * @brief Returns the network operator for the device requesting this ServerV3Category object.
     * */
    private String getNetworkOperator() {
        // Gives "UNKNOWN" when no TelephonyManager is available; otherwise the operator name
        // followed by the operator code in parentheses.
        String NOString = "UNKNOWN";
        String mccmnc = "NO MCC MNC";
        TelephonyManager tm = ((TelephonyManager) RalmeliaApplication.sharedApplication().getSystemService(
                Context.TELEPHONY_SERVICE));
        if (tm != null) {
            NOString = tm.getNetworkOperatorName();
            mccmnc = tm.getNetworkOperator();
            NOString += " (" + mccmnc + ")";
        }
        return NOString;
    }

    /**
     * @brief Returns the network brand for the device requesting this ServerV3Category object.
     */
    private String getNetworkBrand() {
        return Build.BRAND;
    }

    /**
     * @brief Returns the product for the device requesting this ServerV3Category object.
     */
    private String getProduct() {
        return PRODUCT;
    }

    /**
     * Reads the layout saveToCache writes: an int version, the UTF cache key, the UTF stamp, then
     * the serialized label list. A missing file makes openFileInput throw. A version or key
     * mismatch throws one of the two nested exceptions, which tells the caller to discard the
     * file.
     */
    public static ServerV3Category createFromCache(String cacheKey, Delegate delegate) throws IOException,
            ClassNotFoundException {

        ObjectInputStream ois;
        // Lets load the cache file.
        InputStream in = RalmeliaApplication.sharedApplication().openFileInput(cacheFileName());
        try {
            ois = new ObjectInputStream(in);
        } catch (IOException e) {
            // A file too short for the stream header is closed before the failure is passed on.
            in.close();
            throw e;
        }

        // The finally closes the object stream, and with it the file stream, on both success and
        // the mismatch throws.
        try {
            int version = ois.readInt();
            if (CACHE_VERSION != version) {
                throw new IncompatibleCacheFormatException(String.format("Expected version %d", CACHE_VERSION));
            }

            String key = ois.readUTF();
            if (!cacheKey.equals(key)) {
                throw new IncompatibleCacheKeyException(String.format("Expected cache key \"%s\", got \"%s\"", cacheKey,
                        key));
            }

            // The one-argument constructor is used, then the stamp and list are overwritten with
            // the stored values.
            ServerV3Category categoryRequest = new ServerV3Category(delegate);
            categoryRequest.lastModified = ois.readUTF();
            categoryRequest.fCategory = (List<CategoryLabel>) ois.readObject();
            Log.v("Test", "****************** loading cats from serverv3category cache="
                    + categoryRequest.fCategory.toString());

            return categoryRequest;

        } finally {
            ois.close();
        }
    }

    /**
     * Writes fields in the exact order createFromCache reads them, using the cache key current at
     * write time. On any IOException the file is deleted, so a half-written cache is not read back
     * later.
     */
    private void saveToCache() {
        try {
            // Lets save the cache file.
            ObjectOutputStream oos = new ObjectOutputStream(RalmeliaApplication.sharedApplication().openFileOutput(
                    cacheFileName(), Context.MODE_PRIVATE));

            try {
                oos.writeInt(CACHE_VERSION);
                oos.writeUTF(cacheKey());
                oos.writeUTF(lastModified);
                oos.writeObject(fCategory);

            } finally {
                oos.close();
            }
        } catch (IOException ex) {
            RalmeliaApplication.sharedApplication().deleteFile(cacheFileName());
        }
    }

    /**
     * Left empty because processResponse is overridden here and never calls it.
     */
    @Override
    protected void processResponseObject(JSONObject object, String requestTimestamp) throws RalmeliaParserException {
    }

    @Override
    public void processResponse(InputStream in, String requestTimestamp) throws IOException {
        // The flag stays true until parsed labels are accepted. Only while it is still true is an
        // IOException reported to the delegate and rethrown.
        boolean thrown = true;
        try {
            List<CategoryLabel> category = parse(in);
            if (category != null) {
                thrown = false;
                fCategory = category;
                // A null request timestamp becomes the sentinel, so the next request omits
                // If-Modified-Since.
                lastModified = requestTimestamp == null ? NOT_MODIFIED : requestTimestamp;
                fireComplete();
                Log.v("Ralmelia", "CategorySearch: Cache invalidated, persisting cache");
                saveToCache();

            } else {
                fireComplete();
                Log.v("Ralmelia", "CategorySearch: using cached data");
            }
        } catch (IOException ex) {
            if (thrown) {
                fireFailed(ex);
                throw ex;
            }
        }
    }

    /**
     * Returns null when the response has no "labels" key. Otherwise each map becomes a
     * CategoryLabel in the same order.
     */
    protected static List<CategoryLabel> parse(InputStream in) throws IOException {
        JSONParseEngine engine = new JSONParseEngine(in);
        HashMap<String, Object> obj = (HashMap<String, Object>) engine.parse();
        List<CategoryLabel> category = null;

        List<Map> array = (List<Map>) obj.get("labels");
        if (array != null) {
            int len = array.size();
            List<CategoryLabel> larray = new ArrayList<CategoryLabel>(len);
            for (int i = 0; i < len; ++i) {
                larray.add(new CategoryLabel(array.get(i)));
            }

            category = larray;
        }

        return category;
    }

    /** The returned category data. */
    private List<CategoryLabel> fCategory;

    /** The Last Modified date stamp for the category request to send back to the server. */
    private String lastModified;

    public List<CategoryLabel> getCategories() {
        return fCategory;
    }

    public String getLastModified() {
        return lastModified;
    }
}
