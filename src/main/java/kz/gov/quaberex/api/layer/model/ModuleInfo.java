package kz.gov.quaberex.api.layer.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kz.gov.quaberex.osgi.layer.api.BundleJSON;

/**
 * A module of the host's module list, as the module manager shows it: name, installed flag,
 * available (actual) and installed (local) version.
 */
public class ModuleInfo {
    private String name;
    private String symbolicName;
    private String actualVersion;
    private String localVersion;
    private boolean installed;
    private boolean required;
    private String url;

    /**
     * installed and localVersion stay false and null until the caller sets them.
     */
    public ModuleInfo(BundleJSON bundleJSON) {
        this.name = bundleJSON.getName();
        this.symbolicName = bundleJSON.getSymname();
        this.actualVersion = bundleJSON.getVersion();
        this.required = bundleJSON.getRequired();
        this.url = bundleJSON.getUrl();
    }

    public String getName() {
        return name;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public String getActualVersion() {
        return actualVersion;
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public void setLocalVersion(String localVersion) {
        this.localVersion = localVersion;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Downloads the module's jar into dir, where the host installs it at its next start.
     */
    public void downloadJar(String dir) throws IOException {
        try (InputStream is = new URL(url).openStream()) {
            // The file is named by symbolic name with no version, so a newer download replaces the
            // older jar. A bad url, or a failed read or write, ends in an IOException to the
            // caller.
            Files.copy(is, Paths.get(dir, symbolicName + ".jar"), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
