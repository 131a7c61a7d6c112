/*
 * An abstract, immutable value class for a mix point: one playlist name, two song paths with their
 * indices, a duration, and fade positions with their volumes. The constructor rejects null
 * strings, and the accessors return the stored fields. equals and hashCode cover all ten fields,
 * with floats compared by bit pattern. The nested Builder stores boxed values so it can tell which
 * properties are unset, and build() throws if any is missing before it creates the concrete
 * AutoValue_Mixpoint. toBuilder goes the other way, turning an instance into a Builder loaded with
 * every current value.
 */
package se.welriro.swedebeat.models;

abstract class $AutoValue_Mixpoint extends Mixpoint {

  private final String playlistName;
  private final String outSongPath;
  private final String inSongPath;
  private final int outIndex;
  private final int inIndex;
  private final int durationSeconds;
  private final float fadeOutEnd;
  private final float fadeInStart;
  private final float fadeOutEndVolume;
  private final float fadeInStartVolume;

  /**
   * Only the three String arguments are checked; the ints and floats are stored as given, with no
   * range checks.
   */
  $AutoValue_Mixpoint(
      String playlistName,
      String outSongPath,
      String inSongPath,
      int outIndex,
      int inIndex,
      int durationSeconds,
      float fadeOutEnd,
      float fadeInStart,
      float fadeOutEndVolume,
      float fadeInStartVolume) {
    if (playlistName == null) {
      throw new NullPointerException("Null playlistName");
    }
    this.playlistName = playlistName;
    if (outSongPath == null) {
      throw new NullPointerException("Null outSongPath");
    }
    this.outSongPath = outSongPath;
    if (inSongPath == null) {
      throw new NullPointerException("Null inSongPath");
    }
    this.inSongPath = inSongPath;
    this.outIndex = outIndex;
    this.inIndex = inIndex;
    this.durationSeconds = durationSeconds;
    this.fadeOutEnd = fadeOutEnd;
    this.fadeInStart = fadeInStart;
    this.fadeOutEndVolume = fadeOutEndVolume;
    this.fadeInStartVolume = fadeInStartVolume;
  }

  @Override
  public String playlistName() {
    return playlistName;
  }

  @Override
  public String outSongPath() {
    return outSongPath;
  }

  @Override
  public String inSongPath() {
    return inSongPath;
  }

  @Override
  public int outIndex() {
    return outIndex;
  }

  @Override
  public int inIndex() {
    return inIndex;
  }

  @Override
  public int durationSeconds() {
    return durationSeconds;
  }

  @Override
  public float fadeOutEnd() {
    return fadeOutEnd;
  }

  @Override
  public float fadeInStart() {
    return fadeInStart;
  }

  @Override
  public float fadeOutEndVolume() {
    return fadeOutEndVolume;
  }

  @Override
  public float fadeInStartVolume() {
    return fadeInStartVolume;
  }

  @Override
  public String toString() {
    return "Mixpoint{"
        + "playlistName=" + playlistName + ", "
        + "outSongPath=" + outSongPath + ", "
        + "inSongPath=" + inSongPath + ", "
        + "outIndex=" + outIndex + ", "
        + "inIndex=" + inIndex + ", "
        + "durationSeconds=" + durationSeconds + ", "
        + "fadeOutEnd=" + fadeOutEnd + ", "
        + "fadeInStart=" + fadeInStart + ", "
        + "fadeOutEndVolume=" + fadeOutEndVolume + ", "
        + "fadeInStartVolume=" + fadeInStartVolume
        + "}";
  }

  /**
   * Any Mixpoint is accepted as o, not only this class, and its fields are read through the
   * accessors. Floats are compared with floatToIntBits, so NaN equals NaN, but 0.0f and -0.0f are
   * not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Mixpoint) {
      Mixpoint that = (Mixpoint) o;
      return (this.playlistName.equals(that.playlistName()))
           && (this.outSongPath.equals(that.outSongPath()))
           && (this.inSongPath.equals(that.inSongPath()))
           && (this.outIndex == that.outIndex())
           && (this.inIndex == that.inIndex())
           && (this.durationSeconds == that.durationSeconds())
           && (Float.floatToIntBits(this.fadeOutEnd) == Float.floatToIntBits(that.fadeOutEnd()))
           && (Float.floatToIntBits(this.fadeInStart) == Float.floatToIntBits(that.fadeInStart()))
           && (Float.floatToIntBits(this.fadeOutEndVolume) == Float.floatToIntBits(that.fadeOutEndVolume()))
           && (Float.floatToIntBits(this.fadeInStartVolume) == Float.floatToIntBits(that.fadeInStartVolume()));
    }
    return false;
  }

  /**
   * Multiplies by 1000003 and XORs in each field, in declaration order, with int overflow
   * wrapping. Floats are hashed by their bit pattern, the same way equals compares them, so equal
   * objects always get equal hashes.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= playlistName.hashCode();
    h *= 1000003;
    h ^= outSongPath.hashCode();
    h *= 1000003;
    h ^= inSongPath.hashCode();
    h *= 1000003;
    h ^= outIndex;
    h *= 1000003;
    h ^= inIndex;
    h *= 1000003;
    h ^= durationSeconds;
    h *= 1000003;
    h ^= Float.floatToIntBits(fadeOutEnd);
    h *= 1000003;
    h ^= Float.floatToIntBits(fadeInStart);
    h *= 1000003;
    h ^= Float.floatToIntBits(fadeOutEndVolume);
    h *= 1000003;
    h ^= Float.floatToIntBits(fadeInStartVolume);
    return h;
  }

  /**
   * The returned Builder already holds every value, so build() on it succeeds at once, and only
   * the changed properties need setting.
   */
  @Override
  public Mixpoint.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends Mixpoint.Builder {
    /**
     * The fields are boxed so that null means not set yet. Int and float setter arguments are
     * autoboxed on assignment.
     */
    private String playlistName;
    private String outSongPath;
    private String inSongPath;
    private Integer outIndex;
    private Integer inIndex;
    private Integer durationSeconds;
    private Float fadeOutEnd;
    private Float fadeInStart;
    private Float fadeOutEndVolume;
    private Float fadeInStartVolume;
    Builder() {
    }
    /**
     * Copies every property from source. It works for any Mixpoint, because it reads through the
     * accessors.
     */
    private Builder(Mixpoint source) {
      this.playlistName = source.playlistName();
      this.outSongPath = source.outSongPath();
      this.inSongPath = source.inSongPath();
      this.outIndex = source.outIndex();
      this.inIndex = source.inIndex();
      this.durationSeconds = source.durationSeconds();
      this.fadeOutEnd = source.fadeOutEnd();
      this.fadeInStart = source.fadeInStart();
      this.fadeOutEndVolume = source.fadeOutEndVolume();
      this.fadeInStartVolume = source.fadeInStartVolume();
    }
    @Override
    public Mixpoint.Builder playlistName(String playlistName) {
      // Null strings are rejected here, at set time, so build() only finds a string null if its
      // setter was never called.
      if (playlistName == null) {
        throw new NullPointerException("Null playlistName");
      }
      this.playlistName = playlistName;
      return this;
    }
    @Override
    public Mixpoint.Builder outSongPath(String outSongPath) {
      if (outSongPath == null) {
        throw new NullPointerException("Null outSongPath");
      }
      this.outSongPath = outSongPath;
      return this;
    }
    @Override
    public Mixpoint.Builder inSongPath(String inSongPath) {
      if (inSongPath == null) {
        throw new NullPointerException("Null inSongPath");
      }
      this.inSongPath = inSongPath;
      return this;
    }
    @Override
    public Mixpoint.Builder outIndex(int outIndex) {
      this.outIndex = outIndex;
      return this;
    }
    @Override
    public Mixpoint.Builder inIndex(int inIndex) {
      this.inIndex = inIndex;
      return this;
    }
    @Override
    public Mixpoint.Builder durationSeconds(int durationSeconds) {
      this.durationSeconds = durationSeconds;
      return this;
    }
    @Override
    public Mixpoint.Builder fadeOutEnd(float fadeOutEnd) {
      this.fadeOutEnd = fadeOutEnd;
      return this;
    }
    @Override
    public Mixpoint.Builder fadeInStart(float fadeInStart) {
      this.fadeInStart = fadeInStart;
      return this;
    }
    @Override
    public Mixpoint.Builder fadeOutEndVolume(float fadeOutEndVolume) {
      this.fadeOutEndVolume = fadeOutEndVolume;
      return this;
    }
    @Override
    public Mixpoint.Builder fadeInStartVolume(float fadeInStartVolume) {
      this.fadeInStartVolume = fadeInStartVolume;
      return this;
    }
    /**
     * Collects the name of every unset property, each after a space. For example, missing outIndex
     * and fadeInStart gives "Missing required properties: outIndex fadeInStart". All are reported
     * in one exception, not only the first.
     */
    @Override
    public Mixpoint build() {
      String missing = "";
      if (this.playlistName == null) {
        missing += " playlistName";
      }
      if (this.outSongPath == null) {
        missing += " outSongPath";
      }
      if (this.inSongPath == null) {
        missing += " inSongPath";
      }
      if (this.outIndex == null) {
        missing += " outIndex";
      }
      if (this.inIndex == null) {
        missing += " inIndex";
      }
      if (this.durationSeconds == null) {
        missing += " durationSeconds";
      }
      if (this.fadeOutEnd == null) {
        missing += " fadeOutEnd";
      }
      if (this.fadeInStart == null) {
        missing += " fadeInStart";
      }
      if (this.fadeOutEndVolume == null) {
        missing += " fadeOutEndVolume";
      }
      if (this.fadeInStartVolume == null) {
        missing += " fadeInStartVolume";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed values are unboxed here. This is safe because every null was rejected above.
      return new AutoValue_Mixpoint(
          this.playlistName,
          this.outSongPath,
          this.inSongPath,
          this.outIndex,
          this.inIndex,
          this.durationSeconds,
          this.fadeOutEnd,
          this.fadeInStart,
          this.fadeOutEndVolume,
          this.fadeInStartVolume);
    }
  }

}
