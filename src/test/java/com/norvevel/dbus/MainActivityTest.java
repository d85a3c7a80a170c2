package com.norvevel.dbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.norvevel.dbus.fragment.FavoritosFragment;
import com.norvevel.dbus.fragment.LineasFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends Prueba {
	@Test
	public void abreEnFavoritosYElMenuCambiaDeSeccion() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(seccion(activity) instanceof FavoritosFragment);
		assertEquals("Favoritos", activity.getSupportActionBar().getTitle());

		ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
		menu.performItemClick(null, 1, 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(seccion(activity) instanceof LineasFragment);

		menu.performItemClick(null, 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(seccion(activity) instanceof FavoritosFragment);
	}

	private static Fragment seccion(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}
}
