/*
 * Settings screen for the audio mode and for the app and synthesizer languages, with every value
 * kept in the "configuracion" shared preferences. Each onResume rebuilds three spinners, restores
 * their saved selections and attaches listeners. Choosing a new app language applies that locale
 * at once and reopens Configuracion. Choosing a synthesizer language saves its language and
 * country codes straight away. onPause saves the audio position, the app language name and the
 * synthesizer codes, then applies the locale for the saved language name. seHabilitaCambioIdioma
 * is shared by the app-language listener and onPause, so restoring a saved selection does not
 * cause a restart.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.Locale;

public class TabConfigAudioIdioma extends Activity{

	NoTitleSpinner spinnerAudio, spinnerIdioma, spinnerModo, spinnerTipoEntrada, spinnerIdiomaSint;
	ArrayAdapter <String> adaptadorAudio, adaptadorIdioma, adaptadorModo, adaptadorTipoEntrada, adaptadorIdiomaSint;
	Locale locale;
	SharedPreferences configuracion;
	/**
	 * idiomaSeleccionadoSint is the input read by comprobarIdiomaSintetizador and
	 * comprobarCiudadSintetizador, so it must be set before either of them is called.
	 */
	String idiomaSeleccionado, idiomaSeleccionadoSint;
	String[] audio, modo, tipoEntrada;
	/**
	 * These display names are what gets saved under "idioma" and what the listeners and onPause
	 * compare against when they choose a locale code.
	 */
	String[] idioma = {"English", "Español", "Français", "Deutsch", "Italiano"};
	String[] idioma_sint = {"English", "Español", "Français", "Deutsch", "Italiano"};
	int posicionAudio = 0, posicionIdioma = 0, posicionModo = 0, posicionTipoEntrada = 0;
	boolean existeTTS = false;
	/**
	 * Starts false and is reset in onPause, so the first selection callback after each onResume
	 * only arms the flag.
	 */
	boolean seHabilitaCambioIdioma = false;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//Establecemos la pantalla completa
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//Se indica que los botones del control del volumen se asociaran con el stream de musica
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.tabconfigaudioidioma);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//Inicios del spinner de audio
		audio = getResources().getStringArray(R.array.audio); 
		spinnerAudio = (NoTitleSpinner) findViewById(R.id.spinnerAudio);
		adaptadorAudio = new ArrayAdapter<String>(this, R.layout.itemseleccionadospinners, audio);
		adaptadorAudio.setDropDownViewResource(R.layout.itemsspinners);
		spinnerAudio.setAdapter(adaptadorAudio); 
		
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE); 		
		// When the key is missing this defaults to true; only a stored false disables the audio
		// spinner.
		existeTTS = configuracion.getBoolean("existeTTS",true);
		// The saved value is a position in R.array.audio, not the item text.
		spinnerAudio.setSelection(configuracion.getInt("audio",0), true);
		if(existeTTS == false)
			spinnerAudio.setEnabled(false);
		
		//Inicios del spinner del idioma
		
		spinnerIdioma = (NoTitleSpinner) findViewById(R.id.spinnerIdioma);
		adaptadorIdioma = new ArrayAdapter<String>(this, R.layout.itemseleccionadospinners, idioma);
		adaptadorIdioma.setDropDownViewResource(R.layout.itemsspinners);
		spinnerIdioma.setAdapter(adaptadorIdioma);
		
		spinnerIdiomaSint = (NoTitleSpinner) findViewById(R.id.spinnerIdiomaSint);
		adaptadorIdiomaSint = new ArrayAdapter<String>(this, R.layout.itemseleccionadospinners, idioma_sint);
		adaptadorIdiomaSint.setDropDownViewResource(R.layout.itemsspinners);
		spinnerIdiomaSint.setAdapter(adaptadorIdiomaSint);
		
		// Compares the saved name with each item, ignoring case. On a match, contador is set to
		// length - 1, so the loop's own increment ends it. With the default "Español" this selects
		// position 1; a name that matches nothing leaves the spinner on its default position.
		for(int contador = 0; contador < idioma.length; contador++){
			if (spinnerIdioma.getItemAtPosition(contador).toString().equalsIgnoreCase(configuracion.getString("idioma","Español"))){
				spinnerIdioma.setSelection(contador);
				contador = idioma.length - 1;
			}
		}
		
		// Turns the saved language code back into a position that follows the order of
		// idioma_sint: en→0, es→1, fr→2, de→3, it→4. An unmatched code leaves the selection
		// unchanged.
		if (configuracion.getString("idiomaSintetizador","es").equalsIgnoreCase("es"))
			spinnerIdiomaSint.setSelection(1);
		else if (configuracion.getString("idiomaSintetizador","es").equalsIgnoreCase("en"))
			spinnerIdiomaSint.setSelection(0);
		else if (configuracion.getString("idiomaSintetizador","es").equalsIgnoreCase("fr"))
			spinnerIdiomaSint.setSelection(2);
		else if (configuracion.getString("idiomaSintetizador","es").equalsIgnoreCase("de"))
			spinnerIdiomaSint.setSelection(3);
		else if (configuracion.getString("idiomaSintetizador","es").equalsIgnoreCase("it"))
			spinnerIdiomaSint.setSelection(4);
		else if (configuracion.getString("idiomaSintetizador","es").equalsIgnoreCase("ro"))
			spinnerIdiomaSint.setSelection(5);
		
		//Evento para detectar el cambio de idioma y aplicarlo en la app
		spinnerIdioma.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        // The spinner also calls this for the selection restored in onResume. With the flag
	        // still false, that call only sets the flag, so only later choices change the locale.
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	
	        	if (seHabilitaCambioIdioma){
	        		// "English", and any name not listed here, falls through to "en".
	        		if (spinnerIdioma.getItemAtPosition(position).toString().equals("Español"))
	        			locale = new Locale("es");
	        		else if (spinnerIdioma.getItemAtPosition(position).toString().equals("Français"))
	        			locale = new Locale("fr");
	        		else if (spinnerIdioma.getItemAtPosition(position).toString().equals("Deutsch"))
	        			locale = new Locale("de");
	                else if (spinnerIdioma.getItemAtPosition(position).toString().equals("Italiano"))
	        			locale = new Locale("it");
	                else if (spinnerIdioma.getItemAtPosition(position).toString().equals("Român"))
	        			locale = new Locale("ro");
	        		else
	        			locale = new Locale("en");
	        		// Updating the base context's resources makes strings loaded after this point
	        		// use the new language.
	        		Locale.setDefault(locale);
	        		Configuration configuracion = new Configuration();
	        		configuracion.locale = locale;
	        		getBaseContext().getResources().updateConfiguration(configuracion, getBaseContext().getResources().getDisplayMetrics());	        		
	        		// The new choice is not written here. finish() inside reinicializarActividad
	        		// leads to onPause, which saves the selected name through idiomaSeleccionado.
	        		reinicializarActividad();
	        	}
	        	
	        	seHabilitaCambioIdioma = true;
	        }

			
			public void onNothingSelected(AdapterView<?> parentView) {
	        }
	    });
		
		//Evento para detectar el cambio de idioma del sintetizador
		spinnerIdiomaSint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	
	        	// This must come before the two comprobar calls below, because they read this
	        	// field. For example, "Deutsch" stores "de" and "DE".
	        	idiomaSeleccionadoSint = spinnerIdiomaSint.getItemAtPosition(position).toString();
	        	configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
	            SharedPreferences.Editor editor = configuracion.edit();
	    		editor.putString("idiomaSintetizador", comprobarIdiomaSintetizador());
	    		editor.putString("ciudadSintetizador", comprobarCiudadSintetizador());
	    	    editor.commit();	        	
	        }

			
			public void onNothingSelected(AdapterView<?> parentView) {
	        }
	    });
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Disarms the listener so the initial callback on the next resume does not trigger another
		// restart.
		seHabilitaCambioIdioma = false;
		// The saves run first so that the getString below reads the language that was just chosen.
		audioSeleccionado();
		idiomaSeleccionado();
		idiomaSeleccionadoSint();
		
		// The save helpers have just reassigned configuracion, so this read sees their commits.
		// For example, "Italiano" gives Locale "it".
		String lang = configuracion.getString("idioma", "Español");
		if (lang.equals("Español"))
			locale = new Locale("es");
		else if (lang.equals("Français"))
			locale = new Locale("fr");
		else if (lang.equals("Deutsch"))
			locale = new Locale("de");
		else if (lang.equals("Italiano"))
			locale = new Locale("it");
		else if (lang.equals("Român"))
			locale = new Locale("ro");
		else
			locale = new Locale("en");	
		Locale.setDefault(locale);
		// This local Configuration hides the SharedPreferences field of the same name for the rest
		// of the method.
		Configuration configuracion = new Configuration();
		configuracion.locale = locale;
		getBaseContext().getResources().updateConfiguration(configuracion, getBaseContext().getResources().getDisplayMetrics());
	}
	
	private void audioSeleccionado() {
		posicionAudio = spinnerAudio.getSelectedItemPosition();
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		editor.putInt("audio", posicionAudio);
	    editor.commit();		
	}
	
	private void idiomaSeleccionado() {
		idiomaSeleccionado = spinnerIdioma.getSelectedItem().toString();
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		editor.putString("idioma", idiomaSeleccionado);
	    editor.commit();		
	}
	
	private void idiomaSeleccionadoSint() {
		idiomaSeleccionadoSint = spinnerIdiomaSint.getSelectedItem().toString();
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		editor.putString("idiomaSintetizador", comprobarIdiomaSintetizador());
		editor.putString("ciudadSintetizador", comprobarCiudadSintetizador());
	    editor.commit();
	}
	
	private void modoSeleccionado() {
		posicionModo = spinnerModo.getSelectedItemPosition();
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		editor.putInt("modo", posicionModo);
	    editor.commit();		
	}
	
	private void tipoEntradaSeleccionado() {
		posicionTipoEntrada = spinnerTipoEntrada.getSelectedItemPosition();
		configuracion = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuracion.edit();
		editor.putInt("tipoEntrada", posicionTipoEntrada);
	    editor.commit();		
	}
	
	/**
	 * Turns the synthesizer display name into a language code. "English", and anything not
	 * matched, gives "en".
	 */
	private String comprobarIdiomaSintetizador(){
		if (idiomaSeleccionadoSint.equalsIgnoreCase("Español"))
			return "es";
		else if (idiomaSeleccionadoSint.equalsIgnoreCase("Français"))
			return "fr";
		else if (idiomaSeleccionadoSint.equalsIgnoreCase("Deutsch"))
			return "de";
		else if (idiomaSeleccionadoSint.equalsIgnoreCase("Italiano"))
			return "it";
		else if (idiomaSeleccionadoSint.equalsIgnoreCase("Român"))
			return "ro";
		else
			return "en";
	}
	
	/**
	 * Gives the country code that goes with comprobarIdiomaSintetizador; the fallback "GB" pairs
	 * with "en".
	 */
	private String comprobarCiudadSintetizador() {
		if (idiomaSeleccionadoSint.equalsIgnoreCase("Español"))
			return "ES";
		else if (idiomaSeleccionadoSint.equalsIgnoreCase("Français"))
			return "FR";
		else if (idiomaSeleccionadoSint.equalsIgnoreCase("Deutsch"))
			return "DE";
		else if (idiomaSeleccionadoSint.equalsIgnoreCase("Italiano"))
			return "IT";
		else if (idiomaSeleccionadoSint.equalsIgnoreCase("Român"))
			return "RO";
		else
			return "GB";
	}
	
	/**
	 * Closes this screen and opens Configuracion, so the layout is built again with the new
	 * locale's strings.
	 */
	private void reinicializarActividad() {
		
		finish();
		startActivity(new Intent(this, Configuracion.class));
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
 }
	
	public boolean onKeyDown(int keyCode, KeyEvent evento) {
	    // Back closes this screen, opens PantallaPrincipal and returns true to consume the key.
	    // Every other key gets the default handling.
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
