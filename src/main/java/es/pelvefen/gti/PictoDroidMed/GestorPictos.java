package es.pelvefen.gti.PictoDroidMed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/******************************************************************************
 *
 * PictoDroidMed.
 * es.pelvefen.gti.PictoDroidMed
 * GestorPictos.java
 *
 * En esta Activity se muestran en una lista todos los pictos de la carpeta
 * actual a la que se accede. Desde aquí se realiza la gestión de los pictos:
 * 
 * -Borrar pictogramas.
 * -Modificar características de los pictos.
 * -Añadir pictos desde la galería de imágenes del dispositivo.
 * -Añadir pictos desde arasaac.org
 * -Grabar audio con el micrófono del dispositivo.
 * -Modificar el orden de los pictos.
 *
 ******************************************************************************/

//==============================================================================
@TargetApi(Build.VERSION_CODES.FROYO)
//==============================================================================
public class GestorPictos extends Activity
{
	// Declaración de variables
    //--------------------------------------------------------------------------
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 100;
	private static final String LOG_TAG = "pictodroid";
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_VOICE = 3;
	Picto item_actual;
	CheckBox es_categoria;
	Button borrar_voz;
	SharedPreferences configuracion;
	int position;
	int posicion;
	File archivo_actual;
	File f_voz;
	String[] modo_captura;
	String[] opciones_picto;
	String[] opciones_categoria;
	String[] colores;
	TextView miPath;
	/**
	 * Static, so the list and folder fields are shared by all instances and survive a recreated
	 * activity in the same process.
	 */
	static LinkedList<Picto> item = null;
	static ListView l;
	String rutaPrincipalPictos = "";
	String root;
    static String direccionActual;
    String usuario;
    static String direccionSuperior;
    private Uri uri_imagen;
    boolean creada = false;
    boolean eliminar_todo = true;
    BaseAdapter adapter_lista;
    int indx;
    private static int SELEC_IMAGEN = 1;
    private static int CAPTURAR_FOTO = 2;
    private static int GRABAR_VOZ = 3;
    int modo = 0;
    // Imagenes de arasaac.org
    //--------------------------------------------------------------------------
    String[] urlsImagenes;
	String[] urlsThumbs;
    // Busqueda de imagenes
    //--------------------------------------------------------------------------
	String nresultados;
	int resultados_finales;
	int ind = 0;
	/**
	 * Holds "NN&name" without an extension for the picto being created or edited.
	 */
	static String nombre_introducido = "";
	// Parseo del XML de pictos de arasaac.org
	//--------------------------------------------------------------------------
	File f_xml = null;
	String encodedurl;
	JSONObject jsonOb = null;
	Document dom;
    // Identificadores diálogos
	//--------------------------------------------------------------------------
	private static final int DIALOG_AJUSTES=1;
	private static final int DIALOG_ANHADIR_PICTO=2;
	private static final int DIALOG_NOMBRE_PICTO=3;
	private static final int DIALOG_CONFIRMACION=4;
	private static final int DIALOG_BUSCAR_PICTO=5;
	private static final int DIALOG_ESCOGER_WIFI=6;
	private static final int DIALOG_AVISO_RESULTADOS=7;
	private static final int DIALOG_GRABAR_SONIDO=8;
	private static final int DIALOG_CONFIRMACION_VOZ=9;
	// Para el progress dialog
    //--------------------------------------------------------------------------
    ProgressDialog progress_dialog;
    // Grabación y reproducción de voz
    //--------------------------------------------------------------------------
    String mFileName = null;
    private RecordButton mRecordButton = null;
    private MediaRecorder mRecorder = null;
    private PlayButton mPlayButton = null;
    private MediaPlayer mPlayer = null;
    // Comparador de ficheros por nombre
    //--------------------------------------------------------------------------
    Comparator<? super File> filecomparator = new Comparator<File>()
    {
    	public int compare(File file1, File file2)
    	{
    		return String.valueOf(file1.getName()).compareTo(file2.getName());
    	}
    };

  
    
    /**************************************************************************
	* Esta clase hace que la Activity se active, se mueva entre carpetas o
	* añadiendo nuevos pictos. Recibe como parámetro la ruta de la carpeta que
	* debe abrir.
	*
	* @return	
	*		none
	***************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		configuracion=getSharedPreferences("configuracion", Context.MODE_PRIVATE);
		// A missing "modo" preference counts as 1, the "Med" layout.
		modo=configuracion.getInt("modo", 1);
		usuario = configuracion.getString("usuario", "default");
		//Si estamos en modo "Lite" la carpeta raiz es /PictoDroidLite/"usuario"/Acumulativo y en el "Med" es /PictoDroidMed/"usuario"
		if (modo==0) rutaPrincipalPictos = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/PictoDroidLite/" + usuario + "/Acumulativo";
		else rutaPrincipalPictos = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PictoDroidMed/" + usuario;

		// Declaración de los diferentes arrays de Strings
		// para guardar los mensaje que mostrarán los spinners
		//-------------------------------------------------------------------------------------------
		modo_captura = getResources().getStringArray(R.array.modo_captura);
		opciones_picto = getResources().getStringArray(R.array.opciones_picto);
		opciones_categoria = getResources().getStringArray(R.array.opciones_categoria);
		root = rutaPrincipalPictos;
		setContentView(R.layout.gestorpictos);
		miPath = (TextView)findViewById(R.id.path);
		l = (ListView)findViewById(R.id.lista);
		adapter_lista = new PictoAdapter(this);
		progress_dialog= new ProgressDialog(this);
        progress_dialog.setCancelable(false);
        //El progressdialog no tendrá título y tendrá el mensaje de "Cargando"
		progress_dialog.setMessage(getResources().getString(R.string.cargando));
		
		//Dependiendo del contenido del Intent, direccionActual será la carpeta raiz
		//o una carpeta que no está en el raiz.
		//-----------------------------------------------------------------------------------------------------------------
		if(!getIntent().getStringExtra("direccionActual").equals("nodir"))
		{
			getDir(getIntent().getStringExtra("direccionActual"));
		}
		else
		{
			getDir(root);
		}
	}

	/***************************************************************************
	* Este método permite guardar el valor de "direccionActual" cuando la
	* Activity es parada.
	*
	****************************************************************************/
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("direccionActual", direccionActual);
    }
    
	/***************************************************************************
	* Este método permite recuperar el valor de "direccionActual" cuando la
	* Activity es reestablecida.
	*	
	****************************************************************************/
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        direccionActual = savedInstanceState.getString("direccionActual");
    }
	
	/***************************************************************************
	* Este método se encarga de mostrar el contenido de la carpeta "direccionActual"
	*	
	****************************************************************************/
	@Override
	public void onResume() {
	    super.onResume();
	    // onRestoreInstanceState runs before onResume, so a restored folder is listed again here.
	    getDir(direccionActual);
	}
	
	/***************************************************************************
	* Este método se encarga de mostrar el contenido de la carpeta "direccionActual"
	*	
	****************************************************************************/
	@Override
	public void onStart() {
	    super.onStart();
		// The mode is read again because it may have changed while this screen was stopped.
		configuracion=getSharedPreferences("configuracion",Context.MODE_PRIVATE);
		modo=configuracion.getInt("modo",1);
		//Si estamos en modo "Lite" la carpeta raiz es /PictoDroidLite/"usuario"/Acumulativo y en el "Med" es /PictoDroidMed/"usuario"
		if (modo==0) rutaPrincipalPictos = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PictoDroidLite/" + usuario + "/Acumulativo";
		else rutaPrincipalPictos = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PictoDroidMed/" + usuario;
	
	    root = rutaPrincipalPictos;
		getDir(direccionActual);
	}

	/***************************************************************************
	* Este método es el encargado de mostrar el contenido de la carpeta que se
	* recibe como parámetro.
	*
	* @param	
	*	Nombre de la ruta de la carpeta a mostrar.
	****************************************************************************/
    private void getDir(String dirPath) 
    {
    	// direccionActual es una variable global
        direccionActual = dirPath;
        miPath.setText(getResources().getString(R.string.carpeta)+dirPath);
        // A fresh list is built each time, and the adapter reads the static item, so setAdapter
        // below rebinds it.
        item = new LinkedList<Picto>();
        // En f se encuentra el contenido de la carpeta que se pasó como parámetro
        File f = new File(dirPath);
        // En archivos se obtienen los diferentes archivos que se encuentran en f
        File[] archivos = f.listFiles();
        // Ordenar archivos alfabéticamente
        Arrays.sort(archivos);
        // ind is reset on every listing, so new numbers follow only the prefixes of the folder
        // being shown.
        ind=0;
        // direccionSuperior is only updated below the root. At the root, atras() finishes the
        // activity instead of reading it.
        if (!dirPath.equals(root))
        {
        	direccionSuperior=f.getParent();
        }
        //Para cada fichero, se obtiene la información necesaria para cada picto y se añade a la lista.
        for (int i=0; i < archivos.length; i++) 
        {
            File file = archivos[i];
            Picto elemento = new Picto();
            // The empty statement skips hidden files and the .xml and .3gp sidecar files, so each
            // picto shows once, by its image or folder. "|" evaluates all three tests.
            if((file.getName().startsWith(".")) | (file.getName().endsWith(".xml")) | (file.getName().endsWith(".3gp")));
            else 
            {
                try
                {
                	// The first two characters are the order prefix, e.g. "12&sol.png" gives 12.
                	// ind ends as the highest prefix in the folder and is used later to number a
                	// new picto. A non-numeric prefix only shows a toast; the file is still
                	// listed.
                	if(Integer.parseInt(file.getName().substring(0, 2)) > ind) 
                	{
                		 ind = Integer.parseInt(file.getName().substring(0, 2));
                	}
                }
                catch(NumberFormatException ex)
                {
                	Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                DatosPictos pictoActual;
                if(file.isDirectory())
                {
                	//Si es una carpeta la ruta del xml es "nombre_carpeta".xml
                	String rutaxmlpicto = file.getAbsolutePath() + ".xml";
                	pictoActual = parsearXmlDelPicto(rutaxmlpicto);
                	if(pictoActual==null) 
	                {
                		//Si no tiene xml se añade por defecto
	                	elemento.setNombre(file.getName().substring(3));
	                	elemento.setNombreArchivo(file.getName());
	                	elemento.setIcono(file.getName());
						elemento.setVoz(file.getName().substring(3));
						elemento.setColor("transparente");
	                	elemento.setRuta(file.getAbsolutePath());
						elemento.setRuta_xml(null);
						elemento.setEsCarpeta(true);
	                }
                	else
                	{
                		//Si tiene xml se guardan los datos del picto
                		elemento.setNombre(pictoActual.getTexto());
                		elemento.setNombreArchivo(file.getName());
                		elemento.setColor(pictoActual.getColor());
						elemento.setIcono(file.getName());
						elemento.setVoz(pictoActual.getVoz());
						elemento.setRuta(file.getAbsolutePath());
						elemento.setRuta_xml(rutaxmlpicto);
						elemento.setEsCarpeta(true);
                	}
                	// noExisteEnLista also stores the index of the last case-insensitive match in
                	// indx, which the else branch relies on. A folder and an image with the same
                	// display name end up as one row holding the folder's file name and path,
                	// whichever of the two the sort lists first.
                	if(noExisteEnLista(elemento.getNombre())) 
                	{
                		item.add(elemento);
                	}
                	else 
                	{
                		item.get(indx).setNombre(elemento.getNombre());
                		item.get(indx).setNombreArchivo(elemento.getNombreArchivo());
                		item.get(indx).setRuta(elemento.getRuta());
						item.get(indx).setRuta_xml(elemento.getRuta_xml());
						item.get(indx).setEsCarpeta(true);
                	}
                }
                else 
                {
                	//El nombre del xml es el mismo que el del fichero de imagen solo que con extensión .xml
                	String rutaxmlpicto = file.getAbsolutePath().substring(0,file.getAbsolutePath().lastIndexOf(".")) + ".xml";
                	pictoActual = parsearXmlDelPicto(rutaxmlpicto);
	                if(pictoActual==null) 
	                {
	                	//Si no tiene xml se añade por defecto
	                	elemento.setNombre(file.getName().substring(3, file.getName().lastIndexOf(".")));
	                	elemento.setNombreArchivo(file.getName());
						elemento.setVoz(file.getName().substring(3, file.getName().lastIndexOf(".")));
						elemento.setColor("transparente");
	                	elemento.setIcono(file.getName().substring(0, file.getName().lastIndexOf(".")));
	                	elemento.setRuta(file.getAbsolutePath());
						elemento.setRuta_xml(null);
						elemento.setEsCarpeta(false);
	                }
	                else 
	                {
	                	elemento.setNombre(pictoActual.getTexto());
	                	elemento.setNombreArchivo(file.getName());
	                	elemento.setColor(pictoActual.getColor());
						elemento.setVoz(pictoActual.getVoz());
	                	elemento.setIcono(file.getName().substring(0, file.getName().lastIndexOf(".")));
	                	elemento.setRuta(file.getAbsolutePath());
						elemento.setRuta_xml(rutaxmlpicto);
						elemento.setEsCarpeta(false);
	                }
	                if(noExisteEnLista(elemento.getNombre())) item.add(elemento);
                }
            }
        }
        l.setAdapter(adapter_lista);
    }
    
    //--------------------------------------------------------------------------
    private boolean noExisteEnLista(String nombre)
    //--------------------------------------------------------------------------
    {
    	// The result is true when no entry has this name (case ignored). On a match it is false,
    	// and indx holds the last matching index.
    	boolean noExiste = true;
    	String nombre2;
    	
    	for(int i=0; i < item.size(); i++) 
        {
    		nombre2 = item.get(i).getNombre();
            if(nombre2.equalsIgnoreCase(nombre))
            {
            	noExiste = false;
            	indx = i;
            } 
        }
    	return noExiste;
    }
    
    /**************************************************************************
	* Este método es el encargado de, a partir de un fichero xml obtener un
	* objeto DatosPicto con todos los datos necesarios del picto referenciado
	* Si dicho picto es una carpeta y no contiene xml se asignará un valor por
	* defecto.
	*
	* @param	
	*	Ruta del fichero xml a parsear.
	* @return	
	*		Objeto DatosPicto con los datos del picto del fichero xml.
	***************************************************************************/
    //-----------------------------------------------------------------
    public DatosPictos parsearXmlDelPicto(String rutaXmlPicto)
    //-----------------------------------------------------------------
    {
    	ParserDatosPictos saxparser = new ParserDatosPictos(rutaXmlPicto);
    	DatosPictos datosPicto = new DatosPictos();

    	datosPicto= saxparser.parseDatosPicto();
    	
    	return datosPicto;
    }
    
  	/**************************************************************************
	* Renombra los archivos con las característica del orden teniendo en cuenta
	* la nueva posición.
	*
	* @param	
	*		Archivo
	* @param	
	*		Posicion nueva.
	***************************************************************************/
    //--------------------------------------------------------------------------
    private void renombrarArchivos(File archivo, String nueva_posicion)
    //--------------------------------------------------------------------------
    {
        if(archivo.isDirectory()) 
    	{
            // The "NN&" prefix is replaced and the rest of the name is kept: "/x/05&casa" with
            // "04" becomes "/x/04&casa".
            File carpeta = new File(archivo.getParent() + File.separator + nueva_posicion + "&" + archivo.getName().substring(3));
            File f_picto = new File(archivo.getAbsolutePath() + ".png");
            File f_xml = new File(archivo.getAbsolutePath() + ".xml");
            File f_3gp = new File(archivo.getAbsolutePath() + ".3gp");

            // Si no existe un png como icono de la carpeta se comprueba si existe un jpg
			//--------------------------------------------------------------------------
            if(f_picto.exists() == false) 
            {
            	f_picto = new File(archivo.getAbsolutePath() + ".jpg");
                if(f_picto.exists() == false)
                {
                	// Si hay un gif como icono
                	//--------------------------------------------------------------------------
                	f_picto = new File(archivo.getAbsolutePath() + ".gif");
                }
            }
            // Si extiste png/jpg/gif para la carpeta se cambia el nombre con la nueva posicion.
            //--------------------------------------------------------------------------
            if(f_picto.exists()) 
            {
                File f_picto_nuevo = new File(archivo.getParent() + File.separator + nueva_posicion + "&" + f_picto.getName().substring(3));
                // position must point at the entry whose files are being renamed, because the new
                // icon, XML path and file name are written there.
                if(f_picto.renameTo(f_picto_nuevo)) item.get(position).setIcono(f_picto_nuevo.getName().substring(0, f_picto_nuevo.getName().lastIndexOf(".")));
            }
            // Si existe el xml de la carpeta se cambia el nombre
            //--------------------------------------------------------------------------
            if(f_xml.exists()) 
            {
                File f_xml_nuevo = new File(archivo.getParent() + File.separator + nueva_posicion + "&" + f_xml.getName().substring(3));
                if(f_xml.renameTo(f_xml_nuevo)) item.get(position).setRuta_xml(f_xml_nuevo.getAbsolutePath());
            }
            //--------------------------------------------------------------------------
            if(f_3gp.exists())
            {
                File f_3gp_nuevo = new File(archivo.getParent() + File.separator + nueva_posicion + "&" + f_3gp.getName().substring(3));
                f_3gp.renameTo(f_3gp_nuevo);
            }
            // The folder is renamed last because the sidecar paths above are built from its old
            // absolute path.
            if(archivo.renameTo(carpeta)) 
            {
                item.get(position).setNombreArchivo(carpeta.getName());
                item.get(position).setRuta(carpeta.getAbsolutePath());
            }
        }
        else
        {
        	//--------------------------------------------------------------------------
            File f_picto = new File(archivo.getParent() + File.separator + nueva_posicion + "&" + archivo.getName().substring(3));
            //--------------------------------------------------------------------------
            File carpeta = new File(archivo.getAbsolutePath().substring(0, archivo.getAbsolutePath().lastIndexOf(".")));
            //--------------------------------------------------------------------------
            File f_xml = new File(carpeta.getAbsolutePath() + ".xml");
            //--------------------------------------------------------------------------
            File f_3gp = new File(carpeta.getAbsolutePath() + ".3gp");
            if(f_xml.exists()) 
            {
                File f_xml_nuevo = new File(f_xml.getParent() + File.separator + nueva_posicion + "&" + f_xml.getName().substring(3));
                if(f_xml.renameTo(f_xml_nuevo)) item.get(position).setRuta_xml(f_xml_nuevo.getAbsolutePath());
            }
            if(f_3gp.exists()) 
            {
                File f_3gp_nuevo = new File(f_3gp.getParent() + File.separator + nueva_posicion + "&" + f_3gp.getName().substring(3));
                f_3gp.renameTo(f_3gp_nuevo);
            }
            if(carpeta.exists())
            {
                File carpeta_nueva = new File(carpeta.getParent() + File.separator + nueva_posicion + "&" +carpeta.getName().substring(3));
                if(carpeta.renameTo(carpeta_nueva)) item.get(position).setNombreArchivo(carpeta_nueva.getName());
            }
            // The image itself is renamed last, after the sidecars whose paths were built from its
            // old name.
            if(archivo.renameTo(f_picto)) 
            {
                item.get(position).setIcono(f_picto.getName().substring(0, f_picto.getName().lastIndexOf(".")));
                item.get(position).setRuta(f_picto.getAbsolutePath());
            }
        }
    }

    /****************************************************************************************
	* Comprueba el color del picto dependiendo del parámetro color que le llega.
	* Si el color no se reconoce, por defecto es transparente (sin color).
	*
	* @param	
	*		String con el color
	* @return	
	*		Identificador con el color correspondiente
	*****************************************************************************************/
    //------------------------------------------------------------------------------------
	public int	comprobarColor(String color)
	//------------------------------------------------------------------------------------
	{
		int colorPicto;
		
		//Se obtienen los colores del array
		//---------------------------------------------------------------------------
		colores = getResources().getStringArray(R.array.colores);

		//Se comprueba qué color hay que aplicar
		//---------------------------------------------------------------------------

		//Si el color es NULL se deja transparente
		//---------------------------------------------------------------------------
		colorPicto = R.color.transparente;

		//Se comprueba el resto de los colores
		//---------------------------------------------------------------------------
		if (color != null)
		{
			// The indices follow the order of R.array.colores, which the inline names describe.
			// Reordering that array changes which frame colour each picto gets.
			if (color.equalsIgnoreCase(colores[5])) //Rojo
				colorPicto = R.color.rojo;
			else if (color.equalsIgnoreCase(colores[3])) //Naranja
				colorPicto = R.color.naranja;
			else if (color.equalsIgnoreCase(colores[0])) //Amarillo
				colorPicto = R.color.amarillo;
			else if (color.equalsIgnoreCase(colores[7])) //Verde
				colorPicto = R.color.verde;
			else if (color.equalsIgnoreCase(colores[1])) //Azul
				colorPicto = R.color.azul;
			else if (color.equalsIgnoreCase(colores[6])) //Rosa
				colorPicto = R.color.rosa;
			else if (color.equalsIgnoreCase(colores[2])) //Blanco
				colorPicto = R.color.blanco;
			else if (color.equalsIgnoreCase(colores[4])) //Negro
				colorPicto = R.color.negro;
		}
		return 		colorPicto;
	}
    
	/***************************************************************************
	* Vuelve atrás en el sistema de carpetas.
	*
	* @param	
	*		Código del botón pulsado.
	* @param	
	*		Evento.
	* @return	
	*		True si ha vuelto atrás correctamente.
	****************************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evento)
    {
		boolean val;
	
        // Si se pulsa el botón "atrás" se cierra la Activity actual y se vuelve a la principal.
		//----------------------------------------------------------------------------------------
		if(keyCode == KeyEvent.KEYCODE_BACK) 
	    {
			finish();
			startActivity(new Intent(GestorPictos.this,PantallaPrincipal.class));
			val= true;
	    } 
	    else val = super.onKeyDown(keyCode, evento);
	    
		return val;
    }
    
	/***************************************************************************
	* Añade un picto llamando al diálogo.
	*
	* @param	
	*		Vista
	****************************************************************************/
	public void addPicto(View vista)
	{
		showDialog(DIALOG_NOMBRE_PICTO);
	}

	
	/***************************************************************************
	* Se encarga de llamar al método correspondiente para volver al menú
	* principal.
	*
	* @param	
	*		Vista
	****************************************************************************/
	public void atras(View vista)
	{
		// Below the root this goes up one folder; at the root it returns to the main screen.
		if(direccionActual.equals(root)) 
	    {
			finish();
			startActivity(new Intent(GestorPictos.this,PantallaPrincipal.class));
	    }
		else getDir(direccionSuperior);
	}

	/***************************************************************************
	* Método que es llamado cuando se crea un diálogo.
	*
	* @param 	
	*		ID del diálogo.
	* @return 	
	*		Devuelve el cuadro de diálogo creado.
	****************************************************************************/
	@Override
	protected AlertDialog onCreateDialog(int id) 
	{
		AlertDialog dialogo;
		
		switch(id) 
		{
			case DIALOG_AJUSTES:
				dialogo = crearDialogoAjustesPicto();
				break;
			case DIALOG_ANHADIR_PICTO:
				dialogo = crearDialogoAnhadirPicto();
				break;
			case DIALOG_NOMBRE_PICTO:
				dialogo = crearDialogoNombrePicto();
				break;
			case DIALOG_CONFIRMACION:
				dialogo = crearDialogoConfirmacion();
				break;
			case DIALOG_BUSCAR_PICTO:
				dialogo = crearDialogoBuscarPicto();
				break;
			case DIALOG_ESCOGER_WIFI:
				dialogo = crearDialogoEscogerWifi();
				break;
			case DIALOG_AVISO_RESULTADOS:
				dialogo = crearDialogoAvisoResultados();
				break;
			case DIALOG_GRABAR_SONIDO: 
				// Crear el dialogo para grabar audio
				//--------------------------------------------------
				dialogo=crearDialogoGrabarSonido(null);
				break;
			case DIALOG_CONFIRMACION_VOZ:
				dialogo=crearDialogoConfirmacionBorrarVoz();
				break;
			default:
				dialogo = null;
				break;
		}
		return dialogo;
	}
	
	//------------------------------------------------------------------------------------
	private AlertDialog crearDialogoConfirmacionBorrarVoz() 
	//------------------------------------------------------------------------------------
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.titdiag_confirmacion);
		builder.setCancelable(false);
		
		builder.setPositiveButton(R.string.btn_si, new DialogInterface.OnClickListener() 
		{
			//------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int id) 
			//------------------------------------------------------------------------------------
			{
				f_voz.delete();
				borrar_voz.setEnabled(false);
				removeDialog(DIALOG_CONFIRMACION_VOZ);
			}
		});
		// Declaración del botón "No"
		//----------------------------------------------------------------------------------------
		builder.setNegativeButton(R.string.btn_no,new DialogInterface.OnClickListener() 
		{ 
			//----------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int id) 
			//----------------------------------------------------------------------------------------
			{
				removeDialog(DIALOG_CONFIRMACION_VOZ);
			}
		});
		
		return builder.create();
	}

	/***************************************************************************
	* Este método es llamado cuando un cuadro de diálogo es creado y permite
	* modificar su contenido antes mostrarlo.
	*
	* @param 	
	*		ID del diálogo modificado. 
	* @param 	
	*		Diálogo que se creará.
	****************************************************************************/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		
		switch(id) 
		{
		    case DIALOG_AJUSTES:
		    	Spinner sp_marco = (Spinner)dialog.findViewById(R.id.spinner_marco);
		    	EditText ed_nombre = (EditText)dialog.findViewById(R.id.edit_nombre);
		    	EditText ed_voz = (EditText)dialog.findViewById(R.id.edit_voz);
		    	CheckBox es_categoria = (CheckBox)dialog.findViewById(R.id.es_categoria);
		    	borrar_voz = (Button)dialog.findViewById(R.id.borrar_voz);
		    	// The voice sits next to the picto with a .3gp extension: folder "/x/04&casa"
		    	// gives "/x/04&casa.3gp", and image "/x/04&casa.png" gives "/x/04&casa.3gp".
		    	if (archivo_actual.isDirectory()) f_voz = new File(archivo_actual.getAbsolutePath() + ".3gp");
		    	else f_voz = new File(archivo_actual.getAbsolutePath().substring(0, archivo_actual.getAbsolutePath().lastIndexOf(".")) + ".3gp");
		    	// Detached while the box takes this picto's state, so preparing the reused dialog
		    	// for another picto does not ask to create or remove a category.
		    	es_categoria.setOnCheckedChangeListener(null);
		    	if(item_actual.getEsCarpeta()) es_categoria.setChecked(true);
		    	else es_categoria.setChecked(false);
		    	es_categoria.setOnCheckedChangeListener(cambioCategoria);
		    	if (f_voz.exists()) borrar_voz.setEnabled(true);
		    	else borrar_voz.setEnabled(false);
				// Selecciona en el spinner el color guardado en el xml
		    	String[] colores = getResources().getStringArray(R.array.colores);
				if(item_actual.getColor() == "transparente") 
				{
					// Index 8 of the colour spinner is used for "transparente".
					sp_marco.setSelection(8,true);
				}
				else 
				{
					for(int i=0; i < colores.length; i++) 
					{
						if(colores[i].equalsIgnoreCase(item_actual.getColor())) sp_marco.setSelection(i,true);
					}
				}
				ed_nombre.setText(item_actual.getNombre());
				ed_voz.setText(item_actual.getVoz());
				//Si es una carpeta se obtiene el nombre del directorio, si no de la imagen
				if(item_actual.getEsCarpeta()) nombre_introducido = item_actual.getNombreArchivo();
		    	else nombre_introducido = item_actual.getNombreArchivo().substring(0, item_actual.getNombreArchivo().lastIndexOf("."));
		    	es_categoria.setFocusableInTouchMode(true);
		    	break;
			case DIALOG_NOMBRE_PICTO:
				// 222222 must match the id given in crearDialogoNombrePicto, because that EditText
				// is built in code without a layout id.
				EditText edit_nombre = (EditText)dialog.findViewById(222222);
				edit_nombre.setText("");
				edit_nombre.setHint(R.string.nom_ejemplo);
				break;
			case DIALOG_BUSCAR_PICTO:
				EditText ed_buscar = (EditText)dialog.findViewById(R.id.ed_buscar);
				ed_buscar.setText(nombre_introducido.substring(3));
				break;
			case DIALOG_GRABAR_SONIDO: 
				// f_voz was set while preparing the settings dialog, from which the record button
				// is reached. This re-checks it every time the record dialog opens.
				if (f_voz.exists()) mPlayButton.setEnabled(true);
				else mPlayButton.setEnabled(false);
				break;
			default:
				break;
		}
	}

	/***************************************************************************
	* Método que crea el diálogo de Ajustes del picto.
	*
	****************************************************************************/
	//------------------------------------------------------------------------------------
	private AlertDialog crearDialogoAjustesPicto() 
	//------------------------------------------------------------------------------------
	{			
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.ajustespicto, null);
		
		TextView texto_picto = (TextView)layout.findViewById(R.id.texto_escogerpicto);
		TextView texto_nombre = (TextView)layout.findViewById(R.id.texto_nombrepicto);
		TextView texto_marco = (TextView)layout.findViewById(R.id.texto_marco);
		TextView texto_voz = (TextView)layout.findViewById(R.id.texto_voz);
		Button modificar_picto = (Button)layout.findViewById(R.id.modificar_picto);
		Button button = (Button)layout.findViewById(R.id.borrar_voz);
		Button grabar_voz = (Button)layout.findViewById(R.id.grabar_voz);
		final Spinner sp_marco = (Spinner)layout.findViewById(R.id.spinner_marco);
		final EditText ed_nombre = (EditText)layout.findViewById(R.id.edit_nombre);
		final EditText ed_voz = (EditText)layout.findViewById(R.id.edit_voz);
		es_categoria=(CheckBox)layout.findViewById(R.id.es_categoria);
		// showDialog keeps this dialog after the first creation, so onPrepareDialog refreshes the
		// same fields for each picto later shown.
		if (item_actual.getEsCarpeta()) es_categoria.setChecked(true);
		if (modo==0)
		{
			grabar_voz.setEnabled(false);
		}
		else
		{
			grabar_voz.setEnabled(true);
		}
		// The listener is attached after the initial setChecked, so opening the settings of a
		// category does not try to create its folder again.
		es_categoria.setOnCheckedChangeListener(cambioCategoria);
		
		// Se crea un adapter para el spinner de colores (sp_marco)
		//------------------------------------------------------------------------------------
		ArrayAdapter<CharSequence> adapter_colores = ArrayAdapter.createFromResource(this, 
		R.array.colores, android.R.layout.simple_spinner_item);
		
		texto_picto .setText(R.string.texto_escogerPicto);
		texto_nombre.setText(R.string.texto_nombrePicto);
		texto_marco.setText(R.string.texto_marco);
		texto_voz.setText(R.string.texto_voz);
		adapter_colores.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_marco.setAdapter(adapter_colores);
		
		// Se selecciona en el spinner el color guardado en el xml
		//------------------------------------------------------------------------------------
		String[] colores = getResources().getStringArray(R.array.colores);
		// If no entry matches the stored colour, the spinner keeps its first item.
		for(int i=0; i < colores.length; i++) 
		{
			if(colores[i].equalsIgnoreCase(item_actual.getColor())) sp_marco.setSelection(i,true);
		}
		
		ed_nombre.setText(item_actual.getNombre());
		ed_voz.setText(item_actual.getVoz());
		//Si es una carpeta se obtiene el nombre del directorio, si no de la imagen
		if(item_actual.getEsCarpeta()) nombre_introducido = item_actual.getNombreArchivo();
    	else nombre_introducido = item_actual.getNombreArchivo().substring(0, item_actual.getNombreArchivo().lastIndexOf("."));

		modificar_picto.setOnClickListener(modificarPicto);
		
		// Se crea el botón "Ok"
		//------------------------------------------------------------------------------------
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setCancelable(false);
		builder.setTitle(R.string.titdiag_ajustes);
		builder.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() 
		{
			//------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int id)
			//------------------------------------------------------------------------------------
			{
				// Crear o modificar xml creado anteriormente desde el DOM
				//--------------------------------------------------------------------------
				if(item_actual.getNombreArchivo().contains(".")) 
				{
					f_xml = new File(direccionActual, item_actual.getNombreArchivo().substring(0, item_actual.getNombreArchivo().lastIndexOf(".")) + ".xml");
				}
				else f_xml = new File(direccionActual, item_actual.getNombreArchivo() + ".xml");
				// The colour is saved lowercase, matching the case-insensitive comparisons in
				// comprobarColor.
				modificarXmlDom(ed_nombre.getText().toString(), sp_marco.getSelectedItem().toString().toLowerCase(), ed_voz.getText().toString());

				// Se modifica en la lista de la Activity las características del picto
				//------------------------------------------------------------------------------------
				item.get(position).setNombre(ed_nombre.getText().toString());
				item.get(position).setColor(sp_marco.getSelectedItem().toString().toLowerCase());
				item.get(position).setVoz(ed_voz.getText().toString());
				if(es_categoria.isChecked()) item.get(position).setEsCarpeta(true);
				else item.get(position).setEsCarpeta(false);
				item.get(position).setRuta_xml(f_xml.getAbsolutePath());
				
				adapter_lista.notifyDataSetChanged();
			}
		});
		
		// Declaración del botón "Cancelar"
		//------------------------------------------------------------------------------------
		builder.setNegativeButton(R.string.btn_cancelar,new DialogInterface.OnClickListener() 
		{
			//------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int id) 
			//------------------------------------------------------------------------------------
			{
				removeDialog(DIALOG_AJUSTES);
			}
		});
		return builder.create();
	}
	
	/**************************************************************************************
	* Crea el cuadro de diálogo para conectar a internet. Este cuadro
	* de diálogo es llamado cuando la aplicación no está conectada y se pide
	* hacerlo si se quiere acceder a arasaac.org.
	**************************************************************************************/
	//------------------------------------------------------------------------------------
	private AlertDialog crearDialogoEscogerWifi()
	//------------------------------------------------------------------------------------
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Se añade el título al diálogo.
		//----------------------------------------------------------------------------------------
		builder.setMessage(R.string.necesario_internet).setTitle(R.string.aviso);
		// Se crea el botón "Conectar" para aceptar la conexión
		builder.setPositiveButton(R.string.conectar, new DialogInterface.OnClickListener()
		{
			//----------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int id)
			//----------------------------------------------------------------------------------------
			{
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);	
        	}
        });
		// Se crea el botón "Cancelar" para cancelar.
		//----------------------------------------------------------------------------------------
		builder.setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener() 
		{
			//----------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int id) 
			//----------------------------------------------------------------------------------------
			{
				dialog.cancel();	   
			}
		});
		
		return builder.create();
	}
	
	/**************************************************************************************
	* Crea el cuadro de diálogo de aviso de resultados de arasaac.org.
	**************************************************************************************/
	//------------------------------------------------------------------------------------
	private AlertDialog crearDialogoAvisoResultados()
	//------------------------------------------------------------------------------------
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Se añade el título al diálogo.
		//----------------------------------------------------------------------------------------
		builder.setMessage(R.string.no_resultados).setTitle(R.string.aviso);
		// Se crea el botón "Ok" para volver a la búsqueda
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			//----------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int id)
			//----------------------------------------------------------------------------------------
			{
				showDialog(DIALOG_BUSCAR_PICTO);
        	}
        });
		return builder.create();
	}
	
	/**************************************************************************************
	* Crea el cuadro de diálogo para la búsqueda en arasaaac.org por parte
	* del usuario.
	**************************************************************************************/
	//------------------------------------------------------------------------------------
	private AlertDialog crearDialogoBuscarPicto()
	//------------------------------------------------------------------------------------
	{	
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.parametrosbuscar, null);
	
		final Spinner sp_palabra = (Spinner)layout.findViewById(R.id.sp_palabra);
		final Spinner sp_busqueda = (Spinner)layout.findViewById(R.id.sp_busqueda);
		final Spinner sp_color = (Spinner)layout.findViewById(R.id.sp_color);
		final Spinner sp_idioma = (Spinner)layout.findViewById(R.id.sp_idioma);
		final Spinner sp_nresultados = (Spinner)layout.findViewById(R.id.sp_nresultados);
		final EditText ed_buscar = (EditText)layout.findViewById(R.id.ed_buscar);	
		// Se crea un diálogo de progreso para mostrar cuando se esté esperando por la respuesta a la consulta
		//------------------------------------------------------------------------------------
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.espere));
		progressDialog.setMessage(getResources().getString(R.string.buscando));;

		ArrayAdapter<CharSequence> adapter_color = ArrayAdapter.createFromResource(this, 
		R.array.a_color, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapter_busqueda = ArrayAdapter.createFromResource(this, 
		R.array.a_t_busqueda, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapter_palabra = ArrayAdapter.createFromResource(this, 
		R.array.a_t_palabra, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapter_idioma = ArrayAdapter.createFromResource(this, 
		R.array.a_idiomas, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapter_nresultados = ArrayAdapter.createFromResource(this, 
		R.array.a_nresultados, android.R.layout.simple_spinner_item);
		
		adapter_color.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_busqueda.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_palabra.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_idioma.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_nresultados.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		sp_color.setAdapter(adapter_color);
		sp_busqueda.setAdapter(adapter_busqueda);
		sp_idioma.setAdapter(adapter_idioma);
		sp_palabra.setAdapter(adapter_palabra);
		sp_nresultados.setAdapter(adapter_nresultados);
		
		//Se seleccionan los valores de los Spinners por defecto
		//-----------------------------------------------------------------------------------------------
		sp_color.setSelection(1,true);
		sp_busqueda.setSelection(1,true);
		sp_palabra.setSelection(0,true);
		sp_nresultados.setSelection(1,true);
	
		//Se selecciona el idioma por defecto, el mismo idioma en el que está el dispositivo (configuración)
		//-----------------------------------------------------------------------------------------------
		String idioma=configuracion.getString("idioma","Español");
		// The indices match the switch in the search thread: 0 ES, 1 FR, 3 IT, 4 DE, 7 EN. Any
		// other language falls back to Spanish.
		if(idioma.equals("Español")) sp_idioma.setSelection(0,true);
		else if(idioma.equals("Français")) sp_idioma.setSelection(1,true);
		else if(idioma.equals("English")) sp_idioma.setSelection(7,true);
		else if(idioma.equals("Italiano")) sp_idioma.setSelection(3,true);
		else if(idioma.equals("Deutsch")) sp_idioma.setSelection(4,true);
		else sp_idioma.setSelection(0,true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.buscar);
			
			// Declaración del Thread para consultar arasaac.org
			//-----------------------------------------------------------------------------------------------
			builder.setPositiveButton(R.string.buscar,new DialogInterface.OnClickListener() 
			{
				//-----------------------------------------------------------------------------------------------
				public void onClick(DialogInterface dialog, int id)
				//-----------------------------------------------------------------------------------------------
				{
					// The progress dialog is shown before the thread starts, and the thread closes
					// it when it finishes.
					progressDialog.show();
					new Thread(new Runnable() 
					{
						//-----------------------------------------------------------------------------------------------
						public void run() 
						//-----------------------------------------------------------------------------------------------
						{
							int i_idioma;
							int t_busqueda;
							int miniatura = 150;
							String texto;
							String color;
							String queryString;
							String key="YOUR_ARASAAC_API_KEY";
							String idioma="";

							// The server's address, unless the "servidorPictogramas" setting points elsewhere.
							encodedurl = configuracion.getString("servidorPictogramas", "http://arasaac.org/api/index.php");
							try 
							{
								// The text is URL-encoded before going into the query. UTF-8 is
								// always available in Java.
								texto = URLEncoder.encode(ed_buscar.getText().toString(), "UTF-8");
								// Opciones de búsqueda
								//-----------------------------------------------------------------------------------------------
								t_busqueda = sp_busqueda.getSelectedItemPosition() + 1;
								// Opciones de color
								// Posición 0: Blanco y negro
								// Resto: Colores
								//-----------------------------------------------------------------------------------------------
								if (sp_color.getSelectedItemPosition() == 0) color = URLEncoder.encode("b&wpictos", "UTF-8");
								else color = "colorpictos";
								i_idioma = sp_idioma.getSelectedItemPosition();
								// This mapping must follow the order of R.array.a_idiomas, the
								// same indices preselected from the app language above.
								switch(i_idioma) 
								{
									case 0:
										idioma="ES";
										break;
									case 1:
										idioma="FR";
										break;
									case 2:
										idioma="CA";
										break;
									case 3:
										idioma="IT";
										break;
									case 4:
										idioma="DE";
										break;
									case 5:
										idioma="GA";
										break;
									case 6:
										idioma="EU";
										break;
									case 7:
										idioma="EN";
										break;
									default:
										idioma="ES";
										break;
								}
								nresultados=sp_nresultados.getSelectedItem().toString();
								
								// Si se escoge alguna conjugación queryString será diferente al añadir el tipo de busqueda
								//-----------------------------------------------------------------------------------------------
								if(sp_palabra.getSelectedItemPosition() == 0) 
								{
									queryString = "callback=json&language=" + idioma + "&word=" + texto + "&catalog=" + color + "&nresults=" + nresultados + "&thumbnailsize=" + miniatura + "&TXTlocate=" + t_busqueda + "&KEY=" + key;	
								}	
								else 
								{
									// tipo_palabra is only sent when a word type other than the
									// first entry is chosen.
									queryString = "callback=json&language=" + idioma + "&word=" + texto + "&catalog=" + color + "&tipo_palabra=" + sp_palabra.getSelectedItemPosition() + "&nresults=" + nresultados + "&thumbnailsize=" + miniatura + "&TXTlocate=" + t_busqueda + "&KEY=" + key;
								}
								
								encodedurl = encodedurl + "?" + queryString;
	    
								// Se conecta con la url de arasaac.org y se guardan los resultados en jsonOb
								//-----------------------------------------------------------------------------------------------
								jsonOb = GestorPictos.connect(encodedurl);
							} 
							catch (UnsupportedEncodingException e) 
							{
								Toast.makeText(getApplicationContext(),getResources().getString(R.string.error_palabra_busqueda),Toast.LENGTH_LONG).show();
								Log.e(LOG_TAG, "Exception: " + e.getMessage());
							}
							// The message is sent whether or not the request worked, and the
							// handler tells the cases apart by jsonOb being null.
							Message mensaje = new Message();
							mensaje.obj=true;
							handlerPictosBuscados.sendMessage(mensaje);
							progressDialog.dismiss();
						}	
					}).start();
				}		
			});
			
			// Declaración del botón "Cancelar"
			//-----------------------------------------------------------------------------------------------
			builder.setNegativeButton(R.string.btn_cancelar,new DialogInterface.OnClickListener() 
			{
				//-----------------------------------------------------------------------------------------------
				public void onClick(DialogInterface dialog, int id) 
				//-----------------------------------------------------------------------------------------------
				{
					dialog.cancel();
				}
			});
			
		return builder.create();
	}
	
	/***************************************************************************
	*Este método comprobará si hay conexión a Internet.
	*
	*@return	
	*		Devuelve si se está conectado a Internet.
	****************************************************************************/
	public boolean estaConectado()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting also counts as connected.
	    return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
	
	/***************************************************************************
	*Este método realizará la conexión a arasaacc.org usando la url que se le pasa
	*como parámetro.
	*
	* @param url 
	* 		    url para conectar con arasaac.org
	* @return 
	*       Resultados de la búsqueda de arasaac.org
	****************************************************************************/
	public static JSONObject connect(String url)
	{
		// The request blocks until the server answers, so it is only called from the worker thread
		// started in the search dialog. Android refuses network calls on the main thread.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url); 
		JSONObject json;
		HttpResponse response;
		HttpEntity entity;
		String result;
    
		json = null;
		try
		{
			response = httpclient.execute(httpget);
			entity = response.getEntity();
       
			// Only a 200 response with a body is parsed. Any other status, a transport error or
			// invalid JSON returns null.
			if (entity != null && response.getStatusLine().getStatusCode() == 200)
			{
				InputStream instream = entity.getContent();
				result = convertStreamToString(instream);
				json = new JSONObject(result);
				instream.close();
			}
		}
		catch (ClientProtocolException e)
		{
			json = null;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			json = null;
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			json = null;
			e.printStackTrace();
		}
		return json;
	}
	
	/***************************************************************************
	*Este método lee todo el contenido del flujo y lo devuelve como texto.
	*
	* @param InputStream is 
	* 		   Resultados de la búsqueda de arasaac.org
	* @return 
	*       Resultados de la búsqueda de arasaac.org
	****************************************************************************/
	public static String convertStreamToString(InputStream is) 
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
   
        try 
        {
                while ((line = reader.readLine()) != null) 
                {
                        // readLine strips line ends, so "\n" is added back after each line, and
                        // the text always ends with one.
                        sb.append(line + "\n");
                }
        } 
        catch (IOException e) 
        {
                e.printStackTrace();
        } 
        finally 
        {
                try 
                {
                        is.close();
                } 
                catch (IOException e) 
                {
                        e.printStackTrace();
                }
        }
        return sb.toString();
	}
	
	//-----------------------------------------------------------------------------------------------
	private void parsearRespuesta() 
	//-----------------------------------------------------------------------------------------------
	{
		JSONArray jpictoArray;
	  	int resultados_busqueda = 0;
	  	// nresultados is the spinner's text, so every entry of R.array.a_nresultados must be a
	  	// plain integer.
	  	int resultados_escogidos = Integer.parseInt(nresultados);
	  	resultados_finales = 0;
	  	try
	  	{
	    	resultados_busqueda = jsonOb.getInt("totalItemCount");
	    	if(resultados_busqueda != 0)
			{			
				Log.i(LOG_TAG, "resultados: " + resultados_busqueda);  
			 
				// Se obtiene la cantidad de resultados que se quiere mostrar.
				//-----------------------------------------------------------------------------------------------
				if(resultados_busqueda <= resultados_escogidos) resultados_finales = resultados_busqueda;
				else resultados_finales = resultados_escogidos;
				urlsImagenes = new String[resultados_finales];
				urlsThumbs = new String[resultados_finales];
			 
				jpictoArray = jsonOb.getJSONArray("symbols");
							
				//Se obtiene la url del thumbnail de los pictogramas y la de la imagen PNG
				//para cada picto devuelto por arasaac.org
				//-----------------------------------------------------------------------------------------------
				for(int i1 = 0; i1 < resultados_finales; i1++)
				{
					// If "symbols" holds fewer entries than resultados_finales, the JSONException
					// stops the loop and the remaining slots stay null.
					urlsImagenes[i1] = jpictoArray.getJSONObject(i1).getString("imagePNGURL");
					urlsThumbs[i1] = jpictoArray.getJSONObject(i1).getString("thumbnailURL");
				}
			}
		} 
	  	catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
			
    /****************************************************************************
     * 
     * Handler para obtener los pictogramas buscados.
     *
	 ****************************************************************************/
	private Handler handlerPictosBuscados = new Handler()
	{
		// The handler is built with the activity on the main thread, so this runs there and can
		// show dialogs for the worker thread.
		public void handleMessage(Message msg)
		{
			Object finalizo = msg.obj;
			
			// msg.obj carries a boxed Boolean, and equals(true) autoboxes to compare it.
			if(finalizo.equals(true))
			{
				if(jsonOb != null)
				{
					parsearRespuesta();
					// Se comprueba el número de resultados obtenidos.
					// Si es 0 sale el mensaje de "No se han obtenido resultados"
					//-----------------------------------------------------------------------------------------------
					if(resultados_finales != 0) 
					{
						mostrarResultados();
					}
					else 
					{
						showDialog(DIALOG_AVISO_RESULTADOS);
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), 
									getResources().getString(R.string.servicio_no_disponible), Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/***************************************************************************
	 * Muestra en la Activity "MostrarImagenes" las imagenes obtenidas como resultado
	 * de una búsqueda en arasaac.org
	 */
	private void mostrarResultados() 
	{
		// Se pasan las url de las imagenes y el thumbnail a la siguiente activity 
		//-----------------------------------------------------------------------------------------------
		finish();
		Intent intent = new Intent(GestorPictos.this,MostrarImagenes.class);
		intent.putExtra("nombre_picto", nombre_introducido);
		intent.putExtra("carpeta_picto", direccionActual);
		intent.putExtra("urlsImagenes", urlsImagenes);
		intent.putExtra("urlsThumbs", urlsThumbs);
		startActivity(intent);
	}
	
	/****************************************************************************
	 * Este método permite modificar o crear un fichero XML usando DOM
	 * 
	 * Añade las características nuevas del picto en el xml existente o crea
	 * uno nuevo.
	 *
 	****************************************************************************/
	//-----------------------------------------------------------------------------------------------
	public void modificarXmlDom(String nombre,String color, String voz)
	//-----------------------------------------------------------------------------------------------
	{	
		boolean cambiado_t = false;
		boolean cambiado_v = false;
		boolean cambiado_c = false;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		// El texto y el color usan el idioma de la aplicación y la voz el del sintetizador
		//-----------------------------------------------------------------------------------------------
		String idioma = PantallaPrincipal.idioma;
		String idioma_sint = PantallaPrincipal.idiomaSintetizador;
		// Known language names become two-letter codes. Any other value is stored in "lang" as it
		// is.
		if(idioma.equalsIgnoreCase("Español")) idioma="es";
		else if(idioma.equalsIgnoreCase("English")) idioma="en";
		else if(idioma.equalsIgnoreCase("Deutsch")) idioma="de";
		else if(idioma.equalsIgnoreCase("Italiano")) idioma="it";
		else if(idioma.equalsIgnoreCase("Français")) idioma="fr";
		try 
		{
			if(f_xml.exists())
			{	
				//-----------------------------------------------------------------------------------------------
				DocumentBuilder builder = factory.newDocumentBuilder();
				dom = builder.parse(f_xml);
				Element root = dom.getDocumentElement();
				
				NodeList textos = root.getElementsByTagName("texto");
				NodeList voces = root.getElementsByTagName("voz");
				NodeList colores = root.getElementsByTagName("color");

				Element nodo_texto = dom.createElement("texto");
				Text texto_t = dom.createTextNode(nombre);
				nodo_texto.setAttribute("lang",idioma);
				
				Element nodo_voz = dom.createElement("voz");
				Text texto_v = dom.createTextNode(voz);
				nodo_voz.setAttribute("lang",idioma_sint);
				
				Element nodo_color = dom.createElement("color");
				Text texto_c = dom.createTextNode(color);
				nodo_color.setAttribute("lang",idioma);

				nodo_texto.appendChild(texto_t);
				nodo_voz.appendChild(texto_v);
				nodo_color.appendChild(texto_c);                   

				String idioma1;
				Node nodo_t;
				Node nodo_c;
				Node nodo_v;

				// The i-th texto is paired with the i-th color, so the file is expected to hold
				// them in equal numbers and order.
				for (int i=0; i<textos.getLength();i++)
				{
					nodo_t = textos.item(i);
					nodo_c = colores.item(i);
					
					// Entries without attributes count as language-neutral and are replaced
					// whatever their language.
					if (nodo_t.hasAttributes() && nodo_c.hasAttributes())
					{
						idioma1 = nodo_t.getAttributes().getNamedItem("lang").getNodeValue();
						if (idioma1.equals(idioma)) 
						{
							root.replaceChild(nodo_texto, nodo_t);
							cambiado_t=true;
						}
						if (nodo_c.getAttributes().getNamedItem("lang").getNodeValue().equals(idioma)) 
						{
							root.replaceChild(nodo_color,nodo_c);
							cambiado_c=true;
						}
					}
					else
					{
						root.replaceChild(nodo_texto, nodo_t);
						root.replaceChild(nodo_color,nodo_c);
						cambiado_t=true;
						cambiado_c=true;
					}
					
				}
				
				for (int i=0; i<voces.getLength();i++)
				{					
					nodo_v = voces.item(i);
					
					if (nodo_v.hasAttributes())
					{
						idioma1 = nodo_v.getAttributes().getNamedItem("lang").getNodeValue();
						if (idioma1.equals(idioma_sint)) 
						{
							root.replaceChild(nodo_voz, nodo_v);
							cambiado_v=true;
						}
					}
					else
					{
						root.replaceChild(nodo_voz, nodo_v);
						cambiado_v=true;
					}
				}
				
				// Text and color are appended together whenever either one was not replaced.
				if (cambiado_t == false || cambiado_c == false)
				{
					root.appendChild(nodo_texto);
					root.appendChild(nodo_color);
				}
				if (cambiado_v == false) root.appendChild(nodo_voz);
			}
			else // Si no existe el xml
			{
				DocumentBuilder builder = factory.newDocumentBuilder();
				dom = builder.newDocument();
				Element root = dom.createElement("datosPicto");
				dom.appendChild(root);

				Element nodo_texto = dom.createElement("texto");
				Text texto_t = dom.createTextNode(nombre);
				nodo_texto.setAttribute("lang",idioma);
				
				Element nodo_voz = dom.createElement("voz");
				Text texto_v = dom.createTextNode(voz);
				nodo_voz.setAttribute("lang",idioma_sint);
				
				Element nodo_color = dom.createElement("color");
				Text texto_c = dom.createTextNode(color);
				nodo_color.setAttribute("lang",idioma);

				nodo_texto.appendChild(texto_t);
				nodo_voz.appendChild(texto_v);
				nodo_color.appendChild(texto_c);     
				
				root.appendChild(nodo_texto);
				root.appendChild(nodo_voz);
				root.appendChild(nodo_color);
			}
		}
		
		catch(SAXException e)
		{
		   Log.e("pictodroid","Error al modificar xml");
		   return;
		}
		catch(IOException ioe)
		{
			Log.e("pictodroid","Error al modificar xml");
			return;
		}
		catch(Exception pce)
		{
			Log.e("pictodroid","Error al modificar xml");
			return;
		}
		
		// The file is written after either branch. After a caught error dom may hold another
		// picto's document, so nothing is written.
		escribirXML();
	}
	
	/****************************************************************************
	 * Este método permite grabar en fichero el XML para un picto usando DOM
	*	
	****************************************************************************/
	//-----------------------------------------------------------------------------------------------
	private void escribirXML() 
	//-----------------------------------------------------------------------------------------------
	{
		try 
		{	
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(dom);
			FileOutputStream fos = null;
			try
			{
				// fos is assigned inside the expression so the finally block can close it.
				Result fileResult = new StreamResult((fos = new FileOutputStream(f_xml)));
				transformer.transform(source, fileResult);
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (fos!=null) fos.close();
			}
		}
		catch (Exception tce)
		{
			tce.printStackTrace();
		}	
	}
	
	/***************************************************************************
	 * Crea la carpeta con el nombre que se escogió en el cuadro de dialogo.
	 * 
	 * Si la carpeta no pudo crearse se registra en el log.
	 * 
	 * @return 	
	 * 		Si la carpeta se pudo crear
	 *
 	****************************************************************************/
	private boolean crearCarpeta(String nombre) 
	{
		File folder = new File(direccionActual, nombre);
		boolean success = false;
		
		// mkdir does not create parents. An existing folder leaves success false, so
		// archivo_actual is not changed.
		if(!folder.exists()) success = folder.mkdir();
		
		if(!success) 
		{
			Log.i("pictodroid", "carpeta no creada");
		}
		else 
		{
			Log.i("pictodroid", "carpeta creada");
			archivo_actual = folder;
		}
		
		return success;
	}
	
	/***************************************************************************
	* Método que se encarga de de mostrar un dialogo para que introduzca un
	* nombre para el pictograma.
	* 
	* @return 	
	*		El diálogo creado.
	****************************************************************************/
	//-----------------------------------------------------------------------------------------------
	private AlertDialog crearDialogoNombrePicto()
	//-----------------------------------------------------------------------------------------------
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText edit_nombre = new EditText(this);
		// This id is how onPrepareDialog finds the field again to clear it.
		edit_nombre.setId(222222);
		edit_nombre.setHint(R.string.nom_ejemplo);
		
		builder.setTitle(R.string.titdiag_nombrepicto);
		builder.setView(edit_nombre);
		// Se crea el botón "siguiente" y se comprueba el nombre del picto introducido
		//-----------------------------------------------------------------------------------------------
		builder.setPositiveButton(R.string.btn_siguiente, new DialogInterface.OnClickListener()
		{
			//-----------------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int whichButton)
			//-----------------------------------------------------------------------------------------------
			{
				// Variable cierto si no existe todavía un picto con ese nombre
				//-----------------------------------------------------------------------------------------------
				boolean noExiste = noExisteEnLista(edit_nombre.getText().toString());
				//------------ -----------------------------------------------------------------------------------------------
				if(!edit_nombre.getText().toString().trim().equals("") & noExiste) 
				{
					// The prefix is the highest existing prefix plus one, padded to two digits:
					// ind 6 gives "07&perro" and ind 9 gives "10&perro". Other code reads exactly
					// two digits plus "&", so this stays consistent only up to 99.
					if((ind+1) < 10) nombre_introducido = "0" + (ind+1) + "&" + edit_nombre.getText().toString();   
					else nombre_introducido = String.valueOf(ind+1) + "&" + edit_nombre.getText().toString();                   
					showDialog(DIALOG_ANHADIR_PICTO);
				}
				else 
				{
					if(edit_nombre.getText().toString().trim().equals("")) 
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.nombre_invalido), Toast.LENGTH_LONG).show();
					}
					else 
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.existe_picto), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		// Se crea el botón "Cancelar".
		//-----------------------------------------------------------------------------------------------
		builder.setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener()
		{
			//-----------------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int id) 
			//-----------------------------------------------------------------------------------------------
			{
				dialog.cancel();
			}
		});
		return builder.create();
	}
	
	/***************************************************************************
	* Método que se encarga de lanzar un cuadro de diálogo que te ofrece
	* diferentes opciones para añadir un picto a una carpeta
	*
	****************************************************************************/
	//-----------------------------------------------------------------------------------------------
	private AlertDialog crearDialogoAnhadirPicto()
	//-----------------------------------------------------------------------------------------------
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.titdiag_escogerPicto);
		// Creación y selección del elemento al pulsarse
		//-----------------------------------------------------------------------------------------------
		builder.setItems(modo_captura, new DialogInterface.OnClickListener()
		{
			//-----------------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int item)
			//-----------------------------------------------------------------------------------------------
			{
				// Lanza la tarea y cierra el diálogo
				//---------------------------------------------------------------------------
				switch (item)
				{
					// The order follows R.array.modo_captura: 0 is the gallery and 1 is the
					// search, which needs a connection. Other items do nothing.
					case 0: 		  escogerGaleria();
									  break;
					case 1:   
						if(estaConectado()) showDialog(DIALOG_BUSCAR_PICTO);
						//-------------------------------------------------------------------------------------
						else 
						{
							showDialog(DIALOG_ESCOGER_WIFI);
						}
				}
			}
		});
		return builder.create();
	}
		
	//-----------------------------------------------------------------------------------------------
	private Uri getOutputMediaFileUri(int type)
	//-----------------------------------------------------------------------------------------------
	{
		return Uri.fromFile(getOutputMediaFile(type));
	}
	
	//-----------------------------------------------------------------------------------------------
	private File getOutputMediaFile(int type)
	//-----------------------------------------------------------------------------------------------
	{
		// Para crear el archivo donde se guardará el fichero (medio extraible)
		File mediaStorageDir = null;
		File mediaFile = null;
		
		// Usar el cache
		mediaStorageDir = getExternalCacheDir();
		
		// Crear directorios si no existen
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
		{
			Log.d(LOG_TAG, "failed to create directory");
		}
		else
		{
			// Crear por nombre usando fecha y hora como parte del archivo
			//---------------------------------------------------------------------------
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			
			// Any other type, including MEDIA_TYPE_VOICE, returns null.
			if (type == MEDIA_TYPE_IMAGE)
			{
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
			}	
			else if (type == MEDIA_TYPE_VIDEO)
			{
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
			}
		}
		
		return mediaFile;
	}
	
	//-----------------------------------------------------------------------------------------------
	private void escogerGaleria() 
	//-----------------------------------------------------------------------------------------------
    {	
		// ACTION_PICK over external images returns the chosen content Uri in data.
		Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		startActivityForResult(intent, SELEC_IMAGEN);
    }
	
	//-----------------------------------------------------------------------------------------------
	private void capturarFoto()
	//-----------------------------------------------------------------------------------------------
	{
		// Se crean nuevo intent y se definen sus acciones para capturar una foto
		//-----------------------------------------------------------------------------------------------
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes to this file, so the result is read back from
		// uri_imagen rather than from the returned Intent.
		uri_imagen = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		
		// Crear un URI para el archivo de imagen 
		//-----------------------------------------------------------------------------------------------
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_imagen);
	
		startActivityForResult(intent, CAPTURAR_FOTO);
	}
	
	/**************************************************************************************
	* Este método crea la variable string mFileName que aloja el nombre del archivo de
	* grabación y crea y muestra el cuadro de diálogo para grabar el sonido.
	*
	**************************************************************************************/
	//-----------------------------------------------------------------------------------------------
	public void grabarVoz(View v)
	//-----------------------------------------------------------------------------------------------
	{
		// Same naming rule as f_voz, so the recording replaces the picto's voice file.
		if(item_actual.getEsCarpeta())  mFileName = direccionActual + File.separator + item_actual.getNombreArchivo() + ".3gp";  
  		else mFileName = direccionActual + File.separator + item_actual.getNombreArchivo().substring(0, item_actual.getNombreArchivo().lastIndexOf(".")) + ".3gp";

		showDialog(DIALOG_GRABAR_SONIDO);
	}
	
	/**************************************************************************************
	* Este método comprueba si existe el fichero de audio que el picto está usando como
	* voz y, si existe, pide confirmación para borrarlo.
	*
	**************************************************************************************/
	//-----------------------------------------------------------------------------------------------
	public void borrarVoz(View v)
	//-----------------------------------------------------------------------------------------------
	{
		// Uses the same voice path rule as onPrepareDialog.
		if (archivo_actual.isDirectory()) f_voz = new File(archivo_actual.getAbsolutePath() + ".3gp");
    	else f_voz = new File(archivo_actual.getAbsolutePath().substring(0, archivo_actual.getAbsolutePath().lastIndexOf(".")) + ".3gp");
    	
		if (f_voz.exists()) showDialog(DIALOG_CONFIRMACION_VOZ);
		else Toast.makeText(this, "No hay voz para borrar", Toast.LENGTH_LONG).show();
	}
	
	/**************************************************************************************
	* Inicia o detiene la grabación de audio.
	*
	* @param start
	*		Estado de grabación de audio.
	**************************************************************************************/
	//-----------------------------------------------------------------------------------------------
	private void onRecord(boolean start) 
	//-----------------------------------------------------------------------------------------------
	{
		if (start) startRecording();
		else stopRecording();
	}

	/**************************************************************************************
	* Inicia o detiene la reproducción del audio grabado.
	*
	* @param start
	* 		Estado de reproducción del audio grabado.
	**************************************************************************************/
	//-----------------------------------------------------------------------------------------------
	private void onPlay(boolean start)
	//-----------------------------------------------------------------------------------------------
	{
		if (start) startPlaying();
		else stopPlaying();
	}
	//-----------------------------------------------------------------------------------------------
	private void startPlaying() 
	//-----------------------------------------------------------------------------------------------
	{
		mPlayer = new MediaPlayer();
		mPlayer.setVolume(1000,1000);
		try
		{
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
 		} 
		catch(IOException e) 
		{
			Log.e(LOG_TAG, "prepare() failed");
		} 
	}
 
	//-----------------------------------------------------------------------------------------------
	private void stopPlaying() 
	//-----------------------------------------------------------------------------------------------
	{
		// Reached through the toggle; onPause may already have released and nulled mPlayer.
		if (mPlayer == null) return;
		mPlayer.release();
		mPlayer = null;
	}
    
	//-----------------------------------------------------------------------------------------------
	private void startRecording()           
	//-----------------------------------------------------------------------------------------------
	{
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try 
		{
			mRecorder.prepare();
		} 
		catch(IOException e)
		{
			Log.e(LOG_TAG, "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			return;
		}
		mRecorder.start();
	}

	//-----------------------------------------------------------------------------------------------
	private void stopRecording()            
	//-----------------------------------------------------------------------------------------------
	{
		// onPause, or a failed prepare, may already have released and nulled mRecorder.
		if (mRecorder == null) return;
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
	}
	
	//-----------------------------------------------------------------------------------------------
	public AlertDialog crearDialogoGrabarSonido(Bundle icicle) 
	//-----------------------------------------------------------------------------------------------
	{
		super.onCreate(icicle);
		RelativeLayout ll = new RelativeLayout(this);
		mRecordButton = new RecordButton(this);
		mPlayButton = new PlayButton(this);
		// RelativeLayout rules refer to siblings by id, so the play button's RIGHT_OF needs the
		// record button to have one.
		mRecordButton.setId(1000);
		mPlayButton.setId(2000);
		RelativeLayout.LayoutParams layout_params_record = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams layout_params_play = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout_params_record.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout_params_play.addRule(RelativeLayout.RIGHT_OF,mRecordButton.getId());
		layout_params_play.addRule(RelativeLayout.CENTER_IN_PARENT);
		ll.addView(mRecordButton);
		ll.addView(mPlayButton,layout_params_play);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // f_voz must already be set, which happens when the settings dialog is prepared.
	    if (f_voz.exists()) mPlayButton.setEnabled(true);
	    else mPlayButton.setEnabled(false);
	    builder.setTitle(getResources().getString(R.string.tit_grabar));
	    builder.setView(ll);
	    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() 
	    {
	    
	    	public void onClick(DialogInterface dialog, int id) 
	    	{
	    		dialog.dismiss();
	    	}
	    }); 
	    return builder.create();
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void onPause() 
	//-----------------------------------------------------------------------------------------------
	{
		// The recorder and player are released when the screen leaves the foreground, so the
		// microphone and audio are freed.
		super.onPause();
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}

		if (mPlayer != null) 
		{
			mPlayer.release();
			mPlayer = null;
		}
	}
   
	/***************************************************************************
	* Método que recibe el resultado de las actividades lanzadas (galería,
	* cámara...) y añade el nuevo picto a la lista.
	*
	****************************************************************************/
	//-----------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	//-----------------------------------------------------------------------------------------------
	{
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap btm;
		Bitmap btm_escalado;
		FileOutputStream f_out;
		ContentResolver cr = this.getContentResolver();
		// Inicializar el nuevo picto para añadirlo a la lista después
		//-----------------------------------------------------------------------------------------------
		Picto nuevo_picto = new Picto();
        // Para crear el nuevo fichero de imagen (si es que se crea)
		//-----------------------------------------------------------------------------------------------
        File f_nuevo = new File(direccionActual + File.separator + nombre_introducido + ".png"); 
		
		if(requestCode == SELEC_IMAGEN) 
		{
			// Si se ha seleccionado una imagen de la galería del sistema.
			//-----------------------------------------------------------------------------------------------
			if(resultCode == RESULT_OK) 
			{
				Uri selectedImage = data.getData();
				this.getContentResolver().notifyChange(selectedImage, null);
				try
				{
					btm = MediaStore.Images.Media.getBitmap(cr, selectedImage);
					// Se comprueba cuál es el tamaño de la imagen y según esto se reduce su resolución para que la imagen
					// ocupe menos.
					//------------------------------------------------------------------------------------------------------------------------
					if(btm.getWidth()*btm.getHeight() >= 8000000) btm_escalado = Bitmap.createScaledBitmap(btm, Math.round(btm.getWidth()/5), Math.round(btm.getHeight()/5), true); 
					else if(btm.getWidth()*btm.getHeight() >= 6000000)  btm_escalado = Bitmap.createScaledBitmap(btm, Math.round(btm.getWidth()/4), Math.round(btm.getHeight()/4), true);
					else if(btm.getWidth()*btm.getHeight() >= 4000000) btm_escalado = Bitmap.createScaledBitmap(btm, Math.round(btm.getWidth()/3), Math.round(btm.getHeight()/3), true);
					else if(btm.getWidth()*btm.getHeight() >= 2000000) btm_escalado = Bitmap.createScaledBitmap(btm, Math.round(btm.getWidth()/2), Math.round(btm.getHeight()/2), true);
					else btm_escalado = btm;
				
					f_out = new FileOutputStream(f_nuevo);
					// PNG is lossless, so the quality value 90 is ignored by Bitmap.compress.
					btm_escalado.compress (Bitmap.CompressFormat.PNG, 90, f_out);
					f_out.close();
					Log.i(LOG_TAG, "se guardo bien");
					Log.i(LOG_TAG, "Image saved to:\n" + direccionActual);
	         	} 
	         	catch (Exception e)
	         	{
					Toast.makeText(this, "Failed to load", Toast.LENGTH_LONG).show();
					Log.i(LOG_TAG, e.toString());
	         	}
				// Guardar los datos del picto seleccionado en el objeto nuevo_picto para añadir el
				//coorspondiente picto a la lista.
				//-----------------------------------------------------------------------------------------------
				nuevo_picto.setNombre(f_nuevo.getName().substring(3, f_nuevo.getName().lastIndexOf(".")));
				nuevo_picto.setNombreArchivo(f_nuevo.getName());
				nuevo_picto.setVoz(f_nuevo.getName().substring(3, f_nuevo.getName().lastIndexOf(".")));
				nuevo_picto.setColor("transparente");
				nuevo_picto.setIcono(f_nuevo.getName().substring(0, f_nuevo.getName().lastIndexOf(".")));
				nuevo_picto.setRuta(f_nuevo.getAbsolutePath());
				nuevo_picto.setRuta_xml(null);
				// Añadir a la lista
				//-----------------------------------------------------------------------------------------------
				item.add(nuevo_picto);
				adapter_lista.notifyDataSetChanged();
			}
			else if(resultCode == RESULT_CANCELED) adapter_lista.notifyDataSetChanged();
			else 
			{
				adapter_lista.notifyDataSetChanged();
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show(); 
			} 
		}
		
		if(requestCode == CAPTURAR_FOTO) 
		{
			// Si la foto ha sido tomada satisfactiriamente.
			//-----------------------------------------------------------------------------------------------
			if(resultCode == RESULT_OK) 
			{
				Uri selectedImage = uri_imagen;
				this.getContentResolver().notifyChange(selectedImage, null);
				try 
				{
					btm = android.provider.MediaStore.Images.Media.getBitmap(cr, selectedImage);
					if(btm.getWidth()*btm.getHeight() >= 8000000) btm_escalado = Bitmap.createScaledBitmap(btm, Math.round(btm.getWidth()/5), Math.round(btm.getHeight()/5), true); 
					else if(btm.getWidth()*btm.getHeight() >= 6000000)  btm_escalado = Bitmap.createScaledBitmap(btm, Math.round(btm.getWidth()/4), Math.round(btm.getHeight()/4), true);
					else if(btm.getWidth()*btm.getHeight() >= 4000000) btm_escalado = Bitmap.createScaledBitmap(btm, Math.round(btm.getWidth()/3), Math.round(btm.getHeight()/3), true);
					else if(btm.getWidth()*btm.getHeight() >= 2000000) btm_escalado = Bitmap.createScaledBitmap(btm, Math.round(btm.getWidth()/2), Math.round(btm.getHeight()/2), true);
					else btm_escalado = btm;
				
					FileOutputStream out = new FileOutputStream(f_nuevo);
					btm_escalado.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();
					// Borra de la ruta cache el fichero de imagen temporal
					//-----------------------------------------------------------------------------------------------
					File f_img = new File(new java.net.URI(uri_imagen.toString()));
					f_img.delete();
					Log.i(LOG_TAG, "se guardo bien");
				}
				catch (Exception e) 
				{
					Toast.makeText(this, "Failed to load", Toast.LENGTH_LONG).show();
					Log.i(LOG_TAG, e.toString());
				}
				// Guardar los datos del picto seleccionado en el objeto nuevo_picto para añadir el
				//coorspondiente picto a la lista.
				//-----------------------------------------------------------------------------------------------
				nuevo_picto.setNombre(f_nuevo.getName().substring(3, f_nuevo.getName().lastIndexOf(".")));
				nuevo_picto.setNombreArchivo(f_nuevo.getName());
				nuevo_picto.setVoz(f_nuevo.getName().substring(3, f_nuevo.getName().lastIndexOf(".")));
				nuevo_picto.setColor("transparente");
				nuevo_picto.setIcono(f_nuevo.getName().substring(0, f_nuevo.getName().lastIndexOf(".")));
				nuevo_picto.setRuta(f_nuevo.getAbsolutePath());
				nuevo_picto.setRuta_xml(null);

				item.add(nuevo_picto);
				adapter_lista.notifyDataSetChanged();
			}
			else if(resultCode == RESULT_CANCELED) adapter_lista.notifyDataSetChanged();
			else 
			{
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
				adapter_lista.notifyDataSetChanged();
			}
		}
		
		// Si el intent se hizo mediante la captura de video
		//-----------------------------------------------------------------------------------------------
		if(requestCode==CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE && resultCode==RESULT_OK)
		{
			Toast.makeText(this, "Video saved to:\n" + data.getData(), Toast.LENGTH_LONG).show();
		}
		// Si el intent se hizo para grabar voz
		//-----------------------------------------------------------------------------------------------
		if (requestCode==GRABAR_VOZ && resultCode==RESULT_OK)
		{
			Log.i(LOG_TAG,data.getData().toString());
		}

	}
	
	/**************************************************************************************
	* Construye y devuelve el diálogo que pide confirmación al usuario para borrar un
	* picto o para que una categoría deje de serlo.
	**************************************************************************************/
	//-----------------------------------------------------------------------------------------------
	private AlertDialog crearDialogoConfirmacion() 
	//-----------------------------------------------------------------------------------------------
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.titdiag_confirmacion);
		builder.setCancelable(false);
		// Declaración del botón "Si"
		//-----------------------------------------------------------------------------------------------
		builder.setPositiveButton(R.string.btn_si,new DialogInterface.OnClickListener() 
		{ 
			//-----------------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int id) 
			//-----------------------------------------------------------------------------------------------
			{
				// A category is first emptied and removed as a folder, then the entry is pointed
				// at its png/jpg/gif icon. This has to happen before borrarPicto, which strips the
				// extension from archivo_actual to find the XML.
				if (archivo_actual.isDirectory())
				{
					borrarDirectorio(archivo_actual);
					// Se busca la imagen de la carpeta (png, jpg o gif) a partir de su ruta
					String ruta_carpeta = archivo_actual.getAbsolutePath();
					archivo_actual = new File(ruta_carpeta + ".png");
					if(archivo_actual.exists() == false) 
					{
						archivo_actual = new File(ruta_carpeta + ".jpg");
						if(archivo_actual.exists() == false) 
						{
							archivo_actual = new File(ruta_carpeta + ".gif");
						}
					}
					item.get(position).setEsCarpeta(false);
					item.get(position).setNombreArchivo(archivo_actual.getName());
					item.get(position).setRuta(archivo_actual.getAbsolutePath());
				}
				
				// eliminar_todo is true when deleting and false when only unticking "category". In
				// the false case the image stays as a plain picto.
				if(eliminar_todo) 
				{
					borrarPicto();
					item.remove(position);
				}
				adapter_lista.notifyDataSetChanged();
				removeDialog(DIALOG_CONFIRMACION);
			}
		});
		
		// Declaración del botón "No"
		//-----------------------------------------------------------------------------------------------
		builder.setNegativeButton(R.string.btn_no,new DialogInterface.OnClickListener() 
		{ 
			//-----------------------------------------------------------------------------------------------
			public void onClick(DialogInterface dialog, int id) 
			//-----------------------------------------------------------------------------------------------
			{
				if (eliminar_todo == false) 
				{
					// Re-ticking fires cambioCategoria with true. crearCarpeta then finds the
					// folder still exists and returns false, so the entry is left unchanged.
					es_categoria.setChecked(true);
				}
				removeDialog(DIALOG_CONFIRMACION);
			}
		});
	
		return builder.create();
	}
	
	/***************************************************************************
	* Este método borra el fichero del picto y sus archivos xml y 3gp si existen
	* 
	* @return 	
	*		Si el picto se pudo borrar
	*
 	****************************************************************************/
	//-----------------------------------------------------------------------------------------------
	private boolean borrarPicto() 
	//-----------------------------------------------------------------------------------------------
	{
		// archivo_actual must carry an extension here: "/x/05&sol.png" gives "/x/05&sol.xml".
		File archivo_xml = new File(archivo_actual.getAbsolutePath().substring
					   (0, archivo_actual.getAbsolutePath().lastIndexOf(".")) + ".xml");
		
		if (archivo_xml.exists()) archivo_xml.delete();
		File archivo_voz = new File(archivo_actual.getAbsolutePath().substring
					   (0, archivo_actual.getAbsolutePath().lastIndexOf(".")) + ".3gp");
		if (archivo_voz.exists()) archivo_voz.delete();
		return archivo_actual.delete();
	}
	
	/***************************************************************************
	* Este método borra el fichero de una carpeta así como sus subcarpetas
	*
	* @param	 
	*		Archivo a borrar
	* @return 	
	*		Si la carpeta se pudo borrar
	*
 	****************************************************************************/
	//-----------------------------------------------------------------------------------------------
	private boolean borrarDirectorio(File archivo) 
	//-----------------------------------------------------------------------------------------------
	{
		if(archivo.exists()) 
		{
			File[] files = archivo.listFiles();
			if(files == null) 
			{
				return true;
			}
			for(int i=0; i < files.length; i++) 
			{
				if(files[i].isDirectory()) 
				{
					borrarDirectorio(files[i]);
				}
				else 
				{
					files[i].delete();
				}
			}
		}
		// File.delete only removes an empty directory, which is why the children are deleted
		// depth-first before this call.
		return(archivo.delete());
	}
	
	/***************************************************************************
	 * Adapter para añadir cada pictograma como elemento a la visualización de
	 * la lista.
 	****************************************************************************/
	//-----------------------------------------------------------------------------------------------
	private class PictoAdapter extends BaseAdapter
	//-----------------------------------------------------------------------------------------------
	{
		private LayoutInflater mInflater;

		
		//-----------------------------------------------------------------------------------------------
		public PictoAdapter(Context context)
		//-----------------------------------------------------------------------------------------------
		{
			mInflater = LayoutInflater.from(context);
		}
		
		//-----------------------------------------------------------------------------------------------
		public int getCount()
		//-----------------------------------------------------------------------------------------------
		{
			return item.size();
		}
		
		//-----------------------------------------------------------------------------------------------
		public Object getItem(int position)
		//-----------------------------------------------------------------------------------------------
		{
			// Returns the position, not the Picto; callers read item directly.
			return position;
		}
		
		//-----------------------------------------------------------------------------------------------
		public long getItemId(int position)
		//-----------------------------------------------------------------------------------------------
		{
			return position;
		}
		
		//-----------------------------------------------------------------------------------------------
		public View getView(final int position, View convertView, ViewGroup parent)
		//-----------------------------------------------------------------------------------------------
		{
			// Rows are recycled, so every field and listener is set on each call to avoid stale
			// data from another picto.
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.gestor_item, null); 
			}
			Picto picto = item.get(position);
			
			TextView nombre = (TextView)convertView.findViewById(R.id.nombre);
			ImageView icono = (ImageView)convertView.findViewById(R.id.icono);
			ImageView icono_carpeta = (ImageView)convertView.findViewById(R.id.ic_carpeta);
			ImageButton btn_editar = (ImageButton)convertView.findViewById(R.id.btn_ajustes);
			ImageButton btn_arriba = (ImageButton)convertView.findViewById(R.id.btn_arriba);
			ImageButton btn_abajo = (ImageButton)convertView.findViewById(R.id.btn_abajo);
			ImageButton btn_eliminar = (ImageButton)convertView.findViewById(R.id.btn_eliminar);
			
			//Se añade el nombre del picto al view
			//---------------------------------------------------------------------------
	        nombre.setText(item.get(position).getNombre());
	        nombre.setTextSize(20);

			//Se añade la imagen del picto al view
	        //---------------------------------------------------------------------------
	        icono.setImageBitmap(item.get(position).getIcono());
	        // The click listeners find their row with getPositionForView(v.getParent()), so these
	        // views must be direct children of the row's root view.
	        icono.setOnClickListener(onCarpetaClick);
	        icono.setBackgroundResource(comprobarColor(picto.getColor()));

			//Se añade la imagen de la carpeta al view
	        //---------------------------------------------------------------------------
	        icono_carpeta.setImageBitmap(item.get(position).getIcCarpeta());
	        icono_carpeta.setOnClickListener(onCarpetaClick);
	        nombre.setOnClickListener(onCarpetaClick);
	
			//Se añade el botón que se encargará de llamar al diálogo de ajustes
	        //---------------------------------------------------------------------------
	        btn_editar.setOnClickListener(onAjustesClick);

			//Se añade el botón que se encargará de llamar al diálogo de confirmación para borrar el picto
	        //---------------------------------------------------------------------------
	        btn_eliminar.setOnClickListener(onEliminarClick);

			//Se añade el botón que se encargará de cambiar el orden del picto
	        //---------------------------------------------------------------------------
	        btn_arriba.setOnClickListener(onArribaClick);
	        btn_abajo.setOnClickListener(onAbajoClick);
	        
	        return convertView;
		}
	}
	
	private View.OnClickListener onCarpetaClick = new View.OnClickListener()
	{
		//-----------------------------------------------------------------------------------------------
		public void onClick(View v) 
		//-----------------------------------------------------------------------------------------------
		{
			position = l.getPositionForView((View) v.getParent());
			archivo_actual = new File(item.get(position).getRuta());
   
            // Se comprueba que el archivo seleccionado es un directorio y puede leerse
			//-----------------------------------------------------------------------------------------------
            if(archivo_actual.isDirectory() && archivo_actual.canRead()) 
            {
                        getDir(item.get(position).getRuta());
            }
		}
	};
	
	private View.OnClickListener onAjustesClick = new View.OnClickListener()
	{
		//-----------------------------------------------------------------------------------------------
		public void onClick(View v)
		//-----------------------------------------------------------------------------------------------
		{
			position = l.getPositionForView((View) v.getParent());
			archivo_actual = new File(item.get(position).getRuta());
			item_actual = item.get(position);
			showDialog(DIALOG_AJUSTES);
		}
	};
	
	private View.OnClickListener onArribaClick = new View.OnClickListener()
	{
		//-----------------------------------------------------------------------------------------------
		public void onClick(View v)
		//-----------------------------------------------------------------------------------------------
		{
			position = l.getPositionForView((View) v.getParent());
			if(position > 0) // Si no es el primer elemento
			{
				try
				{
					// Se renombra el fichero del picto con la posición anterior
					//-----------------------------------------------------------------------------------------------
					archivo_actual = new File(item.get(position).getRuta());
					File archivo_anterior = new File(item.get(position - 1).getRuta());
					// The two pictos swap their own "NN" prefixes, which need not match list
					// positions once a picto has been deleted: "01&ola" and "03&barco" become
					// "03&ola" and "01&barco".
					String nueva_posicion = archivo_anterior.getName().substring(0, 2);
					renombrarArchivos(archivo_actual,nueva_posicion);


					// Se renombra el fichero del anterior con la nueva posición
					//-----------------------------------------------------------------------------------------------
					nueva_posicion = archivo_actual.getName().substring(0, 2);
					// renombrarArchivos writes its results into item.get(position), so position is
					// stepped to the neighbour for the second rename and then restored. The list
					// swap below depends on the restored value.
					position--;
					renombrarArchivos(archivo_anterior,nueva_posicion);
					position++;
				}catch(Exception e) { Log.e(LOG_TAG,e.toString());}
				// Se mueve el picto a la posición anterior y se borra
				// la copia que queda en la lista.
				//-----------------------------------------------------------------------------------------------
				item.add(position-1, item.get(position));
				item.remove(position+1);
				adapter_lista.notifyDataSetChanged();
			}
		}
	};
	
	private View.OnClickListener onAbajoClick = new View.OnClickListener() 
	{
		//-----------------------------------------------------------------------------------------------
		public void onClick(View v) 
		//-----------------------------------------------------------------------------------------------
		{
			position = l.getPositionForView((View) v.getParent());
			if(position < item.size() - 1)
			{
				try
				{   // Se renombra el fichero del picto con la posición siguiente
					//-----------------------------------------------------------------------------------------------
					archivo_actual = new File(item.get(position).getRuta());
					File archivo_posterior = new File(item.get(position + 1).getRuta());
					String nueva_posicion = archivo_posterior.getName().substring(0, 2);
					renombrarArchivos(archivo_actual, nueva_posicion);


					// Se renombra el fichero del siguiente con la nueva posición
					//-----------------------------------------------------------------------------------------------
					// The following picto takes over this picto's own prefix, as in onArribaClick.
					nueva_posicion = archivo_actual.getName().substring(0, 2);
					// Same trick as in onArribaClick: position points at the neighbour while its
					// files are renamed, so renombrarArchivos updates that entry, and is then
					// restored for the list swap.
					position++;
					renombrarArchivos(archivo_posterior,nueva_posicion);
					position--;
				}catch(Exception e) { Log.e(LOG_TAG,e.toString());}


				// Se mueve el picto siguiente a la posición del picto y se borra
				// la copia que queda en la lista.
				//-----------------------------------------------------------------------------------------------
				item.add(position, item.get(position + 1));
				item.remove(position + 2);
				adapter_lista.notifyDataSetChanged();
			}
		}
	};

	private View.OnClickListener onEliminarClick = new View.OnClickListener() 
	{
		//-----------------------------------------------------------------------------------------------
		public void onClick(View v) 
		//-----------------------------------------------------------------------------------------------
		{
			position = l.getPositionForView((View) v.getParent());
			archivo_actual = new File(item.get(position).getRuta());
			// Marks a full delete, as opposed to the category untick, which sets it to false.
			eliminar_todo = true;
			showDialog(DIALOG_CONFIRMACION);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener cambioCategoria = new CompoundButton.OnCheckedChangeListener() 
	{
		//-----------------------------------------------------------------------------------------------
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		//-----------------------------------------------------------------------------------------------
		{	
			if(isChecked) 
			{
				String nombre_carpeta;
				// The category folder takes the image name without its extension: "04&casa.png"
				// gives "04&casa".
				if(item_actual.getNombreArchivo().contains(".")) nombre_carpeta = item_actual.getNombreArchivo().substring(0, item_actual.getNombreArchivo().lastIndexOf("."));
				else nombre_carpeta = item_actual.getNombreArchivo();
				
				if(crearCarpeta(nombre_carpeta) == true)
				{
					
					// The entry now points at the folder, and the image stays beside it as the
					// folder's icon under the same base name.
					item.get(position).setNombreArchivo(nombre_carpeta);    
					item.get(position).setRuta(direccionActual + File.separator + nombre_carpeta);
					item.get(position).setEsCarpeta(true);
					adapter_lista.notifyDataSetChanged();
				}
			}
			else
			{
				eliminar_todo = false;
				showDialog(DIALOG_CONFIRMACION);
			}
		}
	};
	
	private View.OnClickListener modificarPicto = new View.OnClickListener() 
	{
		//-----------------------------------------------------------------------------------------------
		public void onClick(View v) 
		//-----------------------------------------------------------------------------------------------
		{
			// Reopens the add dialog with nombre_introducido still holding this picto's name, so
			// the new image is written as "<name>.png" over the picto.
			showDialog(DIALOG_ANHADIR_PICTO);
		}
	};
	
	/**************************************************************************************
	* Esta clase es el objeto que contiene los datos de cada uno de los pictos
	* de la lista. getDir(String dirPath) guarda la información en un objeto Picto,
	* el cual es añadido a un linkedlist
	*
	**************************************************************************************/
	//-----------------------------------------------------------------------------------------------
	public class Picto
	//-----------------------------------------------------------------------------------------------
	{
		private Bitmap Icono;
		private Bitmap IconoCarpeta;
		private String Nombre;
		private String Nombre_archivo;  
		private String Ruta;
		private String Ruta_xml;
		private String Voz;
		private boolean es_carpeta=false;
		private String Color=null;

		/**
		 * Asignar se ha definido como Carpeta el picto
		 * 
		 * @param
		 *         true -  El picto se define como carpeta
		 */
		public void setEsCarpeta(boolean es_carp) 
		{
			Bitmap icono;
			
			// The marker bitmap is decoded from resources on every call.
			if(es_carp == true) icono = BitmapFactory.decodeResource(getResources(),R.drawable.ic_carpeta);
			else icono = BitmapFactory.decodeResource(getResources(),R.drawable.ic_negro);
			IconoCarpeta = icono;
			es_carpeta = es_carp;
		}
		/**
		 * Indica si el picto es una carpeta
		 * 
		 * @return
		 * 		true si el picto es una carpeta.
		 */
		public boolean getEsCarpeta() 
		{
			return es_carpeta;
		}
		/**
		 * Se retorna el nombre del picto
		 * 
		 * @return
		 * 		Nombre del picto.
		 */
		public String getNombre() 
		{
			return Nombre;
		}
		
		/**
		 * Se asigna el nombre con el valor que se especifique
		 * 
		 * @param 
		 * 		Nombre para asignar
		 */
		public void setNombre(String nombre) 
		{
			Nombre = nombre;
		}
		/**
		 * Se retorna el nombre del archivo
		 * 
		 * @return
		 * 		Nombre archivo.
		 */
		public String getNombreArchivo() 
		{
			return Nombre_archivo;
		}
		
		/**
		 * Se asigna el nombre con el valor que se especifique
		 * 
		 * @param 
		 * 		Nombre para asignar
		 */
		public void setNombreArchivo(String nombre) 
		{
			Nombre_archivo = nombre;
		}
		
		/**
		 * Se retorna la ruta del picto
		 * 
		 * @return
		 * 		Ruta picto.
		 */
		public String getRuta() 
		{
			return Ruta;
		}
		
		/**
		 * Se asigna la ruta con el valor que se especifique
		 * 
		 * @param 
		 * 		Nombre ruta para asignar
		 */
		public void setRuta(String ruta) 
		{
			Ruta = ruta;
		}
		/**
		 * Se retorna la ruta del xml del picto
		 * 
		 * @return
		 * 		Ruta xml picto.
		 */
		public String getRuta_xml()
		{
			return Ruta_xml;
		}
		
		/**
		 * Se asigna la ruta del xml con el valor que se especifique
		 * 
		 * @param 
		 * 		Nombre ruta xml para asignar
		 */
		public void setRuta_xml(String ruta_xml) 
		{
			Ruta_xml = ruta_xml;
		}
		/**
		 * Se retorna la voz del picto
		 * 
		 * @return
		 * 		Voz picto.
		 */
		public String getVoz() 
		{
			return Voz;
		}
		
		/**
		 * Se asigna la voz con el valor que se especifique
		 * 
		 * @param 
		 * 		Voz para asignar
		 */
		public void setVoz(String voz) 
		{
			Voz = voz;
		}
		
		/**
		 * Devuelve la imagen del picto
		 * 
		 * @return
		 * 		Imagen del picto.
		 */
		public Bitmap getIcono() 
		{
			return Icono;
		}
		
		/**
		 * Se asigna el icono del picto buscando en la carpeta actual
		 * una imagen png, jpg o gif con ese nombre
		 * 
		 * @param 
		 * 		Nombre imagen para el icono del picto
		 */
		public void setIcono(String nombre) 
		{
			Bitmap icono = null;
			// The lookup uses direccionActual at call time, so it must be called while the picto's
			// folder is listed. With no png, jpg or gif found, the icon is null.
			File imgFile = new File(direccionActual+"/"+nombre+".png");
			if(imgFile.exists() == true)
			{
				icono = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			}
			else 
			{
				imgFile = new File(direccionActual+"/"+nombre+".jpg");
				if(imgFile.exists() == true)
				{
					icono = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				}
				else 
				{
					imgFile = new File(direccionActual+"/"+nombre+".gif");
					if(imgFile.exists() == true)
					{
						icono = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					}
				}
			}
			Icono = icono;
		}
		
		/**
		 * Devuelve la imagen de la carpeta
		 * 
		 * @return
		 * 		Imagen de la carpeta.
		 */
		public Bitmap getIcCarpeta() 
		{
			return IconoCarpeta;
		}
		
		
		/**
		 * Se asigna el color para el marco del picto.
		 * 
		 * @param 
		 * 		Color del marco del picto. 
		 */
		public void setColor(String color) 
		{
			Color = color;
		}
		
		/**
		 * Devuelve el color del marco del picto
		 * 
		 * @return
		 * 		Color marco.
		 */
		public String getColor() 
		{
			return Color;
		}
	}
	
	/**************************************************************************************
	* 
	*Esta clase, extendida de Button, es el botón para iniciar y detener la grabación de voz
	*
	**************************************************************************************/
	//-----------------------------------------------------------------------------------------------
	class RecordButton extends Button
	//-----------------------------------------------------------------------------------------------
	{
		/**
		 * The first press starts recording and the second stops it. The flag flips after each
		 * press.
		 */
		boolean mStartRecording = true;
		OnClickListener clicker = new OnClickListener() 
		{
			
			public void onClick(View v)
			{
				onRecord(mStartRecording);
				if (mStartRecording) 
				{
					setText(getResources().getString(R.string.parar));
					// A recording now exists, so playback and delete are enabled.
					mPlayButton.setEnabled(true);
					borrar_voz.setEnabled(true);
				} 
				else
				{
					setText(getResources().getString(R.string.grabar)); 	
				}
				mStartRecording = !mStartRecording;
			}
		};

	    public RecordButton(Context ctx) 
	    {
	    	super(ctx);
				setText("Grabar");
				setOnClickListener(clicker);
	    }
	}

	/**************************************************************************************
	* 
	*Esta clase, extendida de Button, es el botón para reproducir y detener la voz grabada
	*
	**************************************************************************************/
	//-----------------------------------------------------------------------------------------------
	class PlayButton extends Button
	//-----------------------------------------------------------------------------------------------
	{
		/**
		 * The first press starts playback and the second releases the player.
		 */
		boolean mStartPlaying = true;
		OnClickListener clicker = new OnClickListener() 
		{

			public void onClick(View v) 
			{
				onPlay(mStartPlaying);
				if (mStartPlaying) 
				{
					setText(getResources().getString(R.string.parar));
				} 
				else 
				{
					setText(getResources().getString(R.string.reproducir));
				}
				mStartPlaying = !mStartPlaying;
			}
		};

	    public PlayButton(Context ctx) 
	    {
	    	super(ctx);
	    	setText("Reproducir");
	    	setOnClickListener(clicker);
	    }
	}

	/**************************************************************************************
 	* Copia el fichero a la carpeta actual con el nombre del picto y extensión .3gp,
 	* y después borra el fichero original.
 	* 
 	* @param fichero
 	* 		Fichero para copiar
 	**************************************************************************************/
	public void copy(String fichero)
	{
		// Obtiene la ruta a la microsd
		//------------------------------------------------------------------------------
		File sd = Environment.getExternalStorageDirectory();

		if (sd.canWrite())
		{
			String source_fichero = fichero;
			// The destination uses the display name without the "NN&" prefix, unlike the voice
			// path used elsewhere.
			String destination_fichero = direccionActual + File.separator + item_actual.getNombre() + ".3gp";

			File source = new File(source_fichero);
			File destination = new File(destination_fichero);

			if (source.exists())
			{
				try (FileChannel src = new FileInputStream(source).getChannel();
					FileChannel dst = new FileOutputStream(destination).getChannel())
				{
					// Copies the whole source, src.size() bytes, starting at offset 0.
					dst.transferFrom(src,0,src.size());
				} catch(Exception e)
				{
					// The original is kept when the copy fails.
					return;
				}
			}
			source.delete();
		}
	}
	
	/**************************************************************************************
 	* Este método se usa para reiniciar una actividad.
 	* 
 	* @param actividad
 	*		Actividad que se reiniciará.
	***************************************************************************************/
	public static void reiniciarActivity(Activity actividad)
	{
		// A new instance of the same class is started before this one finishes.
		Intent intent = new Intent();
		intent.setClass(actividad, actividad.getClass());
		actividad.startActivity(intent);
		actividad.finish();
	}
	
	public String getPath(Uri uri) 
	{
		String[] projection = { MediaStore.Images.Media.DATA };
		// Returns the DATA column of the first row, a file path for a MediaStore image Uri.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		startManagingCursor(cursor);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

}
