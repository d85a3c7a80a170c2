/*
 * Runs as a JUnit test but serves to show the app starting. Once the fix is simulated, the main
 * looper is pumped until the list holds more than its two title rows; every row is then built
 * through the adapter and its text printed, and the decor view is drawn to a PNG.
 */
package com.norvevel.dbus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import servidor.Servidor;

/**
 * The start: the stub server up, MainActivity launched under Robolectric (the Android host here)
 * with the device at the Boulevard, and what its first screen shows printed, with a screenshot
 * in target/dbus-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Servidor.arrancar();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(43.3195);
		aqui.setLongitude(-1.9850);
		aqui.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aqui);

		RecyclerView lista = (RecyclerView) activity.findViewById(R.id.list);
		RecyclerView.Adapter adapter = lista.getAdapter();
		// Up to 500 rounds, each moving the Robolectric clock 20 ms and sleeping 20 ms of real
		// time so the background search can finish, about 20 s in all. If no stop shows, the loop
		// just ends and only the two titles print.
		for (int i = 0; i < 500 && adapter.getItemCount() <= 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}

		// One more frame lays the rows out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Holders come from the adapter, not the laid-out list, so rows off screen print too;
			// the view type picks the title or the stop layout.
			RecyclerView.ViewHolder fila = adapter.createViewHolder(lista, adapter.getItemViewType(i));
			adapter.bindViewHolder(fila, i);
			System.out.println(textos(fila.itemView).trim());
		}

		View pantalla = activity.getWindow().getDecorView();
		// The decor view must be laid out: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/dbus-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screenshot: target/dbus-start.png");
	}

	/**
	 * Gathers each TextView's text plus a space, depth first; a TextView's children are not
	 * searched, and other views add nothing.
	 */
	private static String textos(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += textos(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
