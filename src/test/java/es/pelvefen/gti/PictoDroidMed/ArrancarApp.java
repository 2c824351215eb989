package es.pelvefen.gti.PictoDroidMed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: Robolectric is the device. It starts the manifest's launcher activity, answers the
 * TTS data check as a device with voice data does, runs the main looper until the grid shows,
 * saves a screenshot to target/pantalla.png and prints the texts in the grid. Not a test of the
 * default run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrancarApp {

	@Test
	public void arrancar() throws Exception {
		// A device with a writable card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controlador = Robolectric.buildActivity(clase, lanzador).setup();
		Activity actividad = controlador.get();

		// The TTS data check comes back while the activity is paused, as on a device.
		controlador.pause();
		Intent comprobacion = shadowOf(actividad).getNextStartedActivityForResult().intent;
		shadowOf(actividad).receiveResult(comprobacion, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		controlador.resume();

		GridView grid = (GridView) actividad.findViewById(R.id.gridPictos);
		for (int i = 0; i < 200 && grid.getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}

		View ventana = actividad.getWindow().getDecorView();
		Bitmap captura = Bitmap.createBitmap(ventana.getWidth(), ventana.getHeight(), Bitmap.Config.ARGB_8888);
		ventana.draw(new Canvas(captura));
		FileOutputStream salida = new FileOutputStream("target/pantalla.png");
		captura.compress(Bitmap.CompressFormat.PNG, 100, salida);
		salida.close();

		System.out.println("Pictos en la pantalla (captura en target/pantalla.png):");
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(R.id.textoPicto)).getText());
		}
	}

}
