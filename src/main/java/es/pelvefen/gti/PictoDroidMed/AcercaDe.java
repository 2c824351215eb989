/*
 * Shows a full-screen about screen and turns the web addresses in its five text views into
 * tappable links. When the user presses Back, it goes to the main screen. onCreate sets the window
 * flags, loads the layout, finds the views and then links them. onKeyDown replaces the default
 * Back behaviour: it finishes this activity and starts PantallaPrincipal.
 */
package es.pelvefen.gti.PictoDroidMed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AcercaDe extends Activity {
	
	TextView textoDescripcion;
	TextView enlaceManual;
	TextView agradecimientosUno;
	TextView agradecimientosDos;
	TextView agradecimientosTres;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       // NO_TITLE
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       // FULLSCREEN
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
       // KEEP SCREEN ON
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       // Establecemos el volumen de medios como el volumen a cambiar por defecto
   	   setVolumeControlStream(AudioManager.STREAM_MUSIC);   
       
       setContentView(R.layout.acercade);
       
       textoDescripcion = (TextView)findViewById(R.id.textoDescripcion);
       enlaceManual= (TextView)findViewById(R.id.enlaceManual);
       agradecimientosUno= (TextView)findViewById(R.id.agradecimientosUno);
       agradecimientosDos= (TextView)findViewById(R.id.agradecimientosDos);
       agradecimientosTres= (TextView)findViewById(R.id.agradecimientosTres);
       
       // Linkify needs the views already found, so these calls come after the findViewById
       // lookups. Only web URLs become links; e-mail and phone patterns are left as text.
       Linkify.addLinks(textoDescripcion, Linkify.WEB_URLS);
       Linkify.addLinks(enlaceManual, Linkify.WEB_URLS);
       Linkify.addLinks(agradecimientosUno, Linkify.WEB_URLS);
       Linkify.addLinks(agradecimientosDos, Linkify.WEB_URLS);
       Linkify.addLinks(agradecimientosTres, Linkify.WEB_URLS);
       
       
		}
	
	  @Override 
		public void onConfigurationChanged(Configuration newConfig) {
	 	      super.onConfigurationChanged(newConfig);

	   	}
	
 	@Override    
	public boolean onKeyDown(int keycode, KeyEvent evento) {    
	    boolean manejado = false;    
	    switch (keycode) {    
	    // Back closes this screen and starts the main screen explicitly, rather than relying on
	    // whatever is below it on the back stack.
	    case KeyEvent.KEYCODE_BACK:    
	        this.finish(); 
	        startActivity (new Intent(this, PantallaPrincipal.class) );    
	        manejado = true;    
	        break;    
	    }    
	    // Back returns true and never reaches super. Every other key gets the default handling.
	    manejado = manejado || super.onKeyDown(keycode, evento);    
	    return manejado;    
	}
 	

    
}
