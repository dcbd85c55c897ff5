/*
 * Runs the conversion tracker against a local HTTPS server and checks both the request it builds
 * and what it keeps afterwards. Before any test, the JVM trust store is pointed at the test key
 * file so the client accepts the server's certificate. Each test calls serve with the status to
 * answer, then calls trackConversion, and the server records every query it receives. Reading the
 * first-launch preference back shows whether a report was counted.
 */
package com.millennialmedia.conversiontracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The conversion request built from the device, and the first-launch flag kept only after an HTTP 200.
 * The test hosts file maps the fixed conversion host to the loopback address, where this test serves HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public class MMConversionTrackingTest {
    /**
     * One PKCS12 file is both the server's key store and the client's trust store, so the
     * certificate the server presents is the one the client trusts.
     */
    private static final String KEYSTORE = "src/test/resources/conversion/host.p12";
    /**
     * Raw query strings the server received, in arrival order; each test gets a new instance, so
     * counts start at zero.
     */
    private final List<String> queries = new ArrayList<>();
    private HttpsServer server;
    private Application app;

    /**
     * These are JVM-wide system properties, so they must be in place before the first HTTPS
     * connection builds its default SSL context.
     */
    @BeforeClass
    public static void trustTheTestHost() {
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so an assertion never reads a URL left behind by an earlier test.
        MMConversionTracking.lastRequestUrl = null;
        // Runs the tracker's background task on the calling thread, so the request has been sent
        // by the time trackConversion returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Frees port 443 for the next test; a test that stops the server itself nulls the field so
        // this is skipped.
        if (server != null) server.stop(0);
    }

    /**
     * Serves HTTPS on loopback port 443 with the key file's certificate, recording each request to
     * the conversion path and answering it with the given status and no body (length -1).
     */
    private void serve(int status) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/handleConversion", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    /**
     * Defaults to true, so a missing key counts as a first launch still to be reported; the key
     * name carries the goal id.
     */
    private boolean firstLaunchKept() {
        return app.getSharedPreferences("MillennialMediaConversionTracking", 0).getBoolean("firstLaunch_goal-7", true);
    }

    @Test
    public void requestIsBuiltFromTheDeviceAndA200ClearsTheFirstLaunch() throws Exception {
        serve(200);

        MMConversionTracking.trackConversion(app, "goal-7");

        String url = MMConversionTracking.lastRequestUrl;
        assertTrue(url, url.startsWith("https://cvt.mydas.mobi/handleConversion?&country="));
        assertTrue(url, url.contains("&firstlaunch=1&goalId=goal-7&"));
        assertTrue(url, url.contains("&pkid=uk.co.zalnovik.chessfree&"));
        assertTrue(url, url.contains("&pknm=Chess+Free&"));
        assertFalse(url, url.contains("aaid="));
        assertEquals(1, queries.size());
        assertTrue(queries.get(0).contains("goalId=goal-7"));
        // The 200 answer cleared the flag, so the second call below reports firstlaunch=0.
        assertFalse(firstLaunchKept());

        MMConversionTracking.trackConversion(app, "goal-7");
        assertTrue(MMConversionTracking.lastRequestUrl.contains("&firstlaunch=0&"));
    }

    @Test
    public void failedReportStaysAFirstLaunch() throws Exception {
        // The request arrives but the 500 answer means it does not count.
        serve(500);

        MMConversionTracking.trackConversion(app, "goal-7");

        assertEquals(1, queries.size());
        assertTrue(firstLaunchKept());
        // With nothing listening, the next request fails to connect; that also leaves the flag
        // set, so the URL still reports a first launch. Nulling the field keeps tearDown from
        // stopping it again.
        server.stop(0);
        server = null;
        MMConversionTracking.trackConversion(app, "goal-7");
        assertTrue(MMConversionTracking.lastRequestUrl.contains("&firstlaunch=1&"));
        assertTrue(firstLaunchKept());
    }
}
