// Stand-in for Firebase Authentication's user: the account that the Google sign-in stand-in
// named in its id token ("name <email>").
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String displayName;
    private final String email;

    FirebaseUser(String idToken) {
        String token = idToken == null ? "" : idToken;
        int open = token.indexOf('<');
        displayName = open > 0 ? token.substring(0, open).trim() : token;
        email = open > 0 ? token.substring(open + 1).replace(">", "").trim() : token;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return Uri.EMPTY;
    }
}
