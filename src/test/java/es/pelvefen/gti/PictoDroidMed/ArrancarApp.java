package es.pelvefen.gti.PictoDroidMed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the device. It starts the manifest's launcher activity, answers the
 * TTS data check as a device with voice data does, runs the main looper until the grid shows,
 * saves a screenshot to target/pantalla.png and prints the texts in the grid. Not part of the
 * default test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrancarApp {

	@Test
	public void arrancar() throws Exception {
		Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity actividad = Dispositivo.arrancar(lanzador, Environment.MEDIA_MOUNTED, Dispositivo.CON_VOZ);

		View ventana = actividad.getWindow().getDecorView();
		Bitmap captura = Bitmap.createBitmap(ventana.getWidth(), ventana.getHeight(), Bitmap.Config.ARGB_8888);
		ventana.draw(new Canvas(captura));
		FileOutputStream salida = new FileOutputStream("target/pantalla.png");
		captura.compress(Bitmap.CompressFormat.PNG, 100, salida);
		salida.close();

		GridView grid = (GridView) actividad.findViewById(R.id.gridPictos);
		System.out.println("Pictos en la pantalla (captura en target/pantalla.png):");
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(R.id.textoPicto)).getText());
		}
	}

}
