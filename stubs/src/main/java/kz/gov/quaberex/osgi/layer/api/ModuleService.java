/*
 * Stand-in for the host API's ModuleService, which can't be had: the host hands a module its
 * request line and the request's headers (a JSON object holding an "origin").
 */
package kz.gov.quaberex.osgi.layer.api;

public interface ModuleService {

    String process(String jsonString, String headers);
}
