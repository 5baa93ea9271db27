// Part of the stats service stand-in (see README): routes the app's service URLs to it.
package statsservice;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Installed once per JVM by the tests and the start command, from their own side: every https
 * request to the script or store host goes to the stand-in on this machine's loopback address, at
 * the port the system property statsservice.port names; other https requests, and all of them
 * while no port is set, fail, so nothing reaches the internet. The port is a system property so
 * that it reaches the one installed router from any class loader.
 */
public class ScriptRouter extends URLStreamHandler {

    public static final String[] ROUTED_HOSTS = {"script.google.com", "play.google.com"};

    public static final String PORT_PROPERTY = "statsservice.port";

    /**
     * Installs the router unless one is installed already; a JVM takes only one.
     */
    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new ScriptRouter() : null);
        } catch (Error alreadyInstalled) {
            // the router of an earlier class loader serves, reading the same property
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, Proxy.NO_PROXY);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // The proxy argument is ignored: routed requests always go direct, as plain http with no
        // TLS, unlike the JDK's https handler.
        for (String host : ROUTED_HOSTS) {
            int port = Integer.getInteger(PORT_PROPERTY, 0);
            if (host.equals(url.getHost()) && port != 0) {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection(Proxy.NO_PROXY);
            }
        }
        throw new IOException("not routed to the stand-in: " + url);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
