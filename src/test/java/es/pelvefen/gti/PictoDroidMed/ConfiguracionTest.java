/*
 * Tests each settings tab by changing its spinners or buttons, leaving the tab, and then checking
 * the stored values and the main screen that Dispositivo.arrancar starts. abrir opens
 * Configuracion on a tab and builds that tab's activity itself from the tab's content intent,
 * keeping its controller. salir pauses and stops that controller, which is where
 * TabConfigMayMinMarco writes its choices. Some tabs save on selection, which the language test
 * asserts before salir.
 */
package es.pelvefen.gti.PictoDroidMed;

import static es.pelvefen.gti.PictoDroidMed.Dispositivo.CON_VOZ;
import static es.pelvefen.gti.PictoDroidMed.Dispositivo.arrancar;
import static es.pelvefen.gti.PictoDroidMed.Dispositivo.configuracion;
import static es.pelvefen.gti.PictoDroidMed.Dispositivo.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

	/**
	 * The controller of the tab opened last; salir acts on it.
	 */
	ActivityController<? extends Activity> controlador;
	/**
	 * Kept so the tab labels can be read after the settings reopen.
	 */
	Configuracion configuracionAbierta;

	/**
	 * Opens the settings on tab pestanha and returns that tab's activity, which the device's tab
	 * host starts from the tab's intent.
	 */
	Activity abrir(int pestanha) throws Exception {
		configuracionAbierta = Robolectric.setupActivity(Configuracion.class);
		TabHost tabs = configuracionAbierta.getTabHost();
		tabs.setCurrentTab(pestanha);
		// The TabHost shadow gives the current TabSpec, and that spec's shadow gives the Intent
		// the tab was made with.
		Intent contenido = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		controlador = Robolectric.buildActivity(Class.forName(contenido.getComponent().getClassName()).asSubclass(Activity.class), contenido).setup();
		// Runs the main looper briefly so work posted during setup has happened before the tab is
		// used.
		esperar(20);
		return controlador.get();
	}

	void elegir(Activity pestanha, int spinner, int posicion) throws Exception {
		((Spinner) pestanha.findViewById(spinner)).setSelection(posicion);
		esperar(20);
	}

	void salir() {
		controlador.pause().stop();
	}

	@Test
	public void audioTabTurnsTheVoiceOff() throws Exception {
		Activity pestanha = abrir(0);
		elegir(pestanha, R.id.spinnerAudio, 1);
		salir();
		// Audio position 1 stores 1. The main screen still sets the title "YO" on a tap, but no
		// TextToSpeech instance is ever made.
		assertEquals(1, configuracion().getInt("audio", 0));
		PantallaPrincipal p = arrancar(CON_VOZ);
		PantallaPrincipalTest.tocar(p, 0);
		assertEquals("YO", PantallaPrincipalTest.titulo(p));
		assertEquals(null, org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void choosingADisplayLanguageRestartsTheSettingsInThatLanguage() throws Exception {
		Activity pestanha = abrir(0);
		elegir(pestanha, R.id.spinnerIdioma, 2);
		// Choosing a display language finishes the tab and starts Configuracion again, so the new
		// locale applies.
		assertTrue(pestanha.isFinishing());
		assertEquals(Configuracion.class.getName(), shadowOf(pestanha).getNextStartedActivity().getComponent().getClassName());
		salir();
		// Position 2 of the display language spinner is stored as "Français", and the reopened
		// tabs and the main screen's first cell follow it.
		assertEquals("Français", configuracion().getString("idioma", ""));
		abrir(0);
		assertEquals("Audio et langue", shadowOf(shadowOf(configuracionAbierta.getTabHost()).getCurrentTabSpec()).getIndicatorLabel());
		assertEquals("MOI", PantallaPrincipalTest.textos(arrancar(CON_VOZ)).get(0));
	}

	@Test
	public void choosingASynthesizerLanguageSavesItsCodeAndCountry() throws Exception {
		elegir(abrir(0), R.id.spinnerIdiomaSint, 3);
		// Position 3 stores code "de" and country "DE", asserted before leaving, so this tab saves
		// on selection.
		assertEquals("de", configuracion().getString("idiomaSintetizador", ""));
		assertEquals("DE", configuracion().getString("ciudadSintetizador", ""));
		salir();
		// With English display and German voice, the title shows the English text "I" while the
		// engine speaks "ich".
		configuracion().edit().putString("idioma", "English").commit();
		PantallaPrincipal p = arrancar(CON_VOZ);
		PantallaPrincipalTest.tocar(p, 0);
		assertEquals("I", PantallaPrincipalTest.titulo(p));
		assertEquals("ich", PantallaPrincipalTest.voz().getLastSpokenText());
	}

	@Test
	public void columnsAndRowsChangeTheGrid() throws Exception {
		Activity pestanha = abrir(1);
		elegir(pestanha, R.id.spinnerColumnas, 2);
		elegir(pestanha, R.id.spinnerFilas, 0);
		salir();
		// Column position 2 maps to 4 and row position 0 to 2, so the grid shows 4 columns of 2
		// rows, 8 cells.
		assertEquals(4, configuracion().getInt("columnas", 0));
		assertEquals(2, configuracion().getInt("filas", 0));
		PantallaPrincipal p = arrancar(CON_VOZ);
		assertEquals(4, PantallaPrincipalTest.grid(p).getNumColumns());
		assertEquals(8, PantallaPrincipalTest.textos(p).size());
	}

	@Test
	public void caseFrameAndPressModeChangeTheCells() throws Exception {
		Activity pestanha = abrir(2);
		elegir(pestanha, R.id.spinnerMayMin, 1);
		elegir(pestanha, R.id.spinnerMarco, 1);
		elegir(pestanha, R.id.spinnerPulsacion, 1);
		salir();
		PantallaPrincipal p = arrancar(CON_VOZ);
		// Lower case gives "yo". No frame gives a black marcoPicto with zero padding, and touch
		// mode acts on a plain down and up 50 ms apart.
		assertEquals("yo", PantallaPrincipalTest.textos(p).get(0));
		View celda = PantallaPrincipalTest.grid(p).getChildAt(0);
		assertEquals(p.getResources().getColor(R.color.negro), ((ColorDrawable) celda.findViewById(R.id.marcoPicto).getBackground()).getColor());
		assertEquals(0, celda.findViewById(R.id.picto).getPaddingLeft());
		long t = SystemClock.uptimeMillis();
		celda.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		celda.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals("yo", PantallaPrincipalTest.titulo(p));
	}

	@Test
	public void coloursAndTextSizesChangeTheMainScreenWithinTheirBounds() throws Exception {
		Activity pestanha = abrir(3);
		elegir(pestanha, R.id.spinnerFondo, 8);
		elegir(pestanha, R.id.spinnerTexto, 0);
		TabConfigColoresTamanhos colores = (TabConfigColoresTamanhos) pestanha;
		colores.aumentarTamanhoTextoPicto(null);
		// Forty decreases stop at the lower bound, so the title size reads 10.
		for (int i = 0; i < 40; i++) {
			colores.disminuirTamanhoTextoTitulo(null);
		}
		assertEquals("10", ((TextView) pestanha.findViewById(R.id.tamanhoTextoTitulo)).getText().toString());
		salir();
		PantallaPrincipal p = arrancar(CON_VOZ);
		assertEquals(p.getResources().getColor(R.color.transparente), ((ColorDrawable) p.findViewById(R.id.pantallaPrincipal).getBackground()).getColor());
		TextView texto = (TextView) PantallaPrincipalTest.grid(p).getChildAt(0).findViewById(R.id.textoPicto);
		assertEquals(p.getResources().getColor(R.color.amarillo), texto.getCurrentTextColor());
		// Text size in sp is pixels divided by scaledDensity; it is 21 after the one increase.
		assertEquals(21f, texto.getTextSize() / p.getResources().getDisplayMetrics().scaledDensity, 0.01);
		assertEquals(10, configuracion().getInt("tamanhoTextoTitulo", 0));

		// With 50 stored, an increase leaves 50, so 50 is the upper bound. The reopened tab also
		// maps the stored colour back to position 8.
		configuracion().edit().putInt("tamanhoTextoPicto", 50).commit();
		colores = (TabConfigColoresTamanhos) abrir(3);
		assertEquals(8, ((Spinner) colores.findViewById(R.id.spinnerFondo)).getSelectedItemPosition());
		colores.aumentarTamanhoTextoPicto(null);
		assertEquals("50", ((TextView) colores.findViewById(R.id.tamanhoTextoPicto)).getText().toString());
	}

	@Test
	public void backOnEachTabOpensTheMainScreen() throws Exception {
		// The settings have four tabs, indexes 0 to 3.
		for (int i = 0; i < 4; i++) {
			Activity pestanha = abrir(i);
			pestanha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(pestanha.isFinishing());
			assertEquals(PantallaPrincipal.class.getName(), shadowOf(pestanha).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void theTabsMapPositionsToValuesAndBack() {
		// Created with new and no lifecycle, since the mapping methods need no views. Positions 0
		// and 1 give 2 and 3 columns, and row positions 2 and 7 both give 4.
		TabConfigColumnasFilas columnasFilas = new TabConfigColumnasFilas();
		assertEquals(List.of(2, 3, 4, 4), List.of(columnasFilas.numeroColumnasSeleccionado(0), columnasFilas.numeroColumnasSeleccionado(1), columnasFilas.numeroFilasSeleccionado(2), columnasFilas.numeroFilasSeleccionado(7)));
		assertEquals(List.of(0, 1, 2, 2), List.of(columnasFilas.seleccionarEnSpinnerNumeroColumnas(2), columnasFilas.seleccionarEnSpinnerNumeroFilas(3), columnasFilas.seleccionarEnSpinnerNumeroColumnas(4), columnasFilas.seleccionarEnSpinnerNumeroFilas(5)));
		TabConfigColoresTamanhos colores = new TabConfigColoresTamanhos();
		// Every colour position from 0 to 8 survives the round trip through its colour resource.
		for (int posicion = 0; posicion < 9; posicion++) {
			assertEquals(posicion, colores.comprobarPosicionDeColor(colores.comprobarColorDePosicion(posicion)));
		}
		assertEquals(R.color.transparente, colores.comprobarColorDePosicion(8));
	}
}
