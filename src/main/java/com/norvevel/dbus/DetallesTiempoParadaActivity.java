/*
 * Shows the stop arrival-times dialog fragment as the screen's only content, with no title bar.
 * The fragment is built from the title, stop code and lines passed in the launching intent's
 * extras.
 */
package com.norvevel.dbus;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

import com.norvevel.dbus.fragment.DetallesTiempoParadaFragment;

public class DetallesTiempoParadaActivity extends ActionBarActivity {
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this precedes
		// super.onCreate.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {

			Bundle extras = getIntent().getExtras();
			
			String title = extras.getString("title");
			String codigo = extras.getString("codParada");
			String lineas = extras.getString("lineas");
			
			 FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
			 DialogFragment newFragment = DetallesTiempoParadaFragment.newInstance(title, codigo, lineas);
			 ft.add(android.R.id.content, newFragment);
			 ft.commit();
		}
	}

	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
