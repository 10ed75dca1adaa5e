package net.galtevan.bluelight.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Compares the version on a remote page with the built-in 3.0.6; isUpdateAvailable blocks until
 * the fetch ends.
 */
public class UpdateChecker {

    String defaultVersion = "0.0.0";
    /**
     * Stays "0.0.0" if nothing is fetched; that parses to 0, so no update is reported.
     */
    String latestVersion  = defaultVersion;

    public boolean isUpdateAvailable(Context context) {

        VersionFetcher versionFetcher =
                new VersionFetcher("http://version.example/app_version/blue_light.html");
        versionFetcher.start();
        boolean isUpdate = false;
        try {
            // join also makes the thread's write to latestVersion visible here.
            versionFetcher.join();
        } catch (Exception e) {
        }

        // Versions are compared as numbers made of their digits with the dots removed.
        if (!latestVersion.equals("3.0.6")) {
            // Example: 3.0.6 gives 306 and 3.1.0 gives 310, so 3.1.0 counts as newer.
            int installedVersion =
                    Integer.parseInt("3.0.6".replace(".", ""));
            int latestVersionNum =
                    Integer.parseInt(latestVersion.replace(".", ""));
            if (latestVersionNum > installedVersion) {
                isUpdate = true;
            }
        }

        return isUpdate;
    }

    /**
     * Scans until a line equal to "</body>"; the line after each "version:" line is kept, the last
     * one winning.
     */
    class VersionFetcher extends Thread {
        String url;

        VersionFetcher(String url) {
            this.url = url;
        }

        public void run() {
            try {
                URL requestUrl = new URL(url);
                HttpURLConnection httpConn =
                        (HttpURLConnection) requestUrl.openConnection();
                if (httpConn != null) {
                    // Only connecting is bounded, at 10000 ms.
                    httpConn.setConnectTimeout(10000);
                    httpConn.setUseCaches(false);
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br =
                                new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                        // The line after "version:" holds the latest version.
                        boolean version = false;
                        while (true) {
                            String line = br.readLine();
                            if (line.equals("</body>")) {
                                br.close();
                                break;
                            }
                            if (version) {
                                latestVersion = line;
                                version = false;
                            }
                            if (line.equals("version:")) {
                                version = true;
                            }
                        }
                    }
                    httpConn.disconnect();
                }
            } catch (Exception e) {
            }
        }
    }
}
