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
     * Stays "0.0.0" if nothing is fetched; that is older than 3.0.6, so no update is reported.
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

        // Versions are compared part by part as numbers, a missing part counting as 0; a version
        // that does not parse is no update.
        if (!latestVersion.equals("3.0.6")) {
            // Example: 3.1.0 and 10.0 count as newer than 3.0.6, and 3.0.5 does not.
            String[] installedParts = "3.0.6".split("\\.");
            String[] latestParts = latestVersion.split("\\.");
            try {
                for (int i = 0; i < Math.max(installedParts.length, latestParts.length); i++) {
                    int installedPart = i < installedParts.length ? Integer.parseInt(installedParts[i]) : 0;
                    int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
                    if (latestPart != installedPart) {
                        isUpdate = latestPart > installedPart;
                        break;
                    }
                }
            } catch (NumberFormatException e) {
            }
        }

        return isUpdate;
    }

    /**
     * Scans until a line equal to "</body>" or the end of the page; the line after each "version:"
     * line is kept, the last one winning.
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
                            if (line == null || line.equals("</body>")) {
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
