/*
 * Runs cloud backup and restore of the app's data through Google Drive. On resume it reloads the
 * last signed-in Google account, builds a Drive client from it, then lists the backup folder to
 * decide which buttons and texts to show. The upload and download work is handed to a bound
 * BackupService; the fragment starts and binds it in onResume and unbinds in onPause. The service
 * reports progress through INTENT_ACTION_BACKUP broadcasts: the receiver posts UI updates to the
 * observer Handler and then sends it a Message, and handleMessage shows or hides the progress
 * dialog. Button state is recomputed by enableLoginForm, listFilesInFolder and hideProgress, and
 * hideProgress re-opens the dialog while the service still reports work in progress.
 */
package se.welriro.swedebeat.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.adapters.ResultsAdapter;
import se.welriro.swedebeat.download.BackupService;
import se.welriro.swedebeat.util.DriveServiceHelper;
import se.welriro.swedebeat.util.Utils;
import se.welriro.swedebeat.views.FontTextView;
import se.welriro.swedebeat.views.MarqueeTextView;

/**
 * Implements both click and Handler callbacks so one instance receives every button click and
 * every Message sent to observer.
 */
public class BackupFragment extends BaseFragment implements View.OnClickListener, Handler.Callback{
    private static final String TAG = BackupFragment.class.getName();
    /**
     * Request code that lets onActivityResult pick out the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Formats the backup folder's creation time as day, short English month, year, the literal
     * "at", 24-hour time and time-zone name.
     */
    private static final SimpleDateFormat mDateTimeFormat =
            new SimpleDateFormat("dd-MMM-yyyy 'at' HH:mm:ss z", Locale.US);
    /**
     * Set to the most recently created fragment in onCreate and returned by getInstance; it stays
     * null until some instance has been created.
     */
    private static BackupFragment instance;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private MarqueeTextView profile_name,profile_email;
    private ImageView img_profile,img_google;
    private Button img_google_logout, login_button,backup_button,restore_button;
    private SignInButton mSignInButton;
    private FontTextView txt_RequireLogin,txt_Error, txt_lastbackup,txt_restore;
    private RelativeLayout rl_progress;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private  GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount googleSignInAccount;
    private ProgressDialog progressDialog;
    private LinearLayout logged_in_user;
    private View vw_line;
    private String mBackupFolderName;
    /**
     * Records whether mIntentReceiver is registered, so onPause unregisters it only after onResume
     * has registered it.
     */
    private boolean receiversRegistered;
    private ListView spinner;
    private ArrayAdapter<CharSequence> adapter;
    private ResultsAdapter mResultsAdapter;
    /**
     * mDriveResourceClient is built in initializeDriveClient and passed to the service for every
     * backup and restore; it stays null until a Google account is available.
     */
    private DriveServiceHelper mDriveClient, mDriveResourceClient;
    /**
     * Non-null from the start of binding until onPause unbinds; connectToService checks it so the
     * fragment does not bind twice.
     */
    private BackupServiceConnection serviceConnection;
    /**
     * Set when the binding connects and cleared when it is lost; the backup and restore clicks do
     * nothing while it is null.
     */
    private BackupService service;
    /**
     * The sign-in task started by firebaseAuthWithGoogle; a new one is created only when this one
     * has finished.
     */
    private AsyncTask<Void, Void, Void> task;
    /**
     * Set to true when the listing finds entries in the backup folder; it makes the backup click
     * ask for confirmation before overwriting.
     */
    private boolean exitingBackup = false;
    /**
     * Created in onCreate on the current thread's looper; the broadcast receiver posts UI work and
     * action messages to it.
     */
    protected Handler observer;
    /**
     * A single worker thread, so sign-in tasks run off the main thread and one at a time.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    public static BackupFragment newInstance() {
        return new BackupFragment();
    }

    public static BackupFragment getInstance() {
        return instance;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor must stay.
     */
    public BackupFragment() {

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hides the search box and locks the screen to portrait only when the host is
        // MainActivity; any other host is left unchanged.
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;

            activity.disableSearchBox();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler needs a looper on its thread; the main thread already has one, so prepare is
        // called only on a thread that lacks one.
        if (Looper.myLooper() == null)
            Looper.prepare();
        // Passing this as the callback routes every message sent to observer into handleMessage.
        observer = new Handler(this);

        instance = this;


        mAuth = FirebaseAuth.getInstance();
        // Requests the email plus the drive.file and drive.appdata scopes; initializeDriveClient
        // asks for the same two scopes on the credential it builds.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .build();

        // This client is shared by signIn, signOut and revokeAccess.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        imageLoader = Utils.getImageLoader(getActivity());
        options = Utils.getImageLoaderDisplayOptions();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        final View view = inflater.inflate(R.layout.fragment_backup, container, false);

        mSignInButton = view.findViewById(R.id.login_with_google);
        img_google = view.findViewById(R.id.img_google);
        txt_RequireLogin = view.findViewById(R.id.txt_RequireLogin);
        txt_Error = view.findViewById(R.id.txt_Error);
        txt_lastbackup = view.findViewById(R.id.txt_lastbackup);
       txt_restore = view.findViewById(R.id.txt_restore);
       img_google_logout = view.findViewById(R.id.img_google_logout);
       login_button = view.findViewById(R.id.login_button);
       backup_button = view.findViewById(R.id.backup_button);
       restore_button = view.findViewById(R.id.restore_button);
       spinner = view.findViewById(R.id.spinner);
       vw_line = view.findViewById(R.id.vw_line);
        rl_progress = view.findViewById(R.id.rl_progress);

        logged_in_user = view.findViewById(R.id.logged_in_user);
        img_profile = view.findViewById(R.id.img_profile);
        profile_name = view.findViewById(R.id.profile_name);
        profile_email = view.findViewById(R.id.profile_email);


        // Set the dimensions of the sign-in button.
        mSignInButton.setSize(SignInButton.SIZE_WIDE);
        // All five click targets share onClick, which tells them apart by view id.
        mSignInButton.setOnClickListener(this);
        img_google_logout.setOnClickListener(this);
        restore_button.setOnClickListener(this);
        backup_button.setOnClickListener(this);
        login_button.setOnClickListener(this);

        // The list is filled with folder entry names by listFilesInFolder.
        mResultsAdapter = new ResultsAdapter(getActivity());
        spinner.setAdapter(mResultsAdapter);
        return  view;

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data is handled; a cancelled sign-in leaves the form as
        // it was.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if(requestCode == RC_SIGN_IN){
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // On success the account is stored first, because initializeDriveClient reads
                // googleSignInAccount; on failure enableLoginForm sees the old value, which is
                // null after a sign-out, and shows the sign-in button again.
                task.addOnSuccessListener(googleAccount -> {
                    googleSignInAccount = googleAccount;
                    // Use the authenticated account to sign in to the Drive service.
                        initializeDriveClient();
                })
                    .addOnFailureListener(exception -> {
                        enableLoginForm();
                        Log.e(TAG, "Unable to sign in.", exception);
                    });

            }
        }
    }

    /**
     * Exchanges the Google account's ID token for a Firebase credential on the executor, then
     * fills the profile views from the Firebase user, or from the Google account if the Firebase
     * sign-in fails.
     */
    private void firebaseAuthWithGoogle() {

        try {
            // Starts a new task only when there is none or the last one has finished, so repeated
            // calls while a sign-in is pending or running are ignored.
            if (task == null || (task.getStatus() != AsyncTask.Status.RUNNING && task.getStatus() != AsyncTask.Status.PENDING)) {

                task = new AsyncTask<Void, Void, Void>() {


                    @Override
                    protected Void doInBackground(Void... voids) {
                        Log.d(TAG, "firebaseAuthWithGoogle:" + googleSignInAccount.getId());

                        showProgressDialog();

                        // The second argument is the access token; only the ID token is passed.
                        AuthCredential credential = GoogleAuthProvider.getCredential(googleSignInAccount.getIdToken(), null);
                        if (mAuth != null && credential != null) {
                            mAuth.signInWithCredential(credential)
                                    .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(Task<AuthResult> task) {
                                            if (task.isSuccessful()) {
                                                // Sign in success: show the Firebase user's profile
                                                Log.d(TAG, "signInWithCredential:success");
                                                FirebaseUser user = mAuth.getCurrentUser();
                                                if(!profile_name.equals(user.getDisplayName())) {
                                                    profile_name.setText(user.getDisplayName());
                                                    profile_email.setText(user.getEmail());
                                                    try {
                                                        // getPhotoUrl can return null; the exception that
                                                        // follows is caught here, and the current image is
                                                        // kept.
                                                        imageLoader.displayImage(user.getPhotoUrl().toString(), img_profile, options);
                                                    } catch (Exception ignore) {

                                                    }

                                                }
                                            } else {
                                                // If sign in fails, show the Google account's profile instead.
                                                if(!profile_name.equals(googleSignInAccount.getDisplayName())) {
                                                    profile_name.setText(googleSignInAccount.getDisplayName());
                                                profile_email.setText(googleSignInAccount.getEmail());
                                                    try {
                                                    imageLoader.displayImage(googleSignInAccount.getPhotoUrl().toString(), img_profile, options);
                                                } catch (Exception ignore) {

                                                }

                                                }
                                            }
                                        }
                                    });
                        } else
                            Log.e("mAuth and credentials", "null");

                        return null;
                    }
                }.executeOnExecutor(executor, new Void[0]);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Recomputes the visible controls from two separate sign-ins: the Google account in
     * googleSignInAccount and the app login read through Utils.getCredentials. For example, with a
     * Google account but no app login, the profile and logout show, the sign-in button hides, the
     * app login button and notice appear, and backup and restore stay hidden.
     */
    private void enableLoginForm(){

            boolean signedOut = true;
            if(googleSignInAccount != null) {
                if(!profile_name.equals(googleSignInAccount.getDisplayName())) {
                    profile_name.setText(googleSignInAccount.getDisplayName());
                profile_email.setText(googleSignInAccount.getEmail());
                    try {
                    imageLoader.displayImage(googleSignInAccount.getPhotoUrl().toString(), img_profile, options);
                } catch (Exception e) {
                      // With no usable photo URL, the profile image falls back to the login logo.
                      img_profile.setImageDrawable(getResources().getDrawable( R.drawable.logo_login ));

                }
                }
                signedOut = false;
            }
            // hideProgress enables every button, so it must run before the lines below, which then
            // set the real enabled state.
            hideProgress();
            mSignInButton.setEnabled(signedOut);
            mSignInButton.setVisibility(signedOut ? View.VISIBLE : View.GONE);
            // img_google is always hidden and disabled here; the wide sign-in button takes its
            // place.
            img_google.setEnabled(false);
            img_google.setVisibility(View.GONE);
            logged_in_user.setVisibility(signedOut ? View.GONE : View.VISIBLE);
            img_google_logout.setVisibility(signedOut ? View.GONE :View.VISIBLE);
            img_google_logout.setEnabled(!signedOut);
            spinner.setVisibility(View.GONE);
            txt_RequireLogin.setVisibility(View.GONE);
            login_button.setVisibility(View.GONE);
            if(Utils.getCredentials(getActivity())[1] == null) { // not logged in to the app
                login_button.setVisibility(View.VISIBLE);
                txt_RequireLogin.setVisibility(View.VISIBLE);
                txt_RequireLogin.setText(R.string.notif_backup_login);
                // Setting this here changes only the backup and restore controls below; the
                // sign-in and logout controls above already reflect the Google account alone.
                signedOut = true;
            }
            backup_button.setEnabled(!signedOut);
            backup_button.setVisibility(signedOut ? View.GONE :View.VISIBLE);
            restore_button.setEnabled(!signedOut);
            restore_button.setVisibility(signedOut ? View.GONE :View.VISIBLE);
            txt_lastbackup.setVisibility(signedOut ? View.GONE :View.VISIBLE);
            txt_restore.setVisibility(signedOut ? View.GONE :View.VISIBLE);
            vw_line.setVisibility(signedOut ? View.GONE :View.VISIBLE);



    }

    /**
     * Removes every character that is not an ASCII letter or a space, so "Rock'n Roll 2" becomes
     * "Rockn Roll " with the trailing space kept.
     */
    public String cleanString(String inputString) {
        return inputString.replaceAll("[^a-zA-Z ]", "");
    }

    /**
     * The result comes back in onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Firebase sign-out happens at once, while the Google sign-out completes later. The account is
     * cleared and the form refreshed only in the completion callback, which runs whether the
     * sign-out succeeded or failed.
     */
    private void signOut() {

        // Firebase sign out
        mAuth.signOut();

        // Google sign out
        mGoogleSignInClient.signOut().addOnCompleteListener(getActivity(),
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        googleSignInAccount = null;
                        enableLoginForm();
                    }
                });
    }

    /**
     * Works like signOut but also revokes the granted Drive scopes, so the next sign-in asks for
     * consent again.
     */
    private void revokeAccess() {
        // Firebase sign out
        mAuth.signOut();

        // Google revoke access
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(getActivity(),
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        googleSignInAccount = null;
                        enableLoginForm();
                    }
                });
    }

    /**
     * Disables every action button and hides the drawer menu before showing the dialog. The dialog
     * is created once and reused until hideProgress clears it.
     */
    public void showProgressDialog() {

        mSignInButton.setEnabled(false);
        img_google.setEnabled(false);
        img_google_logout.setEnabled(false);
        backup_button.setEnabled(false);
        login_button.setEnabled(false);
        restore_button.setEnabled(false);
        // Relies on MainActivity.getInstance() being non-null while this fragment is in use.
        MainActivity.getInstance().mNavigationDrawerFragment.setMenuVisibility(false);


        try {
            if (progressDialog == null) {
                if(getActivity() != null) {
                    progressDialog = Utils.createEmptyProgressDialog(getActivity());
                    progressDialog.setIndeterminate(true);
                }

            }
            // If there is no activity and no dialog yet, this call throws; the catch below logs
            // it, so only the controls end up disabled.
            progressDialog.show();
        } catch (Exception e){
            Log.e("Problem in dialog", "Yes");
        }

    }

    /**
     * Undoes showProgressDialog: it enables the buttons, restores the drawer menu, and hides the
     * inline progress and error views.
     */
    private void hideProgress() {
        mSignInButton.setEnabled(true);
        img_google.setEnabled(true);
        img_google_logout.setEnabled(true);
        backup_button.setEnabled(true);
        login_button.setEnabled(true);
        restore_button.setEnabled(true);

        if(progressDialog != null
                && progressDialog.getWindow() != null
                && progressDialog.isShowing()){
            progressDialog.dismiss();
            // The dialog is dropped after dismissal, so the next showProgressDialog builds a new
            // one.
            progressDialog = null;
        }
        MainActivity.getInstance().mNavigationDrawerFragment.setMenuVisibility(true);

        rl_progress.setVisibility(View.GONE);
        txt_Error.setVisibility(View.GONE);

        // If the service is still backing up or restoring, the dialog comes straight back, so a
        // finished listing cannot hide the progress of a running job.
        if(service != null && service.isProcessWorking()){
            showProgressDialog();
        }
    }

    /**
     * msg.obj holds the boxed action int sent by the receiver; the cast unboxes it. An action of
     * -1, or any action not listed, changes nothing.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int action = (int) msg.obj;

        switch (action) {
            case SwedebeatApp.ACTION_PROGRESS:
            case SwedebeatApp.BACKUP_STARTED:
            case SwedebeatApp.RESTORE_STARTED:
                showProgressDialog();
                break;
            case SwedebeatApp.ACTION_ERROR:
            case SwedebeatApp.BACKUP_ENDED:
            case SwedebeatApp.RESTORE_ENDED:
                hideProgress();
                break;
        }
        // Returning false lets the Handler go on to its own handleMessage, which a plain Handler
        // leaves empty.
        return false;
    }
    /**
     * Reverses what onResume set up. Clearing serviceConnection lets the next onResume bind again;
     * because the service was also started, unbinding alone does not stop it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(receiversRegistered) {
            getActivity().unregisterReceiver(mIntentReceiver);
            receiversRegistered = false;
        }


        if (serviceConnection != null) {
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.

        googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
        // An account saved from an earlier session goes straight to building the Drive client;
        // with none, only the sign-in form is shown.
        if (googleSignInAccount != null) {
            initializeDriveClient();
        }else
            enableLoginForm();
        IntentFilter filter = new IntentFilter();
        // Listens only for backup broadcasts; the action extra inside each one tells the receiver
        // what happened.
        filter.addAction(SwedebeatApp.INTENT_ACTION_BACKUP);
        getActivity().registerReceiver(mIntentReceiver, filter);
        receiversRegistered = true;


        // Binding happens on every resume because onPause unbinds.
        connectToService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_with_google:
                signIn();
                break;
            case R.id.img_google:
                signIn();
                break;
            case R.id.img_google_logout:
                signOut();
                break;
            case R.id.backup_button:

                // Both backup and restore need a bound service and the app login (credentials
                // index 1); otherwise the click does nothing.
                if(service != null && Utils.getCredentials(getActivity())[1] != null){
                    // When the last listing found an existing backup, the user must confirm before
                    // it is overwritten; otherwise the backup starts at once.
                    if(exitingBackup)
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.backup_backup)
                                .setMessage(R.string.notif_backup_confirm)
                                .setCancelable(true)
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showProgressDialog();
                                        txt_Error.setVisibility(View.GONE);
                                        // Credentials index 0 is passed as the user key, the same
                                        // value that listFilesInFolder compares with the ownerUser
                                        // property.
                                        service.googleBackup(Utils.getCredentials(getActivity())[0], Utils.AndroidBackupFolder, mDriveResourceClient);
                                        dialogInterface.dismiss();
                                    }
                                })
                                .show();
                    else {
                        showProgressDialog();
                        service.googleBackup(Utils.getCredentials(getActivity())[0], Utils.AndroidBackupFolder, mDriveResourceClient);
                    }

                }

                break;
            case R.id.restore_button:
                // Restore always asks for confirmation first, whether or not a backup was listed.
                if(service != null && Utils.getCredentials(getActivity())[1] != null){
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.backup_restore)
                            .setMessage(R.string.notif_restoring_confirm)
                            .setCancelable(true)
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showProgressDialog();
                                    txt_Error.setVisibility(View.GONE);
                                    service.googleRestore(Utils.getCredentials(getActivity())[0], Utils.AndroidBackupFolder, mDriveResourceClient);
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();

                }
                break;
            case R.id.login_button:
               // Hands the app login button over to the host activity's onLogOut.
               MainActivity.getInstance().onLogOut();
                break;
        }
    }

    /**
     * Connects the fragment to the BackupService running in the same process and brings the
     * progress dialog in line with the service's state.
     */
    protected class BackupServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "onServiceConnected BackupService");
            BackupService.LocalBinder b = (BackupService.LocalBinder) binder;
            // A local binder hands over the service object itself, so its methods are called
            // directly.
            service = (BackupService) b.getService();
            // If the fragment comes back while a job is still running, the dialog is shown again;
            // otherwise any leftover progress UI is cleared.
            if (service.isProcessWorking())
                showProgressDialog();
            else
                hideProgress();
        }

        /**
         * Called only when the binding is lost unexpectedly; until the next bind, the backup and
         * restore clicks do nothing.
         */
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly lost.
            Log.e(TAG, "onServiceDisconnected PlaybackService");
            service = null;

        }
    }
    /**
     * Starts the service before binding so it keeps running after onPause unbinds. On Android O
     * and later it must be started as a foreground service, and the service then has to call
     * startForeground promptly.
     */
    private void connectToService() {
        // isAdded is required because every step below needs the activity.
        if (serviceConnection == null && isAdded()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(new Intent(getActivity(), BackupService.class));
            }else
                getActivity().startService(new Intent(getActivity(), BackupService.class));
            serviceConnection = new BackupServiceConnection();
            if (!getActivity().bindService(new Intent(getActivity(), BackupService.class),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE)) {
                // A failed bind throws instead of leaving the fragment with a connection that
                // never completes.
                throw new RuntimeException("Unable to bind with service.");
            }
        }
    }

    private DriveServiceHelper getDriveClient() {
        return mDriveClient;
    }

    private DriveServiceHelper getDriveResourceClient() {
        return mDriveResourceClient;
    }

    /**
     * Runs two chained Drive queries. It first lists the children of the backup folder; if there
     * are any, it looks for the user's backupfiles.json. For each such file marked with this app's
     * owner tag and this user, it rebuilds the list from the folder entries and picks out the
     * backup folder. That folder's creation time then drives the last-backup text and whether
     * restore is offered.
     */
    private void listFilesInFolder() {
       try {
           showProgressDialog();
           txt_lastbackup.setVisibility(View.GONE);

           if (getDriveResourceClient() != null) {
               getDriveResourceClient()
                       .queryChildrenFolder(Utils.AndroidBackupFolder)
                       .addOnSuccessListener((folderBuffer) -> {
                           // Called again in each callback because the callbacks' own hideProgress
                           // calls may have closed the dialog.
                           showProgressDialog();

                           // An empty folder means there is nothing to restore, so the restore
                           // controls are hidden and the backup button keeps the state
                           // enableLoginForm gave it.
                           if (!folderBuffer.getFiles().isEmpty()) {
                               String[] credentials = Utils.getCredentials(getActivity());
                               String user = credentials[0];
                               getDriveResourceClient()
                                       .queryFiles("backupfiles.json",user)
                                       .addOnSuccessListener((backupBuffer) -> {
                                           showProgressDialog();
                                           File backupFolder = null;

                                           if (!backupBuffer.getFiles().isEmpty()) {
                                               for (File backupfile : backupBuffer.getFiles()) {
                                                   // Skips any JSON file whose properties do not carry
                                                   // both the upper-cased app owner tag and this user's
                                                   // ownerUser value.
                                                   if (backupfile.getProperties() == null
                                                           || !backupfile.getProperties().containsKey("owner")
                                                           || !"swedebeat".toUpperCase().equals(backupfile.getProperties().get("owner"))
                                                           || !backupfile.getProperties().containsKey("ownerUser")
                                                           || !user.equals(backupfile.getProperties().get("ownerUser")))
                                                       continue;
                                                   try {
                                                       // The list is rebuilt for each matching JSON file,
                                                       // so several matches still leave one copy of the
                                                       // folder entries.
                                                       mResultsAdapter.clear();
                                                       txt_lastbackup.setText("");
                                                       exitingBackup = false;
                                                       if (!folderBuffer.isEmpty()) {
                                                           for (File file : folderBuffer.getFiles()) {
                                                               mResultsAdapter.add(file.getName());
                                                               // Any entry at all in the folder counts as an
                                                               // existing backup for the overwrite prompt.
                                                               exitingBackup = true;
                                                               // backupFolder ends up as the last entry named like
                                                               // the backup folder that carries the same owner and
                                                               // user tags; with no match it stays null.
                                                               if(file.getName().equals(Utils.AndroidBackupFolder) && file.getProperties() != null
                                                                       && file.getProperties().containsKey("owner")
                                       && "swedebeat".toUpperCase().equals(file.getProperties().get("owner"))
                                       && file.getProperties().containsKey("ownerUser")
                                       && user.equals(file.getProperties().get("ownerUser"))){
                                                 backupFolder = file;
                                               }
                                           }
                                       }
                                                       mResultsAdapter.notifyDataSetChanged();
                                                   } catch (Exception ex) {
                                                       Log.e("listFilesInFolder", ex.getMessage());
                                                   }

                                               }
                                           }
                                           if (backupFolder != null) {
                                               restore_button.setEnabled(true);
                                               // Without the app login, no backup date is shown
                                               // even if a backup folder exists.
                                               if (credentials[1] == null) {
                                                   txt_lastbackup.setText("");
                                                   txt_lastbackup.setVisibility(View.GONE);
                                               }else if(backupFolder.getCreatedTime() != null) {
                                                   txt_lastbackup.setText(getActivity().getString(R.string.backup_date) + " " + mDateTimeFormat.format(backupFolder.getCreatedTime().getValue()));
                                                   txt_lastbackup.setVisibility(View.VISIBLE);
                                               }
                                           }
                                           if (credentials[1] == null) {
                                               backup_button.setVisibility(View.GONE);
                                           } else
                                               backup_button.setVisibility(View.VISIBLE);

                                           // Restore is offered only when a tagged backup folder
                                           // was found and the app login is present; the restore
                                           // label and divider follow it.
                                           restore_button.setVisibility(backupFolder == null || credentials[1] == null ? View.GONE : View.VISIBLE);
                                           txt_restore.setVisibility(restore_button.getVisibility());
                                           vw_line.setVisibility(restore_button.getVisibility());
                                           // Ends every successful path, and hideProgress keeps
                                           // the dialog open if the service is still working.
                                           hideProgress();
                                       })
                                       .addOnFailureListener((e) -> {
                                           Log.e(TAG, "Unable to read contents", e);
                                           hideProgress();
                                       });
                           } else {

                               restore_button.setVisibility(View.GONE);
                               txt_restore.setVisibility(restore_button.getVisibility());
                               vw_line.setVisibility(restore_button.getVisibility());
                               hideProgress();
                           }

                       })
                       .addOnFailureListener(getActivity(), (e) -> {
                           Log.e(TAG, "Error retrieving files" + e.getMessage());
                           txt_RequireLogin.setText(R.string.error_file_down);
                           txt_RequireLogin.setVisibility(View.VISIBLE);
                           hideProgress();
                       });
           } else {
               // No Drive client means no Google account yet, so the progress shown at the start
               // is simply cleared.
               Log.e("listFilesInside", "resourceClient is null");
               hideProgress();
           }
       } catch (Exception e) {
           Log.e("listFilesInFolder", e.getMessage());
           hideProgress();
       }

    }

    /**
     * Continues the sign-in process, initializing the Drive clients with the current
     * user's account.
     */
    private void initializeDriveClient() {
        // Returns early when detached because the credential and root URL need the activity.
        if(getActivity() == null)
            return;
        try {
            Log.d(TAG, "Signed in as " + googleSignInAccount.getEmail());

            List<String> scope = new ArrayList<>();
            scope.add(DriveScopes.DRIVE_FILE);
            scope.add(DriveScopes.DRIVE_APPDATA);

            // Builds an OAuth2 credential for the same two scopes asked for at sign-in and ties it
            // to the signed-in account.
            GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(getActivity().getApplicationContext(),
                    Collections.synchronizedList(scope));

            mCredential.setSelectedAccount(googleSignInAccount.getAccount());
            Drive googleDriveService = null;


            googleDriveService = new Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    mCredential)
                    .setApplicationName("Drive API Migration")
                    .setRootUrl(getString(R.string.drive_url))
                    .build();

            mDriveResourceClient = new DriveServiceHelper(googleDriveService);

            Log.d(TAG, "signInWithCredential:success");
            // The form is set up from the account first, then listFilesInFolder refines the backup
            // and restore controls from what it finds.
            enableLoginForm();
            listFilesInFolder();

        }catch (Exception e){
            // Any failure is only logged; the form keeps whatever state it had before.
            Log.e("initializeDriveClient",e.getMessage());
        }

    }

    /**
     * Shows a short toast from text; the overload below takes a string resource id.
     */
    private void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
    private void showMessage(int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Turns service broadcasts into UI updates posted to observer and then into an action message
     * for handleMessage.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcasts arriving while the fragment is detached are dropped, because the UI work
            // needs the activity.
            if(!isAdded())
            return;

            if (intent.getAction().equals(SwedebeatApp.INTENT_ACTION_BACKUP)) {
                // A broadcast without the action extra gives -1, which matches no case here or in
                // handleMessage.
                int action = intent.getIntExtra(SwedebeatApp.ACTION, -1);
                switch (action) {
                    case SwedebeatApp.ACTION_PROGRESS:
                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        break;
                    case SwedebeatApp.BACKUP_STARTED:
                        // backup started
                        Log.d(TAG, "BACKUP started");
                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                txt_Error.setVisibility(View.GONE);
                                // Shows a toast when a backup starts; handleMessage then opens the
                                // progress dialog.
                                showMessage(R.string.backup_updated);
                            }
                        });
                        break;
                    case SwedebeatApp.RESTORE_STARTED:
                        // restore started
                        Log.d(TAG, "RESTORE started");
                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                txt_Error.setVisibility(View.GONE);
                                showMessage(R.string.backup_restored);
                            }
                        });
                        break;
                    case SwedebeatApp.BACKUP_ENDED:
                        // backup uploaded
                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                // Lists the folder again after an upload so the date, the
                                // overwrite prompt and the restore button reflect the new backup.
                                listFilesInFolder();
                              showMessage(getString(R.string.notif_backup_uploaded));
                              txt_Error.setVisibility(View.GONE);
                            }
                        });

                        break;

                    case SwedebeatApp.RESTORE_ENDED:
                        // backup restored
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_Error.setVisibility(View.GONE);
                                showMessage(getString(R.string.notif_backup_restored));
                            }
                        });

                        break;
                    case SwedebeatApp.ACTION_ERROR:

                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                // The "error" extra fills both the toast and the inline error
                                // text.
                                showMessage(intent.getStringExtra("error"));
                                hideProgress();
                                txt_Error.setText(intent.getStringExtra("error"));
                                txt_Error.setVisibility(View.VISIBLE);
                            }
                        });
                        break;

                    case SwedebeatApp.ACTION_MESSAGE:

                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                // ACTION_MESSAGE reuses the error view and the "error" extra to
                                // show an informational message.
                                txt_Error.setText(intent.getStringExtra("error"));
                                txt_Error.setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                }
                // Sent for every backup broadcast after the switch. It is queued behind any
                // runnable posted above, so the text updates first and handleMessage then shows or
                // hides the dialog for that action.
                Message.obtain(observer, 0, intent.getIntExtra(SwedebeatApp.ACTION, -1))
                        .sendToTarget();
            }

        }
    };

}
