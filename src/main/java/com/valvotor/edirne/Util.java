/*
 * Holds app-wide static state that the activities, fragment, GL360 view and map host share, and
 * helper routines for networking, hashing and dialogs. Location and azimuth updates are stored
 * here and pushed on to the map host and AR activity when those are registered. Two listener lists
 * are notified: GL360 ones whenever a surface view is stored after none was held, location ones on
 * the first non-null location after none. Panorama face URLs are built from the settings' base URL
 * and the current tile count, which must be set before the URLs are asked for.
 */
package com.valvotor.edirne;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Util {

    private static AppSettings appSettings = new AppSettings();
    private static MapHost mapHost = null;
    private static Location lastLocation = null;
    /**
     * Stays Float.MAX_VALUE until the first updateLastAzimuth call, so readers can tell no azimuth
     * has been stored yet.
     */
    private static float lastAzimuth = Float.MAX_VALUE;
    private static boolean splashHidden = false;
    private static SplashActivity splashActivity = null;
    private static ARActivity arActivity = null;
    private static Activity gl360Activity = null;
    private static GL360Fragment gl360Fragment = null;
    private static GL360SurfaceView gl360SurfaceView = null;
    private static Orientation.ORIENTATION deviceOrientation = Orientation.ORIENTATION.PORTRAIT;
    private static int deviceOrientationAngle = 0;
    private static Matrix magneticNorthCompensation = new Matrix();
    /**
     * 1 selects the single-tile URL layout in getPanoramaFaceUrlList; any other value selects four
     * tiles per face.
     */
    private static int numPanoramaFaceTiles = 1;

    private static List<GL360ViewReadyListener> glViewListeners = new ArrayList<GL360ViewReadyListener>();
    private static List<LocationReadyListener> locationReadyListeners = new ArrayList<LocationReadyListener>();

    public static void setSplashActivity(SplashActivity splashActivity) {
        Util.splashActivity = splashActivity;
    }

    public static SplashActivity getSplashActivity() {
        return Util.splashActivity;
    }

    public static void setSplashHidden(boolean splashHidden) {
        Util.splashHidden = splashHidden;
    }

    public static boolean getSplashHidden() {
        return Util.splashHidden;
    }


    public static void setARActivity(ARActivity arActivity) {
        Util.arActivity = arActivity;
    }

    public static ARActivity getARActivity() {
        return Util.arActivity;
    }

    public static void setGL360Activity(Activity gl360Activity) {
        Util.gl360Activity = gl360Activity;
    }

    public static Activity getGL360Activity() {
        return Util.gl360Activity;
    }

    public static void setGL360Fragment(GL360Fragment gl360Fragment) {
        Util.gl360Fragment = gl360Fragment;
    }

    public static GL360Fragment getGL360Fragment() {
        return Util.gl360Fragment;
    }

    public interface GL360ViewReadyListener {
        void onGL360ViewReady();
    }

    public static void setGL360SurfaceView(GL360SurfaceView gl360SurfaceView) {
        // The old value must be checked before it is overwritten, because it decides whether
        // listeners fire.
        Boolean initialized = false;
        if (Util.gl360SurfaceView == null){
            initialized = true;
        }

        Util.gl360SurfaceView = gl360SurfaceView;

        // Fires whenever the previous view was null, even if the new one is also null; listeners
        // stay registered, so they fire again after a later null-then-set cycle.
        if (initialized){
            onGL360ViewReady();
        }

        // Storing null drops every registered listener, so they must register again for the next
        // view.
        if (gl360SurfaceView == null){
            glViewListeners.clear();
        }
    }

    public static GL360SurfaceView getGL360SurfaceView() {
        return Util.gl360SurfaceView;
    }

    public static void addGL360ViewListener(GL360ViewReadyListener glViewListener){
        glViewListeners.add(glViewListener);
    }

    private static void onGL360ViewReady(){
        // The count is taken before the loop, so listeners added from inside a callback are not
        // called in this pass.
        int numListeners = glViewListeners.size();
        for (int i=0;i<numListeners;i++){
            GL360ViewReadyListener glListener = glViewListeners.get(i);
            glListener.onGL360ViewReady();
        }
    }

    public interface LocationReadyListener {
        void onLocationReady();
    }

    public static void addLocationReadyListener(LocationReadyListener locationReadyListener){
        locationReadyListeners.add(locationReadyListener);

    }
    public static void removeLocationReadyListener(LocationReadyListener locationReadyListener){
        locationReadyListeners.remove(locationReadyListener);
    }

    private static void onLocationReady(){
        int numListeners = locationReadyListeners.size();
        for (int i=0;i<numListeners;i++){
            LocationReadyListener listener = locationReadyListeners.get(i);
            listener.onLocationReady();
        }
    }

    public static void setMapHost(MapHost mapHost) {
        Util.mapHost = mapHost;
    }

    public static MapHost getMapHost() {
        return Util.mapHost;
    }

    public static AppSettings getAppSettings() {
        return Util.appSettings;
    }

    public static void setNumPanoramaFaceTiles(int numPanoramaFaceTiles) {
        Util.numPanoramaFaceTiles = numPanoramaFaceTiles;
    }

    public static int getNumPanoramaFaceTiles() {
        return Util.numPanoramaFaceTiles;
    }

    /**
     * Stores the value first, then forwards it to the AR activity only if one is registered.
     */
    public static void updateLastAzimuth(float a) {
        Util.lastAzimuth = a;
        if (Util.arActivity != null)
            Util.arActivity.setAzimuth(a);
    }

    public static float getLastAzimuth() {
        return Util.lastAzimuth;
    }

    public static void updateLastLocation(Location l) {
        // True only for a null-to-non-null change, so listeners fire on the first fix and again
        // after a null has been stored in between.
        boolean firstLocation = Util.lastLocation == null && l != null;
        // Stored before anyone is notified, so callbacks that call getLastLocation see the new
        // value; a null is also stored and forwarded to the map host and AR activity.
        Util.lastLocation = l;
        if (Util.mapHost != null)
            Util.mapHost.broadcastLocationUpdate(l);

        if ( firstLocation )
            onLocationReady();

        if (Util.arActivity != null)
            Util.arActivity.setCenterLocation(l);
    }

    public static Location getLastLocation() {
        return Util.lastLocation;
    }

    public static void setDeviceOrientation(Orientation.ORIENTATION o) {
        Util.deviceOrientation = o;
    }

    public static Orientation.ORIENTATION getDeviceOrientation() {
        return Util.deviceOrientation;
    }

    public static void setDeviceOrientationAngle(int a) {
        Util.deviceOrientationAngle = a;
    }

    public static int getDeviceOrientationAngle() {
        return Util.deviceOrientationAngle;
    }

    public static void setMagneticNorthCompensation(Matrix m) {
        Util.magneticNorthCompensation = m;
    }

    public static Matrix getMagneticNorthCompensation() {
        return Util.magneticNorthCompensation;
    }

    public static String[][] getPanoramaFaceUrlList(String rootId) {
        // Six rows, one per cube face in the order f, r, b, l, u, d, with up to four tile URLs
        // each.
        String faceUrls[][] = new String[6][4];
        // rootId needs at least nine characters or substring throws; for example "123456789ab"
        // gives base + "123/456/789/123456789ab/".
        String baseUrl = appSettings.earthminePanoramaUrl + rootId.substring(0, 3) + "/" + rootId.substring(3, 6) + "/" + rootId.substring(6, 9) + "/" + rootId + "/";

        // Single-tile mode fills only column 0 of each row and leaves columns 1 to 3 null.
        if (Util.numPanoramaFaceTiles == 1) {
            faceUrls[0][0] = baseUrl + "f/z_0/00.jpg";
            faceUrls[1][0] = baseUrl + "r/z_0/00.jpg";
            faceUrls[2][0] = baseUrl + "b/z_0/00.jpg";
            faceUrls[3][0] = baseUrl + "l/z_0/00.jpg";
            faceUrls[4][0] = baseUrl + "u/z_0/00.jpg";
            faceUrls[5][0] = baseUrl + "d/z_0/00.jpg";
        } else {
            String[] faceLetters = {"f", "r", "b", "l", "u", "d"};
            for (int i = 0; i < 6; i++) {
                // Zoom level 1 tiles are stored in the order 10, 11, 01, 00 for each face.
                faceUrls[i][0] = baseUrl + faceLetters[i] + "/z_1/10.jpg";
                faceUrls[i][1] = baseUrl + faceLetters[i] + "/z_1/11.jpg";
                faceUrls[i][2] = baseUrl + faceLetters[i] + "/z_1/01.jpg";
                faceUrls[i][3] = baseUrl + faceLetters[i] + "/z_1/00.jpg";
            }
        }

        return faceUrls;
    }

    public static final String md5(final String s) {
        String digest;
        try {
            // Create MD5 Hash
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // that charset.
            digester.update(s.getBytes());
            byte[] messageDigest = digester.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so a byte of -1 gives
                // "ff" rather than a sign-extended value.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single digits, so 0x0A becomes "0a" and the result is always 32 lowercase
                // hex characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            digest = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty string marks that MD5 was unavailable.
            digest = "";
        }
        return digest;
    }

    public static String convertStreamToString(InputStream is) {
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // A newline is appended after every line, the last included, and "\r\n" endings
                // become "\n", so "a\r\nb" returns "a\nb\n".
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read cut short gives null rather than the part read so far.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The caller's stream is always closed here, whether reading worked or not.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static Bitmap downloadImageFromPath(String src) {
        Bitmap bmp = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(src);
            con =(HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.connect();
            // Only HTTP 200 is decoded; any other status returns null without reading the body.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                try {
                    // decodeStream returns null when the data cannot be decoded as an image, so
                    // callers must handle null on success too.
                    bmp = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            }

        } catch (Exception ex) {
            // Any failure, from a malformed URL to a network error, is logged and turned into a
            // null result.
            Log.i("download", ex.toString());
        } finally {
            // Runs on both success and failure, so the connection is released whichever path was
            // taken.
            if (con != null)
                con.disconnect();
        }
        return bmp;
    }

    public static void showAlert(Context context, String message){
        // The context has to be able to show a dialog, such as an Activity.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    // Left empty because the dialog button dismisses the alert by itself; nothing
                    // else happens on click.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }
}
