/*
 * Plays one video, given by the launching intent's "url" extra, in a VideoView, and closes the
 * screen when playback ends, fails or is cancelled. URLs containing "cloudfront" need signed
 * cookies first. onCreate asks SignedCookieProvider for them, and the reply comes back through the
 * registered Handler into handleMessage. handleMessage parses the three cookie values and passes
 * them to playCloudFrontUrlVideos, which sends them as a Cookie header. Other URLs go to
 * playAWSUrlVideos, which resolves the address and follows redirects on an AsyncTask, then sets
 * the URI on the main thread. One progress dialog covers the waits; hideProgress dismisses it once
 * the player is prepared, on pause, or after a cookie reply.
 */
package se.welriro.swedebeat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.welriro.swedebeat.api.APIResult;
import se.welriro.swedebeat.dataproviders.SignedCookieProvider;
import se.welriro.swedebeat.util.SystemUiHider;
import se.welriro.swedebeat.util.Utils;

/**
 * Implements Handler.Callback so that the Handler built in onCreate delivers provider results to
 * handleMessage on the thread that created it.
 */
public class VideoActivity extends Activity implements Handler.Callback {
    private static final String TAG = VideoActivity.class.getCanonicalName();
    private VideoView videoView;
    /**
     * Replaced in onCreate by the intent's "url" extra, which both play paths read later; it must
     * be set before either of them runs.
     */
    private String urlOrig = "";
    private Handler observer;
    /**
     * Kept so that onDestroy can cancel the redirect lookup; it stays null when the cloudfront
     * path is taken.
     */
    private AsyncTask<Void, Void, String> task;
    /**
     * Shared by every wait in this screen. hideProgress sets it back to null, so the next
     * showProgressDialog builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final boolean TOGGLE_ON_CLICK = true;
    private static final int HIDER_FLAGS = 6;
    private SystemUiHider mSystemUiHider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        final Intent intent = getIntent();
        setTitle(intent.getStringExtra("name"));
        observer = new Handler(this);
        // Registered before GetSignedCookie is requested further down, so the reply has a
        // receiver. onDestroy unregisters the same Handler.
        SignedCookieProvider.getInstance().registerEventObserver(observer);
        // Makes the hardware volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        videoView = findViewById(R.id.video_view);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // The message is built from the general code what, and the detail code extra is
                // appended after "; ". For example, server-died with timed-out gives the
                // server-died text, then "; ", then the timed-out text. Codes that neither switch
                // matches leave that part out, so the message can start with "; " or be empty.
                String errorMessage = "";
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        errorMessage = getString(R.string.video_error_server_died);
                        break;

                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        errorMessage = getString(R.string.video_error_unknown);
                        break;
                }

                // Handle specific errors
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        errorMessage += "; " + getString(R.string.video_error_io);
                        break;

                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        errorMessage += "; " + getString(R.string.video_error_malformed);
                        break;

                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        errorMessage += "; " + getString(R.string.video_error_timed_out);
                        break;

                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        errorMessage += "; " + getString(R.string.video_error_unsupported);
                        break;
                }

                // No dialog is shown while the activity is finishing, and any failure to show one
                // is only logged.
                if (!isFinishing()) {
                    try {
                        new AlertDialog.Builder(VideoActivity.this)
                                .setTitle(R.string.video_error_title)
                                .setMessage(errorMessage)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both the OK button and cancelling the dialog close the
                                        // player screen.
                                        finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                }).show();
                    } catch (Exception ex) {
                        Log.e(TAG, "Got exception when trying to show video error alert ", ex);
                    }
                }

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The video plays once and the screen closes when it ends.
                finish();
            }
        });

        urlOrig = intent.getStringExtra("url");

        // Without a URL there is nothing to play, so the screen closes at once.
        if (urlOrig == null) {
            finish();
        } else {
            // For these URLs playback does not start here. It starts from handleMessage once the
            // signed cookies arrive.
            if (urlOrig.contains("cloudfront")) {
                showProgressDialog();
                SignedCookieProvider.getInstance().GetSignedCookie();
            } else {
                playAWSUrlVideos();
            }
        }
    }

    /**
     * The dialog is created on first use and reused until hideProgress clears it. Cancelling it,
     * for example with back, closes the activity. Errors while showing it are only logged.
     */
    public void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = Utils.createEmptyProgressDialog(VideoActivity.this);
                progressDialog.setCancelable(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            }
            progressDialog.show();
        } catch (Exception ex) {
            Log.e("Problem in dialog", "Yes");
        }
    }

    /**
     * Dismisses and forgets the dialog. If there is no dialog, the call on null throws inside the
     * try and only a log line results, so repeated calls such as onPause after onPrepared have no
     * further effect.
     */
    private void hideProgress() {
        try {
            progressDialog.dismiss();
            progressDialog = null;
        } catch (Exception ex) {
            Log.e("Problem in dialog", "Yes");
        }
    }

    @Override
    protected void onDestroy() {
        SignedCookieProvider.getInstance().unregisterEventObserver(observer);
        // Cancelling with interruption means onCancelled runs instead of onPostExecute. The dialog
        // is then hidden and no URI is set on the destroyed view.
        if (task != null) task.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Dismisses the dialog before the activity leaves the foreground, so its window does not
        // outlive the visible screen.
        hideProgress();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the display on while this window is showing the video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message reaching this handler is cast to APIResult; only GET_SIGNED_COOKIE results
        // are acted on.
        APIResult result = (APIResult) msg.obj;
        Log.i("Message", " api result" + result.apiType);
        Log.i("Message", "GET_SIGNED_COOKIE handleMessage: " + msg);
        Log.i("Message", "GET_SIGNED_COOKIE handleMessage: " + result.toString());
        switch (result.apiType) {
            case GET_SIGNED_COOKIE:
                // Only a non-null body with response code "200" is parsed; any other reply closes
                // the screen.
                if (result.object != null && result.responseCode.equals("200")) {
                    String jsonString = (String) result.object;

                    try {
                        // The body must be JSON with a "cookies" object holding all three
                        // CloudFront values. Any missing key throws JSONException and the screen
                        // closes.
                        JSONObject jsonObject = new JSONObject(jsonString);
                        JSONObject jsonCookies = jsonObject.getJSONObject("cookies");
                        String cloudFrontPolicy = jsonCookies.getString("CloudFront-Policy");
                        String cloudFrontKeyPairId = jsonCookies.getString("CloudFront-Key-Pair-Id");
                        String cloudFrontSignature = jsonCookies.getString("CloudFront-Signature");
                        Log.i("Message", "\nGET_SIGNED_COOKIE cloudFrontPolicy: " + cloudFrontPolicy);
                        Log.i("Message", "\nGET_SIGNED_COOKIE cloudFrontKeyPairId: " + cloudFrontKeyPairId);
                        playCloudFrontUrlVideos(cloudFrontPolicy, cloudFrontKeyPairId, cloudFrontSignature);
                    } catch (JSONException e) {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
        }
        // Runs after every message whatever its outcome. Returning false leaves the Handler free
        // to run its own handleMessage too.
        hideProgress();
        return false;
    }

    private void playCloudFrontUrlVideos(String cloudFrontPolicy,
                                         String cloudFrontKeyPairId, String cloudFrontSignature) {

        // Does nothing if a video is already playing, so a repeated cookie reply does not restart
        // playback.
        if (!videoView.isPlaying()) {
            showProgressDialog();
            MediaController controller = new MediaController(VideoActivity.this);
            controller.setAnchorView(videoView);
            controller.setMediaPlayer(videoView);

            Map<String, String> headers = new HashMap<String, String>();
            // All three cookies go in one header, separated by semicolons, for example
            // "CloudFront-Policy=P;CloudFront-Key-Pair-Id=K;CloudFront-Signature=S". The header
            // goes with the request for urlOrig.
            headers.put("Cookie", "CloudFront-Policy=" + cloudFrontPolicy + ";CloudFront-Key-Pair-Id=" + cloudFrontKeyPairId + ";CloudFront-Signature=" + cloudFrontSignature);

            videoView.setMediaController(controller);

            videoView.setVideoURI(Uri.parse(urlOrig), headers);


            // Playback starts only in onPrepared, once the stream is ready, and that is also where
            // the dialog is hidden.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    hideProgress();
                    videoView.start();

                    // The buffered percentage is only logged.
                    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                            Log.d(TAG, "Buffering.. in %   " + i);
                        }
                    });
                    Log.d(TAG, "PLaying Play Video Url: " + urlOrig);
                }
            });
        }
    }

    /**
     * The address lookup and redirect checks do network work, so they run in doInBackground. The
     * resolved URL is then set and played from onPostExecute on the main thread.
     */
    private void playAWSUrlVideos() {

        if (!videoView.isPlaying()) {
            showProgressDialog();
            MediaController controller = new MediaController(VideoActivity.this);
            controller.setAnchorView(videoView);
            controller.setMediaPlayer(videoView);

            task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    // Utils.getRemoteFile turns urlOrig into the address to fetch. resolveRedirect
                    // then gives the next location, or null when there is none.
                    String url = Utils.getRemoteFile(urlOrig, VideoActivity.this);
                    Log.d(TAG, "Orig. URL: " + urlOrig);
                    String redirect = null;
                    try {
                        redirect = Utils.resolveRedirect(url);
                        // Follow the redirect chain while it keeps pointing at http(s) locations
                        while (redirect != null && redirect.startsWith("http")) {
                            Log.d(TAG, "Redirect: " + redirect);
                            // Each hop replaces url, so the last address reached is played. For
                            // example, A redirects to B, B to C, and C has no redirect, so C
                            // plays. If a lookup throws, the address reached so far is returned.
                            url = redirect;
                            redirect = Utils.resolveRedirect(url);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return url;
                }

                @Override
                protected void onPostExecute(String url) {
                    // Runs on the main thread, where the VideoView may be changed.
                    videoView.setMediaController(controller);

                    videoView.setVideoURI(Uri.parse(url));

                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            hideProgress();
                            videoView.start();
                        }
                    });
                }

                @Override
                protected void onCancelled(String s) {
                    // Called in place of onPostExecute after cancel, so the dialog still goes
                    // away.
                    hideProgress();
                    super.onCancelled(s);
                }
            };
            task.execute();
        }
    }
}
