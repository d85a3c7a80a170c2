/*
 * Checks FavoritosFragment inside MainActivity: the list of favourite and nearby stops, the map
 * markers, and the arrival dialog added under the tag "dialog". Helpers read every row through the
 * adapter, tap a row by its adapter position, which counts the title rows, and deliver simulated
 * GPS fixes; the location tests finish, hold or release background tasks through Prueba's helpers
 * before reading rows.
 */
package com.norvevel.dbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.norvevel.dbus.fragment.DetallesTiempoParadaFragment;
import com.norvevel.dbus.fragment.FavoritosFragment;
import com.norvevel.dbus.model.datacontexts.DonostiBusDataContext;
import com.norvevel.dbus.model.entities.ParadaEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FavoritosFragmentTest extends Prueba {
	/** The rows as shown: section titles, and "code name" for each stop. */
	private static List<String> filas(MainActivity activity) {
		RecyclerView lista = (RecyclerView) activity.findViewById(R.id.list);
		RecyclerView.Adapter adapter = lista.getAdapter();
		List<String> filas = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder fila = adapter.createViewHolder(lista, adapter.getItemViewType(i));
			adapter.bindViewHolder(fila, i);
			// Only stop rows have textNumeroParada, so its absence marks a title row, read from
			// section_text.
			View numero = fila.itemView.findViewById(R.id.textNumeroParada);
			filas.add(numero == null ? texto(fila.itemView, R.id.section_text)
					: texto(fila.itemView, R.id.textNumeroParada) + " " + texto(fila.itemView, R.id.textTituloLinea));
		}
		return filas;
	}

	private static void tocarFila(MainActivity activity, int posicion) {
		RecyclerView lista = (RecyclerView) activity.findViewById(R.id.list);
		// The list must be laid out first: findViewHolderForAdapterPosition gives null for a
		// position with no bound holder, and the click would then throw. The idle after it runs
		// the posted dialog transaction.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		lista.findViewHolderForAdapterPosition(posicion).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DetallesTiempoParadaFragment dialogo(MainActivity activity) {
		return (DetallesTiempoParadaFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static void situar(MainActivity activity, double lat, double lon) throws Exception {
		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(lat);
		aqui.setLongitude(lon);
		aqui.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aqui);
		// Runs on the main thread whatever the listeners' handling of the fix has posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GoogleMap mapa(MainActivity activity) {
		return ((MapView) activity.findViewById(R.id.map)).getMap();
	}

	@Test
	public void listaLasFavoritasYSigueAlCambioHechoEnSuDialogo() throws Exception {
		// Saved before the activity starts, so the fragment's first load reads them.
		DonostiBusDataContext favoritos = new DonostiBusDataContext(RuntimeEnvironment.getApplication());
		for (String[] p : new String[][] { { "14", "Antiguo Matia" }, { "9", "Amara Pio XII" } }) {
			ParadaEntity parada = new ParadaEntity();
			parada.CodParada = p[0];
			parada.TituloParada = p[1];
			favoritos.ParadasSet.add(parada);
		}
		favoritos.ParadasSet.save();

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Stops keep the order they were added, 14 before 9, between the two titles.
		assertEquals(Arrays.asList("Paradas favoritas", "14 Antiguo Matia", "9 Amara Pio XII", "Paradas cercanas"), filas(activity));

		// Position 0 is the favourites title, so position 1 is stop 14.
		tocarFila(activity, 1);
		CheckBox estrella = (CheckBox) dialogo(activity).getView().findViewById(R.id.starFavorito);
		esperar(() -> estrella.getVisibility() == View.VISIBLE);
		assertTrue(estrella.isChecked());
		estrella.performClick();
		// The row goes without reopening the screen, so the list follows a change made in the
		// dialog.
		assertEquals(Arrays.asList("Paradas favoritas", "9 Amara Pio XII", "Paradas cercanas"), filas(activity));
	}

	@Test
	public void listaYMarcaLasParadasAMenosDe400m() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		situar(activity, 43.3195, -1.9850);
		terminarTareas();
		// Three stops within 400 m of the Boulevard point, after the nearby title.
		assertEquals(Arrays.asList("Paradas favoritas", "Paradas cercanas", "1 Boulevard 19", "2 Urbieta 12", "3 San Martin 40"), filas(activity));

		GoogleMap mapa = mapa(activity);
		List<String> marcas = new ArrayList<String>();
		for (Marker m : mapa.getMarkers())
			marcas.add(m.getSnippet() + " " + m.getTitle());
		assertEquals(Arrays.asList("1 Boulevard 19", "2 Urbieta 12", "3 San Martin 40"), marcas);

		// A row and a marker each open the stop's arrival times.
		tocarFila(activity, 3);
		// Position 3 is "2 Urbieta 12", after the two titles and stop 1, so the dialog's codigo is
		// "2".
		assertEquals("2", dialogo(activity).getArguments().getString("codigo"));
		Fragment favoritosFragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		((FavoritosFragment) favoritosFragment).onMarkerClick(mapa.getMarkers().get(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", dialogo(activity).getArguments().getString("codigo"));
	}

	@Test
	public void lejosDeTodaParadaNoListaNinguna() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		situar(activity, 43.40, -1.80);
		terminarTareas();
		// Far from every stop, both titles still show, with nothing under the nearby one and no
		// markers.
		assertEquals(Arrays.asList("Paradas favoritas", "Paradas cercanas"), filas(activity));
		assertEquals(0, mapa(activity).getMarkers().size());
	}

	@Test
	public void mientrasLasBuscaNiLasRepiteNiFalla() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		CountDownLatch suelta = retenerTareas();
		// A second fix before the search ends starts no other search.
		situar(activity, 43.3195, -1.9850);
		situar(activity, 43.3196, -1.9850);
		// Released only after both fixes, so the second one arrives while the first search is
		// held.
		suelta.countDown();
		esperarTareas();
		// The panel moves while the stops found wait for the main thread.
		((FavoritosFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onPanelCollapsed(null);
		shadowOf(Looper.getMainLooper()).idle();
		// Three rows and three markers, not six: the second fix started no search, and the
		// collapse neither lost nor doubled the pending results.
		assertEquals(Arrays.asList("Paradas favoritas", "Paradas cercanas", "1 Boulevard 19", "2 Urbieta 12", "3 San Martin 40"), filas(activity));
		assertEquals(3, mapa(activity).getMarkers().size());
	}
}
