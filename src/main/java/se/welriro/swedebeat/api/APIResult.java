package se.welriro.swedebeat.api;

/**
 * What a provider's observers get for one request: its type, the HTTP status, the parsed object,
 * and the answer's loginstatus and success fields.
 */
public class APIResult {
    public APIType apiType;
    public String responseCode;
    public Object object;
    public boolean download;
    public boolean loginStatus;
    public boolean success;
}
