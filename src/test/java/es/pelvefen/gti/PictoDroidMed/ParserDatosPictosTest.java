/*
 * Tests the pictogram data parser against XML files written to a temporary folder. Each case
 * writes the XML with xml, then calls leer, which sets the static display and synthesizer
 * languages on PantallaPrincipal before parsing. Those fields are static, so every call must set
 * both, or a value left by an earlier case would leak in.
 */
package es.pelvefen.gti.PictoDroidMed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserDatosPictosTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * Language-tagged file with "es" and "en" entries for text, voice and colour.
	 */
	private static final String VERSION_2 = "<datosPicto>"
			+ "<texto lang=\"es\">casa</texto><voz lang=\"es\">la casa</voz><color lang=\"es\">rojo</color>"
			+ "<texto lang=\"en\">home</texto><voz lang=\"en\">the home</voz><color lang=\"en\">red</color>"
			+ "</datosPicto>";

	private String xml(String contenido) throws Exception {
		File f = carpeta.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(contenido.getBytes("UTF-8"));
		out.close();
		return f.getAbsolutePath();
	}

	/**
	 * Both static fields are set before the parser is built and run, so the parse sees this call's
	 * languages.
	 */
	private DatosPictos leer(String idioma, String idiomaSintetizador, String ruta) {
		PantallaPrincipal.idioma = idioma;
		PantallaPrincipal.idiomaSintetizador = idiomaSintetizador;
		return new ParserDatosPictos(ruta).parseDatosPicto();
	}

	@Test
	public void version1ServesBothVoices() throws Exception {
		// An untagged file gives the same voice to getVoz and getVoz2, whatever the languages.
		DatosPictos datos = leer("English", "es", xml("<datosPicto><texto>sol</texto><voz>el sol</voz><color>amarillo</color></datosPicto>"));
		assertEquals("sol", datos.getTexto());
		assertEquals("el sol", datos.getVoz());
		assertEquals("el sol", datos.getVoz2());
		assertEquals("amarillo", datos.getColor());
	}

	@Test
	public void version2ReadsTheDisplayAndSynthesizerLanguages() throws Exception {
		String ruta = xml(VERSION_2);
		DatosPictos espanhol = leer("Español", "es", ruta);
		assertEquals("casa", espanhol.getTexto());
		assertEquals("la casa", espanhol.getVoz());
		assertEquals("la casa", espanhol.getVoz2());
		assertEquals("rojo", espanhol.getColor());

		DatosPictos ingles = leer("English", "es", ruta);
		assertEquals("home", ingles.getTexto());
		// The voice follows the synthesizer language "es", while the text, second voice and colour
		// follow the display language.
		assertEquals("la casa", ingles.getVoz());
		assertEquals("the home", ingles.getVoz2());
		assertEquals("red", ingles.getColor());
	}

	@Test
	public void aMissingFieldOrFileGivesNull() throws Exception {
		// A file with no colour, an unclosed element and a path that does not exist all give null.
		assertNull(leer("Español", "es", xml("<datosPicto><texto>sol</texto><voz>sol</voz></datosPicto>")));
		assertNull(leer("Español", "es", xml("<datosPicto><texto>sol</texto>")));
		assertNull(leer("Español", "es", carpeta.getRoot() + "/no_existe.xml"));
	}

}
