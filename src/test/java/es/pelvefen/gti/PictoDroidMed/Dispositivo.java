package es.pelvefen.gti.PictoDroidMed;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's part for the start and the tests: a card in the state asked for, the answer to
 * the TTS data check, and real time passing for the app's worker threads and Timers.
 */
public class Dispositivo {

	/** The controller of the activity that arrancar started last, to leave it and come back. */
	static ActivityController<? extends Activity> controlador;

	/** Starts PantallaPrincipal on a writable card and answers its TTS data check. */
	public static PantallaPrincipal arrancar(int respuestaTts) throws Exception {
		return (PantallaPrincipal) arrancar(new Intent(RuntimeEnvironment.getApplication(), PantallaPrincipal.class), Environment.MEDIA_MOUNTED, respuestaTts);
	}

	/**
	 * Starts the activity of lanzador with the card in estadoTarjeta. The TTS data check is
	 * answered while the activity is paused, as on a device, then it waits until the grid shows.
	 */
	public static Activity arrancar(Intent lanzador, String estadoTarjeta, int respuestaTts) throws Exception {
		ShadowEnvironment.setExternalStorageState(estadoTarjeta);
		Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
		controlador = Robolectric.buildActivity(clase, lanzador).setup();
		Activity actividad = controlador.get();
		controlador.pause();
		shadowOf(actividad).receiveResult(shadowOf(actividad).getNextStartedActivityForResult().intent, respuestaTts, null);
		controlador.resume();
		// The speech engine, when the app made one, tells it that it is ready.
		TextToSpeech motor = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (motor != null) {
			shadowOf(motor).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
		GridView grid = (GridView) actividad.findViewById(R.id.gridPictos);
		for (int i = 0; i < 100 && grid.getChildCount() == 0; i++) {
			esperar(50);
		}
		return actividad;
	}

	/** Lets ms of real time pass while the main looper runs. */
	public static void esperar(long ms) throws InterruptedException {
		long fin = System.currentTimeMillis() + ms;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		} while (System.currentTimeMillis() < fin);
	}

	public static SharedPreferences configuracion() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("configuracion", Context.MODE_PRIVATE);
	}

	/** The folder of a user on the card. */
	public static File usuario(String nombre) {
		return new File(Environment.getExternalStorageDirectory(), "PictoDroidMed/" + nombre);
	}

	/** Writes texto into the file ruta, making its folders. */
	public static File escribir(File ruta, String texto) throws Exception {
		ruta.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(ruta);
		out.write(texto.getBytes("UTF-8"));
		out.close();
		return ruta;
	}

	static final int CON_VOZ = TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;

	/**
	 * Managed dialogs as a device runs them: the dialog is created before onPrepareDialog, so its
	 * views are there to be prepared. Robolectric's own shadow prepares it before creating it.
	 */
	@Implements(Activity.class)
	public static class Dialogos extends ShadowActivity {
		@RealObject Activity actividad;

		@Implementation
		protected boolean showDialog(int id, Bundle argumentos) {
			return reflector(DialogosReales.class, actividad).showDialog(id, argumentos);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(DialogosReales.class, actividad).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(DialogosReales.class, actividad).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface DialogosReales {
		@Direct boolean showDialog(int id, Bundle argumentos);

		@Direct void dismissDialog(int id);

		@Direct void removeDialog(int id);
	}
}
