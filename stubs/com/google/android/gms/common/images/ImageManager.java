// Stand-in for Play services' ImageManager: a(Context) the manager, a(ImageView, Uri) loads the image at the Uri into the view.
package com.google.android.gms.common.images;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public final class ImageManager {
    private static ImageManager instance;

    public static synchronized ImageManager a(Context context) {
        if (instance == null) instance = new ImageManager();
        return instance;
    }

    public void a(ImageView view, Uri uri) {
        view.setImageURI(uri);
    }
}
