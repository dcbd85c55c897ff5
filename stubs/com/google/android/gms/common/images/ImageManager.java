// Stand-in for Play services' ImageManager: create(Context) the manager, loadImage(ImageView, Uri) loads the image at the Uri into the view.
package com.google.android.gms.common.images;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public final class ImageManager {
    private static ImageManager instance;

    public static synchronized ImageManager create(Context context) {
        if (instance == null) instance = new ImageManager();
        return instance;
    }

    public void loadImage(ImageView view, Uri uri) {
        view.setImageURI(uri);
    }
}
