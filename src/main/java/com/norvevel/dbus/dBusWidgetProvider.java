/*
 * Keeps each placed widget showing the favourite stops. onUpdate gives every widget id a layout
 * whose list takes its rows from FavoritosService and whose taps share one PendingIntent template,
 * to which each row's fill-in intent adds that stop's extras. The factory's mParadas is its only
 * state: onDataSetChanged rebuilds it, and getCount and getViewAt read it as of the last refresh.
 */
package com.norvevel.dbus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.norvevel.dbus.model.datacontexts.DonostiBusDataContext;
import com.norvevel.dbus.model.entities.ParadaEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Home-screen widget listing the favourite stops in R.id.favoritos_list. A tap on a row opens
 * DetallesTiempoParadaActivity for that stop.
 */
public class dBusWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_favoritos);
			// The host binds FavoritosService through this intent and asks its factory for the
			// rows.
			widget.setRemoteAdapter(R.id.favoritos_list, new Intent(context, FavoritosService.class));

			// Each row fills in the stop's extras.
			Intent detalles = new Intent(context, DetallesTiempoParadaActivity.class);
			// Request code 0 and the same intent on every pass give all widgets one shared
			// PendingIntent; FLAG_UPDATE_CURRENT reuses it rather than making another.
			widget.setPendingIntentTemplate(R.id.favoritos_list,
					PendingIntent.getActivity(context, 0, detalles, PendingIntent.FLAG_UPDATE_CURRENT));

			appWidgetManager.updateAppWidget(id, widget);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Reads the favourites from DonostiBusDataContext each time the widget's data changes.
	 */
	public static class FavoritosService extends RemoteViewsService {
		@Override
		public RemoteViewsFactory onGetViewFactory(Intent intent) {
			return new RemoteViewsFactory() {
				private final List<ParadaEntity> mParadas = new ArrayList<ParadaEntity>();

				@Override
				public void onCreate() {
				}

				@Override
				public void onDataSetChanged() {
					// Cleared before reading, so a throw from the constructor or from fill leaves
					// zero rows instead of the previous ones.
					mParadas.clear();
					try {
						DonostiBusDataContext dataContext = new DonostiBusDataContext(getApplicationContext());
						dataContext.ParadasSet.fill();
						mParadas.addAll(dataContext.ParadasSet);
					}
					catch (Exception e) {
						// The widget shows an empty list.
					}
				}

				@Override
				public RemoteViews getViewAt(int position) {
					ParadaEntity p = mParadas.get(position);
					RemoteViews row = new RemoteViews(getPackageName(), R.layout.favoritos_row);
					row.setTextViewText(R.id.textNumeroParada, p.CodParada);
					row.setTextViewText(R.id.textTituloLinea, p.TituloParada);

					// Merged into the template from onUpdate, so these three extras are what
					// DetallesTiempoParadaActivity receives, the same ones its test passes.
					Intent fillIn = new Intent();
					fillIn.putExtra("title", p.TituloParada);
					fillIn.putExtra("codParada", p.CodParada);
					fillIn.putExtra("lineas", p.Lineas);
					row.setOnClickFillInIntent(R.id.favoritos_row, fillIn);
					return row;
				}

				@Override
				public int getCount() {
					return mParadas.size();
				}

				@Override
				public RemoteViews getLoadingView() {
					// Null lets the host use its default loading view.
					return null;
				}

				@Override
				public int getViewTypeCount() {
					return 1;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public boolean hasStableIds() {
					// Ids are plain positions, which shift when a favourite is removed, so they
					// are declared unstable.
					return false;
				}

				@Override
				public void onDestroy() {
				}
			};
		}
	}
}
