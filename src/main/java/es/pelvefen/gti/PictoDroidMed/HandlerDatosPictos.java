/*
 * A SAX handler that builds one DatosPictos from a pictogram XML file. startDocument creates the
 * text buffer. startElement clears it and starts a new record at datosPicto. characters collects
 * the text, and endElement stores it in the field named by the element. An element with attributes
 * switches the handler to a language-tagged format, where only values whose lang matches the
 * interface or synthesizer language are kept. endDocument drops the record unless the text, both
 * voices and the color were all set.
 */
package es.pelvefen.gti.PictoDroidMed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerDatosPictos extends DefaultHandler{
	
	private DatosPictos datosPictoActual;
	private StringBuilder sbTexto;
	String idioma="Español";
	String idioma_sint="es";
	String idioma_xml="es";
	int version=1;
	boolean texto=false;
	boolean color=false;
	boolean voz=false;
	boolean voz2=false;
	
	/**
	 * Reads the current interface and synthesizer languages from PantallaPrincipal and maps the
	 * interface language name to a two-letter code. A name not in this list is kept unchanged.
	 */
	HandlerDatosPictos(){
		super();
		idioma=PantallaPrincipal.idioma;
		idioma_sint=PantallaPrincipal.idiomaSintetizador;
		
		if (idioma.equalsIgnoreCase("Español"))
			idioma="es";
		else if (idioma.equalsIgnoreCase("English"))
			idioma="en";
		else if (idioma.equalsIgnoreCase("Deutsch"))
			idioma="de";
		else if (idioma.equalsIgnoreCase("Italiano"))
			idioma="it";
		else if (idioma.equalsIgnoreCase("Français"))
			idioma="fr";
		else if (idioma.equalsIgnoreCase("Român"))
			idioma="ro";
	}
	
	public DatosPictos getDatosPicto(){
		return datosPictoActual;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// Appends rather than assigns, because a parser may deliver one element's text across
		// several calls.
		sbTexto.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		// Untagged format: a single voz fills both voices.
		if (version==1){
			if (datosPictoActual != null){
				if (localName.equals("texto")){
					datosPictoActual.setTexto(sbTexto.toString());
					texto=true;
				}
				else if (localName.equals("voz")){
					datosPictoActual.setVoz(sbTexto.toString());
					datosPictoActual.setVoz2(sbTexto.toString());
					voz=true;
					voz2=true;
				}
				else if (localName.equals("color")){
					datosPictoActual.setColor(sbTexto.toString());
					color=true;
				}
			sbTexto.setLength(0);	
			}
					
		}
		else{
			if (datosPictoActual != null){
				if (localName.equals("texto")){
					if (idioma_xml.equals(idioma)){
						datosPictoActual.setTexto(sbTexto.toString());
						texto=true;
					}
				}
				else if (localName.equals("voz")){
					// For example, with interface "es" and synthesizer "en", a voz with lang="en"
					// sets only voz, and one with lang="es" sets voz2. When both languages are
					// "es", a single lang="es" voz fills both.
					if (idioma_xml.equals(idioma_sint)){
						datosPictoActual.setVoz(sbTexto.toString());
						voz=true;
						if (idioma.equals(idioma_sint)){
							datosPictoActual.setVoz2(sbTexto.toString());
							voz2=true;
						}
					}
					else if (idioma_xml.equals(idioma)){
						datosPictoActual.setVoz2(sbTexto.toString());
						voz2=true;
					}
				}
				else if (localName.equals("color")){
					if (idioma_xml.equals(idioma)){
						datosPictoActual.setColor(sbTexto.toString());
						color=true;
					}	
				}
			sbTexto.setLength(0);
			}
		}	
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		sbTexto = new StringBuilder();
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		sbTexto.setLength(0);

		if (localName.equals("datosPicto"))
			datosPictoActual = new DatosPictos();
		else if(localName.equals("texto")){
			// Any attribute switches to format 2 for the rest of the document. lang is read from
			// the element just opened.
			if (attributes.getLength()!=0){
				version=2;
				idioma_xml=attributes.getValue("lang");
			}
		}
		else if(localName.equals("voz")){
			if (attributes.getLength()!=0){
				version=2;
				idioma_xml=attributes.getValue("lang");
			}
		}
		else if(localName.equals("color")){
			if (attributes.getLength()!=0){
				version=2;
				idioma_xml=attributes.getValue("lang");
			}
		}		
	}

	@Override
	public void endDocument() throws SAXException {
		// If any of the four flags is missing, the record is cleared and getDatosPicto returns
		// null.
		if (!(texto&voz&color&voz2))
			datosPictoActual=null;
	}	

}
