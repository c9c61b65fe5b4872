package com.valvotor.edirne;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Harita web sayfasının JavaScript üzerinden çağırdığı yerel yöntemleri sağlar.
 */
public class MapHost
{
    Context mContext;
    WebView mWebView;

    MapHost(Context outerContext, WebView outerWebView)
    {
        // JS uyarılarını ve konum izni isteklerini ele alan istemciyi bağla.
        outerWebView.setWebChromeClient(new MyChromeWebViewClient());

        mContext = outerContext;
        mWebView = outerWebView;
    }

    // 360 dereceli görüntü gösterilmek istendiğinde çağrılır
    @JavascriptInterface
    public void show360(double lat, double lon, int halfScreen)
    {
        if (Util.getGL360Activity() != null)
        {
            // Etkinlik zaten açık - yalnızca panoramayı yükle
            final double finalLat = lat;
            final double finalLon = lon;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    GL360SurfaceView surfaceView = Util.getGL360SurfaceView();
                    if (surfaceView != null)
                    {
                        surfaceView.loadPanoramaAtLocation(finalLat, finalLon);
                    }
                }
            });
        }
        else
        {
            // Görünüm hazır olduğunda panoramayı yükle
            Util.addGL360ViewListener(new PanoramaLoaderOnGLReady(lat, lon));

            if (halfScreen == 1)
            {
                // Görünüm değişiklikleri UI iş parçacığında yapılmalı
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Ekranı harita ile 360 görünümü arasında ikiye böl
                        Activity myActivity = ((Activity) MapHost.this.mContext);
                        FragmentManager fragMgr = myActivity.getFragmentManager();

                        LinearLayout mainLayout = (LinearLayout) myActivity.findViewById(R.id.mainLayout);
                        LinearLayout fragDockView = new LinearLayout(MapHost.this.mContext);
                        fragDockView.setId(12345);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1,1);
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        params.height = 0;
                        params.weight  = 1;

                        fragDockView.setLayoutParams(params);
                        View mapFrag = mainLayout.getChildAt(0);
                        mapFrag.setLayoutParams(params);

                        mainLayout.addView(fragDockView);

                        fragMgr.beginTransaction()
                                .add(fragDockView.getId(), new GL360Fragment(), "gl360Fragment")
                                .commit();
                    }
                });
            }
            else
            {
                // Tam ekran görünüm etkinliğini başlat.
                Intent gl360Intent = new Intent(mContext, GL360Activity.class);
                mContext.startActivity(gl360Intent);
            }

        }

    }

    // AR görünümü gösterilmek istendiğinde çağrılır
    @JavascriptInterface
    public void showAR()
    {
        if (Util.getARActivity() == null && Util.getGL360Activity() == null)
        {
            Intent arIntent = new Intent(mContext, ARActivity.class);
            mContext.startActivity(arIntent);

            Location currentLocation = Util.getLastLocation();
            if (currentLocation == null)
            {
                // Konum henüz yok; konum hazır olduğunda güncellemek için dinleyici ekle.
                Util.removeLocationReadyListener(locationReadyListener);
                Util.addLocationReadyListener(locationReadyListener);
            }
            else
            {
                _updateARPoints(currentLocation);
            }
        }
    }

    @JavascriptInterface
    public void onARPointsReady(int requestId, String poiLocationsJSON)
    {
        if (requestId == lastARRequestId)
        {
            // Yanıt en son isteğe ait
            final String iconsUrl = Util.getAppSettings().iconUrl;

            // Parse JSON
            final List<ARPoint> newPoints = new ArrayList<ARPoint>();
            try {
                JSONArray poiLocationsArray = new JSONArray(poiLocationsJSON);
                int numPoints = poiLocationsArray.length();

                for (int pointIndex = 0; pointIndex < numPoints; pointIndex++) {
                    JSONObject poiLocation = poiLocationsArray.getJSONObject(pointIndex);

                    ARPoint arPoint = new ARPoint();
                    arPoint.poiId = poiLocation.getInt("id");
                    arPoint.loc.setLatitude(poiLocation.getDouble("lat"));
                    arPoint.loc.setLongitude(poiLocation.getDouble("lon"));
                    arPoint.iconUrl = iconsUrl + poiLocation.getString("icon");
                    arPoint.label = poiLocation.getString("label");
                    newPoints.add(arPoint);
                }
            }
            catch (Exception e)
            {
                // Bozuk veri: istek başarısız sayılır, gösterilen noktalar değişmez.
                onARPointsTimedOut(requestId);
                return;
            }

            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // AR görünümü UI iş parçacığında güncellenmeli
                    ARActivity arActivity = Util.getARActivity();
                    if (arActivity != null) {
                        arActivity.setARPoints(newPoints);
                        arActivity.hideLoadingAnimation();
                    }
                }
            });
        }
        else
        {
            // Eski bir isteğin yanıtı; yalnızca yükleme animasyonunu kapat.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    ARActivity arActivity = Util.getARActivity();
                    if (arActivity != null)
                    {
                        arActivity.hideLoadingAnimation();
                    }
                }
            });
        }

    }

    /**
     * AR noktalarını getirme isteği zaman aşımına uğradığında JS tarafından çağrılır.
     * @param requestId
     */
    @JavascriptInterface
    public void onARPointsTimedOut(int requestId)
    {
        if (requestId == lastARRequestId)
        {
            lastARRequestId = 0;
        }

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run()
            {
                ARActivity arActivity = Util.getARActivity();
                if (arActivity != null)
                {
                    arActivity.hideLoadingAnimation();
                }
            }
        });
    }

    /**
     * AR noktalarını güncellemek için JavaScript tarafından çağrılır.
     */
    @JavascriptInterface
    public void updateARPoints()
    {
        Location currentLocation = Util.getLastLocation();
        if (currentLocation == null)
        {
            // Konum henüz yok; konum hazır olduğunda güncellemek için dinleyici ekle.
            Util.removeLocationReadyListener(locationReadyListener);
            Util.addLocationReadyListener(locationReadyListener);
        }
        else
        {
            _updateARPoints(currentLocation);
        }
    }

    // Son bilinen konumu JS geri çağırmasına döndürür; konum yoksa değerler 0 olur.
    @JavascriptInterface
    public void getCurrentPosition(int callbackId)
    {
        Location currentLocation = Util.getLastLocation();

        double lat = 0;
        double lon = 0;
        double alt = 0;
        float accuracy = 0;
        float altitudeAccuracy = 0;
        if (currentLocation != null)
        {
            lat = currentLocation.getLatitude();
            lon = currentLocation.getLongitude();
            alt = currentLocation.getAltitude();
            accuracy = currentLocation.getAccuracy(); // yatay doğruluk
            altitudeAccuracy = currentLocation.getAccuracy();
        }

        String strResult = String.format(Locale.US,"{coords:{latitude:%f,longitude:%f,altitude:%f,accuracy:%f,altitudeAccuracy:%f}}",
                lat, lon, alt, accuracy, altitudeAccuracy);

        returnResult(callbackId, strResult);
    }

    /**
     * Konum dinleyicisi eklemek için çağrılan yöntem.
     *
     * @param callbackId Konum güncellemelerinin iletileceği geri çağırma kimliği.
     */
    @JavascriptInterface
    public void watchPosition(int callbackId)
    {
        locationListeners.add(callbackId);
    }

    /**
     * Konum dinleyicisini kaldırmak için çağrılan yöntem.
     *
     * @param watchId kullanılmaz.
     * @param callbackId watchPosition ile eklenen geri çağırma kimliği.
     */
    @JavascriptInterface
    public void clearWatch(int watchId, int callbackId)
    {
        locationListeners.remove(Integer.valueOf(callbackId));
        returnResult(callbackId, "");
    }


    /**
     * Konum güncellemelerini bekleyen geri çağırma kimlikleri
     */
    java.util.Vector<Integer> locationListeners = new java.util.Vector<Integer>();
    /**
     * Son AR noktaları isteğinin kimliği. Yanıt yalnızca
     * bu kimlikle eşleşiyorsa uygulanır.
     */
    int lastARRequestId = 0;

    //region SplashActivity methods
    /**
     * Açılış ekranını kapatmak için çağrılan yöntem.
     */
    @JavascriptInterface
    public void hideSplash()
    {
        SplashActivity splashActivity = Util.getSplashActivity();
        if (splashActivity != null)
        {
            splashActivity.finish();
            Util.setSplashActivity(null);
            Util.setSplashHidden(true);
        }
    }
    //endregion

    //region Basit uyarı iletişim penceresi
    /**
     * Harita web sayfasından çağrılarak basit bir uyarı penceresi gösterir.
     * @param message
     */
    @JavascriptInterface
    public void showAlert(String message)
    {
        Util.showAlert(mContext, message);
    }
    //endregion

    //region Debug Log
    @JavascriptInterface
    public void debugLog(String message)
    {
        Log.v("DebugLog: ", message);
    }
    //endregion

    // Sonucu JS tarafındaki geri çağırma yöntemine iletir. Sayfa bu sınıfı kendi iş parçacığından
    // çağırır; WebView çağrısı UI iş parçacığında yapılmalı.
    private void returnResult(int callbackId, String returnParameter)
    {
        final String url = "javascript:MapWidget.hostCallback(" + String.valueOf(callbackId) + ", " + returnParameter + ");";
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Yeni konumu kayıtlı tüm konum dinleyicilerine gönderir.
     * @param location
     */
    public void broadcastLocationUpdate(Location location)
    {
        // clearWatch sayfanın iş parçacığında çalışır; liste döngü boyunca kilitli kalır.
        synchronized (locationListeners) {
            int numListeners = locationListeners.size();
            for (int listenerIndex = 0; listenerIndex < numListeners; listenerIndex++) {
                Integer cbId = locationListeners.elementAt(listenerIndex);

                String strResult = String.format(Locale.US,"{id:%d,coords:{latitude:%f,longitude:%f,altitude:%f,accuracy:%f,altitudeAccuracy:%f}}",
                        cbId, location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), location.getAccuracy());
                returnResult(cbId, strResult);
            }
        }
    }

    //region AR Overlay
    /**
     * Konum hazır olduğunda AR noktalarını güncelleyen dinleyici.
     */
    Util.LocationReadyListener locationReadyListener = new Util.LocationReadyListener() {
        @Override
        public void onLocationReady()
        {
            Location currentLocation = Util.getLastLocation();
            _updateARPoints(currentLocation);
        }
    };

    /**
     * Geçerli konuma yakın AR noktalarını harita web bileşeninden ister.
     * @param loc
     */
    private void _updateARPoints(Location loc)
    {
        if (loc != null)
        {
            // Veri alınırken yükleme animasyonunu göster
            ARActivity arActivity = Util.getARActivity();
            if (arActivity != null)
            {
                arActivity.showLoadingAnimation();
            }

            // Yanıtın hâlâ geçerli olup olmadığını anlamak için istek kimliğini artır
            lastARRequestId++;

            final String script = String.format(Locale.US, "MapWidget.getARPoints(%d,%f,%f);",
                    lastARRequestId, loc.getLatitude(), loc.getLongitude());
            // WebView çağrısı UI iş parçacığında yapılmalı
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + script);
                }
            });
        }

    }
    //endregion

    private class MyChromeWebViewClient extends WebChromeClient
    {
        // JS uyarılarını pencere göstermeden onaylar.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            result.confirm();
            return true;
        }

        // Konum izni isteklerini kalıcı olarak onaylar.
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            callback.invoke(origin, true, true);
        }
    }

    class PanoramaLoaderOnGLReady implements Util.GL360ViewReadyListener
    {
        double lat;
        double lon;

        PanoramaLoaderOnGLReady(double lat, double lon)
        {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public void onGL360ViewReady()
        {
            GL360SurfaceView surfaceView = Util.getGL360SurfaceView();
            if (surfaceView != null)
            {
                surfaceView.loadPanoramaAtLocation(lat, lon);
            }
        }
    }

   public void returnOn360LocationChanged(double lat, double lon, double heading)
   {
       mWebView.loadUrl("javascript:MapWidget.on360LocationChanged(" + String.valueOf(lat) + ", " + String.valueOf(lon) + ", " + String.valueOf(heading) + ");");
   }

    public void returnOn360Closed()
    {
        mWebView.loadUrl("javascript:MapWidget.on360Closed();");
    }

    public void returnOnArPointClicked(int poiId)
    {
        mWebView.loadUrl("javascript:MapWidget.onARPointClicked(" + String.valueOf(poiId) + ");");
    }

}
