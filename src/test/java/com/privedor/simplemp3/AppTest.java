package com.privedor.simplemp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the tests: audio files registered with Robolectric's media shadows, a saved
 * playlist, the app started by the activity controller, and started services run as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int DURATION = 20000;
    Application app;
    File music;
    MainActivity main;
    ActivityController<MainActivity> controller;
    ServiceController<SimpleMP3Service> service;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Explorer.directorioRaiz = null;
        Explorer.modoSeleccion = "";
        MainActivity.NuevaListaName = "";
        // On a phone the first call-state callback comes after onCreate, once PrimeraVez is set;
        // Robolectric's TelephonyManager calls back inside listen().
        ReflectionHelpers.setStaticField(MainActivity.class, "PrimeraVez", true);
        // A phone's touch screen keeps its windows in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
    }

    /** Makes an audio file of DURATION ms titled "Song name" and returns its path. */
    String song(File dir, String name) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        String path = file.getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE,
                "Song " + name);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(DURATION));
        return path;
    }

    /** Saves a playlist of the given songs in Music as the last one, at row indice. */
    void savePlaylist(String name, long indice, String... songs) throws IOException {
        List<Row> rows = new ArrayList<>();
        for (String s : songs) {
            Row row = new Row();
            row.setRuta(song(music, s));
            rows.add(row);
        }
        PlayList.SalvaListaReproduccion(rows, name, app);
        app.getSharedPreferences("MisPreferencias", 0).edit().putLong("indice", indice).commit();
    }

    /** Starts the app on a saved playlist "rock.playlist" of the given songs, at row indice. */
    void startWith(long indice, String... songs) throws IOException {
        savePlaylist("rock.playlist", indice, songs);
        start();
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    void idle() {
        idleFor(0);
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            // stopping a service that does not run does nothing
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(SimpleMP3Service.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    ListView list() {
        return MainActivity.lvLista;
    }

    List<String> rows() {
        return names(list());
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Row) list.getItemAtPosition(i)).getNombre());
        }
        return names;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static int image(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** A finger on the window of the view's activity, at window coordinates. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(View view) {
        float[] at = center(view);
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(view, MotionEvent.ACTION_UP, at[0], at[1]);
        idleFor(1000);
    }

    void longPress(View view) {
        float[] at = center(view);
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        idleFor(1500);
        touch(view, MotionEvent.ACTION_UP, at[0], at[1]);
        idle();
    }

    static float[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }
}
