/*
 * Saves one favourite stop with DonostiBusDataContext, creates the favourites widget through
 * Robolectric's AppWidgetManager shadow, and fills its list the way a launcher would, by asking
 * the widget's FavoritosService for a RemoteViewsFactory. It then rebuilds the Intent a row tap
 * sends from the list's PendingIntent template and the row's fill-in Intent, and opens
 * DetallesTiempoParadaActivity with it to check the stop title and its three arrival rows.
 */
package com.norvevel.dbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.norvevel.dbus.model.datacontexts.DonostiBusDataContext;
import com.norvevel.dbus.model.entities.ParadaEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class dBusWidgetProviderTest extends Prueba {
	@Test
	public void listaLasFavoritasYSuFilaAbreLosTiemposDeLaParada() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DonostiBusDataContext favoritos = new DonostiBusDataContext(app);
		ParadaEntity parada = new ParadaEntity();
		parada.CodParada = "15";
		parada.TituloParada = "Benta Berri";
		parada.Lineas = "5";
		favoritos.ParadasSet.add(parada);
		// add only puts the stop in the list; save writes it to the database the widget's service
		// reads.
		favoritos.ParadasSet.save();

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(dBusWidgetProvider.class, R.layout.widget_favoritos);
		ListView lista = (ListView) shadowOf(manager).getViewFor(id).findViewById(R.id.favoritos_list);

		// The launcher fills the list from the widget's service.
		RemoteViewsService.RemoteViewsFactory filas = Robolectric.setupService(dBusWidgetProvider.FavoritosService.class).onGetViewFactory(new Intent());
		// onDataSetChanged loads the rows, so getCount is read only after it.
		filas.onDataSetChanged();
		assertEquals(1, filas.getCount());
		RemoteViews fila = filas.getViewAt(0);
		fila.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
		View vista = fila.apply(app, lista);
		assertEquals("15", texto(vista, R.id.textNumeroParada));
		assertEquals("Benta Berri", texto(vista, R.id.textTituloLinea));

		// A tap sends the list's template filled in by the row.
		Intent plantilla = shadowOf((PendingIntent) lista.getTag()).getSavedIntent();
		// The row keeps its fill-in Intent under the framework's fillInIntent view tag, in a field
		// read by reflection.
		Intent relleno = ReflectionHelpers.getField(vista.getTag(app.getResources().getIdentifier("fillInIntent", "id", "android")), "mFillIntent");
		Intent toque = new Intent(plantilla);
		// With flags 0, fillIn only sets fields the template lacks, so the component comes from
		// the template.
		toque.fillIn(relleno, 0);
		assertEquals(DetallesTiempoParadaActivity.class.getName(), toque.getComponent().getClassName());
		DetallesTiempoParadaActivity activity = DetallesTiempoParadaActivityTest.abrir(toque);
		assertEquals("15 Benta Berri", texto(activity.findViewById(android.R.id.content), R.id.titleDialog));
		assertEquals(3, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}
}
