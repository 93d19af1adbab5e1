package com.privedor.simplemp3;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The storage roots Explorer offers: the primary external storage first, then every existing
 * folder named in SECONDARY_STORAGE (':'-separated), each once.
 */
public class StorageDir
{
	public static String[] getStorageDirectories()
	{
		Set<String> rutas = new LinkedHashSet<String>();
		rutas.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		String secundarias = System.getenv("SECONDARY_STORAGE");
		if (secundarias != null)
		{
			for (String ruta : secundarias.split(":"))
			{
				if (new File(ruta).isDirectory())
				{
					rutas.add(ruta);
				}
			}
		}
		return rutas.toArray(new String[rutas.size()]);
	}
}
