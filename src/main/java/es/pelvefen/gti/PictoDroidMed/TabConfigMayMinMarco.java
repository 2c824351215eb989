package es.pelvefen.gti.PictoDroidMed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import java.util.Locale;

/**
 * Settings tab for upper or lower case text, picto frame and press mode. Each is stored as its
 * spinner position: "mayMin" (0 upper, 1 lower), "marco" (0 with frame, 1 without) and
 * "pulsacion" (0 tap and long press, 1 touch), persisted on pause.
 */
public class TabConfigMayMinMarco extends Activity {

	NoTitleSpinner spinnerMayMin, spinnerMarco, spinnerPulsacion;
	SharedPreferences configuracion;
	Locale locale;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//Establecemos la pantalla completa
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//Se indica que los botones del control del volumen se asociaran con el stream de musica
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.tabconfigmayminmarco);
	}

	@Override
	protected void onResume() {
		super.onResume();

		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
		spinnerMayMin = iniciarSpinner(R.id.spinnerMayMin, R.array.mayMin, configuracion.getInt("mayMin", 0));
		spinnerMarco = iniciarSpinner(R.id.spinnerMarco, R.array.marco, configuracion.getInt("marco", 0));
		spinnerPulsacion = iniciarSpinner(R.id.spinnerPulsacion, R.array.pulsacion, configuracion.getInt("pulsacion", 0));
	}

	private NoTitleSpinner iniciarSpinner(int id, int opciones, int posicion) {
		NoTitleSpinner spinner = (NoTitleSpinner) findViewById(id);
		ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, R.layout.itemseleccionadospinners, getResources().getStringArray(opciones));
		adaptador.setDropDownViewResource(R.layout.itemsspinners);
		spinner.setAdapter(adaptador);
		spinner.setSelection(posicion, true);
		return spinner;
	}

	@Override
	protected void onPause() {
		super.onPause();
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configuracion.edit();
		editor.putInt("mayMin", spinnerMayMin.getSelectedItemPosition());
		editor.putInt("marco", spinnerMarco.getSelectedItemPosition());
		editor.putInt("pulsacion", spinnerPulsacion.getSelectedItemPosition());
		editor.commit();

		// The locale is reapplied from the synthesizer code, default "es", as in the other tabs.
		locale = new Locale(configuracion.getString("idiomaSintetizador","es"));
		Locale.setDefault(locale);
		Configuration configuracion = new Configuration();
		configuracion.locale = locale;
		getBaseContext().getResources().updateConfiguration(configuracion,getBaseContext().getResources().getDisplayMetrics());
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Back finishes this screen and opens PantallaPrincipal, consuming the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent evento) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			startActivity(new Intent(this, PantallaPrincipal.class));
			return true;
		} else {
			return super.onKeyDown(keyCode, evento);
		}
	}

}
