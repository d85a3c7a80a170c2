package com.norvevel.dbus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	public static void esperar(BooleanSupplier condicion) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condicion.getAsBoolean());
	}
}
