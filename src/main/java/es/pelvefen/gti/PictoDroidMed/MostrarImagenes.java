/*
 * Shows the search results as a grid of thumbnails and saves the one tapped as the picto's image.
 * onCreate reads the four extras, sizes miniaturas to the thumbnail count and sets a GridView
 * whose adapter draws that array. One worker thread then downloads every thumbnail in order into
 * miniaturas and sends a single message, so handlerMiniaturas refreshes the grid on the main
 * thread. A tap starts its own thread that runs guardarImagen and posts the boolean to
 * handlerImagenGuardada, which either returns to GestorPictos or shows a toast.
 */
package es.pelvefen.gti.PictoDroidMed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Results of a pictogram search, started by GestorPictos with the extras nombre_picto,
 * carpeta_picto, urlsImagenes and urlsThumbs. The thumbnails are fetched off the main thread; a
 * tap fetches that result's image and saves it as carpeta_picto/nombre_picto.png. Both a choice
 * and Back return to GestorPictos on carpeta_picto.
 */
public class MostrarImagenes extends Activity {

	String nombre_picto;
	String carpeta_picto;
	String[] urlsImagenes;
	String[] urlsThumbs;
	/**
	 * Indexed like urlsThumbs; an entry stays null until the download thread fills it, or for good
	 * if that download failed.
	 */
	Bitmap[] miniaturas;
	GridView grid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		nombre_picto = getIntent().getStringExtra("nombre_picto");
		carpeta_picto = getIntent().getStringExtra("carpeta_picto");
		urlsImagenes = getIntent().getStringArrayExtra("urlsImagenes");
		urlsThumbs = getIntent().getStringArrayExtra("urlsThumbs");
		// Allocated before setAdapter below, because getCount returns this array's length.
		miniaturas = new Bitmap[urlsThumbs.length];

		grid = new GridView(this);
		grid.setNumColumns(GridView.AUTO_FIT);
		// Columns of 160 hold the 150 by 150 cells that getView sets, and AUTO_FIT fits as many
		// columns as the width allows.
		grid.setColumnWidth(160);
		grid.setAdapter(new AdaptadorMiniaturas());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The grid's positions come from miniaturas, so the tap relies on urlsImagenes being
			// in the same order as urlsThumbs.
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new Thread(new Runnable() {
					public void run() {
						// The download runs off the main thread, and the result travels as a
						// Message because the handler runs on the main thread, where the activity
						// is finished or the toast is shown.
						Message mensaje = new Message();
						mensaje.obj = guardarImagen(urlsImagenes[position]);
						handlerImagenGuardada.sendMessage(mensaje);
					}
				}).start();
			}
		});
		setContentView(grid);

		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < urlsThumbs.length; i++) {
					try {
						// Downloads run one after another, and a failure only logs and leaves that
						// entry null, so the loop goes on to the next URL.
						InputStream in = new URL(urlsThumbs[i]).openStream();
						miniaturas[i] = BitmapFactory.decodeStream(in);
						in.close();
					} catch (Exception e) {
						Log.e("pictodroid", "miniatura no descargada: " + urlsThumbs[i]);
					}
				}
				// Only one message is sent, after the whole loop, so no thumbnail shows until
				// every URL has been tried.
				handlerMiniaturas.sendEmptyMessage(0);
			}
		}).start();
	}

	// Copies the image at url into carpeta_picto/nombre_picto.png; true when it was saved.
	private boolean guardarImagen(String url) {
		try {
			InputStream in = new URL(url).openStream();
			PantallaPrincipal.writeFile(in, new FileOutputStream(carpeta_picto + "/" + nombre_picto + ".png"));
			in.close();
			return true;
		} catch (Exception e) {
			Log.e("pictodroid", "imagen no guardada: " + url);
			return false;
		}
	}

	/**
	 * Built in a field initializer while the activity is constructed on the main thread, so the
	 * no-argument Handler binds to the main looper.
	 */
	private Handler handlerMiniaturas = new Handler() {
		public void handleMessage(Message mensaje) {
			((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		}
	};

	private Handler handlerImagenGuardada = new Handler() {
		public void handleMessage(Message mensaje) {
			// obj holds the Boolean autoboxed from guardarImagen, so equals(true) is true only
			// when the save succeeded.
			if (mensaje.obj.equals(true)) {
				volverAlGestor();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.servicio_no_disponible), Toast.LENGTH_LONG).show();
			}
		}
	};

	private void volverAlGestor() {
		// direccionActual makes the manager reopen in the folder where the picto was saved.
		finish();
		Intent intent = new Intent(this, GestorPictos.class);
		intent.putExtra("direccionActual", carpeta_picto);
		startActivity(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent evento) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			volverAlGestor();
			return true;
		}
		return super.onKeyDown(keyCode, evento);
	}

	private class AdaptadorMiniaturas extends BaseAdapter {

		public int getCount() {
			return miniaturas.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View vistaAntigua, ViewGroup grupoVistas) {
			// Reuses the recycled cell when the grid passes one in.
			ImageView imagen = (vistaAntigua == null) ? new ImageView(MostrarImagenes.this) : (ImageView) vistaAntigua;
			imagen.setLayoutParams(new GridView.LayoutParams(150, 150));
			// A null bitmap, for a thumbnail not loaded, leaves the cell empty.
			imagen.setImageBitmap(miniaturas[position]);
			return imagen;
		}
	}

}
