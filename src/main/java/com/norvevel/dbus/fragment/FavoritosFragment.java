/*
 * Shows the stored favourite stops in a sectioned list, followed by the stops within 400 metres of
 * the user, with a map in a sliding panel. The first location fix starts the background search
 * CargarParadasCercanas. It appends the nearby stops to the shared mParadas list and puts a marker
 * on the map for each one. The panel callbacks change the map padding, fit the camera to those
 * markers and swap the marker icon size. Tapping a row or a marker opens a detail dialog. An OK
 * result from that dialog reloads the favourites and keeps the nearby stops.
 */
package com.norvevel.dbus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.norvevel.dbus.MainActivity;
import com.norvevel.dbus.R;
import com.norvevel.dbus.adapter.SimpleSectionedRecyclerViewAdapter;
import com.norvevel.dbus.clases.Parada;
import com.norvevel.dbus.clases.ParadaNueva;
import com.norvevel.dbus.clases.PuntosParada;
import com.norvevel.dbus.dBusApp;
import com.norvevel.dbus.dBusService;
import com.norvevel.dbus.model.datacontexts.DonostiBusDataContext;
import com.norvevel.dbus.model.entities.ParadaEntity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class FavoritosFragment extends Fragment implements GoogleMap.OnMyLocationChangeListener, SlidingUpPanelLayout.PanelSlideListener, GoogleMap.OnMarkerClickListener{

	
	/**
	 * Taken from mMapView and may be null, so most uses check it first.
	 */
	private GoogleMap mMap;
	
	private MapView mMapView;
    	
	/**
	 * The rows of the list: favourites first (tipo 0), then nearby stops (tipo 1). The row
	 * adapter, the panel callbacks and the search all read this one list.
	 */
	private List<Parada> mParadas;
    
	/**
	 * Every stop from the web service, loaded by the first search and reused by later ones. It
	 * stays null if the load throws.
	 */
	private List<ParadaNueva> mParadasTodas;
	
    /**
     * A Boolean set only in onPostExecute, so it is null before the first search ends. The panel
     * callbacks test builder first, and builder is only set after this has been set to false.
     */
    private Boolean paradasCercanasEncontradas;
    
    /**
     * Marker icons: full size while the panel is expanded, half size while it is collapsed.
     */
    private Bitmap mBitmapFullSize;
    private Bitmap mBitmapHalfSize;
    
    private SlidingUpPanelLayout mSlidingLayout;
    
    private AsyncTask<Double, Void, Boolean> mTaskCercanas; 

    private DonostiBusDataContext dataContext;
    
    /**
     * While false, each location fix may start a search. Once a search finishes uncancelled, fixes
     * only pan the camera.
     */
    private boolean mParadasCercanasCargadas = false;

    private RecyclerView mRecyclerView;
    private SimpleSectionedRecyclerViewAdapter mSectionedAdapter;
    
    /**
     * Bounds of the nearby markers from the last search, used to fit the camera.
     */
    private LatLngBounds.Builder builder;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The instance is kept across activity re-creation, so the loaded stop lists survive, but
    	// each new view still gets a fresh MapView.
    	this.setRetainInstance(true);
    	
        // Initialising the maps library here makes BitmapDescriptorFactory usable when markers are
        // added.
        MapsInitializer.initialize(getActivity());

        BitmapDrawable dr = (BitmapDrawable)getResources().getDrawable(R.drawable.bus_stop);
        mBitmapFullSize = dr.getBitmap();
        // Width and height are halved with integer division, so a 64x64 icon becomes 32x32.
        mBitmapHalfSize = Bitmap.createScaledBitmap(mBitmapFullSize, mBitmapFullSize.getWidth()/2, mBitmapFullSize.getHeight()/2, true);

    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            try {

                    dataContext = new DonostiBusDataContext(getActivity());

                    // Loads the stored favourites, which mostrarFavoritos reads by index.
                    dataContext.ParadasSet.fill();

                    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

                    FavoritosRowAdapter mAdapter = new FavoritosRowAdapter();

                    //Add your adapter to the sectionAdapter
                    mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(getActivity(),R.layout.section,R.id.section_text,mAdapter);
                    // This must come after mSectionedAdapter is created, because mostrarFavoritos
                    // calls setSections on it. The empty list means no nearby stops are known yet.
                    mostrarFavoritos(new ArrayList<Parada>());

                    //Apply this adapter to the RecyclerView
                    mRecyclerView.setAdapter(mSectionedAdapter);

            }
            catch(Exception e) {

            	// Any failure above is shown as a toast, and setup goes on with the map. If the
            	// failure came before setAdapter, the list has no adapter.
            	Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
            	
            }

            // The map and the panel are looked up in the activity's view tree, not in this
            // fragment's view.
            mMapView = (MapView) getActivity().findViewById(R.id.map);
            // MapView needs its lifecycle forwarded before use. The null bundle means no saved map
            // state is restored.
            mMapView.onCreate(null);

            mSlidingLayout = (SlidingUpPanelLayout) getActivity().findViewById(R.id.sliding_layout);
            mSlidingLayout.setPanelSlideListener(this);

            mMap = mMapView.getMap();

            if(mMap != null){
                    mMap.setOnMarkerClickListener(this);
                    mMap.setOnMyLocationChangeListener(this);
            }
            
            Tracker t = ((dBusApp)getActivity().getApplication()).getTracker();
            t.setScreenName("/Favoritos");
            t.send(new HitBuilders.AppViewBuilder().build());

            // A new view starts a fresh nearby search on its next location fix.
            mParadasCercanasCargadas = false;
            
    }
    
    /**
     * The rows: the stored favourites, then the given stops near you, each group under its section.
     */
    private void mostrarFavoritos(List<Parada> cercanas) {

                    ParadaEntity parada;

                    // A new list object, not a cleared one. The row adapter reads the field, so it
                    // sees the new list.
                    mParadas = new ArrayList<Parada>();

    				for(int i=0; i< dataContext.ParadasSet.size(); i++) {

    					parada = dataContext.ParadasSet.get(i);
    					
    					Parada p = new Parada();
    					
    					p.setNombre(parada.TituloParada);
    					// The stored code is parsed as an integer, so a non-numeric code throws
    					// NumberFormatException.
    					p.setCod(Integer.valueOf(parada.CodParada));
    					// Tipo 0 marks a favourite. Only tipo 1 rows get markers, and only those
    					// are kept by onActivityResult.
    					p.setTipo(0);
    					
    					mParadas.add(p);
    				
    				}

                    mParadas.addAll(cercanas);

                    List<SimpleSectionedRecyclerViewAdapter.Section> sections = 
                            new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();

                    //Sections
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0,getString(R.string.paradas_favoritas)));
                    // Section positions are indexes into mParadas. With 3 favourites, the
                    // favourites header goes before row 0 and the nearby header before row 3, so
                    // nearby rows must come after every favourite.
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(dataContext.ParadasSet.size(), getString(R.string.paradas_cercanas)));

                    SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
                    mSectionedAdapter.setSections(sections.toArray(dummy));
    }
    
	@Override
	public void onPanelSlide(View panel, float slideOffset) {

	}

	@Override
	public void onPanelCollapsed(View panel) {
		
		// Dragging is turned off while the panel is expanded and turned back on here.
		mSlidingLayout.setSlidingEnabled(true);
		
		if(mMap != null){
	
			// The top padding is the map height minus the panel height. For a 1000 px map and a
			// 300 px panel it is 700 px, so the camera works within the lowest 300 px.
			mMap.setPadding(0, mMapView.getHeight() - mSlidingLayout.getPanelHeight(), 0, 0);
		
		}
		
		if(builder != null && paradasCercanasEncontradas){
        	
        	// Fits the nearby markers with a 16 px margin here, and with a 32 px margin when the
        	// panel is expanded.
        	mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 16));        	
        	
        }
		
		if(mParadas != null){
			
			for(Parada p : mParadas){

				// Only nearby stops were given a marker in onPostExecute. Favourite rows have no
				// marker to change.
				if(p.getTipo() == 1){
			
					p.getMarker().setIcon(BitmapDescriptorFactory
							.fromBitmap(mBitmapHalfSize));

				}
				
			}
			
		}
    	
	}

	@Override
	public void onPanelExpanded(View panel) {
		
		// backButtonPressed turns sliding back on before it collapses the panel.
		mSlidingLayout.setSlidingEnabled(false);
		
		if(mMap != null){
	
			mMap.setPadding(0, 0, 0, 0);
		
		}
		
		if(builder != null && paradasCercanasEncontradas){
        	
        	mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 32));        	
        	
        }
		
		if(mParadas != null){
			
			for(Parada p : mParadas){

				if(p.getTipo() == 1){
			
					p.getMarker().setIcon(BitmapDescriptorFactory
							.fromBitmap(mBitmapFullSize));

				}
				
			}
			
		}
		
	}

	@Override
	public void onPanelAnchored(View panel) {
		
	}

	@Override
	public void onPanelHidden(View view) {
		
	}
	
	public boolean backButtonPressed(){
		
		// True tells the caller to handle back itself. False means the press was used to collapse
		// the expanded panel.
		boolean dev = mSlidingLayout.isPanelExpanded() ? false : true;
		
        if (mSlidingLayout.isPanelExpanded()) {
                mSlidingLayout.setSlidingEnabled(true);
                mSlidingLayout.collapsePanel();
        }

        return dev;
		
	}
	
	void mostrarParadasCercanas(Double lat, Double lng){
		
        if (mMap != null){
        	
                // Removes the markers of an earlier search before the new search adds its own.
                mMap.clear();
                
        }

        // The progress indicator turned on next stays on until onPostExecute hides it.
        mTaskCercanas = new CargarParadasCercanas().execute(new Double[] { lat, lng });
        
		((MainActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		
		// The snippet holds the stop code as text, set in onPostExecute, and is passed as the
		// code.
		showDialog(marker.getTitle(), marker.getSnippet(), "");
		
		// Returning true consumes the click, so the map's default marker handling does not run.
		return true;
		
	}

	@Override
	public void onMyLocationChange(Location location) {
		
		if(!mParadasCercanasCargadas){
			
			// One search at a time: fixes that come while it runs start no other.
			if(mTaskCercanas == null || mTaskCercanas.getStatus() == AsyncTask.Status.FINISHED)
				mostrarParadasCercanas(location.getLatitude(), location.getLongitude());
			
		} else {
			
			if(builder != null){
				
			}
			
			// After the search, each new fix only pans the camera to the user's position.
			mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View v = inflater.inflate(R.layout.favoritos_recyclerview, container, false);
         
        mRecyclerView = (RecyclerView) v.findViewById(R.id.list);
		
		return v;
	}
	
    void showDialog(String title, String codigo, String lineas) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Any dialog already open under the "dialog" tag is removed in the same transaction that
        // shows the new one.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = DetallesTiempoParadaFragment.newInstance(
        		title, codigo, lineas);
        
        // Request code 1 is the only code onActivityResult acts on.
        newFragment.setTargetFragment(this, 1);
        
        newFragment.show(ft, "dialog");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode == 1) {
    		
            if (resultCode == Activity.RESULT_OK) {
            	
            	try {
					
            		// Reloads the stored favourites before the rows are rebuilt from them.
            		dataContext.ParadasSet.fill();

            		// The rows and sections follow the stored favourites; the stops near you stay.
            		List<Parada> cercanas = new ArrayList<Parada>();
            		for (Parada p : mParadas) {
            			if (p.getTipo() == 1)
            				cercanas.add(p);
            		}
            		mostrarFavoritos(cercanas);
            		
            		// Notifies the sectioned adapter that the RecyclerView holds, so headers and
            		// rows are both redrawn.
            		mRecyclerView.getAdapter().notifyDataSetChanged();

				} catch (AdaFrameworkException e) {
					
					Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
					
				}
            	
            }
            
        }
    	
    }
    
    @Override
    public void onDestroyView() {
    	
        super.onDestroyView();
        
        // The retained fragment gets a new MapView with each view, so each one ends with its view.
        mMapView.onDestroy();
        
    }

    
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(1);
	}
	
	@Override
	public void onDestroy() {

        if(mTaskCercanas != null){

        	// After cancel, onPostExecute skips all list and map updates, because it checks
        	// isCancelled.
        	mTaskCercanas.cancel(true);

        }		
        
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		
		// Location updates are turned off while paused and back on in onResume, so location
		// callbacks only arrive while the fragment is resumed.
		mMapView.onPause();
		
		if(mMap != null){
		
			mMap.setMyLocationEnabled(false);
		
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		
		mMapView.onResume();
		
		if(mMap != null){
			
			mMap.setMyLocationEnabled(true);
		
		}
		
		super.onResume();
	}
	
    private class CargarParadasCercanas extends AsyncTask<Double, Void, Boolean> {

        // The stops found; the list shown gets them on the main thread, with their markers.
        private final List<Parada> mCercanas = new ArrayList<Parada>();

        @Override
        protected Boolean doInBackground(Double... params) {

            // The full stop list is fetched only once, then reused by later searches.
            if(mParadasTodas == null){
                    // Cargar el listado de paradas
                    try{

                            dBusService ws = ((dBusApp)getActivity().getApplication()).getService();
                            PuntosParada puntos = ws.getPuntosParada();
                            mParadasTodas = puntos.getLista();
                    }
                    catch(Exception e){

                            mParadasTodas = null;

                    }

            }

            // Calculamos la distancia entre todos los puntos desde mi posición actual
           LatLng miPosicion = new LatLng(params[0], params[1]);
           LatLng posicionParada;

           if(mParadas == null) {

            mParadas = new ArrayList<Parada>();

           }

           if(mParadasTodas != null) {

           for (ParadaNueva p : mParadasTodas) {

                    posicionParada = new LatLng(p.getPos().getLat(),p.getPos().getLon());

                    Double distancia = SphericalUtil.computeDistanceBetween(miPosicion, posicionParada);

                    // SphericalUtil gives the great-circle distance in metres, so the cut-off is
                    // 400 m.
                    if (distancia < 400) {

                     Parada parada = new Parada();

                     // The service's code is parsed as an integer, like the favourite codes.
                     parada.setCod(Integer.valueOf(p.getParada().getCod()));
                     parada.setLatitud(String.valueOf(posicionParada.latitude));
                     parada.setLongitud(String.valueOf(posicionParada.longitude));
                     parada.setNombre(p.getParada().getDesc());
                     parada.setTipo(1);

                     // Found stops are gathered in mCercanas here. They are added to mParadas and
                     // the map on the main thread.
                     mCercanas.add(parada);

                    }

           }

           }

           // True when there is any row at all. With 2 favourites and no nearby stop it is true,
           // but no marker is added, so the camera is not fitted.
           return (mParadas != null && mParadas.size() + mCercanas.size() > 0);        
           
        }

        @Override
        protected void onPostExecute(Boolean result) {

        	((MainActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);

        	// Reset before any markers are added, so a search that finds no nearby stop leaves it
        	// false.
        	paradasCercanasEncontradas = false;
        	        	
            if(!this.isCancelled()){

            	mParadasCercanasCargadas = true;

            	// Nearby stops go after the favourites, at the section position set in
            	// mostrarFavoritos.
            	mParadas.addAll(mCercanas);

            	mRecyclerView.getAdapter().notifyDataSetChanged();
            	
                if(result && mMap != null){

                	//mostramos todas las paradas cercanas

                	builder = new LatLngBounds.Builder();

                    for (Parada p : mParadas){

                    	if(p.getTipo() == 1){

                    		paradasCercanasEncontradas = true;

                    		Marker m = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(Double.valueOf(p.getLatitud()), Double.valueOf(p.getLongitud())))
                                .draggable(false)
                                .title(p.getNombre())
                                .snippet(Integer.toString(p.getCod()))
                                .icon(mSlidingLayout.isPanelExpanded() ? BitmapDescriptorFactory.fromBitmap(mBitmapFullSize) : BitmapDescriptorFactory.fromBitmap(mBitmapHalfSize))
                            );

                    		builder.include(m.getPosition());

                    		p.setMarker(m);

                    	}

                    }

                }

                // Applies the same padding and sliding state as onPanelExpanded and
                // onPanelCollapsed, for whichever state the panel is in now.
                if(mSlidingLayout.isPanelExpanded()){

                    if(mMap != null){

                    		mMap.setPadding(0, 0, 0, 0);	
                    }

                    mSlidingLayout.setSlidingEnabled(false);
                }
                else {

            	 	if(mMap != null){
            	 		
            	 		mMap.setPadding(0, mMapView.getHeight() - mSlidingLayout.getPanelHeight(), 0, 0);

            	 	}

            	 	mSlidingLayout.setSlidingEnabled(true);
                }                
                                

                if(result && mMap != null && paradasCercanasEncontradas){


                   // Fits the camera to the new markers with the collapsed-panel margin.
                   mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 16));        	

                   
                   
                } 

            }

        }
        
    }
	
	/**
	 * Item positions here are plain indexes into mParadas. The sectioned adapter wraps this one
	 * and adds the headers.
	 */
	public class FavoritosRowAdapter extends RecyclerView.Adapter<FavoritosRowAdapter.ViewHolder>{
		
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

			public TextView mTextViewNumeroParada;
			public TextView mTextViewTituloParada;
			
			public ViewHolder(View v) {
				
				super(v);
				
				v.setOnClickListener(this);
				
				mTextViewNumeroParada = (TextView)v.findViewById(R.id.textNumeroParada);
				
				mTextViewTituloParada= (TextView)v.findViewById(R.id.textTituloLinea);
				
			}
			
			@Override
			public void onClick(View v) {
				
				// getPosition counts header rows too, so it is mapped back to an index into
				// mParadas.
				Parada p = mParadas.get(mSectionedAdapter.sectionedPositionToPosition(getPosition()));
				
				showDialog(p.getNombre(), String.valueOf(p.getCod()), "");
					
			}

		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
	        
	        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.favoritos_row, viewGroup, false);
	        
	        return new ViewHolder(v);
	        
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int i) {
			
			// i is already a plain index into mParadas, because the sectioned adapter maps it
			// before calling here.
			Parada p = mParadas.get(i);
			viewHolder.mTextViewNumeroParada.setText(String.valueOf(p.getCod()));
			viewHolder.mTextViewTituloParada.setText(p.getNombre());
			
		}

		@Override
		public int getItemCount() {
			
			return mParadas.size();
			
		}
		
	}
	
}
