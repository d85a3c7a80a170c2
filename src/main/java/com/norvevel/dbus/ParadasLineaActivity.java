package com.norvevel.dbus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.norvevel.dbus.fragment.ParadasLineaFragment;

/**
 * Hosts ParadasLineaFragment for one itinerary. Its extras idLinea, nombreLinea, idItinerario and
 * nombreItinerario become the fragment's arguments.
 */
public class ParadasLineaActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before the content is added.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setIcon(R.drawable.ic_actionbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		getSupportActionBar().setTitle(extras.getString("idLinea") + " " + extras.getString("nombreLinea"));
		getSupportActionBar().setSubtitle(extras.getString("nombreItinerario"));

		// After a restore, the fragment manager re-adds the fragment by itself.
		if (savedInstanceState == null) {
			Fragment f = Fragment.instantiate(this, ParadasLineaFragment.class.getName(), extras);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, f, "paradas_linea")
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// ParadasLineaFragment handles the ver_horarios item.
		getMenuInflater().inflate(R.menu.paradas_linea, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// An expanded panel is collapsed first.
		ParadasLineaFragment f = (ParadasLineaFragment) getSupportFragmentManager().findFragmentByTag("paradas_linea");
		if (f == null || f.backButtonPressed())
			super.onBackPressed();
	}
}
