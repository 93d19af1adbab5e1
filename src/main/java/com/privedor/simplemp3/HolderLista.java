/*
 * Holds the views of one playlist row, so CustomArrayAdapterLista can keep it as a recycled view's
 * tag and refill the row without looking its views up again.
 */
package com.privedor.simplemp3;

import android.widget.ImageView;
import android.widget.TextView;

class HolderLista {
	TextView textViewIndice;
	TextView textViewTitle;
	ImageView ImageViewOrden;
	/**
	 * Carries one object through setTag and getTag, separate from the View tag in which the
	 * adapter stores the holder.
	 */
	Object tag;
	
	public TextView getTextViewIndice() {
	    return textViewIndice;
	}
	
	public TextView getTextViewTitle() {
	    return textViewTitle;
	}
	
	public void setTextViewIndice(TextView textViewIndice) {
	    this.textViewIndice = textViewIndice;
	}
	
	public void setTextViewTitle(TextView textViewTitle) {
	    this.textViewTitle = textViewTitle;
	}
	
	public void setImageViewOrden(ImageView ImageViewOrden) {
	    this.ImageViewOrden = ImageViewOrden;
	}
	
	public ImageView getImageViewOrden() {
	    return ImageViewOrden;
	}
	
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	
	public Object getTag()
	{
		return tag;
	}	    
}
