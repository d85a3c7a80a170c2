package com.norvevel.dbus;

import com.norvevel.dbus.clases.ItinerariosLinea;
import com.norvevel.dbus.clases.ParadasItinerario;
import com.norvevel.dbus.clases.PuntosParada;
import com.norvevel.dbus.clases.TiemposLlegada;

import retrofit.http.GET;
import retrofit.http.Path;

/**
 * The dBus service. Calls are synchronous: callers make them on their own threads. A failure
 * throws a RetrofitError.
 */
public interface dBusService {
	@GET("/itinerarios/{idLinea}")
	ItinerariosLinea getItinerariosLinea(@Path("idLinea") String idLinea);

	@GET("/paradas/{idItinerario}")
	ParadasItinerario getParadasItinerario(@Path("idItinerario") String idItinerario);

	@GET("/puntos")
	PuntosParada getPuntosParada();

	@GET("/tiempos/{codParada}")
	TiemposLlegada getTiemposParada(@Path("codParada") String codParada);
}
