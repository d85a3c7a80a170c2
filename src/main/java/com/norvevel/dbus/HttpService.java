/*
 * Fetches the bus service's public data over HTTP and turns each response into model objects:
 * stops for a line and stops near a position from JSON, arrival times at a stop from XML, a tweet
 * list through an app-only bearer token, and a line's KML route cached as a file. Each public
 * method opens its own connection and shares no state with the others. Each reports failure by
 * returning null, or an empty path for the KML download, instead of throwing. Two private helpers
 * turn projected x/y values into degrees.
 */
package com.norvevel.dbus;

import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import com.norvevel.dbus.clases.DetallesTiempoLlegada;
import com.norvevel.dbus.clases.Noticia;
import com.norvevel.dbus.clases.Parada;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpService {
		
	private static final String URL_PARADAS_JSON = "http://m.dbus.es/es/m/data/stops-for-line/";
	private static final String URL_PARADAS_CERCANAS = "http://m.dbus.es/es/m/data/nearby-stops/lat/:lat/lon/:lon";
	private static final String URL_TIEMPOS = "http://www.dbus.es/es/data/arrival-times-for-stop/";
	private static final String URL_KML = "http://m.dbus.es/data/gml/:line_number.kml";
	
	/**
	 * Joined as key:secret and Base64-encoded into the Basic header of the token request; that
	 * request must succeed for any tweets to load.
	 */
	private static final String API_KEY = "YOUR_API_KEY"; 
	private static final String API_SECRET = "YOUR_API_SECRET";
	
	/**
	 * count=25 caps how many tweets are asked for, and so the length of the returned list.
	 */
	private static final String URL_TWITTER = "https://api.twitter.com/1.1/statuses/user_timeline.json?count=25&screen_name=dbusdonostia";
	private static final String URL_AUTH_TWITTER = "https://api.twitter.com/oauth2/token"; 
	
	/**
	 * Makes two requests in order: a client-credentials POST that yields a bearer token, then a
	 * GET of the timeline signed with it. Returns null when either step fails, so callers cannot
	 * tell an auth failure from a network or parse failure.
	 */
	public List<Noticia> DameNoticiasTwitter(){	
		// Stays empty unless the token response is 200 and parses, which is what gates the second
		// request.
		String APItoken = "";		
		try {
			String keys = API_KEY+":"+API_SECRET;
			// NO_WRAP keeps the encoded credentials on one line; a wrapped newline would break the
			// header value.
			String EncodeKeys = Base64.encodeToString(keys.getBytes(), Base64.NO_WRAP);
			String jsonResponse = "";
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(URL_AUTH_TWITTER);
			httpPost.addHeader("Authorization", "Basic "+EncodeKeys);
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// client_credentials asks for an app-only token, which needs no user sign-in.
			nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse httpResponse = httpClient.execute(httpPost);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				jsonResponse = inputStreamToString(httpResponse.getEntity().getContent());
				JSONObject jsonObject = new JSONObject(jsonResponse);
				APItoken = jsonObject.getString("access_token");
			}
		}
		catch(Exception e){
			// A failed token request is only logged; the empty token then skips the timeline
			// request and the method returns null.
			Log.e("DameNoticiasTwitter", e.toString());
		}
		
		if (!TextUtils.isEmpty(APItoken))
		{
			try{
				String jsonResponse = "";
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(URL_TWITTER);
				httpGet.addHeader("Authorization", "Bearer "+APItoken);
				
				HttpResponse httpResponse = httpClient.execute(httpGet);
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					jsonResponse = inputStreamToString(httpResponse.getEntity().getContent());
					Log.d("Tweets", jsonResponse);
					List<Noticia> lista = new ArrayList<Noticia>();
					JSONArray jsonArray = new JSONArray(jsonResponse);
					// Each array element is one tweet. A missing text or user field throws, and
					// the catch below then drops the whole list rather than returning the tweets
					// read so far.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Noticia n = new Noticia();
						n.setTexto(jsonObject.getString("text"));
						
						JSONObject user = jsonObject.getJSONObject("user");
						n.setUsuario(user.getString("screen_name"));
						n.setUrl_imagen(user.getString("profile_image_url"));
						lista.add(n);
					}
					return lista;
				}
			}
			catch(Exception e){
				return null;
			}
		}

		// Reached when no token was obtained or the timeline answer was not 200.
		return null;
	}

	/**
	 * readLine drops line terminators, so lines are joined with no separator; harmless for JSON,
	 * but text spanning lines loses its breaks. Decoding uses the platform default charset, UTF-8
	 * on Android.
	 */
	private String inputStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();
        
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }
       
        return total.toString();
	}
	
	/**
	 * Downloads the JSON stop list for one line, with the id appended to the URL as given, and
	 * maps each element's stop object to a Parada. Returns null on a non-200 status or any
	 * exception, and an empty list when the array is empty.
	 */
	public List<Parada> DameParadasLineaJson(String lineaId){
		HttpURLConnection con = null;	
		
		try {
			URL endpoint = new URL(URL_PARADAS_JSON+lineaId);
			con = (HttpURLConnection) endpoint.openConnection();
			// Timeouts are in milliseconds: 10 s to wait for data, 15 s to connect.
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { 
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream())); 
				String inputLine; 
				StringBuffer inputResponse = new StringBuffer(); 
				while ((inputLine = in.readLine()) != null) { 
					inputResponse.append(inputLine); 
				}
				in.close();

				List<Parada> lista = new ArrayList<Parada>();

				JSONArray jsonArray = new JSONArray(inputResponse.toString());
				
				for (int i = 0; i < jsonArray.length(); i++) {
				    JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				    Parada p = new Parada();
				    
				    JSONObject stop = jsonObject.getJSONObject("stop");
				    
				    // The code arrives as a string and is parsed to an int; a non-numeric code
				    // throws and the whole call returns null.
				    p.setCod(Integer.valueOf(stop.getString("code")));
				    
				    p.setLatitud(stop.getString("lat"));
				    p.setLongitud(stop.getString("lon"));
				    p.setNombre(stop.getString("name_es"));
				    
				    // Each stop lists the line numbers that serve it, copied in order.
				    JSONArray lineas = stop.getJSONArray("associated_lines_numbers");
				    for (int j = 0; j < lineas.length(); j++)
				    	p.addLinea(lineas.getString(j));
				    
				    lista.add(p);				    
				}
				return lista;
			}								
		} catch (Exception e) {
			return null;			
		} 
		finally {
			// Runs on every exit from the try, including both returns, releasing the connection.
			con.disconnect();
		}

		return null;
	}
	
	/**
	 * Same request flow and stop mapping as DameParadasLineaJson, against the nearby-stops URL. A
	 * null lat or lon throws while the URL is built, which the catch turns into null.
	 */
	public List<Parada> DameParadasCercanasJson(Double lat, Double lon){
		HttpURLConnection con = null;	
		
		try {
			// Fills the placeholders with Double.toString, e.g. lat 43.32 and lon -1.98 give
			// .../lat/43.32/lon/-1.98; very small values come out in exponent form such as 1.0E-4.
			URL endpoint = new URL(URL_PARADAS_CERCANAS.replaceFirst(":lat", lat.toString()).replaceFirst(":lon", lon.toString()));
			con = (HttpURLConnection) endpoint.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { 
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream())); 
				String inputLine; 
				StringBuffer inputResponse = new StringBuffer(); 
				while ((inputLine = in.readLine()) != null) { 
					inputResponse.append(inputLine); 
				}
				in.close();

				List<Parada> lista = new ArrayList<Parada>();

				JSONArray jsonArray = new JSONArray(inputResponse.toString());
				
				for (int i = 0; i < jsonArray.length(); i++) {
				    JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				    Parada p = new Parada();
				    
				    JSONObject stop = jsonObject.getJSONObject("stop");
				    
				    p.setCod(Integer.valueOf(stop.getString("code")));
				    
				    p.setLatitud(stop.getString("lat"));
				    p.setLongitud(stop.getString("lon"));
				    p.setNombre(stop.getString("name_es"));
				    
				    JSONArray lineas = stop.getJSONArray("associated_lines_numbers");
				    for (int j = 0; j < lineas.length(); j++)
				    	p.addLinea(lineas.getString(j));
				    
				    lista.add(p);				    
				}
				return lista;
			}								
		} catch (Exception e) {
			return null;			
		} 

		return null;
	}

	/**
	 * Downloads the stop's XML arrival times and walks them with a pull parser into one
	 * DetallesTiempoLlegada per record element. Returns null on a non-200 status, any exception or
	 * a non-numeric time.
	 */
	public List<DetallesTiempoLlegada> DameTiemposLlegadaAutobus(String idParada) {
		HttpURLConnection con = null;	

		try {
			URL endpoint = new URL(URL_TIEMPOS+idParada+".xml");
			con = (HttpURLConnection) endpoint.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { 
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream())); 
				String inputLine; 
				StringBuffer inputResponse = new StringBuffer(); 
				while ((inputLine = in.readLine()) != null) { 
					inputResponse.append(inputLine); 
				}
				in.close(); 

				List<DetallesTiempoLlegada> lista = new ArrayList<DetallesTiempoLlegada>();

				// Each flag marks that the next text event belongs to that child of the current
				// record; the opening tag sets it and the first text that follows clears it.
				boolean inTime = false;
				boolean inDestination = false;
				boolean inLineNumber = false;

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				// With namespaces on, getName returns local names without prefixes, which is what
				// the case-insensitive comparisons below match.
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput( new StringReader(inputResponse.toString()));
				int eventType = xpp.getEventType();
				DetallesTiempoLlegada d = null;
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
				    if(eventType == XmlPullParser.START_DOCUMENT) {
				    }
				    else if(eventType == XmlPullParser.END_DOCUMENT) {
				    }
				    else if(eventType == XmlPullParser.START_TAG) {
				        // A record start begins a new object; child tags count only while one is
				        // open (d != null), so matching tags outside records are ignored.
				        if (xpp.getName().compareToIgnoreCase("record") == 0){
				    		d = new DetallesTiempoLlegada();
				    	}
				    	else if (xpp.getName().compareToIgnoreCase("time") == 0 && d != null){
				    		inTime = true;
				    	}
				    	else if (xpp.getName().compareToIgnoreCase("destination") == 0 && d != null){
				    		inDestination = true;
				    	}
				        else if (xpp.getName().compareToIgnoreCase("line-number") == 0 && d != null){
				    		inLineNumber = true;
				    	}
				    }
				    else if(eventType == XmlPullParser.END_TAG) {
				    	// Only the closing record tag adds the object, so a record cut off before
				    	// its end tag never reaches the list.
				    	if (xpp.getName().compareToIgnoreCase("record") == 0 && d != null){
				    		lista.add(d);
				    		d = null;
				    	}
				    }
				    else if(eventType == XmlPullParser.TEXT) {
				    	if (inTime){
				    		// The time text must be a plain integer such as 7; anything else
				    		// throws and the whole call returns null.
				    		d.setTiempoEstimado(Integer.valueOf(xpp.getText()));
				    		inTime = false;
				    	}
				    	else if (inDestination){
				    		d.setDestino(xpp.getText());
				    		inDestination = false;
				    	}
				    	else if (inLineNumber){
				    		d.setIdLinea(xpp.getText());
				    		inLineNumber = false;
				    	}
				    }
				    eventType = xpp.next();
				}
				// XML with no record elements yields an empty list, not null.
				return lista;
			}								
		} catch (Exception e) {
			return null;			
		} 

		return null;
	}
	
	/**
	 * Inverse spherical Mercator: scales y so that 20037508.34 maps to 180, then applies
	 * 2*atan(e^(y*pi/180)) - pi/2 and returns degrees. Example: 0 gives atan(1)*2 - pi/2 = 0
	 * degrees.
	 */
	private double convertirLatitud(double latitud){
		double latRad;
		
		latitud = (latitud / 20037508.34) * 180;

	    latRad = Math.atan(Math.exp(latitud * Math.PI / 180.0)) * 2 - Math.PI / 2;
	    
	    return latRad * 180 / Math.PI;
	  }
	
	/**
	 * A linear scale only, e.g. 10018754.17 becomes 90 and -20037508.34 becomes -180.
	 */
	private double convertirLongitud(double longitud){
		return (longitud / 20037508.34) * 180;
	}
	
	/**
	 * Caches a line's KML under "dBus" on external storage. It downloads again only if the file is
	 * missing or older than a week. Returns the absolute path, or "" if anything throws; a failed
	 * download leaves no file, so the next call downloads again.
	 */
	public String descargarKML(String lineaId)
	{
		String path = "";
		File file = null;
		
		try
		{
			String root = Environment.getExternalStorageDirectory().toString();
			// A file last modified before now minus one week is stale; e.g. one written eight days
			// ago is fetched again.
			long purgeTime = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS; // Antigüedad maxima de 1 semana
	        File carpeta = new File(root + "/dBus");
	        // mkdir returns false when the folder already exists. The result is ignored, and a
	        // real failure surfaces when the output stream opens.
	        carpeta.mkdir();
	        file = new File (carpeta, lineaId+".kml");
	        if ((!file.exists()) || (file.exists() && file.lastModified() < purgeTime)) // Si no existe el archivo o han pasado mas de 7 dias, lo bajamos otra vez...
	        {
	        	// Opening the stream creates or truncates the file before any byte arrives, which
	        	// is why the catch must delete it.
	        	FileOutputStream fileOutput = new FileOutputStream(file);
	        
		        URL url = new URL(URL_KML.replaceFirst(":line_number", lineaId));
		        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		        urlConnection.setRequestMethod("GET");
		        urlConnection.setDoOutput(false);
		        urlConnection.connect();
		
		        // HttpURLConnection throws here on an error status, so a 404 ends in the catch
		        // with the file deleted and an empty path.
		        InputStream inputStream = urlConnection.getInputStream();
		
		        byte[] buffer = new byte[1024];
		        int bufferLength = 0; //used to store a temporary size of the buffer
		
		        // read returns -1 at end of stream, which ends the loop; each pass writes only the
		        // bytes just read.
		        while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
		                    fileOutput.write(buffer, 0, bufferLength);
		        }
		        
		        fileOutput.close();
	        }
	        
	        path = file.getAbsolutePath();		
		}
		catch(Exception e){
			// file is null only if getting the storage path threw; otherwise the partial or empty
			// file is removed.
			if (file != null)
				file.delete();
		}
		return path;
	}
}
