// Replacement for Netroid's request listener: progress, then success or error.
package com.duowan.mobile.netroid;

public abstract class Listener<T> {

    public void onProgressChange(long fileSize, long downloadedSize) {
    }

    public abstract void onSuccess(T response);

    public void onError(Exception error) {
    }
}
