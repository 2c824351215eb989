package es.pelvefen.gti.PictoDroidMed;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads one picto xml with a new HandlerDatosPictos. parseDatosPicto returns null when the file
 * is missing or cannot be parsed, which the callers read as "no xml" or "malformed".
 */
public class ParserDatosPictos {

	private String rutaXml;

	public ParserDatosPictos(String rutaXml){
		this.rutaXml=rutaXml;
	}

	public DatosPictos parseDatosPicto(){
		try {
			// HandlerDatosPictos compares localName, which only a namespace-aware parser fills.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			HandlerDatosPictos handler = new HandlerDatosPictos();
			factory.newSAXParser().parse(new File(rutaXml), handler);
			return handler.getDatosPicto();
		} catch (Exception e) {
			return null;
		}
	}

}
