/*
 * The concrete Mixpoint used by the Builder, which adds Parcel support: writeToParcel writes the
 * ten properties and CREATOR reads them back through the validating constructor.
 */
package se.welriro.swedebeat.models;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Mixpoint extends $AutoValue_Mixpoint {

    AutoValue_Mixpoint(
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
        super(playlistName, outSongPath, inSongPath, outIndex, inIndex, durationSeconds, fadeOutEnd, fadeInStart, fadeOutEndVolume, fadeInStartVolume);
    }

    /**
     * Reads must follow writeToParcel's order exactly: three strings, three ints, then four
     * floats. A null string read here makes the constructor throw NullPointerException.
     */
    public static final Parcelable.Creator<AutoValue_Mixpoint> CREATOR
            = new Parcelable.Creator<AutoValue_Mixpoint>() {
        @Override
        public AutoValue_Mixpoint createFromParcel(Parcel in) {
            return new AutoValue_Mixpoint(in.readString(), in.readString()
                    , in.readString(), in.readInt(), in.readInt(), in.readInt()
                    , in.readFloat(), in.readFloat(), in.readFloat()
                    , in.readFloat());
        }

        @Override
        public AutoValue_Mixpoint[] newArray(int size) {
            return new AutoValue_Mixpoint[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order matches the constructor's parameter order, which createFromParcel relies
        // on.
        dest.writeString(playlistName());
        dest.writeString(outSongPath());
        dest.writeString(inSongPath());
        dest.writeInt(outIndex());
        dest.writeInt(inIndex());
        dest.writeInt(durationSeconds());
        dest.writeFloat(fadeOutEnd());
        dest.writeFloat(fadeInStart());
        dest.writeFloat(fadeOutEndVolume());
        dest.writeFloat(fadeInStartVolume());
    }

    @Override
    public int describeContents() {
        // 0 because no property holds a file descriptor.
        return 0;
    }

}
