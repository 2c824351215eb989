/*
 * Carries everything recorded about one pictogram: the picto value; the text, two voice strings
 * and color; the folder and XML file name; and a boolean xmlMalFormado. All of them are plain
 * getters and setters with no validation. Unset fields keep Java's defaults, null for the strings
 * and false for the flag.
 */
package es.pelvefen.gti.PictoDroidMed;

public class InformacionPictos {
	
	private String picto;
	private String texto;
	private String voz;
	private String voz2;
	private String color;
	private String carpeta;
	private String nombreXml;
	private boolean xmlMalFormado;
	
	public String getPicto(){
		return picto;
	}
	
	public void setPicto(String valor){
		picto=valor;
	}
	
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
	
	public String getCarpeta(){
		return carpeta;
	}
	
	public void setCarpeta(String valor){
		carpeta=valor;
	}
	
	public String getNombreXml(){
		return nombreXml;
	}
	
	public void setNombreXml(String valor){
		nombreXml=valor;
	}
	
	public boolean getXmlMalFormado(){
		return xmlMalFormado;
	}
	
	public void setXmlMalFormado(boolean valor){
		xmlMalFormado=valor;
	}

}
