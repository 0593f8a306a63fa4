/*
 * Shows one image centered on a black full-screen background by loading generated HTML into a
 * WebView, and closes when the user lifts a finger anywhere on it. The image URL is HTML-escaped
 * into the img src. The page is loaded with the optional base URL, so relative image paths resolve
 * against that base. The WebView overrides touch handling for every event, so touches never scroll
 * or zoom the page.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Full screen image Dialog
 */
public class FullscreenImageDialog extends FullscreenBaseDialog {

    /**
     * May be null; it is used as the base for relative URLs inside the generated page.
     */
    private final String baseUrl;

    private final String imageUrl;

    public FullscreenImageDialog(@NonNull Context context, @Nullable String baseUrl, @NonNull String imageUrl) {
        super(context);
        this.baseUrl = baseUrl;
        this.imageUrl = imageUrl;
    }

    /**
     * The flex container centers the image vertically, and width 100% with max-height 100% and
     * object-fit contain keep the whole image visible. htmlEncode escapes quotes and angle
     * brackets, so a double quote in the URL stays inside the src attribute; String.valueOf turns
     * null into the text null.
     */
    @NonNull
    private String buildHtml(@NonNull String url) {
        // language=HTML
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen img</title>\n" +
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
                "        .image {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <img class=\"image\" src=\"" + TextUtils.htmlEncode(String.valueOf(url)) + "\" />\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void createContent(@NonNull FrameLayout container) {
        // Lets the back key dismiss the dialog.
        setCancelable(true);

        WebView webView = new WebView(container.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // 点击图片关闭弹窗
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Dismisses only on ACTION_UP, so a press followed by a drag still closes the
                    // dialog once the finger is lifted.
                    FullscreenImageDialog.this.dismiss();
                }
                // Returning true without calling super means the WebView's own gesture handling
                // never runs.
                return true;
            }
        };
        // A null MIME type, encoding and history URL leave the WebView defaults in place.
        webView.loadDataWithBaseURL(baseUrl, buildHtml(imageUrl), null, null, null);

        container.addView(webView);
    }

    @Override
    protected void closeDialog() {
        // Closing only dismisses; the WebView is a local view and is not kept in a field.
        dismiss();
    }

}
