/*
 * Reaches the player from outside the activity: headset and noisy broadcasts, clicks on an app
 * widget's views, and the service's foreground notification and task removal. WidgetHost merges
 * each partial update into the widget's stored RemoteViews and applies it to the current view.
 * getViewFor then shows the state after updates, and a view rebuilt as if rotated keeps it.
 * AppTest's idle runs the service commands that these broadcasts and clicks start.
 */
package com.privedor.simplemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.privedor.simplemp3_1.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** ControlReceiver, WidgetProvider and SimpleMP3Service, reached as Android reaches them. */
@Config(shadows = OutsideTest.WidgetHost.class)
public class OutsideTest extends AppTest {

    /** The home screen: a partial update is merged into each widget's views. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                // widgetInfos is the shadow's private map from widget id to its record.
                Object widget = ((Map<?, ?>) ReflectionHelpers.getField(this, "widgetInfos")).get(id);
                ((RemoteViews) ReflectionHelpers.getField(widget, "lastRemoteViews")).mergeRemoteViews(views);
                // Reapplying changes the view already handed out, so tests see the update without
                // fetching the view again.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    void headset() {
        // A headset hook key-down, sent as the system sends a media button.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        idle();
    }

    @Test
    public void headsetPressPlaysPausesAndDoublePressGoesNext() throws Exception {
        startWith(0, "a.mp3", "b.mp3");
        // A second apart, presses count as single: play, then pause.
        idleFor(1000);
        headset();
        assertTrue(MainActivity.mp.isPlaying());
        idleFor(1000);
        headset();
        assertFalse(MainActivity.mp.isPlaying());
        idleFor(1000);
        headset();
        idleFor(100);
        // Two presses 100 ms apart count as a double press, which moves to row 1 and plays.
        headset();
        assertEquals(1, MainActivity.indice);
        assertTrue(MainActivity.mp.isPlaying());
        // Audio becoming noisy, as when headphones are pulled, must pause.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(MainActivity.mp.isPlaying());
    }

    @Test
    public void widgetButtonsDriveThePlayer() throws Exception {
        startWith(0, "a.mp3", "b.mp3", "c.mp3");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        View widget = widgets.getViewFor(id);
        widget.findViewById(R.id.WPlay).performClick();
        idle();
        assertTrue(MainActivity.mp.isPlaying());
        assertEquals("1.  Song a.mp3", ((TextView) widgets.getViewFor(id).findViewById(R.id.InfoCancion)).getText().toString());
        // Rebuilds the widget from its stored views, so the buttons below must still work after a
        // rotation.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        widget = widgets.getViewFor(id);
        widget.findViewById(R.id.WNext).performClick();
        idle();
        assertEquals(1, MainActivity.indice);
        widget.findViewById(R.id.WPrev).performClick();
        idle();
        assertEquals(0, MainActivity.indice);
        int at = MainActivity.mp.getCurrentPosition();
        widget.findViewById(R.id.WFow).performClick();
        idle();
        // Forward adds at least five seconds, and rewind brings the position back under that mark.
        assertTrue(MainActivity.mp.getCurrentPosition() >= at + 5000);
        widget.findViewById(R.id.WRew).performClick();
        idle();
        assertTrue(MainActivity.mp.getCurrentPosition() < at + 5000);
        widget.findViewById(R.id.WStop).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(MainActivity.mp).getState());
        widget.findViewById(R.id.WRandom_on).performClick();
        idle();
        assertTrue(MainActivity.modoRandom);
        assertTrue(app.getSharedPreferences("MisPreferencias", 0).getBoolean("random", false));
        widget.findViewById(R.id.WRandom_off).performClick();
        idle();
        assertFalse(MainActivity.modoRandom);
        // On hides the player buttons and stops the service.
        widget.findViewById(R.id.On).performClick();
        idle();
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.WPlay).getVisibility());
        assertEquals(null, service);
        widgets.getViewFor(id).findViewById(R.id.Off).performClick();
        idle();
        // Off starts MainActivity again, shows the buttons and starts the service.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.WPlay).getVisibility());
        assertTrue(service != null);
    }

    @Test
    public void serviceNotificationFollowsThePlayer() throws Exception {
        startWith(0, "a.mp3");
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // Before any play the notification shows the stop icon.
        assertEquals(R.drawable.audio_stop, n.icon);
        MainActivity.btnPlay.performClick();
        idle();
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Playing", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the same song line as MainActivity's.
        assertEquals("1.  Song a.mp3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.audio_play, n.icon);
        MainActivity.btnPlay.performClick();
        idle();
        assertEquals(R.drawable.audio_pause, shadowOf(service.get()).getLastForegroundNotification().icon);
        MainActivity.btnStop.performClick();
        idle();
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Stopped", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.audio_stop, n.icon);
    }

    @Test
    public void removingTheTaskReleasesThePlayerAndTurnsTheWidgetOff() throws Exception {
        startWith(0, "a.mp3");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        MainActivity.btnPlay.performClick();
        idle();
        // Called as the system does when the user swipes the task away.
        service.get().onTaskRemoved(new Intent(app, MainActivity.class));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // END means the player was released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(MainActivity.mp).getState());
        // The widget is switched off after the task is removed.
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.WPlay).getVisibility());
    }
}
