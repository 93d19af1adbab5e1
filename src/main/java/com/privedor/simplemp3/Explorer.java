/*
 * File browser activity that lists folders and audio files below a root folder and lets the user
 * pick files or whole folders into the shared playlist MainActivity.listaRepro.
 * verArchivosDirectorio builds the sorted rows for one folder and installs a new adapter, so each
 * navigation replaces the list. In the multi-choice mode, checking a row adds it to the playlist
 * at once (a folder through BackgroundTask), and unchecking it removes it. The static
 * directorioRaiz, modoSeleccion and indice are shared with other screens and outlive each
 * instance.
 */
package com.privedor.simplemp3;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privedor.simplemp3_1.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Explorer extends ListActivity 
{
	private String Extension = "Default";
	private TextView carpetaActual;
	private List<Row> listaNombresArchivos;
	private List<Row> listaRutasArchivos;
	/**
	 * Static, so a root picked through CambiaDirectorio is kept for later openings of the
	 * explorer. onCreate falls back to external storage only while it is null.
	 */
	public static String directorioRaiz;
	public static String archivoSeleccionado;
	/**
	 * Read by onListItemClick: "LISTA" only checks a tapped file, and "ARCHIVO" adds it and
	 * closes. Any other value leaves a tapped file unchecked. kill_activity resets it to empty.
	 */
	public static String modoSeleccion = "";
	/**
	 * Static index counter shared with BackgroundTask, which numbers each file it adds from it and
	 * then advances it.
	 */
	static int indice = 0;
	private Adapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		carpetaActual = (TextView) findViewById(R.id.rutaActual);

		if (directorioRaiz == null)
		{
			directorioRaiz = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		verArchivosDirectorio(directorioRaiz);
		mAdapter = this.getListAdapter();
		
		this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		this.getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() 
		{
			// Number of rows checked in the current action mode, shown in its title;
			// onCreateActionMode resets it to 0.
			private int nr = 0;
			
	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
	        {
	        		
	            return false;
	        }
	
	        @Override
	        public void onDestroyActionMode(ActionMode mode) 
	        {
	        	// A non-empty playlist is saved under the current name, which a new playlist has
	        	// already taken, and the explorer then closes.
	        	if (MainActivity.listaRepro != null && MainActivity.listaRepro.size() > 0)
	        	{
	        		String nombre = "";
	        		if (MainActivity.nombreLista != null)
	        			nombre = MainActivity.nombreLista;
	        		else
	        			nombre = MainActivity.NuevaListaName;
	        		
		        	PlayList.SalvaListaReproduccion(MainActivity.listaRepro, nombre, getApplicationContext());
		        	
		        	kill_activity();
	        	} 
	        	else
	        	{
	        		((CustomArrayAdapter)mAdapter).clearSelection();
	        	}
	        }
	
	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) 
	        {
	            nr = 0;
	            getMenuInflater().inflate(R.menu.file_explorer_menu, menu);
	            return true;
	        }
	
	        @Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
	        {
	            switch (item.getItemId()) 
	            {
	                case R.id.clear_selection:
	                	nr = 0;
	                	// The checked rows leave the playlist again, so ending the mode saves none.
	                	for (int i = 0; i < getListView().getCount(); i++)
	                		if (getListView().isItemChecked(i))
	                			RemoveItemChecked(i);
	                	((CustomArrayAdapter)mAdapter).clearSelection();
	                    mode.finish();
	                    break;
	                default:
	                    break;
	            }
	            return false;
	        }
	
	        @Override
	        public void onItemCheckedStateChanged(ActionMode mode,int position, long id, boolean checked) 
	        {
	        	if (checked)
	        	{
	        		nr++;
	        		((CustomArrayAdapter)mAdapter).setNewSelection(position, checked);
	        		// The playlist already holds the choice before the mode ends, so
	        		// onDestroyActionMode only has to save it.
	        		AddItemChecked(position);
	        	}
	        	else
	        	{
	        		nr--;
	        		((CustomArrayAdapter)mAdapter).removeSelection(position);
	        		RemoveItemChecked(position);
	        	}
	        	
	            // Gives a title such as "3 selected", with the word taken from string resources.
	            mode.setTitle(nr + " " + MainActivity.context.getResources().getString(R.string.selected));
	        }
	    });
		
		this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
	    {
	        public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) 
	        {
	            // Toggles the row from the adapter's own record of checked positions. Returning
	            // false lets the list's own long-press handling go on.
	            getListView().setItemChecked(position, !((CustomArrayAdapter)mAdapter).isPositionChecked(position));
	            return false;
	        }
	    });
	}
	
	private void kill_activity()
	{
		// The starting intent is returned as the result with RESULTADO set to "LISTA".
		Intent i = getIntent();
		i.putExtra("RESULTADO", "LISTA");
	    this.setResult(RESULT_OK, i);
	    Explorer.modoSeleccion = "";
	    finish();
	}
	
	protected void AddItemChecked(int position)
	{
		try 
		{
			ListView lv = this.getListView();
			Row elemento = (Row) lv.getItemAtPosition(position);
			// The new entry is numbered by the playlist size, e.g. 3 entries gives 3, in
			// "LISTA" and "ARCHIVO" mode alike.
			indice = MainActivity.listaRepro.size();
			elemento.setIndice(indice);
			File archivo = new File(elemento.getRuta());
			
			// A file is added directly. A folder is scanned on a background task that appends
			// every audio file beneath it.
			if (!archivo.isDirectory())
			{
				MainActivity.listaRepro.add(elemento);
			}
			else
			{
				BackgroundTask task = new BackgroundTask(Explorer.this, archivo);
				task.execute();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	protected void RemoveItemChecked(int position)
	{
		try 
		{
			// Removes the first playlist entry equal to the Row at that position; nothing changes
			// if none matches.
			MainActivity.listaRepro.remove(getListView().getItemAtPosition(position));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void verArchivosDirectorio(String ruta) 
	{
		carpetaActual.setText("Estas en: " + ruta);
		listaNombresArchivos = new ArrayList<Row>();
		listaRutasArchivos = new ArrayList<Row>();
		File directorioActual = new File(ruta);
		File[] listaArchivos = directorioActual.listFiles();
		if (listaArchivos == null)
			listaArchivos = new File[0];
		int x = 0;

		// Below the root, a "../" row pointing at the parent folder is shown first, and x marks
		// where the real entries start.
		if (!ruta.equals(directorioRaiz)) 
		{
			Row rowFile = new Row();
			rowFile.setNombre("../");
			rowFile.setRuta(directorioActual.getParent());
			listaNombresArchivos.add(rowFile);
			listaRutasArchivos.add(rowFile);
			x = 1;
		}

		// listFiles() returns null for a path that is not a readable folder, which is listed as
		// empty.
		for (File directorio : listaArchivos) 
        {
			// All entries are first collected with only a name and a path, so they can be sorted
			// by name before the display rows are built.
			Row rowFile = new Row();
			rowFile.setNombre(directorio.getName());
			rowFile.setRuta(directorio.getPath());
			listaRutasArchivos.add(rowFile);
        }
		
		// The "../" row stays first, so only the entries after it are sorted.
		Collections.sort(listaRutasArchivos.subList(x, listaRutasArchivos.size()), new Comparator<Row>()
        {
			public int compare(Row o1,Row o2)
			{
				return o1.getNombre().compareToIgnoreCase(o2.getNombre());
			}
		});
		
		// Display rows are rebuilt from the sorted paths. Audio files keep their lowercased name
		// and a "0:00" duration, other files are left out, and folders get a leading "/", e.g.
		// "Music" shows as "/Music".
		for (int i = x; i < listaRutasArchivos.size(); i++) 
		{
			File archivo = new File(listaRutasArchivos.get(i).getRuta());
			Locale locale = Locale.getDefault();

			Row FileRow = new Row();
			FileRow.setRuta(archivo.getPath());
			
			if (archivo.isFile()) 
			{
				String nombreArchivo = archivo.getName().toLowerCase(locale);
				
				// With the default filter, files are kept by the same suffix list that
				// BackgroundTask uses. Any other Extension keeps names ending in it, with the size
				// in whole kilobytes, e.g. 2560 bytes gives "2".
				if (Extension == "Default")
				{

					if (nombreArchivo.endsWith("mp3") || 
    					nombreArchivo.endsWith("wav") || 
    					nombreArchivo.endsWith("m4a") ||
    					nombreArchivo.endsWith("wma") ||
    					nombreArchivo.endsWith("mp4") ||
    					nombreArchivo.endsWith("flac") ||
    					nombreArchivo.endsWith("mid") ||
    					nombreArchivo.endsWith("xmf") ||
    					nombreArchivo.endsWith("mxmf") ||
    					nombreArchivo.endsWith("rtx") ||
    					nombreArchivo.endsWith("rtttl") ||
    					nombreArchivo.endsWith("ota") ||
    					nombreArchivo.endsWith("imy") ||
    					nombreArchivo.endsWith("ogg")
    					) 
					{
						FileRow.setNombre(nombreArchivo);
						String duracion = "0:00";
						FileRow.setDuracion(duracion);
						listaNombresArchivos.add(FileRow);
					}
				}
				else
				{
					if (archivo.getName().endsWith(Extension)) 
					{
						FileRow.setTamanho(Long.toString(archivo.length()/1024));
						FileRow.setNombre(archivo.getName());
						listaNombresArchivos.add(FileRow);
					}
				}

			} else 
			{				
				FileRow.setTamanho("");
				FileRow.setNombre("/" + archivo.getName());
				listaNombresArchivos.add(FileRow);
			}
		}
		
		// An empty or unreadable folder gets one placeholder row whose path is the folder itself,
		// so tapping it lists the same folder again.
		if (listaArchivos.length < 1) 
		{
			Row row2 = new Row();
			row2.setNombre("No hay ningún archivo");
			row2.setRuta(ruta);
			listaNombresArchivos.add(row2);
			listaRutasArchivos.add(row2);
		}

		// Positions in this adapter match listaNombresArchivos, which onListItemClick indexes.
		setListAdapter(new CustomArrayAdapter(this, listaNombresArchivos));
	}


	/**
	 * Tapping a folder opens it. Tapping a file stores its path in archivoSeleccionado, then
	 * either checks it ("LISTA") or adds it to the playlist at once and returns ("ARCHIVO").
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The "../" row, folders and the placeholder are not files, so tapping them lists that
		// path.
		File archivo = new File(listaNombresArchivos.get(position).getRuta());
		if (archivo.isFile()) 
		{
			File archivoDef = new File(archivo.getParent() +"/"+ archivo.getName());
			archivoSeleccionado = archivoDef.getAbsolutePath();
			if (modoSeleccion == "LISTA")
			{
				Row row2 = (Row) l.getItemAtPosition(position);
				row2.setChecked(true);
				l.setItemChecked(position, true);
			}
			else if (modoSeleccion == "ARCHIVO")
			{
				Row row2 = (Row) l.getItemAtPosition(position);
				row2.setChecked(true);
				AddItemChecked(position);
				kill_activity();
			}
			
		} 
		else 
		{
			verArchivosDirectorio(listaNombresArchivos.get(position).getRuta());
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu_explorer) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_explorer_menu, menu_explorer);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if (id == R.id.cambiar_directorio)
		{
			try {
				CambiaDirectorio();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		else if (id == R.id.clear_selection)
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
            {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					ListView lv = getListView();
			        // On accept, copies the checked state of the first row to every other row,
			        // e.g. with row 0 checked, all rows become checked.
			        int size = lv.getAdapter().getCount();
			        boolean checked = lv.isItemChecked(0);
	
			        for(int i=1; i<size; i++) 
			        {
			            lv.setItemChecked(i, checked);
			        }
				}
            };
			new AlertDialog.Builder(this).setMessage(R.string.clear_selection_question)
					.setPositiveButton(R.string.aceptar, dialogClickListener).show();
		}

		return super.onOptionsItemSelected(item);
	}

	public void CambiaDirectorio() throws IOException 
	{
		// Each path that StorageDir reports becomes one choice. Picking one makes it the new root
		// and lists it.
		String[] listaDir = StorageDir.getStorageDirectories();
		List<String> listaFinal = new ArrayList<String>();
			
		for (int i = 0; i < listaDir.length; i++)
		{
			String ruta = listaDir[i];
			listaFinal.add(ruta);
		}
			
		final CharSequence[] items = listaFinal.toArray(new CharSequence[listaDir.length]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = MainActivity.context.getResources().getString(R.string.select_dir);
		builder.setTitle(title);

		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int item) 
			{
				directorioRaiz = listaFinal.get(item);
				verArchivosDirectorio(directorioRaiz);

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

}
