/*
 * Stand-in for the pictogram search server that GestorPictos asks, for runs and tests on this
 * machine (the real server cannot be reached here). It answers GET /api/index.php with the query
 * that the search thread builds (word, nresults, TXTlocate, catalog; language, KEY and the rest
 * are accepted) a JSON object with "totalItemCount" and "symbols", each symbol holding
 * "imagePNGURL" and "thumbnailURL" on this server, and it serves those images. The catalogue is a
 * small list of words, each with a plain placeholder image drawn here: a solid square in the
 * word's own colour, or black on white for the black-and-white set.
 *
 * Start: java stubs/servidor/ServidorPictogramas.java [port]   (8080 by default, on 127.0.0.1)
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ServidorPictogramas {

	static final String[] CATALOGO = {"agua", "cama", "casa", "casco", "coche", "gato", "mesa", "pera", "perro", "sol"};

	public static HttpServer arrancar(int puerto) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		servidor.createContext("/api/index.php", ServidorPictogramas::buscar);
		servidor.createContext("/imagenes/", ServidorPictogramas::imagen);
		servidor.start();
		return servidor;
	}

	/** The words of the catalogue that match palabra by the search kind of TXTlocate. */
	static List<String> encontrar(String palabra, int tipo) {
		List<String> encontradas = new ArrayList<String>();
		for (String candidata : CATALOGO) {
			boolean coincide;
			switch (tipo) {
				case 1: coincide = candidata.startsWith(palabra); break;
				case 3: coincide = candidata.endsWith(palabra); break;
				case 4: coincide = candidata.equals(palabra); break;
				default: coincide = candidata.contains(palabra); break;
			}
			if (coincide) encontradas.add(candidata);
		}
		return encontradas;
	}

	static void buscar(HttpExchange peticion) throws IOException {
		Map<String, String> parametros = new HashMap<String, String>();
		String consulta = peticion.getRequestURI().getRawQuery();
		for (String par : (consulta == null ? "" : consulta).split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				parametros.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
			}
		}
		String palabra = parametros.getOrDefault("word", "").trim().toLowerCase();
		int tipo = Integer.parseInt(parametros.getOrDefault("TXTlocate", "2"));
		int maximo = Integer.parseInt(parametros.getOrDefault("nresults", "10"));
		// The two sets are colorpictos and b&wpictos (its "&" sent encoded); any other has no symbols.
		String catalogo = parametros.get("catalog");
		String conjunto = "colorpictos".equals(catalogo) ? "color" : "bn";
		String base = "http://" + peticion.getRequestHeaders().getFirst("Host") + "/imagenes/" + conjunto + "/";

		boolean conocido = "colorpictos".equals(catalogo) || "b&wpictos".equals(catalogo);
		List<String> encontradas = palabra.isEmpty() || !conocido ? new ArrayList<String>() : encontrar(palabra, tipo);
		StringBuilder json = new StringBuilder("{\"totalItemCount\":" + encontradas.size() + ",\"symbols\":[");
		for (int i = 0; i < encontradas.size() && i < maximo; i++) {
			json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(encontradas.get(i))
				.append("\",\"imagePNGURL\":\"").append(base).append(encontradas.get(i)).append(".png\"")
				.append(",\"thumbnailURL\":\"").append(base).append(encontradas.get(i)).append("_miniatura.png\"}");
		}
		responder(peticion, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** /imagenes/{color|bn}/{word}.png, or {word}_miniatura.png for its thumbnail. */
	static void imagen(HttpExchange peticion) throws IOException {
		String[] partes = peticion.getRequestURI().getPath().split("/");
		String nombre = partes[partes.length - 1].replace(".png", "");
		boolean miniatura = nombre.endsWith("_miniatura");
		nombre = nombre.replace("_miniatura", "");
		if (partes.length != 4 || !List.of(CATALOGO).contains(nombre)) {
			peticion.sendResponseHeaders(404, -1);
			peticion.close();
			return;
		}
		int lado = miniatura ? 150 : 300;
		BufferedImage dibujo = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dibujo.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, lado, lado);
		g.setColor(partes[2].equals("color") ? Color.getHSBColor((nombre.hashCode() & 0xff) / 255f, 0.8f, 0.9f) : Color.BLACK);
		g.fillRect(lado / 6, lado / 6, lado * 2 / 3, lado * 2 / 3);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(dibujo, "png", png);
		responder(peticion, "image/png", png.toByteArray());
	}

	static void responder(HttpExchange peticion, String tipo, byte[] cuerpo) throws IOException {
		peticion.getResponseHeaders().set("Content-Type", tipo);
		peticion.sendResponseHeaders(200, cuerpo.length);
		OutputStream out = peticion.getResponseBody();
		out.write(cuerpo);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		arrancar(puerto);
		System.out.println("Pictogram search stand-in on http://127.0.0.1:" + puerto + "/api/index.php");
	}
}
