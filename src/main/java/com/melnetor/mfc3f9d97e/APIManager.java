/*
 * Fetches a JSON document over HTTP from one of three endpoints and returns it parsed, or null if
 * anything fails. The history and status URLs come from ConfigSingleton, and a system property can
 * override the config URL. The finally block disconnects the connection whether reading and
 * parsing succeeded or threw.
 */
package com.melnetor.mfc3f9d97e;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class APIManager {
    private static final String CONFIG_API = "https://public.radio.co/apps/mfc3f9d97e/config";

    /**
     * "History" selects the history URL and "Config" the config endpoint; other values go to the
     * status URL. Any exception on the way is printed and yields null, so callers must check for
     * null.
     */
    public static JSONObject getDataFromServer(String type) {
        // JSON object
        JSONObject json = null;
        HttpURLConnection urlConnection = null;

        try {
            ConfigSingleton config = ConfigSingleton.getInstance();
            // Create URL Connection
            final URL url;
            //pick url
            if (type == "History")
                url = new URL(config.getHistoryURL());
            else if (type == "Config")
                url = new URL(System.getProperty("radioco.config", CONFIG_API));
            else
                url = new URL(config.getStatusURL());

            urlConnection = (HttpURLConnection) url.openConnection();

            // Add user agent header
            urlConnection.setRequestProperty("User-Agent", "Radio.co Android App");

            // Create the InputStream Reader
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));

            // Create a string builder object
            StringBuilder sBuilder = new StringBuilder(1024);
            String line;

            // Read each line
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is added back after each line; JSON
                // parsing does not depend on them.
                sBuilder.append(line);
                sBuilder.append("\n");
            }
            // Close the reader
            reader.close();
            // get the json form the response string
            json = new JSONObject(sBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return json;
    }
}
