package com.tornedex;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The CRS stand-in (stubs/crs/CRSServer.java) on a free loopback port, with a collection written here */
class CRSStandIn {
    static final String TOKEN = "test-token";
    static final Bitmap POSTER = picture(0xff141e5a, 0xfffae68c, true);
    static final Bitmap FLYER = picture(0xff780a0a, 0xffaaf0f0, false);
    static final Bitmap NEITHER = picture(0xff808080, 0xff808080, true);
    private static String sUrl;

    /** A picture in two halves, one above the other or side by side */
    static Bitmap picture(int first, int second, boolean stacked) {
        int[] pixels = new int[160 * 120];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (stacked ? i / 160 < 60 : i % 160 < 80) ? first : second;
        return Bitmap.createBitmap(pixels, 160, 120, Bitmap.Config.ARGB_8888);
    }

    static File png(Bitmap picture, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the stand-in once and answers its url */
    static synchronized String url() throws Exception {
        if (sUrl != null)
            return sUrl;
        File dir = Files.createTempDirectory("collection").toFile();
        png(POSTER, new File(dir, "poster.png"));
        png(FLYER, new File(dir, "flyer.png"));
        Files.writeString(new File(dir, "collection.json").toPath(), "{\"token\": \"" + TOKEN + "\", \"items\": ["
                + "{\"image\": \"poster.png\", \"item\": {\"uuid\": \"1\", \"name\": \"Poster\", \"custom\": \"c\", \"tracking\": \"t\","
                + " \"content\": {\"version\": 2, \"contents_v2\": [{\"type\": \"image\"}]}}},"
                + "{\"image\": \"flyer.png\", \"item\": {\"uuid\": \"2\", \"name\": \"Flyer\", \"custom\": \"c\"}}]}");
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/crs/CRSServer.java",
                String.valueOf(port), dir.getPath()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line = output.readLine(); !line.startsWith("CRS stand-in listening"); line = output.readLine())
            System.out.println(line);
        sUrl = "http://127.0.0.1:" + port;
        return sUrl;
    }

    /** Points a CRSConnect at the stand-in */
    static CRSConnect connect() throws Exception {
        CRSConnect crsConnect = new CRSConnect();
        crsConnect.setConnectUrl(url() + "/v1/timestamp");
        crsConnect.setSearchUrl(url() + "/v1/search");
        return crsConnect;
    }
}
