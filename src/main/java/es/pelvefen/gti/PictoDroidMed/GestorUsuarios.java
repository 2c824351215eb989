/*
 * Lists user profiles, one per subfolder of the PictoDroidMed folder on external storage, and lets
 * the user pick, add or delete one. onCreate builds the root path, fills usuarios from the folder
 * names and checks the row of the user saved in the "configuracion" preferences. Adding a user
 * creates a folder and a list entry; deleting removes the folder tree and the entry. Accepting
 * stores the checked name under "usuario" and opens the main screen. The usuarios list backs the
 * adapter, so each change to it is followed by notifyDataSetChanged.
 */
package es.pelvefen.gti.PictoDroidMed;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class GestorUsuarios extends ListActivity {
	
	ListView lista_usuarios;
	/**
	 * Backs the list adapter. It holds the folder names in sorted order, then any names added
	 * during this session at the end.
	 */
	ArrayList <String>usuarios = new ArrayList<String>();
	/**
	 * Static so that the static crearCarpeta can build paths from it. It is set in onCreate and
	 * stays null until then.
	 */
	static String rutaPrincipalPictos;
	SharedPreferences configuracion;
	String nombre_usuario;
	String usuario;
	
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // NO_TITLE
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FULLSCREEN
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // KEEP SCREEN ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        configuracion = this.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        
        int modo=configuracion.getInt("modo",1);
        // Falls back to "default" when no user has been saved yet.
        usuario=configuracion.getString("usuario","default");
        
        if (modo==0){
        	rutaPrincipalPictos=Environment.getExternalStorageDirectory().getAbsolutePath() + "/PictoDroidMed";
        }
        else
        rutaPrincipalPictos=Environment.getExternalStorageDirectory().getAbsolutePath() + "/PictoDroidMed";
        
        setContentView(R.layout.gestorusuarios);
		// This local shadows the field but refers to the same list object, because getUsuarios
		// returns the field itself.
		ArrayList<String> usuarios =getUsuarios();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, usuarios));
		
		lista_usuarios = getListView();
		lista_usuarios.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Checks the saved user's row, or row 0 if that name is not among the folders.
		lista_usuarios.setItemChecked(getUsuarioId(usuario), true);
		
    }
    
    /**
     * Scans the whole list and keeps the last exact, case-sensitive match. With no match it
     * returns 0: for example, the list [ana, luis] searched for "pedro" gives 0.
     */
    private int getUsuarioId(String usuario) {
    	int id=0;
        for(int i=0; i<usuarios.size(); i++) {
            if(usuarios.get(i).toString().equals(usuario))
            	id=i;
          
        }
        return id;
    }
    
    /**
     * Appends the name of each subdirectory of the root, in sorted File order, to the usuarios
     * field and returns that same field. Plain files are skipped. A missing or unlistable root
     * returns the list unchanged.
     */
    public ArrayList<String> getUsuarios(){
    	File f = new File(rutaPrincipalPictos);

        //Obtenemos los archivos y ordenamos
        File[] archivos = f.listFiles();
        // La carpeta principal puede no existir todavia
        if (archivos == null) {
        	return usuarios;
        }
        // Sorting gives a stable order, since listFiles returns entries in no fixed order.
        Arrays.sort(archivos);

        for (int i = 0; i < archivos.length; i++) {
            File file = archivos[i];
            if (file.isDirectory()){
            	usuarios.add(file.getName());
            }
        }
    	
    	return usuarios;
    }
    
    /**
     * The match ignores case, so "Ana" counts as present when "ana" is listed. An empty list
     * returns true.
     */
    private boolean noExisteEnLista(String nombre){
    	boolean noExiste=true;
    	for (int i=0;i<usuarios.size();i++){
    		String nombre_usuario=usuarios.get(i);
    		
    		if (nombre_usuario.equalsIgnoreCase(nombre))
    			noExiste=false;
    	}
    	return noExiste;
    }
    
    public void aceptarUsuario(View boton){
		SharedPreferences.Editor editor=configuracion.edit();
		
		// With no users there is no row to read, so a "default" folder is created and chosen
		// instead.
		if (usuarios.size()!=0){
			editor.putString("usuario", lista_usuarios.getItemAtPosition(lista_usuarios.getCheckedItemPosition()).toString());
		}
		else{
			crearCarpeta("default");
			editor.putString("usuario", "default");
			
		}
		
		// commit writes the choice synchronously, before this activity finishes.
		editor.commit();
		
		finish();
        startActivity (new Intent(this, PantallaPrincipal.class) );
	}
    
    public void anhadirUsuario(View b){
		showDialog(1);
	}
    
    public void borrarUsuario(View b){
		showDialog(2);
	}
	
	/**
	 * Called through showDialog: id 1 builds the add-user dialog and id 2 the delete confirmation.
	 * Any other id returns null.
	 */
	protected AlertDialog onCreateDialog(int id) {
	    AlertDialog dialogo = null;
	    switch(id)
	        {
	        case 1: dialogo = crearDialogoAnhadirUsuario();
	        break;
	        case 2: dialogo = crearDialogoBorrarUsuario();
	        break;
	        }
	    return dialogo;
	    }
	
	private AlertDialog crearDialogoAnhadirUsuario() 
	{
		final EditText edit_nombre;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		edit_nombre= new EditText(this);

	    builder.setTitle(R.string.titdiag_anhusuario);
	    builder.setView(edit_nombre);
	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            boolean noExiste=noExisteEnLista(edit_nombre.getText().toString());
	            
	            // Names that are empty or all whitespace are rejected, but the folder and the list
	            // entry use the text exactly as typed, without trimming. The non-short-circuit &
	            // evaluates both conditions.
	            if (!edit_nombre.getText().toString().trim().equals("") & noExiste){
	                	crearCarpeta(edit_nombre.getText().toString());
	                	usuarios.add(edit_nombre.getText().toString());
	                	((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
                }
                else if (edit_nombre.getText().toString().trim().equals("")){
                	// Reached for blank input. The branch below handles names already in the list.
                	Toast toast=Toast.makeText(getApplicationContext(), getResources().getString(R.string.nombre_invalido), Toast.LENGTH_LONG);
                	toast.show(); 
                }
                else{
                	Toast toast=Toast.makeText(getApplicationContext(), getResources().getString(R.string.existe_picto), Toast.LENGTH_LONG);
                	toast.show(); 
                }
	            }
	        
	    });
	    builder.setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	            
	        }
	    });
	    return builder.create();
	}
	
	/**
	 * Creates the user's folder under the root, along with any missing parent folders. success
	 * stays false when the folder already exists, so that case logs the same message as a failed
	 * mkdirs.
	 */
	public static void crearCarpeta(String nombre_usuario){
		File folder = new File(rutaPrincipalPictos, nombre_usuario);
		boolean success = false;
		if (!folder.exists()) 
		{
			success = folder.mkdirs();
		}
		if (!success) {
			Log.i("pictodroid", "carpeta no creada");
		}
		else
			Log.i("pictodroid", "carpeta creada");
	}
	
	private AlertDialog crearDialogoBorrarUsuario() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    builder.setTitle(R.string.titdiag_confirmacion);
	    builder.setPositiveButton(R.string.btn_si, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	// Deletes the checked user's folder and list entry, then checks the first row. With
	        	// no users listed there is nothing to delete.
	        	if (usuarios.size()==0) return;
	        	// Read before the removal, because the checked position identifies both the folder
	        	// to delete and the list index to drop.
	        	String usuario_actual=lista_usuarios.getItemAtPosition(lista_usuarios.getCheckedItemPosition()).toString();
                File file_usuario= new File(rutaPrincipalPictos,usuario_actual);
                borrarDirectorio(file_usuario);
                
                // Uses the int overload, so it removes by index the row whose folder was just
                // deleted.
                usuarios.remove(lista_usuarios.getCheckedItemPosition());
                ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
                
                // Checks row 0 again so that a row stays selected after the removal.
                lista_usuarios.setItemChecked(0, true);

	        }
	    });
	    builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	        }
	    });
	    return builder.create();
	}
	
	/**
	 * Deletes depth-first: files and subfolders inside a directory go first, because File.delete
	 * fails on a non-empty directory, and then the given path itself. Only the result of that
	 * final delete is returned; the results for the children are ignored. If listing the directory
	 * gives null, it returns true without deleting the directory.
	 */
	static boolean borrarDirectorio(File fichero) {
		if(fichero.isDirectory() && fichero.exists()){
			
            File[] files = fichero.listFiles();
            
            if (files == null) { 
            	return true;
            }
            
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                	borrarDirectorio(files[i]);
                }
                else
                {
                	files[i].delete();
                }
            }
		}
        return fichero.delete();
    }
	
	/**
	 * Back leaves without saving any choice and opens the main screen. Other keys get the default
	 * handling.
	 */
	@Override    
	    public boolean onKeyDown(int keycode, KeyEvent evento) {    
		 boolean manejado = false;     
	        switch (keycode) {      
	        case KeyEvent.KEYCODE_BACK:      
	            this.finish();  
	            startActivity (new Intent(this, PantallaPrincipal.class) );    
	            manejado = true;      
	          break;      
	        }      
	        manejado = manejado || super.onKeyDown(keycode, evento);  
	        return manejado;    
	}  

}
