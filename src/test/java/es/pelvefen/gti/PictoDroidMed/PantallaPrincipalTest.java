/*
 * Tests the main pictogram screen and the about screen under Robolectric. arrancar starts
 * PantallaPrincipal with a card state and a speech-engine check result. On an empty user folder,
 * the first start unpacks bundled pictos into it, and their file names look like "00&yo.png" with
 * a number and "&" before the name. The helpers read the texts of the grid cells and the title,
 * tap a cell, and reach the shadow of the last speech engine created. The later tests call the
 * screen's helper methods directly to pin down paging, language and colour lookup, numbered
 * copying, unzipping and bitmap sample sizes.
 */
package es.pelvefen.gti.PictoDroidMed;

import static es.pelvefen.gti.PictoDroidMed.Dispositivo.CON_VOZ;
import static es.pelvefen.gti.PictoDroidMed.Dispositivo.arrancar;
import static es.pelvefen.gti.PictoDroidMed.Dispositivo.configuracion;
import static es.pelvefen.gti.PictoDroidMed.Dispositivo.esperar;
import static es.pelvefen.gti.PictoDroidMed.Dispositivo.escribir;
import static es.pelvefen.gti.PictoDroidMed.Dispositivo.usuario;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PantallaPrincipalTest {

	static GridView grid(PantallaPrincipal p) {
		return (GridView) p.findViewById(R.id.gridPictos);
	}

	/**
	 * Reads the text view of each laid-out cell in order, so it lists only the page currently on
	 * screen.
	 */
	static List<String> textos(PantallaPrincipal p) {
		List<String> textos = new ArrayList<String>();
		for (int i = 0; i < grid(p).getChildCount(); i++) {
			textos.add(((TextView) grid(p).getChildAt(i).findViewById(R.id.textoPicto)).getText().toString());
		}
		return textos;
	}

	static String titulo(PantallaPrincipal p) {
		return ((TextView) p.findViewById(R.id.textoTitulo)).getText().toString();
	}

	static void tocar(PantallaPrincipal p, int posicion) throws Exception {
		// Goes through the grid's item click handling, passing the position as both the position
		// and the id.
		grid(p).performItemClick(grid(p).getChildAt(posicion), posicion, posicion);
		esperar(20);
	}

	static ShadowTextToSpeech voz() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	static void espanholConVozEspanhola() {
		configuracion().edit().putString("idioma", "Español").putString("idiomaSintetizador", "es").putString("ciudadSintetizador", "ES").commit();
	}

	@Test
	public void firstStartUnpacksTheBundledPictosAndShowsThem() throws Exception {
		PantallaPrincipal p = arrancar(CON_VOZ);
		// The user folder was empty, so the bundled pictos, including nested category files, were
		// unpacked into it.
		assertTrue(new File(usuario("default"), "00&yo.png").exists());
		assertTrue(new File(usuario("default"), "02&comida/01&agua.xml").exists());
		// A first page of six cells: five pictos and MORE as the last cell.
		assertEquals(List.of("I", "WANT", "FOOD", "DRINK", "PLAY", "MORE"), textos(p));
		View marco = grid(p).getChildAt(0).findViewById(R.id.marcoPicto);
		assertEquals(p.getResources().getColor(R.color.amarillo), ((ColorDrawable) marco.getBackground()).getColor());
	}

	@Test
	public void anExistingUserFolderIsShownAsItIs() throws Exception {
		// A folder that already holds a picto is not filled with the bundled ones, and its picto
		// is named from its file name in capitals, "sol" shown as "SOL".
		escribir(new File(usuario("default"), "00&sol.png"), "");
		PantallaPrincipal p = arrancar(CON_VOZ);
		assertEquals(List.of("SOL"), textos(p));
		assertFalse(new File(usuario("default"), "00&yo.png").exists());
	}

	@Test
	public void moreShowsTheNextPageAndWrapsToTheFirst() throws Exception {
		PantallaPrincipal p = arrancar(CON_VOZ);
		// Cell 5 is MORE; the second page has three pictos plus MORE at index 3, and tapping that
		// MORE goes back to the first page.
		tocar(p, 5);
		assertEquals(List.of("HOME", "YES", "NO", "MORE"), textos(p));
		tocar(p, 3);
		assertEquals(List.of("I", "WANT", "FOOD", "DRINK", "PLAY", "MORE"), textos(p));
	}

	@Test
	public void tappingAPictoShowsItsTextSpeaksItsVoiceAndReturns() throws Exception {
		// The screen language is English while the synthesizer is set to es/ES: the title shows
		// "WANT" and the voice says "quiero". The shadow engine must be told es-ES is available.
		configuracion().edit().putString("idioma", "English").putString("idiomaSintetizador", "es").putString("ciudadSintetizador", "ES").commit();
		ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
		PantallaPrincipal p = arrancar(CON_VOZ);
		tocar(p, 1);
		assertEquals("WANT", titulo(p));
		assertEquals("quiero", voz().getLastSpokenText());
		assertEquals(new Locale("es", "ES"), voz().getCurrentLanguage());
		// The title is cleared and hidden once the 1500 ms return has passed.
		esperar(1700);
		assertEquals("", titulo(p));
		assertEquals(View.GONE, p.findViewById(R.id.textoTitulo).getVisibility());
	}

	@Test
	public void aRecordingBesideThePictoIsPlayedInsteadOfTheSynthesizerWhileTheScreenAnswers() throws Exception {
		escribir(new File(usuario("default"), "00&sol.png"), "");
		String grabacion = escribir(new File(usuario("default"), "00&sol.3gp"), "").getAbsolutePath();
		// Registers a 1000 ms clip for the recording path so the shadow player can play it; the
		// create listener collects the shadow of every player the screen makes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(grabacion), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<ShadowMediaPlayer> reproductores = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> reproductores.add(sombra));
		PantallaPrincipal p = arrancar(CON_VOZ);
		long antes = System.currentTimeMillis();
		tocar(p, 0);
		// The tap returns within 500 ms, so playing the recording does not hold up the screen.
		assertTrue(System.currentTimeMillis() - antes < 500);
		ShadowMediaPlayer ultimo = reproductores.get(reproductores.size() - 1);
		assertEquals(DataSource.toDataSource(grabacion), ultimo.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, ultimo.getState());
		assertNull(voz().getLastSpokenText());
		assertEquals("SOL", titulo(p));
		// The return comes 1500 ms after the voice has ended, and the picto plays again.
		esperar(1700);
		// The clip lasts 1000 ms and the return comes 1500 ms later, at 2500, so the title still
		// shows at 1700 and is cleared by 2700.
		assertEquals("SOL", titulo(p));
		esperar(1000);
		assertEquals("", titulo(p));
		tocar(p, 0);
		// A second tap on the same picto starts a player again.
		assertEquals(ShadowMediaPlayer.State.STARTED, reproductores.get(reproductores.size() - 1).getState());
		// After the screen is paused, stopped and destroyed, every player it created has reached
		// END.
		Dispositivo.controlador.pause().stop().destroy();
		for (ShadowMediaPlayer reproductor : reproductores) {
			assertEquals(ShadowMediaPlayer.State.END, reproductor.getState());
		}
	}

	@Test
	public void aLongPressAndATouchInTouchModeChooseLikeATap() throws Exception {
		PantallaPrincipal p = arrancar(CON_VOZ);
		// Calls the long-click listener directly, and it chooses cell 3 as a tap would.
		grid(p).getOnItemLongClickListener().onItemLongClick(grid(p), grid(p).getChildAt(3), 3, 3);
		assertEquals("DRINK", titulo(p));
		assertEquals("drink", voz().getLastSpokenText());

		// With "pulsacion" set to 1, a fresh start chooses on a plain touch of the cell view, not
		// through the item click.
		configuracion().edit().putInt("pulsacion", 1).commit();
		p = arrancar(CON_VOZ);
		View celda = grid(p).getChildAt(4);
		long t = SystemClock.uptimeMillis();
		celda.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		celda.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals("PLAY", titulo(p));
		assertEquals("play", voz().getLastSpokenText());
	}

	@Test
	public void aCategoryListsItsFolderAndAnEmptyFolderBelowIsAFinalChoice() throws Exception {
		PantallaPrincipal p = arrancar(CON_VOZ);
		// The empty subfolder and its image are added after the start, so the category's folder is
		// read when it is tapped.
		new File(usuario("default"), "02&comida/03&vacio").mkdirs();
		escribir(new File(usuario("default"), "02&comida/03&vacio.png"), "");
		tocar(p, 2);
		assertEquals("FOOD", titulo(p));
		assertEquals("food", voz().getLastSpokenText());
		assertEquals(List.of("APPLE", "WATER", "BREAD", "VACIO"), textos(p));
		tocar(p, 3);
		// A picto whose folder is empty is a final choice: the title joins the category and the
		// picto, and after the return the root page is shown again.
		assertEquals("FOOD VACIO", titulo(p));
		esperar(1700);
		assertEquals("", titulo(p));
		assertEquals(List.of("I", "WANT", "FOOD", "DRINK", "PLAY", "MORE"), textos(p));
	}

	@Test
	public void backReturnsToTheRootAndClosesThere() throws Exception {
		PantallaPrincipal p = arrancar(CON_VOZ);
		tocar(p, 2);
		// The first back leaves the category for the root page, and the second back, at the root,
		// closes the screen.
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		esperar(20);
		assertEquals("", titulo(p));
		assertEquals(List.of("I", "WANT", "FOOD", "DRINK", "PLAY", "MORE"), textos(p));
		assertFalse(p.isFinishing());
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(p.isFinishing());
	}

	@Test
	public void leavingTheScreenBeforeTheReturnLeavesItAnswering() throws Exception {
		PantallaPrincipal p = arrancar(CON_VOZ);
		tocar(p, 2);
		tocar(p, 0);
		// Runs the screen through pause, stop, restart and resume while the return is pending;
		// afterwards back and taps must still work.
		Dispositivo.controlador.pause().stop().restart().resume();
		esperar(1700);
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		esperar(20);
		tocar(p, 1);
		assertEquals("WANT", titulo(p));
	}

	@Test
	public void rotationSwapsColumnsAndRows() throws Exception {
		// 4 columns and 2 rows in portrait; after switching to landscape the grid shows 2 columns,
		// the row count.
		configuracion().edit().putInt("columnas", 4).putInt("filas", 2).commit();
		PantallaPrincipal p = arrancar(CON_VOZ);
		assertEquals(4, grid(p).getNumColumns());
		RuntimeEnvironment.setQualifiers("+land");
		p.onConfigurationChanged(p.getResources().getConfiguration());
		esperar(20);
		assertEquals(2, grid(p).getNumColumns());
	}

	static String tituloDelAviso() {
		// Title of the dialog opened last.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void aCardThatIsReadOnlyOrMissingGivesItsNoticeAndCloses() throws Exception {
		Intent lanzador = new Intent(RuntimeEnvironment.getApplication(), PantallaPrincipal.class);
		// Both screens start from the same intent. The read-only card and the missing card each
		// show their notice and are closing after 4200.
		PantallaPrincipal soloLectura = (PantallaPrincipal) arrancar(lanzador, Environment.MEDIA_MOUNTED_READ_ONLY, CON_VOZ);
		assertEquals("Cannot write to the card", tituloDelAviso());
		PantallaPrincipal sinTarjeta = (PantallaPrincipal) arrancar(lanzador, Environment.MEDIA_REMOVED, CON_VOZ);
		assertEquals("No card", tituloDelAviso());
		esperar(4200);
		assertTrue(soloLectura.isFinishing());
		assertTrue(sinTarjeta.isFinishing());
	}

	@Test
	public void aFolderWithoutPictosGivesItsNoticeAndCloses() throws Exception {
		// The folder holds a file but no picto, so the screen gives the "No pictos" notice and
		// closes.
		escribir(new File(usuario("default"), "nota.txt"), "");
		PantallaPrincipal p = arrancar(CON_VOZ);
		assertEquals("No pictos", tituloDelAviso());
		esperar(4200);
		assertTrue(p.isFinishing());
	}

	@Test
	public void aMalformedXmlIsNamedInAToastAndThePictoKeepsItsFileName() throws Exception {
		escribir(new File(usuario("default"), "00&sol.png"), "");
		// A truncated xml is named in a toast, and the picto falls back to the text from its file
		// name.
		escribir(new File(usuario("default"), "00&sol.xml"), "<datosPicto><texto>sol");
		PantallaPrincipal p = arrancar(CON_VOZ);
		assertEquals("There are malformed xml files: 00&sol.xml.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("SOL"), textos(p));
	}

	@Test
	public void withoutASpeechEngineATostAsksForItAndNothingIsSpoken() throws Exception {
		// With the voice-data check failing, a toast asks for an engine, a tap still shows the
		// title, and no speech engine is ever created.
		PantallaPrincipal p = arrancar(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
		assertEquals("Install a speech synthesizer", ShadowToast.getTextOfLatestToast());
		tocar(p, 0);
		assertEquals("I", titulo(p));
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void eachMenuItemOpensItsScreen() throws Exception {
		PantallaPrincipal p = arrancar(CON_VOZ);
		// Menu item 3 opens GestorPictos with "nodir" as the current folder and closes this
		// screen. Item 4 opens GestorUsuarios, 0 opens Configuracion and saves "existeTTS" as
		// true, and 1 opens AcercaDe.
		assertTrue(shadowOf(p).clickMenuItem(3));
		Intent gestor = shadowOf(p).getNextStartedActivity();
		assertEquals(GestorPictos.class.getName(), gestor.getComponent().getClassName());
		assertEquals("nodir", gestor.getStringExtra("direccionActual"));
		assertTrue(p.isFinishing());
		shadowOf(p).clickMenuItem(4);
		assertEquals(GestorUsuarios.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		shadowOf(p).clickMenuItem(0);
		assertEquals(Configuracion.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertTrue(configuracion().getBoolean("existeTTS", false));
		shadowOf(p).clickMenuItem(1);
		assertEquals(AcercaDe.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

		PantallaPrincipal otra = arrancar(CON_VOZ);
		// Item 2 is tried on a fresh screen, because the first is already closing, and it closes
		// the screen.
		shadowOf(otra).clickMenuItem(2);
		assertTrue(otra.isFinishing());
	}

	@Test
	public void aboutShowsItsTextsWithTheAddressesLinkedAndBackOpensTheMainScreen() throws Exception {
		AcercaDe acercaDe = Robolectric.setupActivity(AcercaDe.class);
		TextView descripcion = (TextView) acercaDe.findViewById(R.id.textoDescripcion);
		assertTrue(descripcion.getText().toString().startsWith("Pictogram communicator"));
		// The addresses in the description are turned into URL spans, and the test checks the
		// first one.
		URLSpan[] enlaces = ((Spanned) descripcion.getText()).getSpans(0, descripcion.length(), URLSpan.class);
		assertEquals("http://arasaac.org", enlaces[0].getURL());
		acercaDe.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(acercaDe.isFinishing());
		assertEquals(PantallaPrincipal.class.getName(), shadowOf(acercaDe).getNextStartedActivity().getComponent().getClassName());
	}

	// The rules the main screen rests on.

	@Test
	public void aFolderPagesWithMoreOnlyWhenItHasMorePictosThanCells() throws Exception {
		PantallaPrincipal p = arrancar(CON_VOZ);
		File carpeta = new File(usuario("default"), "prueba");
		// Writes "00&p0.png" to "06&p6.png". At i == 5 the six pictos fill one page of six with no
		// MORE; with seven there are two pages, five pictos plus MORE and then p5, p6 and MORE.
		for (int i = 0; i < 7; i++) {
			escribir(new File(carpeta, "0" + i + "&p" + i + ".png"), "");
			if (i == 5) {
				ArrayList<ArrayList<InformacionPictos>> unaPagina = p.obtenerListaPictosDividida(carpeta.getPath(), false);
				assertEquals(1, unaPagina.size());
				assertEquals(6, unaPagina.get(0).size());
			}
		}
		ArrayList<ArrayList<InformacionPictos>> paginas = p.obtenerListaPictosDividida(carpeta.getPath(), false);
		assertEquals(2, paginas.size());
		assertEquals("p4", paginas.get(0).get(4).getTexto());
		assertEquals("MORE", paginas.get(0).get(5).getTexto());
		assertEquals(List.of("p5", "p6", "MORE"), List.of(paginas.get(1).get(0).getTexto(), paginas.get(1).get(1).getTexto(), paginas.get(1).get(2).getTexto()));
	}

	@Test
	public void theLanguageAndColourMappings() throws Exception {
		PantallaPrincipal p = arrancar(CON_VOZ);
		// A French default locale gives "Français" as the display language. The synthesizer
		// language "de" maps to country DE, and an unknown "xx" falls back to en and GB.
		Locale.setDefault(Locale.FRANCE);
		PantallaPrincipal.idiomaSintetizador = "de";
		assertEquals(List.of("Français", "de", "DE"), List.of(p.comprobarIdioma()));
		PantallaPrincipal.idiomaSintetizador = "xx";
		assertEquals(List.of("Français", "en", "GB"), List.of(p.comprobarIdioma()));
		// Colour names match regardless of case; an unknown name or null gives transparent.
		assertEquals(R.color.verde, p.comprobarColor("Green"));
		assertEquals(R.color.negro, p.comprobarColor("black"));
		assertEquals(R.color.transparente, p.comprobarColor("rojo"));
		assertEquals(R.color.transparente, p.comprobarColor(null));
	}

	@Test
	public void copiarDirectoriosNumbersEachNameOnceForItsImageXmlAndFolder() throws Exception {
		File origen = new File(usuario("origen"), "x");
		escribir(new File(origen, "Casa.png"), "png");
		escribir(new File(origen, "Casa.xml"), "xml");
		escribir(new File(origen, "casa/Puerta.png"), "");
		escribir(new File(origen, "Agua.png"), "");
		File destino = usuario("destino");
		PantallaPrincipal.copiarDirectorios(origen, destino);
		assertTrue(new File(destino, "00&Agua.png").exists());
		assertTrue(new File(destino, "01&Casa.png").exists());
		assertTrue(new File(destino, "01&Casa.xml").exists());
		assertTrue(new File(destino, "01&casa/00&Puerta.png").exists());
		// The three bytes of "xml" show the file was copied, not just created.
		assertEquals(3, new File(destino, "01&Casa.xml").length());
	}

	@Test(timeout = 20000)
	public void unzipMyZipExtractsNestedEntriesAndPassesOverOneItCannotWrite() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("a.txt"));
		zip.write("uno".getBytes());
		zip.putNextEntry(new ZipEntry("d/e/b.txt"));
		zip.write("dos".getBytes());
		zip.close();
		File destino = usuario("zip");
		assertTrue(PantallaPrincipal.unzipMyZip(new ByteArrayInputStream(bytes.toByteArray()), destino.getPath()));
		assertEquals(3, new File(destino, "a.txt").length());
		assertEquals(3, new File(destino, "d/e/b.txt").length());
		File ocupado = usuario("zip2");
		// A folder where "a.txt" should go makes that entry unwritable, yet unzipping still
		// reports true and writes the other entry.
		new File(ocupado, "a.txt").mkdirs();
		assertTrue(PantallaPrincipal.unzipMyZip(new ByteArrayInputStream(bytes.toByteArray()), ocupado.getPath()));
		assertEquals(3, new File(ocupado, "d/e/b.txt").length());
	}

	@Test
	public void calcularInSampleSizePictoDividesTheShorterSideOnlyWhenTooBig() {
		// The shorter side is divided by the target size whichever order the sides come in: 300 /
		// 100 = 3. The pair 120 and 150 gives 1, and 80 and 90 are already under 100, so the
		// result is 1.
		assertEquals(3, PantallaPrincipal.calcularInSampleSizePicto(300, 400, 100));
		assertEquals(3, PantallaPrincipal.calcularInSampleSizePicto(400, 300, 100));
		assertEquals(1, PantallaPrincipal.calcularInSampleSizePicto(120, 150, 100));
		assertEquals(1, PantallaPrincipal.calcularInSampleSizePicto(80, 90, 100));
	}
}
