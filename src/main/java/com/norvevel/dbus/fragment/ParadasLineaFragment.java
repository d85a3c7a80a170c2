/*
 * Shows the stops of one itinerary in a list inside a sliding panel over a map that draws the
 * line's route. The line code, line name, itinerary id and itinerary name come from the arguments.
 * onActivityCreated wires up the views and starts CargarParadas. In the background that task
 * downloads and parses the line's KML and publishes it so the route is drawn as polylines on the
 * UI thread, then fetches the itinerary's stops into mParadas. onPostExecute then either attaches
 * the list adapter, which reads mParadas directly, or shows the empty message. Taps on markers or
 * rows open a stop dialog, and the panel callbacks adjust map padding and refit the camera to the
 * route held in builder.
 */
package com.norvevel.dbus.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.Placemark;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.norvevel.dbus.HttpService;
import com.norvevel.dbus.ParadasLineaActivity;
import com.norvevel.dbus.R;
import com.norvevel.dbus.clases.ParadaItinerario;
import com.norvevel.dbus.clases.ParadasItinerario;
import com.norvevel.dbus.dBusApp;
import com.norvevel.dbus.dBusService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;

public class ParadasLineaFragment extends ListFragment implements SlidingUpPanelLayout.PanelSlideListener, GoogleMap.OnMarkerClickListener {

	private Bitmap mBitmapFullSize;
	private Bitmap mBitmapHalfSize;
	private CargarParadas mTask;
	private GoogleMap mMap;
	private MapView mMapView;
	private ParadasItinerario mParadas;
	private SlidingUpPanelLayout mSlidingLayout;
	private TextView mTextError;
	private ListView listView;
	/**
	 * Bounds of every route point drawn so far; it stays null until onProgressUpdate runs, and the
	 * panel callbacks use that to skip camera moves.
	 */
	private LatLngBounds.Builder builder;
	private String codLinea;
	private String nombreLinea;
	private String idItinerario;

	private String nombreItinerario;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.paradas_linea, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
		setHasOptionsMenu(true);

		if (getArguments() != null) {
			// The "idLinea" argument becomes codLinea, which is used both to download the KML and
			// in the analytics screen name.
			codLinea = getArguments().getString("idLinea");
			nombreLinea = getArguments().getString("nombreLinea");
			idItinerario = getArguments().getString("idItinerario");
			nombreItinerario = getArguments().getString("nombreItinerario");
		}
		else{
			// Empty strings rather than null, so codLinea.toUpperCase() in onActivityCreated has a
			// value to work on.
			codLinea = "";
			nombreLinea = "";
			idItinerario = "";
			nombreItinerario = "";
		}

		BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bus_stop);
		mBitmapFullSize = drawable.getBitmap();
		// Integer halving of the bitmap's width and height, for example 33 by 33 gives 16 by 16.
		mBitmapHalfSize = Bitmap.createScaledBitmap(mBitmapFullSize, mBitmapFullSize.getWidth() / 2, mBitmapFullSize.getHeight() / 2, true);

		// Prepares the Maps classes so that CameraUpdateFactory can be used later in this
		// fragment.
		MapsInitializer.initialize(getActivity());
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mTextError = (TextView) getActivity().findViewById(android.R.id.empty);
		listView = (ListView) getActivity().findViewById(android.R.id.list);
		mMapView = (MapView) getActivity().findViewById(R.id.map);
		// MapView needs its host's lifecycle forwarded: onCreate here, then onResume, onPause and
		// onDestroyView below. Null passes no saved map state.
		mMapView.onCreate(null);
		mSlidingLayout = (SlidingUpPanelLayout) getActivity().findViewById(R.id.sliding_layout);
		mSlidingLayout.setPanelSlideListener(this);

		// Can be null when the map is unavailable. In that case no listener is set, the route
		// download is skipped, and the map calls below are guarded.
		mMap = mMapView.getMap();
		if (mMap != null) {
			mMap.setOnMarkerClickListener(this);
		}

		Tracker t = ((dBusApp) getActivity().getApplication()).getTracker();
		t.setScreenName("/Lineas/"+ codLinea.toUpperCase() + "/Itinerarios/" + idItinerario);
		t.send(new HitBuilders.AppViewBuilder().build());

		cargarDatos();
	}

	/**
	 * Returns false after collapsing an expanded panel, meaning the press was used here, and true
	 * when the panel was not expanded and nothing was done.
	 */
	public boolean backButtonPressed(){
		if (mSlidingLayout.isPanelExpanded()){
			mSlidingLayout.setSlidingEnabled(true);
			mSlidingLayout.collapsePanel();
			return false;
		}
		else
			return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.ver_horarios:
			showDialogHorarios(codLinea, nombreLinea, idItinerario, nombreItinerario);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private void cargarDatos() {
		((ParadasLineaActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		// The execute argument is not read; doInBackground uses the fields codLinea and
		// idItinerario. The task is kept so that onDestroyView and onDestroy can cancel it.
		mTask = (CargarParadas) new CargarParadas().execute(codLinea);
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) {
	}

	@Override
	public void onPanelCollapsed(View panel) {
		mSlidingLayout.setSlidingEnabled(true);

		if (mMap != null) {
			// Top padding of map height minus panel height, so with an 800 px map and a 300 px
			// panel the padding is 500 and the camera fits the route into the 300 px band below
			// it.
			mMap.setPadding(0, mMapView.getHeight() - mSlidingLayout.getPanelHeight(), 0, 0);
		}

		// builder is only set in onProgressUpdate, which runs only when mMap was non-null, so mMap
		// can be used here without its own check.
		if (builder != null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
		}

		if (mParadas != null){
		}
	}

	@Override
	public void onPanelExpanded(View panel) {
		// Sliding stays off while the panel is expanded, and is turned back on by onPanelCollapsed
		// or backButtonPressed.
		mSlidingLayout.setSlidingEnabled(false);

		if (mMap != null) {
			mMap.setPadding(0, 0, 0, 0);
		}

		if (builder != null){
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
		}

		if (mParadas != null){
		}
	}

	@Override
	public void onPanelAnchored(View panel) {
	}

	@Override
	public void onPanelHidden(View view) {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Expects the snippet to hold two fields joined by "##"; without that separator campos has
		// one element and campos[1] throws.
		String[] campos = marker.getSnippet().split("##");
		showDialog(marker.getTitle(), campos[0], campos[1]);
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ParadaItinerario p = mParadas.getLista().get(position);
		// List taps give only the stop code and pass an empty string for the lines field, unlike
		// marker taps.
		showDialog(p.getDesc(), String.valueOf(p.getCod()), "");
	}

	@SuppressLint("CommitTransaction")
	private void showDialogHorarios(String codLinea, String nombreLinea, String idItinerario, String nombreItinerario) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Any dialog already tagged "dialog" is removed in the same transaction, so only one shows
		// at a time. addToBackStack lets Back undo it, and show() commits the transaction.
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		HorariosLineaFragment.newInstance(codLinea, nombreLinea, idItinerario, nombreItinerario).show(ft, "dialog");
	}

	@SuppressLint("CommitTransaction")
	private void showDialog(String title, String codigo, String lineas) {
		// Same single-dialog pattern as showDialogHorarios, using the shared "dialog" tag, so a
		// stop dialog replaces a timetable dialog and the reverse.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DetallesTiempoParadaFragment.newInstance(title, codigo, lineas).show(ft, "dialog");

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The retained fragment gets a new MapView with each view, so each one ends with its view.
		mMapView.onDestroy();
		// A cancelled AsyncTask does not get onPostExecute, so the progress indicator is also
		// cleared here instead of waiting on the task.
		if (mTask != null) {
			mTask.cancel(true);
		}
		((ParadasLineaActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onDestroy() {
		if (mTask != null) {
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The map is paused before super, and location display is turned off here and on again in
		// onResume.
		mMapView.onPause();

		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();

		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
		}

		super.onResume();
	}

	/**
	 * Reads mParadas on every call, which is only set up after onPostExecute has seen a non-empty
	 * list.
	 */
	public class DetallesRowAdapter extends BaseAdapter {
		private Context mContext;

		public DetallesRowAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mParadas.getLista().size();
		}

		@Override
		public Object getItem(int position) {
			return mParadas.getLista().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ParadaItinerario p = mParadas.getLista().get(position);
			RelativeLayout rowLayout;
			if (convertView == null) {
				rowLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.paradas_linea_row, parent, false);
			}
			else {
				rowLayout = (RelativeLayout) convertView;
			}

			TextView linea1 = (TextView) rowLayout.findViewById(R.id.textDetallesLinea1);
			TextView numParada = (TextView) rowLayout.findViewById(R.id.textNumeroParada);

			linea1.setText(p.getDesc());
			numParada.setText(p.getCod());

			return rowLayout;
		}
	}

	/**
	 * Uses Kml as the progress type so the parsed route can pass from the background thread to
	 * onProgressUpdate on the UI thread.
	 */
	private class CargarParadas extends AsyncTask<String, Kml, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {

			dBusService service = ((dBusApp) getActivity().getApplication()).getService();

			if (mMap != null) {
				// The line's route, from its KML, is drawn by onProgressUpdate.
				try {
					// Any download or parse failure is swallowed, so the route is not drawn but
					// the stops are still fetched.
					publishProgress(new Serializer().read(new File(new HttpService().descargarKML(codLinea))));
				}
				catch (Exception e) {
				}
			}

			try {
				// Written on the background thread, then read on the UI thread by onPostExecute's
				// adapter and by onListItemClick.
				mParadas = service.getParadasItinerario(idItinerario);
			}
			catch (Exception e) {
				mParadas = null;
			}

			// True only for a non-null list with at least one stop; false leads onPostExecute to
			// show no_paradas.
			return (mParadas != null && mParadas.getLista().size() > 0);
		}

		@Override
		protected void onProgressUpdate(Kml... kmls) {
			Document recorrido = (Document) kmls[0].getFeature();

			builder = new LatLngBounds.Builder();

			for (Feature f : recorrido.getFeatureList()) {

				// Folders are matched by class name, ignoring case, and their children are walked
				// one level deep; every other top-level feature is cast straight to Placemark.
				if (f.getClass().getSimpleName().equalsIgnoreCase("Folder")){
					Folder carpeta = (Folder) f;
					for (Feature feature : carpeta.getFeatureList()){
						Placemark placemark = (Placemark) feature;
						for (Geometry g : placemark.getGeometryList()){
							try {
								// Geometries that are not LineStrings fail this cast and are
								// skipped by the catch, so only lines are drawn.
								LineString linea = (LineString) g;

								Coordinates c = linea.getCoordinates();
								// Each LineString becomes its own polyline in the same blue, and
								// each of its points also widens builder.
								PolylineOptions rectOptions = new PolylineOptions().color(Color.rgb(66, 125, 230));

								for (Coordinate coord : c.getList()) {
									LatLng punto = new LatLng(coord.getLatitude(), coord.getLongitude());
									rectOptions.add(punto);
									builder.include(punto);
								}

								mMap.addPolyline(rectOptions);
							}
							catch (Exception e) {
							}
						}
					}
				}
				else {
					for (Geometry g : ((Placemark) f).getGeometryList()){
						try {
							LineString linea = (LineString) g;

							Coordinates c = linea.getCoordinates();
							PolylineOptions rectOptions = new PolylineOptions().color(Color.rgb(66, 125, 230));

							for (Coordinate coord : c.getList()) {
								LatLng punto = new LatLng(coord.getLatitude(), coord.getLongitude());
								rectOptions.add(punto);
								builder.include(punto);
							}

							mMap.addPolyline(rectOptions);
						}
						catch (Exception e) {
						}
					}
				}
			}

			// Padding and sliding state follow the panel's current position, matching what
			// onPanelExpanded and onPanelCollapsed set.
			if (mSlidingLayout.isPanelExpanded()) {
				mMap.setPadding(0, 0, 0, 0);
				mSlidingLayout.setSlidingEnabled(false);
			}
			else {
				mMap.setPadding(0, mMapView.getHeight() - mSlidingLayout.getPanelHeight(), 0, 0);
				mSlidingLayout.setSlidingEnabled(true);
			}

			// builder.build() needs at least one point to have been included, and newLatLngBounds
			// with no size arguments needs the map to be laid out already.
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			((ParadasLineaActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);

			// Skips updating the list if the task was cancelled while the view was being torn
			// down.
			if (!this.isCancelled()) {
				if (result) {
					listView.setAdapter(new DetallesRowAdapter(getActivity()));
				}
				else {
					mTextError.setText(getString(R.string.no_paradas));
				}
			}
		}
	}
}
