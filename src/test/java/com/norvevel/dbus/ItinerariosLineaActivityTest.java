/*
 * Opens ItinerariosLineaActivity for a line through its Intent extras and checks what it shows
 * once the background load has finished: the title, the screen path sent to the tracker, one row
 * per itinerary and the Intent a row starts for ParadasLineaActivity. It also checks the empty
 * text for an unknown line. The last test holds the AsyncTask executor back with retenerTareas, so
 * the activity is left and destroyed before its data arrives.
 */
package com.norvevel.dbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

public class ItinerariosLineaActivityTest extends Prueba {
	/**
	 * Builds and starts the activity, then waits for its AsyncTasks and runs their results on the
	 * main looper, so the list is filled when it returns.
	 */
	private static ItinerariosLineaActivity abrir(String idLinea, String nombreLinea) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItinerariosLineaActivity.class)
				.putExtra("idLinea", idLinea).putExtra("nombreLinea", nombreLinea);
		ItinerariosLineaActivity activity = Robolectric.buildActivity(ItinerariosLineaActivity.class, intent).setup().get();
		terminarTareas();
		return activity;
	}

	@Test
	public void unaLineaMuestraSusItinerariosYUnToqueAbreSusParadas() throws Exception {
		ItinerariosLineaActivity activity = abrir("5", "Benta Berri");
		// The title is the line id and name joined by a space.
		assertEquals("5 Benta Berri", activity.getSupportActionBar().getTitle());
		assertEquals("/Lineas/5/Itinerarios", ((dBusApp) activity.getApplication()).getTracker().get("&cd"));

		ListView lista = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals("Benta Berri", ((TextView) lista.getAdapter().getView(0, null, lista)).getText().toString());
		assertEquals("Boulevard", ((TextView) lista.getAdapter().getView(1, null, lista)).getText().toString());

		// Row 1 is the second itinerary: its Intent must carry the line's extras plus that
		// itinerary's id and name, here 502 and Boulevard.
		lista.performItemClick(null, 1, 1);
		Intent paradas = shadowOf(activity).getNextStartedActivity();
		assertEquals(ParadasLineaActivity.class.getName(), paradas.getComponent().getClassName());
		assertEquals("5", paradas.getStringExtra("idLinea"));
		assertEquals("Benta Berri", paradas.getStringExtra("nombreLinea"));
		assertEquals("502", paradas.getStringExtra("idItinerario"));
		assertEquals("Boulevard", paradas.getStringExtra("nombreItinerario"));
	}

	@Test
	public void unaLineaSinItinerariosLoDice() throws Exception {
		ItinerariosLineaActivity activity = abrir("999", "Ninguna");
		TextView vacio = (TextView) activity.findViewById(android.R.id.empty);
		assertTrue(vacio.isShown());
		assertEquals(activity.getString(R.string.no_itinerarios), vacio.getText().toString());
	}

	@Test
	public void volverAtrasAntesDeQueLleguenNoFalla() throws Exception {
		// Tasks started from here wait on this latch, so the activity is torn down before its data
		// arrives.
		CountDownLatch suelta = retenerTareas();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItinerariosLineaActivity.class)
				.putExtra("idLinea", "5").putExtra("nombreLinea", "Benta Berri");
		ActivityController<ItinerariosLineaActivity> controlador = Robolectric.buildActivity(ItinerariosLineaActivity.class, intent).setup();
		controlador.get().onBackPressed();
		controlador.pause().stop().destroy();
		// Releasing the latch lets the held task finish after destroy; terminarTareas then runs
		// its result, which must not throw.
		suelta.countDown();
		terminarTareas();
	}
}
