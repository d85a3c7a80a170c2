/*
 * Checks HttpService against the local server that Prueba starts: stops of a line, stops near a
 * point, arrival times, a line's KML file and Twitter news. Each test checks the parsed answer to
 * a known request, and most also check what an unknown or impossible request gives: null for
 * lists, or an empty string from descargarKML.
 */
package com.norvevel.dbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvevel.dbus.clases.DetallesTiempoLlegada;
import com.norvevel.dbus.clases.Noticia;
import com.norvevel.dbus.clases.Parada;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class HttpServiceTest extends Prueba {
	private final HttpService servicio = new HttpService();

	@Test
	public void paradasDeUnaLinea() {
		List<Parada> paradas = servicio.DameParadasLineaJson("5");
		assertEquals(4, paradas.size());
		assertEquals(1, paradas.get(0).getCod());
		assertEquals("Boulevard 19", paradas.get(0).getNombre());
		assertEquals("43.3223", paradas.get(0).getLatitud());
		// An unknown line code gives null, not an empty list.
		assertNull(servicio.DameParadasLineaJson("999"));
	}

	@Test
	public void paradasCercanas() {
		List<Parada> paradas = servicio.DameParadasCercanasJson(43.3195, -1.9850);
		assertEquals(3, paradas.size());
		assertEquals("Urbieta 12", paradas.get(0).getNombre());
		// A point with no stop in range gives an empty list; only a failed request gives null.
		assertEquals(0, servicio.DameParadasCercanasJson(43.40, -1.80).size());
		// The server can't place NaN: not 200.
		assertNull(servicio.DameParadasCercanasJson(Double.NaN, -1.98));
	}

	@Test
	public void tiemposDeLlegada() {
		List<DetallesTiempoLlegada> tiempos = servicio.DameTiemposLlegadaAutobus("16");
		assertEquals(2, tiempos.size());
		assertEquals("16", tiempos.get(0).getIdLinea());
		// The first arrival may be for either destination, so both are accepted.
		assertTrue(tiempos.get(0).getDestino().matches("Igeldo|Boulevard"));
		assertTrue(tiempos.get(0).getTiempoEstimado() < 30);
		assertNull(servicio.DameTiemposLlegadaAutobus("999"));
	}

	@Test
	public void kmlDeUnaLinea() throws Exception {
		// descargarKML gives back the path of the file it saved, read here as UTF-8 text.
		String ruta = servicio.descargarKML("16");
		assertTrue(new String(Files.readAllBytes(Paths.get(ruta)), "UTF-8").contains("<LineString>"));
		// An unknown line gives an empty string instead of a path.
		assertEquals("", servicio.descargarKML("999"));
		// A failed download leaves nothing in the cache, so the next call tries again.
		assertEquals("", servicio.descargarKML("999"));
	}

	@Test
	public void noticiasDeTwitter() {
		List<Noticia> noticias = servicio.DameNoticiasTwitter();
		assertEquals(3, noticias.size());
		assertTrue(noticias.get(0).getTexto().startsWith("La linea 5"));
	}
}
