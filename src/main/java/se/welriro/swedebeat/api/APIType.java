package se.welriro.swedebeat.api;

/**
 * The requests that APIHelper sends to the app's server.
 */
public enum APIType {
    GET_OAUTH,
    REFRESH_OAUTH,
    SEARCH_CLOUD_MIXES,
    LOAD_MORE_CLOUD_MIXES,
    GET_SIGNED_URLS,
    GET_SWEDEBEAT_MIXES,
    GET_SWEDEBEAT_SUBSCRIPTIONS,
    GET_SIGNED_COOKIE,
    PUBLISH_PLAYLIST
}
