/*
 * Checks that Mixpoint.create rejects 91 and 1 as the sixth argument but accepts 90, the bounded
 * crossfade duration the test name refers to, and that a valid mixpoint read back from a Parcel
 * equals the one written.
 */
package se.welriro.swedebeat.models;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class MixpointTest {

    @Test
    public void crossfadeDurationIsBoundedAndSurvivesParcel() {
        assertThrows(IllegalArgumentException.class,
                () -> Mixpoint.create("p", "a", "b", 0, 1, 91, 1f, 0f, 0f, 0f));
        assertThrows(IllegalArgumentException.class,
                () -> Mixpoint.create("p", "a", "b", 0, 1, 1, 1f, 0f, 0f, 0f));
        Mixpoint mixpoint = Mixpoint.create("p", "a", "b", 0, 1, 90, 0.5f, 0.2f, 0.1f, 0.3f);

        Parcel parcel = Parcel.obtain();
        mixpoint.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first written byte.
        parcel.setDataPosition(0);
        Mixpoint back = AutoValue_Mixpoint.CREATOR.createFromParcel(parcel);

        // Passes only if every field writeToParcel wrote is read back unchanged.
        assertEquals(mixpoint, back);
    }
}
