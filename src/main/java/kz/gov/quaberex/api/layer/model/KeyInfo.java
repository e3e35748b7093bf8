package kz.gov.quaberex.api.layer.model;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * A recently used key entry. Only its path is read and changed here; every other field passes
 * through as it was given. org.json writes it as that JSON.
 */
public class KeyInfo implements JSONString {
    private final JSONObject keyInfoObj;

    public KeyInfo(String json) {
        // Malformed JSON, or JSON that is not an object, throws JSONException.
        this.keyInfoObj = new JSONObject(json);
    }

    public String getPath() {
        return keyInfoObj.optString("path");
    }

    public void setPath(String path) {
        // In org.json a null value removes the key, and getPath then gives "".
        keyInfoObj.put("path", path);
    }

    /**
     * A copy, so that a later setPath does not change what was handed out.
     */
    public JSONObject toJSONObject() {
        return new JSONObject(keyInfoObj.toString());
    }

    @Override
    public String toJSONString() {
        return keyInfoObj.toString();
    }
}
