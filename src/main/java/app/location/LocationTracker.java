package app.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import system.AppUtils;

/**
 * Klasa pobierające dane o lokalizacji i lokalizowaniem sie
 */
public class LocationTracker implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    // kontekst aplikacji z którego pobierana jest lokalizacja
    private final Context context;

    // Stany licznika lokalizacji
    // 0:inicjalizacja 1:uruchomiona praca w tle 2:ustalenie ostatecznej lokalizacji
    public int state;
    // tablica liczników: 0 - nieudane połączenie, 1 - zawieszone połączenie, 2 - brak uprawnień
    int[] callbackCounts;

    // klient API Google do komunikacji z serwisami google
    private GoogleApiClient apiClient;
    // zawiera dane aktualnej lokalizacji
    public Location currentLocation;
    // ustawienia dotyczące żądań aktualizacji lokalizacji
    private LocationRequest locationRequest;
    // aktualna najlepsza uzyskana dokładność
    private float bestAccuracy;
    // liczba aktualizacji lokalizacji bez popraw
    private int staleCount;


    /**
     * Starts in state 0 with all three failure counters at zero; tracking begins only through
     * startLocationUpdates.
     */
    public LocationTracker(Context context)
    {
        this.context = context;
        this.state = 0;
        this.currentLocation = null;
        this.locationRequest = null;
        this.callbackCounts = new int[3];
        this.callbackCounts[0] = 0;
        this.callbackCounts[1] = 0;
        this.callbackCounts[2] = 0;
        // Large sentinel so the first reported fix always counts as an improvement in accuracy.
        bestAccuracy = 100000000;
        staleCount = 0;

    }

    /**
     * Metoda wywoływana gdy połączenie z serwisami Google zostanie zawieszone
     */
    @Override
    public void onConnectionSuspended(int cause) {
        callbackCounts[1]++;
        Log.i("GPS", "result: connection has been suspended");
    }

    /**
     * Metoda wywoływana gdy lokalizacja została zmieniona
     */
    @Override
    public void onLocationChanged(Location location) {

        // The latest fix is kept even when it is less accurate than the best one seen so far.
        currentLocation = location;
        Log.i("GPS", "onLocationChanged: YES");
        // jeśli dokładność ustalenia położenia jest lepszy niż poprzednio w zmiennej
        // bestAccuracy
        if(currentLocation.getAccuracy() < bestAccuracy)
        {
            bestAccuracy = currentLocation.getAccuracy();
            staleCount = 0;
        }
        else
        {
            // Counts consecutive updates without improvement; any better fix resets it to zero.
            staleCount++;
            // jeśli przez kolejne dwie aktualizacje nie było poprawy dokładności,
            // uznaj lokalizację za ostateczną
            if(staleCount > 1) this.state = 2;

        }

    }

    /**
     * Metoda wywoływana gdy udało się połączyć z serwisami Google
     */
    @Override
    public void onConnected(Bundle bundle) {

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
        // jeśli brakuje uprawnień do lokalizacji, pomiń resztę metody
        if(!AppUtils.checkPermissions(context, permissions, 0))
        {
            // Index 2 counts permission failures; no updates are requested and state stays
            // unchanged.
            callbackCounts[2]++;
            return;
        }

        // The last known location may be null, for example before any fix; the update stream fills
        // it in later.
        currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if(currentLocation == null)
        {
            Log.i("GPS", "mCurrentLocation null");
        }
        else{
            Log.i("GPS", "mCurrentLocation OK");
        }

        // Relies on locationRequest having been built in startLocationUpdates before connecting.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        // State 1 is set only after updates were requested, never on the permission failure path.
        state = 1;
    }

    /**
     * Zostanie wywołana jeśli klient nie może sie połączyć z serwisami Google
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        callbackCounts[0]++;
        Log.i("GPS", "result: not connected with GoogleApiClient");
    }

    /**
     * Uruchamia śledzenie lokalizacji
     * @return false jeśli brakuje uprawnień do lokalizacji
     */
    public boolean startLocationUpdates()
    {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
        // jeśli brakuje uprawnień do lokalizacji, pomiń resztę metody
        if(!AppUtils.checkPermissions(context, permissions, 0))
        {
            callbackCounts[2]++;
            return false;
        }

        if( apiClient == null)
        {
            // The client is built once and reused on later starts, so callbacks are not registered
            // twice.
            apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        }
        // A new request is built on every start, so settings are refreshed even when the client is
        // reused.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Connecting is asynchronous; the result arrives through onConnected or
        // onConnectionFailed.
        apiClient.connect();
        return true;
    }

    /**
     * Zatrzymuje śledzenie lokalizacji i rozłącza klienta
     */
    public void stopLocationUpdates()
    {
        if(apiClient != null)
        {

            // Updates are removed only while connected; the client is disconnected either way,
            // which also cancels a connection still under way.
            if(apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
    }






}
