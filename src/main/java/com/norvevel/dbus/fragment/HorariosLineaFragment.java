/*
 * Shows a bus line's timetable page in a dialog with a WebView. newInstance stores the line code,
 * line name, itinerary id and itinerary name as arguments, and onCreate reads them back and logs a
 * screen view. onActivityCreated starts CargarHorarios, which builds the page address from the
 * line code and name and downloads it off the main thread through grabSource. The WebView then
 * gets that HTML, or a short page with the no_horarios text when the download gave nothing. The
 * task is cancelled when the view is destroyed.
 */
package com.norvevel.dbus.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvevel.dbus.R;
import com.norvevel.dbus.dBusApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HorariosLineaFragment extends DialogFragment {

	private String mCodigoLinea;
	private String mNombreLinea;
	private String mIdItinerario;
	private String mNombreItinerario;
	
	private WebView webView;

    private CargarHorarios mTask;
    
    private TextView textTitulo;
    
    public static HorariosLineaFragment newInstance(String codLinea, String nombreLinea, String idItinerario, String nombreItinerario) {

    	HorariosLineaFragment f = new HorariosLineaFragment();

        Bundle args = new Bundle();

        // These keys must match the ones onCreate reads back.
        args.putString("codigo", codLinea);
        args.putString("nombreLinea", nombreLinea);
        args.putString("idItinerario", idItinerario);
        args.putString("nombreItinerario", nombreItinerario);
        
        f.setArguments(args);

        return f;
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        mCodigoLinea = getArguments().getString("codigo");
        mNombreLinea = getArguments().getString("nombreLinea");
        mIdItinerario = getArguments().getString("idItinerario");
        mNombreItinerario = getArguments().getString("nombreItinerario");
        
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog);
        
        Tracker t = ((dBusApp)getActivity().getApplication()).getTracker();
        
        // For code "a1" and itinerary "2", the screen name is "/Lineas/A1/Itinerarios/2/Horarios".
        t.setScreenName("/Lineas/" + mCodigoLinea.toUpperCase() + "/Itinerarios/" + mIdItinerario + "/Horarios");
        t.send(new HitBuilders.AppViewBuilder().build());
        
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        View v = inflater.inflate(R.layout.horarios_linea, container, false);
         
        textTitulo = (TextView) v.findViewById(R.id.textHorarios);
        
        webView = (WebView) v.findViewById(R.id.webView);
        
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		// onCreateView has run before this, so textTitulo is already set.
		textTitulo.setText(getString(R.string.horarios) + " " + mNombreLinea.toUpperCase());
		
		mTask = (CargarHorarios)new CargarHorarios().execute(new String[] {mCodigoLinea});
		
	}

	/**
	 * Sends a GET and returns the body with the platform line separator after each line. A status
	 * other than 200 gives an empty string. Network and URI errors are thrown to the caller. The
	 * finally block closes the reader and shuts down the client on every path, the early return
	 * included.
	 */
	public String grabSource(String url) throws ClientProtocolException, IOException, URISyntaxException {
		 
		HttpGet mRequest = new HttpGet();
		
	    BufferedReader mReader = null;

	    HttpClient mClient = new DefaultHttpClient ();

	    StringBuffer mBuffer = new StringBuffer(2000);
	    mBuffer.setLength(0);

	    String mNewLine = System.getProperty("line.separator");
	 
	    // Make the Request
	    try {
	        mRequest.setURI(new URI(url));
	        HttpResponse response = mClient.execute(mRequest);
	        // An error page is no timetable: nothing comes back, and the no_horarios page shows.
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	        	return "";

	        mReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

	        String mLine = null;
	        while ((mLine = mReader.readLine()) != null) 
	        {
	                // Append the information to a string buffer           
	                mBuffer.append(mLine);
	                mBuffer.append(mNewLine);
	        }
	    }
	    finally 
	    {
	              if (mReader != null) 
	              {
	                   mReader.close();
	              }
	              // Shutting down the connection manager releases the connection this throwaway
	              // client opened.
	              mClient.getConnectionManager().shutdown();
	    }

	    return mBuffer.toString( );

	}
	
	 @Override
	 public void onDestroyView() {
		 
		 super.onDestroyView();
		 
		 if(mTask != null){
			 
			 mTask.cancel(true); 
			 
		 }		 
	 }
	
     private class CargarHorarios extends AsyncTask<String, Void, String> {

         @Override
         protected String doInBackground(String... params) {
         		
                 String html = "";        
          
                 try {
                         
                         Log.d("cargar horarios", "http://www.dbus.eus/" + params[0].toLowerCase() + "-" + mNombreLinea.toLowerCase().replace(" ", "-"));

                         html = grabSource("http://www.dbus.eus/" + params[0].toLowerCase() + "-" + mNombreLinea.toLowerCase().replace(" ", "-"));

                  
                 } catch (IOException | URISyntaxException e) {

                 }
                 
                 // A thrown error, a non-200 status or an empty body all leave html empty, so the
                 // fallback page is used.
                 if(html.equalsIgnoreCase("")){
                 	
                 	html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n</head><body>\n<p>" + 
                 			getString(R.string.no_horarios) + "</p>\n</body></html>";

                 }
                 
                 return html;
                 
         }
          
         @Override
         protected void onPostExecute(String result) {
                 
             // A task cancelled by onDestroyView does not touch the WebView.
             if(!this.isCancelled()){
                	
            		 // With a null base URL the HTML is loaded as UTF-8 text. Relative links in
            		 // the page have no base to resolve against.
            		 webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", "");
                 
             }
             
         }
         
     }
    
}
