/*
 * Drives DetallesTiempoParadaActivity against the stub server, opened with the title, codParada
 * and lineas extras the widget rows send. It checks the sorted arrivals of stop 15, the no_details
 * text for a stop with no arrivals and for an unknown one, closing before the reply, and the star
 * that saves and removes the favourite.
 */
package com.norvevel.dbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevel.dbus.model.datacontexts.DonostiBusDataContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

public class DetallesTiempoParadaActivityTest extends Prueba {
	static DetallesTiempoParadaActivity abrir(Intent extras) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetallesTiempoParadaActivity.class).putExtras(extras);
		// setup runs create, start and resume; the star turning visible is the condition handed to
		// esperar as the sign that loading ended.
		DetallesTiempoParadaActivity activity = Robolectric.buildActivity(DetallesTiempoParadaActivity.class, intent).setup().get();
		CheckBox estrella = (CheckBox) activity.findViewById(R.id.starFavorito);
		esperar(() -> estrella.getVisibility() == View.VISIBLE);
		return activity;
	}

	private static DetallesTiempoParadaActivity abrir(String codParada, String titulo) throws Exception {
		return abrir(new Intent().putExtra("title", titulo).putExtra("codParada", codParada).putExtra("lineas", ""));
	}

	@Test
	public void cadaLlegadaMuestraLineaDestinoYMinutos() throws Exception {
		DetallesTiempoParadaActivity activity = abrir("15", "Benta Berri");
		// The header joins code and title with a space: "15" and "Benta Berri" give "15 Benta
		// Berri".
		assertEquals("15 Benta Berri", ((TextView) activity.findViewById(R.id.titleDialog)).getText().toString());

		ListView lista = (ListView) activity.findViewById(android.R.id.list);
		Set<String> llegadas = new HashSet<String>();
		int minutosAntes = 0;
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			View fila = lista.getAdapter().getView(i, null, lista);
			llegadas.add(texto(fila, R.id.textDetallesLinea1) + " / " + texto(fila, R.id.textDetallesLinea2));
			String tiempo = texto(fila, R.id.textDetallesTiempo);
			// Each time must be digits then " min.", so "7 min." parses to 7; as minutosAntes
			// starts at 0 and follows each row, the rows must also rise in minutes, ties allowed.
			assertTrue(tiempo, tiempo.matches("\\d+ min\\."));
			int minutos = Integer.parseInt(tiempo.split(" ")[0]);
			assertTrue(minutos >= minutosAntes);
			minutosAntes = minutos;
		}
		assertEquals(3, lista.getAdapter().getCount());
		// A Set, so two rows with the same line and destination would count once and fail here
		// even with three rows.
		assertEquals(Set.of("Línea 5 / Destino: Benta Berri", "Línea 5 / Destino: Boulevard", "Línea b1 / Destino: Ibaeta"), llegadas);
	}

	@Test
	public void sinLlegadasOSinRespuestaLoDice() throws Exception {
		// Stop 25 has no arrivals; stop 999 is unknown to the server.
		for (String codigo : new String[] { "25", "999" }) {
			DetallesTiempoParadaActivity activity = abrir(codigo, "Parada");
			// Both cases must leave the list with no adapter at all, not an empty one, and show
			// no_details in the empty view.
			assertNull(((ListView) activity.findViewById(android.R.id.list)).getAdapter());
			assertEquals(activity.getString(R.string.no_details), ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
		}
	}

	@Test
	public void cerrarAntesDeQueLleguenNoFalla() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetallesTiempoParadaActivity.class)
				.putExtra("title", "Parada").putExtra("codParada", "999").putExtra("lineas", "");
		// Only created and started, with no wait, so stop and destroy come while the request for
		// stop 999 may still be running.
		ActivityController<DetallesTiempoParadaActivity> controlador = Robolectric.buildActivity(DetallesTiempoParadaActivity.class, intent).create().start();
		TextView vacio = (TextView) controlador.get().findViewById(android.R.id.empty);
		controlador.stop().destroy();
		// The empty view taken before destroy must still receive no_details, so the late reply is
		// expected to complete normally after the screen is gone.
		esperar(() -> vacio.getText().toString().equals(vacio.getContext().getString(R.string.no_details)));
	}

	@Test
	public void laEstrellaGuardaYQuitaLaParadaDeFavoritos() throws Exception {
		// The apostrophe and quotes check that the title is stored and read back unchanged.
		String titulo = "Miraconcha 'Pico del Loro'";
		DetallesTiempoParadaActivity activity = abrir("25", titulo);
		CheckBox estrella = (CheckBox) activity.findViewById(R.id.starFavorito);
		assertFalse(estrella.isChecked());
		estrella.performClick();
		assertEquals(activity.getString(R.string.favoritos_ok), ShadowToast.getTextOfLatestToast());

		// A separate data context reads what was saved, not the activity's memory; exactly one row
		// is expected, so nothing else may be stored here.
		DonostiBusDataContext favoritos = new DonostiBusDataContext(activity);
		favoritos.ParadasSet.fill();
		assertEquals(1, favoritos.ParadasSet.size());
		assertEquals("25", favoritos.ParadasSet.get(0).CodParada);
		assertEquals(titulo, favoritos.ParadasSet.get(0).TituloParada);

		// Opened again, the star shows the favourite, and takes it away.
		activity = abrir("25", titulo);
		estrella = (CheckBox) activity.findViewById(R.id.starFavorito);
		assertTrue(estrella.isChecked());
		estrella.performClick();
		assertEquals(activity.getString(R.string.favoritos_remove), ShadowToast.getTextOfLatestToast());
		// Refilling the same context must give zero, so fill is expected to replace what it held,
		// not add to it.
		favoritos.ParadasSet.fill();
		assertEquals(0, favoritos.ParadasSet.size());
	}
}
