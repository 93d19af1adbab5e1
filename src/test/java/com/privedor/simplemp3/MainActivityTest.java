/*
 * Drives MainActivity's player through its buttons, list rows, seek bar, menu and phone state,
 * with SimpleMP3Service started as AppTest's idle runs it. click presses the first view whose text
 * or description contains a word, so "Play" finds the play button. playingRow reads the 1-based
 * number in the song line and also checks that the shadow MediaPlayer holds that row's file.
 * Assertions on it therefore test the display and the player together. The tests read
 * MainActivity's static mp, lvLista, btnPlay and btnRandom.
 */
package com.privedor.simplemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.privedor.simplemp3_1.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivityTest extends AppTest {

    void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches without regard to case. get(0) takes the first match in view
        // order and throws when nothing matches.
        main.getWindow().getDecorView().findViewsWithText(found, word,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
    }

    int position() {
        return MainActivity.mp.getCurrentPosition();
    }

    /** Where the player is: the row shown in the song line, checked against the prepared file. */
    int playingRow() {
        String song = text(R.id.Song);
        // For "2.  Song b.mp3" the text before the first '.' is "2", so the row is 1.
        int row = Integer.parseInt(song.substring(0, song.indexOf('.'))) - 1;
        assertEquals(DataSource.toDataSource(((Row) list().getItemAtPosition(row)).getRuta()),
                shadowOf(MainActivity.mp).getDataSource());
        return row;
    }

    @Test
    public void startOpensTheSavedPlaylistAtItsRow() throws Exception {
        startWith(1, "a.mp3", "b.mp3", "c.mp3");
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), rows());
        // The saved indice 1 opens the second row prepared but not playing, and the notification's
        // title says "Stopped".
        assertEquals("2.  Song b.mp3", text(R.id.Song));
        assertEquals(1, playingRow());
        assertTrue(shadowOf(MainActivity.mp).isPrepared());
        assertEquals("Stopped", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString("android.title"));
        click("Next");
        assertEquals(2, playingRow());
    }

    @Test
    public void rotatingKeepsTheScreenAndThePlayer() throws Exception {
        startWith(0, "a.mp3");
        click("Play");
        // Landscape plus configurationChange; assertSame expects MainActivity to take the change
        // without being recreated, with playback going on.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertSame(main, controller.get());
        assertEquals("1.  Song a.mp3", text(R.id.Song));
        assertTrue(MainActivity.mp.isPlaying());
    }

    @Test
    public void startWithoutPlaylistOpensEmpty() {
        start();
        assertEquals(0, list().getCount());
        assertEquals("", text(R.id.Song));
        // Without a playlist no service is started.
        assertNull(service);
    }

    @Test
    public void playPausesAndStopPreparesAgain() throws Exception {
        startWith(0, "a.mp3", "b.mp3");
        click("Play");
        assertTrue(MainActivity.mp.isPlaying());
        assertEquals(R.drawable.btn_pause, image(MainActivity.btnPlay.getBackground()));
        click("Play");
        assertFalse(MainActivity.mp.isPlaying());
        assertEquals(R.drawable.btn_play, image(MainActivity.btnPlay.getBackground()));
        // After Stop the player must be prepared again, since the next Play plays.
        click("Stop");
        click("Play");
        assertTrue(MainActivity.mp.isPlaying());
    }

    @Test
    public void nextAndPreviousGoInOrderWrappingForwardOnly() throws Exception {
        // Traced rows: Next goes from 0 to 1, then 2, then wraps to 0; Next gives 1, Previous 0,
        // and Previous at 0 stays at 0.
        startWith(0, "a.mp3", "b.mp3", "c.mp3");
        click("Next");
        assertEquals(1, playingRow());
        assertTrue(MainActivity.mp.isPlaying());
        click("Next");
        click("Next");
        assertEquals(0, playingRow());
        click("Next");
        click("Previous");
        assertEquals(0, playingRow());
        click("Previous");
        assertEquals(0, playingRow());
    }

    @Test
    public void randomModeNeverRepeatsARow() throws Exception {
        startWith(0, "a.mp3", "b.mp3", "c.mp3");
        click("Random");
        assertEquals(R.drawable.btn_random_pressed, image(MainActivity.btnRandom.getBackground()));
        assertTrue(app.getSharedPreferences("MisPreferencias", 0).getBoolean("random", false));
        int last = playingRow();
        for (int i = 0; i < 12; i++) {
            click(i % 3 == 0 ? "Previous" : "Next");
            // The left argument is read before the assignment, so each press is compared with the
            // row before it. Every third press is Previous, so both directions are checked.
            assertNotEquals(last, last = playingRow());
        }
        click("Random");
        assertEquals(R.drawable.btn_random, image(MainActivity.btnRandom.getBackground()));
        assertFalse(app.getSharedPreferences("MisPreferencias", 0).getBoolean("random", true));
    }

    @Test
    public void randomModeOnAOneRowListPlaysItAgain() throws Exception {
        startWith(0, "a.mp3");
        click("Random");
        // With one row there is no other to pick, so random Next must replay row 0 rather than
        // stop.
        click("Next");
        assertEquals(0, playingRow());
        assertTrue(MainActivity.mp.isPlaying());
    }

    @Test
    public void forwardAndRewindMoveFiveSecondsWithinTheSong() throws Exception {
        startWith(0, "a.mp3");
        click("Play");
        // The second Play pauses, so the position holds still between reads.
        click("Play");
        int paused = position();
        click("+5 s");
        assertEquals(paused + 5000, position());
        click("-5 s");
        click("-5 s");
        // Two rewinds from 5000 would go to -5000; the expected 0 shows the seek is clamped at the
        // start.
        assertEquals(0, position());
        MainActivity.mp.seekTo(17000);
        idle();
        click("+5 s");
        // From 17000 a skip would reach 22000; the result is clamped to the song's end at
        // DURATION, 20000.
        assertEquals(DURATION, position());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        startWith(0, "a.mp3", "b.mp3", "c.mp3");
        tap(list().getChildAt(2));
        assertEquals("3.  Song c.mp3", text(R.id.Song));
        assertEquals(2, playingRow());
        assertTrue(MainActivity.mp.isPlaying());
        click("Previous");
        assertEquals(1, playingRow());
    }

    @Test
    public void timerShowsTimesAndMovesTheBarAndTheEndGoesOn() throws Exception {
        startWith(0, "a.mp3", "b.mp3");
        click("Play");
        idleFor(10000);
        assertEquals("00:10", text(R.id.textTiempoActual));
        assertEquals("00:20", text(R.id.textTotalDuracion));
        SeekBar bar = (SeekBar) main.findViewById(R.id.songProgressBar);
        // 10000 of 20000 ms is half, so the bar is at 50.
        assertEquals(50, bar.getProgress());
        // Another 10500 ms passes the end, and completion moves on to row 1 and plays it.
        idleFor(10500);
        assertEquals(1, playingRow());
        assertTrue(MainActivity.mp.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        startWith(0, "a.mp3");
        click("Play");
        click("Play");
        SeekBar bar = (SeekBar) main.findViewById(R.id.songProgressBar);
        float[] at = center(bar);
        touch(bar, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // A drag of a quarter width from the centre puts progress near 75; the range allows for
        // padding and the thumb.
        touch(bar, MotionEvent.ACTION_UP, at[0] + bar.getWidth() / 4f, at[1]);
        idle();
        assertTrue(bar.getProgress() > 60 && bar.getProgress() < 90);
        assertEquals(main.progressToTimer(bar.getProgress(), DURATION), position());
        // The result is in whole seconds: 35 % of 20999 ms is about 7.35 s, and the expected value
        // is 7000.
        assertEquals(7000, main.progressToTimer(35, DURATION + 999));
    }

    @Test
    public void multiSelectDeleteRemovesTheCheckedRows() throws Exception {
        startWith(0, "a.mp3", "b.mp3", "c.mp3", "d.mp3");
        shadowOf(main).clickMenuItem(R.id.new_playlist);
        // A cancelled new-playlist dialog must leave the open list and its name alone, as the
        // "lista" check below shows.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        longPress(list().getChildAt(3));
        ((ActionMode) ReflectionHelpers.getField(list(), "mChoiceActionMode")).finish();
        idle();
        longPress(list().getChildAt(0));
        tap(list().getChildAt(2));
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        idle();
        // Rows 0 and 2 were checked and deleted, which leaves b and d. The smaller list is saved
        // under the same name.
        assertEquals(Arrays.asList("b.mp3", "d.mp3"), rows());
        assertEquals("rock.playlist", app.getSharedPreferences("MisPreferencias", 0).getString("lista", ""));
        assertEquals(2, PlayList.CargaListaReproduccion("rock.playlist", app).size());
    }

    @Test
    public void aSwipedRowIsDeletedWhenNotUndone() throws Exception {
        startWith(0, "a.mp3", "b.mp3", "c.mp3");
        View row = list().getChildAt(1);
        float[] at = center(row);
        // Starts left of centre with a small move before the long one to the right, so the gesture
        // is taken as a horizontal swipe of row 1.
        touch(list(), MotionEvent.ACTION_DOWN, at[0] - 100, at[1]);
        touch(list(), MotionEvent.ACTION_MOVE, at[0] - 80, at[1]);
        touch(list(), MotionEvent.ACTION_MOVE, at[0] + 100, at[1]);
        touch(list(), MotionEvent.ACTION_UP, at[0] + 100, at[1]);
        idleFor(1000);
        // Row 1 now shows the undo view in place of the song.
        assertEquals(View.VISIBLE, ((ViewGroup) list().getChildAt(1)).getChildAt(0).getVisibility());
        // Commits the pending deletion the way a timeout or another swipe would.
        main.contextualUndoAdapter.removePendingItem();
        idle();
        assertEquals(Arrays.asList("a.mp3", "c.mp3"), rows());
        assertEquals(2, PlayList.CargaListaReproduccion("rock.playlist", app).size());
        assertEquals("b.mp3 deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingAHandleReordersAndSaves() throws Exception {
        startWith(0, "a.mp3", "b.mp3", "c.mp3", "d.mp3");
        float[] from = center(list().getChildAt(0).findViewById(R.id.ivOrden));
        float[] to = center(list().getChildAt(2));
        // The down lands on row 0's ivOrden handle, which starts TouchInterceptor's drag; the up
        // over row 2 reports drop(0, 2).
        touch(list(), MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(list(), MotionEvent.ACTION_MOVE, from[0], (from[1] + to[1]) / 2);
        touch(list(), MotionEvent.ACTION_MOVE, from[0], to[1]);
        touch(list(), MotionEvent.ACTION_UP, from[0], to[1]);
        idle();
        // The row is taken from 0 and put in at 2, and the new order is saved.
        assertEquals(Arrays.asList("b.mp3", "c.mp3", "a.mp3", "d.mp3"), rows());
        assertTrue(PlayList.CargaListaReproduccion("rock.playlist", app).get(2).getRuta().endsWith("a.mp3"));
        tap(list().getChildAt(1));
        // Numbering follows the new order: row 1 is c, shown as number 2.
        assertEquals("2.  Song c.mp3", text(R.id.Song));
    }

    @Test
    public void aRingingCallPausesAndBackKeepsPlaying() throws Exception {
        startWith(0, "a.mp3");
        click("Play");
        // Back must leave the activity and its playback running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(main.isFinishing());
        assertTrue(MainActivity.mp.isPlaying());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // PrimeraVez is set in AppTest, so this callback counts as a real call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(MainActivity.mp.isPlaying());
    }

    @Test
    public void exitSavesStopsTheServiceAndCloses() throws Exception {
        startWith(1, "a.mp3", "b.mp3");
        click("Random");
        shadowOf(main).clickMenuItem(R.id.new_playlist);
        // A dialog cancelled by its negative button must not change which list exit saves.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        shadowOf(main).clickMenuItem(R.id.exit);
        idle();
        assertTrue(main.isFinishing());
        // AppTest's idle destroys the stopped service and clears this field.
        assertNull(service);
        assertEquals("rock.playlist", app.getSharedPreferences("MisPreferencias", 0).getString("lista", ""));
        assertEquals(1, app.getSharedPreferences("MisPreferencias", 0).getLong("indice", 0));
        assertEquals(2, PlayList.CargaListaReproduccion("rock.playlist", app).size());
    }
}
