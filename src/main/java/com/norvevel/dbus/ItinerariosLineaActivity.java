/*
 * Shows the itineraries of one bus line as a list and opens the stop list for the itinerary
 * tapped. The activity applies the saved language and titles the action bar from the intent's line
 * code and name. It then adds a retained list fragment under a tag, or finds it again by that tag
 * after recreation. The fragment loads itineraries through an AsyncTask calling the app's service
 * and keeps the result in a field the adapter reads. A tap passes line and itinerary ids and names
 * on to ParadasLineaActivity.
 */
package com.norvevel.dbus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressListFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvevel.dbus.clases.Itinerario;
import com.norvevel.dbus.clases.ItinerariosLinea;

import java.util.Locale;

public class ItinerariosLineaActivity extends ActionBarActivity {
	private String codLinea;
	private String nombreLinea;
	private ItinerariosLineaFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Applies the saved language before setContentView so the layout and strings load in it.
        // The preference defaults to es and the country is fixed to ES, e.g. eu gives locale
        // eu_ES.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String lang = settings.getString("idioma", "es");
		String country = "ES";
		Locale locale = new Locale(lang, country);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		// Window features must be requested before the content view is set.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setIcon(R.drawable.ic_actionbar);
		setContentView(R.layout.activity_itinerarios_linea);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		// Without extras the line fields stay null and the action bar keeps its default title.
		if(extras != null){
			codLinea = extras.getString("idLinea");
			nombreLinea = extras.getString("nombreLinea");
			getSupportActionBar().setTitle(codLinea + " " + nombreLinea);
			getSupportActionBar().setSubtitle(getString(R.string.itinerarios));
		}
		
		// A fresh start creates and adds the fragment; after recreation the retained instance is
		// found again by tag, so both tag strings must match.
		if (savedInstanceState == null)
		{
			mFragment = (ItinerariosLineaFragment)Fragment.instantiate(this, ItinerariosLineaFragment.class.getName());
			Bundle args = new Bundle();
			args.putString("idLinea", codLinea);
			args.putString("nombreLinea", nombreLinea);
			mFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, mFragment, "itinerarios_linea")
					.commit();
		}
		else
			mFragment = (ItinerariosLineaFragment)getSupportFragmentManager().findFragmentByTag("itinerarios_linea");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so this activity adds no menu items.
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bExito;

        // Up finishes this activity, returning to whatever screen lies below it on the back stack.
        if (item.getItemId() == android.R.id.home)  {
            finish();
            bExito = true;
        }
        else
            bExito = super.onOptionsItemSelected(item);

        return bExito;
    }

	public static class ItinerariosLineaFragment extends ProgressListFragment {
		private String codLinea;
		private String nombreLinea;
		private ItinerariosLinea mItinerarios;
		private CargarItinerarios mTask;

		public ItinerariosLineaFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining keeps this instance, its loaded list and any running task across rotation.
			// onDestroy is then not called, so rotation does not cancel the fetch.
			setRetainInstance(true);
			
			// Without arguments the empty strings give the screen name /Lineas//Itinerarios.
			if (getArguments() != null){
				codLinea = getArguments().getString("idLinea");
				nombreLinea = getArguments().getString("nombreLinea");
			}
			else {
				codLinea = "";
				nombreLinea = "";
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
			setEmptyText(R.string.no_itinerarios);

			// Get the application's Tracker.
			Tracker t = ((dBusApp) getActivity().getApplication()).getTracker();
			// Example: line code b1 is sent as /Lineas/B1/Itinerarios.
			t.setScreenName("/Lineas/"+codLinea.toUpperCase()+"/Itinerarios");
			t.send(new HitBuilders.AppViewBuilder().build());

			// Also runs after each rotation; a list already loaded is shown again without a second
			// request.
			cargarDatos();
		}

		private void cargarDatos() {
			// A null list means not loaded yet: the list is hidden behind the progress indicator
			// until the task ends.
			if (mItinerarios == null) {
				setListShown(false);
				mTask = (CargarItinerarios)new CargarItinerarios().execute(codLinea);
			}
			else
				setListShown(true);
		}

		@Override
		public void onDestroy() {
			// Leaving the screen cancels the fetch, so its result never reaches a list that is gone.
			if (mTask != null)
				mTask.cancel(true);
			super.onDestroy();
		}

		@Override 
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// Position indexes the same list the adapter shows, so it is in range for any row that
			// can be tapped.
			Itinerario i = mItinerarios.getLista().get(position);

			Intent paradasLinea = new Intent(getActivity(), ParadasLineaActivity.class);
			paradasLinea.putExtra("idLinea", codLinea);
			paradasLinea.putExtra("nombreLinea", nombreLinea);
			paradasLinea.putExtra("idItinerario", i.getId());
			paradasLinea.putExtra("nombreItinerario", i.getNombre());
			startActivity(paradasLinea);			
		}

		/**
		 * Stores the service result straight into mItinerarios, which the adapter reads; the
		 * Boolean only reports whether at least one itinerary came back.
		 */
		private class CargarItinerarios extends AsyncTask<String, Void, Boolean> {
			@Override
			protected Boolean doInBackground(String... params) {
				Boolean b;

				try {
					// If the fragment is detached, getActivity() is null; the resulting exception
					// lands in the catch and counts as no data.
					dBusService service = ((dBusApp)getActivity().getApplication()).getService();
					mItinerarios = service.getItinerariosLinea(params[0]);
					if (mItinerarios == null)
						b = false;
					else 
						b = mItinerarios.getLista().size() > 0;
				}
				catch (Exception e) {
					b = false;
				}
				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A cancelled task skips the UI, since its fragment may already be destroyed.
				if (!isCancelled()) {
					// A null or empty result sets no adapter, so the list has no rows, though the
					// progress indicator still gives way to it.
					if (result)
						setListAdapter(new ItinerariosRowAdapter(getActivity()));
					setListShown(true);
				}
			}
		}

		/**
		 * Reads mItinerarios directly rather than a copy. It is only created after a non-empty
		 * load, so getLista() is present here.
		 */
		public class ItinerariosRowAdapter extends BaseAdapter {
			private Context mContext;

			public ItinerariosRowAdapter(Context context) {
				mContext = context;
			}

			@Override
			public int getCount() {
				return mItinerarios.getLista().size();
			}

			@Override
			public Object getItem(int position) {
				return mItinerarios.getLista().get(position);
			}

			@Override
			public long getItemId(int position) {
				// Row ids are just positions; the list has no stable ids.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Itinerario n = mItinerarios.getLista().get(position);
				TextView rowLayout;

				// Reuses the recycled row when one is given; the row layout's root must be a
				// TextView for either cast to work.
				if (convertView == null) {
					LayoutInflater vi = LayoutInflater.from(mContext);
					rowLayout = (TextView)vi.inflate(R.layout.itinerarios_row, parent, false);
				}
				else
					rowLayout = (TextView)convertView;

				rowLayout.setText(n.getNombre());

				return rowLayout;
			}
		}
	}
}
