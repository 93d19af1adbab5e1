/*
 * Runs the player's main screen. It loads the saved playlist into a draggable list and drives one
 * shared MediaPlayer through play, pause, stop, next, previous and seek. It also keeps widgets, a
 * background service and the saved preferences in step with the song that is playing. Most state
 * is static (the player, the rows, the current index, the list view), so the static W* methods and
 * the progress task can act on it without an activity instance. After each list edit, the playlist
 * is saved through PlayList and the adapters are rebuilt. onCreate must build the views and player
 * before CreaListeners and then AsignaListeners wire them up.
 */
package com.privedor.simplemp3;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.privedor.simplemp3_1.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Setting this activity as mp's completion listener and as the seek bar's listener in onCreate
 * sends song ends to onCompletion and finished drags to onStopTrackingTouch.
 */
public class MainActivity extends ActionBarActivity implements
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    /**
     * The single player that every control, the static seek helpers and mUpdateTimeTask work on.
     * onDestroy releases it and sets it to null, and IniciaMp creates a fresh one.
     */
    public static MediaPlayer mp;
    /**
     * The inner adapter. The list's real adapter is the ContextualUndoAdapter that wraps it, so
     * selection calls go through this field. It is replaced each time the list is rebuilt.
     */
    public static CustomArrayAdapterLista mAdapter;
    /**
     * The rows of the current playlist, in the same order as the list positions and as indice.
     * After most edits it is reassigned to whatever PlayList.CargaListaReproduccion reads back.
     */
    public static List<Row> listaRepro;
    /**
     * The name the playlist is saved and loaded under. salir stores it in the preferences as
     * "lista", and onCreate reads it back.
     */
    protected static String nombreLista;
    /**
     * Toggled by Random and saved as "random". GetIndice reads it to choose between a random draw
     * and stepping in order.
     */
    public static boolean modoRandom;
    /**
     * Holds the name typed in the new-playlist dialog, and the file name when a playlist is
     * opened. onDestroyActionMode falls back to it when nombreLista is null.
     */
    public static String NuevaListaName = "";
    /**
     * The views are static so that static methods such as WNextSong, GetTextCancion and
     * mUpdateTimeTask can reach them. They are assigned only in onCreate on a fresh start.
     */
    static ImageButton btnStop;
    static ImageButton btnPrev;
    static ImageButton btnNext;
    static ImageButton btnPlay;
    static ImageButton btnRandom;
    static TextView textCancion;
    static TextView textTotalDuration;
    static TextView textTiempoActual;
    static TouchInterceptor lvLista;
    /**
     * Created when the class is initialised. It carries the repeating progress task and has no
     * other work.
     */
    static Handler mHandler = new Handler();
    /**
     * indice is the row being played or about to play. indiceActual is the last row chosen by
     * GetIndice or played, which GetIndice steps from.
     */
    static long indice;
    /**
     * Opened with action "ACTION_OPEN"; salir clears the action before finishing.
     */
    static Intent intentMain;
    /**
     * Set to true at the end of the first onCreate, whether or not a playlist was found. Pause
     * starts playback only while this is false.
     */
    private static boolean PrimeraVez = false;
    private static SeekBar songProgressBar;
    /**
     * One intent is reused for every service command. Its action is overwritten each time: PLAY in
     * onCreate and the status title in UpdateNotification.
     */
    private static Intent intentService;
    private static int seekForwardTime = 5000; // 5000 milliseconds
    private static int seekBackwardTime = 5000; // 5000 milliseconds
    private static long indiceActual;
    /**
     * Refreshes both time labels and the seek bar, then posts itself again 100 ms later. The chain
     * ends when mp is null, and it pauses while the user drags the bar, because
     * onStartTrackingTouch removes it.
     */
    static Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            try {
                if (mp != null) {
                    long totalDuration = mp.getDuration();
                    long currentDuration = mp.getCurrentPosition();

                    textTotalDuration.setText(AudioUtil.FormatDuration(totalDuration));
                    textTiempoActual.setText(AudioUtil.FormatDuration(currentDuration));

                    // The seek bar is read back in progressToTimer as a percentage (progress / 100
                    // × duration), so this value feeds that same scale.
                    int progress = AudioUtil.getProgressPercentage(currentDuration,
                            totalDuration);
                    songProgressBar.setProgress(progress);
                    // The repost sits inside the null check, so once onDestroy nulls mp the next
                    // run does nothing and the chain stops.
                    mHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Set to true when the new-playlist dialog is accepted, and to false when it is refused.
     */
    public boolean NuevaLista;
    /**
     * Kept so that the action mode can detach drag-and-drop while rows are being chosen and
     * reattach it afterwards.
     */
    public TouchInterceptor.DropListener mDropListenerGlobal;
    static Context context;
    /**
     * The position last clicked. It must be a field because the posted setSelection runnable reads
     * it after onItemClick returns. MyDeleteItemCallback also reuses it.
     */
    private int pos;
    /**
     * After mp.stop() the player must be prepared again before it can start. This flag makes the
     * next Play re-prepare rutaCancion first.
     */
    private boolean StopPressed = false;
    /**
     * The request code for the Explorer activity. onActivityResult does not check it.
     */
    private int CANCION = 0;
    /**
     * The path of the current song, which Play uses whenever it has to prepare the player again.
     */
    private String rutaCancion = "";
    /**
     * An array copy of listaRepro. The drop handler shifts rows inside it to reorder the list.
     */
    private Object[] sArray;
    private AudioManager mAudioManager;
    /**
     * The receiver component for hardware media buttons. It is registered in onCreate, onResume
     * and onPause, and unregistered only in onDestroy.
     */
    private ComponentName mRemoteControlResponder;
    private PhoneStateListener phoneStateListener;
    private AbsListView.MultiChoiceModeListener MultiChoice;
    /**
     * The rows checked during the current action mode. removeselecteditems deletes them, and
     * onDestroyActionMode empties the list.
     */
    private ArrayList<Row> ListaBorrados;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener LongItemClick;
    /**
     * True while the multi-select action mode is open, which is when drag-and-drop is switched
     * off.
     */
    public static boolean Ordenando = false;
    /**
     * Wraps mAdapter so that swiping a row shows an undo row. The deletion itself is carried out
     * by MyDeleteItemCallback.
     */
    ContextualUndoAdapter contextualUndoAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The application context is kept in a static field so that the static methods and the
            // preference calls have a context that outlives this activity.
            context = this.getApplicationContext();

            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            mRemoteControlResponder = new ComponentName(getPackageName(), ControlReceiver.class.getName());

            // Hardware volume keys adjust the music stream while this screen is showing.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            ListaBorrados = new ArrayList<>();
            intentMain = new Intent(context,MainActivity.class);
            intentMain.setAction("ACTION_OPEN");

            intentService = new Intent(this, SimpleMP3Service.class);

            // All setup below, including the content view, runs only on a fresh start with no
            // saved state.
            if (savedInstanceState == null) {

                setContentView(R.layout.activity_main);

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),
                        ControlReceiver.class.getName()));

                // Defaults are set first so that a device with no saved playlist starts at row 0
                // in order mode.
                modoRandom = false;
                indice = 0;
                indiceActual = 0;
                mp = new MediaPlayer();
                textCancion = (TextView) findViewById(R.id.Song);
                textTotalDuration = (TextView) findViewById(R.id.textTotalDuracion);
                textTiempoActual = (TextView) findViewById(R.id.textTiempoActual);

                songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
                songProgressBar.setOnSeekBarChangeListener(this); // Important
                // At the end of a song, onCompletion moves on to the next row.
                mp.setOnCompletionListener(this); // Important

                btnPlay = (ImageButton) this.findViewById(R.id.Play);
                btnNext = (ImageButton) this.findViewById(R.id.Next);
                btnPrev = (ImageButton) this.findViewById(R.id.Previous);
                btnStop = (ImageButton) this.findViewById(R.id.Stop);
                btnRandom = (ImageButton) this.findViewById(R.id.Random);
                lvLista = (TouchInterceptor) findViewById(R.id.list);
                // The list is almost invisible until a playlist is loaded; it becomes 0.8 opaque
                // once rows are shown.
                lvLista.setAlpha(0.01f);
                lvLista.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                lvLista.setDivider(new GradientDrawable(
                        GradientDrawable.Orientation.RIGHT_LEFT,
                        new int[] { 0x0FAC, 0xFFFF0000, 0x0FAC }));
                lvLista.setDividerHeight(4);

                listaRepro = PlayList
                        .CompruebaListaReproduccion(getApplicationContext());

                // With no saved rows, nothing below runs: no adapter, no listeners and no service
                // start. The screen stays empty until a playlist is made or opened.
                if (listaRepro != null && listaRepro.size() > 0) {
                    sArray = listaRepro.toArray();
                    SharedPreferences prefs = context.getSharedPreferences(
                            "MisPreferencias", Context.MODE_PRIVATE);
                    nombreLista = prefs.getString("lista", "");
                    // -1 marks a missing saved index. For example, on a first run the stored index
                    // is absent, so indice becomes -1 and then 0 below.
                    indice = prefs.getLong("indice", -1);
                    modoRandom = prefs.getBoolean("random", false);

                    ImageButton btnRandom = (ImageButton) findViewById(R.id.Random);
                    if (modoRandom) {
                        btnRandom.setBackgroundResource(R.drawable.btn_random_pressed);
                    } else {
                        btnRandom.setBackgroundResource(R.drawable.btn_random);
                    }
                    if (indice == -1) {
                        indice = 0;
                    }
                    indiceActual = indice;
                    // Clearing the adapter before setting the new one makes the list drop any
                    // views from earlier.
                    lvLista.setAdapter(null);
                    lvLista.setAdapter(new CustomArrayAdapterLista(this,
                            listaRepro));
                    lvLista.setAlpha(0.8f);

                    mAdapter = (CustomArrayAdapterLista) lvLista.getAdapter();

                    // The posted call runs after the list has been able to lay out the new
                    // adapter, so the saved row scrolls into view.
                    lvLista.post(new Runnable() {
                        @Override
                        public void run() {
                            lvLista.setSelection((int) indice);
                        }
                    });

                    Row elemento = (Row) lvLista.getItemAtPosition((int) indice);
                    // Rows are numbered from one in the label. For example, a saved indice of 4
                    // shows "5. " followed by the song title.
                    textCancion.setText(String.valueOf(indice + 1) + ". "
                            + AudioUtil.GetTitle(elemento.getRuta()));
                    rutaCancion = elemento.getRuta();

                    // The saved song is prepared but not started, so the first press of Play
                    // begins it straight away.
                    PreparaCancion(rutaCancion);

                    lvLista.setFastScrollEnabled(true);
                    lvLista.setFastScrollAlwaysVisible(false);

                    // From here on the list's adapter is the wrapper, while mAdapter still points
                    // to the inner CustomArrayAdapterLista.
                    contextualUndoAdapter = new ContextualUndoAdapter(mAdapter,
                            R.layout.undo_row, R.id.undo_row_undobutton, new MyDeleteItemCallback());
                    contextualUndoAdapter.setAbsListView(lvLista);
                    lvLista.setAdapter(contextualUndoAdapter);
                    // CreaListeners must run first, because AsignaListeners hands the fields it
                    // fills to the list. In the reverse order, the listeners would be attached as
                    // null.
                    CreaListeners();
                    AsignaListeners();
                    registerForContextMenu(lvLista);

                    intentService.setAction("com.privedor.simplemp3.action.PLAY");
                    startService(intentService);
                }

                PrimeraVez = true;

                WidgetProvider.On(context);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Attaches the listeners built by CreaListeners to lvLista and registers the phone listener
     * for call-state changes. It is called again whenever a playlist is loaded.
     */
    private void AsignaListeners(){
        try{
            lvLista.setOnItemLongClickListener(LongItemClick);
            lvLista.setOnItemClickListener(itemClickListener);
            lvLista.setMultiChoiceModeListener(MultiChoice);
            lvLista.setDropListener(mDropListenerGlobal);

            // Get the telephony manager
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the listener objects and stores them in fields: row click, multi-select, long click,
     * drop and phone state. It is called again each time a playlist is loaded, which replaces them
     * all.
     */
    private void CreaListeners(){
        try{

            itemClickListener = new AdapterView.OnItemClickListener() {
                // Next, previous, completion and the widget helpers all switch songs through
                // performItemClick, which ends here. Because PreparaCancion resets and prepares
                // the player, mp is not playing when Play runs, so Play takes its start branch and
                // begins the new song.
                public void onItemClick(AdapterView<?> a, View v, int position,
                                        long id) {
                    String cancion = null;
                    try {
                        // Clicking a row clears any multi-select marks, so a normal click and a
                        // selection do not mix.
                        lvLista.clearChoices();
                        mAdapter.clearSelection();

                        pos = position;
                        Row lr = (Row) lvLista.getItemAtPosition(position);
                        cancion = lr.getRuta();

                        if (mp == null) {
                            IniciaMp();
                            PreparaCancion(cancion);
                        }

                        textCancion.setText((String.valueOf(pos + 1) + ". " + AudioUtil.GetTitle(cancion)));

                        // The total time is read from the file before playback. mUpdateTimeTask
                        // then keeps it current from the player.
                        textTotalDuration.setText(AudioUtil.GetDuration(cancion));

                        rutaCancion = cancion;
                        PreparaCancion(cancion);
                        lvLista.post(new Runnable() {
                            @Override
                            public void run() {
                                lvLista.setSelection(pos);
                            }
                        });
                        // Both indices move to the clicked row, so the next GetIndice steps from
                        // here and Play saves this row.
                        indiceActual = indice = pos;
                        Play(v);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Error cancion", String.valueOf(cancion));
                        // Any failure ends the click here, so the widget keeps its previous text.
                        return;
                    }

                    // The widget title is refreshed only after the song has been switched.
                    // Failures here are ignored.
                    try{
                        RemoteViews controlButtons = new RemoteViews(
                                context.getPackageName(), R.layout.widget_layout);
                        controlButtons
                                .setTextViewText(R.id.InfoCancion, GetTextCancion());
                        WidgetProvider.ActualizaWidgets(context, controlButtons);
                    }catch(Exception e){

                    }
                }
            };

            MultiChoice = new AbsListView.MultiChoiceModeListener() {
                // Counts the checked rows for the action-mode title. It is reset to zero whenever
                // a mode starts.
                private int nr = 0;

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Dragging is switched off while rows are being chosen, and
                    // onDestroyActionMode switches it back on.
                    lvLista.setDropListener(null);
                    Ordenando= true;
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    lvLista.setDropListener(mDropListenerGlobal);
                    Ordenando = false;
                    // Rows checked in this mode are not kept for the next one.
                    ListaBorrados.clear();
                    // Saving the list and rebuilding both adapters redraws every row. This also
                    // drops the colours that onItemCheckedStateChanged painted onto the row views.
                    if (listaRepro != null && listaRepro.size() > 0) {
                        String nombre = "";
                        // The shown list is saved under its own name, nombreLista. NuevaListaName
                        // is used only when nombreLista is null.
                        if (nombreLista != null) {
                            nombre = nombreLista;
                        } else {
                            nombre = NuevaListaName;
                        }
                        PlayList.SalvaListaReproduccion(listaRepro, nombre,getApplicationContext());
                        sArray = listaRepro.toArray();
                        lvLista.setAdapter(new CustomArrayAdapterLista(context,listaRepro));
                        mAdapter = (CustomArrayAdapterLista) lvLista.getAdapter();
                        contextualUndoAdapter = new ContextualUndoAdapter(mAdapter,
                                R.layout.undo_row, R.id.undo_row_undobutton, new MyDeleteItemCallback());
                        contextualUndoAdapter.setAbsListView(lvLista);
                        lvLista.setAdapter(contextualUndoAdapter);
                        lvLista.setSelection((int) indice);
                    }else{
                        mAdapter.clearSelection();
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    try {
                        // The counter starts at zero for each new action mode.
                        nr = 0;
                        getMenuInflater().inflate(R.menu.contextual_menu, menu);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode,
                                                   MenuItem item) {
                    // Respond to clicks on the actions in the CAB
                    switch (item.getItemId()) {
                        case R.id.menu_delete:
                            // Finishing the mode also triggers onDestroyActionMode. That method
                            // saves the list again, rebuilds the adapters and empties
                            // ListaBorrados.
                            removeselecteditems();
                            nr = 0;
                            mode.finish(); // Action picked, so close the CAB
                            lvLista.setDropListener(mDropListenerGlobal);
                            Ordenando = false;
                            mAdapter.clearSelection();
                            return false;
                        default:
                            return false;
                    }
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode,
                                                      int position, long id, boolean checked) {
                    if (checked) {
                        nr++;
                        mAdapter.setNewSelection(position, checked);
                        RelativeLayout r = null;
                        TextView Indice = null;
                        TextView Titulo = null;
                        Boolean encontrado = false;
                        // Find the visible row whose shown number matches the checked position
                        for (int i = 0; i < lvLista.getChildCount(); i++) {
                            ViewGroup v = (ViewGroup) lvLista.getChildAt(i);
                            // Assumes a row layout in which child 1 of each row is a
                            // RelativeLayout whose child 1 shows the one-based row number and
                            // child 0 shows the title. Only rows on screen are searched, so the
                            // match is made by the shown number: a row showing "7" matches
                            // position 6.
                            r = (RelativeLayout) v.getChildAt(1);
                            Indice = (TextView) r.getChildAt(1);
                            CharSequence numeroMostrado = Indice.getText();
                            int posicionFila = Integer.valueOf(numeroMostrado.toString());
                            posicionFila -= 1;
                            if (posicionFila == position) {
                                Titulo = (TextView) r.getChildAt(0);
                                encontrado = true;
                                break;
                            }
                        }
                        // A checked row is added to ListaBorrados and coloured only when its view
                        // was found among the visible children.
                        if (encontrado) {
                            Row fila = (Row) lvLista.getItemAtPosition(position);
                            ListaBorrados.add(fila);
                            r.setBackgroundResource(R.color.Blue);
                            Indice.setBackgroundResource(R.color.Yellow);
                            Titulo.setBackgroundResource(R.color.Yellow);
                        }
                    } else {
                        // Unchecking removes the row from the selection, and removes the first Row
                        // in ListaBorrados that is equal to it.
                        nr--;
                        mAdapter.removeSelection(position);
                        Row fila = (Row) lvLista.getItemAtPosition(position);
                        ListaBorrados.remove(fila);
                    }
                    // For example, three checked rows give the title "3 " followed by the
                    // translated word for selected.
                    mode.setTitle(nr + " " + context.getResources().getString(R.string.selected));
                }
            };

            LongItemClick = new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View view, int position, long id) {
                    // A long press toggles the row's checked state. In CHOICE_MODE_MULTIPLE_MODAL,
                    // checking a row opens the action mode. Returning true consumes the press, so
                    // no click follows.
                    lvLista.setSelected(true);
                    lvLista.setItemChecked(position,
                            !mAdapter.isPositionChecked(position));
                    return true;
                }
            };

            TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
                public void drop(int from, int to) {

                    // The scroll position is saved before the adapter is replaced, and restored at
                    // the end, so the list does not jump back to the top.
                    Parcelable state = lvLista.onSaveInstanceState();
                    // indice follows the playing row to its new place.
                    if (indice == from) {
                        indice = to;
                    } else if (from < indice && indice <= to) {
                        indice--;
                    } else if (to <= indice && indice < from) {
                        indice++;
                    }
                    indiceActual = indice;
                    Log.d("Drop", "Droplisten from:" + from + " to:" + to);
                    sArray = listaRepro.toArray();
                    // Shift the rows between from and to, then place the dragged row
                    int direction = (from < to) ? 1 : -1;
                    // For example, with A,B,C,D dragged from 0 to 2, tmp is A. B and C shift down
                    // one place and A lands at 2, giving B,C,A,D. Dragging back from 2 to 0 walks
                    // in the other direction.
                    Object tmp = sArray[from];
                    for (int i = from; i != to; i += direction) {
                        sArray[i] = sArray[i + direction];
                    }
                    sArray[to] = tmp;

                    List<Row> Lista = new ArrayList<Row>();
                    for (int i = 0; i <= sArray.length - 1; i++) {
                        Lista.add((Row) sArray[i]);
                    }

                    // The reordered rows are saved and then read back, so listaRepro holds what
                    // PlayList stored rather than the local copy.
                    PlayList.SalvaListaReproduccion(Lista, nombreLista, context);
                    listaRepro = PlayList.CargaListaReproduccion(nombreLista, context);
                    sArray = listaRepro.toArray();
                    lvLista.setAdapter(new CustomArrayAdapterLista(context, listaRepro));
                    mAdapter = (CustomArrayAdapterLista) lvLista.getAdapter();
                    contextualUndoAdapter = new ContextualUndoAdapter(mAdapter,
                            R.layout.undo_row, R.id.undo_row_undobutton, new MyDeleteItemCallback());
                    contextualUndoAdapter.setAbsListView(lvLista);
                    lvLista.setAdapter(contextualUndoAdapter);
                    lvLista.onRestoreInstanceState(state);
                }
            };

            // Stored so that the action mode can reattach the same drop listener after it closes.
            mDropListenerGlobal = mDropListener;

            // The listener being replaced stops listening first.
            if (phoneStateListener != null) {
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            // Every call state calls Pause on the list view, so ringing, answering and hanging up
            // all go through the same pause logic.
            phoneStateListener = new PhoneStateListener() {

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {

                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        Pause(lvLista);
                        // Phone going ring
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        Pause(lvLista);
                        // Call Ended
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        // Call Received
                        Pause(lvLista);
                    }
                    super.onCallStateChanged(state, incomingNumber);

                }
            };

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * removeAll drops every row equal to one in ListaBorrados. The list is then replaced, the
     * playlist saved and reloaded, and the adapters rebuilt the same way as after a drag.
     */
    public void removeselecteditems() {
        try {
            listaRepro.removeAll(ListaBorrados);
            ListaBorrados = new ArrayList<Row>();

            PlayList.SalvaListaReproduccion(listaRepro, nombreLista, context);
            listaRepro = PlayList.CargaListaReproduccion(nombreLista, context);
            lvLista.setAdapter(new CustomArrayAdapterLista(context,listaRepro));
            mAdapter = (CustomArrayAdapterLista) lvLista.getAdapter();
            contextualUndoAdapter = new ContextualUndoAdapter(mAdapter,
                    R.layout.undo_row, R.id.undo_row_undobutton, new MyDeleteItemCallback());
            contextualUndoAdapter.setAbsListView(lvLista);
            lvLista.setAdapter(contextualUndoAdapter);
            registerForContextMenu(lvLista);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering again when the activity returns gives media buttons back to this app's
        // receiver.
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listening for media buttons and call states stops here. The service is stopped, and the
        // player is released and set to null, which also ends the progress chain.
        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        stopService(intentService);
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered again rather than removed, so media buttons still reach it
        // while the screen is hidden.
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keeps the player running in the background
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The whole task moves behind other apps instead of finishing, so onDestroy does not
            // run and the player stays alive. Returning true stops the default Back handling.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callers set Explorer.modoSeleccion before calling this. The chosen result comes back in
     * onActivityResult.
     */
    public void rellenaCancion(View v) {
        try {
            Intent i = new Intent(this, Explorer.class);
            startActivityForResult(i, CANCION);
        } catch (Exception e) {
        }
    }

    /**
     * Flips random mode, swaps the button image to match, and saves the new value straight away
     * with apply.
     */
    public void Random(View v) {
        try {
            ImageButton btnRandom = (ImageButton) findViewById(R.id.Random);
            SharedPreferences prefs = context.getSharedPreferences(
                    "MisPreferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (modoRandom) {
                btnRandom.setBackgroundResource(R.drawable.btn_random);
                modoRandom = false;
                editor.putBoolean("random", false);
            } else {
                btnRandom.setBackgroundResource(R.drawable.btn_random_pressed);
                modoRandom = true;
                editor.putBoolean("random", true);
            }
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * For example, at 118000 ms of a 120000 ms song, jumping 5000 ms would pass the end, so the
     * player seeks to 120000. Errors, including a null mp, are ignored.
     */
    public void Forward(View v) {
        try {
            // get current song position
            int currentPosition = mp.getCurrentPosition();
            // check if seekForward time is lesser than song duration
            if (currentPosition + seekForwardTime <= mp.getDuration()) {
                // forward song
                mp.seekTo(currentPosition + seekForwardTime);
            } else {
                // forward to end position
                mp.seekTo(mp.getDuration());
            }
        } catch (Exception e) {
        }
    }

    /**
     * For example, at 3000 ms, going back 5000 ms would fall below zero, so the song restarts at
     * 0.
     */
    public void Rewind(View v) {
        try {
            // get current song position
            int currentPosition = mp.getCurrentPosition();
            // check if seekBackward time is greater than 0 sec
            if (currentPosition - seekBackwardTime >= 0) {
                // rewind song
                mp.seekTo(currentPosition - seekBackwardTime);
            } else {
                // backward to starting position
                mp.seekTo(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A static twin of Forward, for callers with no activity instance. It shares mp and the 5000
     * ms step.
     */
    static public void WForward(View v) {
        try {
            // get current song position
            int currentPosition = mp.getCurrentPosition();
            // check if seekForward time is lesser than song duration
            if (currentPosition + seekForwardTime <= mp.getDuration()) {
                // forward song
                mp.seekTo(currentPosition + seekForwardTime);
            } else {
                // forward to end position
                mp.seekTo(mp.getDuration());
            }
        } catch (Exception e) {
        }
    }

    /**
     * A static twin of Rewind, with the same clamping at zero.
     */
    static public void WRewind(View v) {
        try {
            // get current song position
            int currentPosition = mp.getCurrentPosition();
            // check if seekBackward time is greater than 0 sec
            if (currentPosition - seekBackwardTime >= 0) {
                // rewind song
                mp.seekTo(currentPosition - seekBackwardTime);
            } else {
                // backward to starting position
                mp.seekTo(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * max is the current index, so a random draw picks among rows 0 to indice. At row 0 the index
     * is first set to the last row, so with 10 rows the draw covers 0 to 9.
     */
    public void PrevSong(View v) {
        try {
            if (indice < 1) {
                indice = listaRepro.size() - 1;
            }

            int max = (int) indice;

            GetIndice(false, max);
            // The click handler does the switch: it prepares, plays and stores the new indice.
            lvLista.performItemClick(v, (int) indice,
                    lvLista.getSelectedItemId());

            // After the switch, the widget is given the new song label from textCancion.
            RemoteViews controlButtons = new RemoteViews(
                    context.getPackageName(), R.layout.widget_layout);
            controlButtons
                    .setTextViewText(R.id.InfoCancion, GetTextCancion());
            WidgetProvider.ActualizaWidgets(context, controlButtons);
        } catch (Exception e) {
        }
    }

    /**
     * A static form of NextSong without the widget refresh. max is the last row index, so a random
     * draw covers the whole list.
     */
    static public void WNextSong() {
        try {
            int max = listaRepro.size() - 1;

            if (indice == listaRepro.size() - 1) {
                indice = 1;
            }

            GetIndice(true, max);

            lvLista.performItemClick(lvLista, (int) indice,
                    lvLista.getSelectedItemId());

        } catch (Exception e) {
        }
    }

    /**
     * A static form of PrevSong without the widget refresh, using the same max rule.
     */
    static public void WPrevSong() {
        try {
            if (indice < 1) {
                indice = listaRepro.size() - 1;
            }

            int max = (int) indice;

            GetIndice(false, max);
            lvLista.performItemClick(lvLista, (int) indice,
                    lvLista.getSelectedItemId());
        } catch (Exception e) {
        }
    }

    /**
     * In order mode, moving past the last row wraps to row 0 inside GetIndice. For example, with 5
     * rows and row 4 selected, 5 exceeds max 4 and becomes 0.
     */
    public void NextSong(View v) {
        try {
            int max = listaRepro.size() - 1;

            if (indice == listaRepro.size() - 1) {
                indice = 1;
            }

            GetIndice(true, max);

            lvLista.performItemClick(v, (int) indice,
                    lvLista.getSelectedItemId());
            RemoteViews controlButtons = new RemoteViews(
                    context.getPackageName(), R.layout.widget_layout);
            controlButtons
                    .setTextViewText(R.id.InfoCancion, GetTextCancion());
            WidgetProvider.ActualizaWidgets(context, controlButtons);

        } catch (Exception e) {
        }
    }

    /**
     * In random mode this draws uniformly from 0..max. It retries until it lands on a row that
     * exists and differs from indiceActual, unless row 0 is the only one; with no row it draws
     * nothing. In order mode it steps from the list's selected id, or from indiceActual when there
     * is no selection.
     */
    private static void GetIndice(boolean increment, int max) {
        try {
            boolean salir = false;
            if (modoRandom) {
                while (!salir && max >= 0) {
                    int min = 0;
                    Random r = new Random();
                    // nextInt(max + 1) gives 0 to max inclusive. For example, max 4 can draw any
                    // of rows 0 to 4.
                    indice = r.nextInt(max - min + 1) + min;
                    try {
                        Row fila = (Row) lvLista
                                .getItemAtPosition((int) indice);
                        // A position with no row means a fresh draw.
                        if (fila == null) {
                            salir = false;
                        } else if (indice == indiceActual && max > 0) {
                            salir = false;
                        } else {
                            salir = true;
                            indiceActual = indice;
                        }
                    } catch (Exception e) {
                        salir = false;
                        e.printStackTrace();
                    }
                }
            } else {
                // getSelectedItemId returns a negative id when nothing is selected, and that case
                // falls back to indiceActual.
                indice = lvLista.getSelectedItemId();
                if (indice < 0) {
                    indice = indiceActual;
                }
                if (increment) {
                    indice = indice + 1;
                    // Stepping past max wraps to the first row.
                    if (indice > max) {
                        indice = 0;
                    }
                } else {
                    indice = indice - 1;
                    // Stepping back from row 0 gives -1, which is held at 0, so Previous on the
                    // first row stays there in order mode.
                    if (indice < 0) {
                        indice = 0;
                    }

                }
                indiceActual = indice;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles between playing and paused. The row is saved first, so a restart reopens the same
     * song.
     */
    public void Play(View v) {

        try {

            if (textCancion.getText() != null) {

                SharedPreferences prefs = context.getSharedPreferences(
                        "MisPreferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Storing indice here is what onCreate reads back as the starting row.
                editor.putLong("indice", indice);
                editor.apply();

                if (mp != null) {
                    if (!mp.isPlaying()) {

                        // After a stop, the player has to be prepared again before start.
                        if (StopPressed) {
                            PreparaCancion(rutaCancion);
                            StopPressed = false;
                        }
                        mp.start();
                        btnPlay.setBackgroundResource(R.drawable.btn_pause);
                        // Restarts the 100 ms refresh chain for the timer and seek bar.
                        updateProgressBar();
                        UpdateNotification("Playing");
                    } else {
                        mp.pause();
                        btnPlay.setBackgroundResource(R.drawable.btn_play);
                        // Pausing changes the icon and notifies the service, but leaves the
                        // refresh chain running.
                        UpdateNotification("Paused");
                    }
                } else {
                    PreparaCancion(rutaCancion);
                    mp.start();
                    btnPlay.setBackgroundResource(R.drawable.btn_play);
                    updateProgressBar();
                    UpdateNotification("Playing");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void Stop(View v) {
        try {
            if (mp != null) {
                // stop puts the player into its stopped state. The next Play prepares rutaCancion
                // again because of StopPressed.
                mp.stop();
                btnPlay.setBackgroundResource(R.drawable.btn_play);
                StopPressed = true;
                UpdateNotification("Stopped");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses when the player is running; otherwise it starts playback only while PrimeraVez is
     * false.
     */
    public void Pause(View v) {
        try {
            if (mp != null && mp.isPlaying()) {
                mp.pause();
            } else if(!PrimeraVez){
                mp.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * requestCode is not checked, so any result from Explorer is handled the same way. A cancel
     * shows a toast and changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int returnCode,
                                    Intent intento) {
        try {
            super.onActivityResult(requestCode, returnCode, intento);
            if (returnCode == RESULT_CANCELED) {
                String mensaje = context.getResources().getString(R.string.no_archivos);
                Toast.makeText(this,mensaje,Toast.LENGTH_SHORT).show();
            } else {
                if (intento.getExtras().getString("SETTINGS") == null) {
                    String resul = intento.getExtras().getString("RESULTADO");
                    // The rows come from listaRepro as it stands when the result arrives; this
                    // method does not load them. Playback resets to row 0, whose song is prepared
                    // but not started.
                    if (resul.contains("LISTA")) {
                        if (listaRepro != null && listaRepro.size() > 0) {
                            indiceActual = indice = 0;
                            lvLista.setAdapter(null);

                            lvLista.setAdapter(new CustomArrayAdapterLista(
                                    this, listaRepro));
                            lvLista.setAlpha(0.8f);
                            mAdapter = (CustomArrayAdapterLista) lvLista.getAdapter();
                            Row elemento = (Row) lvLista
                                    .getItemAtPosition((int) indice);
                            textCancion.setText(String.valueOf(indice + 1) + ". "+ AudioUtil.GetTitle(elemento.getRuta()));
                            rutaCancion = elemento.getRuta();
                            PreparaCancion(rutaCancion);
                            lvLista.setFastScrollEnabled(true);
                            lvLista.setFastScrollAlwaysVisible(false);
                            sArray = listaRepro.toArray();

                            contextualUndoAdapter = new ContextualUndoAdapter(
                                    mAdapter, R.layout.undo_row,
                                    R.id.undo_row_undobutton, new MyDeleteItemCallback());
                            contextualUndoAdapter.setAbsListView(lvLista);
                            lvLista.setAdapter(contextualUndoAdapter);
                            // A newly shown list gets a fresh set of listeners, built before they
                            // are attached.
                            CreaListeners();
                            AsignaListeners();
                            registerForContextMenu(lvLista);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu positions 2 and 3 are enabled only while the playlist has rows. A failure returns
     * false, which keeps the menu from showing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            if (listaRepro != null && listaRepro.size() > 0) {
                menu.getItem(2).setEnabled(true);
                menu.getItem(3).setEnabled(true);

            } else {
                menu.getItem(2).setEnabled(false);
                menu.getItem(3).setEnabled(false);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.new_playlist:
            /* Show New list name dialog builder */
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // The name field is filled with today's date in day-month-year form followed by
                // ".playlist".
                final AlertDialog alertDialog = alert.create();
                String lista = context.getResources().getString(R.string.playlist);
                alertDialog.setTitle(lista);
                String nombreP = context.getResources().getString(R.string.introduce_new_pl);
                alertDialog.setMessage(nombreP);
                final EditText input = new EditText(this);
                DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());
                Date date = new Date();
                String datestring=dateFormat.format(date);
                input.setText(datestring + ".playlist");
                alertDialog.setView(input);
                // This stores the prefilled text while the dialog opens. The accept button reads
                // the field again to pick up the user's edits.
                NuevaListaName = input.getText().toString();

                alertDialog.setButton( AlertDialog.BUTTON_NEGATIVE, "No",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Refusing clears the selection mode and the pending name, so nothing is
                        // created.
                        Explorer.modoSeleccion = "";
                        NuevaLista = false;
                        NuevaListaName = "";
                    }
                });

                String aceptar = context.getResources().getString(R.string.aceptar);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting starts an empty list and opens Explorer in "LISTA" mode.
                        // nombreLista is set right after the launch, and before onActivityResult
                        // runs, because startActivityForResult returns at once.
                        listaRepro = new ArrayList<Row>();

                        NuevaLista = true;
                        NuevaListaName = input.getText().toString();
                        Explorer.modoSeleccion = "LISTA";
                        rellenaCancion(null);
                        nombreLista = NuevaListaName;
                    }
                });

                alertDialog.show();

                break;

            case R.id.open_playlist:
            /* Show file list with playlist */
                File directorio = getFilesDir();
                File[] ListaArchivos;
                ListaArchivos = directorio.listFiles();
                String[] names = new String[ListaArchivos.length];
                int nameIndex = 0;
                for (File file : ListaArchivos) {
                    names[nameIndex] = file.getName();
                    nameIndex++;
                }
                AlertDialog.Builder alertD = new AlertDialog.Builder(this);
                String mensaje = context.getResources().getString(R.string.select_playlist);
                alertD.setTitle(mensaje);
                final ListView lv = new ListView(MainActivity.this);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, names);
                lv.setAdapter(adapter);
                alertD.setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int item) {
                                // The dialog and lv share one adapter, so the clicked index maps
                                // to the same name in names.
                                String Filename = (String) lv
                                        .getItemAtPosition(item);
                                // The chosen file becomes both the working list name and the
                                // fallback name. The rows are loaded before the adapters are
                                // rebuilt.
                                listaRepro = PlayList.CargaListaReproduccion(
                                        Filename, getApplicationContext());
                                nombreLista = NuevaListaName = Filename;
                                try {
                                    lvLista.setAdapter(new CustomArrayAdapterLista(
                                            MainActivity.this, listaRepro));
                                    lvLista.setAlpha(0.8f);
                                    sArray = listaRepro.toArray();
                                    mAdapter = (CustomArrayAdapterLista) lvLista
                                            .getAdapter();

                                    contextualUndoAdapter = new ContextualUndoAdapter(
                                            mAdapter, R.layout.undo_row,
                                            R.id.undo_row_undobutton, new MyDeleteItemCallback());
                                    contextualUndoAdapter
                                            .setAbsListView(lvLista);
                                    lvLista.setAdapter(contextualUndoAdapter);
                                    CreaListeners();
                                    AsignaListeners();
                                    registerForContextMenu(lvLista);

                                } catch (Exception e) {
                                    // If rebuilding the list fails, the exception message is shown
                                    // in a dialog instead of being ignored.
                                    AlertDialog.Builder alerta = new AlertDialog.Builder(
                                            MainActivity.this);
                                    alerta.setTitle("Error");
                                    TextView txtError = new TextView(MainActivity.this);
                                    txtError.setText(e.getMessage());
                                    alerta.setView(txtError);
                                    alerta.show();
                                }
                            }
                        });
                alertD.show();
                break;

            case R.id.add_file:
                // Adding a file or folder needs an open, non-empty playlist. Otherwise a toast
                // tells the user there is no list.
                if (listaRepro != null && listaRepro.size() > 0) {
                    Explorer.modoSeleccion = "ARCHIVO";
                    rellenaCancion(lvLista);
                } else {
                    String mensaje2 = getApplicationContext().getResources().getString(R.string.no_list);
                    Toast.makeText(context,mensaje2,Toast.LENGTH_LONG).show();

                }
                break;

            case R.id.add_folder:
                if (listaRepro != null && listaRepro.size() > 0) {
                    Explorer.modoSeleccion = "LISTA";
                    rellenaCancion(lvLista);
                } else {
                    String mensaje2 = getApplicationContext().getResources().getString(R.string.no_list);
                    Toast.makeText(context,mensaje2,Toast.LENGTH_LONG).show();

                }
                break;

            case R.id.exit:
                salir();
                break;
        }

        // Every item, handled or not, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A pending run is cleared first, so every call leaves a single chain of updates.
     */
    public void updateProgressBar() {

        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // When the drag ends, the bar position is turned into milliseconds, the player seeks
        // there, and the refresh chain starts again.
        try {
            if (mp != null) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                int totalDuration = mp.getDuration();
                int currentPosition = progressToTimer(seekBar.getProgress(),
                        totalDuration);

                // forward or backward to certain seconds
                mp.seekTo(currentPosition);

                // update timer progress again
                updateProgressBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress is applied only when the drag ends, so changes during the drag are not handled
     * here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The parameter hides the field but is the same player. The song advances only while the
        // playlist has rows.
        if (listaRepro != null && listaRepro.size() > 0) {
            NextSong(lvLista);
        }
    }

    /**
     * Works in whole seconds. For example, progress 25 with 200500 ms becomes 200 s, then 50 s,
     * then 50000 ms. The leftover 500 ms is dropped before scaling.
     */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * reset, setDataSource and prepare follow the state order MediaPlayer requires. prepare blocks
     * the calling thread until the file is ready. The listed exceptions are printed, not rethrown,
     * which leaves the player unprepared.
     */
    private void PreparaCancion(String cancion) {
        try {
            mp.reset();
            mp.setDataSource(cancion);
            mp.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void UpdateNotification(String title) {
        try {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    this);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(textCancion.getText());

            if (title == "Playing")
                mBuilder.setSmallIcon(R.drawable.audio_play);
            else if (title == "Paused")
                mBuilder.setSmallIcon(R.drawable.audio_pause);
            else if (title == "Stopped")
                mBuilder.setSmallIcon(R.drawable.audio_stop);

            // The service receives the status title as its intent action. For example, Stop sends
            // the action "Stopped".
            intentService.setAction(title);
            startService(intentService);

        } catch (Exception ex) {
        }
    }

    /**
     * Any failure, including text that is not a String when cast, returns an empty string.
     */
    static public String GetTextCancion() {
        String texto = "";
        try {
            texto = (String) textCancion.getText();
        } catch (Exception e) {
            e.printStackTrace();
            texto = "";
        }
        return texto;
    }

    /**
     * Saves random mode, row and list name, then saves the rows themselves. It stops the service,
     * turns the widgets off and finishes, and onDestroy then releases the player.
     */
    public void salir() {
        SharedPreferences prefs = context.getSharedPreferences(
                "MisPreferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("random", modoRandom);
        editor.putLong("indice", indice);
        editor.putString("lista", nombreLista);
        editor.apply();
        PlayList.SalvaListaReproduccion(listaRepro, nombreLista,
                context);
        stopService(intentService);
        intentMain.setAction("");
		WidgetProvider.Off(context);
        finish();
    }

    /**
     * Carries out the deletion once the undo row lets a swiped row go. Afterwards the list is
     * saved, reloaded and rebuilt, and a fresh callback wraps the new adapter.
     */
    private class MyDeleteItemCallback implements
            ContextualUndoAdapter.DeleteItemCallback {
        @Override
        public void deleteItem(int position) {
            try {
                Row fila = (Row) lvLista.getItemAtPosition(position);
                // The row's index in the inner adapter is what listaRepro and indice use.
                pos = mAdapter.getPosition(fila);
                if (mp.isPlaying() && indice == pos) {
                    // Deleting the row that is playing presses Stop first.
                    btnStop.performClick();
                }
                listaRepro.remove(pos);
                // A row above the playing one moves the playing row up by one.
                if (pos < indice) {
                    // For example, deleting row 2 while row 5 plays makes indice 4, and
                    // indiceActual follows it.
                    indiceActual = --indice;
                }
                PlayList.SalvaListaReproduccion(listaRepro, nombreLista, context);
                listaRepro = PlayList.CargaListaReproduccion(nombreLista, context);
                lvLista.setAdapter(new CustomArrayAdapterLista(context,listaRepro));
                mAdapter = (CustomArrayAdapterLista) lvLista.getAdapter();
                contextualUndoAdapter = new ContextualUndoAdapter(mAdapter,
                        R.layout.undo_row, R.id.undo_row_undobutton, new MyDeleteItemCallback());
                contextualUndoAdapter.setAbsListView(lvLista);
                lvLista.setAdapter(contextualUndoAdapter);
                registerForContextMenu(lvLista);
                String deleted = context.getResources().getString(R.string.deleted);
                // The toast shows the removed row's name followed by the translated word for
                // deleted.
                Toast.makeText(context,fila.getNombre() + deleted, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only creates a new player. The click handler that calls this prepares the song right after.
     */
    public static void IniciaMp() {
        try {
            mp = new MediaPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
