package com.evlevan.crossdj;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Addresses of the cloud services' calls: track search and track streams. The service's address
 * is the setting {@link #SERVICE_URL_KEY}; both services are reached at that one address.
 */
public class RemoteMediaServices {

    public static final String SERVICE_URL_KEY = "cloud_service_url";
    private static final String DEFAULT_SERVICE_URL = "http://127.0.0.1:8642";

    public enum RemoteServices {
        SOUNDCLOUD, MIXCLOUD
    }

    private final Context context;

    public RemoteMediaServices(Context context) {
        this.context = context;
    }

    private String getServiceUrl() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SERVICE_URL_KEY, DEFAULT_SERVICE_URL);
    }

    /**
     * URL of the audio stream of the track with this download id.
     */
    public String getUrl(RemoteServices remoteService, String downloadId) {
        return getServiceUrl() + "/stream/" + Uri.encode(downloadId);
    }

    /**
     * Headers of a stream request, one "Name: value" per line.
     */
    public String getUrlHttpHeaders(RemoteServices remoteService) {
        return "Accept: audio/*";
    }

    /**
     * URL of the search of tracks whose title or artist contains the text; it answers a JSON array.
     */
    public String getSearchUrl(RemoteServices remoteService, String text) {
        return getServiceUrl() + "/tracks?q=" + Uri.encode(text);
    }
}
