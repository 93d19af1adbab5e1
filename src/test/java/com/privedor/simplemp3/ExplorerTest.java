/*
 * Drives Explorer the way a user reaches it from MainActivity's menu. Each test starts the app
 * through AppTest, presses a menu item, builds the Explorer that MainActivity asked for from the
 * recorded intent, then taps or long-presses rows in Explorer's list. Explorer's result is handed
 * back to MainActivity by hand in returnToMain. Assertions then read the playlist rows, the saved
 * playlist through PlayList.CargaListaReproduccion, toasts and preferences. explorerStarted needs
 * a pending start-for-result on main, and returnToMain needs Explorer to be finishing.
 */
package com.privedor.simplemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privedor.simplemp3_1.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExplorerTest extends AppTest {
    /**
     * Set by explorerStarted and read by every helper below it, so a test must open Explorer
     * before it taps rows or returns to main.
     */
    Explorer explorer;
    /**
     * Kept so returnToMain can match the result to the intent that started Explorer.
     */
    ShadowActivity.IntentForResult request;

    /** MainActivity's menu item, then the Explorer it starts for a result, laid out. */
    void openExplorer(int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        explorerStarted();
    }

    void explorerStarted() {
        // Lets the menu action's posted work run first; only then is Explorer's start-for-result
        // in main's queue. A test calls this only when such a start is expected, since request is
        // read at once.
        idle();
        request = shadowOf(main).getNextStartedActivityForResult();
        // Robolectric records the start but launches nothing, so Explorer is built from the same
        // intent, extras included. setup runs it through resume and lays it out, which gives its
        // list child views to tap.
        explorer = Robolectric.buildActivity(Explorer.class, request.intent).setup().get();
        // Runs whatever Explorer posted to the main looper while starting, such as its listing,
        // before any row is read.
        idle();
    }

    /** New playlist, its name accepted, then the Music folder in Explorer. */
    void newPlaylistInMusic() {
        shadowOf(main).clickMenuItem(R.id.new_playlist);
        // The positive button is the path that starts Explorer; newPlaylistOfTwoCheckedFiles shows
        // that the negative one starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        explorerStarted();
        tapName("/Music");
    }

    void returnToMain() {
        // Fails early when a flow left Explorer open, instead of delivering a result it never set.
        assertTrue(explorer.isFinishing());
        // Results are not routed between activities here, so Explorer's code and intent go to
        // main's onActivityResult by hand.
        shadowOf(main).receiveResult(request.intent, shadowOf(explorer).getResultCode(),
                shadowOf(explorer).getResultIntent());
        idle();
    }

    ListView files() {
        return explorer.getListView();
    }

    List<String> names() {
        return names(files());
    }

    void tapName(String name) {
        // Scrolls the row on screen so it has a child view. After the idle lets layout run, the
        // child index is the adapter position minus the first visible one: position 12 with 9
        // first visible is child 3.
        files().setSelection(names().indexOf(name));
        idle();
        tap(files().getChildAt(names().indexOf(name) - files().getFirstVisiblePosition()));
    }

    ActionMode selection() {
        // ListView keeps its multi-choice ActionMode in a private field. Reading it lets tests
        // finish the mode or press its items as the action bar would. It is null when no selection
        // is active.
        return ReflectionHelpers.getField(files(), "mChoiceActionMode");
    }

    @Test
    public void listsTheRootAndOpensFolders() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        song(root, "b.MP3");
        song(root, "A.ogg");
        new File(root, "notes.txt").createNewFile();
        new File(root, "alpha/empty").mkdirs();
        new File(root, "alpha/gone").mkdirs();
        song(new File(root, "alpha"), "(live).mp3");
        startWith(0, "a.mp3");
        openExplorer(R.id.add_file);
        // Expects names in lower case and sorted by name with folders, which carry a leading "/",
        // mixed among files. The text file is left out.
        assertEquals(Arrays.asList("a.ogg", "/alpha", "b.mp3", "/Music"), names());
        assertEquals("0:00", ((TextView) files().getChildAt(0).findViewById(R.id.textViewDetalle)).getText().toString());
        tapName("/alpha");
        // Inside a folder "../" comes first; "(live).mp3" sorts ahead of the folders because '('
        // orders before letters.
        assertEquals(Arrays.asList("../", "(live).mp3", "/empty", "/gone"), names());
        tapName("/empty");
        // An empty folder shows "../" and one placeholder row.
        assertEquals(Arrays.asList("../", "No hay ningún archivo"), names());
        tapName("../");
        // The folder is deleted after it was listed, so the tap hits a stale entry and must give
        // the same placeholder.
        new File(root, "alpha/gone").delete();
        tapName("/gone");
        assertEquals(Arrays.asList("../", "No hay ningún archivo"), names());
        tapName("../");
        // The first "../" leaves /gone for alpha, the second goes back to the root.
        tapName("../");
        assertEquals(Arrays.asList("a.ogg", "/alpha", "b.mp3", "/Music"), names());
    }

    @Test
    public void changeFolderOffersTheStorageRoots() throws Exception {
        // Reads the same variable StorageDir reads. The test needs it to name a folder.
        File second = new File(System.getenv("SECONDARY_STORAGE"));
        song(second, "z.mp3");
        startWith(0, "a.mp3");
        openExplorer(R.id.add_file);
        shadowOf(explorer).clickMenuItem(R.id.cambiar_directorio);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Primary storage comes first, then the secondary root, in StorageDir's insertion order.
        assertEquals(Arrays.asList(Environment.getExternalStorageDirectory().getAbsolutePath(),
                second.getAbsolutePath()), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals(Arrays.asList("z.mp3"), names());
    }

    @Test
    public void newPlaylistOfTwoCheckedFiles() throws Exception {
        song(music, "x.mp3");
        song(music, "y.mp3");
        start();
        shadowOf(main).clickMenuItem(R.id.new_playlist);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The suggested name is today's date in dd-MM-yyyy plus ".playlist", and the saved list
        // below is looked up under it.
        String name = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()) + ".playlist";
        assertEquals(name, ((EditText) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling the name dialog must start no Explorer.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        newPlaylistInMusic();
        tapName("x.mp3");
        tapName("y.mp3");
        // Finishing the selection mode commits the checked files and ends Explorer, which
        // returnToMain asserts.
        selection().finish();
        idle();
        returnToMain();
        assertEquals(Arrays.asList("x.mp3", "y.mp3"), rows());
        assertEquals(2, PlayList.CargaListaReproduccion(name, app).size());
    }

    @Test
    public void clearSelectionDialogUnchecksAndDropsTheFiles() throws Exception {
        song(music, "x.mp3");
        song(music, "y.mp3");
        song(music, "z.mp3");
        start();
        newPlaylistInMusic();
        tapName("y.mp3");
        tapName("z.mp3");
        // Each checked file goes into MainActivity.listaRepro at once, so two taps give two
        // entries before Explorer closes.
        assertEquals(2, MainActivity.listaRepro.size());
        shadowOf(explorer).clickMenuItem(R.id.clear_selection);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, files().getCheckedItemCount());
        assertEquals(0, MainActivity.listaRepro.size());
        tapName("x.mp3");
        // The same item in the action mode clears the checks and listaRepro with no dialog to
        // confirm, and Explorer stays open.
        selection().getMenu().performIdentifierAction(R.id.clear_selection, 0);
        idle();
        assertEquals(0, files().getCheckedItemCount());
        assertEquals(0, MainActivity.listaRepro.size());
        assertFalse(explorer.isFinishing());
    }

    @Test
    public void addFileAddsTheTappedFile() throws Exception {
        song(music, "c.mp3");
        startWith(0, "a.mp3", "b.mp3");
        openExplorer(R.id.add_file);
        tapName("/Music");
        tapName("c.mp3");
        returnToMain();
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), rows());
        // The index column is 1-based, so the third row shows "3".
        assertEquals("3", ((TextView) list().getChildAt(2).findViewById(R.id.textViewIndice)).getText().toString());
    }

    @Test
    public void addFolderAddsEveryAudioFileUnderIt() throws Exception {
        File album = new File(Environment.getExternalStorageDirectory(), "album");
        song(album, "x.mp3");
        song(album, "Y.OGG");
        song(new File(album, "sub/deep"), "z.flac");
        new File(album, "notes.txt").createNewFile();
        new File(album, "sub/cover.jpg").createNewFile();
        // A link to a missing target checks that the folder walk gets past entries that are
        // neither file nor folder.
        Files.createSymbolicLink(new File(album, "gone").toPath(), new File(album, "nowhere").toPath());
        startWith(0, "a.mp3");
        openExplorer(R.id.add_folder);
        // In add-folder mode a long press checks the folder itself rather than opening it.
        longPress(files().getChildAt(names().indexOf("/album")));
        selection().finish();
        idle();
        returnToMain();
        // Expects a recursive walk with extensions matched in any case: Y.OGG and z.flac, two
        // levels down, are taken and the txt and jpg are skipped. File names keep their case here.
        assertEquals(Arrays.asList("a.mp3", "x.mp3", "Y.OGG", "z.flac"), rows());
        assertEquals(4, PlayList.CargaListaReproduccion("rock.playlist", app).size());
    }

    @Test
    public void addNeedsAPlaylistAndLeavingWithNothingPickedSaysSo() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.add_folder);
        assertEquals(app.getString(R.string.no_list), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Ends this MainActivity so startWith builds a fresh one on a saved playlist.
        main.finish();
        startWith(0, "a.mp3");
        openExplorer(R.id.add_file);
        // Leaving with nothing picked still returns to main, which toasts no_archivos.
        explorer.onBackPressed();
        returnToMain();
        assertEquals(app.getString(R.string.no_archivos), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openPlaylistShowsThePickedOne() throws Exception {
        savePlaylist("one", 0, "a.mp3");
        savePlaylist("two", 0, "b.mp3", "c.mp3");
        // With no last list remembered, start opens empty and the list must come from the dialog.
        app.getSharedPreferences("MisPreferencias", 0).edit().remove("lista").commit();
        start();
        shadowOf(main).clickMenuItem(R.id.open_playlist);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The order of names in the dialog isn't fixed, so the index of "one" is found first.
        shadowOf(dialog).clickOnItem(dialog.getListView().getAdapter().getItem(0).equals("one") ? 0 : 1);
        idle();
        assertEquals(Arrays.asList("a.mp3"), rows());
        tap(list().getChildAt(0));
        assertEquals("1.  Song a.mp3", text(R.id.Song));
        shadowOf(main).clickMenuItem(R.id.exit);
        // exit stores the picked list's name as the last one.
        assertEquals("one", app.getSharedPreferences("MisPreferencias", 0).getString("lista", ""));
    }
}
