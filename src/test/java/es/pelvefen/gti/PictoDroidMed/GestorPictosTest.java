/*
 * Tests GestorPictos, the screen that lists a user's pictos and lets them be moved, deleted,
 * renamed, voiced and added. abrir starts the main screen, which lays out the default user's
 * pictos on the card, opens the manager from its menu, and keeps the controller, the activity and
 * the root folder. Pictos are files named with a two-digit order prefix and "&", as "00&yo.png"
 * with its xml and optional .3gp, and categories also have a folder of that name.
 * BusquedaPictogramasTest reuses abrir, nombrar, dialogo and responder, and the Dialogos shadow
 * makes managed dialogs exist before onPrepareDialog.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dispositivo.Dialogos.class)
public class GestorPictosTest {

	ActivityController<GestorPictos> controlador;
	GestorPictos gestor;
	File raiz;

	/** Starts the main screen, which unpacks the pictos, and opens the manager from its menu. */
	void abrir() throws Exception {
		PantallaPrincipal principal = arrancar(CON_VOZ);
		// Menu item 3 opens the manager; its started intent is what the controller builds.
		shadowOf(principal).clickMenuItem(3);
		controlador = Robolectric.buildActivity(GestorPictos.class, shadowOf(principal).getNextStartedActivity()).setup();
		gestor = controlador.get();
		// Root folder of the user "default", where the eight first-level pictos live.
		raiz = usuario("default");
		esperar(20);
	}

	ListView lista() {
		return (ListView) gestor.findViewById(R.id.lista);
	}

	List<String> nombres() {
		List<String> nombres = new ArrayList<String>();
		// Reads the static list GestorPictos.item, so it shows the last listing made by any
		// manager instance.
		for (GestorPictos.Picto picto : GestorPictos.item) {
			nombres.add(picto.getNombre());
		}
		return nombres;
	}

	void pulsar(int fila, int boton) throws Exception {
		// getChildAt counts laid-out rows, so fila is a position among the rows on screen.
		lista().getChildAt(fila).findViewById(boton).performClick();
		esperar(20);
	}

	static AlertDialog dialogo() {
		// Returns the last dialog shown, so after an answer that opens another dialog it gives the
		// new one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void responder(int boton) throws Exception {
		dialogo().getButton(boton).performClick();
		esperar(20);
	}

	/** The gallery of the device answers the pick with the content Uri of an image. */
	void galeriaDevuelve(File imagen) throws Exception {
		// The manager must have asked for ACTION_PICK. The registered Uri makes its content
		// resolver read the given file.
		Intent peticion = shadowOf(gestor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, peticion.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(gestor.getContentResolver()).registerInputStream(uri, new FileInputStream(imagen));
		// The result arrives with the manager stopped and restarted, as when the gallery covers it
		// on a device.
		controlador.pause().stop();
		shadowOf(gestor).receiveResult(peticion, Activity.RESULT_OK, new Intent().setData(uri));
		controlador.restart().resume();
		esperar(20);
	}

	@Test
	public void theListShowsEachPictoOnceAndOpensCategories() throws Exception {
		abrir();
		// Names come from each xml in the display language, so file 00&yo is listed as "I".
		assertEquals(List.of("I", "want", "food", "drink", "play", "home", "yes", "no"), nombres());
		View fila = lista().getChildAt(0);
		assertEquals(gestor.getResources().getColor(R.color.amarillo), ((ColorDrawable) fila.findViewById(R.id.icono).getBackground()).getColor());
		// Pressing the icon of a category row, comida at row 2, opens its folder; atras goes back
		// to the parent and, at the root, finishes and starts PantallaPrincipal.
		pulsar(2, R.id.icono);
		assertEquals(List.of("apple", "water", "bread"), nombres());
		assertTrue(((TextView) gestor.findViewById(R.id.path)).getText().toString().endsWith("/02&comida"));
		gestor.atras(null);
		esperar(20);
		assertEquals(8, nombres().size());
		gestor.atras(null);
		assertTrue(gestor.isFinishing());
		assertEquals(PantallaPrincipal.class.getName(), shadowOf(gestor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upAndDownSwapTheFilePrefixesOfPictosAndCategories() throws Exception {
		abrir();
		// Up on row 1 swaps the prefixes of yo and querer for both .png and .xml.
		pulsar(1, R.id.btn_arriba);
		assertTrue(new File(raiz, "00&querer.png").exists());
		assertTrue(new File(raiz, "00&querer.xml").exists());
		assertTrue(new File(raiz, "01&yo.png").exists());
		// Down on category row 2 swaps prefixes 02 and 03 with beber, renaming the folder while
		// the files inside keep their names.
		pulsar(2, R.id.btn_abajo);
		assertTrue(new File(raiz, "03&comida/00&manzana.png").exists());
		assertTrue(new File(raiz, "03&comida.png").exists());
		assertTrue(new File(raiz, "03&comida.xml").exists());
		assertTrue(new File(raiz, "02&beber.png").exists());
		assertEquals(List.of("want", "I", "drink", "food"), nombres().subList(0, 4));
		assertEquals(List.of("WANT", "I", "DRINK", "FOOD", "PLAY", "MORE"), PantallaPrincipalTest.textos(arrancar(CON_VOZ)));
	}

	@Test
	public void deletingAfterYesRemovesThePictoOrTheCategoryWithItsFolderAndAMoveKeepsTheOrderShown() throws Exception {
		abrir();
		// Voice files are added so the test can check that deletion takes them too.
		escribir(new File(raiz, "00&yo.3gp"), "voz");
		escribir(new File(raiz, "02&comida.3gp"), "voz");
		pulsar(0, R.id.btn_eliminar);
		responder(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(raiz, "00&yo.png").exists());
		pulsar(0, R.id.btn_eliminar);
		responder(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(raiz, "00&yo.png").exists());
		assertFalse(new File(raiz, "00&yo.xml").exists());
		assertFalse(new File(raiz, "00&yo.3gp").exists());
		// With yo gone, row 1 is comida, and deleting a category removes its folder, image and
		// voice.
		pulsar(1, R.id.btn_eliminar);
		responder(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(raiz, "02&comida").exists());
		assertFalse(new File(raiz, "02&comida.png").exists());
		assertFalse(new File(raiz, "02&comida.3gp").exists());
		assertEquals(List.of("want", "drink"), nombres().subList(0, 2));
		// Rows now read want (01), drink (03) and play (04); up on row 2 gives play 03 and drink
		// 04.
		pulsar(2, R.id.btn_arriba);
		assertTrue(new File(raiz, "03&jugar.png").exists());
		assertTrue(new File(raiz, "04&beber.png").exists());
		assertEquals(List.of("want", "play", "drink"), nombres().subList(0, 3));
		assertEquals(List.of("WANT", "PLAY", "DRINK"), PantallaPrincipalTest.textos(arrancar(CON_VOZ)).subList(0, 3));
	}

	/** Opens the settings of a row, fills its fields and presses OK. */
	void ajustar(int fila, String nombre, int color, String voz) throws Exception {
		pulsar(fila, R.id.btn_ajustes);
		Dialog ajustes = dialogo();
		((EditText) ajustes.findViewById(R.id.edit_nombre)).setText(nombre);
		((Spinner) ajustes.findViewById(R.id.spinner_marco)).setSelection(color);
		((EditText) ajustes.findViewById(R.id.edit_voz)).setText(voz);
		responder(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void theSettingsWriteNameColourAndVoiceIntoTheXmlThatTheMainScreenShows() throws Exception {
		// English display with a Spanish voice, so names and voice text are kept as separate
		// entries.
		configuracion().edit().putString("idioma", "English").putString("idiomaSintetizador", "es").putString("ciudadSintetizador", "ES").commit();
		abrir();
		// Frame colour position 1 applies to meal, and position 7, checked below, shows as verde
		// around "ME".
		ajustar(2, "meal", 1, "comer");
		ajustar(0, "me", 7, "yo mismo");
		// OK must close every settings dialog it opened.
		for (Dialog mostrado : ShadowDialog.getShownDialogs()) {
			assertFalse(mostrado.isShowing());
		}
		controlador.pause().stop();
		PantallaPrincipal p = arrancar(CON_VOZ);
		assertEquals("ME", PantallaPrincipalTest.textos(p).get(0));
		assertEquals("MEAL", PantallaPrincipalTest.textos(p).get(2));
		View marco = PantallaPrincipalTest.grid(p).getChildAt(0).findViewById(R.id.marcoPicto);
		assertEquals(p.getResources().getColor(R.color.verde), ((ColorDrawable) marco.getBackground()).getColor());
		PantallaPrincipalTest.tocar(p, 0);
		assertEquals("yo mismo", PantallaPrincipalTest.voz().getLastSpokenText());
	}

	@Test
	public void theSettingsOfAPictoWithoutXmlCreateIt() throws Exception {
		abrir();
		// An image with no xml inside comida. Pressing the name of row 2 opens that category,
		// where sal is row 3.
		escribir(new File(raiz, "02&comida/03&sal.png"), "");
		pulsar(2, R.id.nombre);
		ajustar(3, "salt", 0, "salt");
		assertTrue(new File(raiz, "02&comida/03&sal.xml").exists());
		controlador.pause().stop();
		PantallaPrincipal p = arrancar(CON_VOZ);
		PantallaPrincipalTest.tocar(p, 2);
		assertEquals("SALT", PantallaPrincipalTest.textos(p).get(3));
	}

	@Test
	public void tickingCategoryMakesTheFolderAndUntickingRemovesItAfterConfirming() throws Exception {
		abrir();
		pulsar(0, R.id.btn_ajustes);
		// Ticking makes the folder at once; unticking asks first, and yes removes the folder but
		// keeps the image.
		CheckBox categoria = (CheckBox) dialogo().findViewById(R.id.es_categoria);
		categoria.performClick();
		assertTrue(new File(raiz, "00&yo").isDirectory());
		categoria.performClick();
		responder(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(raiz, "00&yo").exists());
		assertTrue(new File(raiz, "00&yo.png").exists());
	}

	void nombrar(String nombre) throws Exception {
		// addPicto is called with a null view and opens the name dialog.
		gestor.addPicto(null);
		((EditText) dialogo().findViewById(222222)).setText(nombre);
		responder(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void addingAPictoRefusesBadNamesAndSavesTheGalleryImageWithTheNextPrefix() throws Exception {
		abrir();
		// A blank name is refused, and "WANT" clashes with the listed "want", so the check ignores
		// case.
		nombrar(" ");
		assertEquals("Invalid name", ShadowToast.getTextOfLatestToast());
		nombrar("WANT");
		assertEquals("That name already exists", ShadowToast.getTextOfLatestToast());
		nombrar("perro");
		// Item 0 takes the image from the gallery, here beber's file, and stores it as
		// 08&perro.png, the ninth entry.
		shadowOf(dialogo()).clickOnItem(0);
		galeriaDevuelve(new File(raiz, "03&beber.png"));
		File nuevo = new File(raiz, "08&perro.png");
		assertTrue(nuevo.exists());
		assertEquals("perro", nombres().get(8));
		assertEquals(9, nombres().size());
	}

	@Test
	public void modifyPictoReplacesItsImageFromTheGallery() throws Exception {
		abrir();
		long antes = new File(raiz, "00&yo.png").length();
		pulsar(0, R.id.btn_ajustes);
		dialogo().findViewById(R.id.modificar_picto).performClick();
		shadowOf(dialogo()).clickOnItem(0);
		galeriaDevuelve(new File(raiz, "01&querer.png"));
		// The file length changes because querer's image differs in size from yo's.
		assertTrue(antes != new File(raiz, "00&yo.png").length());
		assertEquals(8, nombres().size());
	}

	@Test
	public void recordingSetsTheMicrophoneOnThePictosVoiceFileAndDeleteVoiceRemovesIt() throws Exception {
		abrir();
		pulsar(0, R.id.btn_ajustes);
		Dialog ajustes = dialogo();
		ajustes.findViewById(R.id.borrar_voz).performClick();
		assertEquals("No hay voz para borrar", ShadowToast.getTextOfLatestToast());
		ajustes.findViewById(R.id.grabar_voz).performClick();
		esperar(20);
		// Reflection reads the manager's private recorder and buttons.
		GestorPictos.RecordButton grabar = ReflectionHelpers.getField(gestor, "mRecordButton");
		grabar.performClick();
		MediaRecorder grabadora = ReflectionHelpers.getField(gestor, "mRecorder");
		// The voice is recorded from the microphone into the picto's own name with .3gp.
		assertEquals(new File(raiz, "00&yo.3gp").getAbsolutePath(), shadowOf(grabadora).getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(grabadora).getAudioSource());
		grabar.performClick();
		// The second press stops the recording and drops the recorder.
		assertNull(ReflectionHelpers.getField(gestor, "mRecorder"));
		// Leaving the screen releases the recorder or the player; the next press then stops nothing.
		grabar.performClick();
		controlador.pause().resume();
		grabar.performClick();
		assertEquals("Record", grabar.getText().toString());
		// Gives the shadow player a 50 ms clip for this file, so playing it can start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(raiz, "00&yo.3gp").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(50, 0));
		GestorPictos.PlayButton reproducir = ReflectionHelpers.getField(gestor, "mPlayButton");
		reproducir.performClick();
		controlador.pause().resume();
		reproducir.performClick();
		assertEquals("Play", reproducir.getText().toString());
		// Closes the settings dialog.
		responder(DialogInterface.BUTTON_POSITIVE);

		// With a voice file present, delete asks first, and yes removes it.
		escribir(new File(raiz, "00&yo.3gp"), "voz");
		ajustes.findViewById(R.id.borrar_voz).performClick();
		responder(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(raiz, "00&yo.3gp").exists());

		// A recording that cannot be copied beside the picto is kept.
		File grabacion = escribir(new File(raiz, "grabacion.3gp"), "voz");
		// A folder sits where the copy would write, so copy fails.
		new File(raiz, "I.3gp").mkdirs();
		gestor.copy(grabacion.getPath());
		assertTrue(grabacion.exists());
	}

	// The rules the manager rests on.

	@Test
	public void modificarXmlDomReplacesTheEntriesOfItsLanguagesInVersion1AndVersion2() throws Exception {
		abrir();
		// Static language fields are set directly to choose which entries modificarXmlDom writes.
		PantallaPrincipal.idioma = "English";
		PantallaPrincipal.idiomaSintetizador = "en";
		gestor.f_xml = escribir(new File(raiz, "v1.xml"), "<datosPicto><texto>sol</texto><voz>el sol</voz><color>amarillo</color></datosPicto>");
		gestor.modificarXmlDom("sun", "yellow", "the sun");
		DatosPictos v1 = new ParserDatosPictos(gestor.f_xml.getPath()).parseDatosPicto();
		// A document without language entries gets the new text, both voices and the colour.
		assertEquals(List.of("sun", "the sun", "the sun", "yellow"), List.of(v1.getTexto(), v1.getVoz(), v1.getVoz2(), v1.getColor()));

		gestor.f_xml = new File(raiz, "02&comida.xml");
		// Writing the English entries of 02&comida.xml leaves its Spanish ones, read back as
		// comida, comida and naranja.
		gestor.modificarXmlDom("meal", "red", "a meal");
		DatosPictos ingles = new ParserDatosPictos(gestor.f_xml.getPath()).parseDatosPicto();
		assertEquals(List.of("meal", "a meal", "red"), List.of(ingles.getTexto(), ingles.getVoz(), ingles.getColor()));
		PantallaPrincipal.idioma = "Español";
		PantallaPrincipal.idiomaSintetizador = "es";
		DatosPictos espanhol = new ParserDatosPictos(gestor.f_xml.getPath()).parseDatosPicto();
		assertEquals(List.of("comida", "comida", "naranja"), List.of(espanhol.getTexto(), espanhol.getVoz(), espanhol.getColor()));

		// A malformed xml is left as it is, not overwritten with the last picto's document.
		gestor.f_xml = escribir(new File(raiz, "roto.xml"), "<datosPicto><texto>sol");
		gestor.modificarXmlDom("sun", "yellow", "the sun");
		assertEquals("<datosPicto><texto>sol", new String(Files.readAllBytes(gestor.f_xml.toPath()), "UTF-8"));
	}

	@Test
	public void comprobarColorMapsTheColourNamesOfTheDisplayLanguage() throws Exception {
		abrir();
		// Matching ignores case, as "Red" shows, and both "transparente" and null give
		// transparente.
		assertEquals(R.color.rojo, gestor.comprobarColor("Red"));
		assertEquals(R.color.blanco, gestor.comprobarColor("white"));
		assertEquals(R.color.transparente, gestor.comprobarColor("transparente"));
		assertEquals(R.color.transparente, gestor.comprobarColor(null));
	}
}
