/*
 * Shows bus lines grouped by category in an expandable list and hands a tapped line to the host
 * through Contract. On activity creation it first loads the category headers and three tables of
 * line names, codes and ids, each indexed [category][position]. It then attaches an adapter that
 * reads those same tables directly for headers and rows, so loading must come before the adapter
 * is set. A child click reads the id and name at the same coordinates and forwards them through
 * getContract().
 */
package com.norvevel.dbus.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvevel.dbus.MainActivity;
import com.norvevel.dbus.R;
import com.norvevel.dbus.dBusApp;

public class LineasFragment extends ContractFragment<LineasFragment.Contract> implements ExpandableListView.OnChildClickListener {
	/**
	 * Group headers. Its length sets the outer size of the three tables below, while cargarDatos
	 * fills only indexes 0 to 5, so it assumes exactly six categories.
	 */
	private String[] categorias;
	private String[][] nombreLineas;
	private String[][] codLineas;
	/**
	 * Matches codLineas row by row except the last category, which comes from its own resource.
	 * This is the value passed on click, while codLineas is what the rows display.
	 */
	private String[][] idLineas;
	private ExpandableListAdapter mAdapter;
	private ExpandableListView mExpandableList;
	/**
	 * Screen density used to turn dp into pixels in getGenericView; at density 2.0, for example,
	 * the 56 dp row height becomes 112 px.
	 */
	private float scale;

	public interface Contract{
		void onLineaSelected(String codLinea, String nombreLinea);
	}

	private void lineaClick(String codLinea, String nombreLinea){
		getContract().onLineaSelected(codLinea, nombreLinea);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Keeps this instance across configuration changes, but onActivityCreated still reloads
		// the tables and builds a new adapter each time the view is recreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lineas, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must be set before the list renders, because every group header is sized from scale.
		scale = getResources().getDisplayMetrics().density;

		cargarDatos();

		// Looked up through the activity rather than getView(), which works because the inflated
		// layout is attached by the time onActivityCreated runs.
		mExpandableList = (ExpandableListView) getActivity().findViewById(R.id.expandableListViewLineas);
		mAdapter = new MyExpandableListAdapter();

		mExpandableList.setAdapter(mAdapter);
		mExpandableList.setOnChildClickListener(this);

		((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
		((MainActivity) getActivity()).getSupportActionBar().setSubtitle(null);

		Tracker t = ((dBusApp) getActivity().getApplication()).getTracker();
		t.setScreenName("/Lineas");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	private void cargarDatos() {
		categorias = getResources().getStringArray(R.array.categorias);
		nombreLineas = new String[categorias.length][];
		codLineas = new String[categorias.length][];
		idLineas = new String[categorias.length][];

		nombreLineas[0] = getResources().getStringArray(R.array.nombreLineas_oeste);
		nombreLineas[1] = getResources().getStringArray(R.array.nombreLineas_centro);
		nombreLineas[2] = getResources().getStringArray(R.array.nombreLineas_este);
		nombreLineas[3] = getResources().getStringArray(R.array.nombreLineas_inter);
		nombreLineas[4] = getResources().getStringArray(R.array.nombreLineas_micro);
		nombreLineas[5] = getResources().getStringArray(R.array.nombreLineas_noc);

		codLineas[0] = getResources().getStringArray(R.array.codLineas_oeste);
		codLineas[1] = getResources().getStringArray(R.array.codLineas_centro);
		codLineas[2] = getResources().getStringArray(R.array.codLineas_este);
		codLineas[3] = getResources().getStringArray(R.array.codLineas_inter);
		codLineas[4] = getResources().getStringArray(R.array.codLineas_micro);
		codLineas[5] = getResources().getStringArray(R.array.codLineas_noc);
		
		idLineas[0] = getResources().getStringArray(R.array.codLineas_oeste);
		idLineas[1] = getResources().getStringArray(R.array.codLineas_centro);
		idLineas[2] = getResources().getStringArray(R.array.codLineas_este);
		idLineas[3] = getResources().getStringArray(R.array.codLineas_inter);
		idLineas[4] = getResources().getStringArray(R.array.codLineas_micro);
		idLineas[5] = getResources().getStringArray(R.array.idLineas_noc);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Sends the id from idLineas, not the displayed code, with the name at the same position;
		// returning true marks the click as handled.
		lineaClick(idLineas[groupPosition][childPosition], nombreLineas[groupPosition][childPosition]);
		return true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(2);
	}

	/**
	 * Inner class, so every method reads the fragment's arrays and scale directly instead of
	 * keeping its own copy.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		@SuppressWarnings("deprecation")
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * scale));

			// Built in code on each call; getGroupView ignores convertView, so each header is a
			// fresh TextView.
			TextView textView = new TextView(getActivity());
			textView.setLayoutParams(lp);
			textView.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			// Set the text starting position
			textView.setPadding((int) (40 * scale), 0, 0, 0);
			return textView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			RelativeLayout rowLayout;
			if (convertView == null) {
				rowLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.lineas_row, parent, false);
			}
			else {
				rowLayout = (RelativeLayout) convertView;
			}

			TextView linea1 = (TextView) rowLayout.findViewById(R.id.textNumeroLinea);
			TextView linea2 = (TextView) rowLayout.findViewById(R.id.textNombreLinea);

			// Codes are shown upper-cased, while the raw value from idLineas is what the click
			// passes on.
			linea1.setText(codLineas[groupPosition][childPosition].toUpperCase());
			linea2.setText(nombreLineas[groupPosition][childPosition]);

			return rowLayout;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return nombreLineas[groupPosition][childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Packs group and child into one id, for example group 2, child 5 gives 205. The ids
			// stay distinct only while each category has fewer than 100 lines, which hasStableIds
			// relies on.
			return (groupPosition * 100) + childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return nombreLineas[groupPosition].length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return categorias[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return categorias.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			TextView textView = getGenericView();
			// Sets 18 sp, replacing the size from the Large text appearance applied in
			// getGenericView.
			textView.setTextSize(18);
			textView.setText(getGroup(groupPosition).toString());
			return textView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
