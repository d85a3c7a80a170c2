/*
 * Drives MainActivity through its navigation drawer: it opens on the Favoritos section, sends the
 * screen path to the app's tracker, swaps section fragments from the drawer, keeps its section
 * when recreated and finishes on back. The second test opens the line section and checks the
 * grouped line list and the Intent a tapped line starts. elegir clicks a drawer row and idles the
 * main looper so the fragment change is done before seccion reads the container.
 */
package com.norvevel.dbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevel.dbus.fragment.FavoritosFragment;
import com.norvevel.dbus.fragment.LineasFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends Prueba {
	@Test
	public void abreEnFavoritosYElMenuCambiaDeSeccion() {
		ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controlador.get();
		assertTrue(seccion(activity) instanceof FavoritosFragment);
		assertEquals("Favoritos", activity.getSupportActionBar().getTitle());
		// The tracker's "&cd" value is the screen path sent for the section now shown.
		assertEquals("/Favoritos", ((dBusApp) activity.getApplication()).getTracker().get("&cd"));

		// Drawer row 1 gives the line section and row 0 Favoritos, as the checks after each elegir
		// show.
		elegir(activity, 1);
		assertTrue(seccion(activity) instanceof LineasFragment);
		// Turned, the activity keeps its section.
		activity = controlador.recreate().get();
		assertTrue(seccion(activity) instanceof LineasFragment);
		elegir(activity, 0);
		assertTrue(seccion(activity) instanceof FavoritosFragment);

		// With the panel collapsed, back leaves.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void seisGruposDeLineasYUnToqueAbreSusItinerarios() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		elegir(activity, 1);

		ExpandableListView lineas = (ExpandableListView) activity.findViewById(R.id.expandableListViewLineas);
		ExpandableListAdapter adapter = lineas.getExpandableListAdapter();
		assertEquals(6, adapter.getGroupCount());
		// Group 5, the last of six, holds the night lines.
		assertEquals("Nocturnos", ((TextView) adapter.getGroupView(5, false, null, lineas)).getText().toString());
		View fila = adapter.getChildView(5, 0, false, null, lineas);
		assertEquals("B1", texto(fila, R.id.textNumeroLinea));
		assertEquals("Benta Berri Ibaeta", texto(fila, R.id.textNombreLinea));

		// The group must be expanded first: children of a collapsed group have no flat list
		// position to click.
		lineas.expandGroup(5);
		// Child 0 of group 5 is packed, turned into its row in the flat list and clicked.
		lineas.performItemClick(null, lineas.getFlatListPosition(ExpandableListView.getPackedPositionForChild(5, 0)), 0);
		Intent itinerarios = shadowOf(activity).getNextStartedActivity();
		assertEquals(ItinerariosLineaActivity.class.getName(), itinerarios.getComponent().getClassName());
		// Night lines are opened by their id, not their code.
		assertEquals("91", itinerarios.getStringExtra("idLinea"));
		assertEquals("Benta Berri Ibaeta", itinerarios.getStringExtra("nombreLinea"));
	}

	private static void elegir(MainActivity activity, int posicion) {
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, posicion, posicion);
		// Idling runs what the click posted, so the new fragment is in place before seccion looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment seccion(MainActivity activity) {
		// The container view holds the fragment of the current section.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}
}
