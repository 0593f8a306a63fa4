/*
 * Plays one video full screen by loading generated HTML with a video element that has controls and
 * autoplay into a WebView. createContent builds the WebView, turns off the user-gesture
 * requirement so autoplay can start, and keeps the view in a public field. pauseVideo and
 * resumeVideo forward to the WebView's pause and resume so the owner can follow its own lifecycle,
 * and closeDialog dismisses the dialog and then destroys the WebView. The WebView exists only
 * after createContent has run.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class FullscreenVideoDialog extends FullscreenBaseDialog {

    private final String videoUrl;
    /**
     * Null until createContent runs; pauseVideo and resumeVideo check for that before using it.
     */
    public WebView webView;

    public FullscreenVideoDialog(@NonNull Context context, @NonNull String videoUrl) {
        super(context);

        this.videoUrl = videoUrl;
    }

    /**
     * Uses the same centering layout as the image dialog, with controls and autoplay on the video
     * element; the URL is HTML-escaped, and null becomes the text null.
     */
    @NonNull
    private String buildVideoHtml(@NonNull String url) {
        // language=HTML
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen video</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .video {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <video class=\"video\" controls autoplay src=\"" + TextUtils.htmlEncode(String.valueOf(url)) + "\"></video>\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void createContent(@NonNull FrameLayout container) {
        setCancelable(true);
        webView = new WebView(container.getContext());

        WebSettings settings = webView.getSettings();
        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the guard; without
        // the false setting, the autoplay attribute would wait for a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // With a null base URL there is no origin for relative paths, so only an absolute videoUrl
        // points to a real location.
        webView.loadDataWithBaseURL(null, buildVideoHtml(videoUrl), null, null, null);

        container.addView(webView);
    }

    @Override
    protected void closeDialog() {
        dismiss();
        // The WebView is destroyed only after the dialog is dismissed.
        webView.destroy();
    }

    public void pauseVideo() {
        if (webView != null) {
            // Best-effort pause of the page's processing, including playback, while the field is
            // set.
            webView.onPause();
        }
    }

    public void resumeVideo() {
        if (webView != null) {
            // Undoes onPause so the page resumes processing.
            webView.onResume();
        }
    }

}
