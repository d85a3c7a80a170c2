package com.norvevel.dbus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import servidor.Servidor;

/**
 * The tests' common ground: the stub server is up, and the main looper can be run until a
 * background task's result shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {
	@BeforeClass
	public static void arrancarServidor() {
		Servidor.arrancar();
	}

	/** Runs the main looper until the condition holds. */
	public static void esperar(BooleanSupplier condicion) throws InterruptedException {
		for (int i = 0; i < 500 && !condicion.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condicion.getAsBoolean());
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main looper. */
	public static void terminarTareas() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		esperarTareas();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the AsyncTasks started so far, leaving what they posted on the main looper. */
	public static void esperarTareas() throws InterruptedException {
		CountDownLatch hecho = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(hecho::countDown);
		assertTrue(hecho.await(10, TimeUnit.SECONDS));
	}

	/** Holds back the AsyncTasks started from now on, until the latch given back is counted down. */
	public static CountDownLatch retenerTareas() {
		CountDownLatch suelta = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				suelta.await();
			}
			catch (InterruptedException e) {
			}
		});
		return suelta;
	}

	public static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
