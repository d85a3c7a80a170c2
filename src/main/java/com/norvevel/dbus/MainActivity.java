package com.norvevel.dbus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevel.dbus.adapter.NavigationItemAdapter;
import com.norvevel.dbus.fragment.FavoritosFragment;
import com.norvevel.dbus.fragment.LineasFragment;

/**
 * The start. A navigation drawer switches between the favourites (section 1) and the lines
 * (section 2); a tapped line opens its itineraries.
 */
public class MainActivity extends ActionBarActivity implements LineasFragment.Contract {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// FavoritosFragment shows its progress in the action bar. Requested before super.onCreate,
		// because restored sections already reach the action bar from onAttach.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		NavigationItemAdapter[] secciones = {
				new NavigationItemAdapter(getString(R.string.title_favoritos), android.R.drawable.btn_star_big_on),
				new NavigationItemAdapter(getString(R.string.title_lineas), android.R.drawable.ic_menu_directions)};
		mDrawerList.setAdapter(new ArrayAdapter<NavigationItemAdapter>(this, android.R.layout.simple_list_item_1, secciones) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setText(getItem(position).title);
				row.setCompoundDrawablesWithIntrinsicBounds(getItem(position).icon, 0, 0, 0);
				return row;
			}
		});
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Entries are in section order: position 0 is section 1.
				mostrarSeccion(position + 1);
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_abrir, R.string.drawer_cerrar);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// After a restore, the fragment manager shows the last section again.
		if (savedInstanceState == null)
			mostrarSeccion(1);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	private void mostrarSeccion(int seccion) {
		Fragment f = seccion == 1 ? new FavoritosFragment() : new LineasFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
	}

	/**
	 * Called by each section's fragment when it is attached.
	 */
	public void onSectionAttached(int number) {
		getSupportActionBar().setTitle(number == 1 ? R.string.title_favoritos : R.string.title_lineas);
	}

	@Override
	public void onLineaSelected(String codLinea, String nombreLinea) {
		Intent itinerarios = new Intent(this, ItinerariosLineaActivity.class);
		itinerarios.putExtra("idLinea", codLinea);
		itinerarios.putExtra("nombreLinea", nombreLinea);
		startActivity(itinerarios);
	}

	@Override
	public void onBackPressed() {
		// While the favourites show, an expanded panel is collapsed first.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
		if (!(f instanceof FavoritosFragment) || ((FavoritosFragment) f).backButtonPressed())
			super.onBackPressed();
	}
}
