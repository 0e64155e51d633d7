/*
 * Serializable description of one experience: id, name, background, splash and logo image URLs, a
 * short description, a landing GotoLocation, a map URL with a lat/lng bounding box, an auto-switch
 * flag and an availability flag. It is filled from a parsed JSON map or by setDemoData, and
 * equality and hashing use only the id. Serialization carries a subset of fields behind a version
 * number, so a deserialized copy has a null description, logo and landing point, and availability
 * false.
 */
package com.ralmelia.android.client.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Experience implements Serializable {
    /**
     * Field order here must match readObject. Short description, availability, image URL and goto
     * location are not written. The map URL, null without a map entry, goes as an object.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
        out.writeInt(ident);
        out.writeUTF(name);
        out.writeUTF(backgroundURL);
        out.writeUTF(splashURL);
        out.writeObject(mapURL);
        out.writeDouble(minLat);
        out.writeDouble(minLng);
        out.writeDouble(maxLat);
        out.writeDouble(maxLng);
        out.writeBoolean(autoSwitch);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // Rejects any stream whose leading long is not 1.
        long verID = in.readLong();
        if (verID != serialVersionUID)
            throw new ClassNotFoundException("Illegal version");
        ident = in.readInt();
        name = in.readUTF();
        backgroundURL = in.readUTF();
        splashURL = in.readUTF();
        mapURL = (String) in.readObject();
        minLat = in.readDouble();
        minLng = in.readDouble();
        maxLat = in.readDouble();
        maxLng = in.readDouble();
        autoSwitch = in.readBoolean();
    }

    public Experience() {
    }

    /**
     * Compares ids only. A non-Experience argument fails the cast and a null one fails on
     * obj.ident, and both exceptions map to false.
     */
    @Override
    public boolean equals(Object toObject) {
        try {
            Experience obj = (Experience) toObject;

            return (ident == obj.ident);
        } catch (ClassCastException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return ident;
    }

    /**
     * The id may arrive as a numeric string or a number. Any other type, or none, leaves ident at
     * 0, and a non-numeric string throws NumberFormatException.
     */
    public Experience(Map exp) {
        Object strIdent = exp.get("id");
        if (strIdent instanceof String)
            ident = Integer.parseInt((String) strIdent);
        else if (strIdent instanceof Number)
            ident = ((Number) strIdent).intValue();
        name = (String) exp.get("name");
        backgroundURL = (String) exp.get("background");
        splashURL = (String) exp.get("transition_image");
        short_description = (String) exp.get("short_description");
        availAtMyLocation = false;
        // Unboxing the cast value means a missing available key throws NullPointerException.
        if ((Boolean) exp.get("available"))
            availAtMyLocation = true;
        imageURL = (String) exp.get("logo_image");
        Map landing = (Map) exp.get("landing_point");
        if (landing != null) {
            // Coordinates are ordered longitude then latitude, so index 1 is latitude; a landing
            // point lacking them throws.
            List center = (List) landing.get("coordinates");
        	double latitude = ((Number) center.get(1)).doubleValue();
        	double longitude = ((Number) center.get(0)).doubleValue();
        	goto_location = new GotoLocation(name, latitude, longitude);
        }
        Map map = (Map) exp.get("map");
        // Without a map entry, mapURL stays null and all four bounds stay 0.0. With one, each
        // bound key must hold a number.
        if (map != null) {
            mapURL = (String) map.get("map_url");
            minLat = ((Number) map.get("minLat")).doubleValue();
            minLng = ((Number) map.get("minLng")).doubleValue();
            maxLat = ((Number) map.get("maxLat")).doubleValue();
            maxLng = ((Number) map.get("maxLng")).doubleValue();
        }
        // auto_switch is accepted as a string, number or boolean. "0" or 0 gives false, "2" or 5
        // gives true, and an absent or other-typed value leaves false.
        Object v = exp.get("auto_switch");
        if (v instanceof String)
            autoSwitch = (Integer.parseInt((String) v) != 0);
        else if (v instanceof Number)
            autoSwitch = (((Number) v).intValue() != 0);
        else if (v instanceof Boolean)
            autoSwitch = ((Boolean) v).booleanValue();
    }

    /**
     * Fills fields directly for built-in data and marks the experience available. fid is unboxed,
     * so null throws.
     */
    public void setDemoData(boolean fauto_switch, String fsplash_screen,
            String ficon, Integer fid, String fname, String fmap,
            String fbackground_url, String fshort_description) {

        autoSwitch = fauto_switch;
        splashURL = fsplash_screen;
        ident = fid;
        name = fname;
        backgroundURL = fbackground_url;
        short_description = fshort_description;
        imageURL = ficon;
        availAtMyLocation = true;

    }

    public int getIdent() {
        return ident;
    }

    public String getName() {
        return name;
    }

    public String getBackgroundURL() {
        return backgroundURL;
    }

    public String getSplashURL() {
        return splashURL;
    }

    public String getMapURL() {
        return mapURL;
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMinLng() {
        return minLng;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public double getMaxLng() {
        return maxLng;
    }

    public boolean isAutoSwitch() {
        return autoSwitch;
    }

    public String GetImageURL() {
        return imageURL;
    }

    public String getshort_description() {
        return short_description;
    }
    
    public GotoLocation getGoto_location() {
        return goto_location;
    }
    
    public boolean getAvailAtMyLocation(){
    	return availAtMyLocation;
    }

    private static final long serialVersionUID = 1L;
    private int ident;
    private String name;
    private String backgroundURL;
    private String splashURL;
    private String mapURL;
    private String short_description;
    private double minLat, minLng, maxLat, maxLng;
    private boolean autoSwitch;
    private boolean availAtMyLocation;
    private String imageURL;
    /**
     * Public and set only by the JSON constructor; null when the map had no landing_point.
     */
    public GotoLocation goto_location;
}
