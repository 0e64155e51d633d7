/*
 * Fetches the user's affinities from "user/affinity/details". The base processResponse parses the
 * JSON and calls processResponseObject. That method reads the learning flag and builds a weight
 * map from the "affinity_profile" triples. It then fills an ordered map: "Brands" from the CHN
 * group, then "Learned Interests" from the NCI group. Each Affinity carries the weight looked up
 * by its group code and ID. getLearning and getAffinity expose the results.
 */
package com.ralmelia.android.client.server;

import com.ralmelia.android.client.data.Affinity;
import com.ralmelia.android.client.data.ParseSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerV3GetAffinity extends ServerRequest {

    /**
     * Constructs the request.
     */
    public ServerV3GetAffinity(Delegate delegate) {
        super(delegate);
    }

    @Override
    protected HttpUriRequest generateRequest() {
        return generateBaseRequest("user/affinity/details");
    }

    /**
     * Parses JSON label data.
     */
    private ArrayList<Affinity> parseAffinityLabels(int group, String gname, JSONObject obj,
            Map<AffinityProfile, Integer> weights) {
        // Each key of obj is an affinity ID as decimal text. Its value is either a plain name
        // string or an object with name, img_url and color.
        ArrayList<Affinity> list = new ArrayList<Affinity>();

        Iterator keys = obj.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();

            // A key that is not decimal text throws NumberFormatException, which is not caught
            // here.
            int id = Integer.parseInt(key);
            JSONObject label = obj.optJSONObject(key);
            String name;
            String imgURL = null;
            String color = "CCCCCC"; // Assign default color value

            // optJSONObject gives null when the value is not an object. The value is then read as
            // the name, with no image and the default color.
            if (label == null) {
                name = obj.optString(key);
            } else {
                name = label.optString("name");
                imgURL = label.optString("img_url");
                // The null fallback marks a missing color so the default can be applied.
                color = label.optString("color", null); // color format: 'F12345'
                if (color == null) {
                    // Fall back to the default color.
                    color = "CCCCCC";
                }
            }

            // Get the color's 32-bit value
            int colorInt = ParseSupport.convertStringToColor(color);

            // Get this affinity's weight.
            int weight = 0;
            // The lookup builds a new AffinityProfile, so it relies on its equals and hashCode.
            // For example, profile entry ["NCI", 42, 7] gives NCI label "42" a weight of 7, and
            // labels with no entry get 0.
            Integer wint = weights.get(new AffinityProfile(gname, id));
            if (wint == null) {
                weight = 0;
            } else {
                weight = wint;
            }

            // The image URL is only present when the label is given as an object.
            Affinity affinity = new Affinity(group, id, name, imgURL, colorInt, weight);
            list.add(affinity);
        }

        return list;
    }

    @Override
    protected void processResponseObject(JSONObject obj, String requestTimestamp) throws RalmeliaParserException {
        // optInt yields 0 for a missing key, so an absent learning_mode reads as false.
        fLearning = obj.optInt("learning_mode") != 0;

        // Parse the affinity profile.
        HashMap<AffinityProfile, Integer> mapWeight = new HashMap<AffinityProfile, Integer>();
        JSONArray profile = obj.optJSONArray("affinity_profile");
        if (profile != null) {
            int len = profile.length();
            for (int i = 0; i < len; ++i) {
                // Each profile entry is an array of group code, ID and weight. If a pair repeats,
                // the later weight replaces the earlier one.
                JSONArray entry = profile.optJSONArray(i);

                AffinityProfile p = new AffinityProfile(entry.optString(0), entry.optInt(1));
                mapWeight.put(p, entry.optInt(2));
            }
        }

        JSONObject affinity = obj.optJSONObject("affinity_labels");

        // We need to return a map this way, so we can ensure proper order.
        fAffinity = new LinkedHashMap<String, ArrayList<Affinity>>();
        if (affinity != null) {
            JSONObject group = affinity.optJSONObject("CHN");
            if (group != null) {
                fAffinity.put("Brands", parseAffinityLabels(Affinity.CHAIN, "CHN", group, mapWeight));
            }

            group = affinity.optJSONObject("NCI");
            if (group != null) {
                fAffinity.put("Learned Interests", parseAffinityLabels(Affinity.CATEGORY, "NCI", group, mapWeight));
            }
        }
    }

    /** The learning flag. */
    private boolean fLearning;
    /** The affinity for the user. */
    private LinkedHashMap<String, ArrayList<Affinity>> fAffinity = null;

    public boolean getLearning() {
        return fLearning;
    }

    public Map<String, ArrayList<Affinity>> getAffinity() {
        return fAffinity;
    }

    /**
     * Value key for the weight map. Both equals and hashCode use the type and the ID, so two
     * instances with the same pair find the same entry.
     */
    private static class AffinityProfile {
        private String fType;
        private int fID;

        AffinityProfile(String type, int id) {
            fType = type;
            fID = id;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + fID;
            result = prime * result + ((fType == null) ? 0 : fType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            AffinityProfile other = (AffinityProfile) obj;
            if (fID != other.fID) {
                return false;
            }
            if (fType == null) {
                if (other.fType != null) {
                    return false;
                }
            } else if (!fType.equals(other.fType)) {
                return false;
            }
            return true;
        }
    }

}
