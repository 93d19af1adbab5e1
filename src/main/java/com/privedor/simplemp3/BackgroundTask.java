/*
 * Collects every audio file under a folder into the shared playlist on a background thread, while
 * a progress dialog shows how many have been found. The constructor builds the dialog on the
 * Explorer activity, onPreExecute shows it and doInBackground scans. onProgressUpdate rewrites the
 * dialog's message with the running count, and onPostExecute dismisses it. Each match becomes a
 * Row numbered from the static Explorer.indice, which is advanced per file, and is appended to
 * MainActivity.listaRepro. Any exception during the scan is printed, and the rows added before it
 * stay in the playlist.
 */
package com.privedor.simplemp3;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.privedor.simplemp3_1.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class BackgroundTask extends AsyncTask<Void, Integer, Void>
{	
    /**
     * Created in the constructor and used from onPreExecute, onProgressUpdate and onPostExecute,
     * which AsyncTask runs on the UI thread.
     */
    private ProgressDialog dialog;
    private File m_archivo;
    
    public BackgroundTask(Explorer activity, File archivo) 
    {
        m_archivo = archivo;
        dialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() 
    {
        String buscar = MainActivity.context.getResources().getString(R.string.buscar_espere);
        dialog.setMessage(buscar);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Void result) 
    {
        if (dialog.isShowing()) 
        {
            dialog.dismiss();
        }
    }
    
    @Override
    protected void onProgressUpdate(Integer... valores) {
        super.onProgressUpdate(valores);
        String buscaCarpeta = MainActivity.context.getResources().getString(R.string.buscar_carpeta);
        dialog.setMessage(buscaCarpeta + valores[0]);
    }
    
    @Override
    protected Void doInBackground(Void... params) 
    { 	    		
    	try 
    	{   		
    		List<File> dirProcesar = new ArrayList<File>();
    		File[] listaArchivos = m_archivo.listFiles();
    		// Running count of files added across the top folder and all subfolders; this is the
    		// number the dialog shows.
    		Integer cont = 0;
    		int total = listaArchivos.length;
    		int divisor = 0;
    		
    		// Progress is published only on every divisor-th match, so the dialog is not updated
    		// per file. The step grows with the folder's entry count, e.g. 120 entries gives 50,
    		// so updates come at 50 and 100 matches. An empty listing keeps 0, but then the loop
    		// body never runs.
    		if (total >= 1 && total <= 50)
    		{
    			divisor = 5;
    		}
    		else if (total > 50 && total <= 100)
    		{
    			divisor = 10;
    		}
    		else if (total > 100 && total <= 500)
    		{
    			divisor = 50;
    		}
    		else if (total > 500)
    		{
    			divisor = 100;
    		}
    		
    		// Files in the top folder are added in listing order, and every non-file entry is
    		// queued for the second pass.
    		for (File archivo : listaArchivos) 
    		{
    			if (archivo.isFile())
    			{   	
    				// Lowercased with English rules, so the suffix test does not depend on the
    				// device locale.
    				String nombreArchivo = archivo.getName().toLowerCase(Locale.ENGLISH);
    				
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
    					cont++;
    					Row FileRow = new Row();
    					FileRow.setIndice(Explorer.indice);
    					FileRow.setNombre(archivo.getName());
    					FileRow.setRuta(archivo.getAbsolutePath());
    					MainActivity.listaRepro.add(FileRow);
    					Explorer.indice++;
    					if ((cont % divisor) == 0)
    					{
    						publishProgress(cont);
    					}
    				}
    			}
    			else
    			{
    				dirProcesar.add(archivo);
    			}
    		}
    			
    		if (dirProcesar.size() > 0)
    		{
    			// Subfolders are scanned breadth-first. Nested folders found here are appended to
    			// dirProcesar while it is being walked, and the loop reads its size on each pass,
    			// so folders at any depth are reached.
    			for (int i = 0; i < dirProcesar.size(); i++)
    			{
    				File archivo = dirProcesar.get(i);
    				// listFiles() returns null for an unreadable folder, which is skipped.
    				File[] listaArchivos2 = archivo.listFiles();
    				if (listaArchivos2 == null)
    					continue;
    				int total2 = listaArchivos2.length;
    				// The step is recomputed for each subfolder from its own entry count, but cont
    				// keeps counting across folders. A publish therefore happens whenever a match
    				// brings the total onto a multiple of the current step. An empty subfolder
    				// keeps the previous step.
    				if (total2 >= 1 && total2 <= 50)
    	    		{
    	    			divisor = 5;
    	    		}
    	    		else if (total2 > 50 && total2 <= 100)
    	    		{
    	    			divisor = 10;
    	    		}
    	    		else if (total2 > 100 && total2 <= 500)
    	    		{
    	    			divisor = 50;
    	    		}
    	    		else if (total2 > 500)
    	    		{
    	    			divisor = 100;
    	    		}
    				for (File archivo2 : listaArchivos2) 
    				{
    					if (archivo2.isFile())
    					{
    						String nombreArchivo = archivo2.getName().toLowerCase(Locale.ENGLISH);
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
    							cont++;
    							Row FileRow = new Row();
    	    					FileRow.setIndice(Explorer.indice);
    	    					FileRow.setNombre(archivo2.getName());
    	    					FileRow.setRuta(archivo2.getAbsolutePath());
    	    					MainActivity.listaRepro.add(FileRow);
    	    					Explorer.indice++;
    	    					if ((cont % divisor) == 0)
    	    					{
    	    						publishProgress(cont);
    	    					}
    						}
    					}
    					else
    	    			{
    	    				dirProcesar.add(archivo2);
    	    			}
    				}
    			}
    				
    		}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
    }
    
}
