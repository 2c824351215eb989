package es.pelvefen.gti.PictoDroidMed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PantallaPrincipal extends Activity implements TextToSpeech.OnInitListener,
		View.OnTouchListener {
	/**
	 * Folder pictos entered so far, shown by AdaptadorListaHorizontal.
	 */
	LinkedList<InformacionPictos> pictos_seleccionados;
	BaseAdapter adapter_lista;
	private TextToSpeech sintetizadorVoz; // Sintetizador de voz
	private LruCache<String, Bitmap> memoriaCache; // Cache de pictos
	boolean pictosBienCopiados = false;
	ProgressDialog dialogoCopiandoPictosPuntual;
	ProgressDialog dialogoCopiandoPictosAcumulativo;
	ProgressDialog dialogoError;
	/**
	 * Pages of the current listing as built by obtenerListaPictosDividida. informacionPictos is
	 * the page at posicionActualEnArray.
	 */
	ArrayList<ArrayList<InformacionPictos>> iteraccion;
	ArrayList<InformacionPictos> informacionPictos;
	String directorio_actual;
	/**
	 * True while a return timer (1500 ms, counted after a recorded voice) is pending; taps are
	 * ignored meanwhile.
	 */
	boolean temporizadorActivo = false;
	Handler handler;
	Timer tiempoEspera;
	// The one player of the recorded voices: reset before each clip and released at destroy.
	MediaPlayer reproductorVoz = new MediaPlayer();
	SharedPreferences configuracion;
	int tamanhoItemGridView; // Ancho de la pantalla dividido por el número de
								// columnas
	// desde sharedPreferences
	int numeroColumnas = 0;
	int numeroFilas = 0;
	int auxiliar = 0;
	int tipoOrientacion = 0;
	int mayMin = 0;
	int conOSinMarco = 0;
	int pulsacion = 0;
	int colorFondo = 0;
	int colorTexto = 0;
	float tamanhoTextoPicto = 0;
	float tamanhoTextoTitulo = 0;
	String texto_reproducir;
	String[] colores;
	int conOSinSintetizadorVoz = 0;
	int modoReproduccion = 0;
	boolean pantallaInicial = true;
	boolean pictoReproducirIntroducido = false;

	int anchoPantalla; // Guardo el ancho de la pantalla para saber si ha
						// cambiado o no
	int altoPantalla; // Guardo el alto de la pantalla para saber si ha cambiado
						// o no
	LinearLayout fondo;
	TextView textoReproducido;
	boolean visibilidadTextoReproducido = false;
	static String idioma;
	GridView gridPictos;
	static String idiomaSintetizador; // Idioma del sistema // en,de,es,fr,it,ro
	static String ciudadSintetizador; // Ciudad del sistema // DE,ES,FR,GB,IT,RO
	Locale locale;
	HashMap<String, SoftReference<Bitmap>> mapaPictos = new HashMap<String, SoftReference<Bitmap>>();
	String xmlMalFormados = "";
	int posicionActualEnArray = 0;
	boolean hay_mas = false;
	int tipoEntrada = 0;

	Display pantalla;
	static String usuario;
	Button boton_usuario;
	String rutaPrincipalPictos = "";
	private static final int ITEMMENUCONFIGURACION = 0; // Variable para poner
														// el nombre a una
														// opción del menú
	private static final int ITEMMENUACERCADE = 1; // Variable para poner el
													// nombre a una opción del
													// menú
	private static final int ITEMMENUSALIR = 2; // Variable para poner el nombre
												// a una opción del menú
	private static final int ITEMMENUGESTORPICTOS = 3; // Variable para poner el
														// nombre a una opción
														// del menú
	private static final int ITEMMENUUSUARIO = 4; // Variable para poner el
													// nombre a una opción del
													// menú
	private int MY_DATA_CHECK_CODE = 0;
	boolean existeTTS = false;
	/**
	 * Set by onActivityResult and consumed by onResume.
	 */
	boolean ejecutarOnResume = false;
	/**
	 * True while pictos are being extracted or after a fatal error, so rotation only updates the
	 * column count.
	 */
	boolean copiandoPictos = true;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;

	boolean existe_carpeta_vieja = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which is called below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.pantallaprincipal);
		// Guardo el tamaño de pantalla
		pantalla = getWindowManager().getDefaultDisplay();

		// Memoria cache
		final int memClass = ((ActivityManager) getBaseContext()
				.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass() ;
		// Obtengo la mía parte de la memoria de la clase, siendo mi parte en
		// este caso el tamaño de pantalla del dispositivo * memClass / 8
		final int memoriaCacheDisponible = pantalla.getWidth()
				* pantalla.getHeight() * memClass / 8;

		// The cache budget in bytes is width × height × memClass / 8. For example, a 480×800
		// screen with a memClass of 32 gives 480 × 800 × 32 / 8 = 1,536,000. sizeOf reports each
		// bitmap's byte count, so evictions follow that budget.
		memoriaCache = new LruCache<String, Bitmap>(memoriaCacheDisponible) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		fondo = (LinearLayout) findViewById(R.id.pantallaPrincipal);
		textoReproducido = (TextView) findViewById(R.id.textoTitulo);

		gridPictos = (GridView) findViewById(R.id.gridPictos);

		adapter_lista = new AdaptadorListaHorizontal(this);

		if (existe_carpeta_vieja) {
			AlertDialog dialog = crearDialogoAnhadirUsuario();

			dialog.show();

			// Dialog buttons exist only after show(). The positive button starts disabled until
			// the name field has text.
			this.boton_usuario = dialog.getButton(DialogInterface.BUTTON1);
			boton_usuario.setEnabled(false);

		}

		pictos_seleccionados = new LinkedList<InformacionPictos>();

		// Substring test on the locale string, such as "es_ES". The first match wins, and anything
		// else falls back to English.
		if (Locale.getDefault().toString().contains("es")) {
			idiomaSintetizador = "es";
		} else if (Locale.getDefault().toString().contains("fr")) {
			idiomaSintetizador = "fr";
		} else if (Locale.getDefault().toString().contains("de")) {
			idiomaSintetizador = "de";
		} else if (Locale.getDefault().toString().contains("it")) {
			idiomaSintetizador = "it";
		} else if (Locale.getDefault().toString().contains("ro")) {
			idiomaSintetizador = "ro";
		} else {
			idiomaSintetizador = "en";
		}

		try {
			Intent checkTTSIntent = new Intent();

			checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			// The result arrives in onActivityResult. If launching throws, ejecutarOnResume stays
			// false and onResume does no setup.
			startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void habilitarBotonUsuario(Boolean habilitar) {
		boton_usuario.setEnabled(habilitar);
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Only id 1 builds a dialog; showDialog(1) from the name dialog lands here.
		AlertDialog dialogo = null;
		switch (id) {
		case 1:
			dialogo = crearDialogoAnhadirUsuario();
			break;
		default:
			break;

		}
		return dialogo;
	}

	private AlertDialog crearDialogoAnhadirUsuario() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.espere));
		progressDialog.setMessage(getResources().getString(R.string.copiando));

		final EditText edit_nombre = new EditText(this);

		// Enables Ok only while the field holds at least one character. A name of only spaces
		// passes here and is rejected after trimming below.
		edit_nombre.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

				boolean isReady = edit_nombre.getText().toString().length() > 0 ? true
						: false;

				if (isReady)
					habilitarBotonUsuario(true);
				else
					habilitarBotonUsuario(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		builder.setTitle(R.string.aviso);
		builder.setMessage(R.string.nuevo_usuario);
		builder.setView(edit_nombre);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				progressDialog.show();
				// Copying runs off the main thread. The result goes through handlerPictosCopiados,
				// so the grid loads on the handler's thread.
				new Thread(new Runnable() {

					@Override
					public void run() {

						if (edit_nombre.getText().toString().trim().equals("")) {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.nombre_invalido),
									Toast.LENGTH_LONG).show();
							showDialog(1);
						} else {
							usuario = edit_nombre.getText().toString();
							GestorUsuarios.crearCarpeta(usuario);
							Editor editor = configuracion.edit();
							editor.putString("usuario", usuario);
							editor.commit();

							// The old trees are copied into the user's folder before they are
							// removed. copiarDirectorios skips the entry named like usuario, so
							// the new folder is not copied into itself.
							copiarDirectorios(new File(Environment
									.getExternalStorageDirectory()
									+ "/PictoDroidLite"), new File(
									Environment.getExternalStorageDirectory()
											+ "/PictoDroidLite/" + usuario
											+ "/Puntual"));

							copiarDirectorios(new File(Environment
									.getExternalStorageDirectory()
									+ "/PictoDroidLite_AC"), new File(
									Environment.getExternalStorageDirectory()
											+ "/PictoDroidLite/" + usuario
											+ "/Acumulativo"));

							GestorUsuarios.borrarDirectorio(new File(
									Environment.getExternalStorageDirectory()
											+ "/PictoDroidLite_AC"));
							File carpeta_principal = new File(Environment
									.getExternalStorageDirectory()
									+ "/PictoDroidLite");
							File[] archivos = carpeta_principal.listFiles();

							// Removes every other subfolder recursively. Plain files and the
							// user's own folder go to File.delete, which leaves a non-empty folder
							// in place.
							for (int val = 0; val < archivos.length; val++)
								if (archivos[val].isDirectory()
										&& (!archivos[val].getName()
												.equals(usuario)))
									GestorUsuarios.borrarDirectorio(archivos[val]);
								else
									archivos[val].delete();

							existe_carpeta_vieja = false;

							Message mensaje = new Message();
							mensaje.obj = true;
							handlerPictosCopiados.sendMessage(mensaje);

						}
						progressDialog.dismiss();
					}
				}).start();

			}
		});

		return builder.create();

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == MY_DATA_CHECK_CODE)) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				existeTTS = true;
			} else if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA) {
				// On API 16 and later, missing voice data is still treated as usable.
				if (Build.VERSION.SDK_INT >= 16) {
					existeTTS = true;
				} else {
					existeTTS = false;
				}
			} else {
				existeTTS = false;
			}
			// Lets the next onResume run setup now that existeTTS is known.
			ejecutarOnResume = true;
		}
	}

	/**
	 * Copies d1 into d2 recursively and renames each visible entry to an index, then "&", then its
	 * own name. For example, "Casa.png" becomes "00&Casa.png". Indexes follow the case-sensitive
	 * order of Arrays.sort. A file and a folder whose names differ only by extension or case share
	 * one index, so "Casa.png", "Casa.xml" and folder "casa" all get "00&". An entry named like
	 * the current usuario is skipped, and a plain file is copied byte for byte.
	 */
	public static void copiarDirectorios(File d1, File d2) {
		// Lower-cased base names already numbered in this folder. An entry's position in this list
		// is its index.
		LinkedList<String> ficheros_copiados = new LinkedList<String>();

		if (d1.isDirectory()) {
			if (!d2.exists()) {
				d2.mkdirs();
				Log.i("pictodroid", "Creando directorio " + d2.toString());
			}
			String[] ficheros = d1.list();
			Arrays.sort(ficheros);
			for (int x = 0; x < ficheros.length; x++) {
				File actual = new File(d1, ficheros[x]);
				if (!ficheros[x].equals(usuario)) {
					// Hidden entries keep their name and take no index.
					if (ficheros[x].startsWith(".")) {
						copiarDirectorios(actual, new File(d2, ficheros[x]));
					} else if (actual.isDirectory()) {
						if (ficheros_copiados.indexOf(ficheros[x]
								.toLowerCase()) == -1) {
							// Indexes under 10 get a leading "0" so "02&" sorts before "10&" by
							// name. From 100 on, the prefix grows to three digits.
							if (ficheros_copiados.size() < 10)
								copiarDirectorios(actual, new File(d2, "0"
										+ ficheros_copiados.size() + "&"
										+ ficheros[x]));
							else
								copiarDirectorios(actual, new File(d2, ""
										+ ficheros_copiados.size() + "&"
										+ ficheros[x]));
							ficheros_copiados
									.add(ficheros[x].toLowerCase());
						} else {
							// A name seen before reuses the index of its first occurrence and is
							// not added again.
							if (ficheros_copiados.indexOf(ficheros[x]
									.toLowerCase()) < 10)
								copiarDirectorios(
										actual,
										new File(d2, "0"
												+ ficheros_copiados
												.indexOf(ficheros[x]
														.toLowerCase()) + "&"
												+ ficheros[x]));
							else
								copiarDirectorios(
										actual,
										new File(d2, ""
												+ ficheros_copiados
												.indexOf(ficheros[x]
														.toLowerCase()) + "&"
												+ ficheros[x]));
						}
					} else {
						// For files, the text after the last "." is dropped before the lookup, so
						// the picto, its xml and its folder get the same index.
						if (ficheros_copiados.indexOf(ficheros[x].substring(0,
								ficheros[x].lastIndexOf(".")).toLowerCase()) == -1) {
							if (ficheros_copiados.size() < 10)
								copiarDirectorios(actual, new File(d2, "0"
										+ ficheros_copiados.size() + "&"
										+ ficheros[x]));
							else
								copiarDirectorios(actual, new File(d2, ""
										+ ficheros_copiados.size() + "&"
										+ ficheros[x]));
							ficheros_copiados
									.add(ficheros[x].substring(0,
											ficheros[x].lastIndexOf("."))
											.toLowerCase());
						} 
						else {
							if (ficheros_copiados.indexOf(ficheros[x]
									.substring(0, ficheros[x].lastIndexOf("."))
									.toLowerCase()) < 10)
								copiarDirectorios(
										actual,
										new File(d2, "0"
												+ ficheros_copiados
														.indexOf(ficheros[x]
																.substring(
																		0,
																		ficheros[x]
																				.lastIndexOf("."))
																.toLowerCase())
												+ "&" + ficheros[x]));
							else
								copiarDirectorios(
										actual,
										new File(d2, ""
												+ ficheros_copiados
														.indexOf(ficheros[x]
																.substring(
																		0,
																		ficheros[x]
																				.lastIndexOf("."))
																.toLowerCase())
												+ "&" + ficheros[x]));
						}
					}
				}
			}
		} else {

			// Plain file: copied through a 1 KB buffer. An IOException is only logged, and the
			// method returns normally.
			try (InputStream in = new FileInputStream(d1);
					OutputStream out = new FileOutputStream(d2)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

			} catch (IOException e) {
				Log.i("pictodroid", "carpeta no copiada");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs only after onActivityResult for the TTS check has set the flag, which happens
		// before the resume that follows it. Other resumes skip setup.
		if (ejecutarOnResume) {
			ejecutarOnResume = false;

			rutaPrincipalPictos = "";
			xmlMalFormados = "";
			guardarIdiomaPorDefecto();
			// Preferences are reloaded before the swap, so each pass starts from the stored values
			// instead of swapping an already swapped pair.
			obtenerDatosConfiguracion();
			pantalla = getWindowManager().getDefaultDisplay();
			anchoPantalla = pantalla.getWidth();
			altoPantalla = pantalla.getHeight();
			// Stored columns and rows describe portrait. In landscape they are swapped, so 2
			// columns × 3 rows become 3 columns × 2 rows.
			if (anchoPantalla > altoPantalla) {
				auxiliar = numeroColumnas;
				numeroColumnas = numeroFilas;
				numeroFilas = auxiliar;
				tipoOrientacion = Configuration.ORIENTATION_LANDSCAPE;
			} else {
				tipoOrientacion = Configuration.ORIENTATION_PORTRAIT;
			}
			auxiliar = 0;
			cargarIdioma();
			// OBTENIENDO EL MANEJADOR DEL TTS
			if (conOSinSintetizadorVoz == 0 && existeTTS) {
				sintetizadorVoz = new TextToSpeech(PantallaPrincipal.this, this);
			}
			// Item width in px. For example, 480 px wide with 2 columns gives 480 / 2 - 10 = 230.
			// numeroColumnas must be above 0.
			tamanhoItemGridView = anchoPantalla / numeroColumnas - 10;

			fondo.setBackgroundResource(colorFondo);
			gridPictos.setNumColumns(numeroColumnas);
			textoReproducido.setTextColor(getResources().getColor(colorTexto));
			textoReproducido.setTextSize(tamanhoTextoTitulo);
			textoReproducido.setVisibility(View.GONE);

			
				   String state = Environment.getExternalStorageState();

				    // Only a writable card allows extraction or loading. A read-only card and a
				    // missing card both show a notice that closes the activity after 4000 ms.
				    if (Environment.MEDIA_MOUNTED.equals(state)) {
				        // We can read and write the media
				        mExternalStorageAvailable = mExternalStorageWriteable = true;
				    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				        // We can only read the media
				        mExternalStorageAvailable = true;
				        mExternalStorageWriteable = false;
				    } else {
				        // Something else is wrong. It may be one of many other states, but all we need
				        //  to know is we can neither read nor write
				    	mExternalStorageWriteable = false;
				    	mExternalStorageAvailable = false;
				    }
				    
				    if(mExternalStorageAvailable && mExternalStorageWriteable){
				    	File fichero = new File(Environment
								.getExternalStorageDirectory()
								+ "/PictoDroidMed/"
								+ usuario);
						
						// An existing but empty user folder is treated like a missing one and
						// extracted again.
						if (fichero.exists()) {
							if(fichero.list().length==0){
								extraerPictosPuntual(usuario);
							}else{
							copiandoPictos = false;
							cargarPictosEnGrid();
							}
						} else {
							extraerPictosPuntual(usuario);
						}
						
				    }else if (mExternalStorageAvailable && (!mExternalStorageWriteable)){
				    	copiandoPictos=true;
				    	dialogoError = new ProgressDialog(this);
						dialogoError.setTitle(getResources().getString(
								R.string.errorEscrituraSdcard));
						dialogoError.setMessage(getResources().getString(
								R.string.errorEscrituraSdcardMensaje));
						dialogoError.setCancelable(false);
						dialogoError.show();
						avisoError = new Timer();
						avisoError.schedule(new TimerTask() {

							@Override
							public void run() {
								dialogoError.dismiss();
								PantallaPrincipal.this.finish();
								avisoError.cancel();
							}

						}, 4000);

				    	
				    }else{
				    	copiandoPictos=true;
				    	dialogoError = new ProgressDialog(this);
						dialogoError.setTitle(getResources().getString(
								R.string.errorNoExisteOProblemaSdcard));
						dialogoError.setMessage(getResources().getString(
								R.string.errorNoExisteOProblemaSdcardMensaje));
						dialogoError.setCancelable(false);
						dialogoError.show();
						avisoError = new Timer();
						avisoError.schedule(new TimerTask() {

							@Override
							public void run() {
								dialogoError.dismiss();
								PantallaPrincipal.this.finish();
								avisoError.cancel();
							}

						}, 4000);
				    }
			

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaches the grid's drawables when leaving the screen.
		reciclarPictosDelGridView();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels a pending return timer so it does not fire after stop, and lets taps through
		// again, since the cancelled timer no longer clears the flag.
		if (temporizadorActivo) {
			tiempoEspera.cancel();
			temporizadorActivo = false;
		}
		if (!mapaPictos.isEmpty()) {
			mapaPictos.clear();
		}

	}

	public void onDestroy() {
		super.onDestroy();
		// Stops speech and releases the engine. sintetizadorVoz stays null when TTS was off or
		// missing.
		if (sintetizadorVoz != null) {
			sintetizadorVoz.stop();
			sintetizadorVoz.shutdown();
		}
		reproductorVoz.release();

		// Destruyo la cache
		if (memoriaCache != null) {
			// evictAll drops the cache's references, and the field is nulled afterwards.
			memoriaCache.evictAll();
			memoriaCache = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reloaded before swapping for the same reason as in onResume: each rotation must start
		// from the stored portrait values.
		obtenerDatosConfiguracion();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			auxiliar = numeroColumnas;
			numeroColumnas = numeroFilas;
			numeroFilas = auxiliar;
			tipoOrientacion = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			tipoOrientacion = Configuration.ORIENTATION_PORTRAIT;

		}
		auxiliar = 0;
		cargarIdioma();
		pantalla = getWindowManager().getDefaultDisplay();
		anchoPantalla = pantalla.getWidth();
		altoPantalla = pantalla.getHeight();

		// Recomputed from the new width after rotation.
		tamanhoItemGridView = anchoPantalla / numeroColumnas - 10;

		// While extraction runs there are no pages to rebuild, so only the column count is
		// updated.
		if (!copiandoPictos) {
			recargarGridPictos();
		} else {
			gridPictos.setNumColumns(numeroColumnas);
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Consumes every trackball event so it cannot move the grid selection.
		return true;

	}

	// ON INIT IMPLEMENTACIÓN DE LA CLASE
	@Override
	public void onInit(int estado) {
		// Si se ha descargado la información, configuramos el lenguaje
		if (estado == TextToSpeech.SUCCESS) {
			// The locale is built from the stored pair, for example "es" and "ES". It is applied
			// only after the engine reports SUCCESS.
			sintetizadorVoz.setLanguage(new Locale(idiomaSintetizador,
					ciudadSintetizador));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, ITEMMENUGESTORPICTOS, Menu.NONE,
				R.string.gestor).setIcon(R.drawable.configuracion);
		menu.add(Menu.NONE, ITEMMENUUSUARIO, Menu.NONE,
				R.string.gestor_usuarios).setIcon(R.drawable.user);
		menu.add(Menu.NONE, ITEMMENUCONFIGURACION, Menu.NONE,
				R.string.configuracion).setIcon(R.drawable.configuracion);
		menu.add(Menu.NONE, ITEMMENUACERCADE, Menu.NONE, R.string.acercaDe)
				.setIcon(R.drawable.acercade);
		menu.add(Menu.NONE, ITEMMENUSALIR, Menu.NONE, R.string.salir)
				.setIcon(R.drawable.salir);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem itemMenu) {
		boolean bOpcionBool = true;
		switch (itemMenu.getItemId()) {
		// existeTTS is stored so the configuration screen can read it. Every item here finishes
		// this activity before starting the next one.
		case ITEMMENUCONFIGURACION:
			// Recojo el estado del sintetizador
			Editor editor = configuracion.edit();
			editor.putBoolean("existeTTS", existeTTS);
			editor.commit();
			this.finish();
			Intent i = new Intent(this, Configuracion.class);
			startActivity(i);
			break;
		case ITEMMENUACERCADE:
			this.finish();
			Intent j = new Intent(this, AcercaDe.class);
			startActivity(j);
			break;
		case ITEMMENUSALIR:
			this.finish();
			break;
		case ITEMMENUGESTORPICTOS:
			this.finish();
			Intent h = new Intent(this, GestorPictos.class);
			h.putExtra("direccionActual", "nodir");
			startActivity(h);
			break;
		case ITEMMENUUSUARIO:
			this.finish();
			startActivity(new Intent(this, GestorUsuarios.class));
			break;
		default:
			bOpcionBool = false;
			break;
		}
		return bOpcionBool;
	}

	public boolean onKeyDown(int keyCode, KeyEvent evento) {
		boolean bHecho = true;

		// Back returns to the root listing when inside a folder or with text shown, and clears the
		// accumulated text. Only on the root screen with no text does it close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (textoReproducido.isShown() || (!pantallaInicial)) {

				iteraccion.clear();
				informacionPictos.clear();
				// The page index must return to 0 because the rebuilt root may have fewer pages.
				posicionActualEnArray = 0;
				textoReproducido.setText("");
				texto_reproducir = "";
				textoReproducido.setVisibility(View.GONE);
				reciclarPictosDelGridView();
				cargarPictosEnGrid();
			} else {
				this.finish();
			}
		} else {
			bHecho = super.onKeyDown(keyCode, evento);
		}
		return bHecho;
	}

	public void extraerPictosAcumulativo(final String usuario) {

		copiandoPictos = true;
		this.dialogoCopiandoPictosAcumulativo = new ProgressDialog(this);
		dialogoCopiandoPictosAcumulativo.setTitle(getResources().getString(
				R.string.porFavorEspere));
		dialogoCopiandoPictosAcumulativo.setMessage(getResources().getString(
				R.string.copiandoPictosModoAcumulativo));
		dialogoCopiandoPictosAcumulativo.setCancelable(false);
		dialogoCopiandoPictosAcumulativo.show();

		dialogoError = new ProgressDialog(this);

		// Same pattern for pictos_ac.zip, with the result going to handlerPictosAcumulativo.
		new Thread(new Runnable() {

			public void run() {

				InputStream archivoZip;
				try {
					archivoZip = getAssets().open("pictos_ac.zip");
					pictosBienCopiados = unzipMyZip(
							archivoZip,
							Environment.getExternalStorageDirectory()
									+ "/PictoDroidLite/" + usuario
									+ "/Acumulativo");
				} catch (IOException e) {
					e.printStackTrace();
				}

				Message mensaje = new Message();
				mensaje.obj = pictosBienCopiados;
				handlerPictosAcumulativo.sendMessage(mensaje);
				dialogoCopiandoPictosAcumulativo.dismiss();

			}
		}).start();

	}

	public void extraerPictosPuntual(final String usuario) {
		
		copiandoPictos = true;
		this.dialogoCopiandoPictosPuntual = new ProgressDialog(this);
		dialogoCopiandoPictosPuntual.setTitle(getResources().getString(
				R.string.porFavorEspere));
		dialogoCopiandoPictosPuntual.setMessage(getResources().getString(
				R.string.copiandoPictosModoPuntual));
		dialogoCopiandoPictosPuntual.setCancelable(false);
		dialogoCopiandoPictosPuntual.show();

		dialogoError = new ProgressDialog(this);

		// Unzips pictos.zip from the assets into PictoDroidMed/usuario on a worker thread. The
		// Boolean result goes to handlerPictosPuntual.
		new Thread(new Runnable() {

			public void run() {

				InputStream archivoZip;
				try {
					archivoZip = getAssets().open("pictos.zip");
					pictosBienCopiados = unzipMyZip(archivoZip,
							Environment.getExternalStorageDirectory()
							+ "/PictoDroidMed/" + usuario);
				} catch (IOException e) {
					e.printStackTrace();
				}

				Message mensaje = new Message();
				mensaje.obj = pictosBienCopiados;
				handlerPictosPuntual.sendMessage(mensaje);
				dialogoCopiandoPictosPuntual.dismiss();

			}
		}).start();

	}

	Timer avisoError;

	/**
	 * Handlers are created with the activity on the main thread, so handleMessage may touch views.
	 * obj carries a Boolean, compared with an autoboxed true.
	 */
	private Handler handlerPictosPuntual = new Handler() {
		public void handleMessage(Message mensaje) {
			if (mensaje.obj.equals(true)) {
				File fichero = new File(Environment
						.getExternalStorageDirectory()
						+ "/PictoDroidMed/"
						+ usuario);
				
				// A successful unzip that still left no user folder starts the extraction again.
				if (fichero.exists()) {
					copiandoPictos = false;
					cargarPictosEnGrid();
				} else {
					extraerPictosPuntual(usuario);
				}

			} else {
				// A copy failure shows a non-cancelable notice and closes the activity 4000 ms
				// later. copiandoPictos stays true, so rotations do not rebuild pages.
				copiandoPictos = true;
				dialogoError.setTitle(getResources().getString(
						R.string.errorCopiarPictos));
				dialogoError.setMessage(getResources().getString(
						R.string.finalizandoAplicacion));
				dialogoError.setCancelable(false);
				dialogoError.show();
				avisoError = new Timer();
				avisoError.schedule(new TimerTask() {

					@Override
					public void run() {
						dialogoError.dismiss();
						PantallaPrincipal.this.finish();
						avisoError.cancel();
					}

				}, 4000);
			}
		}
	};

	private Handler handlerPictosAcumulativo = new Handler() {
		public void handleMessage(Message mensaje) {
			if (mensaje.obj.equals(true)) {
				copiandoPictos = false;
				cargarPictosEnGrid();
			} else {
				copiandoPictos = true;
				dialogoError.setTitle(getResources().getString(
						R.string.errorCopiarPictos));
				dialogoError.setMessage(getResources().getString(
						R.string.finalizandoAplicacion));
				dialogoError.setCancelable(false);
				dialogoError.show();
				avisoError = new Timer();
				avisoError.schedule(new TimerTask() {

					@Override
					public void run() {
						dialogoError.dismiss();
						PantallaPrincipal.this.finish();
						avisoError.cancel();
					}

				}, 4000);
			}
		}
	};

	private Handler handlerPictosCopiados = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.obj.equals(true)) {

				cargarPictosEnGrid();
			}
		}
	};

	/**
	 * Writes the language keys only when "idioma" is absent, so later changes are kept. It relies
	 * on idiomaSintetizador having been set in onCreate.
	 */
	public void guardarIdiomaPorDefecto() {

		// Inicializo el objeto SharedPreferences
		configuracion = getSharedPreferences("configuracion",
				Context.MODE_PRIVATE);

		// Si no existen los datos del idioma, se guardan y se asignan.
		if (!configuracion.contains("idioma")) {
			// Obtengo el idioma del sistema
			String[] datosIdioma = comprobarIdioma();
			// Guardo los datos
			Editor editor = configuracion.edit();
			editor.putString("idioma", datosIdioma[0]);
			editor.putString("idiomaSintetizador", datosIdioma[1]);
			editor.putString("ciudadSintetizador", datosIdioma[2]);
			editor.commit();
		}
	}

	// Comprueba el idioma por defecto el dispositivo
	public String[] comprobarIdioma() {
		// Returns the display name, TTS language and TTS country, for example {"Español", "es",
		// "ES"}. The display names must match those tested in cargarIdioma exactly.
		String[] datosIdioma = new String[3];
		if (Locale.getDefault().toString().contains("es")) {
			datosIdioma[0] = "Español";
		} else if (Locale.getDefault().toString().contains("fr")) {
			datosIdioma[0] = "Français";
		} else if (Locale.getDefault().toString().contains("de")) {
			datosIdioma[0] = "Deutsch";
		} else if (Locale.getDefault().toString().contains("it")) {
			datosIdioma[0] = "Italiano";
		} else if (Locale.getDefault().toString().contains("ro")) {
			datosIdioma[0] = "Român";
		} else {
			datosIdioma[0] = "English";
		}
		// Idioma del sintetizador de voz
		if (idiomaSintetizador.contains("es")) {
			datosIdioma[1] = "es";
			datosIdioma[2] = "ES";
		} else if (idiomaSintetizador.contains("fr")) {
			datosIdioma[1] = "fr";
			datosIdioma[2] = "FR";
		} else if (idiomaSintetizador.contains("de")) {
			datosIdioma[1] = "de";
			datosIdioma[2] = "DE";
		} else if (idiomaSintetizador.contains("it")) {
			datosIdioma[1] = "it";
			datosIdioma[2] = "IT";
		} else if (idiomaSintetizador.contains("ro")) {
			datosIdioma[1] = "ro";
			datosIdioma[2] = "RO";
		} else {
			datosIdioma[1] = "en";
			datosIdioma[2] = "GB";
		}
		return datosIdioma;
	}

	// Lee los datos guardados en las preferencias, y les asigna su contenido a
	// las variables correspondientes
	public void obtenerDatosConfiguracion() {

		// Inicializo el objecto SharedPreferences
		configuracion = getSharedPreferences("configuracion",
				Context.MODE_PRIVATE);

		// Recojo y almaceno las configuraciones guardadas
		numeroColumnas = configuracion.getInt("columnas", 2);
		numeroFilas = configuracion.getInt("filas", 3);
		mayMin = configuracion.getInt("mayMin", 0);
		conOSinMarco = configuracion.getInt("marco", 0);
		pulsacion = configuracion.getInt("pulsacion", 0);
		colorFondo = configuracion.getInt("colorFondo", R.color.negro);
		colorTexto = configuracion.getInt("colorTexto", R.color.blanco);
		tamanhoTextoPicto = configuracion.getInt("tamanhoTextoPicto", 20);
		tamanhoTextoTitulo = configuracion.getInt("tamanhoTextoTitulo", 30);

		// Without a TTS engine, "audio" is forced to 1 and stored, so speech stays off even after
		// a later check finds an engine.
		if (existeTTS) {
			conOSinSintetizadorVoz = configuracion.getInt("audio", 0);
		} else {
			Editor editor = configuracion.edit();
			editor.putInt("audio", 1);
			editor.commit();
			conOSinSintetizadorVoz = configuracion.getInt("audio", 1);
		}

		idioma = configuracion.getString("idioma", "Español");
		idiomaSintetizador = configuracion.getString("idiomaSintetizador", "es");
		ciudadSintetizador = configuracion.getString("ciudadSintetizador", "ES");
		// Defaults to "default" when no user has been created.
		usuario = configuracion.getString("usuario", "default");
		// Fixed at 1 whatever is stored. With this value, cargarPictosEnGrid roots at the user
		// folder and the reproduce picto is never inserted.
		modoReproduccion = 1;
		tipoEntrada = configuracion.getInt("tipoEntrada", 0);
	}

	/**
	 * Unknown names fall back to English. Locale.setDefault also changes later Locale.getDefault
	 * checks in this process, and updateConfiguration switches the resource strings.
	 */
	public void cargarIdioma() {
		// Defino un locale al idioma que se haya filado en la configuración
		// de la app
		String lang = this.configuracion.getString("idioma", "Español");

		if (lang.equals("Español")) {
			this.locale = new Locale("es");
		} else if (lang.equals("Français")) {
			this.locale = new Locale("fr");
		} else if (lang.equals("Deutsch")) {
			this.locale = new Locale("de");
		} else if (lang.equals("Italiano")) {
			this.locale = new Locale("it");
		} else if (lang.equals("Român")) {
			this.locale = new Locale("ro");
		} else {
			this.locale = new Locale("en");
		}
		Locale.setDefault(locale);
		// Creo un objeto configuration para configurar los parámetros del
		// locale
		Configuration configuracion = new Configuration();
		configuracion.locale = locale;
		getBaseContext().getResources().updateConfiguration(configuracion,
				null);

	}

	/**
	 * Extracts each entry under directoryToExtractTo, keeping its relative path; an entry without
	 * "/" is written at the top level. An error in one entry is logged and the next entry is read.
	 * True is returned whenever the stream closes normally.
	 */
	public static boolean unzipMyZip(final InputStream archivoZip,
			final String directoryToExtractTo) {
		boolean bueno = false;

		String directoryToExtractToCompleto = directoryToExtractTo + "/";

		ZipInputStream zipInputStream;

		try {
			zipInputStream = new ZipInputStream(archivoZip);

			File directory = new File(directoryToExtractToCompleto);

			if (!directory.exists()) {

				new File(directoryToExtractToCompleto).mkdirs();
				System.err
						.println("...Directorio creado -"
								+ directoryToExtractToCompleto);
			}

			ZipEntry zipEntry = zipInputStream.getNextEntry();

			while (zipEntry != null) {
				try {
					if (zipEntry.isDirectory()) {

						File directorio = new File(
								directoryToExtractToCompleto
										+ zipEntry.getName());
						directorio.mkdirs();

						zipInputStream.closeEntry();
						zipEntry = zipInputStream.getNextEntry();
					} else {
						System.err.println("Extrayendo fichero...: "
								+ zipEntry.getName());

						String name = zipEntry.getName();
						int index = zipEntry.getName().lastIndexOf("/");
						// For "a/b/c.png", index is 3 and name becomes "c.png".
						if ((index > 0) && (index != name.length())) {
							name = zipEntry.getName().substring(index + 1);
						}

						System.out.println(name);

						// Parent folders of nested entries are created first, since
						// FileOutputStream does not create them.
						if (index > 0) {
							String folder = zipEntry.getName().substring(0,
									zipEntry.getName().lastIndexOf("/"));

							File directorio = new File(
									directoryToExtractToCompleto + folder);
							if (!directorio.exists()) {
								directorio.mkdirs();
							}
						}
						if (index > 0) {
							writeFile(
									zipInputStream,
									new BufferedOutputStream(
											new FileOutputStream(
													directoryToExtractToCompleto
															+ zipEntry
																	.getName())));
						} else {
							writeFile(
									zipInputStream,
									new BufferedOutputStream(
											new FileOutputStream(
													directoryToExtractToCompleto
															+ name)));
						}
						zipInputStream.closeEntry();
						zipEntry = zipInputStream.getNextEntry();
					}

				} catch (Exception e) {
					e.printStackTrace();
					zipEntry = zipInputStream.getNextEntry();
				}

			}

			zipInputStream.close();
			bueno = true;
		} catch (IOException ioe) {
			System.err.println("Hubo algún fallo:");
			ioe.printStackTrace();

		}
		return bueno;
	}

	/**
	 * Closes only out; a zip stream stays open for the next entry, its read returning -1 at the end
	 * of the current entry.
	 */
	public static final void writeFile(final InputStream in,
			final OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				int len = in.read(buffer);
				if (len < 0) {
					break;
				}
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
		}
	}

	// Carga los pictogramas del directorio especificado por parámetro en un
	// array
	public ArrayList<String> cargarPictos(String ruta) {

		// Every call moves directorio_actual, including the size checks in the click handlers.
		directorio_actual = ruta;
		ArrayList<String> pictos = new ArrayList<String>();
		int contador = 0; // Para recorrer el array filas y columnas

		File directorio = new File(ruta);
		File[] archivosDirectorio = directorio.listFiles();
		// Guardo los archivos(rutas) que hay en el array

		Arrays.sort(archivosDirectorio);

		// An extension counts anywhere in the path, not only at the end, and only the exact
		// lower-case or upper-case forms match.
		while (contador < archivosDirectorio.length) {
			// Si el archivo(picto) es .png, .jpg o .gif, lo guarda en el array
			if (archivosDirectorio[contador].toString().contains(".png")
					|| archivosDirectorio[contador].toString().contains(".PNG")
					|| archivosDirectorio[contador].toString().contains(".jpg")
					|| archivosDirectorio[contador].toString().contains(".JPG")
					|| archivosDirectorio[contador].toString().contains(".gif")
					|| archivosDirectorio[contador].toString().contains(".GIF")) {
				pictos.add(archivosDirectorio[contador].toString());

			}
			contador++;
		}
		// A bubble sort by compareToIgnoreCase reorders the case-sensitive Arrays.sort result, so
		// "Zeta.png", "agua.png" becomes "agua.png", "Zeta.png". Full paths are compared, so with
		// "NN&" prefixes the index decides.
		if (pictos.size() > 0) {
			for (int i = pictos.size() - 1; i > 0; i--) {
				for (int j = 0; j < i; j++) {
					int posicion = pictos.get(j).compareToIgnoreCase(
							pictos.get(j + 1));
					if (posicion > 0) {
						String auxiliar = pictos.get(j);
						pictos.set(j, pictos.get(j + 1));
						pictos.set(j + 1, auxiliar);
					}
				}
			}
		}
		return pictos;
	}

	// Este método dada la ruta de un pictograma, devuelve la ruta y el nombre
	// del xml correspondiente al pictograma, en el caso de disponer de él.
	// Y en el caso de que el pictograma tenga carpeta asociada, también se
	// comprueba su existencia, y en caso afirmativo se devuelve la ruta,
	// porque este método es usado para decidir si un pictograma sirve para
	// entrar de nuevo a otro grupo de pictos (su carpeta asociada) o si solo
	// se va a mostrar el pictograma en el textoReproducido
	public ArrayList<String> comprobarXmlYCarpetaPicto(String rutaPicto) {
		ArrayList<String> datos = new ArrayList<String>();
		int contador = 0;
		String rutaXmlAComprobar;
		String rutaCarpetaAComprobar;

		File directorio = new File(rutaPicto.substring(0,
				rutaPicto.lastIndexOf("/")));
		File[] archivosDirectorio = directorio.listFiles();
		Arrays.sort(archivosDirectorio);

		String nombrePicto = "error";
		String rutaXmlComprobada = null;
		String rutaCarpetaComprobada = null;

		// Obtengo el nombre del picto, necesario para encontrar su xml
		// asociado
		// y obtengo la extensión del picto
		String extensionPicto;
		// The first extension found anywhere in the path wins. A path with none is treated as
		// ".GIF".
		if (rutaPicto.contains(".png")) {
			extensionPicto = ".png";
		} else if (rutaPicto.contains(".PNG")) {
			extensionPicto = ".PNG";
		} else if (rutaPicto.contains(".jpg")) {
			extensionPicto = ".jpg";
		} else if (rutaPicto.contains(".JPG")) {
			extensionPicto = ".JPG";
		} else if (rutaPicto.contains(".gif")) {
			extensionPicto = ".gif";
		} else {
			extensionPicto = ".GIF";
		}

		// Full base name including the "NN&" prefix that copiarDirectorios adds. For example,
		// "/sd/u/03&Casa.png" gives "03&Casa". The xml and folder lookups below use this form.
		final String nombrePicto_completo = rutaPicto.substring(
				(rutaPicto.lastIndexOf("/") + 1),
				rutaPicto.lastIndexOf(extensionPicto));
		// Skips the slash plus three characters, which is the "NN&" prefix, so the same path gives
		// "Casa". A name shorter than that prefix throws, and nombrePicto keeps the value "error".
		try {
			nombrePicto = rutaPicto.substring(
					(rutaPicto.lastIndexOf("/")) + 4,
					rutaPicto.lastIndexOf(extensionPicto));
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}

		// Ahora comprobamos si existe su xml correspondiente
		while (contador < archivosDirectorio.length) {

			rutaXmlAComprobar = rutaPicto.substring(0, rutaPicto
					.lastIndexOf("/") + 1)
					+ nombrePicto_completo + ".xml";

			if (archivosDirectorio[contador].toString().equalsIgnoreCase(
					rutaXmlAComprobar)) {

				rutaXmlComprobada = archivosDirectorio[contador].toString();
				// Setting contador to the length ends the loop after the increment below.
				contador = archivosDirectorio.length; // Para forzar la salida
				// del bucle
			}
			contador++;
		}

		// Y ahora la carpeta asociada al picto, en caso de que exista
		contador = 0;
		while (contador < archivosDirectorio.length) {
			rutaCarpetaAComprobar = rutaPicto.substring(0, rutaPicto
					.lastIndexOf("/") + 1)
					+ nombrePicto_completo;

			if (archivosDirectorio[contador].isDirectory()) {

				if (archivosDirectorio[contador].toString()
						.equalsIgnoreCase(rutaCarpetaAComprobar)) {

					rutaCarpetaComprobada = archivosDirectorio[contador]
							.toString();
					contador = archivosDirectorio.length; // Para forzar la
					// salida del
					// bucle
				}
			}
			contador++;
		}

		datos.add(rutaXmlComprobada);
		datos.add(rutaCarpetaComprobada);
		datos.add(nombrePicto);
		return datos;
	}

	// Este método parsea el xml correspondiente al picto cuya ruta se le pasa
	// por parámetro
	public DatosPictos parsearXmlDelPicto(String rutaXmlPicto) {
		DatosPictos datosPictoActual;
		ParserDatosPictos saxparser = new ParserDatosPictos(rutaXmlPicto);
		datosPictoActual = new DatosPictos();
		datosPictoActual = saxparser.parseDatosPicto();
		return datosPictoActual;
	}

	// Obtiene y guarda los datos necesarios de los pictos de los que consta
	// un determinado directorio, distribuyéndolos en páginas y añadiéndoles
	// los pictos de pasar página y de reproducir cuando corresponde.
	// Este método recibe el directorio cuyos pictos se quieren listar y
	// una variable boolean que indica si hay que dejar hueco libre en el grid
	// por que además se va a usar el área textoReproducido. Por último devuelve
	// un ArrayList de ArrayList con toda la información necesaria de los
	// pictos para meter en un AdaptadorPictoTexto. Y se trata de un ArrayList
	// de ArrayList debido a la división de pictos de un directorio en varias
	// páginas
	public ArrayList<ArrayList<InformacionPictos>> obtenerListaPictosDividida(
			String ruta, boolean visibilidadTextoReproducido) {
		// Creo un objeto que represente un picto, donde se guardarán los datos
		// informativos sobre el picto: el texto, la voz, el xml, la carpeta...
		// más adelante
		InformacionPictos informacionPicto;
		ArrayList<InformacionPictos> listaInformacionPictos = new ArrayList<InformacionPictos>();

		ArrayList<ArrayList<InformacionPictos>> iteraccion = new ArrayList<ArrayList<InformacionPictos>>();

		// pantallaInicial is derived here from the path, so every call updates it for the key
		// handler and the click handlers.
		if (ruta.equalsIgnoreCase(rutaPrincipalPictos)) {
			pantallaInicial = true;
		} else {
			pantallaInicial = false;
		}
		// Reset on each call so the reproduce picto appears at most once per listing.
		pictoReproducirIntroducido = false;

		// True when every picto fits on one page. With numeroColumnas 2 and numeroFilas 3, a page
		// has 6 cells: 6 pictos fit and 7 do not. On the initial screen with the reproduce picto,
		// one cell is reserved and the limit drops to 5.
		boolean haySoloXElementos = true;
		// Ruta de los pictos que tengo que cargar
		ArrayList<String> pictos = cargarPictos(ruta);

		if (pantallaInicial && visibilidadTextoReproducido
				&& modoReproduccion == 0 && tipoEntrada == 0) {
			if (pictos.size() > (numeroColumnas * numeroFilas) - 1) {
				haySoloXElementos = false;
			}
		} else {
			if (pictos.size() > numeroColumnas * numeroFilas) {
				haySoloXElementos = false;
			}
		}
		int contador = 0;

		while (contador < pictos.size()) {
			// Creo un objeto que represente un picto, donde se guardarán los
			// datos informativos sobre el picto: el texto, la voz, el xml, la
			// carpeta...
			informacionPicto = new InformacionPictos();
			// Variable donde se guardarán los datos devueltos por el método
			// comprobarXmlYCarpetaPicto
			ArrayList<String> comprobacionesPicto = new ArrayList<String>();
			// Variable que guardará los datos recuperados del xml del picto
			// actual parseado con el método parsearXmlDelPicto
			DatosPictos datosPictoActual;

			informacionPicto.setPicto(pictos.get(contador));

			// primero buscare xml
			comprobacionesPicto = comprobarXmlYCarpetaPicto(pictos
					.get(contador));

			// Without an xml, the text and both voices fall back to the name from
			// comprobarXmlYCarpetaPicto.
			if (comprobacionesPicto.get(0) == null) {
				// El xml del picto actual no existe, con lo cual se utilizarán
				// sus datos "defecto"
				informacionPicto.setTexto(comprobacionesPicto.get(2));
				informacionPicto.setVoz(comprobacionesPicto.get(2));
				informacionPicto.setVoz2(comprobacionesPicto.get(2));
				informacionPicto.setColor(null);
				informacionPicto.setXmlMalFormado(false);
			} else {
				// El xml del picto actual sí existe, con lo cual guardaré sus
				// datos en datosPictoActual (gracias al método
				// parsearXmlDelPicto) para poder obtener los datos para
				// ponérselos localmente a la clase InformacionPictos.
				// Empiezo parseando el xml con el que trabajo ahora
				datosPictoActual = new DatosPictos();
				datosPictoActual = parsearXmlDelPicto(comprobacionesPicto
						.get(0));
				// A null parse result marks the xml as malformed and keeps its file name for the
				// warning toast.
				if (datosPictoActual == null) {
					// El xml del picto actual está compuesto por errores y no
					// ha sido parseado, con lo cual se utilizarán
					// sus datos de tipo "defecto"
					informacionPicto.setTexto(comprobacionesPicto.get(2));
					informacionPicto.setVoz(comprobacionesPicto.get(2));
					informacionPicto.setVoz2(comprobacionesPicto.get(2));
					informacionPicto.setColor(null);
					informacionPicto.setNombreXml(comprobacionesPicto.get(0)
							.substring(
									comprobacionesPicto.get(0).lastIndexOf("/") + 1,
									comprobacionesPicto.get(0).length()));
					informacionPicto.setXmlMalFormado(true);

				} else {
					informacionPicto.setTexto(datosPictoActual.getTexto());
					informacionPicto.setVoz(datosPictoActual.getVoz());
					informacionPicto.setVoz2(datosPictoActual.getVoz2());
					informacionPicto.setColor(datosPictoActual.getColor());
					informacionPicto.setXmlMalFormado(false);

				}
			}

			if (comprobacionesPicto.get(1) == null) {
				// Pero si, valga la redundancia, no tiene carpeta,
				// informacionPicto no contendrá ninguna ruta hacia una carpeta.
				informacionPicto.setCarpeta(null);
			} else {
				// En el caso de tener carpeta, se lo asigno
				informacionPicto.setCarpeta(comprobacionesPicto.get(1));
			}

			// Guardo el objeto en el array
			listaInformacionPictos.add(informacionPicto);

			// The picto labelled R.string.reproducir is inserted once, on the initial screen only.
			// It goes right after the entry that brings the page to cells - 2, or after the last
			// picto when the folder is smaller. The click handlers recognise it by comparing its
			// resource URI as a string.
			if (visibilidadTextoReproducido && modoReproduccion == 0
					&& tipoEntrada == 0) {
				if (listaInformacionPictos.size() == (numeroColumnas
						* numeroFilas - 2)) {
					if (pantallaInicial && (!pictoReproducirIntroducido)) {
						informacionPicto = new InformacionPictos();
						informacionPicto
								.setPicto("android.resource://org.pelvefen.gti.PictoDroidLite/" + R.drawable.reproducir);
						if (mayMin == 0) {
							informacionPicto.setTexto(getResources().getString(
									R.string.reproducir).toUpperCase());
						} else {
							informacionPicto.setTexto(getResources().getString(
									R.string.reproducir).toLowerCase());
						}

						listaInformacionPictos.add(informacionPicto);
						pictoReproducirIntroducido = true;
					}
				} else if (pictos.size() == listaInformacionPictos.size()) {
					if (pantallaInicial && (!pictoReproducirIntroducido)) {
						informacionPicto = new InformacionPictos();
						informacionPicto
								.setPicto("android.resource://org.pelvefen.gti.PictoDroidLite/" + R.drawable.reproducir);
						if (mayMin == 0) {
							informacionPicto.setTexto(getResources().getString(
									R.string.reproducir).toUpperCase());
						} else {
							informacionPicto.setTexto(getResources().getString(
									R.string.reproducir).toLowerCase());
						}

						listaInformacionPictos.add(informacionPicto);
						pictoReproducirIntroducido = true;
					}
				}
			}

			// When there are more pages, each full page holds cells - 1 entries followed by the
			// picto labelled R.string.mas. With 6 cells and 8 pictos, page 0 has 5 pictos plus
			// "mas" and page 1 has 3 pictos plus "mas".
			if ((listaInformacionPictos.size() == (numeroColumnas * numeroFilas - 1))
					&& (!haySoloXElementos)) {

				informacionPicto = new InformacionPictos();
				informacionPicto
						.setPicto("android.resource://org.pelvefen.gti.PictoDroidLite/" + R.drawable.mas);
				if (mayMin == 0) {
					informacionPicto.setTexto(getResources().getString(
							R.string.mas).toUpperCase());
				} else {
					informacionPicto.setTexto(getResources().getString(
							R.string.mas).toLowerCase());
				}

				// hay_mas is only ever set to true, here; onTouch reads it.
				hay_mas = true;
				listaInformacionPictos.add(informacionPicto);
				iteraccion.add(listaInformacionPictos);
				listaInformacionPictos = new ArrayList<InformacionPictos>();
			}
			contador++;
		}

		if (listaInformacionPictos.size() > 0) {

			// The last page gets a "mas" picto only when there are several pages, so paging can
			// wrap back to page 0.
			if (haySoloXElementos) {
				iteraccion.add(listaInformacionPictos);
			} else {
				informacionPicto = new InformacionPictos();
				informacionPicto
						.setPicto("android.resource://org.pelvefen.gti.PictoDroidLite/" + R.drawable.mas);
				if (mayMin == 0) {
					informacionPicto.setTexto(getResources().getString(
							R.string.mas).toUpperCase());
				} else {
					informacionPicto.setTexto(getResources().getString(
							R.string.mas).toLowerCase());
				}
				listaInformacionPictos.add(informacionPicto);
				iteraccion.add(listaInformacionPictos);
			}

		}

		return iteraccion;
	}

	// Carga los pictos guardados en un array, medianta esta clase, en el
	// GridView
	public void cargarPictosEnGrid() {

		// With modoReproduccion 0 the root is the Acumulativo subfolder; otherwise it is the user
		// folder itself.
		if (modoReproduccion == 0) {
			rutaPrincipalPictos = Environment.getExternalStorageDirectory()
					+ "/PictoDroidMed/" + usuario + "/Acumulativo";
		} else {
			rutaPrincipalPictos = Environment.getExternalStorageDirectory()
					+ "/PictoDroidMed/" + usuario;
		}

		// An empty root shows a blocking notice and closes the activity after 4000 ms.
		if (cargarPictos(rutaPrincipalPictos).size() > 0) {
			// Guardo las rutas de los pictos que tengo que cargar
			iteraccion = obtenerListaPictosDividida(rutaPrincipalPictos,
					textoReproducido.isShown());
			// posicionActualEnArray must be a valid page index here. Callers reset it to 0 before
			// switching folders.
			informacionPictos = iteraccion.get(posicionActualEnArray);

			gridPictos.setAdapter(new AdaptadorPictoTexto(this));

			if (!existeTTS) {
				Toast.makeText(this,
						getResources().getString(R.string.instalarElTts),
						Toast.LENGTH_LONG).show();
			}

			mostrarAvisoSiHayXmlMalFormados();

			// Gestiono que ocurre cuando se hace clic en un item del grid
			if (pulsacion == 0) {
				// With pulsacion 0, both short and long presses go through these listeners. With
				// pulsacion 1, each cell gets onTouch instead, set in AdaptadorPictoTexto.
				gridPictos
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								MediaPlayer reproductor;
								reproductor = reproductorVoz;
								int duracionVoz = 0;
								// A recorded voice lives next to the picto, with the extension
								// swapped for ".3gp". When that file exists it is played instead
								// of TTS.
								String ruta_voz = informacionPictos.get(
										position)
										.getPicto()
										.substring(
												0,
												informacionPictos.get(position)
														.getPicto()
														.lastIndexOf("."))
										+ ".3gp";

								File f_voz = new File(ruta_voz);

								// Compruebo si el temporizador está activo,
								// para
								// ignorar siempre, en este caso, el evento del
								// item del grid clicado
								if (!temporizadorActivo) {

									// Comprueba si el picto es el de
									// reproducir, que vocaliza todo lo
									// acumulado

									if (informacionPictos
											.get(position)
											.getPicto()
											.equalsIgnoreCase(
													"android.resource://org.pelvefen.gti.PictoDroidLite/" + R.drawable.reproducir)) {

										// Reproduce picto: speaks the accumulated
										// texto_reproducir, or plays its own recording when
										// present.
										if (!f_voz.exists()) {
											if (conOSinSintetizadorVoz == 0
													&& (existeTTS)) {
												sintetizadorVoz
														.speak(texto_reproducir,
																TextToSpeech.QUEUE_ADD,
																null);
											}

										} else {
											try {
												reproductor.reset();
												reproductor
														.setDataSource(ruta_voz);
												reproductor.prepare();
												reproductor.start();

											} catch (IOException e) {
												Log.e("pictodroid",
														"fallo en la reproduccion de la voz");

											}

										}

										// Blocks further taps for 1500 ms. The Timer thread posts
										// back through handler, so the reset runs on the main
										// thread, clears the text and returns to page 0 of the
										// root.
										temporizadorActivo = true;

										// Created on the main thread during the click, so posted
										// runnables run there.
										handler = new Handler();
										tiempoEspera = new Timer();
										tiempoEspera
												.schedule(
														new TimerTask() {
															@Override
															public void run() {
																handler.post(new Runnable() {
																	public void run() {
																		textoReproducido
																				.setText("");
																		texto_reproducir = "";
																		textoReproducido
																				.setVisibility(View.GONE);

																		iteraccion = new ArrayList<ArrayList<InformacionPictos>>();

																		iteraccion = obtenerListaPictosDividida(
																				rutaPrincipalPictos,
																				textoReproducido
																						.isShown());
																		informacionPictos = new ArrayList<InformacionPictos>();
																		posicionActualEnArray = 0;
																		informacionPictos = iteraccion
																				.get(posicionActualEnArray);
																		recargarGridPictos();

																		temporizadorActivo = false;
																		tiempoEspera
																				.cancel();
																	}
																});
															}
														}, 1500);

									}

									else if (informacionPictos
											.get(position)
											.getPicto()
											.equalsIgnoreCase(
													"android.resource://org.pelvefen.gti.PictoDroidLite/" + R.drawable.mas)) {

										// "mas" picto: shows the next page, wrapping to 0 after
										// the last.
										posicionActualEnArray++;
										if (posicionActualEnArray == iteraccion
												.size()) {
											posicionActualEnArray = 0;
										}

										informacionPictos = new ArrayList<InformacionPictos>();
										informacionPictos = iteraccion
												.get(posicionActualEnArray);
										recargarGridPictos();
										// Si el picto clicado NO es una flecha,
										// compruebo si tiene una carpeta
										// asociada
									} else if (informacionPictos.get(position)
											.getCarpeta() != null) {

										// Folder picto: spoken before its contents are listed.
										if (modoReproduccion != 0) {
											adapter_lista.notifyDataSetChanged();
											if (!f_voz.exists()) {
												if (conOSinSintetizadorVoz == 0
														&& (existeTTS)) {
													sintetizadorVoz
															.speak(informacionPictos
																	.get(position)
																	.getVoz()
																	.toLowerCase(),
																	TextToSpeech.QUEUE_ADD,
																	null);
												}

											} else {
												try {
													reproductor.reset();
													reproductor
															.setDataSource(ruta_voz);
													reproductor.prepare();
													reproductor.start();

												} catch (IOException e) {
													Log.e("pictodroid",
															"fallo en la reproduccion de la voz");

												}

											}
										}

										// cargar pictos carpeta
										ArrayList<String> pictos = cargarPictos(informacionPictos
												.get(position).getCarpeta());
										// si hay pictos en el directorio
										// asociado al picto actual
										if (pictos.size() > 0) {
											// The folder becomes the listing only when it holds
											// pictos. It is also appended to pictos_seleccionados
											// for the horizontal list.
											pictos_seleccionados
													.add(informacionPictos
															.get(position));
											// cambiar el texto
											if (modoReproduccion != 0) {
												if (!textoReproducido
														.isShown()) {
													textoReproducido
															.setVisibility(View.VISIBLE);
												}
												// The shown text uses voz2 in the chosen case, while
												// texto_reproducir joins the voz values with single
												// spaces. The two can differ.
												if (mayMin == 0) {
													if (textoReproducido
															.getText()
															.toString()
															.equalsIgnoreCase(
																	"")) {
														// Cambio el texto
														textoReproducido
																.setText(informacionPictos
																		.get(position)
																		.getVoz2()
																		.toUpperCase());
														texto_reproducir = informacionPictos
																.get(position)
																.getVoz();

													} else {
														// Añado el nombre del
														// picto
														textoReproducido
																.setText(textoReproducido
																		.getText()
																		+ " "
																		+ informacionPictos
																				.get(position)
																				.getVoz2()
																				.toUpperCase());
														texto_reproducir = texto_reproducir
																+ " "
																+ informacionPictos
																		.get(position)
																		.getVoz();

													}
												} else {
													if (textoReproducido
															.getText()
															.toString()
															.equalsIgnoreCase(
																	"")) {
														// Cambio el texto
														textoReproducido
																.setText(informacionPictos
																		.get(position)
																		.getVoz2()
																		.toLowerCase());
														texto_reproducir = informacionPictos
																.get(position)
																.getVoz();

													} else {
														// Añado el nombre del
														// picto
														textoReproducido
																.setText(textoReproducido
																		.getText()
																		+ " "
																		+ informacionPictos
																				.get(position)
																				.getVoz2()
																				.toLowerCase());
														texto_reproducir = texto_reproducir
																+ " "
																+ informacionPictos
																		.get(position)
																		.getVoz();

													}
												}

											} else {
												// Si hay algo en el
												// textoReproducido y está
												// oculto, se muestra
												if (!textoReproducido.isShown()
														&& (!(textoReproducido
																.getText()
																.toString()
																.equalsIgnoreCase(""))))
													textoReproducido
															.setVisibility(View.VISIBLE);
											}

											// Page list for the entered folder; the grid restarts
											// at its page 0.
											iteraccion = new ArrayList<ArrayList<InformacionPictos>>();

											iteraccion = obtenerListaPictosDividida(
													informacionPictos.get(
															position)
															.getCarpeta(),
													textoReproducido
															.isShown());

											informacionPictos = new ArrayList<InformacionPictos>();
											posicionActualEnArray = 0;
											informacionPictos = iteraccion
													.get(posicionActualEnArray);
											recargarGridPictos();
											// si el picto no tiene pictos
											// asociados a su carpeta
										} else {

											// An empty folder directly under the root does
											// nothing. Deeper down, it counts as a final choice:
											// the selection list is cleared, the text is updated
											// and the root is restored after 1500 ms.
											if (!informacionPictos
													.get(position)
													.getCarpeta()
													.substring(
															0,
															informacionPictos
																	.get(position)
																	.getCarpeta()
																	.lastIndexOf(
																			"/"))
													.equalsIgnoreCase(
															rutaPrincipalPictos)) {

												pictos_seleccionados.clear();

												adapter_lista
														.notifyDataSetChanged();

												if (mayMin == 0) {
													if (textoReproducido
															.getText()
															.toString()
															.equalsIgnoreCase(
																	"")) {
														// Cambio el texto
														textoReproducido
																.setText(informacionPictos
																		.get(position)
																		.getVoz2()
																		.toUpperCase());
														texto_reproducir = informacionPictos
																.get(position)
																.getVoz();

													} else {
														// Añado el nombre del
														// picto
														textoReproducido
																.setText(textoReproducido
																		.getText()
																		+ " "
																		+ informacionPictos
																				.get(position)
																				.getVoz2()
																				.toUpperCase());
														texto_reproducir = texto_reproducir
																+ " "
																+ informacionPictos
																		.get(position)
																		.getVoz();

													}
												} else {
													if (textoReproducido
															.getText()
															.toString()
															.equalsIgnoreCase(
																	"")) {
														// Cambio el texto
														textoReproducido
																.setText(informacionPictos
																		.get(position)
																		.getVoz2()
																		.toLowerCase());
														texto_reproducir = informacionPictos
																.get(position)
																.getVoz();

													} else {
														// Añado el nombre del
														// picto
														textoReproducido
																.setText(textoReproducido
																		.getText()
																		+ " "
																		+ informacionPictos
																				.get(position)
																				.getVoz2()
																				.toLowerCase());
														texto_reproducir = texto_reproducir
																+ " "
																+ informacionPictos
																		.get(position)
																		.getVoz();

													}
												}

												// Si hay algo en el
												// textoReproducido y está
												// oculto, se muestra
												if (!textoReproducido
														.isShown()
														&& (!(textoReproducido
																.getText()
																.toString()
																.equalsIgnoreCase(""))))
													textoReproducido
															.setVisibility(View.VISIBLE);

												temporizadorActivo = true;
												handler = new Handler();
												tiempoEspera = new Timer();
												tiempoEspera
														.schedule(
																new TimerTask() {
																	@Override
																	public void run() {
																		handler.post(new Runnable() {

																			public void run() {
																				if (modoReproduccion != 0) {
																					textoReproducido
																							.setText("");
																					textoReproducido
																							.setVisibility(View.GONE);
																				}
																				iteraccion = new ArrayList<ArrayList<InformacionPictos>>();
																				iteraccion = obtenerListaPictosDividida(
																						rutaPrincipalPictos,
																						textoReproducido
																								.isShown());
																				informacionPictos = new ArrayList<InformacionPictos>();
																				posicionActualEnArray = 0;
																				informacionPictos = iteraccion
																						.get(posicionActualEnArray);
																				recargarGridPictos();

																				temporizadorActivo = false;
																				tiempoEspera
																						.cancel();
																			}

																		});
																	}
																}, 1500);
											}
										}
									} else {
										// Plain picto: its text is appended and, with
										// modoReproduccion not 0, its voice is played.
										if (mayMin == 0) {
											if (textoReproducido.getText()
													.toString()
													.equalsIgnoreCase("")) {
												// Cambio el texto
												textoReproducido
														.setText(informacionPictos
																.get(position)
																.getVoz2()
																.toUpperCase());
												texto_reproducir = informacionPictos
														.get(position).getVoz();

											} else {
												// Añado el nombre del picto
												textoReproducido
														.setText(textoReproducido
																.getText()
																+ " "
																+ informacionPictos
																		.get(position)
																		.getVoz2()
																		.toUpperCase());
												texto_reproducir = texto_reproducir
														+ " "
														+ informacionPictos
																.get(position)
																.getVoz();

											}
										} else {
											if (textoReproducido.getText()
													.toString()
													.equalsIgnoreCase("")) {
												// Cambio el texto
												textoReproducido
														.setText(informacionPictos
																.get(position)
																.getVoz2()
																.toLowerCase());
												texto_reproducir = informacionPictos
														.get(position).getVoz();

											} else {
												// Añado el nombre del picto
												textoReproducido
														.setText(textoReproducido
																.getText()
																+ " "
																+ informacionPictos
																		.get(position)
																		.getVoz2()
																		.toLowerCase());
												texto_reproducir = texto_reproducir
														+ " "
														+ informacionPictos
																.get(position)
																.getVoz();

											}
										}

										// Se reproduce el sonido y se espera
										// a que termine
										if (modoReproduccion != 0) {
											if (!f_voz.exists()) {
												if (conOSinSintetizadorVoz == 0
														&& (existeTTS)) {
													sintetizadorVoz
															.speak(informacionPictos
																	.get(position)
																	.getVoz()
																	.toLowerCase(),
																	TextToSpeech.QUEUE_ADD,
																	null);
												}

											} else {
												try {
													reproductor.reset();
													reproductor
															.setDataSource(ruta_voz);
													reproductor.prepare();
													reproductor.start();
													// The return timer waits the clip's length on top of its
													// 1500 ms, so it starts counting only after playback.
													duracionVoz = reproductor
															.getDuration();

												} catch (IOException e) {
													Log.e("pictodroid",
															"fallo en la reproduccion de la voz");

												}

											}
										}
										// Si no estoy en la primera pantalla, y
										// el textoReproducido está oculto,
										// compruebo si hay algo en su interior,
										// para saber si hay que mostrarlo o no
										if (!pantallaInicial
												&& !(textoReproducido.isShown())) {
											// Inside a folder, hidden but non-empty text is shown
											// again.
											if (!textoReproducido.getText()
													.toString()
													.equalsIgnoreCase(""))
												textoReproducido
														.setVisibility(View.VISIBLE);
										}

										// Temporizador que vuelve a la
										// pantalla inicial una vez que se ha
										// pulsado en un picto
										temporizadorActivo = true;
										handler = new Handler();
										tiempoEspera = new Timer();
										tiempoEspera
												.schedule(
														new TimerTask() {
															@Override
															public void run() {
																handler.post(new Runnable() {
																	public void run() {

																		// Borro
																		// mis
																		// restos
																		// si
																		// estoy
																		// en
																		// el
																		// modo
																		// con
																		// voz
																		if (modoReproduccion != 0) {

																			// In voice mode the text is cleared before
																			// returning, so each choice starts a new phrase;
																			// otherwise it is kept.
																			textoReproducido
																					.setText("");
																			texto_reproducir = "";
																			textoReproducido
																					.setVisibility(View.GONE);
																		}
																		iteraccion = new ArrayList<ArrayList<InformacionPictos>>();

																		iteraccion = obtenerListaPictosDividida(
																				rutaPrincipalPictos,
																				textoReproducido
																						.isShown());
																		informacionPictos = new ArrayList<InformacionPictos>();
																		posicionActualEnArray = 0;
																		informacionPictos = iteraccion
																				.get(posicionActualEnArray);
																		recargarGridPictos();

																		temporizadorActivo = false;
																		tiempoEspera
																				.cancel();
																	}
																});
															}
														}, 1500 + duracionVoz);
									}
								}
							}
						});

			// Same handling as the short click above. Returning true consumes the long press, so
			// the click listener does not also fire.
			gridPictos
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {

							MediaPlayer reproductor;
							reproductor = reproductorVoz;
							int duracionVoz = 0;
							String ruta_voz = informacionPictos.get(position)
									.getPicto()
									.substring(
											0,
											informacionPictos.get(position)
													.getPicto()
													.lastIndexOf("."))
									+ ".3gp";

							File f_voz = new File(ruta_voz);

							// Compruebo si el temporizador está activo, para
							// ignorar siempre, en este caso, el evento del
							// item del grid clicado
							if (!temporizadorActivo) {

								// Comprueba si el picto es el de reproducir,
								// que vocaliza todo lo acumulado
								if (informacionPictos
										.get(position)
										.getPicto()
										.equalsIgnoreCase(
												"android.resource://org.pelvefen.gti.PictoDroidLite/" + R.drawable.reproducir)) {

									if (!f_voz.exists()) {
										if (conOSinSintetizadorVoz == 0
												&& (existeTTS)) {
											sintetizadorVoz
													.speak(texto_reproducir,
															TextToSpeech.QUEUE_ADD,
															null);
										}

									} else {
										try {
											reproductor.reset();
											reproductor.setDataSource(ruta_voz);
											reproductor.prepare();
											reproductor.start();

										} catch (IOException e) {
											Log.e("pictodroid",
													"fallo en la reproduccion de la voz");

										}

									}

									temporizadorActivo = true;

									handler = new Handler();
									tiempoEspera = new Timer();
									tiempoEspera
											.schedule(
													new TimerTask() {
														@Override
														public void run() {
															handler.post(new Runnable() {
																public void run() {
																	textoReproducido
																			.setText("");
																	texto_reproducir = "";
																	textoReproducido
																			.setVisibility(View.GONE);

																	iteraccion = new ArrayList<ArrayList<InformacionPictos>>();

																	iteraccion = obtenerListaPictosDividida(
																			rutaPrincipalPictos,
																			textoReproducido
																					.isShown());
																	informacionPictos = new ArrayList<InformacionPictos>();
																	posicionActualEnArray = 0;
																	informacionPictos = iteraccion
																			.get(posicionActualEnArray);
																	recargarGridPictos();

																	temporizadorActivo = false;
																	tiempoEspera
																			.cancel();
																}
															});
														}
													}, 1500);
								}

								else if (informacionPictos
										.get(position)
										.getPicto()
										.equalsIgnoreCase(
												"android.resource://org.pelvefen.gti.PictoDroidLite/" + R.drawable.mas)) {

									posicionActualEnArray++;
									if (posicionActualEnArray == iteraccion
											.size()) {
										posicionActualEnArray = 0;
									}

									informacionPictos = new ArrayList<InformacionPictos>();
									informacionPictos = iteraccion
											.get(posicionActualEnArray);
									recargarGridPictos();
									// Si el picto clicado NO es una flecha,
									// compruebo si tiene una carpeta
									// asociada
								} else if (informacionPictos.get(position)
										.getCarpeta() != null) {

									if (modoReproduccion != 0) {
										adapter_lista.notifyDataSetChanged();
										if (!f_voz.exists()) {
											if (conOSinSintetizadorVoz == 0
													&& (existeTTS)) {
												sintetizadorVoz
														.speak(informacionPictos
																.get(position)
																.getVoz()
																.toLowerCase(),
																TextToSpeech.QUEUE_ADD,
																null);
											}

										} else {
											try {
												reproductor.reset();
												reproductor
														.setDataSource(ruta_voz);
												reproductor.prepare();
												reproductor.start();

											} catch (IOException e) {
												Log.e("pictodroid",
														"fallo en la reproduccion de la voz");

											}

										}
									}

									// cargar pictos carpeta
									ArrayList<String> pictos = cargarPictos(informacionPictos
											.get(position).getCarpeta());
									// si hay pictos en el directorio
									// asociado al picto actual
									if (pictos.size() > 0) {
										pictos_seleccionados
												.add(informacionPictos
														.get(position));
										// cambiar el texto
										if (modoReproduccion != 0) {
											if (!textoReproducido.isShown()) {
												textoReproducido
														.setVisibility(View.VISIBLE);
											}
											if (mayMin == 0) {
												if (textoReproducido.getText()
														.toString()
														.equalsIgnoreCase("")) {
													// Cambio el texto
													textoReproducido
															.setText(informacionPictos
																	.get(position)
																	.getVoz2()
																	.toUpperCase());
													texto_reproducir = informacionPictos
															.get(position)
															.getVoz();

												} else {
													// Añado el nombre del
													// picto
													textoReproducido
															.setText(textoReproducido
																	.getText()
																	+ " "
																	+ informacionPictos
																			.get(position)
																			.getVoz2()
																			.toUpperCase());
													texto_reproducir = texto_reproducir
															+ " "
															+ informacionPictos
																	.get(position)
																	.getVoz();

												}
											} else {
												if (textoReproducido.getText()
														.toString()
														.equalsIgnoreCase("")) {
													// Cambio el texto
													textoReproducido
															.setText(informacionPictos
																	.get(position)
																	.getVoz2()
																	.toLowerCase());
													texto_reproducir = informacionPictos
															.get(position)
															.getVoz();

												} else {
													// Añado el nombre del
													// picto
													textoReproducido
															.setText(textoReproducido
																	.getText()
																	+ " "
																	+ informacionPictos
																			.get(position)
																			.getVoz2()
																			.toLowerCase());
													texto_reproducir = texto_reproducir
															+ " "
															+ informacionPictos
																	.get(position)
																	.getVoz();

												}
											}

										} else {
											// Si hay algo en el
											// textoReproducido y está oculto,
											// se muestra
											if (!textoReproducido.isShown()
													&& (!(textoReproducido
															.getText()
															.toString()
															.equalsIgnoreCase(""))))
												textoReproducido
														.setVisibility(View.VISIBLE);
										}

										iteraccion = new ArrayList<ArrayList<InformacionPictos>>();

										iteraccion = obtenerListaPictosDividida(
												informacionPictos.get(position)
														.getCarpeta(),
												textoReproducido.isShown());

										informacionPictos = new ArrayList<InformacionPictos>();
										posicionActualEnArray = 0;
										informacionPictos = iteraccion
												.get(posicionActualEnArray);
										recargarGridPictos();
										// si el picto no tiene pictos
										// asociados a su carpeta
									} else {

										if (!informacionPictos
												.get(position)
												.getCarpeta()
												.substring(
														0,
														informacionPictos
																.get(position)
																.getCarpeta()
																.lastIndexOf(
																		"/"))
												.equalsIgnoreCase(
														rutaPrincipalPictos)) {

											pictos_seleccionados.clear();

											adapter_lista.notifyDataSetChanged();

											if (mayMin == 0) {
												if (textoReproducido.getText()
														.toString()
														.equalsIgnoreCase("")) {
													// Cambio el texto
													textoReproducido
															.setText(informacionPictos
																	.get(position)
																	.getVoz2()
																	.toUpperCase());
													texto_reproducir = informacionPictos
															.get(position)
															.getVoz();

												} else {
													// Añado el nombre del
													// picto
													textoReproducido
															.setText(textoReproducido
																	.getText()
																	+ " "
																	+ informacionPictos
																			.get(position)
																			.getVoz2()
																			.toUpperCase());
													texto_reproducir = texto_reproducir
															+ " "
															+ informacionPictos
																	.get(position)
																	.getVoz();

												}
											} else {
												if (textoReproducido.getText()
														.toString()
														.equalsIgnoreCase("")) {
													// Cambio el texto
													textoReproducido
															.setText(informacionPictos
																	.get(position)
																	.getVoz2()
																	.toLowerCase());
													texto_reproducir = informacionPictos
															.get(position)
															.getVoz();

												} else {
													// Añado el nombre del
													// picto
													textoReproducido
															.setText(textoReproducido
																	.getText()
																	+ " "
																	+ informacionPictos
																			.get(position)
																			.getVoz2()
																			.toLowerCase());
													texto_reproducir = texto_reproducir
															+ " "
															+ informacionPictos
																	.get(position)
																	.getVoz();

												}
											}

											// Si hay algo en el
											// textoReproducido y está oculto,
											// se muestra
											if (!textoReproducido.isShown()
													&& (!(textoReproducido
															.getText()
															.toString()
															.equalsIgnoreCase("")))) {
												textoReproducido
														.setVisibility(View.VISIBLE);
											}

											temporizadorActivo = true;
											handler = new Handler();
											tiempoEspera = new Timer();
											tiempoEspera
													.schedule(
															new TimerTask() {
																@Override
																public void run() {
																	handler.post(new Runnable() {

																		public void run() {
																			if (modoReproduccion != 0) {
																				textoReproducido
																						.setText("");
																				textoReproducido
																						.setVisibility(View.GONE);
																			}
																			iteraccion = new ArrayList<ArrayList<InformacionPictos>>();
																			iteraccion = obtenerListaPictosDividida(
																					rutaPrincipalPictos,
																					textoReproducido
																							.isShown());
																			informacionPictos = new ArrayList<InformacionPictos>();
																			posicionActualEnArray = 0;
																			informacionPictos = iteraccion
																					.get(posicionActualEnArray);
																			recargarGridPictos();

																			temporizadorActivo = false;
																			tiempoEspera
																					.cancel();
																		}

																	});
																}
															}, 1500);
										}
									}
								} else {
									if (mayMin == 0) {
										if (textoReproducido.getText()
												.toString()
												.equalsIgnoreCase("")) {
											// Cambio el texto
											textoReproducido
													.setText(informacionPictos
															.get(position)
															.getVoz2()
															.toUpperCase());
											texto_reproducir = informacionPictos
													.get(position).getVoz();

										} else {
											// Añado el nombre del picto
											textoReproducido
													.setText(textoReproducido
															.getText()
															+ " "
															+ informacionPictos
																	.get(position)
																	.getVoz2()
																	.toUpperCase());
											texto_reproducir = texto_reproducir
													+ " "
													+ informacionPictos
															.get(position)
															.getVoz();

										}
									} else {
										if (textoReproducido.getText()
												.toString()
												.equalsIgnoreCase("")) {
											// Cambio el texto
											textoReproducido
													.setText(informacionPictos
															.get(position)
															.getVoz2()
															.toLowerCase());
											texto_reproducir = informacionPictos
													.get(position).getVoz();

										} else {
											// Añado el nombre del picto
											textoReproducido
													.setText(textoReproducido
															.getText()
															+ " "
															+ informacionPictos
																	.get(position)
																	.getVoz2()
																	.toLowerCase());
											texto_reproducir = texto_reproducir
													+ " "
													+ informacionPictos
															.get(position)
															.getVoz();

										}
									}

									// Se reproduce el sonido y se espera a
									// que termine
									if (modoReproduccion != 0) {
										if (!f_voz.exists()) {
											if (conOSinSintetizadorVoz == 0
													&& (existeTTS)) {
												sintetizadorVoz
														.speak(informacionPictos
																.get(position)
																.getVoz()
																.toLowerCase(),
																TextToSpeech.QUEUE_ADD,
																null);
											}

										} else {
											try {
												reproductor.reset();
												reproductor
														.setDataSource(ruta_voz);
												reproductor.prepare();
												reproductor.start();
												duracionVoz = reproductor
														.getDuration();

											} catch (IOException e) {
												Log.e("pictodroid",
														"fallo en la reproduccion de la voz");

											}

										}
									}
									// Si no estoy en la primera pantalla, y
									// el textoReproducido está oculto,
									// compruebo si hay algo en su interior,
									// para saber si hay que mostrarlo o no
									if (!pantallaInicial
											&& !(textoReproducido.isShown())) {
										if (!textoReproducido.getText()
												.toString()
												.equalsIgnoreCase(""))
											textoReproducido
													.setVisibility(View.VISIBLE);
									}

									// Temporizador que vuelve a la pantalla
									// inicial una vez que se ha pulsado en un
									// picto
									temporizadorActivo = true;
									handler = new Handler();
									tiempoEspera = new Timer();
									tiempoEspera
											.schedule(
													new TimerTask() {
														@Override
														public void run() {
															handler.post(new Runnable() {
																public void run() {

																	// Borro
																	// mis
																	// restos
																	// si
																	// estoy
																	// en
																	// el
																	// modo
																	// con
																	// voz
																	if (modoReproduccion != 0) {

																		textoReproducido
																				.setText("");
																		texto_reproducir = "";
																		textoReproducido
																				.setVisibility(View.GONE);
																	}
																	iteraccion = new ArrayList<ArrayList<InformacionPictos>>();

																	iteraccion = obtenerListaPictosDividida(
																			rutaPrincipalPictos,
																			textoReproducido
																					.isShown());
																	informacionPictos = new ArrayList<InformacionPictos>();
																	posicionActualEnArray = 0;
																	informacionPictos = iteraccion
																			.get(posicionActualEnArray);
																	recargarGridPictos();

																	temporizadorActivo = false;
																	tiempoEspera
																			.cancel();
																}
															});
														}
													}, 1500 + duracionVoz);
								}
							}
							return true;
						}
					});
			}

		} else {
			dialogoError = new ProgressDialog(this);
			dialogoError.setTitle(getResources()
					.getString(R.string.errorNoHayPictos));
			dialogoError.setMessage(getResources().getString(
					R.string.mensajeErrorNoHayPictos));
			dialogoError.setCancelable(false);
			dialogoError.show();
			avisoError = new Timer();
			avisoError.schedule(new TimerTask() {

				@Override
				public void run() {
					dialogoError.dismiss();
					PantallaPrincipal.this.finish();
					avisoError.cancel();
				}

			}, 4000);
		}
	}

	// Vuelve a recargar el grid desde 0, es decir, lo limpia, y lo vuelve a
	// cargar.
	public void recargarGridPictos() {

		// Detaches the old drawables before the new adapter replaces the cells. The column count
		// is set again because rotation may have swapped it.
		reciclarPictosDelGridView();

		gridPictos.setNumColumns(numeroColumnas);
		gridPictos.setAdapter(new AdaptadorPictoTexto(this));

		mostrarAvisoSiHayXmlMalFormados();

	}

	// Adaptador de la lista de pictos seleccionados
	private class AdaptadorListaHorizontal extends BaseAdapter {

		private View.OnClickListener mOnButtonClicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button bt = (Button) v;
				Toast.makeText(getApplicationContext(), "Hola desde " + bt.getText(),
						Toast.LENGTH_SHORT).show();
			}
		};

		private LayoutInflater mInflater;

		public AdaptadorListaHorizontal(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

		}

		/**
		 * The number of items in the list is determined by the number of
		 * selected pictos.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			// Item count follows pictos_seleccionados, so notifyDataSetChanged is called after
			// changing that list.
			return pictos_seleccionados.size();
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficent to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView view;
			ImageView imagen;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layoutpicto, null);
			}

			view = (TextView) convertView.findViewById(R.id.textoPicto);

			imagen = (ImageView) convertView.findViewById(R.id.imagenPicto);

			 // Decodes each selected picto from its path at full size on every call, with no
			 // cache.
			 Bitmap bmp = BitmapFactory.decodeFile(pictos_seleccionados.get(position).getPicto());
			imagen.setImageBitmap(bmp);

			return convertView;
		}

	}

	// Adaptador para cada item del gridView
	public class AdaptadorPictoTexto extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public AdaptadorPictoTexto(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
		}

		// Obtengo el numero de items totales
		public int getCount() {
			return informacionPictos.size();
		}

		// Obtengo un item por su posicion
		public Object getItem(int position) {
			return position;
		}

		// Obtengo el id del item por su posicion dentro del gridView
		public long getItemId(int position) {
			return position;
		}

		// Obtengo el contenido del gridView de forma dinámica
		public View getView(int position, View vistaAntigua, ViewGroup grupoVistas) {
			// Item size is recomputed for each cell, so it follows the current page size and the
			// text-area visibility.
			int nuevoTamanhoItemGridView = comprobarEspacioOcupado();

			// Si ya se ha inflado la vista se reutiliza con su holder, y si
			// no se infla el layout y se crea el holder
			View vistaPersonalizada;
			ViewHolder holder;
			 
			if (vistaAntigua == null) {
				vistaPersonalizada = mInflater.inflate(R.layout.layoutpicto,
						null);
				// Con pulsación 1 el toque lo gestiona onTouch
		        if (pulsacion == 1){
				    // The touch listener is attached only at inflation; recycled views keep
				    // whatever listener they had.
				    vistaPersonalizada.setOnTouchListener(PantallaPrincipal.this);
		         }
				
				vistaPersonalizada.setTag(holder = new ViewHolder());

				holder.marcoPicto = (LinearLayout) vistaPersonalizada
						.findViewById(R.id.marcoPicto);
				holder.tamanhoPicto = (LinearLayout) vistaPersonalizada
						.findViewById(R.id.picto);
				holder.picto = (ImageView) vistaPersonalizada
						.findViewById(R.id.imagenPicto);
				holder.textoPicto = (TextView) vistaPersonalizada
						.findViewById(R.id.textoPicto);

			} else {
				vistaPersonalizada = vistaAntigua;
				holder = (ViewHolder) vistaPersonalizada.getTag();
			}
			// The frame is the item size minus 8 px in each dimension, so 230 px gives 222 × 222.
			holder.marcoPicto.setLayoutParams(new LinearLayout.LayoutParams(
					(nuevoTamanhoItemGridView - 8),
					(nuevoTamanhoItemGridView - 8)));
			if (conOSinMarco == 0) {
				// With a frame, 10 px of padding lets the xml color show around the picture. This
				// matches the 20 px pixelesARestar in cargarPictoEnMemoriaCache.
				holder.tamanhoPicto.setPadding(10, 10, 10, 10);
				holder.marcoPicto
						.setBackgroundResource(comprobarColor(informacionPictos
								.get(position).getColor()));
			} else {
				holder.tamanhoPicto.setPadding(0, 0, 0, 0);
				holder.marcoPicto.setBackgroundResource(colorFondo);
			}
			holder.picto.setImageBitmap(cargarPictoEnMemoriaCache(
					informacionPictos.get(position).getPicto(),
					nuevoTamanhoItemGridView));
			// onTouch reads this position back from the tag.
			holder.picto.setTag(position);
			if (mayMin == 0) {
				holder.textoPicto.setText(informacionPictos.get(position)
						.getTexto().toUpperCase());
			} else {
				holder.textoPicto.setText(informacionPictos.get(position)
						.getTexto().toLowerCase());
			}
			holder.textoPicto.setTextSize(tamanhoTextoPicto);
			holder.textoPicto.setTextColor(getResources().getColor(colorTexto));

			return vistaPersonalizada;

		}
	}
	/**
	 * Cached child views of layoutpicto, stored as the cell's tag.
	 */
	public static class ViewHolder {
	    public LinearLayout tamanhoPicto;
	    public LinearLayout marcoPicto;
	    public ImageView picto;
	    public TextView textoPicto;
	}

	// Muestra un aviso al usuario en el caso de que se haya detectado algún
	// xml (de error) mal formado
	public void mostrarAvisoSiHayXmlMalFormados() {
		// Lista los xmls mal formados a partir de la información de los pictos
		// cargados en el grid
		for (int contador = 0; contador < informacionPictos.size(); contador++) {
			// Collects names from the current page only, so each page shown warns about its own
			// files.
			if (informacionPictos.get(contador).getXmlMalFormado()) {
				xmlMalFormados = xmlMalFormados
						+ informacionPictos.get(contador).getNombreXml()
						+ ", ";
			}
		}
		// Se muestra el aviso siempre y cuando haya algún xml que listar, por
		// motivos obvios
		if (!xmlMalFormados.equalsIgnoreCase("")) {
			// Drops the trailing ", ", so "a.xml, b.xml, " becomes "a.xml, b.xml".
			xmlMalFormados = xmlMalFormados.substring(0, xmlMalFormados.length() - 2);
			Toast.makeText(
					this,
					getResources().getString(R.string.avisoXmlMalFormado) + ": "
							+ xmlMalFormados + ".", Toast.LENGTH_LONG).show();
		}
		xmlMalFormados = ""; // Dejo la cadena vacía después de mostrar el aviso
	}

	// Este método retorna el espacio máximo a ocupar por un item del gridView
	// en función de los pictos a mostrar, y si está el área del textoReproducido
	// abierta o no. Pero además, este método detecta si el número de pictos a
	// mostrar se sale de la pantalla, y en el caso de serlo intenta corregirlo
	// ajustando el tamaño de cada linea de pictos
	public int comprobarEspacioOcupado() {

		int tamanhoNecesarioItemGridView = 0;
		// Items are shrunk only when the page reaches the last row, that is, at least columnas ×
		// (filas - 1) + 1 entries, which is 5 for a 2×3 grid.
		if (informacionPictos.size() >= ((numeroColumnas * (numeroFilas - 1)) + 1)) {
			if (textoReproducido.isShown()) {
				// With the text area shown, the grid may use 80% of the height. For example, items
				// of 230 px in 3 rows with 15 px gaps need 230 × 3 + 2 × 15 = 720 px. On an 800 px
				// screen 720 ≥ 640, so portrait items become 184 px and landscape items 149 px.
				if ((((tamanhoItemGridView * numeroFilas) + ((numeroFilas - 1) * 15)) >= ((altoPantalla * 0.8)))) {
					if (tipoOrientacion == Configuration.ORIENTATION_PORTRAIT) {
						tamanhoNecesarioItemGridView = (int) (tamanhoItemGridView * 0.80);

					} else {
						tamanhoNecesarioItemGridView = (int) (tamanhoItemGridView * 0.65);
					}
				} else {
					tamanhoNecesarioItemGridView = tamanhoItemGridView;
				}
			} else {
				// Without the text area, the limit is 90%. The same 720 px on an 800 px screen
				// reaches 720, so items become 207 px in portrait or 172 px in landscape.
				if ((((tamanhoItemGridView * numeroFilas) + ((numeroFilas - 1) * 15)) >= ((altoPantalla * 0.9)))) {
					if (tipoOrientacion == Configuration.ORIENTATION_PORTRAIT) {
						tamanhoNecesarioItemGridView = (int) (tamanhoItemGridView * 0.90);

					} else {
						tamanhoNecesarioItemGridView = (int) (tamanhoItemGridView * 0.75);
					}
				} else {
					tamanhoNecesarioItemGridView = tamanhoItemGridView;
				}
			}
		} else {
			tamanhoNecesarioItemGridView = tamanhoItemGridView;
		}
		return tamanhoNecesarioItemGridView;
	}

	// Retorna un rHColor correspondiente al color pasada por parámetro,
	// con el fin de poder asignar ese color al fondo de marcoPicto del
	// layoutPicto, mediante los recursos de colores definidos en colors.xml.
	// Este método recibe una cadena con el color, y devuelve un entero
	// que es su identificador local.
	// NOTA: Si el color es nulo o inválido, se le asigna un fondo
	// transparente
	public int comprobarColor(String color) {
		int rHColor = R.color.transparente;

		// These indexes tie entries of R.array.colores to color resources, so reordering that
		// array changes the mapping. Comparison ignores case, and null or unknown values give
		// transparent.
		colores = getResources().getStringArray(R.array.colores);
		if (color != null) {
			if (color.equalsIgnoreCase(colores[5])) // Si es rojo
			{
				rHColor = R.color.rojo;
			} else if (color.equalsIgnoreCase(colores[3])) // Si es naranja
			{
				rHColor = R.color.naranja;
			} else if (color.equalsIgnoreCase(colores[0])) // Si es amarillo
			{
				rHColor = R.color.amarillo;
			} else if (color.equalsIgnoreCase(colores[7])) // Si es verde
			{
				rHColor = R.color.verde;
			} else if (color.equalsIgnoreCase(colores[1])) // Si es azul
			{
				rHColor = R.color.azul;
			} else if (color.equalsIgnoreCase(colores[6])) // Si es rosa
			{
				rHColor = R.color.rosa;
			} else if (color.equalsIgnoreCase(colores[2])) // Si es blanco
			{
				rHColor = R.color.blanco;
			} else if (color.equalsIgnoreCase(colores[4])) // Si es negro
			{
				rHColor = R.color.negro;
			} // En cualquier otro caso se respetará el valor por defecto de
			// rHColor, el R.color.transparente
		}
		return rHColor;
	}

	// Comprueba si el bitmap del picto pasado por parámetro, en función de
	// la ruta, si es en resource o no, y de otros parámetros, ya está en
	// la memoria cache, y en caso afirmativo, comprueba si tienen la misma
	// altura y anchura, y en caso de tener distinto tamaño retira el de
	// la cache y añade el solicitado en la actual llamada al método.
	// Posteriormente obtiene el bitmap, y lo devuelve.
	// Si el picto pasado por parámetro no se encuentra dentro de la memoria
	// cache, se obtiene el bitmap desde la memoria de almacenamiento, lo añade
	// a la cache, y se lo devuelve.
	public Bitmap cargarPictoEnMemoriaCache(String rutaPicto,
			int tamanhoItemGridView) {
		// Píxeles a restar según haya marco o no
		int pixelesARestar;

		// Subtracts the frame padding: 10 px on each side when conOSinMarco is 0, and 10 px in
		// total otherwise.
		if (conOSinMarco == 0) {
			pixelesARestar = 20;
		} else {
			pixelesARestar = 10;
		}
		boolean esPictoEnResource = false;

		// Resource pictos are keyed by the trailing number of their URI, which is then parsed as a
		// resource id. File pictos are keyed by their path.
		if (rutaPicto.contains("android.resource")) {
			rutaPicto = rutaPicto.substring(
					(rutaPicto.lastIndexOf("/") + 1), rutaPicto.length());
			esPictoEnResource = true;
		}

		Bitmap bitmap;
		int altoPicto;
		int anchoPicto;

		// On a hit, the picto is decoded again at the requested sample size. The cached copy is
		// replaced only when both its width and its height differ; otherwise the cached bitmap is
		// returned as is.
		if (cogerBitmapDeMemoriaCache(rutaPicto) != null) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;

			if (esPictoEnResource) {
				BitmapFactory.decodeResource(getResources(),
						Integer.parseInt(rutaPicto), options);
				altoPicto = options.outHeight;
				anchoPicto = options.outWidth;
			} else {
				BitmapFactory.decodeFile(rutaPicto, options);
				altoPicto = options.outHeight;
				anchoPicto = options.outWidth;
			}

			options.inSampleSize = calcularInSampleSizePicto(altoPicto,
					anchoPicto, (tamanhoItemGridView - pixelesARestar));
			options.inJustDecodeBounds = false;

			if (esPictoEnResource) {
				if ((cogerBitmapDeMemoriaCache(rutaPicto).getWidth() != BitmapFactory
						.decodeResource(getResources(),
								Integer.parseInt(rutaPicto), options)
						.getWidth())
						&& (cogerBitmapDeMemoriaCache(rutaPicto).getHeight() != BitmapFactory
								.decodeResource(getResources(),
										Integer.parseInt(rutaPicto), options)
								.getHeight())) {
					memoriaCache.remove(rutaPicto);
					anhadirBitmapAMemoriaCache(
							rutaPicto,
							BitmapFactory.decodeResource(getResources(),
									Integer.parseInt(rutaPicto), options));
				}
			} else {
				if ((cogerBitmapDeMemoriaCache(rutaPicto).getWidth() != BitmapFactory
						.decodeFile(rutaPicto, options).getWidth())
						&& (cogerBitmapDeMemoriaCache(rutaPicto).getHeight() != BitmapFactory
								.decodeFile(rutaPicto, options).getHeight())) {
					memoriaCache.remove(rutaPicto);
					anhadirBitmapAMemoriaCache(
							rutaPicto,
							BitmapFactory.decodeFile(rutaPicto, options));
				}
			}

			bitmap = cogerBitmapDeMemoriaCache(rutaPicto);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			if (esPictoEnResource) {
				BitmapFactory.decodeResource(getResources(),
						Integer.parseInt(rutaPicto), options);
				altoPicto = options.outHeight;
				anchoPicto = options.outWidth;

			} else {
				BitmapFactory.decodeFile(rutaPicto, options);
				altoPicto = options.outHeight;
				anchoPicto = options.outWidth;
			}

			options.inSampleSize = calcularInSampleSizePicto(altoPicto,
					anchoPicto, (tamanhoItemGridView - pixelesARestar));
			options.inJustDecodeBounds = false;

			if (esPictoEnResource) {
				anhadirBitmapAMemoriaCache(
						rutaPicto,
						BitmapFactory.decodeResource(getResources(),
								Integer.parseInt(rutaPicto), options));
			} else {
				anhadirBitmapAMemoriaCache(rutaPicto,
						BitmapFactory.decodeFile(rutaPicto, options));
			}

			bitmap = cogerBitmapDeMemoriaCache(rutaPicto);
		}

		return bitmap;
	}

	// Duerme el hilo durante esa cantidad de milisegundos.
	public void esperar(int milisegundos) {
		// An interruption ends the wait early and is ignored.
		try {
			Thread.sleep(milisegundos);
		} catch (Exception e) {
		}
	}

	// Método que obtiene el parámetro inSampleSize de BitmapFactory.Options
	// en base al alto y ancho de la imagen a obtener, y el ancho del que lo
	// queremos dejar.
	// Este método está hecho para calcular ese dato de forma proporcional,
	// es decir, tomando como referencia el lado dominante, que si no se
	// comprueba, el otro lado puede quedar desproporcionado y dar errores.
	public static int calcularInSampleSizePicto(int altoPicto, int anchoPicto,
			int tamanhoItemGridView) {

		int inSampleSize = 1;

		// Only shrinks when a side exceeds the target; otherwise the result is 1. The divisor is
		// the shorter side. A 400×300 image (width × height) with target 100 gives round(300 /
		// 100) = 3, and a 150×120 image gives round(120 / 100) = 1.
		if (altoPicto > tamanhoItemGridView || anchoPicto > tamanhoItemGridView) {

			if (anchoPicto > altoPicto) {

				inSampleSize = Math.round((float) altoPicto
						/ (float) tamanhoItemGridView);

			} else {
				inSampleSize = Math.round((float) anchoPicto
						/ (float) tamanhoItemGridView);
			}
		}
		return inSampleSize;
	}

	// Añade directamente el bitmap existente pasado por parámetro a la
	// memoria cache, siempre y cuando esta no exista ya en la cache.
	public void anhadirBitmapAMemoriaCache(String key, Bitmap bitmap) {

		// An existing entry is never overwritten, so a caller must remove it first to replace it.
		if (cogerBitmapDeMemoriaCache(key) == null) {
			memoriaCache.put(key, bitmap);
		}
	}

	// Devuelve el bitmap de la memoria cache con esa clave.
	// Si el bitmap solicitado no se encuentra en la caché, se devuelve null.
	public Bitmap cogerBitmapDeMemoriaCache(String key) {
		return memoriaCache.get(key);
	}

	// Desvincula los pictos del gridView, para que el garbage collector pueda
	// recoger dichos pictos, y así liberar memoria.
	public void reciclarPictosDelGridView() {

		int contadorItemGridView = 0;

		// getCount counts adapter items, while getChildAt returns only attached cells and null
		// otherwise, hence the null check.
		int count = gridPictos.getCount();

		View vistaPersonalizada;

		// El Linear Layout para poder acceder a la imagen
		LinearLayout linearLayoutMulti;

		while (contadorItemGridView < count) {
			vistaPersonalizada = gridPictos.getChildAt(contadorItemGridView);

			// Me aseguro de que hay algo en la vista personalizada antes de
			// pedir la ruta, así evito un error fatal.
			if (vistaPersonalizada != null) {
				// Assumes the layoutpicto nesting: three LinearLayouts, each reached through child
				// 0, down to the ImageView. Changing that layout breaks these casts.
				linearLayoutMulti = (LinearLayout) vistaPersonalizada;
				vistaPersonalizada = linearLayoutMulti.getChildAt(0);
				vistaPersonalizada = ((LinearLayout) vistaPersonalizada)
						.getChildAt(0);
				vistaPersonalizada = ((LinearLayout) vistaPersonalizada)
						.getChildAt(0);
				ImageView pictograma = (ImageView) vistaPersonalizada;

				if (pictograma.getDrawable() != null) {
					// Clearing the callback unlinks the drawable from its view.
					pictograma.getDrawable().setCallback(null);
				}
			}
			contadorItemGridView++;
		}

	}

	// Devuelve el idioma del sintetizador
	public String getIdioma() {
		return idiomaSintetizador;
	}

	  public boolean onTouch(View v, MotionEvent event) {
		// Relies on the ViewHolder tag and the position tag set in AdaptadorPictoTexto.getView, so
		// it only works on cells inflated there.
		ViewHolder holder = (PantallaPrincipal.ViewHolder)v.getTag();
		final int position = (Integer)holder.picto.getTag();


	    float oldval = 0.0f;
	    MediaPlayer reproductor;
		reproductor = reproductorVoz;
		int duracionVoz = 0;
		// Only ACTION_UP acts, and returning true consumes the whole gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        // Extract X value
		        event.getX();
		        
		       }
		    else if(event.getAction() == MotionEvent.ACTION_UP){
		               
			       float newval = event.getX();
			       // oldval is 0, so this compares the up position's X against 10. While hay_mas
			       // is set, a touch ending within 10 px of the cell's left edge pages forward;
			       // anything else selects.
			       if((hay_mas) && (Math.abs(oldval - newval) < 10)){
					posicionActualEnArray++;
					if (posicionActualEnArray == iteraccion.size()) {
						posicionActualEnArray = 0;
					}

					informacionPictos = new ArrayList<InformacionPictos>();
					informacionPictos = iteraccion.get(posicionActualEnArray);
					recargarGridPictos();
					
			       }else{
			    	   

				String ruta_voz = informacionPictos
							.get(position)
							.getPicto()
							.substring(
									0,
									informacionPictos
											.get(position)
											.getPicto()
											.lastIndexOf("."))
							+ ".3gp";

					File f_voz = new File(ruta_voz);

					// Compruebo si el temporizador está activo,
					// para
					// ignorar siempre, en este caso, el evento del
					// item del grid clicado
					if (!temporizadorActivo) {

						// Comprueba si el picto es el de reproducir, que
						// vocaliza todo lo acumulado

						if (informacionPictos
								.get(position)
								.getPicto()
								.equalsIgnoreCase(
										"android.resource://org.pelvefen.gti.PictoDroidLite/" + R.drawable.reproducir)) {

							if (!f_voz.exists()) {
								if (conOSinSintetizadorVoz == 0
										&& (existeTTS)) {
									sintetizadorVoz
											.speak(texto_reproducir,
													TextToSpeech.QUEUE_ADD,
													null);
								}

							} else {
								try {
									reproductor.reset();
									reproductor
											.setDataSource(ruta_voz);
									reproductor.prepare();
									reproductor.start();

								} catch (IOException e) {
									Log.e("pictodroid",
											"fallo en la reproduccion de la voz");

								}

							}

							temporizadorActivo = true;

							handler = new Handler();
							tiempoEspera = new Timer();
							tiempoEspera
									.schedule(
											new TimerTask() {
												@Override
												public void run() {
													handler.post(new Runnable() {
														public void run() {
															textoReproducido
																	.setText("");
															texto_reproducir = "";
															textoReproducido
																	.setVisibility(View.GONE);

															iteraccion = new ArrayList<ArrayList<InformacionPictos>>();

															iteraccion = obtenerListaPictosDividida(
																	rutaPrincipalPictos,
																	textoReproducido
																			.isShown());
															informacionPictos = new ArrayList<InformacionPictos>();
															posicionActualEnArray = 0;
															informacionPictos = iteraccion
																	.get(posicionActualEnArray);
															recargarGridPictos();

															temporizadorActivo = false;
															tiempoEspera
																	.cancel();
														}
													});
												}
											}, 1500);

						}

						else if (informacionPictos
								.get(position)
								.getPicto()
								.equalsIgnoreCase(
										"android.resource://org.pelvefen.gti.PictoDroidLite/" + R.drawable.mas)) {

							posicionActualEnArray++;
							if (posicionActualEnArray == iteraccion
									.size()) {
								posicionActualEnArray = 0;
							}

							informacionPictos = new ArrayList<InformacionPictos>();
							informacionPictos = iteraccion
									.get(posicionActualEnArray);
							recargarGridPictos();
							// Si el picto clicado NO es una flecha,
							// compruebo si tiene una carpeta
							// asociada
						} else if (informacionPictos.get(position)
								.getCarpeta() != null) {

							if (modoReproduccion != 0) {
								adapter_lista.notifyDataSetChanged();
								if (!f_voz.exists()) {
									if (conOSinSintetizadorVoz == 0
											&& (existeTTS)) {
										sintetizadorVoz
												.speak(informacionPictos
														.get(position)
														.getVoz()
														.toLowerCase(),
														TextToSpeech.QUEUE_ADD,
														null);
									}

								} else {
									try {
										reproductor.reset();
										reproductor
												.setDataSource(ruta_voz);
										reproductor.prepare();
										reproductor.start();

									} catch (IOException e) {
										Log.e("pictodroid",
												"fallo en la reproduccion de la voz");

									}

								}
							}

							// cargar pictos carpeta
							ArrayList<String> pictos = cargarPictos(informacionPictos
									.get(position).getCarpeta());
							// si hay pictos en el directorio
							// asociado al picto actual
							if (pictos.size() > 0) {
								pictos_seleccionados
										.add(informacionPictos
												.get(position));
								// cambiar el texto
								if (modoReproduccion != 0) {
									if (!textoReproducido
											.isShown()) {
										textoReproducido
												.setVisibility(View.VISIBLE);
									}
									if (mayMin == 0) {
										if (textoReproducido
												.getText()
												.toString()
												.equalsIgnoreCase(
														"")) {
											// Cambio el texto
											textoReproducido
													.setText(informacionPictos
															.get(position)
															.getVoz2()
															.toUpperCase());
											texto_reproducir = informacionPictos
													.get(position)
													.getVoz();

										} else {
											// Añado el nombre del
											// picto
											textoReproducido
													.setText(textoReproducido
															.getText()
															+ " "
															+ informacionPictos
																	.get(position)
																	.getVoz2()
																	.toUpperCase());
											texto_reproducir = texto_reproducir
													+ " "
													+ informacionPictos
															.get(position)
															.getVoz();

										}
									} else {
										if (textoReproducido
												.getText()
												.toString()
												.equalsIgnoreCase(
														"")) {
											// Cambio el texto
											textoReproducido
													.setText(informacionPictos
															.get(position)
															.getVoz2()
															.toLowerCase());
											texto_reproducir = informacionPictos
													.get(position)
													.getVoz();

										} else {
											// Añado el nombre del
											// picto
											textoReproducido
													.setText(textoReproducido
															.getText()
															+ " "
															+ informacionPictos
																	.get(position)
																	.getVoz2()
																	.toLowerCase());
											texto_reproducir = texto_reproducir
													+ " "
													+ informacionPictos
															.get(position)
															.getVoz();

										}
									}

								} else {
									// Si hay algo en el textoReproducido y
									// está oculto, se muestra
									if (!textoReproducido
											.isShown()
											&& (!(textoReproducido
													.getText()
													.toString()
													.equalsIgnoreCase(""))))
										textoReproducido
												.setVisibility(View.VISIBLE);
								}

								iteraccion = new ArrayList<ArrayList<InformacionPictos>>();

								iteraccion = obtenerListaPictosDividida(
										informacionPictos.get(
												position)
												.getCarpeta(),
										textoReproducido
												.isShown());

								informacionPictos = new ArrayList<InformacionPictos>();
								posicionActualEnArray = 0;
								informacionPictos = iteraccion
										.get(posicionActualEnArray);
								recargarGridPictos();
								// si el picto no tiene pictos
								// asociados a su carpeta
							} else {

								if (!informacionPictos
										.get(position)
										.getCarpeta()
										.substring(
												0,
												informacionPictos
														.get(position)
														.getCarpeta()
														.lastIndexOf(
																"/"))
										.equalsIgnoreCase(
												rutaPrincipalPictos)) {

									pictos_seleccionados.clear();

									adapter_lista
											.notifyDataSetChanged();

									if (mayMin == 0) {
										if (textoReproducido
												.getText()
												.toString()
												.equalsIgnoreCase(
														"")) {
											// Cambio el texto
											textoReproducido
													.setText(informacionPictos
															.get(position)
															.getVoz2()
															.toUpperCase());
											texto_reproducir = informacionPictos
													.get(position)
													.getVoz();

										} else {
											// Añado el nombre del
											// picto
											textoReproducido
													.setText(textoReproducido
															.getText()
															+ " "
															+ informacionPictos
																	.get(position)
																	.getVoz2()
																	.toUpperCase());
											texto_reproducir = texto_reproducir
													+ " "
													+ informacionPictos
															.get(position)
															.getVoz();

										}
									} else {
										if (textoReproducido
												.getText()
												.toString()
												.equalsIgnoreCase(
														"")) {
											// Cambio el texto
											textoReproducido
													.setText(informacionPictos
															.get(position)
															.getVoz2()
															.toLowerCase());
											texto_reproducir = informacionPictos
													.get(position)
													.getVoz();

										} else {
											// Añado el nombre del
											// picto
											textoReproducido
													.setText(textoReproducido
															.getText()
															+ " "
															+ informacionPictos
																	.get(position)
																	.getVoz2()
																	.toLowerCase());
											texto_reproducir = texto_reproducir
													+ " "
													+ informacionPictos
															.get(position)
															.getVoz();

										}
									}

									// Si hay algo en el textoReproducido y
									// está oculto, se muestra
									if (!textoReproducido
											.isShown()
											&& (!(textoReproducido
													.getText()
													.toString()
													.equalsIgnoreCase(""))))
										textoReproducido
												.setVisibility(View.VISIBLE);

									temporizadorActivo = true;
									handler = new Handler();
									tiempoEspera = new Timer();
									tiempoEspera
											.schedule(
													new TimerTask() {
														@Override
														public void run() {
															handler.post(new Runnable() {

																public void run() {
																	if (modoReproduccion != 0) {
																		textoReproducido
																				.setText("");
																		textoReproducido
																				.setVisibility(View.GONE);
																	}
																	iteraccion = new ArrayList<ArrayList<InformacionPictos>>();
																	iteraccion = obtenerListaPictosDividida(
																			rutaPrincipalPictos,
																			textoReproducido
																					.isShown());
																	informacionPictos = new ArrayList<InformacionPictos>();
																	posicionActualEnArray = 0;
																	informacionPictos = iteraccion
																			.get(posicionActualEnArray);
																	recargarGridPictos();

																	temporizadorActivo = false;
																	tiempoEspera
																			.cancel();
																}

															});
														}
													}, 1500);
								}
							}
						} else {
							if (mayMin == 0) {
								if (textoReproducido.getText()
										.toString()
										.equalsIgnoreCase("")) {
									// Cambio el texto
									textoReproducido
											.setText(informacionPictos
													.get(position)
													.getVoz2()
													.toUpperCase());
									texto_reproducir = informacionPictos
											.get(position)
											.getVoz();

								} else {
									// Añado el nombre del picto
									textoReproducido
											.setText(textoReproducido
													.getText()
													+ " "
													+ informacionPictos
															.get(position)
															.getVoz2()
															.toUpperCase());
									texto_reproducir = texto_reproducir
											+ " "
											+ informacionPictos
													.get(position)
													.getVoz();

								}
							} else {
								if (textoReproducido.getText()
										.toString()
										.equalsIgnoreCase("")) {
									// Cambio el texto
									textoReproducido
											.setText(informacionPictos
													.get(position)
													.getVoz2()
													.toLowerCase());
									texto_reproducir = informacionPictos
											.get(position)
											.getVoz();

								} else {
									// Añado el nombre del picto
									textoReproducido
											.setText(textoReproducido
													.getText()
													+ " "
													+ informacionPictos
															.get(position)
															.getVoz2()
															.toLowerCase());
									texto_reproducir = texto_reproducir
											+ " "
											+ informacionPictos
													.get(position)
													.getVoz();

								}
							}

							// Se reproduce el sonido y se espera a que
							// termine
							if (modoReproduccion != 0) {
								if (!f_voz.exists()) {
									if (conOSinSintetizadorVoz == 0
											&& (existeTTS)) {
										sintetizadorVoz
												.speak(informacionPictos
														.get(position)
														.getVoz()
														.toLowerCase(),
														TextToSpeech.QUEUE_ADD,
														null);
									}

								} else {
									try {
										reproductor.reset();
										reproductor
												.setDataSource(ruta_voz);
										reproductor.prepare();
										reproductor.start();
										duracionVoz = reproductor
												.getDuration();

									} catch (IOException e) {
										Log.e("pictodroid",
												"fallo en la reproduccion de la voz");

									}

								}
							}
							// Si no estoy en la primera pantalla, y
							// el textoReproducido está oculto,
							// compruebo si hay algo en su interior,
							// para saber si hay que mostrarlo o no
							if (!pantallaInicial
									&& !(textoReproducido.isShown())) {
								if (!textoReproducido.getText()
										.toString()
										.equalsIgnoreCase(""))
									textoReproducido
											.setVisibility(View.VISIBLE);
							}

							// Temporizador que vuelve a la pantalla inicial
							// una vez que se ha pulsado en un picto
							temporizadorActivo = true;
							handler = new Handler();
							tiempoEspera = new Timer();
							tiempoEspera
									.schedule(
											new TimerTask() {
												@Override
												public void run() {
													handler.post(new Runnable() {
														public void run() {

															// Borro
															// mis
															// restos
															// si
															// estoy
															// en
															// el
															// modo
															// con
															// voz
															if (modoReproduccion != 0) {

																textoReproducido
																		.setText("");
																texto_reproducir = "";
																textoReproducido
																		.setVisibility(View.GONE);
															}
															iteraccion = new ArrayList<ArrayList<InformacionPictos>>();

															iteraccion = obtenerListaPictosDividida(
																	rutaPrincipalPictos,
																	textoReproducido
																			.isShown());
															informacionPictos = new ArrayList<InformacionPictos>();
															posicionActualEnArray = 0;
															informacionPictos = iteraccion
																	.get(posicionActualEnArray);
															recargarGridPictos();

															temporizadorActivo = false;
															tiempoEspera
																	.cancel();
														}
													});
												}
											}, 1500 + duracionVoz);
						}
					}
			    	   
			       }
					
					
		    }
		    
		    return true;
	  }
}
