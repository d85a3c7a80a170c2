// Stand-in for the remote servers dBus talks to: the dBus API, the old dbus.es data API
// and KML files, the dbus web's timetable pages and Twitter's token and timeline endpoints.
// It answers from stubs/server/datos.json and stubs/server/tweets.json (relative to the working directory).
package servidor;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves canned transit data and Twitter replies over HTTP on port 80 and HTTPS on port 443, from
 * two JSON files read once in the constructor. arrancar starts both servers at most once per JVM,
 * using a system property as the flag. handle passes every request to atender, which routes by
 * method and path; any GET path that matches no route is tried as a timetable page. token issues
 * bearer tokens into the shared in-memory set, and timeline accepts only tokens from that set.
 */
public class Servidor implements HttpHandler {

	private static class Datos { List<Parada> paradas; List<Linea> lineas; }
	private static class Parada { String cod, desc; double lat, lon; }
	private static class Linea { String id, cod, nombre; List<Itinerario> itinerarios; }
	private static class Itinerario { String id, nombre; int frecuencia; List<String> paradas; }
	private static class Tweet { String screen_name, profile_image_url, text; }

	private static final String JSON = "application/json; charset=UTF-8";
	private static final Gson GSON = new Gson();

	private final Map<String, Parada> paradas = new LinkedHashMap<>();
	private final Map<String, Linea> lineas = new LinkedHashMap<>();
	private final Tweet[] tweets;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private Servidor() throws IOException {
		Datos datos;
		try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/datos.json"), StandardCharsets.UTF_8)) {
			datos = GSON.fromJson(r, Datos.class);
		}
		try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/tweets.json"), StandardCharsets.UTF_8)) {
			tweets = GSON.fromJson(r, Tweet[].class);
		}
		for (Parada p : datos.paradas) paradas.put(p.cod, p);
		for (Linea l : datos.lineas) lineas.put(l.id, l);
	}

	public static synchronized void arrancar() {
		if (System.getProperty("servidor.arrancado") != null) return;
		HttpServer http = null;
		HttpsServer https = null;
		try {
			Servidor servidor = new Servidor();
			ExecutorService hilos = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "servidor");
				t.setDaemon(true);
				return t;
			});
			KeyStore ks = KeyStore.getInstance("PKCS12");
			char[] clave = System.getProperty("servidor.storepass").toCharArray();
			try (InputStream in = new FileInputStream(System.getProperty("servidor.keystore"))) {
				ks.load(in, clave);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, clave);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			http = HttpServer.create(new InetSocketAddress(80), 0);
			https = HttpsServer.create(new InetSocketAddress(443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", servidor);
				s.setExecutor(hilos);
			}
			// The dispatcher threads inherit daemon status from the thread that starts them.
			HttpServer h = http, hs = https;
			Thread arranque = new Thread(() -> { h.start(); hs.start(); });
			arranque.setDaemon(true);
			arranque.start();
			arranque.join();
			System.setProperty("servidor.arrancado", "true");
		} catch (Exception e) {
			if (http != null) http.stop(0);
			if (https != null) https.stop(0);
			throw new IllegalStateException("Cannot start the stub server", e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			atender(ex);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private void atender(HttpExchange ex) throws IOException {
		String metodo = ex.getRequestMethod();
		String ruta = ex.getRequestURI().getPath();
		String[] g;
		if (metodo.equals("POST")) {
			if (ruta.equals("/oauth2/token")) token(ex);
			else vacio(ex, 404);
			return;
		}
		if (!metodo.equals("GET")) {
			vacio(ex, 404);
		} else if ((g = casar("/api/itinerarios/([^/]+)", ruta)) != null) {
			Linea l = lineas.get(g[0]);
			if (l == null) { vacio(ex, 404); return; }
			List<Object> lista = new ArrayList<>();
			for (Itinerario i : l.itinerarios) lista.add(itinerario(l, i));
			enviar(ex, 200, JSON, GSON.toJson(obj("estado", "OK", "lista", lista)));
		} else if ((g = casar("/api/paradas/([^/]+)", ruta)) != null) {
			Itinerario i = buscarItinerario(g[0]);
			if (i == null) { vacio(ex, 404); return; }
			List<Object> lista = new ArrayList<>();
			for (String cod : i.paradas) lista.add(obj("cod", cod, "desc", paradas.get(cod).desc));
			enviar(ex, 200, JSON, GSON.toJson(obj("estado", "OK", "lista", lista)));
		} else if (ruta.equals("/api/puntos")) {
			List<Object> lista = new ArrayList<>();
			for (Parada p : paradas.values())
				lista.add(obj("parada", obj("cod", p.cod, "desc", p.desc), "pos", obj("lat", p.lat, "lon", p.lon)));
			enviar(ex, 200, JSON, GSON.toJson(obj("estado", "OK", "lista", lista)));
		} else if ((g = casar("/api/tiempos/([^/]+)", ruta)) != null) {
			List<Llegada> llegadas = llegadas(g[0]);
			if (llegadas == null) { vacio(ex, 404); return; }
			List<Object> lista = new ArrayList<>();
			for (Llegada ll : llegadas) lista.add(obj("itinerario", itinerario(ll.linea, ll.itinerario), "minutos", ll.minutos));
			enviar(ex, 200, JSON, GSON.toJson(obj("tiempos", lista)));
		} else if ((g = casar("/es/m/data/stops-for-line/([^/]+)", ruta)) != null) {
			Linea l = lineas.get(g[0]);
			if (l == null) { vacio(ex, 404); return; }
			Set<String> cods = new LinkedHashSet<>();
			for (Itinerario i : l.itinerarios) cods.addAll(i.paradas);
			List<Object> lista = new ArrayList<>();
			for (String cod : cods) lista.add(paradaAntigua(paradas.get(cod)));
			enviar(ex, 200, JSON, GSON.toJson(lista));
		} else if ((g = casar("/es/m/data/nearby-stops/lat/([^/]+)/lon/([^/]+)", ruta)) != null) {
			double lat, lon;
			try {
				lat = Double.parseDouble(g[0]);
				lon = Double.parseDouble(g[1]);
			} catch (NumberFormatException e) { vacio(ex, 400); return; }
			if (!Double.isFinite(lat) || !Double.isFinite(lon)) { vacio(ex, 400); return; }
			Map<Parada, Double> cerca = new HashMap<>();
			for (Parada p : paradas.values()) {
				double d = distancia(lat, lon, p.lat, p.lon);
				if (d <= 400) cerca.put(p, d);
			}
			List<Parada> orden = new ArrayList<>(cerca.keySet());
			orden.sort(Comparator.comparing(cerca::get));
			List<Object> lista = new ArrayList<>();
			for (Parada p : orden) lista.add(paradaAntigua(p));
			enviar(ex, 200, JSON, GSON.toJson(lista));
		} else if ((g = casar("/es/data/arrival-times-for-stop/([^/]+)\\.xml", ruta)) != null) {
			List<Llegada> llegadas = llegadas(g[0]);
			if (llegadas == null) { vacio(ex, 404); return; }
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><records>");
			for (Llegada ll : llegadas)
				sb.append("<record><line-number>").append(esc(ll.linea.cod)).append("</line-number><destination>")
						.append(esc(ll.itinerario.nombre)).append("</destination><time>").append(ll.minutos)
						.append("</time></record>");
			enviar(ex, 200, "text/xml; charset=UTF-8", sb.append("</records>").toString());
		} else if ((g = casar("/data/gml/([^/]+)\\.kml", ruta)) != null) {
			Linea l = lineas.get(g[0]);
			if (l == null) { vacio(ex, 404); return; }
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
					.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>").append(esc(l.nombre))
					.append("</name><Folder><name>").append(esc(l.cod)).append("</name>");
			for (Itinerario i : l.itinerarios) {
				sb.append("<Placemark><name>").append(esc(i.nombre)).append("</name><LineString><coordinates>");
				for (String cod : i.paradas) {
					Parada p = paradas.get(cod);
					sb.append(p.lon).append(',').append(p.lat).append(",0 ");
				}
				sb.setLength(sb.length() - 1);
				sb.append("</coordinates></LineString></Placemark>");
			}
			sb.append("</Folder></Document></kml>");
			enviar(ex, 200, "application/vnd.google-earth.kml+xml", sb.toString());
		} else if (ruta.equals("/1.1/statuses/user_timeline.json")) {
			timeline(ex);
		} else {
			horario(ex, ruta.substring(1));
		}
	}

	// Timetable page of the dbus web, e.g. /5-benta-berri
	private void horario(HttpExchange ex, String slug) throws IOException {
		for (Linea l : lineas.values()) {
			if (!slug.equals(l.id.toLowerCase() + "-" + l.nombre.toLowerCase().replace(" ", "-"))) continue;
			StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
					.append(esc(l.nombre)).append("</title></head><body><h1>").append(esc(l.cod.toUpperCase()))
					.append(' ').append(esc(l.nombre)).append("</h1>\n");
			for (Itinerario i : l.itinerarios)
				sb.append("<p>").append(esc("Hacia " + i.nombre + ": cada " + i.frecuencia + " min.")).append("</p>\n");
			enviar(ex, 200, "text/html; charset=UTF-8", sb.append("</body></html>\n").toString());
			return;
		}
		vacio(ex, 404);
	}

	private void token(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String cuerpo;
		try (InputStream in = ex.getRequestBody()) {
			cuerpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Twitter's token endpoint checks the consumer key and secret carried in the Basic header;
		// this stub accepts any text after "Basic " and needs only grant_type=client_credentials
		// in the form body.
		if (auth == null || !auth.startsWith("Basic ") || !"client_credentials".equals(formulario(cuerpo).get("grant_type"))) {
			vacio(ex, 403);
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		enviar(ex, 200, JSON, GSON.toJson(obj("token_type", "bearer", "access_token", token)));
	}

	private void timeline(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
			vacio(ex, 401);
			return;
		}
		Map<String, String> q = formulario(ex.getRequestURI().getRawQuery());
		// Twitter caps count at 200 and returns full tweet objects. Here count has no upper bound,
		// a zero or negative count gives an empty list, and each entry holds only the text and the
		// user's screen name and image URL.
		int cuantos = 20;
		try {
			if (q.containsKey("count")) cuantos = Integer.parseInt(q.get("count"));
		} catch (NumberFormatException e) { /* keep the default */ }
		List<Object> lista = new ArrayList<>();
		for (Tweet t : tweets)
			if (lista.size() < cuantos && t.screen_name.equals(q.get("screen_name")))
				lista.add(obj("text", t.text, "user", obj("screen_name", t.screen_name, "profile_image_url", t.profile_image_url)));
		enviar(ex, 200, JSON, GSON.toJson(lista));
	}

	private static class Llegada {
		Linea linea; Itinerario itinerario; int minutos;
		Llegada(Linea l, Itinerario i, int m) { linea = l; itinerario = i; minutos = m; }
	}

	// Next arrival at a stop of every itinerary that passes it, soonest first; null for an unknown stop.
	private List<Llegada> llegadas(String codParada) {
		if (!paradas.containsKey(codParada)) return null;
		LocalTime ahora = LocalTime.now();
		int desdeMedianoche = ahora.getHour() * 60 + ahora.getMinute();
		List<Llegada> lista = new ArrayList<>();
		for (Linea l : lineas.values())
			for (Itinerario i : l.itinerarios) {
				int k = i.paradas.indexOf(codParada);
				// Arrival times are made up from the wall clock rather than from live bus
				// positions: the stop's index times 3, minus the minutes since midnight, taken
				// modulo the itinerary's frequency. For example, the stop at index 2 at 10:07 on a
				// 15-minute itinerary gives floorMod(6 - 607, 15) = 14 minutes.
				if (k >= 0) lista.add(new Llegada(l, i, Math.floorMod(k * 3 - desdeMedianoche, i.frecuencia)));
			}
		lista.sort(Comparator.comparingInt(ll -> ll.minutos));
		return lista;
	}

	private Itinerario buscarItinerario(String id) {
		for (Linea l : lineas.values())
			for (Itinerario i : l.itinerarios)
				if (i.id.equals(id)) return i;
		return null;
	}

	private static Object itinerario(Linea l, Itinerario i) {
		return obj("id", i.id, "nombre", i.nombre, "linea", obj("cod", l.cod));
	}

	private Object paradaAntigua(Parada p) {
		List<String> cods = new ArrayList<>();
		for (Linea l : lineas.values())
			for (Itinerario i : l.itinerarios)
				if (i.paradas.contains(p.cod)) { cods.add(l.cod); break; }
		return obj("stop", obj("code", p.cod, "lat", String.valueOf(p.lat), "lon", String.valueOf(p.lon),
				"name_es", p.desc, "associated_lines_numbers", cods));
	}

	private static double distancia(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371009 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static String[] casar(String regex, String ruta) {
		Matcher m = Pattern.compile(regex).matcher(ruta);
		if (!m.matches()) return null;
		String[] g = new String[m.groupCount()];
		for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
		return g;
	}

	// Ordered JSON object from key, value, key, value...
	private static Map<String, Object> obj(Object... claveValor) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < claveValor.length; i += 2) m.put((String) claveValor[i], claveValor[i + 1]);
		return m;
	}

	private static Map<String, String> formulario(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null) return m;
		for (String par : s.split("&")) {
			int i = par.indexOf('=');
			String k = i < 0 ? par : par.substring(0, i), v = i < 0 ? "" : par.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static void enviar(HttpExchange ex, int estado, String tipo, String cuerpo) throws IOException {
		byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static void vacio(HttpExchange ex, int estado) throws IOException {
		ex.sendResponseHeaders(estado, -1);
	}
}
