/*
 * Serializable tree of labels: each CategoryLabel holds an id, type, name, color, image URL,
 * optional short name and a list of child labels of the same class. A label is built either from a
 * parsed JSON map, which recursively builds its children, or from explicit values. Custom
 * writeObject and readObject methods fix the stream layout behind a leading version number.
 * Identity is the pair of id and type.
 */
package com.ralmelia.android.client.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryLabel implements Serializable {
    private static final long serialVersionUID = 3L;

    /**
     * Writes fields in the exact order readObject reads them. writeUTF throws on null, so a
     * missing short name is written as the text null, and name, image URL and type must be
     * non-null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
        out.writeInt(fIdent);
        out.writeUTF(fName);
        out.writeObject(fLabels);
        out.writeInt(fColor);
        out.writeUTF(fImgUrl);
        out.writeUTF(fType);
        if (fShortName != null)
            out.writeUTF(fShortName);
        else
            out.writeUTF("null");
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // Any stream whose leading long is not 3 is rejected before any field is read.
        long verID = in.readLong();
        if (verID != serialVersionUID)
            throw new ClassNotFoundException("Illegal version");
        fIdent = in.readInt();
        fName = in.readUTF();
        fLabels = (ArrayList) in.readObject();
        fColor = in.readInt();
        fImgUrl = in.readUTF();
        fType = in.readUTF();
        fShortName = in.readUTF();
        // A short name whose real text is null also comes back as null after a round trip.
        if (fShortName.equals("null"))
            fShortName = null;
    }

    public String getType() {
        return fType;
    }

    public int getIdent() {
        return fIdent;
    }

    public String getName() {
        return fName;
    }

    public ArrayList<CategoryLabel> getLabels() {
        return fLabels;
    }

    public String getImgUrl() {
        return fImgUrl;
    }

    public int getColor() {
        return fColor;
    }

    private String fType;
    private int fIdent;
    private String fName;
    private ArrayList<CategoryLabel> fLabels;
    private String fImgUrl;
    private int fColor;
    private String fShortName = null;

    public CategoryLabel(int ident, String type, String name,
            ArrayList<CategoryLabel> labels, String imgUrl, int color) {
        fIdent = ident;
        fType = type;
        fName = name;
        fLabels = labels;
        fImgUrl = imgUrl;
        fColor = color;
    }

    /**
     * Hashes only id and type, matching equals, so labels that differ only in name, color or
     * children collide and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fIdent;
        result = prime * result + ((fType == null) ? 0 : fType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CategoryLabel other = (CategoryLabel) obj;
        if (fIdent != other.fIdent)
            return false;
        if (fType == null) {
            if (other.fType != null)
                return false;
        } else if (!fType.equals(other.fType))
            return false;
        return true;
    }

    public CategoryLabel() {
    }

    /**
     * Children under labels are parsed first, one recursive call per element, and a missing labels
     * key leaves an empty list. The id must be present and numeric or the cast fails. A missing
     * color becomes opaque black 0xFF000000, and 3366cc gives 0xFF3366CC.
     */
    public CategoryLabel(Map jsonObject) {
        List array = (List) jsonObject.get("labels");
        int len;
        fLabels = new ArrayList();
        if (array != null) {
            len = array.size();
            for (int i = 0; i < len; i++)
                fLabels.add(new CategoryLabel((Map) array.get(i)));
        }
        fIdent = ((Number) jsonObject.get("id")).intValue();
        fType = (String) jsonObject.get("type");
        fName = (String) jsonObject.get("name");
        fColor = ParseSupport.convertStringToColor((String) jsonObject
                .get("color"));
        fImgUrl = (String) jsonObject.get("img_url");
        fShortName = (String) jsonObject.get("short_name");
        // Defaults a missing image URL to empty so writeObject can pass it to writeUTF.
        if (fImgUrl == null)
            fImgUrl = "";

    }

    public void setShortName(String name) {
        fShortName = name;
    }

    /**
     * Falls back to the full name when no short name was set.
     */
    public String getShortName() {
        return ((fShortName != null) ? fShortName : fName);
    }
}
