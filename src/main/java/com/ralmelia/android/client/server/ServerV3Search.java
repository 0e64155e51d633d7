/*
 * Fetches nearby points of interest from the server's poi/search endpoint and turns the JSON reply
 * into lists that callers read through the getters. generateRequest builds the GET URL from the
 * location manager and the optional SearchFilter. processResponse copies the raw reply into
 * poi.dat while parsing it, so initFromSavedFile can rebuild the same result later without a
 * network call. The private parser splits experiences into brand, local and remote groups, turns
 * each POI into a PointOfInterest, and notifies the delegate only after every field has been
 * assigned. Until a response has been parsed, the result getters return null.
 */
package com.ralmelia.android.client.server;

import android.content.Context;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.application.LocManager;
import com.ralmelia.android.client.data.CategoryLabel;
import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.data.LocationFYI;
import com.ralmelia.android.client.data.ParseSupport;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.data.PolyLocation;
import com.ralmelia.android.client.data.SearchFilter;
import com.ralmelia.android.client.geodelicbuild.RalmeliaApplication;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.json.JSONParseEngine;
import com.ralmelia.android.client.utils.TeeInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Perform a Search Request. You can get some filtered info about this request
 * from the following accessor functions: {@link #getPois()},
 * {@link #getStreet()}, {@link #getNeighborhood()}, {@link #getCity()}, {@link #getState()},
 * {@link #getFilter()}, and {@link #getDistances()}. Note that these functions
 * return 'null' until the request has been made and processed.
 * 
 */
public class ServerV3Search extends ServerRequest
{
    /**
     * Sent as the count parameter; a search rebuilt from the saved file always uses 20.
     */
    private int fNumResult;
    private ArrayList<PointOfInterest> pois;
    private String street;
    private String neighborhood;
    private String city;
    private String state;
    private SearchFilter filter;
    /**
     * Filled from the response's "distances" and "radii" arrays; each stays null when its key is
     * missing from the reply.
     */
    private double[] fDistances;
    private double[] fRadii;
    /**
     * Adds ui_action=1 to the URL, but only when a filter is also set, because the check sits
     * inside the filter block.
     */
    private boolean fSearchFlag;
    
    /**
     * Taken from the response; if more than one experience counts as the brand experience, the
     * last one wins.
     */
    private Experience brandExperience;
    private ArrayList<Experience> localExperiences;
    private ArrayList<Experience> remoteExperiences;
    
    private ArrayList<LocationFYI> info;
    
    public boolean isSearch() {
        return fSearchFlag;
    }
    
    public void setSearch(boolean searchFlag) {
        this.fSearchFlag = searchFlag;
    }
    
    /*
     * Rebuilds a search result from the response saved by the last request,
     * or returns null if it cannot be read.
     */
    public static ServerV3Search initFromSavedFile() {
        // Parses through the private overload, so the file being read is not copied back into
        // poi.dat; a missing file or any parse exception gives null.
        ServerV3Search req = null;
        try {
            InputStream strm = RalmeliaApplication.sharedApplication().openFileInput("poi.dat");
            req = new ServerV3Search(null,20);
            try { req.processResponse(strm); } finally { strm.close(); }
        }
        catch (Exception e) {
            req = null;
        }
        
        return req;
    }

    public ServerV3Search(Delegate delegate, int numResults) {
        super(delegate);
        this.fNumResult = numResults;
    }

    public void setSearchFilter(SearchFilter filter) {
        this.filter = filter;
    }
    
    public ArrayList<PointOfInterest> getPois() {
        return pois;
    }

    public String getStreet() {
        return street;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public SearchFilter getFilter() {
        return filter;
    }
    
    public double[] getDistances() {
        return fDistances;
    }
    
    public double[] getRadii() {
        return fRadii;
    }

    public Experience getBrandExperience() {
        return this.brandExperience;
    }

    public ArrayList<Experience> getLocalExperiences() {
        return this.localExperiences;
    }

    public ArrayList<Experience> getRemoteExperiences() {
        return this.remoteExperiences;
    }

    public ArrayList<LocationFYI> getLocationFYI() {
        return info;
    }
    
    @Override
    protected HttpUriRequest generateRequest() {
        // we need our current location from the LocationManager
        LocManager loc = RalmeliaModel.sharedInstance().locationManager();
        // With neither a goto point nor a GPS fix there is no position to search around, so no
        // request is made.
        if (!loc.isGotoSet() && !loc.isGPSSet())
            return null;

        StringBuffer sbuf = generateBaseURL("poi/search");

        sbuf.append("?count=").append(fNumResult);
        
        // Coordinates come only from the goto point; when only GPS is set, the URL carries no
        // lat/lng.
        if (loc.isGotoSet()) {
            sbuf.append("&lat=" + loc.getGotoLatitude() + "&lng=" + loc.getGotoLongitude());
        }
        
        if (filter != null) {
            if (filter.getCatLabels() != null) {
                // Each label adds its own label_id/label_type pair, so the query string repeats
                // these keys once per label.
                for (CategoryLabel cl_i : filter.getCatLabels()) {
                    sbuf.append("&label_id=").append(cl_i.getIdent());
                    sbuf.append("&label_type=").append(cl_i.getType());
                }
            }
            if (filter.getSearch() != null) {
                try {
                    // Free text is form-encoded, for example "coffee shop" becomes "coffee+shop";
                    // if encoding fails the q parameter is left out.
                    String str = URLEncoder.encode(filter.getSearch(), "UTF-8");
                    sbuf.append("&q=").append(str);
                }
                catch (UnsupportedEncodingException ex) {
                    // DO NOTHING
                }
            }
            if (filter.getBrandName() != null) {
                // The brand name only switches this parameter on; the value sent is the brand ID
                // from settings.
                int brandID = RalmeliaSettings.sharedInstance().getBrandID();
                sbuf.append("&brand_filter=").append(brandID);
            }
            if (fSearchFlag) {
                sbuf.append("&ui_action=1");
            }
        }

        HttpGet get = new HttpGet(sbuf.toString());
        addRequiredHeaders(get);
        setLocationLabel(get);

        return get;
    }
    
    private String distanceToString(double feet) {
        String dist = null;
        // Under 1000 ft the result is whole feet, e.g. 999.9 becomes "999 ft". Below 10 miles it
        // shows one truncated decimal, e.g. 2640 ft is 0.5 mi, giving "0.5 mi". At 10 miles or
        // more it shows whole miles, e.g. 60000 ft is about 11.36 mi, giving "11 mi".
        if (feet < 1000) {
            dist = (int)feet + " ft";
        }
        else {
            double miles = feet / 5280.0;
            if (miles < 10) {
                int unit = (int)Math.floor(miles);
                // The tenths digit is truncated, not rounded: 1.96 mi gives unit 1 and fract 19 -
                // 10 = 9, so "1.9 mi"; exactly 5280 ft gives fract 0 and prints "1 mi".
                int fract = (int)Math.floor(miles * 10) - (unit * 10);
                if (fract == 0) {
                    dist = unit + " mi";
                }
                else {
                    dist = unit + "." + fract + " mi";
                }
            }
            else {
                dist = (int)miles + " mi";
            }
        }
        return dist;
    }

    /**
     * Left empty because this request parses the raw stream in processResponse rather than a
     * prebuilt JSONObject.
     */
    @Override
    protected void processResponseObject(JSONObject jo, String filename) throws RalmeliaParserException {
    }
    
    private void processResponse(InputStream in) throws IOException {
        try {
            JSONParseEngine engine = new JSONParseEngine(in);
            HashMap obj = (HashMap)engine.parse();
    
            // Find the list of experiences and separate them, then
            // ask the ImageQueue to load the icons.
            @SuppressWarnings("unchecked")
            ArrayList<HashMap> arrExps = (ArrayList<HashMap>)obj.get("experiences");
            int arr_size = arrExps == null ? 0 : arrExps.size();
            ArrayList<Experience> tmpLocalExp = new ArrayList<Experience>(arr_size / 2);
            ArrayList<Experience> tmpRemoteExp = new ArrayList<Experience>(arr_size);
            Experience default_experience = null;
            if (arrExps != null) {
                RalmeliaModel model = RalmeliaModel.sharedInstance();
                RalmeliaSettings settings = RalmeliaSettings.sharedInstance();
                for (HashMap map_i : arrExps) {
                    Experience exp_i = new Experience(map_i);
                    boolean retrieveIcons = true;
                    // The order of these tests matters: a brand experience is never placed in the
                    // local or remote lists, and the current experience is dropped entirely and
                    // gets no icon request.
                    if (settings.isBrandExperience(exp_i)) {
                        default_experience = exp_i;
                    }
                    else if (model.isCurrentExperience(exp_i)) {
                        retrieveIcons = false;
                    }
                    else if (exp_i.getAvailAtMyLocation()) {
                        tmpLocalExp.add(exp_i);
                    }
                    else {
                        tmpRemoteExp.add(exp_i);
                    }
                    if (retrieveIcons) {
                        ImageQueue.sharedQueue().imageForExperience(exp_i);
                    }
                }
            }
            // The lists are built in temporaries and assigned together, so one parse fully
            // replaces the previous result.
            this.localExperiences = tmpLocalExp;
            this.remoteExperiences = tmpRemoteExp;
            this.brandExperience = default_experience;
            // Compile the POIs.
            ArrayList<PointOfInterest> tmpPOI = new ArrayList<PointOfInterest>();
            Iterator<HashMap> iter = ((ArrayList<HashMap>)obj.get("pois")).iterator();
            while (iter.hasNext()) {
                HashMap hashmap_i = iter.next();
                PointOfInterest poi = jsonToPOI(hashmap_i);
                tmpPOI.add(poi);
            }
            this.pois = tmpPOI;
            // Other details.
            this.street       = (String)obj.get("street");
            this.neighborhood = (String)obj.get("neighborhood");
            this.city         = (String)obj.get("city");
            this.state        = (String)obj.get("state");
            // JSON numbers may be integers or doubles, so each element goes through Number before
            // conversion.
            ArrayList distances = (ArrayList)obj.get("distances");
            if (distances != null) {
                fDistances = new double[distances.size()];
                for (int i = 0; i < fDistances.length; ++i) {
                    fDistances[i] = ((Number)distances.get(i)).doubleValue();
                }
            }
            ArrayList radii = (ArrayList)obj.get("radii");
            if (radii != null) {
                fRadii = new double[radii.size()];
                for (int i = 0; i < fRadii.length; ++i) {
                    fRadii[i] = ((Number)radii.get(i)).doubleValue();
                }
            }
            // Location info entries.
            ArrayList<LocationFYI> tmpFYI = new ArrayList<LocationFYI>();
            ArrayList<HashMap> tmpInfo = (ArrayList<HashMap>)obj.get("info");
            if (tmpInfo != null) {
                Iterator<HashMap> iter2 = tmpInfo.iterator();
                while (iter2.hasNext()) {
                    HashMap hashmap_i = iter2.next();
                    LocationFYI fyi = new LocationFYI(hashmap_i);
                    tmpFYI.add(fyi);
                }
            }
            // The model's FYI list is cleared only when the reply has entries; an empty or absent
            // "info" leaves the earlier entries in the model.
            if (tmpFYI.size() > 0) {
                RalmeliaModel.sharedInstance().clearFYIList();
            }
            this.info = tmpFYI;

            // The delegate is notified only after every field above is assigned, so getters called
            // from the callback see the new data.
            fireComplete();
        }
        catch (IOException ex) {
            // The delegate learns of the failure first, then the exception is rethrown so the
            // caller sees it too.
            fireFailed(ex);
            throw ex;
        }
    }
    
    @Override
    public void processResponse(InputStream in, String filename) throws IOException {
        // Bytes are written to poi.dat as the parser reads them, replacing the previous file, so
        // the saved copy matches what was parsed.
        OutputStream out = RalmeliaApplication.sharedApplication().openFileOutput("poi.dat", Context.MODE_PRIVATE);
        TeeInputStream tee = new TeeInputStream(in, out);
        try { processResponse(tee); } finally { tee.close(); }
    }

    private PointOfInterest jsonToPOI(HashMap poi) {
        PointOfInterest p = new PointOfInterest();

        p.setIdent( (Integer)poi.get("id") );
        p.setFlags(0);
        
        p.setUrl( (String)poi.get("url") );
        // Without a url the path is built from the id, e.g. id 42 gives "/api/v3.3/poi/42/".
        if (p.getUrl() == null)
            p.setUrl("/api/v3.3/poi/" + p.getIdent() + "/");
        
        p.setName( (String)poi.get("name") );
        if (p.getName() == null)
            p.setName("blank");
        
        p.setAddress( (String)poi.get("address") );
        p.setCity( (String)poi.get("city") );
        p.setState( (String)poi.get("state") );
        p.setZipcode( (String)poi.get("zipcode") );
        
        // The server distance is in meters; for example 100 m / 0.3048 is about 328.08 ft, shown
        // as "328 ft".
        double feet =  ((Double)poi.get("distance")) / 0.3048; // meters to feet
        p.setDistance( distanceToString(feet) );
        
        p.setV2image( (String)poi.get("image") );
        p.setV2icon( (String)poi.get("icon") );
        p.setV2color( ParseSupport.convertStringToColor((String)poi.get("color")) );
        
        p.setBrand( (HashMap)poi.get("brand") );
        p.setRating( (ArrayList)poi.get("rating") );
        p.setLocation( new PolyLocation( (HashMap)poi.get("geometry") ) );
        
        p.setBlurb( (String)poi.get("from the location") );
        
        // The score is optional; without it setScore is never called for this POI.
        ArrayList arr = (ArrayList)poi.get("score");
        if (arr != null) {
            double[] array = new double[arr.size()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = ((Number)arr.get(i)).doubleValue();
            }
            p.setScore(array);
        }
        
        // Entries are copied into a new String-to-String map, so every POI gets a map, empty when
        // "map" is absent.
        HashMap<String,String> maps = new HashMap<String,String>();
        HashMap hash = (HashMap)poi.get("map");
        if (hash != null) {
            for (Object entryObj : hash.entrySet()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String,String> entry = (Map.Entry<String, String>) entryObj;
                maps.put(entry.getKey(), entry.getValue());
            }
        }
        p.setMaps(maps);
        
        return p;
    }
}
