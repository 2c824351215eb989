/*
 * Holds the values read from one pictogram XML: the display text, two voice strings and a color.
 * All are plain strings, and the setters do no checks.
 */
package es.pelvefen.gti.PictoDroidMed;

public class DatosPictos {
	
	private String texto;
	private String voz;
	private String voz2;
	private String color;
	
	public String getTexto(){
		return texto;
	}
	
	public void setTexto(String valor){
		texto=valor;
	}
	
	public String getVoz(){
		return voz;
	}
	
	public void setVoz(String valor){
		voz=valor;
	}
	
	public String getVoz2(){
		return voz2;
	}
	
	public void setVoz2(String valor){
		voz2=valor;
	}
	
	public String getColor(){
		return color;
	}
	
	public void setColor(String valor){
		color=valor;
	}

}
