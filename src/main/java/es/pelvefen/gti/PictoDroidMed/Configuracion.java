/*
 * Builds a full-screen settings screen with four tabs, each hosting its own settings activity.
 * onCreate sets the window, loads the layout and stores the TabHost and resources, then calls the
 * four add methods. Each one builds an Intent for its activity and a TabSpec with an icon; the tag
 * and the visible label are the same localized string. Tabs appear in the order they are added,
 * and the first one, audio and language, is selected at start.
 */
package es.pelvefen.gti.PictoDroidMed;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

public class Configuracion extends TabActivity {
	
	private Resources misResources;
	/**
	 * Static, so every instance shares it. It is assigned in onCreate before any add method reads
	 * it.
	 */
	private static TabHost miTabHost;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // NO_TITLE
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FULLSCREEN
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // KEEP SCREEN ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Establecemos el volumen de medios como el volumen a cambiar por defecto
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.configuracion);
        
        miTabHost=getTabHost();
        misResources = getResources(); 
     
        // The order of these calls fixes the tab order, and with it the indices that setCurrentTab
        // uses.
        addTabConfigAudioIdioma();
        addTabConfigColumnasFilas();
        addTabConfigMayMinMarco();
        addTabConfigColoresTamanhos();
        
        miTabHost.setCurrentTab(0);
   
    }
    
    private void addTabConfigAudioIdioma() { 
    	Intent i1 = new Intent(this, TabConfigAudioIdioma.class); 
    	// The tag comes from a string resource, so it follows the device language. The same text
    	// is reused as the label.
    	TabHost.TabSpec spec = miTabHost.newTabSpec(getResources().getString(R.string.audioEIdioma));
    	spec.setIndicator(getResources().getString(R.string.audioEIdioma), misResources.getDrawable(R.drawable.audioidioma)); 
    	// Passing an Intent makes the TabHost start that activity and show its window as this
    	// tab's content.
    	spec.setContent(i1);
    	miTabHost.addTab(spec);
    }
    
    private void addTabConfigColumnasFilas() { 
    	Intent i1 = new Intent(this, TabConfigColumnasFilas.class); 
    	TabHost.TabSpec spec = miTabHost.newTabSpec(getResources().getString(R.string.columnasYFilas)); 
    	spec.setIndicator(getResources().getString(R.string.columnasYFilas), misResources.getDrawable(R.drawable.columnasfilas)); 
    	spec.setContent(i1);
    	miTabHost.addTab(spec);
    } 
    
    private void addTabConfigMayMinMarco() { 
    	Intent i1 = new Intent(this, TabConfigMayMinMarco.class); 
    	TabHost.TabSpec spec = miTabHost.newTabSpec(getResources().getString(R.string.mayMinMarco));
    	spec.setIndicator(getResources().getString(R.string.mayMinMarco), misResources.getDrawable(R.drawable.mayminmarco)); 
    	spec.setContent(i1);
    	miTabHost.addTab(spec);
    }
    
    private void addTabConfigColoresTamanhos() { 
    	Intent i1 = new Intent(this, TabConfigColoresTamanhos.class); 
    	TabHost.TabSpec spec = miTabHost.newTabSpec(getResources().getString(R.string.coloresYTamanhos));
    	spec.setIndicator(getResources().getString(R.string.coloresYTamanhos), misResources.getDrawable(R.drawable.colorestamanhos)); 
    	spec.setContent(i1);
    	miTabHost.addTab(spec);
    }
    
	public void onConfigurationChanged(Configuration newConfig) {
 	      super.onConfigurationChanged(newConfig);

   	}
    
}
