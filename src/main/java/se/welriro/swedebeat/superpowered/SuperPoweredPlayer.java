/*
 * Keeps one native CrossPlayer audio engine per process behind a lazily created singleton, fixed
 * at 44100 Hz and 512-frame buffers. Song paths are decrypted before they are opened or queued,
 * and each path's file extension is sent to analytics. Normal playback and the editor's trim and
 * crossfade previews share the engine. The editMode flag decides whether native song-finished and
 * next-song events reach the service callback or the editor callback. openSong must succeed before
 * play, pause or any editor method; otherwise those throw IllegalStateException.
 */
package se.welriro.swedebeat.superpowered;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import se.welriro.swedebeat.Feature;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.util.Crypter;

import timber.log.Timber;

public class SuperPoweredPlayer {
  private static final boolean LOG = true;

  private static SuperPoweredPlayer instance;

  /**
   * The first call builds the engine with its context; later calls ignore the context given and
   * return the same object.
   */
  public static SuperPoweredPlayer getInstance(Context context) {
    if (instance == null) {
      instance = new SuperPoweredPlayer(context);
    }
    return instance;
  }

  private final FirebaseAnalytics analytics;
  private final Handler handler;
  private SuperPoweredPlayerCallback serviceCallback;
  private SuperPoweredPlayerCallback editorCallback;
  private boolean editMode;
  private boolean playing;
  private boolean editorPlaying;
  private boolean opened;

  private SuperPoweredPlayer(Context context) {
    analytics = FirebaseAnalytics.getInstance(context);

    // The device's output properties are only logged; playback uses
    // a fixed sample rate and buffer size.
    AudioManager audioManager =
        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    String sampleRateString =
        audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
    String bufferSizeString =
        audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
    if (LOG) {
      Log.e("SuperPoweredPlayer", "sampleRateString:" + sampleRateString);
      Log.e("SuperPoweredPlayer", "bufferSizeString:" + bufferSizeString);
    }

    // These are the values handed to the native engine, so changing them changes the engine's rate
    // and buffer.
    int sampleRate = 44100;
    int bufferSize = 512;
    if (LOG) {
      Log.e("SuperPoweredPlayer", "sampleRateString:" + sampleRate);
      Log.e("SuperPoweredPlayer", "bufferSizeString:" + bufferSize);
    }
    // The library must be loaded before any native method here is called, including CrossPlayer on
    // the next line.
    System.loadLibrary("CrossPlayer");
    CrossPlayer(sampleRate, bufferSize, context.getString(R.string.sp_license_key));

    // A Handler built with no Looper binds to the calling thread's Looper. So the first
    // getInstance call must come from a Looper thread, and callbacks then run on that thread.
    handler = new Handler();
    // Native code calls these methods. Each one re-posts its work to the handler, so flag changes
    // and callback calls happen on the handler's thread.
    setCallbackNative(new SuperPoweredPlayerCallback() {
      @Override
      public void onSongFinished() {
        try {
          handler.post(new Runnable() {
            @Override
            public void run() {
              // In edit mode events go only to the editor callback, otherwise only to the service
              // callback; a null target drops the event.
              if (editMode) {
                if (editorCallback != null) {
                  editorCallback.onSongFinished();
                }
              } else {
                if (serviceCallback != null) {
                  // Only this path clears playing, so isPlaying turns false when a song ends in
                  // normal mode. In edit mode editorPlaying is left set.
                  playing = false;
                  serviceCallback.onSongFinished();
                }
              }
            }
          });
        } catch (Exception e) {
          Log.e("onSongFinished", e.getMessage());
        }
      }

      @Override
      public void onNextSong() {
        try {
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (editMode) {
                if (editorCallback != null) {
                  editorCallback.onNextSong();
                }
              } else {
                if (serviceCallback != null) {
                  serviceCallback.onNextSong();
                }
              }
            }
          });
        } catch (Exception e) {
          Log.e("onNextSong", e.getMessage());
        }
      }
    });
  }

  public boolean isEditMode() {
    return editMode;
  }

  /**
   * Repeated calls while already playing do nothing. Clearing editMode sends later native events
   * to the service callback again.
   */
  public void play() {
    if (!opened) {
      throw new IllegalStateException("Cannot play song before it being opened.");
    }

    if (!playing) {
      editMode = false;
      playing = true;
      onPlayPause(true);
    }
  }

  /**
   * Acts only when playing is set and leaves editMode and editorPlaying untouched, so it does not
   * stop an editor preview.
   */
  public void pause() {
    if (!opened) {
      throw new IllegalStateException("Cannot pause song before it being opened.");
    }

    if (playing) {
      playing = false;
      onPlayPause(false);
    }
  }

  /**
   * The path is decrypted with the song's sub_id. If that returns null nothing is opened and
   * opened keeps its earlier value. Trim bounds are in samples, and -1, -1 marks an untrimmed
   * song.
   */
  public void openSong(PlaylistItem item) {
    String songPath = Crypter.decryptReturn(item.getSong().path, item.getSong().sub_id);
    if (songPath != null) {
      if (item.isTrimmed()) {
        openNative(songPath, item.getTrimStartSamples(), item.getTrimEndSamples());
      } else {
        openNative(songPath, -1, -1);
      }
      opened = true;
      logSongToFirebase(songPath);
    }
  }

  /**
   * Unlike openSong this does not set or check opened. It follows the same decrypt and trim rules
   * to queue the song for gapless playback.
   */
  public void queueSong(PlaylistItem item, float nextPlaybackSpeed) {
    String songPath = Crypter.decryptReturn(item.getSong().path, item.getSong().sub_id);
    if (songPath != null) {
      if (item.isTrimmed()) {
        Log.e("SuperPoweredPlayer", "item.getTrimStartSamples():" + item.getTrimStartSamples() + "  -- item.getTrimEndSamples():" + item.getTrimEndSamples());
        queueItemGapless(songPath, item.getTrimStartSamples(), item.getTrimEndSamples());
      } else {
        queueItemGapless(songPath, -1, -1);
      }
      logSongToFirebase(songPath);
    }
  }

  /**
   * Crossfade is used only when the feature is enabled and the native engine reports continuous
   * playback. Otherwise this falls back to a gapless queueSong with the same item.
   */
  public void queueSongWithCrossfade(PlaylistItem item, Mixpoint mixpoint,
                                     float nextPlaybackSpeed) {
    if (Feature.hasCrossfade() && isPlaybackContinuous()) {
      String songPath = Crypter.decryptReturn(item.getSong().path, item.getSong().sub_id);
      if (songPath != null) {
        if (item.isTrimmed()) {
          queueItemCrossfade(songPath, mixpoint.durationSeconds(), mixpoint.fadeOutEnd(),
              mixpoint.fadeInStart(), mixpoint.fadeOutEndVolume(),
              mixpoint.fadeInStartVolume(), nextPlaybackSpeed, item.getTrimStartSamples(),
              item.getTrimEndSamples());
        } else {
          queueItemCrossfade(songPath, mixpoint.durationSeconds(), mixpoint.fadeOutEnd(),
              mixpoint.fadeInStart(), mixpoint.fadeOutEndVolume(),
              mixpoint.fadeInStartVolume(), nextPlaybackSpeed, -1, -1);
        }
        logSongToFirebase(songPath);
      }
    } else {
      queueSong(item, nextPlaybackSpeed);
    }
  }

  /**
   * Sets editMode so native events reach the editor callback; the editorPlaying guard makes
   * repeated calls no-ops.
   */
  public void playCrossfade() {
    Timber.d("playCrossfade");
    if (!opened) {
      throw new IllegalStateException("Cannot play song before it being opened.");
    }

    if (!editorPlaying) {
      editorPlaying = true;
      editMode = true;
      playCrossfadeNative();
    }
  }

  /**
   * The native stop runs even when no preview is playing. editMode stays set, so events keep going
   * to the editor until play() is called.
   */
  public void stopCrossfade() {
    Timber.d("stopCrossfade");
    if (!opened) {
      throw new IllegalStateException("Cannot stop song before it being opened.");
    }
    editorPlaying = false;
    stopCrossfadeNative();
  }

  /**
   * Starts the engine through the same onPlayPause used by play(), but sets editorPlaying and
   * editMode rather than playing.
   */
  public void playTrim() {
    Timber.d("playTrim");
    if (!opened) {
      throw new IllegalStateException("Cannot play song before it being opened.");
    }

    if (!editorPlaying) {
      editorPlaying = true;
      editMode = true;
      onPlayPause(true);
    }
  }

  /**
   * Pauses the engine through onPlayPause(false) even if normal playback started it, and clears
   * only editorPlaying.
   */
  public void stopTrim() {
    Timber.d("stopTrim");
    if (!opened) {
      throw new IllegalStateException("Cannot stop song before it being opened.");
    }
    editorPlaying = false;
    onPlayPause(false);
  }

  /**
   * The extension is the text after the last dot, lowercased, so "dir/song.MP3" logs "mp3". A path
   * with no dot logs "unknown" together with the full path. Any exception is caught, so an
   * analytics failure never interrupts opening or queueing.
   */
  private void logSongToFirebase(String songPath) {
    try {
      Bundle bundle = new Bundle();
      String[] ss = songPath.split("\\.");

      if (ss.length > 1) {
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "filetype");
        bundle.putString("content", ss[ss.length - 1].toLowerCase());
        analytics.logEvent("songInformation", bundle);
      } else {
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "filetype");
        bundle.putString("content", "unknown");
        bundle.putString("path", songPath);
        analytics.logEvent("songInformation", bundle);
      }
    } catch (Exception e) {
      Timber.e(e, "logSongToFirebase failed");
    }
  }

  public void setPlaybackSpeed(float rate) {
    setPlaybackSpeedNative(rate);
  }

  public void setNextPlaybackSpeed(float rate) {
    setNextPlaybackSpeedNative(rate);
  }

  /**
   * The int is widened to long for the native call and is still taken as whole seconds.
   */
  public void setPosition(int positionSeconds) {
    setPositionNative(positionSeconds);
  }

  public void setPositionSamples(long positionSamples) {
    setPositionSamplesNative(positionSamples);
  }

  public int getDurationSeconds() {
    return durationSecondsNative();
  }

  public long getPositionMs() {
    return getPositionMsNative();
  }

  /**
   * Returns the Java-side flag; the native engine is not queried.
   */
  public boolean isPlaying() {
    return playing;
  }

  public boolean isEditorPlaying() {
    return editorPlaying;
  }

  public void setServiceCallback(SuperPoweredPlayerCallback callback) {
    this.serviceCallback = callback;
  }

  public void setEditorCallback(SuperPoweredPlayerCallback callback) {
    this.editorCallback = callback;
  }

  public void continuePlayback(boolean continuePlay) {
    continuePlaybackNative(continuePlay);
  }

  /**
   * Queries the native engine directly; queueSongWithCrossfade uses this to choose between
   * crossfade and gapless queueing.
   */
  public boolean isPlaybackContinuous() {
    return isPlaybackContinuousNative();
  }

  private native void CrossPlayer(int samplerate, int buffersize, String sp_license_key);

  private native void onPlayPause(boolean isPlaying);

  /**
   * Callers pass -1 for both trim bounds when the item is not trimmed.
   */
  private native void openNative(String gapline_path, long trim_start, long trim_end);

  private native void queueItemGapless(String gapline_path, long trim_start, long trim_end);

  private native void queueItemCrossfade(String crossfade_path, int duration, float
      fadeOutStart, float fadeInEnd,
                                        float fadeOutStartGain, float fadeInEndGain,
                                        float playbackSpeed, long trim_start, long trim_end);

  private native void setPlaybackSpeedNative(float playbackSpeed);

  private native void setNextPlaybackSpeedNative(float playbackSpeed);

  // Position in whole seconds.
  private native void setPositionNative(long position);

  // Position in samples.
  private native void setPositionSamplesNative(long position);

  /**
   * Registers the routing callback built in the constructor; native code invokes its methods when
   * a song ends or the next song starts.
   */
  private native void setCallbackNative(SuperPoweredPlayerCallback callback);

  private native void playCrossfadeNative();

  private native void stopCrossfadeNative();

  private native int durationSecondsNative();

  private native long getPositionMsNative();

  private native void continuePlaybackNative(boolean continuePlay);

  private native boolean isPlaybackContinuousNative();
}
