/*
 * Reads audio metadata with the platform MediaMetadataRetriever and turns millisecond values into
 * text for display. GetDuration and GetTitle each open a retriever on a path, read one or two keys
 * and release it. GetDuration passes the raw milliseconds through FormatDuration, and GetTitle
 * falls back to GetFileName when no title is stored. Each of the three catches any exception and
 * returns a fixed default instead of throwing.
 */
package com.privedor.simplemp3;

import android.media.MediaMetadataRetriever;

import java.util.Locale;

public class AudioUtil {
	
	public static String GetDuration(String archivo)
	{
		String duration = "0:00"; 
		long dur = 0L;
		try 
    	{
			// Only names ending in mp3 or m4a are read. Any other file, or a duration that cannot
			// be read or parsed, gives "0:00" rather than the two-digit-minute form that
			// FormatDuration produces.
			if (archivo.toLowerCase(Locale.getDefault()).endsWith("mp3") || archivo.toLowerCase(Locale.getDefault()).endsWith("m4a"))
			{
				MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
				metaRetriever.setDataSource(archivo);
				duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				metaRetriever.release();
				dur = Long.parseLong(duration);
				duration = FormatDuration(dur);
			}
			else
			{
				duration = "0:00";
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			duration = "0:00";
		}
			
		return duration;
	}

	public static String GetTitle(String archivo)
	{
		String title = ""; 
		try 
    	{					
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			metaRetriever.setDataSource(archivo);
			String album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String titulo = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			metaRetriever.release();
			// A missing album becomes empty, so the title then starts with a space, e.g. " Song".
			if (album == null || album == "")
				album = "";
			if (titulo == null || titulo.isEmpty())
				titulo = GetFileName(archivo);
			title = album + " " + titulo;
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
			
		return title;
	}
	
	private static String GetFileName(String archivo)
	{
		try 
    	{
		    // Takes the text between the last slash and the last dot, e.g.
		    // "/sdcard/Music/song.mp3" gives "song". With no dot, or with a dot only before the
		    // last slash as in "/a.b/c", substring throws and the whole path is returned.
		    int dot = archivo.lastIndexOf('.');
		    int sep = archivo.lastIndexOf('/');
		    return archivo.substring(sep + 1, dot);
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return archivo;
	}
	
	/**
	 * Minutes and seconds, each padded to two digits, e.g. 65000 ms gives "01:05" and 12 minutes
	 * "12:00". GetDuration formats with it too.
	 */
	public static String FormatDuration(long dur)
	{	
		String duration = "";
		String seconds = String.valueOf((dur % 60000) / 1000);
		// Minutes are not wrapped into hours, e.g. 3900000 ms gives "65:00".
		String minutes = String.valueOf(dur / 60000);
		
		if (minutes.length() == 1)
		{
			minutes = "0" + minutes;
		}
		if (seconds.length() == 1)
		{
			duration = minutes + ":" + "0" + seconds;
		}
		else
		{
			duration = minutes + ":" + seconds;	
		}
		
		return duration;	
	}
	
	public static int getProgressPercentage(long currentDuration, long totalDuration){
	    Double percentage = 0.0;
	 
	    // Both values are truncated to whole seconds first, e.g. 90500 of 181000 ms gives
	    // 90/181*100 = 49.7, returned as 49. A total under one second divides by zero as doubles,
	    // giving NaN (returned as 0) or Infinity (returned as Integer.MAX_VALUE).
	    long currentSeconds = currentDuration / 1000;
	    long totalSeconds = totalDuration / 1000;
	 
	    // calculating percentage
	    percentage =(((double)currentSeconds)/totalSeconds)*100;
	 
	    // return percentage
	    return percentage.intValue();
	}
}
