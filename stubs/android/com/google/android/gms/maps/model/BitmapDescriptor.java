// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps): a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image this descriptor was made from (the renderer would draw it). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
