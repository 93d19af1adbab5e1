/*
 * Holds one song entry: file name, path, size and duration as text, a position and a checked flag.
 * The constructor gives every text field a non-null value ("", "", "0" and "0:00") and position 1.
 * Rows built by PlayList set only the position, path and name, so they keep size "0" and duration
 * "0:00".
 */
package com.privedor.simplemp3;

public class Row
{
	private boolean checked;
	
	private String nombre_archivo;
	private String ruta_archivo;
	private String tamanho;
	private String duracion;
	private int indice;
	
	public Row()
	{
		this.setNombre("");
		this.setRuta("");
		this.setTamanho("0");
		this.setDuracion("0:00");
		this.setIndice(1);
	}

	public int getIndice() {
		return indice;
	}

	public void setIndice(int indice) {
		this.indice = indice;
	}

	public String getDuracion() {
		return duracion;
	}

	public void setDuracion(String duracion) {
		this.duracion = duracion;
	}

	public String getTamanho() {
		return tamanho;
	}

	public void setTamanho(String tamanho) {
		this.tamanho = tamanho;
	}

	public String getNombre() {
		return nombre_archivo;
	}

	public void setNombre(String nombre) {
		this.nombre_archivo = nombre;
	}

	public String getRuta() {
		return ruta_archivo;
	}

	public void setRuta(String ruta) {
		this.ruta_archivo = ruta;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
