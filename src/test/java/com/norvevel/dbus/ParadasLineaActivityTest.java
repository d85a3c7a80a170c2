package com.norvevel.dbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.norvevel.dbus.fragment.DetallesTiempoParadaFragment;
import com.norvevel.dbus.fragment.HorariosLineaFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class ParadasLineaActivityTest extends Prueba {
	/**
	 * The line id is fixed at 5; callers vary the line name and itinerary id. terminarTareas lets
	 * the loads finish before the activity is returned.
	 */
	private static ParadasLineaActivity abrir(String nombreLinea, String idItinerario) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParadasLineaActivity.class)
				.putExtra("idLinea", "5").putExtra("nombreLinea", nombreLinea)
				.putExtra("idItinerario", idItinerario).putExtra("nombreItinerario", "Benta Berri");
		ParadasLineaActivity activity = Robolectric.buildActivity(ParadasLineaActivity.class, intent).setup().get();
		terminarTareas();
		return activity;
	}

	@Test
	public void unItinerarioMuestraSusParadasYSuRecorrido() throws Exception {
		ParadasLineaActivity activity = abrir("Benta Berri", "501");

		ListView lista = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(4, lista.getAdapter().getCount());
		// Row 3 is the fourth and last stop, number 15.
		View fila = lista.getAdapter().getView(3, null, lista);
		assertEquals("Benta Berri", texto(fila, R.id.textDetallesLinea1));
		assertEquals("15", texto(fila, R.id.textNumeroParada));

		// The line's KML holds one route per itinerary, through its stops.
		GoogleMap mapa = ((MapView) activity.findViewById(R.id.map)).getMap();
		assertEquals(2, mapa.getPolylines().size());
		List<LatLng> ruta = mapa.getPolylines().get(0).getPoints();
		assertEquals(4, ruta.size());
		assertEquals(43.3223, ruta.get(0).latitude, 1e-9);
		assertEquals(-1.9846, ruta.get(0).longitude, 1e-9);
		assertEquals(-2.0030, ruta.get(3).longitude, 1e-9);

		lista.performItemClick(null, 3, 3);
		// Idling lets the dialog the click showed be added, so it can be found by its "dialog"
		// tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment dialogo = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialogo instanceof DetallesTiempoParadaFragment);
		// The dialog title joins the stop number and the line name.
		assertEquals("15 Benta Berri", texto(dialogo.getView(), R.id.titleDialog));
	}

	@Test
	public void unItinerarioDesconocidoNoTieneParadas() throws Exception {
		ParadasLineaActivity activity = abrir("Benta Berri", "999");
		assertEquals(activity.getString(R.string.no_paradas), ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
	}

	@Test
	public void verHorariosMuestraLaPaginaDeLaLineaOElAvisoSiNoLlega() throws Exception {
		assertTrue(horarios(abrir("Benta Berri", "501")).contains("Hacia Benta Berri: cada 10 min."));
		ParadasLineaActivity activity = abrir("Sin pagina", "501");
		assertTrue(horarios(activity).contains(activity.getString(R.string.no_horarios)));
	}

	private static String horarios(ParadasLineaActivity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.ver_horarios);
		terminarTareas();
		Fragment dialogo = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialogo instanceof HorariosLineaFragment);
		WebView web = (WebView) dialogo.getView().findViewById(R.id.webView);
		// Robolectric's WebView shadow records the last loadDataWithBaseURL call; its data is the
		// HTML the dialog shows.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
