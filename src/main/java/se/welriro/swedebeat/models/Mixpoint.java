/*
 * An immutable description of a crossfade between two playlist positions: the song fading out at
 * outIndex and the one fading in at inIndex, with a duration, fade points and fade volumes.
 * AutoValue generates the implementation and the Parcelable support. create checks every range
 * before building, and createDefaultMixpoint fills the timing values with fixed defaults. Playlist
 * stores these objects keyed by outIndex.
 */
package se.welriro.swedebeat.models;

import android.os.Parcelable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Mixpoint implements Parcelable {

  /**
   * The defaults are 10 seconds, a fade-out end of 1.0, a fade-in start of 0.0 and both fade
   * volumes at 0.0, all within the ranges create enforces.
   */
  public static Mixpoint createDefaultMixpoint(String playlistName,
      String outSongPath,
      String inSongPath,
      int outIndex,
      int inIndex) {
    return create(
        playlistName,
        outSongPath,
        inSongPath,
        outIndex,
        inIndex,
        10,
        1.0f,
        0.0f,
        0.0f,
        0.0f
    );
  }

  /**
   * Throws IllegalArgumentException when any value is out of range: duration 2 to 90 seconds,
   * fadeOutEnd 0.1 to 1.0, fadeInStart 0.0 to 0.9, and both volumes 0.0 to 1.0, all inclusive.
   * Paths and indexes are not checked.
   */
  public static Mixpoint create(String playlistName,
      String outSongPath,
      String inSongPath,
      int outIndex,
      int inIndex,
      int durationSeconds,
      float fadeOutEnd,
      float fadeInStart,
      float fadeOutEndVolume,
      float fadeInStartVolume) {

    checkDurationSeconds(durationSeconds);
    checkFadeOutEnd(fadeOutEnd);
    checkFadeInStart(fadeInStart);
    checkFadeVolume(fadeOutEndVolume);
    checkFadeVolume(fadeInStartVolume);

    return new AutoValue_Mixpoint(playlistName, outSongPath, inSongPath, outIndex, inIndex, durationSeconds, fadeOutEnd, fadeInStart, fadeOutEndVolume, fadeInStartVolume);
  }

  public abstract String playlistName();

  public abstract String outSongPath();

  public abstract String inSongPath();

  public abstract int outIndex();

  public abstract int inIndex();

  public abstract int durationSeconds();

  public abstract float fadeOutEnd();

  public abstract float fadeInStart();

  public abstract float fadeOutEndVolume();

  public abstract float fadeInStartVolume();

  public static Builder builder() {
    return new $AutoValue_Mixpoint.Builder();
  }

  public abstract Builder toBuilder();

  private static void checkDurationSeconds(int durationSeconds) {
    if (durationSeconds < 2 || durationSeconds > 90) {
      throw new IllegalArgumentException("durationSeconds (" + durationSeconds + ") must be between 2 and 90");
    }
  }

  private static void checkFadeOutEnd(float fadeOutEnd) {
    // The float is widened to double for this comparison, so 0.1f, which is slightly above 0.1 as
    // a double, passes.
    if (fadeOutEnd < 0.1 || fadeOutEnd > 1.0f) {
      throw new IllegalArgumentException("fadeOutEnd (" + fadeOutEnd + ") must be between 0.1 and 1.0");
    }
  }

  private static void checkFadeInStart(float fadeInStart) {
    // 0.9f widens to slightly below 0.9 as a double, so it passes the upper bound.
    if (fadeInStart < 0.0f || fadeInStart > 0.9) {
      throw new IllegalArgumentException("fadeInStart (" + fadeInStart + ") must be between 0.0 and 0.9");
    }
  }

  private static void checkFadeVolume(float fadeVolume) {
    if (fadeVolume < 0.0f || fadeVolume > 1.0f) {
      throw new IllegalArgumentException("fadeVolume (" + fadeVolume + ") must be between 0.0 and 1.0");
    }
  }

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder playlistName(String playlistName);

    public abstract Builder outSongPath(String outSongPath);

    public abstract Builder inSongPath(String inSongPath);

    public abstract Builder outIndex(int outIndex);

    public abstract Builder inIndex(int inIndex);

    public abstract Builder durationSeconds(int durationSeconds);

    public abstract Builder fadeOutEnd(float fadeOutEnd);

    public abstract Builder fadeInStart(float fadeInStart);

    public abstract Builder fadeOutEndVolume(float fadeOutEndVolume);

    public abstract Builder fadeInStartVolume(float fadeInStartVolume);

    public abstract Mixpoint build();

  }
}
