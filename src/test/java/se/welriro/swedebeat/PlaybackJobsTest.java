package se.welriro.swedebeat;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import se.welriro.swedebeat.fragments.PlaybackFragment;
import se.welriro.swedebeat.models.Playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 10: playback, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlaybackJobsTest {

    private AppHost host;
    private MainActivity main;
    private SuperPoweredPlaybackService service;

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(SuperPoweredPlaybackService.class);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle();
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /** Plays the playlist as a user does: a tap on its cover in the Playlists screen. */
    private void playFromPlaylists(String name) {
        main.onNavigationDrawerItemSelected(R.id.menu_playlists);
        host.idle();
        ListView list = screen().getView().findViewById(R.id.list);
        host.idleUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.list_name)).getText().toString().equals(name)) {
                list.getChildAt(i).findViewById(R.id.list_cover).performClick();
            }
        }
        host.idleUntil(() -> service.isPlaying());
    }

    @Test
    public void thePlayerScreenControlsAndShowsThePlayingSong() throws Exception {
        Library.playlist("Spin", Library.song("First", 120, 61), Library.song("Second", 124, 61), Library.song("Third", 128, 61));
        playFromPlaylists("Spin");
        main.onNavigationDrawerItemSelected(R.id.menu_start);
        host.idleUntil(() -> screen() instanceof PlaybackFragment && text(R.id.song_name).startsWith("1/3"));
        assertEquals("1/3 First", text(R.id.song_name));
        assertEquals("Spin", text(R.id.playlist_name));
        assertEquals("Test Artist", text(R.id.artist_name));
        assertEquals("120 BPM", text(R.id.bpm_current));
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
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        host.idleUntil(() -> text(R.id.bpm_current).equals("121 BPM"));
        assertEquals("TEMPO +1%", text(R.id.tempo_change));
        View minus = view.findViewById(R.id.bpm_minus);
        minus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.idleUntil(() -> service.getTempo() <= 117); // held down, it repeats
        minus.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 1, 1, 0));
        view.findViewById(R.id.reset).performClick();
        host.idleUntil(() -> text(R.id.bpm_current).equals("120 BPM"));

        SeekBar seek = view.findViewById(R.id.seek_bar_control);
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, 5, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, seek.getWidth() / 2f, 5, 0));
        assertTrue(service.getElapsedTimeMs() >= 25000);

        View cover = view.findViewById(R.id.cover);
        view.findViewById(R.id.cover_container).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("a tap hides the cover and shows the big time", View.GONE, cover.getVisibility());
        Thread.sleep(300);
        view.findViewById(R.id.cover_container).performClick();
        view.findViewById(R.id.cover_container).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // a double tap switches the big time from the time left to the elapsed time
        host.idleUntil(() -> !text(R.id.big_end_time).startsWith("-") && text(R.id.current_time).equals(text(R.id.big_end_time)));

        view.findViewById(R.id.continuous_playback).performClick();
        assertFalse(service.isPlaybackContinuous());
        assertEquals(main.getString(R.string.playback_single), text(R.id.text_playback_type));

        view.findViewById(R.id.play).performClick();
        assertFalse(service.isPlaying());
        view.findViewById(R.id.play).performClick();
        assertTrue(service.isPlaying());
    }
}
