/*
 * Robolectric tests that start the app through MainActivity and drive it through its own views:
 * taps, touch events and navigation-drawer picks. Each check reads either the playback service's
 * state or the text of the fragment in the content container. setUp builds an AppHost, takes the
 * SuperPoweredPlaybackService from it and launches MainActivity; each test then waits with
 * idleUntil, or advances the main looper's clock, before asserting. Tests that need the network
 * first call ServerStandIn.start, which restarts the python server over a fresh copy of the test
 * data and returns the folder it writes to.
 */
package se.welriro.swedebeat;

import android.app.Notification;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import se.welriro.swedebeat.fragments.PlaybackFragment;
import se.welriro.swedebeat.dataproviders.OAuthProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.models.Track;

import static org.junit.Assert.assertEquals;
import static se.welriro.swedebeat.api.ApiProvidersTest.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlaybackJobsTest {

    /**
     * The host owns the running app; the restore test replaces it mid-test, so the field must hold
     * the latest host for tearDown to close.
     */
    private AppHost host;
    private MainActivity main;
    private SuperPoweredPlaybackService service;

    @After
    public void tearDown() {
        // Runs after every test, including one that failed, so the next test starts from a fresh
        // host.
        host.close();
    }

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(SuperPoweredPlaybackService.class);
        main = host.launchMain();
        host.idle();
    }

    /**
     * Looked up on each call rather than kept, because navigation swaps the fragment in the
     * content container.
     */
    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Fails with a cast or null error if the id is not a TextView in the current screen's view.
     */
    private String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /** Plays the playlist as a user does: a tap on its cover in the Playlists screen. */
    private void playFromPlaylists(String name) {
        main.onNavigationDrawerItemSelected(R.id.menu_playlists);
        host.idle();
        ListView list = screen().getView().findViewById(R.id.list);
        // The list fills asynchronously, so its rows are only scanned once at least one exists.
        host.idleUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.list_name)).getText().toString().equals(name)) {
                // Every row whose name matches is tapped; if none matches, nothing is tapped and
                // only the wait below runs.
                list.getChildAt(i).findViewById(R.id.list_cover).performClick();
            }
        }
        // Returns only once the service reports playback, so callers can assert on the started
        // song at once.
        host.idleUntil(() -> service.isPlaying());
    }

    @Test
    public void thePlayerScreenControlsAndShowsThePlayingSong() throws Exception {
        Library.playlist("Spin", Library.song("First", 120, 61), Library.song("Second", 124, 61), Library.song("Third", 128, 61));
        playFromPlaylists("Spin");
        main.onNavigationDrawerItemSelected(R.id.menu_start);
        // The player screen fills its labels after it appears, so the wait covers both the
        // fragment switch and the "1/3" prefix.
        host.idleUntil(() -> screen() instanceof PlaybackFragment && text(R.id.song_name).startsWith("1/3"));
        assertEquals("1/3 First", text(R.id.song_name));
        assertEquals("Spin", text(R.id.playlist_name));
        assertEquals("Test Artist", text(R.id.artist_name));
        assertEquals("120 BPM", text(R.id.bpm_current));
        // The song is 61 s long and the label counts down the time left, so it reads -1:01 at the
        // start.
        assertEquals("-1:01", text(R.id.total_time));

        View view = screen().getView();
        view.findViewById(R.id.next).performClick();
        host.idleUntil(() -> text(R.id.song_name).equals("2/3 Second"));
        view.findViewById(R.id.prev).performClick(); // the first press restarts the song
        view.findViewById(R.id.prev).performClick(); // a second one within 700 ms goes back
        host.idleUntil(() -> text(R.id.song_name).equals("1/3 First"));

        View plus = view.findViewById(R.id.bpm_plus);
        long t = SystemClock.uptimeMillis();
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Down and up 10 ms apart make a tap, which raises the tempo once: 1% of 120 shows as 121.
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        host.idleUntil(() -> text(R.id.bpm_current).equals("121 BPM"));
        assertEquals("TEMPO +1%", text(R.id.tempo_change));
        View minus = view.findViewById(R.id.bpm_minus);
        minus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.idleUntil(() -> service.getTempo() <= 117); // held down, it repeats
        // Releasing the key stops the repeats that took the tempo to 117 or below.
        minus.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 1, 1, 0));
        // Reset returns the tempo to the song's 120.
        view.findViewById(R.id.reset).performClick();
        host.idleUntil(() -> text(R.id.bpm_current).equals("120 BPM"));

        SeekBar seek = view.findViewById(R.id.seek_bar_control);
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, 5, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, seek.getWidth() / 2f, 5, 0));
        // Half the bar's width is about 30.5 s of the 61 s song; the 25 s bound leaves room for
        // rounding of the touch position.
        assertTrue(service.getElapsedTimeMs() >= 25000);

        View cover = view.findViewById(R.id.cover);
        view.findViewById(R.id.cover_container).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("a tap hides the cover and shows the big time", View.GONE, cover.getVisibility());
        // Lets real time pass as well as looper time, which separates the earlier single tap from
        // the pair of taps that follows.
        Thread.sleep(300);
        view.findViewById(R.id.cover_container).performClick();
        view.findViewById(R.id.cover_container).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // a double tap switches the big time from the time left to the elapsed time
        host.idleUntil(() -> !text(R.id.big_end_time).startsWith("-") && text(R.id.current_time).equals(text(R.id.big_end_time)));

        // Switches continuous playback off, which the end of this test relies on to see the song
        // stop.
        view.findViewById(R.id.continuous_playback).performClick();
        assertFalse(service.isPlaybackContinuous());
        assertEquals(main.getString(R.string.playback_single), text(R.id.text_playback_type));

        // Play toggles, so two presses pause and then resume.
        view.findViewById(R.id.play).performClick();
        assertFalse(service.isPlaying());
        view.findViewById(R.id.play).performClick();
        assertTrue(service.isPlaying());

        // Played singly, the song stops at its end, and Play goes on with the next one.
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() - 1, 5, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, seek.getWidth() - 1, 5, 0));
        // Above 60500 ms the 61 s song has reached its end, so a stop here comes from the song
        // ending and not from the pause above.
        host.idleUntil(() -> !service.isPlaying() && service.getElapsedTimeMs() > 60500);
        assertEquals("1/3 First", text(R.id.song_name));
        view.findViewById(R.id.play).performClick();
        host.idleUntil(() -> text(R.id.song_name).equals("2/3 Second"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaylistPlaysAtItsTempoThroughItsCrossfadeAndIsRestoredPausedAtTheNextStart() {
        Song warm = Library.song("Warm", 120, 61), cool = Library.song("Cool", 128, 61);
        Playlist tempo = new Playlist("Tempo", null, null, null, null);
        for (Song song : new Song[]{warm, cool}) {
            PlaylistItem item = new PlaylistItem(song);
            // Both songs get 132 first, so the later clearing shows that the second song still
            // plays at 132 with no value of its own.
            item.setCustomBpm(132);
            tempo.getPlaylistItems().add(item);
        }
        tempo.getPlaylistItems().get(1).setCustomBpm(null); // the first song's tempo holds for the playlist
        // At 44100 samples a second, the first song ends at 3 s, and the second plays from 5 s to
        // 9 s, a 4 s span.
        tempo.getPlaylistItems().get(0).setTrimEndSamples(3 * 44100);
        tempo.getPlaylistItems().get(1).setTrimStartSamples(5 * 44100);
        tempo.getPlaylistItems().get(1).setTrimEndSamples(9 * 44100);
        // A 4 s crossfade whose fades the editor narrowed to its middle half: 2 s of overlap.
        tempo.getMixpoints().put(0, Mixpoint.create("Tempo", warm.path, cool.path, 0, 1, 4, 0.75f, 0.25f, 0f, 0f));
        PlaylistsDatabase.getInstance().addPlaylist(tempo);

        playFromPlaylists("Tempo");
        // 132 and not the song's own 120, because the item's custom tempo wins.
        assertEquals(132, service.getTempo());
        assertEquals("the trimmed span", 3, Math.round(service.getSongDurationSeconds()));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(main.getString(R.string.notif_playing, "Tempo"), shadowOf(shown).getContentText());

        // Advances only as the crossfade hands over to the second song, without any tap.
        host.idleUntil(() -> service.getCurrentSongNumber() == 2);
        assertEquals(132, service.getTempo());
        assertEquals(4, Math.round(service.getSongDurationSeconds()));
        long overlap = service.getElapsedTimeMs();
        // About 2 s of the second song has already played when it becomes current; the range
        // allows for looper timing.
        assertTrue("the crossfade's overlap has played: " + overlap, overlap >= 1900 && overlap < 2600);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        // Warm, trimmed to 3 s, cannot reach the 30 s the message names, so only Cool is recorded.
        assertEquals("only the song that played 30 s counts", 1, PlaylistsDatabase.getInstance().getAllPlayBackStats().size());
        assertEquals("Cool", PlaylistsDatabase.getInstance().getAllPlayBackStats().get(0).songTitle);

        // Closing the host and building a new one models an app restart that keeps the database.
        host.close(); // the app is closed and started again
        host = new AppHost();
        SuperPoweredPlaybackService restored = host.service(SuperPoweredPlaybackService.class);
        main = host.launchMain();
        host.idleUntil(() -> screen() instanceof PlaybackFragment && restored.getSong() != null);
        assertEquals("Cool", restored.getSong().name);
        // The last song comes back but the restored player stays paused.
        assertFalse(restored.isPlaying());
    }

    @Test
    public void aCloudPreviewPausesThePlayingSongAndResumesItAfter30Seconds() throws Exception {
        // Gives the cloud list and the login a server over fresh test data.
        ServerStandIn.start();
        Library.playlist("Base", Library.song("Base1", 120, 61), Library.song("Base2", 124, 61));
        playFromPlaylists("Base");
        host.logIn(main, "anna@example.se", "secret1");
        ViewPager pager = screen().getView().findViewById(R.id.pager);
        pager.setCurrentItem(3);
        RecyclerView cloud = (RecyclerView) ((ViewGroup) pager.getChildAt(3)).findViewById(R.id.recycler_view);
        // The server's test data gives the cloud list three entries.
        host.idleUntil(() -> cloud.getChildCount() == 3);

        // Previewing the first entry pauses the song that was playing.
        cloud.getChildAt(0).findViewById(R.id.img_play).performClick();
        host.idleUntil(() -> !service.isPlaying());
        // Advancing 31 s of looper time lets the 30 s preview end, after which the paused song
        // resumes.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue("the song goes on after the preview", service.isPlaying());
    }

    @Test
    public void playCountsGoToTheServerEveryFiveMinutesWhenOnline() throws Exception {
        // The returned folder is the server's own copy of the data, where it records the uploads
        // read below.
        File server = ServerStandIn.start();
        // Gets a token first, since the counts go only to a logged-in server.
        await(OAuthProvider.getInstance(), () -> OAuthProvider.getInstance().GetOAuthToken("anna@example.se", "secret1"));
        Song played = Library.song("Counted", 120, 61);
        // Records one play of the song locally, which the periodic round then uploads.
        PlaylistsDatabase.getInstance().insertUpdatePlayBackCount(played);

        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // the first round comes after a minute
        // The local stats empty only after the server has taken them, so this waits for the upload
        // to finish.
        host.idleUntil(() -> PlaylistsDatabase.getInstance().getAllPlayBackStats().isEmpty());
        String recorded = new String(Files.readAllBytes(new File(server, "playbacks.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(recorded.contains("Counted"));
    }
}
