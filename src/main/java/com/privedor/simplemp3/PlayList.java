/*
 * Saves and loads a playlist as a private app file in which each line holds a position and a song
 * path joined by "@@". Every successful save or load also records the file name under the key
 * "lista" in the "MisPreferencias" preferences. Saving writes the paths of the given rows in list
 * order. Loading rebuilds rows from the lines and takes each display name from the last part of
 * the path. The check method reads the remembered name back and loads that file, so it finds a
 * playlist only after an earlier save or load reached its preference step.
 */
package com.privedor.simplemp3;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class PlayList {
	
	/**
	 * Returns false on any exception. The preference is written only after both streams are
	 * closed, so a failed save leaves the remembered playlist as it was.
	 */
	protected static boolean SalvaListaReproduccion(List<Row> DatosCancion,
			String FILENAME, Context ct) {
		try {
			FileOutputStream fos = ct.openFileOutput(FILENAME,
					Context.MODE_PRIVATE);
			OutputStreamWriter out = new OutputStreamWriter(fos);
			BufferedWriter bwriter = new BufferedWriter(out);
			String rutaCancion = "";

			for (int i = 0; i < DatosCancion.size(); i++) {
				rutaCancion = DatosCancion.get(i).getRuta();
				// The prefix is the list position, not the row's own index: rows with paths
				// "/a.mp3" and "/b.mp3" are written as "0@@/a.mp3" and "1@@/b.mp3".
				bwriter.write(i + "@@" + rutaCancion);
				bwriter.newLine();
			}

			// Closing the BufferedWriter flushes the buffered lines into the file before fos is
			// closed.
			bwriter.close();
			fos.close();
			SharedPreferences pref = ct.getSharedPreferences("MisPreferencias",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("lista", FILENAME);
			editor.apply();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null when the file cannot be opened. If a line fails to parse, the rows read before
	 * it are returned and the preference is not updated.
	 */
	public static List<Row> CargaListaReproduccion(String FILENAME, Context ct) {
		BufferedReader reader = null;
		List<Row> Lista = new ArrayList<Row>();
		FileInputStream fis;

		try {
			fis = ct.openFileInput(FILENAME);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		try {
			reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

			String indice;
			String line, ruta = "";

			while ((line = reader.readLine()) != null) {
				// The line is split at the first "@@", so "0@@/a@b.mp3" gives "0" and "/a@b.mp3".
				// A line without "@@" throws, and so does an empty index in valueOf.
				String[] partes = line.split("@@", 2);
				indice = partes[0];
				ruta = partes[1];

				Row s = new Row();
				s.setIndice(Integer.valueOf(indice));
				s.setRuta(ruta);

				// Only the text after the last separator is kept, so "/music/a b.mp3" gives the
				// name "a b.mp3".
				File fl = new File(ruta);
				String nombreCancion = fl.getName();
				s.setNombre(nombreCancion);
				Lista.add(s);
			}

			reader.close();

			SharedPreferences pref = ct.getSharedPreferences("MisPreferencias",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("lista", FILENAME);
			editor.apply();
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs on every path after the file was opened, so the stream is closed even when
			// reading stops on an exception.
			try {
				fis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return Lista;
	}
	
	/**
	 * Returns an empty list when no name is stored, because the default is "". It can return null
	 * when a name is stored but that file is gone.
	 */
	protected static List<Row> CompruebaListaReproduccion(Context ctx){
		
		//Datos de ultima lista reproducion
		SharedPreferences pref = ctx.getSharedPreferences("MisPreferencias",Context.MODE_PRIVATE);
		String nombre_lista = pref.getString("lista", "");
		List<Row> listaTmp = new ArrayList<Row>();
		
		if (nombre_lista != null && !nombre_lista.equals("")) {
			// This is set before the load, so it keeps the stored name even if the load then
			// fails.
			MainActivity.NuevaListaName = nombre_lista;
			listaTmp = CargaListaReproduccion(nombre_lista, ctx);
		}
		
		return listaTmp;
	}
	
	

}
