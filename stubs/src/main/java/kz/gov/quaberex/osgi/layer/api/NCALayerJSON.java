/*
 * Stand-in for the host API's module list, which can't be had. The host reads it from a file:
 * {"bundles":[{"symname":…,"name":…,"version":…,"required":…,"hidden":…,"url":…}, …]}
 */
package kz.gov.quaberex.osgi.layer.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCALayerJSON {

    private final List<BundleJSON> bundles = new ArrayList<>();

    public NCALayerJSON(String json) {
        JSONArray arr = new JSONObject(json).getJSONArray("bundles");
        for (int i = 0; i < arr.length(); i++) {
            bundles.add(new BundleJSON(arr.getJSONObject(i)));
        }
    }

    public List<BundleJSON> getBundles() {
        return bundles;
    }
}
