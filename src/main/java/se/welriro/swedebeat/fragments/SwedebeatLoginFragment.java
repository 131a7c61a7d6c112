/*
 * Runs a login screen inside MainActivity. It checks the typed email and password, then drives a
 * chain of asynchronous calls: load data with the credentials, fetch an OAuth token, run a cloud
 * search, and finally hand the credentials to the host through LoginDetailsCallback. The Handler
 * `observer` is created in onCreate, registered with three provider singletons in onCreateView and
 * unregistered in onDestroyView; handleMessage picks the next step from each APIResult's apiType.
 * The fields user, password and firstLogin carry one attempt across those callbacks. onAttach can
 * start a login from stored credentials before the view exists, and loggingIn then keeps the form
 * disabled and the overlay shown.
 */
package se.welriro.swedebeat.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.regex.Pattern;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.api.APIResult;
import se.welriro.swedebeat.dataproviders.CloudContentProvider;
import se.welriro.swedebeat.dataproviders.OAuthProvider;
import se.welriro.swedebeat.dataproviders.SwedeBeatContentProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.util.Utils;

/**
 * Acts as its own Handler.Callback, so results from every registered provider arrive in
 * handleMessage.
 */
public class SwedebeatLoginFragment extends BaseFragment implements Handler.Callback {
    private static final String TAG = SwedebeatLoginFragment.class.getName();
    private EditText txtEmail;
    private EditText txtPassword;
    private TextView create, logIn;
    private TextView tvForgotPwd;
    private LoginDetailsCallback callback;
    /**
     * Created in onCreate with this fragment as callback; the same instance must be passed to both
     * register and unregister so the providers drop it.
     */
    private Handler observer;
    private ProgressDialog progressDialog;
    /**
     * Credentials of the attempt in progress; the OAuth step and the final callback read them, not
     * the text fields.
     */
    private String user, password;
    /**
     * Set only by checkLoginCredentials; true means a stored-credential login started during
     * attach, so onCreateView leaves the form disabled and onResume shows the overlay.
     */
    private boolean loggingIn = false;
    /**
     * Mode of the current attempt: 0 sends "login", 1 sends "loginforce", any other value sends
     * "verify".
     */
    private int firstLogin;
    /**
     * Overlay view that is shown while a stored-credential login runs and hidden on pause or on a
     * failed load.
     */
    private FrameLayout big;
    MainActivity activity;

    public SwedebeatLoginFragment() { }

    public static SwedebeatLoginFragment newInstance() {
        return new SwedebeatLoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler(Callback) binds to the calling thread's looper, so handleMessage runs on the
        // thread that created the fragment.
        observer = new Handler(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host gets its search box, logo and back navigation turned off and
        // its orientation locked to portrait.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
            activity.disableSearchBox();
            activity.setMoveYaLogoInvisible();
            activity.enableBackNavigation(false);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setHasOptionsMenu(false);
        if (context instanceof LoginDetailsCallback) {
            callback = (LoginDetailsCallback) activity;
            // With stored credentials this starts a login at once, before onCreate and
            // onCreateView have run.
            checkLoginCredentials();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the three registrations in onCreateView, so results that arrive after the view
        // is gone no longer reach handleMessage.
        SwedeBeatContentProvider.getInstance().unregisterEventObserver(observer);
        OAuthProvider.getInstance().unregisterEventObserver(observer);
        CloudContentProvider.getInstance().unregisterEventObserver(observer);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swedebeat_login,container, false);

        // The logo belongs to the activity layout, not this fragment's view, so it is hidden
        // through getActivity().
        ImageView logo = getActivity().findViewById(R.id.logo);
        logo.setVisibility(View.INVISIBLE);

        tvForgotPwd = view.findViewById(R.id.tv_forgot_pwd);
        txtEmail = view.findViewById(R.id.login_email);
        txtPassword = view.findViewById(R.id.login_password);

        logIn = view.findViewById(R.id.login_button);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, which gets a toast and focus:
                // empty email, then email format, then empty password.
                if (txtEmail.getText().length() == 0) {
                    Toast.makeText(getActivity(), R.string.login_empty_email, Toast.LENGTH_SHORT).show();
                    txtEmail.requestFocus();
                    return;
                }

                if (!Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}", Pattern.CASE_INSENSITIVE).matcher(txtEmail.getText()).matches()) {
                    Toast.makeText(getActivity(), R.string.login_invalid_email, Toast.LENGTH_SHORT).show();
                    txtEmail.requestFocus();
                    return;
                }

                if (txtPassword.getText().length() == 0) {
                    Toast.makeText(getActivity(), R.string.login_empty_password, Toast.LENGTH_SHORT).show();
                    txtPassword.requestFocus();
                    return;
                }

                // The form stays disabled until a failed result in handleMessage enables it again,
                // which blocks a second submit while one is running.
                enableLoginForm(false);
                logIn(txtEmail.getText().toString(), txtPassword.getText().toString(), 0);
            }
        });

        create = view.findViewById(R.id.login_create);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app-name check comes first. Otherwise one specific package name gets a
                // confirm dialog that opens a web page, and every other package fades in the
                // in-layout overlay.
                if (getResources().getString(R.string.app_name).equalsIgnoreCase("MoveYa")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.login_url)));
                    getActivity().startActivity(intent);
                } else {
                    String packageName = getActivity().getApplicationContext().getPackageName();

                    if ("se.welriro.swedebeat.friskis".equals(packageName)) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Klicka här för att få ett nytt lösenord")
                                .setPositiveButton(
                                        "Ja",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/shop/sv/customer/account/forgotpassword/"));
                                                startActivity(intent);
                                            }
                                        }
                                ).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // nothing
                            }
                        }).show();
                    }else {
                        // Declared final so the close and touch listeners below can reach it.
                        final LinearLayout l = view.findViewById(R.id.dialog);
                        ((ImageView) l.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Removes its own listener before hiding the overlay; the next
                                // create click sets it again.
                                v.setOnClickListener(null);
                                l.setVisibility(View.GONE);
                            }
                        });
                        // Returning true consumes every touch on the overlay, so taps do not reach
                        // the login form beneath it.
                        l.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });

                        // Starts at zero alpha before becoming visible, so the one-second
                        // animation fades it in from fully transparent.
                        l.setAlpha(0f);
                        l.setVisibility(View.VISIBLE);
                        l.animate()
                                .alpha(1f)
                                .setDuration(1000)
                                .start();
                        l.findViewById(R.id.more_info).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.login_url)));
                                getActivity().startActivity(intent);
                            }
                        });
                    }
                }
            }});

        big = view.findViewById(R.id.big);

        // Leaves the form disabled when onAttach has already started a stored-credential login.
        enableLoginForm(!loggingIn);

        SwedeBeatContentProvider.getInstance().registerEventObserver(observer);
        OAuthProvider.getInstance().registerEventObserver(observer);
        CloudContentProvider.getInstance().registerEventObserver(observer);

        // The create link is hidden here, so only the forgot-password link is visible and it opens
        // its URL through Utils.openUrl.
        tvForgotPwd.setVisibility(View.VISIBLE);
        create.setVisibility(View.GONE);
        tvForgotPwd.setOnClickListener(view1 -> Utils.openUrl(getActivity(), getString(R.string.forgot_pwd_URL)));

        return view;
    }

    /**
     * Uses mode 2, which sends "verify"; checkLoginCredentials reaches it with stored credentials.
     */
    private void logIn(String u, String pwd) {
        logIn(u, pwd, 2);
    }

    private void logIn(String u, String pwd, int isFirstLogin) {
        // The dialog is built once and reused by later attempts. Cancelling it calls the
        // activity's back press, and only while the fragment is still attached.
        if (progressDialog == null) {
            progressDialog = Utils.createEmptyProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (getActivity() != null)
                        getActivity().onBackPressed();
                }
            });
        }

        progressDialog.show();

        user = u;
        password = pwd;

        firstLogin = isFirstLogin;

        // Maps the mode to a request type: 0 gives "login", 1 gives "loginforce", and 2 or any
        // other value gives "verify".
        SwedeBeatContentProvider.getInstance().LoadSwedeBeatData(user, password, firstLogin == 0 ? "login" : (firstLogin == 1 ? "loginforce" : "verify"));
    }

    private void hideProgress() {
        // Dismisses only a dialog that exists, has a window and is showing; onPause and several
        // result paths call this, sometimes twice in a row.
        if (progressDialog != null && progressDialog.getWindow() != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public boolean handleMessage(Message msg) {
        APIResult result = (APIResult) msg.obj;
        Log.d("Message"," api result" +result.apiType);
        // Steps follow each other: mixes loaded leads to an OAuth token request, a token leads to
        // a cloud search, and the search result finishes the login.
        switch (result.apiType) {
            case GET_SWEDEBEAT_MIXES:
                Log.d(TAG, MainActivity.getInstance().getAndroidId());
                if (result.object != null) {
                    // If the fragment is detached by the time data arrives, the chain stops here
                    // and the OAuth request is never sent.
                    if (!isAdded())
                        return false;

                    OAuthProvider.getInstance().GetOAuthToken(user, password);
                } else {
                    // Null data means the load failed, so the progress dialog goes and the form is
                    // enabled again before the cause is reported.
                    hideProgress();
                    loggingIn = false;
                    enableLoginForm(true);

                    // loginStatus true with no data clears the logout limit and saves the device
                    // id, then takes one of two paths set by the attempt's mode.
                    if (result.loginStatus) {
                        Utils.clearLogoutLimit(MainActivity.getInstance());
                        Utils.saveDeviceId(MainActivity.getInstance(), MainActivity.getInstance().android_id);
                        // In plain login mode the user is asked to retry; Yes logs in again in
                        // mode 1 ("loginforce") with the current field text.
                        if (firstLogin == 0)
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.error_limit_login_title)
                                    .setMessage(R.string.error_limit_login)
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            logIn(txtEmail.getText().toString(), txtPassword.getText().toString(), 1);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {

                                        }
                                    })
                                    .show();
                        else {
                            // For forced or verify attempts the user is logged out locally; the
                            // shared SwedebeatFragment instance is cleared and a notice shown only
                            // when Utils.logOut returns true.
                            if (Utils.logOut(getActivity())) {
                                SwedebeatFragment.cleanInstance();
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.error_limit_login_title)
                                        .setMessage(R.string.error_limit_loggedout)
                                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {

                                            }
                                        })
                                        .show();
                            }
                        }
                    } else
                        Toast.makeText(getActivity(), R.string.error_wrong_login, Toast.LENGTH_LONG).show();

                    // Hides the overlay on every failed load, also when a stored-credential login
                    // failed.
                    if (big != null) {
                        big.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_OAUTH:
            case REFRESH_OAUTH:
                // Runs after a token is obtained or refreshed; the result of this search comes
                // back as SEARCH_CLOUD_MIXES and finishes the login.
                CloudContentProvider.getInstance().SearchCloudMixes("love", false, 1, 0, 1);
                break;
            case SEARCH_CLOUD_MIXES:
                //  check response code
                if(!result.responseCode.equalsIgnoreCase("200"))
                {
                    // Any response code other than "200" drops the access token, but the login
                    // still continues to the callback below.
                    OAuthProvider.getInstance().invalidateAccessToken();
                }

                // Remove user info from our db
                String[] credentials = Utils.getCredentials(getActivity());
                // Playlist data is wiped only when a different, non-empty user was stored before;
                // a first login or the same user keeps it.
                if (credentials[0] != null && !credentials[0].isEmpty() && !credentials[0].equals(user)) {
                    Log.d(TAG, "Remove old user data");
                    PlaylistsDatabase.getInstance().cleanOnLogout();
                }
                // The callback must already be set; the host activity gets the credentials that
                // were actually used for this attempt.
                callback.receiveLoginDetails(user, password);
                hideProgress();
                break;
            default:
                break;
        }

        // Returning false on every path tells the Handler the message was not fully consumed.
        return false;
    }

    /**
     * Repeats the final steps of the SEARCH_CLOUD_MIXES branch: drop the token on a non-"200"
     * code, wipe playlists for a changed user, then hand over the credentials.
     */
    private void callNormalFlow(final APIResult result) {
        if(!result.responseCode.equalsIgnoreCase("200"))
        {
            OAuthProvider.getInstance().invalidateAccessToken();
        }

        // Remove user info from our db
        String[] credentials = Utils.getCredentials(getActivity());
        if (credentials[0] != null && !credentials[0].isEmpty() && !credentials[0].equals(user)) {
            Log.d(TAG, "Remove old user data");
            PlaylistsDatabase.getInstance().cleanOnLogout();
        }
        callback.receiveLoginDetails(user, password);
        hideProgress();
    }

    /**
     * Also toggles the create link even when it is hidden; the Boolean is auto-unboxed, so a null
     * argument would throw.
     */
    private void enableLoginForm(Boolean enable) {
        txtEmail.setEnabled(enable);
        txtPassword.setEnabled(enable);
        logIn.setEnabled(enable);
        create.setEnabled(enable);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("Creating", "onAttach");
        super.onAttach(activity);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setHasOptionsMenu(false);
        if (activity instanceof MainActivity)
            ((MainActivity)activity).enableBackNavigation(false);
        // onAttach(Context), which calls this, checks the stored login.
        if (activity instanceof LoginDetailsCallback) {
            callback = (LoginDetailsCallback) activity;
        }
    }

    private void checkLoginCredentials() {
        String credentials[] = Utils.getCredentials(getActivity());
        // Both the stored user and the stored password must be non-null; otherwise loggingIn stays
        // false and the form is shown for typing.
        if (credentials[0] != null && credentials[1] != null) {
            Log.d(TAG,"Already have login credentials - go to logged in view");
            loggingIn = true;
            logIn(credentials[0], credentials[1]);
        } else
            loggingIn = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the progress dialog and hides the overlay whenever the fragment leaves the
        // foreground.
        hideProgress();
        if (big != null)
            big.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the overlay again on resume only when a stored-credential login was started.
        setHasOptionsMenu(true);
        if (big != null && loggingIn)
            big.setVisibility(View.VISIBLE);
    }

    /**
     * Implemented by the host activity, which receives the username and password once the search
     * step has finished.
     */
    public interface LoginDetailsCallback {
        void receiveLoginDetails(String username, String password);
    }
}
