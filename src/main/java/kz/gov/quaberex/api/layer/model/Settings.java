/*
 * Loads user settings from settings.json next to the bundles directory, keeps them in memory for
 * the getters and setters, and writes them back through save. Paths of recent keys are held in
 * plain form in memory and pass through the Encryptor only at the file boundary: they are
 * decrypted while loading and encrypted while serialising in toString. The Encryptor's password
 * and salt are stored in the same file, so a file written by save can be read back by a later
 * instance with the same key. Failures while reading or writing are logged and leave defaults in
 * place instead of throwing.
 */
package kz.gov.quaberex.api.layer.model;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.api.layer.service.BundleLog;
import kz.gov.quaberex.api.layer.service.Encryptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class Settings {
    private ProxyServer proxy;
    private boolean useProxy;
    private boolean canSaveRecent;

    private File settingsFile;
    private String salt;
    private String password;
    private List<KeyInfo> recentList = new ArrayList<>();
    /**
     * Set by the constructor in one of two ways: rebuilt from the stored password and salt, or
     * freshly generated by setDefaultEncryptor.
     */
    Encryptor encryptor = null;

    public Settings() {
        BundleContext context = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
        String bundlesDir = context.getProperty("ncalayer.bundlesdir");

        try {
            // The settings file lives in the parent of the bundles directory; for example, a
            // bundles directory X/bundles gives X/settings.json.
            File nlHomeDir = new File(bundlesDir).getParentFile();
            this.settingsFile = new File(nlHomeDir, "settings.json");
            if (settingsFile.exists()) {
                BundleLog.LOG.info(String.format("Loading settings from %s ...", settingsFile.getPath()));
                byte[] settingsBytes = Files.readAllBytes(Paths.get(settingsFile.toURI()));
                try {
                    JSONObject settingsObj = new JSONObject(new String(settingsBytes, "UTF-8")).getJSONObject("settings");
                    // A missing "saverecent" means recent keys are kept, while a missing
                    // "useproxy" below means false.
                    this.canSaveRecent = settingsObj.optBoolean("saverecent", true);
                    this.password = settingsObj.optString("aikotoba");
                    this.salt = settingsObj.optString("shio");
                    // A file lacking either value gets a freshly generated pair, and both are
                    // written back on the next save.
                    if (password.isEmpty() || salt.isEmpty()) {
                        this.setDefaultEncryptor();
                    } else {
                        this.encryptor = new Encryptor(this.password, this.salt);
                    }
                    this.useProxy = settingsObj.optBoolean("useproxy");
                    JSONObject proxyObj = settingsObj.optJSONObject("proxy");
                    if (proxyObj != null) {
                        this.proxy = new ProxyServer(proxyObj.toString());
                    }

                    JSONArray recentArr = settingsObj.optJSONArray("recent");
                    if (recentArr != null) {
                        for (Object recentObj : recentArr) {
                            // Each entry must be a JSON object; otherwise the cast throws
                            // ClassCastException, which this inner catch does not handle, so the
                            // outer catch logs it and the remaining entries are skipped.
                            KeyInfo ki = new KeyInfo(((JSONObject)recentObj).toString());
                            ki.setPath(this.encryptor.decrypt(ki.getPath()));
                            this.recentList.add(ki);
                        }
                    }
                } catch (JSONException je) {
                    BundleLog.LOG.error("Could not read JSON for settings", je);
                }
            } else {
                BundleLog.LOG.info("Settings not found! Using system proxy settings.");
                // With no settings file, this JVM-wide property makes Java networking use the
                // operating system's proxy configuration.
                System.setProperty("java.net.useSystemProxies", "true");
                this.setDefaultEncryptor();
            }
        } catch (Exception e) {
            // Also reached when the bundles directory property is unset, since new File(null)
            // throws NullPointerException.
            BundleLog.LOG.error("Could not read settings!", e);
        }
    }

    private void setDefaultEncryptor() {
        // Produces a 10-character random password and an 8-byte random salt; copying them into the
        // fields lets toString persist them, so the next load rebuilds the same key.
        this.encryptor = new Encryptor(10, 8);
        this.password = this.encryptor.getPassword();
        this.salt = this.encryptor.getSalt();
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public ProxyServer getProxy() {
        return proxy;
    }

    public void setProxy(ProxyServer proxy) {
        this.proxy = proxy;
    }

    public boolean canSaveRecent() {
        return canSaveRecent;
    }

    public void setSaveRecent(boolean canSaveRecent) {
        this.canSaveRecent = canSaveRecent;
    }

    public List<KeyInfo> getRecentList() {
        // Returns the live list, so entries callers add to it are what toString later writes.
        return recentList;
    }

    public void setRecentList(List<KeyInfo> recentList) {
        this.recentList = recentList;
    }

    public void save() {
        try {
            // The whole file is replaced each time, so any keys that toString does not produce are
            // dropped from it.
            Files.copy(new ByteArrayInputStream(this.toString().getBytes("UTF-8")), Paths.get(settingsFile.toURI()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            BundleLog.LOG.error("Could not save settings", e);
        }
    }

    public String toString() {
        JSONObject settingsObj = new JSONObject();
        settingsObj.put("saverecent", this.canSaveRecent);
        settingsObj.put("shio", this.salt);
        settingsObj.put("aikotoba", this.password);
        // When saving recent keys is switched off, the "recent" array is left out entirely, so a
        // save removes the stored entries while the in-memory list stays intact.
        if (this.canSaveRecent) {
            JSONArray recentArr = new JSONArray();
            for (KeyInfo ki : this.recentList) {
                // encrypt only the serialized copy, keep the in-memory path readable
                String plainPath = ki.getPath();
                ki.setPath(this.encryptor.encrypt(plainPath));
                recentArr.put(ki.toJSONObject());
                ki.setPath(plainPath);
            }
            settingsObj.put("recent", recentArr);
        }
        settingsObj.put("useproxy", this.useProxy);
        if (this.proxy != null) {
            // The proxy round-trips through its own JSON string, matching how the constructor
            // rebuilds it from the "proxy" object.
            JSONObject proxyObj = new JSONObject(this.proxy.toString());
            settingsObj.putOpt("proxy", proxyObj);
        }

        JSONObject root = new JSONObject();
        root.put("settings", settingsObj);
        // The top-level "settings" wrapper is what the constructor reads back; output is indented
        // four spaces per level.
        return root.toString(4);
    }
}
