/*
 * Holds one process-wide table that maps a host to its replacement, fetched as a JSON object from
 * a server URL set beforehand. Lookups read whichever table the last successful fetch stored.
 */
package me.ew.rdns.lib;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * RDNS table {"host": "replacement"}; a failed load keeps the old one
 */
public final class Rdns {

    private static final Rdns INSTANCE = new Rdns();

    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Volatile and replaced whole on each load, so a reader never sees a half-filled table.
     */
    private volatile JSONObject mTable = new JSONObject();
    private volatile String mServerUrl;

    public static Rdns getInstance() {
        return INSTANCE;
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public String lookupRpl(String host) {
        // Gives null when the host has no entry.
        return mTable.optString(host, null);
    }

    public void loadRDnsFromServer() {
        try (Response response = mClient.newCall(new Request.Builder().url(mServerUrl).build()).execute()) {
            if (response.isSuccessful()) {
                // A body that is not JSON throws here, before the assignment runs.
                mTable = new JSONObject(response.body().string());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
