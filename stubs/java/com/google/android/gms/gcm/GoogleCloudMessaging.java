// Stand-in for Google Cloud Messaging (a push service that cannot be had here): registration
// hands out an id of this device's own, and no message ever arrives.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String register(String... senderIds) throws IOException {
        return senderIds[0] + ":" + UUID.randomUUID();
    }
}
