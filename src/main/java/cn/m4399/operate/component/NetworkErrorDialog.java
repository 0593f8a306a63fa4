/*
 * Shows a non-cancelable dialog for network failures with two buttons: one opens the system Wi-Fi
 * settings, and the other opens a help page in a browser. configure sets width, layout, title and
 * cancelability on the caller's DialogConfig before the superclass builds the dialog. If no app
 * can handle a button's intent, the button logs a warning instead of crashing.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.AndroidVersion;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.SdkVersion;
import cn.m4399.operate.support.ui.BaseDialog.DialogConfig;
import cn.m4399.operate.support.ui.CommonDialog;

/**
 * Show when network error, and have two buttons: [check network] and [how to enable network]
 */
public class NetworkErrorDialog extends CommonDialog {

    public NetworkErrorDialog(@NonNull Activity activity, DialogConfig config) {
        // configure runs inside the super argument because no instance method can run before
        // super.
        super(activity, configure(config));
    }

    private static DialogConfig configure(DialogConfig config) {
        config.setWidth(ResourceUtils.getDimen("m4399_ope_dialog_width_304"));
        config.setLayout(ResourceUtils.getLayoutId("m4399_ope_network_error_dialog"));
        // With cancelable off, the back key does not dismiss the dialog.
        config.setCancelable(false);
        config.setTitle(ResourceUtils.getStringId("m4399_ope_network_error_dialog_title"));

        return config;
    }

    @Override
    protected void onSetupViews() {

        addButton(ResourceUtils.getViewId("m4399_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open wifi settings
                Context context = getContext();
                // Opens the system Wi-Fi settings screen.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // resolveActivity checks first that some app handles the Wi-Fi settings action,
                // because startActivity would otherwise throw ActivityNotFoundException.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Logger.warn("can not open wifi settings");
                }
            }
        });

        addButton(ResourceUtils.getViewId("m4399_id_btn_enable_permission"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks one of two help pages by AndroidVersion.isMiui(), then appends from=sdk
                // and name set to the SDK version name, e.g. the page URL followed by
                // ?from=sdk&name= and the version name.
                Uri uri = Uri.parse(AndroidVersion.isMiui() ?
                        "https://www.vendor.example/help/abox_guide_miui.html" :
                        "https://www.vendor.example/help/abox_guide_common.html").buildUpon()
                        .appendQueryParameter("from", "sdk")
                        .appendQueryParameter("name", SdkVersion.getName())
                        .build();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Unlike the Wi-Fi button, this one catches the exception instead of checking
                // first; when no app can show the page, only a warning is logged.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException error) {
                    Logger.warn("can not open webpage");
                }
            }
        });
    }

}
