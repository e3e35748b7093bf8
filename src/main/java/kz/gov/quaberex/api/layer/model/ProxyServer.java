/*
 * Holds one proxy setting read from a JSON string and gives it back as JSON through toString. The
 * constructor reads each of the seven keys with opt lookups, so a missing key leaves its field at
 * the empty default instead of throwing. The setters change fields only in memory, and the change
 * shows in JSON only when toString is called afterwards.
 */
package kz.gov.quaberex.api.layer.model;

import org.json.JSONObject;

/**
 * A proxy server as settings.json stores it in its "proxy" object. A field the JSON lacks reads
 * as "", 0 or false; toString gives the JSON back.
 */
public class ProxyServer {
    private String type;
    private String host;
    private int port;
    private String nonproxy;
    private boolean useAuth;
    private String username;
    private String password;

    /**
     * json must parse as an object, or the JSONObject constructor throws JSONException. Example:
     * {"host":"p","port":"3128"} gives host p and port 3128, since optInt also parses a numeric
     * string, while type, nonproxy, username and password become empty and useAuth false.
     */
    public ProxyServer(String json) {
        JSONObject proxyObj = new JSONObject(json);
        this.type = proxyObj.optString("type");
        this.host = proxyObj.optString("host");
        this.port = proxyObj.optInt("port");
        this.nonproxy = proxyObj.optString("nonproxy");
        // The key is lowercase useauth, the same as toString writes, so JSON that spells it
        // useAuth leaves this false.
        this.useAuth = proxyObj.optBoolean("useauth");
        this.username = proxyObj.optString("username");
        this.password = proxyObj.optString("password");
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getNonproxy() {
        return nonproxy;
    }

    public void setNonproxy(String nonproxy) {
        this.nonproxy = nonproxy;
    }

    public boolean isUseAuth() {
        return useAuth;
    }

    public void setUseAuth(boolean useAuth) {
        this.useAuth = useAuth;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Key names match the constructor's, so the output reads back into an equal object. A field
     * set to null through a setter makes put drop that key, and the constructor then reads it as
     * empty.
     */
    public String toString() {
        JSONObject proxyObj = new JSONObject();
        proxyObj.put("type", this.type);
        proxyObj.put("host", this.host);
        proxyObj.put("port", this.port);
        proxyObj.put("nonproxy", this.nonproxy);
        proxyObj.put("useauth", this.useAuth);
        proxyObj.put("username", this.username);
        proxyObj.put("password", this.password);
        return proxyObj.toString();
    }
}
