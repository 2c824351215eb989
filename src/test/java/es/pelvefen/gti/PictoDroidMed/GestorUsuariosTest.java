/*
 * Tests the user-manager screen under Robolectric. Each test first makes user folders through
 * usuario(...), then starts GestorUsuarios and drives it. The helpers open its add or delete
 * dialog, press a dialog button or tap a row, and then check three things: the rows the list
 * shows, the folders on disk and the "usuario" value in configuracion(). Every helper calls
 * esperar after acting, so work the screen has queued runs before the assertions read it. The
 * preferences and the folders beside each user's folder are the state the tests share with the
 * screen.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GestorUsuariosTest {

	/**
	 * The folders must exist before setupActivity, because the tests expect the list to hold
	 * exactly the folders present when the screen starts; the wait lets its first layout and
	 * posted work finish.
	 */
	static GestorUsuarios abrir(String... usuarios) throws Exception {
		for (String nombre : usuarios) {
			usuario(nombre).mkdirs();
		}
		GestorUsuarios gestor = Robolectric.setupActivity(GestorUsuarios.class);
		esperar(20);
		return gestor;
	}

	/** The rows that the ListView itself shows. */
	static List<String> filas(GestorUsuarios gestor) {
		ListView lista = gestor.getListView();
		List<String> filas = new ArrayList<String>();
		// getChildCount counts only the rows already laid out as child views, so a row added since
		// the last layout is missing until something, such as tocar, lays the list out again.
		for (int i = 0; i < lista.getChildCount(); i++) {
			filas.add(((TextView) lista.getChildAt(i)).getText().toString());
		}
		return filas;
	}

	/** A finger's tap on row fila: on lifting it, the ListView lays out its rows, then checks the row. */
	static void tocar(GestorUsuarios gestor, int fila) throws Exception {
		ListView lista = gestor.getListView();
		int alto = lista.getChildAt(0).getHeight();
		// Aims at the vertical middle of row fila, assuming equal row heights and no scrolling:
		// with rows 40 high, fila 1 gives 40 + 20 = 60.
		float y = alto * fila + alto / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 apart in event time, make a tap rather than a
		// long press.
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
		esperar(200);
	}

	static void anhadir(GestorUsuarios gestor, String nombre) throws Exception {
		// The button handler takes a View, and null stands for the pressed button.
		gestor.anhadirUsuario(null);
		// The dialog shows, and the screen behind it settles, before the user types.
		esperar(20);
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialogo).getView()).setText(nombre);
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar(20);
	}

	/**
	 * boton is a DialogInterface button constant: BUTTON_NEGATIVE answers no and BUTTON_POSITIVE
	 * answers yes to the delete question.
	 */
	static void borrar(GestorUsuarios gestor, int boton) throws Exception {
		gestor.borrarUsuario(null);
		esperar(20);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
		esperar(20);
	}

	@Test
	public void theListShowsEachUserWithTheSavedOneChecked() throws Exception {
		// Committed before abrir so the screen can read it when it starts and check the matching
		// row.
		configuracion().edit().putString("usuario", "luis").commit();
		GestorUsuarios gestor = abrir("ana", "luis");
		assertEquals(List.of("ana", "luis"), filas(gestor));
		// Rows come in the order "ana", "luis", so position 1 is the saved "luis".
		assertEquals(1, gestor.getListView().getCheckedItemPosition());
	}

	@Test
	public void addingAUserMakesItsFolderAndRow() throws Exception {
		GestorUsuarios gestor = abrir("ana");
		anhadir(gestor, "Pedro");
		assertTrue(usuario("Pedro").isDirectory());
		// The tap lays out the new row, so filas can see it, and checks it, so aceptarUsuario
		// saves "Pedro".
		tocar(gestor, 1);
		assertEquals(List.of("ana", "Pedro"), filas(gestor));
		gestor.aceptarUsuario(null);
		assertEquals("Pedro", configuracion().getString("usuario", ""));
	}

	@Test
	public void aBlankOrExistingNameIsRefused() throws Exception {
		GestorUsuarios gestor = abrir("ana");
		anhadir(gestor, "  ");
		assertEquals("Invalid name", ShadowToast.getTextOfLatestToast());
		// "ANA" is refused although the folder is "ana", so the name check ignores case.
		anhadir(gestor, "ANA");
		assertEquals("That name already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("ana"), filas(gestor));
		// Only "ana" remains beside the user folders, so neither refused name created a folder.
		assertEquals(1, usuario("ana").getParentFile().list().length);
	}

	@Test
	public void deletingTheCheckedUserAfterYesRemovesItsFolderAndRow() throws Exception {
		configuracion().edit().putString("usuario", "ana").commit();
		GestorUsuarios gestor = abrir("ana", "luis");
		// A file inside makes the folder non-empty, so deleting the user has to remove its
		// contents first.
		escribir(new File(usuario("ana"), "00&sol.png"), "");
		borrar(gestor, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("ana", "luis"), filas(gestor));
		borrar(gestor, DialogInterface.BUTTON_POSITIVE);
		assertFalse(usuario("ana").exists());
		// Deleting changes the data but not the laid-out rows, so a tap is needed before filas can
		// see the change.
		tocar(gestor, 0);
		assertEquals(List.of("luis"), filas(gestor));
	}

	@Test
	public void acceptingOpensTheMainScreenWithThatUsersPictos() throws Exception {
		escribir(new File(usuario("ana"), "00&sol.png"), "");
		GestorUsuarios gestor = abrir("ana", "luis");
		gestor.getListView().setItemChecked(1, true);
		gestor.aceptarUsuario(null);
		assertEquals("luis", configuracion().getString("usuario", ""));
		Intent principal = shadowOf(gestor).getNextStartedActivity();
		assertEquals(PantallaPrincipal.class.getName(), principal.getComponent().getClassName());
		// The screen starts with the card mounted and a voice available; luis's folder is empty,
		// so it gets the bundled pictos, whose first text is "I".
		PantallaPrincipal p = (PantallaPrincipal) arrancar(principal, android.os.Environment.MEDIA_MOUNTED, CON_VOZ);
		assertTrue(new File(usuario("luis"), "00&yo.png").exists());
		assertEquals("I", PantallaPrincipalTest.textos(p).get(0));
	}

	@Test
	public void withNoUsersDeleteLeavesTheScreenAndAcceptChoosesANewDefaultUser() throws Exception {
		configuracion().edit().putString("usuario", "luis").commit();
		// No names given, so no user folder exists when the screen opens.
		GestorUsuarios gestor = abrir();
		borrar(gestor, DialogInterface.BUTTON_POSITIVE);
		assertFalse(gestor.isFinishing());
		gestor.aceptarUsuario(null);
		// With no row to accept, accepting creates a "default" user and saves it.
		assertTrue(usuario("default").isDirectory());
		assertEquals("default", configuracion().getString("usuario", ""));
	}

	@Test
	public void backOpensTheMainScreen() throws Exception {
		GestorUsuarios gestor = abrir("ana");
		gestor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(gestor.isFinishing());
		assertEquals(PantallaPrincipal.class.getName(), shadowOf(gestor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void borrarDirectorioDeletesNestedContentsAndTheFolder() throws Exception {
		File carpeta = usuario("ana");
		escribir(new File(carpeta, "01&casa/00&puerta.png"), "");
		escribir(new File(carpeta, "01&casa.xml"), "");
		// Returns true once the folder and everything under it are gone, and false on a folder
		// that no longer exists.
		assertTrue(GestorUsuarios.borrarDirectorio(carpeta));
		assertFalse(carpeta.exists());
		assertFalse(GestorUsuarios.borrarDirectorio(carpeta));
	}
}
