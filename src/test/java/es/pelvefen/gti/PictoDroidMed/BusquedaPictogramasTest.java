/*
 * Tests the pictogram search path from GestorPictos's form to MostrarImagenes and back, together
 * with the private response parser. Each test points the "servidorPictogramas" setting at a local
 * port, opens the manager through a shared GestorPictosTest, and reuses that class's dialog
 * helpers. The ServidorPictogramas started on the port is stopped after each test.
 */
package es.pelvefen.gti.PictoDroidMed;

import static es.pelvefen.gti.PictoDroidMed.Dispositivo.configuracion;
import static es.pelvefen.gti.PictoDroidMed.Dispositivo.esperar;
import static es.pelvefen.gti.PictoDroidMed.GestorPictosTest.dialogo;
import static es.pelvefen.gti.PictoDroidMed.GestorPictosTest.responder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import servidor.ServidorPictogramas;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dispositivo.Dialogos.class)
public class BusquedaPictogramasTest {

	/**
	 * Supplies abrir, nombrar, gestor and raiz; its fields are filled by manager.abrir().
	 */
	GestorPictosTest manager = new GestorPictosTest();
	HttpServer servidor;

	@After
	public void pararServidor() {
		if (servidor != null) {
			servidor.stop(0);
		}
	}

	/** Points the search setting at a port of this machine, where the stand-in runs if arrancado. */
	void apuntarAlServidor(boolean arrancado) throws Exception {
		// Port 0 makes the OS pick a free port. The socket is closed so the server can bind that
		// port, and when arrancado is false nothing listens there, so the search cannot connect.
		ServerSocket libre = new ServerSocket(0);
		int puerto = libre.getLocalPort();
		libre.close();
		if (arrancado) {
			servidor = ServidorPictogramas.arrancar(puerto);
		}
		configuracion().edit().putString("servidorPictogramas", "http://127.0.0.1:" + puerto + "/api/index.php").commit();
	}

	/** Names a new picto, chooses the search and sends the form with palabra in the colour set color. */
	void buscar(String palabra, int color) throws Exception {
		manager.nombrar("perro");
		// Item 1 of the picto source list is the search; item 0, the gallery, is chosen in
		// GestorPictosTest.
		shadowOf(dialogo()).clickOnItem(1);
		((EditText) dialogo().findViewById(R.id.ed_buscar)).setText(palabra);
		((Spinner) dialogo().findViewById(R.id.sp_color)).setSelection(color);
		responder(DialogInterface.BUTTON_POSITIVE);
		Dialog buscando = dialogo();
		// Waits up to 200 × 50 ms = 10 s for the progress dialog to close, then 50 ms more so work
		// posted after it can run.
		for (int i = 0; i < 200 && buscando.isShowing(); i++) {
			esperar(50);
		}
		esperar(50);
	}

	@Test
	public void aChosenSearchResultIsSavedAsThePictoAndListed() throws Exception {
		apuntarAlServidor(true);
		manager.abrir();
		buscar("pe", 1);
		Intent resultados = shadowOf(manager.gestor).getNextStartedActivity();
		assertEquals(MostrarImagenes.class.getName(), resultados.getComponent().getClassName());
		// The word "pe" gives two results; colour position 1 yields thumbnail URLs under /color/,
		// and position 0 yields URLs under /bn/.
		assertEquals(2, resultados.getStringArrayExtra("urlsThumbs").length);
		assertTrue(resultados.getStringArrayExtra("urlsThumbs")[0].contains("/color/"));

		// Builds MostrarImagenes from the same intent the manager started.
		MostrarImagenes mostrar = Robolectric.buildActivity(MostrarImagenes.class, resultados).setup().get();
		// The content frame's only child is the GridView that MostrarImagenes passes to
		// setContentView.
		GridView grid = (GridView) ((ViewGroup) mostrar.findViewById(android.R.id.content)).getChildAt(0);
		// Waits up to 5 s, since thumbnails appear only after the whole download loop has ended.
		for (int i = 0; i < 100 && ((ImageView) grid.getChildAt(1)).getDrawable() == null; i++) {
			esperar(50);
		}
		assertTrue(((ImageView) grid.getChildAt(1)).getDrawable() != null);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// isFinishing turns true once the save succeeded and volverAlGestor ran.
		for (int i = 0; i < 100 && !mostrar.isFinishing(); i++) {
			esperar(50);
		}
		// The root holds eight pictos, prefixed 00 to 07, so the new one is saved with prefix 08.
		File guardado = new File(manager.raiz, "08&perro.png");
		byte[] cabecera = new byte[4];
		new FileInputStream(guardado).read(cabecera);
		// The saved file must begin with the PNG signature, so the full image was written and not
		// an error page.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, cabecera);

		// The way back carries the root folder, and a manager rebuilt from that intent lists the
		// new picto.
		Intent vuelta = shadowOf(mostrar).getNextStartedActivity();
		assertEquals(manager.raiz.getPath(), vuelta.getStringExtra("direccionActual"));
		Robolectric.buildActivity(GestorPictos.class, vuelta).setup();
		assertTrue(manager.nombres().contains("perro"));
	}

	@Test
	public void noResultsGiveTheirNoticeAndReopenTheForm() throws Exception {
		apuntarAlServidor(true);
		manager.abrir();
		buscar("zzz", 1);
		// When there are no results, the positive answer reopens the search form, which still has
		// its ed_buscar field.
		assertEquals("No results were found", shadowOf(dialogo()).getMessage().toString());
		responder(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialogo().isShowing());
		assertTrue(dialogo().findViewById(R.id.ed_buscar) != null);
	}

	@Test
	public void anUnreachableServerGivesServiceNotAvailable() throws Exception {
		apuntarAlServidor(false);
		manager.abrir();
		buscar("pe", 1);
		assertEquals("Service not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theBlackAndWhiteSetReachesTheServerWhole() throws Exception {
		apuntarAlServidor(true);
		manager.abrir();
		buscar("pe", 0);
		Intent resultados = shadowOf(manager.gestor).getNextStartedActivity();
		assertEquals(2, resultados.getStringArrayExtra("urlsThumbs").length);
		assertTrue(resultados.getStringArrayExtra("urlsThumbs")[0].contains("/bn/"));
	}

	@Test
	public void withoutANetworkTheWifiDialogShows() throws Exception {
		manager.abrir();
		ConnectivityManager red = (ConnectivityManager) manager.gestor.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, choosing the search shows the connection notice and never
		// reaches a server.
		shadowOf(red).setActiveNetworkInfo(null);
		manager.nombrar("perro");
		shadowOf(dialogo()).clickOnItem(1);
		assertEquals("An Internet connection is needed", shadowOf(dialogo()).getMessage().toString());
	}

	/**
	 * Sets the two fields that parsearRespuesta reads, calls the private method by reflection and
	 * returns the count it set.
	 */
	int parsear(String respuesta, String pedidos) throws Exception {
		manager.gestor.jsonOb = new JSONObject(respuesta);
		manager.gestor.nresultados = pedidos;
		ReflectionHelpers.callInstanceMethod(manager.gestor, "parsearRespuesta");
		return manager.gestor.resultados_finales;
	}

	@Test
	public void parsearRespuestaTakesAtMostTheResultsAskedAndLeavesMissingSymbolsEmpty() throws Exception {
		manager.abrir();
		String dos = "\"symbols\":[{\"imagePNGURL\":\"a\",\"thumbnailURL\":\"ta\"},{\"imagePNGURL\":\"b\",\"thumbnailURL\":\"tb\"}]}";
		// The traces show that the count is the smaller of totalItemCount and the number asked: 2
		// and 10 give 2, and 2 and 1 give 1. Here total 4 with ask 5 gives 4 slots, of which only
		// two symbols exist, so the arrays end in two nulls.
		assertEquals(2, parsear("{\"totalItemCount\":2," + dos, "10"));
		assertEquals(1, parsear("{\"totalItemCount\":2," + dos, "1"));
		assertArrayEquals(new String[] {"a"}, manager.gestor.urlsImagenes);
		assertEquals(4, parsear("{\"totalItemCount\":4," + dos, "5"));
		assertArrayEquals(new String[] {"a", "b", null, null}, manager.gestor.urlsImagenes);
		assertArrayEquals(new String[] {"ta", "tb", null, null}, manager.gestor.urlsThumbs);
		assertEquals(0, parsear("{\"totalItemCount\":0,\"symbols\":[]}", "5"));
	}
}
