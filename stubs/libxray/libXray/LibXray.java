/*
 * Stand-in for libXray's LibXray entry points (Xray's Go mobile binding, which no registry serves).
 * It keeps the running state that the calls set and read, and carries no traffic: there is no
 * proxy engine behind it.
 */
package libXray;

import org.json.JSONObject;

/**
 * Stores the registered controllers and DNS server but never uses them (setDNS drops its
 * controller), and counts runXray as a success whenever xrayJson is a JSON object with an
 * outbounds key, unlike the real library, which parses and starts the whole config.
 */
public final class LibXray {
    private static final String VERSION = "stand-in";
    private static final int API_VERSION = 3;
    private static volatile boolean running;
    private static DialerController dialer;
    private static DialerController listener;
    private static String dnsServer;

    private LibXray() {
    }

    public static void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    public static void registerListenerController(DialerController controller) {
        listener = controller;
    }

    public static void setDNS(DialerController controller, String server) {
        dnsServer = server;
    }

    public static void resetDNS() {
        dnsServer = null;
    }

    /** Reads the {apiVersion, method, payload} envelope and answers {success, data}. */
    public static String invoke(String request) {
        JSONObject data = new JSONObject();
        boolean success;
        try {
            JSONObject envelope = new JSONObject(request);
            JSONObject payload = envelope.optJSONObject("payload");
            success = envelope.optInt("apiVersion") == API_VERSION;
            if (success) {
                switch (envelope.optString("method")) {
                    case "runXray":
                        success = startsWithOutbounds(payload == null ? "" : payload.optString("xrayJson"));
                        running = running || success;
                        break;
                    case "stopXray":
                        running = false;
                        break;
                    case "getXrayState":
                        data.put("running", running);
                        break;
                    case "xrayVersion":
                        data.put("version", VERSION);
                        break;
                    default:
                        success = false;
                }
            }
        } catch (Exception failure) {
            success = false;
        }
        try {
            return new JSONObject().put("success", success).put("data", data).toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static boolean startsWithOutbounds(String xrayJson) {
        try {
            return new JSONObject(xrayJson).has("outbounds");
        } catch (Exception notJson) {
            return false;
        }
    }
}
