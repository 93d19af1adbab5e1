package com.privedor.simplemp3;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privedor.simplemp3_1.R;

import java.io.File;
import java.util.List;

/**
 * Explorer's rows: the name, then the duration of a file or the size of a folder. Checked rows
 * are shown in another colour. The selection members come from CustomArrayAdapterLista.
 */
public class CustomArrayAdapter extends CustomArrayAdapterLista
{
	public CustomArrayAdapter(Context context, List<Row> objects)
	{
		super(context, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.explorer_row, parent, false);
		}

		Row row = getItem(position);
		((TextView) convertView.findViewById(R.id.textViewNombre)).setText(row.getNombre());
		((TextView) convertView.findViewById(R.id.textViewDetalle))
				.setText(new File(row.getRuta()).isFile() ? row.getDuracion() : row.getTamanho());

		if (isPositionChecked(position))
		{
			convertView.setBackgroundResource(R.color.Blue);
		}
		else
		{
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}
}
