// Stand-in for the Google sign-in part of Google's Android API client (GoogleAccountCredential),
// which fetches its token from Google Play services on the device. Here the signed-in account's
// token is made from the account itself; the Drive stand-in (stubs/server/drive.py) accepts it.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private Account selectedAccount;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public final GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    public String getToken() {
        return "standin-" + selectedAccount.name;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.getHeaders().setAuthorization("Bearer " + getToken());
    }
}
