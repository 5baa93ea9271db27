/*
 * Prepares the JVM once, before Robolectric creates any Application, because the app's start needs
 * an AndroidKeyStore provider and its stats URLs routed to the local server.
 */
package com.ralvevan.teslaradar;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

import keystore.AndroidKeyStoreStandIn;
import statsservice.ScriptRouter;

/**
 * Robolectric, with what a device has and Robolectric lacks set up before any Application starts:
 * the AndroidKeyStore (a stand-in), and the routing of the stats service's URLs to its stand-in.
 */
public class RadarTestRunner extends RobolectricTestRunner {

    static {
        // A static block runs once when the runner class loads, before any test class using it
        // starts.
        Security.addProvider(new AndroidKeyStoreStandIn());
        ScriptRouter.install();
    }

    public RadarTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
