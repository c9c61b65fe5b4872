package com.valvotor.edirne;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Küp haritası olarak gösterilen bir panorama: 6 yüzün her biri için
 * karo görüntü URL'leri ve indirilen görüntüler.
 */
public class Panorama {
public double lat;
public double lon;
public String panoId;
public double yaw;
public List<Panorama> connections = new ArrayList<Panorama>();

public String[][] faceImageUrls; // her yüz için karo görüntü URL'leri
public Bitmap[][] faceImages; // her yüz için indirilen karo görüntüleri

    public Panorama()
    {
        faceImageUrls = new String[6][4];
        faceImages = new Bitmap[6][4];
    }

    public Boolean loadImages()
    {
        boolean allLoaded = true;

        int numFaceTiles = Util.getNumPanoramaFaceTiles();
        for (int faceIndex = 0; faceIndex < 6; faceIndex++) {
            for (int tileIndex = 0; tileIndex < numFaceTiles; tileIndex++) {
                faceImages[faceIndex][tileIndex] = Util.downloadImageFromPath(faceImageUrls[faceIndex][tileIndex]);
                if (faceImages[faceIndex][tileIndex] == null)
                {
                    allLoaded = false;
                }
            }
        }

        return allLoaded;
    }
}
