/*
 * Adapter that shows playlist rows with the lv_row_inicio layout and reuses recycled row views
 * through a HolderLista stored as their tag. getView numbers each row from its stored index and
 * highlights the row whose position equals MainActivity.indice. A separate map from position to
 * flag records checked rows. Each change to that map calls notifyDataSetChanged, so the list
 * redraws.
 */
package com.privedor.simplemp3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privedor.simplemp3_1.R;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class CustomArrayAdapterLista extends ArrayAdapter<Row> 
{
    private LayoutInflater layoutInflater;
    private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

    public CustomArrayAdapterLista(Context context, List<Row> objects) 
    {
        super(context, 0, objects);
        layoutInflater = LayoutInflater.from(context);        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	HolderLista holder;

        if(convertView == null) 
        {               
            holder = new HolderLista();
            convertView = layoutInflater.inflate(R.layout.lv_row_inicio, null);

            holder.setTextViewIndice((TextView) convertView.findViewById(R.id.textViewIndice));
            holder.setTextViewTitle((TextView) convertView.findViewById(R.id.textViewTitle));
            holder.setImageViewOrden((ImageView) convertView.findViewById(R.id.ivOrden));
            
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (HolderLista) convertView.getTag();
        }

        Row row = getItem(position);
        // Shows the row's stored index plus one, e.g. index 0 is displayed as "1". The number
        // comes from the Row, not from the list position.
        int indice = (row.getIndice()+1);
        holder.getTextViewIndice().setText(String.valueOf(indice));
        holder.getTextViewTitle().setText(row.getNombre());
        
        // Both branches set the background and the alpha, so a recycled view never carries a
        // highlight over to another row.
        if (position == MainActivity.indice)
        {
        	convertView.setBackgroundResource(R.color.orange);
        	convertView.setAlpha(.80f);
        }
        else
        {
        	// 0x00FF00 has an alpha byte of zero, so the background is fully transparent.
        	convertView.setBackgroundColor(0x00FF00);
        	convertView.setAlpha(1f);
        }

        return convertView;
    }
    
    /**
     * Clears only the checked mark for this position; the row itself stays in the adapter.
     */
    public void remove(int position){
        removeSelection(position);
    }
    
    public CustomArrayAdapterLista(Context context, int resource, int textViewResourceId, Row[] objects) {
        super(context, resource, textViewResourceId, objects);

    }

    public void setNewSelection(int position, boolean value) {
            mSelection.put(position, value);
            notifyDataSetChanged();
        }

    /**
     * A position that was never set, or that has been removed, reads as false.
     */
    public boolean isPositionChecked(int position) {
         Boolean result = mSelection.get(position);
         return result == null ? false : result;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // The key set is a live view of the current map and also holds positions stored with
        // false. clearSelection replaces the map, after which a set taken earlier no longer
        // changes.
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        mSelection = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }
}
