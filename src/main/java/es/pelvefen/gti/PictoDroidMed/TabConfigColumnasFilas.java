/*
 * Settings screen for the picture grid size, with the column count and row count each chosen from
 * "2", "3" or "4". onResume selects spinner positions from the counts stored in the
 * "configuracion" preferences. onPause turns the positions back into counts, saves them, and then
 * applies a locale built from the synthesizer language code.
 */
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

public class TabConfigColumnasFilas extends Activity {
	
	NoTitleSpinner spinnerColumnas, spinnerFilas;
	ArrayAdapter <String> adaptadorColumnas, adaptadorFilas;
	SharedPreferences configuracion;
	String[] columnas = {"2", "3", "4"};
	String[] filas = {"2", "3", "4"};
	Locale locale;
	int posicionColumna = 0, posicionFila = 0;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//Establecemos la pantalla completa
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//Se indica que los botones del control del volumen se asociaran con el stream de musica
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.tabconfigcolumnasfilas);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		spinnerColumnas = (NoTitleSpinner) findViewById(R.id.spinnerColumnas);
		adaptadorColumnas = new ArrayAdapter<String>(this, R.layout.itemseleccionadospinners, columnas);
		adaptadorColumnas.setDropDownViewResource(R.layout.itemsspinners);
		spinnerColumnas.setAdapter(adaptadorColumnas); 
		
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE); 		
		// If nothing is stored, the default of 2 columns selects position 0.
		spinnerColumnas.setSelection(seleccionarEnSpinnerNumeroColumnas(configuracion.getInt("columnas", 2)),true);
		
		spinnerFilas = (NoTitleSpinner) findViewById(R.id.spinnerFilas);
		adaptadorFilas = new ArrayAdapter<String>(this, R.layout.itemseleccionadospinners, filas);
		adaptadorFilas.setDropDownViewResource(R.layout.itemsspinners);
		spinnerFilas.setAdapter(adaptadorFilas); 
		
		// If nothing is stored, the default of 3 rows selects position 1.
		spinnerFilas.setSelection(seleccionarEnSpinnerNumeroFilas(configuracion.getInt("filas",3)),true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		columnaSeleccionado();
		filaSeleccionada();
		
		locale = new Locale(configuracion.getString("idiomaSintetizador","es"));
		Locale.setDefault(locale);
		Configuration configuracion = new Configuration();
		configuracion.locale = locale;
		getBaseContext().getResources().updateConfiguration(configuracion,getBaseContext().getResources().getDisplayMetrics());
	}
	
	private void columnaSeleccionado() {
		posicionColumna = spinnerColumnas.getSelectedItemPosition();
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		// The saved value is the count, not the position. For example, position 2 saves 4 columns.
		editor.putInt("columnas", numeroColumnasSeleccionado(posicionColumna));
	    editor.commit();		
	}
	
	private void filaSeleccionada() {
		posicionFila = spinnerFilas.getSelectedItemPosition();
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		editor.putInt("filas", numeroFilasSeleccionado(posicionFila));
	    editor.commit();		
	}
	
	/**
	 * This follows the order of the columnas array. Any position other than 0 or 1, including -1
	 * when nothing is selected, gives 4.
	 */
	public int numeroColumnasSeleccionado(int posicion) {
		if (posicion == 0)
			return 2;
		else if (posicion == 1)
			return 3;
		else
			return 4;
	}
	
	public int numeroFilasSeleccionado(int posicion) {
		if (posicion == 0)
			return 2;
		else if (posicion == 1)
			return 3;
		else
			return 4;
	}
	
	/**
	 * This is the inverse of numeroColumnasSeleccionado. Any count other than 2 or 3 selects
	 * position 2, which is "4".
	 */
	public int seleccionarEnSpinnerNumeroColumnas(int numero) {
		return (numero == 2) ? 0 : (numero == 3) ? 1 : 2;
	}
	
	public int seleccionarEnSpinnerNumeroFilas(int numero) {
		return (numero == 2) ? 0 : (numero == 3) ? 1 : 2;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
 }
	
	public boolean onKeyDown(int keyCode, KeyEvent evento) {
	    // Back closes this screen, opens PantallaPrincipal and returns true to consume the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	       
	    	//Redirigimos de nuevo a la actividad anterior
      		finish();
      		startActivity(new Intent(this, es.pelvefen.gti.PictoDroidMed.PantallaPrincipal.class));
	       
	        return true;
	    } else {
	        return super.onKeyDown(keyCode, evento);
	    }
	}
	
}
