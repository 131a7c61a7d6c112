/*
 * Checks Mp3TagUtils' BPM lookup on two sample files, and checks that SuperPoweredPlayer moves
 * from an open song to a queued one and then stops, reporting each step through its callback. Both
 * songs are trimmed to 0.4 s and played at double speed, so the pair ends well within the 2 s the
 * wait loop allows.
 */
package se.welriro.swedebeat.superpowered;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.welriro.swedebeat.AppHost;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.util.Mp3TagUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's player and tag reader over the engine and tag-library stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * A relative path, resolved against the directory the tests run from.
     */
    private static final String MUSIC = "src/test/resources/music/";

    @Test
    public void theTagReaderFindsTheBpmOfAnId3v23TagAndNoneInAnId3v24TagWithoutIt() {
        assertEquals(128f, Mp3TagUtils.getBpmFromTag(new File(MUSIC + "tagged.mp3")), 0f);
        // -1 means no BPM was found; the delta of 0 requires exact equality in both checks.
        assertEquals("an ID3v2.4 tag without TBPM", -1f, Mp3TagUtils.getBpmFromTag(new File(MUSIC + "untagged.mp3")), 0f);
    }

    /**
     * Trim points are in samples at 44100 per second: 10 s gives 441000, and 10.4 s gives 458640
     * because the cast comes after the multiplication.
     */
    private static PlaylistItem item(String file, long startSeconds, double endSeconds) {
        PlaylistItem item = new PlaylistItem(new Song(file, MUSIC + file, 120));
        item.setTrimStartSamples(startSeconds * 44100);
        item.setTrimEndSamples((long) (endSeconds * 44100));
        return item;
    }

    @Test
    public void thePlayerMovesToTheQueuedSongAndFinishesWhenTimeRunsOut() throws Exception {
        // The host is created before the player singleton is fetched and is not kept.
        new AppHost();
        SuperPoweredPlayer player = SuperPoweredPlayer.getInstance(RuntimeEnvironment.getApplication());
        List<String> calls = new ArrayList<>();
        player.setServiceCallback(new SuperPoweredPlayerCallback() {
            @Override
            public void onSongFinished() {
                calls.add("finished");
            }

            @Override
            public void onNextSong() {
                calls.add("next");
            }
        });
        player.openSong(item("tagged.mp3", 10, 10.4));
        player.queueSong(item("song.ogg", 20, 20.4), 1f);
        // Right after openSong and before play, the duration reads 0.
        assertEquals(0, player.getDurationSeconds());
        player.setPlaybackSpeed(2f);
        player.play();
        // Up to 100 passes of 20 ms, idling the main looper so callbacks posted there reach the
        // list.
        for (int i = 0; i < 100 && calls.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("the queued song follows the open one", "next", calls.get(0));
        assertEquals("finished", calls.get(1));
        assertFalse(player.isPlaying());
        // getPositionMs is in milliseconds; the queued song's trim spans 400 ms, and the check
        // allows 399.
        assertTrue(player.getPositionMs() >= 399);
    }
}
