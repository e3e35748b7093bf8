/*
 * Stand-in for the host API's module list entry, which can't be had: one module of NCALayerJSON.
 */
package kz.gov.quaberex.osgi.layer.api;

import org.json.JSONObject;

public class BundleJSON {

    private final JSONObject json;

    BundleJSON(JSONObject json) {
        this.json = json;
    }

    public String getSymname() {
        return json.getString("symname");
    }

    public String getName() {
        return json.getString("name");
    }

    public String getVersion() {
        return json.getString("version");
    }

    public boolean getRequired() {
        return json.optBoolean("required");
    }

    public boolean getHidden() {
        return json.optBoolean("hidden");
    }

    public String getUrl() {
        return json.getString("url");
    }
}
