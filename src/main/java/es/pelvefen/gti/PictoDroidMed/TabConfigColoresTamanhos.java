/*
 * Settings screen for the background and text colours and for two text sizes, all stored in the
 * "configuracion" shared preferences. onResume fills two spinners from R.array.colores and shows
 * the saved sizes as text. Colours are saved as color resource ids, and comprobarColorDePosicion
 * and comprobarPosicionDeColor convert between those ids and spinner positions. The View-taking
 * handlers step the shown sizes by one within 10–50, so the TextViews hold the working values
 * until onPause parses and saves them with the colours. onPause then applies a locale built from
 * the synthesizer language code.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

public class TabConfigColoresTamanhos extends Activity {

	NoTitleSpinner spinnerFondo, spinnerTexto;
	ArrayAdapter <String> adaptadorFondo, adaptadorTexto;
	SharedPreferences configuracion;
	Locale locale;
	String[] colorFondo, colorTexto;
	int posicionColorFondo = 0, posicionColorTexto = 0, tamanhoTextoPictoSeleccionado = 0, tamanhoTextoTituloSeleccionado = 0;
	TextView tamanhoTextoPicto, tamanhoTextoTitulo;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//Establecemos la pantalla completa
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//Se indica que los botones del control del volumen se asociaran con el stream de musica
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.tabconfigcolorestamanhos);	
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//Inicios del spinner de colores del fondo
		colorFondo = getResources().getStringArray(R.array.colores); 
		spinnerFondo = (NoTitleSpinner) findViewById(R.id.spinnerFondo);
		adaptadorFondo = new ArrayAdapter<String>(this,R.layout.itemseleccionadospinners,colorFondo);
		adaptadorFondo.setDropDownViewResource(R.layout.itemsspinners);
		spinnerFondo.setAdapter(adaptadorFondo); 
		
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE); 	
		// If nothing is stored, the default R.color.negro selects position 4.
		spinnerFondo.setSelection(comprobarPosicionDeColor(configuracion.getInt("colorFondo",R.color.negro)),true);
		
		//Inicios del spinner de colores de los textos
		colorTexto = getResources().getStringArray(R.array.colores); 
		spinnerTexto = (NoTitleSpinner) findViewById(R.id.spinnerTexto);
		adaptadorTexto = new ArrayAdapter<String>(this,R.layout.itemseleccionadospinners,colorTexto);
		adaptadorTexto.setDropDownViewResource(R.layout.itemsspinners);
		spinnerTexto.setAdapter(adaptadorTexto); 
		
		// If nothing is stored, the default R.color.blanco selects position 2.
		spinnerTexto.setSelection(comprobarPosicionDeColor(configuracion.getInt("colorTexto",R.color.blanco)),true);
		
		//Inicios de los TextView del tamaño de los textos
		tamanhoTextoPicto = (TextView) findViewById(R.id.tamanhoTextoPicto);
		tamanhoTextoTitulo = (TextView) findViewById(R.id.tamanhoTextoTitulo);
		
		// Defaults are 20 for the pictogram text and 30 for the title. The size handlers then read
		// these TextViews back as numbers.
		tamanhoTextoPicto.setText(String.valueOf(configuracion.getInt("tamanhoTextoPicto",20)));
		tamanhoTextoTitulo.setText(String.valueOf(configuracion.getInt("tamanhoTextoTitulo", 30)));
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		colorFondoSeleccionado();
		colorTextoSeleccionado();
		tamanhoTextoPictoSeleccionado();
		tamanhoTextoTituloSeleccionado();
		
		// The locale is built from the stored synthesizer code ("es" if missing), not from the app
		// language name.
		locale = new Locale(configuracion.getString("idiomaSintetizador","es"));
		Locale.setDefault(locale);
		Configuration configuracion = new Configuration();
		configuracion.locale = locale;
		getBaseContext().getResources().updateConfiguration(configuracion,getBaseContext().getResources().getDisplayMetrics());		
	}
	
	private void colorFondoSeleccionado() {
		posicionColorFondo = spinnerFondo.getSelectedItemPosition();
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		// The value saved is a colour resource id, not a position. For example, position 1 saves
		// R.color.azul.
		editor.putInt("colorFondo", comprobarColorDePosicion(posicionColorFondo));
	    editor.commit();		
	}
	
	private void colorTextoSeleccionado() {
		posicionColorTexto = spinnerTexto.getSelectedItemPosition();
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		editor.putInt("colorTexto", comprobarColorDePosicion(posicionColorTexto));
	    editor.commit();		
	}
	
	/**
	 * Position to colour id; 8 gives transparente and any other position outside 0–6 gives verde.
	 */
	public int comprobarColorDePosicion(int posicion) {
		// These positions must follow the entry order of R.array.colores, which fills both
		// spinners.
		if (posicion == 0)
			return R.color.amarillo;
		else if (posicion == 1)
			return R.color.azul;
		else if (posicion == 2)
			return R.color.blanco;
		else if (posicion == 3)
			return R.color.naranja;
		else if (posicion == 4)
			return R.color.negro;
		else if (posicion == 5)
			return R.color.rojo;
		else if (posicion == 6)
			return R.color.rosa;
		else if (posicion == 8)
			return R.color.transparente;
		else
			return R.color.verde;
	}
	
	/**
	 * Inverse of comprobarColorDePosicion; transparente gives 8 and an unknown id gives 7 (verde).
	 */
	public int comprobarPosicionDeColor(int color) {
		// For each position from 0 to 8, converting to an id here and back gives the same
		// position. For example, 8 → transparente → 8 and 7 → verde → 7.
		if (color == R.color.amarillo)
			return 0;
		else if (color == R.color.azul)
			return 1;
		else if (color == R.color.blanco)
			return 2;
		else if (color == R.color.naranja)
			return 3;
		else if (color == R.color.negro)
			return 4;
		else if (color == R.color.rojo)
			return 5;
		else if (color == R.color.rosa)
			return 6;
		else if (color == R.color.transparente)
			return 8;
		else
			return 7;
	}
	
	public void tamanhoTextoPictoSeleccionado() {
		// The text is only ever set from integers in this class, so it parses back to the size
		// that is shown.
		tamanhoTextoPictoSeleccionado = Integer.parseInt(tamanhoTextoPicto.getText().toString());
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		editor.putInt("tamanhoTextoPicto", tamanhoTextoPictoSeleccionado);
	    editor.commit();		
	}
	
	public void tamanhoTextoTituloSeleccionado() {
		tamanhoTextoTituloSeleccionado = Integer.parseInt(tamanhoTextoTitulo.getText().toString());
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		editor.putInt("tamanhoTextoTitulo", tamanhoTextoTituloSeleccionado);
	    editor.commit();		
	}
	
	public void aumentarTamanhoTextoPicto(View v) { 
        // Increases by one only while the value is below 50, so 49 becomes 50 and 50 stays at 50.
        if (Integer.parseInt(tamanhoTextoPicto.getText().toString())<50)
    		tamanhoTextoPicto.setText(String.valueOf(Integer.parseInt(tamanhoTextoPicto.getText().toString())+1));        
	}
	
	public void disminuirTamanhoTextoPicto(View v) { 
        // Decreases by one only while the value is above 10, so the lowest value this handler
        // gives is 10.
        if (Integer.parseInt(tamanhoTextoPicto.getText().toString())>10)
    		tamanhoTextoPicto.setText(String.valueOf(Integer.parseInt(tamanhoTextoPicto.getText().toString())-1));        
	}
	
	public void aumentarTamanhoTextoTitulo(View v) { 
        // This uses the same 50 ceiling as the pictogram size.
        if (Integer.parseInt(tamanhoTextoTitulo.getText().toString())<50)
    		tamanhoTextoTitulo.setText(String.valueOf(Integer.parseInt(tamanhoTextoTitulo.getText().toString())+1));        
	}
	
	public void disminuirTamanhoTextoTitulo(View v) { 
        // This uses the same 10 floor as the pictogram size.
        if (Integer.parseInt(tamanhoTextoTitulo.getText().toString())>10)
    		tamanhoTextoTitulo.setText(String.valueOf(Integer.parseInt(tamanhoTextoTitulo.getText().toString())-1));        
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
 }
	
	public boolean onKeyDown(int keyCode, KeyEvent evento) {
	    // Back closes this screen, opens PantallaPrincipal and consumes the key.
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
