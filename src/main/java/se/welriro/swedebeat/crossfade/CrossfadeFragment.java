/*
 * Lets the user edit and preview the crossfade described by a Mixpoint between two items of a
 * playlist. On start, loadSongInfo reads both items and resolves their paths through Crypter on an
 * IO thread. It then reuses cached SongInfo or analyzes the songs, and on the main thread draws
 * waveforms and fade handles. Fade drags, the duration picker and the switch each rebuild the
 * immutable mixpoint through toBuilder and push it to the views, while play previews the mix on
 * the shared player as CrossfadeProgressView sweeps a cursor. Done stores or removes the mixpoint
 * on an IO thread and leaves. disposables exists only from onStart to onStop, so async work must
 * start between them.
 */
package se.welriro.swedebeat.crossfade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.util.Pair;
import androidx.core.widget.ContentLoadingProgressBar;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import se.welriro.swedebeat.FlavorCustomizations;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.fragments.UpNavFragment;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.superpowered.SongInfo;
import se.welriro.swedebeat.superpowered.SuperPoweredAnalyzer;
import se.welriro.swedebeat.superpowered.SuperPoweredPlayer;
import se.welriro.swedebeat.superpowered.SuperPoweredPlayerCallback;
import se.welriro.swedebeat.util.Crypter;
import se.welriro.swedebeat.views.ValuePicker;

import timber.log.Timber;

public class CrossfadeFragment extends UpNavFragment implements FadeView.OnFadeChangedListener,
    CompoundButton.OnCheckedChangeListener, SuperPoweredPlayerCallback {

  /**
   * Bundle key under which newInstance stores the Mixpoint and onCreate reads it back.
   */
  private static final String ARG_MIXPOINT = "arg_mixpoint";

  /**
   * Replaced whole on every edit, never mutated; the loadSongInfo and saveAndQuit callables also
   * reassign it from an IO thread.
   */
  private Mixpoint mixpoint;
  private SuperPoweredPlayer player;
  private SuperPoweredAnalyzer analyzer;
  private CompositeDisposable disposables;
  private PlaylistsDatabase db;
  /**
   * Both items are null until loadSongInfo's callable runs, so playPause and
   * changeCrossfadeDuration depend on loading having finished; the menu hides play while the
   * spinner shows.
   */
  private PlaylistItem outPlaylistItem;
  private PlaylistItem inPlaylistItem;

  private CrossfadeView crossfadeView;
  private CrossfadeProgressView crossfadeProgress;
  private FadeView fadeOutView;
  private FadeView fadeInView;
  private TextView labelText;
  private TextView durationText;
  private SwitchCompat crossfadeSwitch;
  private ContentLoadingProgressBar contentLoading;
  private View progressContainer;

  /**
   * Use this factory: onCreateView dereferences mixpoint, which is only set when the argument is
   * present.
   */
  public static CrossfadeFragment newInstance(Mixpoint mixpoint) {
    CrossfadeFragment fragment = new CrossfadeFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_MIXPOINT, mixpoint);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setHasOptionsMenu(true);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mixpoint = getArguments().getParcelable(ARG_MIXPOINT);
    }

    // The player is a shared instance rather than per-fragment; the analyzer is built from a
    // license key string resource.
    player = SuperPoweredPlayer.getInstance(getActivity());
    analyzer = new SuperPoweredAnalyzer(getString(R.string.sp_license_key));
    db = PlaylistsDatabase.getInstance();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_crossfade, container, false);

    crossfadeView = view.findViewById(R.id.crossfade_view);
    crossfadeProgress = view.findViewById(R.id.crossfade_progress_view);

    fadeOutView = view.findViewById(R.id.fade_out_view);
    fadeInView = view.findViewById(R.id.fade_in_view);
    fadeOutView.setOnFadeChangedListener(this);
    fadeInView.setOnFadeChangedListener(this);

    labelText = view.findViewById(R.id.crossfade_duration_label);
    durationText = view.findViewById(R.id.crossfade_duration_value);
    durationText.setText(getString(R.string.duration_seconds, mixpoint.durationSeconds()));
    durationText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showDurationDialog();
      }
    });

    crossfadeSwitch = view.findViewById(R.id.crossfade_switch);
    // Checked before the listener is attached, so onCheckedChanged does not fire during setup.
    crossfadeSwitch.setChecked(true);
    crossfadeSwitch.setOnCheckedChangeListener(this);

    contentLoading = view.findViewById(R.id.content_loading_progress_bar);
    progressContainer = view.findViewById(R.id.progress_container);

    return view;
  }

  /**
   * Pauses normal playback so the preview cannot overlap it, and creates a fresh disposables
   * before loadSongInfo, whose onSubscribe adds to it.
   */
  @Override public void onStart() {
    super.onStart();

    player.setEditorCallback(this);

    if (player.isPlaying()) {
      player.pause();
    }

    disposables = new CompositeDisposable();

    // Only exceptions thrown while building the subscription land here; failures inside the
    // callable reach onError instead.
    try {
      loadSongInfo();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops any preview and disposes pending load or save work so their callbacks never touch a
   * stopped fragment's views.
   */
  @Override public void onStop() {
    super.onStop();
    if (player.isEditorPlaying()) {
      player.stopCrossfade();
    }
    player.setEditorCallback(null);

    if (disposables != null && !disposables.isDisposed()) {
      disposables.dispose();
    }
  }

  @Override public void onDestroy() {
    player = null;
    analyzer = null;
    super.onDestroy();
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Cleared first so only this screen's items show; flavor code may add more afterwards.
    menu.clear();
    inflater.inflate(R.menu.crossfade, menu);
    FlavorCustomizations.onCreateOptionsMenu(this, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // While loading, play and done are hidden; in gapless mode only play is hidden, so done can
    // still save the removal; during a preview play shows the pause icon.
    if (contentLoading.isShown()) {
      menu.findItem(R.id.play).setVisible(false);
      menu.findItem(R.id.done).setVisible(false);
      return;
    }

    if (crossfadeSwitch != null && !crossfadeSwitch.isChecked()) {
      menu.findItem(R.id.play).setVisible(false);
      return;
    }

    if (player.isEditorPlaying()) {
      menu.findItem(R.id.play).setIcon(R.drawable.pause_button);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.play:
        playPause();
        break;
      case R.id.done:
        saveAndQuit();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    crossfadeSwitch.setText(isChecked
        ? R.string.crossfade_enabled
        : R.string.gapless);

    labelText.setEnabled(isChecked);
    durationText.setEnabled(isChecked);
    crossfadeView.setEnabled(isChecked);
    fadeOutView.setEnabled(isChecked);
    fadeInView.setEnabled(isChecked);

    // Turning crossfade off mid-preview stops it through playPause, and the menu refresh then
    // hides play.
    if (!isChecked && player.isEditorPlaying()) {
      playPause();
    }

    invalidateOptionsMenu();
  }

  /**
   * length is a fraction of the crossfade duration and in is a volume. The fade-in is stored as
   * its start point, so a length of 0.3 gives fadeInStart 0.7.
   */
  @Override public void onFadeChanged(int type, float length, float in) {
    // type 1 is the fade-out view
    if (type == 1) {
      mixpoint = mixpoint.toBuilder()
          .fadeOutEnd(length)
          .fadeOutEndVolume(in)
          .build();
    } else {
      mixpoint = mixpoint.toBuilder()
          .fadeInStart(1.0f - length)
          .fadeInStartVolume(in)
          .build();
    }

    Log.e("fadeType", "" + type);
    Log.e("fadeLength", "" + length);
    Log.e("mixpoint", ".fadeInStart():" + mixpoint.fadeInStart());
    Log.e("mixpoint", ".fadeOutEnd():" + mixpoint.fadeOutEnd());
    Log.e("mixpoint", ".durationSeconds():" + mixpoint.durationSeconds());

    crossfadeView.setMixpoint(mixpoint);
  }

  @Override public void onSongFinished() {

  }

  /**
   * The player moved on, so the preview is stopped and the menu refreshed to show play again.
   */
  @Override public void onNextSong() {
    if (player.isEditorPlaying()) {
      player.stopCrossfade();
    }
    invalidateOptionsMenu();
  }

  /**
   * Stopping halts both audio and cursor. Starting opens the out song at its own speed, queues the
   * in song with the mixpoint and its speed, then plays and runs the cursor for durationSeconds.
   */
  private void playPause() {
    if (player.isEditorPlaying()) {
      player.stopCrossfade();
      crossfadeProgress.stopProgress();
    } else {
      player.openSong(outPlaylistItem);
      player.setPlaybackSpeed(getPlaybackSpeed(outPlaylistItem));

      player.queueSongWithCrossfade(inPlaylistItem, mixpoint, getPlaybackSpeed(inPlaylistItem));
      player.playCrossfade();
      crossfadeProgress.startProgress(mixpoint.durationSeconds());
    }
    invalidateOptionsMenu();
  }

  /**
   * Ratio of custom to analyzed BPM, for example 128 over 120 gives about 1.067. With no custom
   * BPM or a BPM of 0 it returns 1.0, which also avoids dividing by zero.
   */
  private static float getPlaybackSpeed(PlaylistItem playlistItem) {
    if (playlistItem.getCustomBpm() != null && playlistItem.getSong().bpm > 0) {
      return (float) playlistItem.getCustomBpm() / playlistItem.getSong().bpm;
    }
    return 1.0f;
  }

  private void loadSongInfo() {
    // The callable runs on Schedulers.io(); results are observed on the main thread, where the
    // views may be touched.
    Single.fromCallable(new Callable<Pair<SongInfo, SongInfo>>() {
      @Override public Pair<SongInfo, SongInfo> call() throws Exception {

        // Items are looked up by index in the named playlist; an out-of-range index throws inside
        // the callable and is routed to onError.
        Playlist playlist = db.getPlaylist(mixpoint.playlistName());
        outPlaylistItem = playlist.getPlaylistItems().get(mixpoint.outIndex());
        inPlaylistItem = playlist.getPlaylistItems().get(mixpoint.inIndex());

        String outSongPath = Crypter.decryptReturn(outPlaylistItem.getSong().path,
            outPlaylistItem.getSong().sub_id);
        String inSongPath = Crypter.decryptReturn(inPlaylistItem.getSong().path,
            inPlaylistItem.getSong().sub_id);
        // The mixpoint keeps the paths returned by decryptReturn, which playback and saveAndQuit
        // later use.
        mixpoint = mixpoint.toBuilder()
            .inSongPath(inSongPath)
            .outSongPath(outSongPath)
            .build();

        // Cached analysis is reused; otherwise the song is analyzed and stored so the next open
        // skips analysis.
        SongInfo outSongInfo = db.getSongInfo(outSongPath);
        SongInfo inSongInfo = db.getSongInfo(inSongPath);

        if (outSongInfo == null) {
          outSongInfo = analyzer.analyze(outSongPath);
          outSongInfo.setSub_id(outPlaylistItem.getSong().sub_id);
          db.addSongInfo(outSongInfo);
        } else {
          outSongInfo.setSub_id(outPlaylistItem.getSong().sub_id);
        }

        if (inSongInfo == null && analyzer != null) {
          inSongInfo = analyzer.analyze(inSongPath);
          inSongInfo.setSub_id(inPlaylistItem.getSong().sub_id);
          db.addSongInfo(inSongInfo);
        } else {
          inSongInfo.setSub_id(inPlaylistItem.getSong().sub_id);
        }
        return new Pair<>(outSongInfo, inSongInfo);
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new SingleObserver<Pair<SongInfo, SongInfo>>() {
          @Override public void onSubscribe(Disposable d) {
            // Registered so onStop can cancel a load still in flight.
            disposables.add(d);
          }

          @Override public void onSuccess(Pair<SongInfo, SongInfo> songInfoPair) {
            Timber.d("loadSongInfo onSuccess out %s in %s",
                songInfoPair.first.getWaveform().length,
                songInfoPair.second.getWaveform().length);
            contentLoading.hide();
            progressContainer.setVisibility(View.GONE);
            invalidateOptionsMenu();
            // Applying the stored duration clamps the fades and initializes both fade views before
            // the waveforms are drawn.
            changeCrossfadeDuration(mixpoint.durationSeconds());
            crossfadeView.setSamples(outPlaylistItem, inPlaylistItem, songInfoPair.first,
                songInfoPair.second);
          }

          // Any load failure shows a toast and leaves the screen; the getActivity check covers a
          // detached fragment.
          @Override public void onError(Throwable e) {
            Timber.e(e, "loadSongInfo failed");

            if (getActivity() != null) {
              Toast.makeText(getActivity(), "Failed to load crossfade", Toast.LENGTH_SHORT).show();
              getActivity().onBackPressed();
            }
          }
        });
  }

  private void showDurationDialog() {
    FrameLayout dialogContent = (FrameLayout) getLayoutInflater()
        .inflate(R.layout.value_picker_dialog, null);

    final ValuePicker valuePicker = dialogContent.findViewById(R.id.value_picker);
    // The picker allows 2 to 90 seconds and starts at the current duration.
    valuePicker.setValues(2, 90, R.string.duration_seconds, mixpoint.durationSeconds());

    new AlertDialog.Builder(getActivity(), R.style.ValuePickerDialog)
        .setView(dialogContent)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            changeCrossfadeDuration(valuePicker.getSelectedValue());
          }
        })
        .show();
  }

  /**
   * After the new duration is set, each fade is clamped to what its song can cover. With a 30 s
   * song and a 60 s duration the limit is 0.5, so fadeOutEnd 0.8 becomes 0.5 and fadeInStart 0.2
   * becomes 0.5.
   */
  private void changeCrossfadeDuration(int durationSeconds) {
    mixpoint = mixpoint.toBuilder()
        .durationSeconds(durationSeconds)
        .build();
    durationText.setText(getString(R.string.duration_seconds, mixpoint.durationSeconds()));

    float maxFadeOut = getMaxFadeLength(outPlaylistItem);
    float maxFadeIn = getMaxFadeLength(inPlaylistItem);

    if (mixpoint.fadeOutEnd() > maxFadeOut) {
      mixpoint = mixpoint.toBuilder()
          .fadeOutEnd(maxFadeOut)
          .build();
    }
    if (mixpoint.fadeInStart() < 1.0f - maxFadeIn) {
      mixpoint = mixpoint.toBuilder()
          .fadeInStart(1.0f - maxFadeIn)
          .build();
    }

    fadeOutView.setFade(mixpoint.durationSeconds(),
        mixpoint.fadeOutEnd(), maxFadeOut, mixpoint.fadeOutEndVolume());
    // The fade-in view takes a length, 1 minus fadeInStart, which is the inverse of the mapping in
    // onFadeChanged.
    fadeInView.setFade(mixpoint.durationSeconds(),
        1.0f - mixpoint.fadeInStart(), maxFadeIn, mixpoint.fadeInStartVolume());

    crossfadeView.setFadeMax(maxFadeOut, maxFadeIn);
    crossfadeView.setMixpoint(mixpoint);
  }

  /**
   * @return the max fade length as a ratio to mixpoint.durationSeconds()
   */
  private float getMaxFadeLength(PlaylistItem playlistItem) {
    // 1.0 means the fade may span the whole crossfade. A trimmed item's sample range is divided by
    // 44100 samples per second and truncated to whole seconds, so 1,323,000 samples is 30 s, which
    // against a 45 s duration gives about 0.667. Untrimmed items compare the song's length
    // directly with durationSeconds.
    float maxFade = 1.0f;

    if (playlistItem.isTrimmed()) {
      long trimmedLength = (playlistItem.getTrimEndSamples() - playlistItem.getTrimStartSamples())
          / 44100L;
      if (trimmedLength < mixpoint.durationSeconds()) {
        maxFade = (float) trimmedLength / mixpoint.durationSeconds();
      }
    } else {
      int length = playlistItem.getSong().length;
      if (length < mixpoint.durationSeconds()) {
        maxFade = (float) length / mixpoint.durationSeconds();
      }
    }
    return maxFade;
  }

  private void saveAndQuit() {
    // The spinner shows while the write runs on an IO thread.
    progressContainer.setVisibility(View.VISIBLE);
    contentLoading.show();

    Completable.fromRunnable(new Runnable() {
      @Override public void run() {
        // When enabled, both paths go back through cryptReturn before the mixpoint is stored; in
        // gapless mode any stored mixpoint is removed instead.
        if (crossfadeSwitch.isChecked()) {
          mixpoint = mixpoint.toBuilder()
              .outSongPath(Crypter.cryptReturn(mixpoint.outSongPath()))
              .build();
          mixpoint = mixpoint.toBuilder()
              .inSongPath(Crypter.cryptReturn(mixpoint.inSongPath()))
              .build();
          db.addMixpoint(mixpoint);
        } else {
          db.removeMixpoint(mixpoint);
        }

        // cryptDelete receives whatever paths the mixpoint holds at this point, which differ
        // between the two branches above.
        Crypter.cryptDelete(mixpoint.outSongPath());
        Crypter.cryptDelete(mixpoint.inSongPath());
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new CompletableObserver() {
      @Override public void onSubscribe(Disposable d) {
        disposables.add(d);
      }

      @Override public void onComplete() {
        Timber.d("saveMixpoint onComplete");
        // The screen is left only if the fragment is still resumed; otherwise it stays put.
        if (isResumed() && getActivity() != null) {
          getActivity().onBackPressed();
        }
      }

      @Override public void onError(Throwable e) {
        Timber.e(e, "saveMixpoint failed");
        // The spinner is hidden so the user can try again.
        progressContainer.setVisibility(View.GONE);
        contentLoading.hide();
      }
    });
  }

  /**
   * Guards against a detached fragment, since async callbacks may arrive after detach.
   */
  private void invalidateOptionsMenu() {
    if (getActivity() != null) {
      getActivity().invalidateOptionsMenu();
    }
  }
}
