/*
 * Starts the CRS server from its Java source file once per test JVM and builds CRSConnect objects
 * pointed at it. It also holds the decoded reference bitmaps used as search images.
 */
package com.tornedex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

/** The CRS stand-in (stubs/crs/CRSServer.java) with the example collection, on a free loopback port */
class CRSStandIn {
    static final String TOKEN = "example-collection-token";
    static final String POSTER_FILE = "stubs/crs/collection/poster.png";
    static final Bitmap POSTER = BitmapFactory.decodeFile(POSTER_FILE);
    static final Bitmap FLYER = BitmapFactory.decodeFile("stubs/crs/collection/flyer.png");
    private static String sUrl;

    /** A grey picture, like neither reference */
    static Bitmap neither() {
        Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff808080);
        return picture;
    }

    /** Starts the stand-in once and answers its url */
    static synchronized String url() throws Exception {
        // Cached under the class lock, so every test shares one server process.
        if (sUrl != null)
            return sUrl;
        int port;
        // Binding port 0 lets the system pick a free loopback port; the socket is closed again
        // before the server binds that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/crs/CRSServer.java",
                String.valueOf(port), "stubs/crs/collection").redirectErrorStream(true).start();
        // Kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its ready line and echoes the earlier output, so startup
        // errors show in the test log.
        for (String line = output.readLine(); !line.startsWith("CRS stand-in listening"); line = output.readLine())
            System.out.println(line);
        sUrl = "http://127.0.0.1:" + port;
        return sUrl;
    }

    /** A CRSConnect pointed at the stand-in */
    static CRSConnect connect() throws Exception {
        CRSConnect crsConnect = new CRSConnect();
        // The connect and search endpoints sit under /v1 on the same server.
        crsConnect.setConnectUrl(url() + "/v1/timestamp");
        crsConnect.setSearchUrl(url() + "/v1/search");
        return crsConnect;
    }
}
