/*
 * Shows a dialog with the predicted arrival times at one bus stop and a star checkbox that adds it
 * to or removes it from saved favourites. newInstance packs the title, stop code and lines into
 * arguments that onCreate reads back. onActivityCreated starts a worker thread that fetches the
 * times from the app's service into the shared field lista, then posts a Runnable that fills the
 * list through the inner adapter and wires the star. Favourite changes go through the local data
 * context, refresh home-screen widgets on Honeycomb and newer, and notify any target fragment.
 */
package com.norvevel.dbus.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvevel.dbus.R;
import com.norvevel.dbus.clases.DetallesTiempoLlegada;
import com.norvevel.dbus.clases.Tiempo;
import com.norvevel.dbus.clases.TiemposLlegada;
import com.norvevel.dbus.dBusApp;
import com.norvevel.dbus.dBusService;
import com.norvevel.dbus.dBusWidgetProvider;
import com.norvevel.dbus.model.datacontexts.DonostiBusDataContext;
import com.norvevel.dbus.model.entities.ParadaEntity;

import java.util.ArrayList;
import java.util.List;

public class DetallesTiempoParadaFragment extends DialogFragment {

    private ListView listView;
    private TextView textEmpty;
    private TextView textTitulo;
    /**
     * Written by the worker thread before it posts to the UI thread; null means the fetch failed,
     * an empty list means the stop has no predictions.
     */
    private List<DetallesTiempoLlegada> lista;
    private ProgressBar progressBar;
    private CheckBox starFavorito;
    /**
     * Stays null if its construction throws in onCreateView, in which case the add branch of the
     * star does nothing.
     */
    private DonostiBusDataContext dataContext;

    /**
     * Copied from the arguments in onCreate; together they identify the stop and are written into
     * a ParadaEntity when it is starred.
     */
    private String mTitulo;
    private String mCodigoParada;
    private String mLineas;

    /**
     * Stores the inputs under the keys title, codigo and lineas, which onCreate reads back by the
     * same keys, so a renamed key must change in both places.
     */
    public static DetallesTiempoParadaFragment newInstance(String title, String codParada, String lineas)
    {
        DetallesTiempoParadaFragment f = new DetallesTiempoParadaFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("codigo", codParada);
        args.putString("lineas", lineas);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mTitulo = getArguments().getString("title");
        mCodigoParada = getArguments().getString("codigo");
        mLineas = getArguments().getString("lineas");

        // The window gets no title bar; the heading is shown in the layout's titleDialog view
        // instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog);
        // Records a screen view whose name is /Tiempo/ followed by the stop code, for example
        // /Tiempo/42 for code 42.
        Tracker t = ((dBusApp)getActivity().getApplication()).getTracker();
        t.setScreenName("/Tiempo/" + mCodigoParada);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.detalles_tiempo_parada, container, false);

        textEmpty = (TextView) v.findViewById(android.R.id.empty);
        listView = (ListView) v.findViewById(android.R.id.list);
        textTitulo = (TextView) v.findViewById(R.id.titleDialog);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        starFavorito = (CheckBox) v.findViewById(R.id.starFavorito);

        // A failing data context is only reported as a toast; the dialog still opens and loads the
        // times.
        try
        {
            dataContext = new DonostiBusDataContext(getActivity());
        }
        catch(Exception ex)
        {
            Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Heading is the code, a space, then the title, so code 42 with title Centro shows 42
        // Centro.
        textTitulo.setText(mCodigoParada +" " + mTitulo);
        // Created here on the main thread, so Runnables posted to it from the worker thread below
        // run on the UI thread.
        final Handler uiThreadCallback = new Handler();
        // Runs on the UI thread once loading ends, whether the fetch succeeded or failed.
        final Runnable runInUIThread = new Runnable() {
            @Override
            public void run() {
                // Only a non-empty list gets an adapter and hides the empty text; a null list and
                // an empty list both show the no-details message.
                if(lista != null) {
                    if(lista.size() > 0) {
                        DetallesRowAdapter adapter = new DetallesRowAdapter(getActivity());
                        listView.setAdapter(adapter);
                        textEmpty.setVisibility(View.GONE);
                    }
                    else {
                        textEmpty.setText(R.string.no_details);
                    }
                }
                else {
                    textEmpty.setText(R.string.no_details);
                }
                // The star appears only now, with its checked state read from the database, so it
                // cannot be toggled before it reflects what is stored.
                progressBar.setVisibility(View.GONE);
                starFavorito.setVisibility(View.VISIBLE);
                starFavorito.setChecked(estaParadaEnFavoritos());
                starFavorito.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isChecked already holds the new state after the click, so checked means
                        // add and unchecked means remove.
                        if (((CheckBox) v).isChecked()) {
                            if (dataContext != null) {
                                ParadaEntity parada = new ParadaEntity();
                                parada.CodParada = mCodigoParada;
                                parada.TituloParada = mTitulo;
                                parada.Lineas = mLineas;
                                dataContext.ParadasSet.add(parada);
                                try {
                                    dataContext.ParadasSet.save();
                                    Toast.makeText(getActivity(), R.string.favoritos_ok, Toast.LENGTH_SHORT).show();
                                } catch (Exception ex) {
                                    Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_SHORT).show();
                                }
                                // notifyAppWidgetViewDataChanged, used in actualizarWidgets, needs
                                // API 11, hence the version check.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                {
                                    actualizarWidgets(getActivity());
                                }
                            }
                        } else {
                            try {
                                // Reloads the set with only the rows matching this stop's code and
                                // title, then removes the row at index 0 and saves, deleting that
                                // favourite.
                                dataContext.ParadasSet.fill("codParada = '" + escaparSql(mCodigoParada) + "' AND titParada = '" + escaparSql(mTitulo) + "'", null, "codParada");
                                dataContext.ParadasSet.remove(0);
                                dataContext.ParadasSet.save();
                                Toast.makeText(getActivity(), R.string.favoritos_remove, Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_SHORT).show();
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            {
                                actualizarWidgets(getActivity());
                            }
                        }
                        // A fragment that opened this dialog with setTargetFragment is told to
                        // refresh after either change, with RESULT_OK and no data intent.
                        Fragment f = getTargetFragment();
                        if (f != null)
                        {
                            f.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                        }
                    }
                });
            }
        };

        // The service call runs off the UI thread; its result reaches the views only through the
        // posted Runnable.
        new Thread(){
            @Override
            public void run(){
                try {
                    dBusService service = ((dBusApp) getActivity().getApplication()).getService();
                    TiemposLlegada tiempos = service.getTiemposParada(mCodigoParada);
                    lista = new ArrayList<DetallesTiempoLlegada>();
                    // Each Tiempo becomes one row: line code from its itinerary's line,
                    // destination from the itinerary name, and minutes as given.
                    for (Tiempo t : tiempos.getTiempos()) {
                        DetallesTiempoLlegada tiempo = new DetallesTiempoLlegada();
                        tiempo.setIdLinea(t.getItinerario().getLinea().getCod());
                        tiempo.setDestino(t.getItinerario().getNombre());
                        tiempo.setTiempoEstimado(t.getMinutos());
                        lista.add(tiempo);
                    }
                }
                catch (Exception ex) {
                    // A failure anywhere, even partway through the loop, discards the partial list
                    // so the UI shows the no-details text.
                    lista = null;
                }
                // Posted after success and failure alike, so the progress bar is hidden in both
                // cases.
                uiThreadCallback.post(runInUIThread);
            }
        }.start();

        // These run on the UI thread right after the worker starts; the Runnable reverses them
        // when loading ends.
        starFavorito.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Tells every placed instance of the app's widget that the data behind its favoritos_list
     * collection changed, so the widget reloads the favourites.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void actualizarWidgets(Context ctx)
    {
        AppWidgetManager mgr=AppWidgetManager.getInstance(ctx);
        ComponentName cn=new ComponentName(ctx, dBusWidgetProvider.class);

        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn),
                R.id.favoritos_list);
    }

    /**
     * Reloads the set filtered by this stop's code and title and returns true only when exactly
     * one row matches; zero rows, several rows or a database error give false, and an error is
     * also shown as a toast.
     */
    private boolean estaParadaEnFavoritos()
    {
        try {
            dataContext.ParadasSet.fill("codParada = '" + escaparSql(mCodigoParada) + "' AND titParada = '" + escaparSql(mTitulo) + "'", null, "codParada");
            return dataContext.ParadasSet.size() == 1;
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    // Duplica las comillas simples para usar el valor dentro de un literal SQL
    private static String escaparSql(String valor)
    {
        // For example, the title Sant'Ana becomes Sant''Ana; null stays null, which the callers'
        // string concatenation then turns into the text null.
        return valor == null ? null : valor.replace("'", "''");
    }

    /**
     * Inner adapter that reads the outer fragment's lista directly, so it is created only after
     * lista has been filled with at least one row.
     */
    public class DetallesRowAdapter extends BaseAdapter{

        private final Context mContext;

        public DetallesRowAdapter(Context context){
            mContext = context;
        }

        @Override
        public int getCount() {
            return lista.size();
        }

        @Override
        public Object getItem(int position) {
            return lista.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DetallesTiempoLlegada d = lista.get(position);
            LinearLayout rowLayout;

            // Reuses a recycled row when the ListView offers one and inflates a new one only
            // otherwise.
            if(convertView == null){
                rowLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.detalles_tiempo_parada_row, parent, false);
            }else{
                rowLayout = (LinearLayout) convertView;
            }
            //Busco los campos que contendrán la información a mostrar
            TextView linea1 = (TextView) rowLayout.findViewById(R.id.textDetallesLinea1);
            TextView linea2 = (TextView) rowLayout.findViewById(R.id.textDetallesLinea2);
            TextView tiempo = (TextView) rowLayout.findViewById(R.id.textDetallesTiempo);
            //Asigno los valores de cada campo
            linea1.setText(String.format(DetallesTiempoParadaFragment.this.getString(R.string.titulo_linea), d.getIdLinea()));
            linea2.setText(String.format(DetallesTiempoParadaFragment.this.getString(R.string.destino),d.getDestino()));
            tiempo.setText(Integer.toString(d.getTiempoEstimado()) + " min.");

            return rowLayout;
        }
    }
}
