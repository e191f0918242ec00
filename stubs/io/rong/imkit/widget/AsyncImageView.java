// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): an ImageView that loads
// a portrait or image Uri (file, content and resource Uris directly, http(s) on a background thread).
// Written in Java so subclasses may override onDraw with a nullable Canvas.
package io.rong.imkit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class AsyncImageView extends ImageView {
    private Uri wanted;

    public AsyncImageView(Context context) {
        this(context, null);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows uri; until it is loaded, or when it is null or empty, shows defaultRes (0: nothing). */
    public void setResource(final Uri uri, int defaultRes) {
        wanted = uri;
        if (defaultRes != 0) setImageResource(defaultRes);
        else setImageDrawable(null);
        if (uri == null || uri.toString().isEmpty()) return;
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            setImageURI(uri);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                }
                final Bitmap loaded = bitmap;
                if (loaded != null) post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri.equals(wanted)) setImageBitmap(loaded);
                    }
                });
            }
        }).start();
    }

    // @Nullable against View's @NonNull: Kotlin then sees a platform type, so subclasses may take Canvas?.
    @Override
    protected void onDraw(@android.annotation.Nullable Canvas canvas) {
        super.onDraw(canvas);
    }
}
