/*
 * Answers JSON requests by dispatching on the "method" field to one of three handlers that fill a
 * fresh response object: the installed bundles with their versions, the "module" property of each
 * tracked ModuleService, or a bundle install request passed on to NCALayerService. The service
 * tracker is opened once in the constructor and read later by getServices. If its filter fails to
 * parse, the tracker stays null and getServices reports an empty list. Any failure, including an
 * unknown method, becomes a response holding only an errorCode.
 */
package kz.gov.quaberex.api.layer.fx.services;

import kz.gov.quaberex.api.layer.service.BundleLog;
import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class AccessoryService implements ModuleService {

    private NCALayerService ncaLayerService;
    private BundleContext context;
    private ServiceTracker<ModuleService, ModuleService> module_tracker;

    public AccessoryService(NCALayerService ncaLayerService, BundleContext context) {
        this.ncaLayerService = ncaLayerService;
        this.context = context;
        try {
            // Matches only ModuleService registrations that carry a "module" property with any
            // value, so services registered without it are never listed.
            module_tracker = new ServiceTracker<>(context, context.createFilter(
                            "(&(objectClass=" + ModuleService.class.getName() + ")" +
                                    "(module=*))"), null);
            module_tracker.open();
        } catch (InvalidSyntaxException e) {
            BundleLog.LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public String process(String jsonString, String headers) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws when "method" is missing, which lands in the catch below; optString
            // gives an empty string for a missing uuid, so no uuid is echoed then.
            String mname = jsonObject.getString("method");
            String uuid = jsonObject.optString("uuid");

            JSONObject obj = new JSONObject();
    
            if (mname.equals("getBundles")) {
                getBundles(obj);
            } else if (mname.equals("getServices")) {
                getServices(obj);
            } else if (mname.equals("installBundle")) {
                installBundle(obj, jsonObject.optString("symname"), headers);
            } else {
                // An unrecognised method name is turned into an exception so that it shares the
                // single error path below.
                throw new NoSuchMethodException();
            }
            // The uuid is added only to successful responses; the error response built in the
            // catch carries no uuid.
            if (!uuid.isEmpty()) {
                obj.put("uuid", uuid);
            } 
            return obj.toString();

        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            return new JSONStringer()
                        .object()
                            .key("errorCode")
                            .value(e)
                        .endObject()
                    .toString();
        }
    }

    private void getBundles(JSONObject obj) {
        for (Bundle bundle : this.context.getBundles()) {
            // Symbolic names are the keys, so when two versions of one bundle are installed only
            // the last one returned by getBundles remains.
            obj.put(bundle.getSymbolicName(), bundle.getVersion().toString());
        }
    }

    private void getServices(JSONObject obj) {
        JSONArray arr = new JSONArray();
        // The tracker gives null, not an empty array, while no module service is registered.
        ServiceReference<ModuleService>[] references = module_tracker == null ? null : module_tracker.getServiceReferences();
        if (references != null) {
            for (ServiceReference<ModuleService> serviceReference : references) {
                arr.put(serviceReference.getProperty("module"));
            }
        }
        obj.put("services", arr);
    }

    private void installBundle(JSONObject obj, String symname, String headers) {
        // optString in process turns a missing symname into "", so absent, empty and blank names
        // all get this code.
        if (symname.trim().isEmpty()) {
            obj.put("errorCode", "SYMNAME_PARAMETER_IS_EMPTY");
        } else {
            JSONObject headersObject = new JSONObject(headers);
            // The headers must be a JSON object with an "origin" string; otherwise the exception
            // propagates to process and the caller gets its errorCode response instead.
            String source = headersObject.getString("origin");
            if (ncaLayerService.installBundleRequest(symname, source)) {
                obj.put("errorCode", "NONE");
            } else {
                obj.put("errorCode", "BUNDLE_NOT_FOUND_OR_ALREADY_INSTALLED");
            }
        }
    }
}
