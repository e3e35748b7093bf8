/*
 * Stand-in for the host API's NCALayerService, which can't be had: the methods the bundle
 * implements and the host stand-in calls.
 */
package kz.gov.quaberex.osgi.layer.api;

public interface NCALayerService {

    void showBundleManager();

    void setUpdateFile(NCALayerJSON updateFile);

    void showProxySettings();

    boolean installBundleRequest(String symname, String source);
}
