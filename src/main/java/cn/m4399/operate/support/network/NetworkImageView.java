/*
 * An image view that fetches its own picture: loadImage starts a GET through ApiRequest.image, and
 * the decoded Bitmap is set on the main thread once it arrives.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

/**
 * An ImageView that shows the image at a URL, loaded through ApiRequest (and its host setting).
 */
public class NetworkImageView extends ImageView {

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call starts a separate request; on any failure (no connection, an HTTP error, an image
     * that can't be decoded) the view keeps what it showed before.
     */
    public void loadImage(String url) {
        ApiRequest request = ApiRequest.get();
        request.url(url);
        request.image(new Callback<Bitmap>() {
            @Override
            public void onResult(Result<Bitmap> result) {
                if (result.isSuccess()) {
                    setImageBitmap(result.data());
                }
            }
        });
    }
}
