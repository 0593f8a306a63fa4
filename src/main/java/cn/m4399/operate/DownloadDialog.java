/*
 * Shows a cancelable dialog that prompts a download or an upgrade. Its title and buttons come from
 * the app-wide text config, either the download set or the upgrade set, or the caller supplies the
 * config and the body text. Both constructors run the shared configure step, so layout, width and
 * cancelability are fixed whatever the caller set. When the content is bound, tapped labels in the
 * body or card text come back to onResult. onResult hands the label data and the owner activity to
 * the jump dispatcher. The card row stays hidden unless CheckUtils.notEmpty accepts both the logo
 * URL and the card text.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionDispatcher;
import cn.m4399.operate.support.CheckUtils;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;
import cn.m4399.operate.support.network.NetworkImageView;

/**
 * Download or upgrade prompt. Labels tapped in its text come back through onResult and are
 * dispatched as jumps with this dialog.
 */
class DownloadDialog extends CommonDialog implements Callback<String> {

    /**
     * Body text, which may be null or empty; bindContent then falls back to the download tips.
     */
    private final String content;

    public DownloadDialog(Activity activity, BaseDialog.DialogConfig config, String content) {
        // configure changes the passed config in place, overriding any layout, width or cancelable
        // value the caller put on it.
        super(activity, configure(config));

        this.content = content;
        // Needed because onResult passes getOwnerActivity to the jump dispatcher.
        setOwnerActivity(activity);
    }

    DownloadDialog(Activity activity, DialogCallback callback, boolean isUpgrade) {
        super(activity, buildConfig(callback, isUpgrade));
        // Picks the tips that match the dialog kind; if they are empty, bindContent still falls
        // back to the download tips, even for an upgrade dialog.
        content = !isUpgrade ? getTextConfig().downloadDialog.tips : getTextConfig().upgradeDialog.tips;
        setOwnerActivity(activity);
    }

    /**
     * Returns the same object it was given so it can be used inline in the super call.
     */
    private static BaseDialog.DialogConfig configure(BaseDialog.DialogConfig config) {
        config.layout(ResourceUtils.layout("m4399_ope_box_download_dialog_layout"));
        config.width(ResourceUtils.dimen("m4399_dialog_width_medium"));
        config.cancelable(true);
        return config;
    }

    static BaseDialog.DialogConfig buildConfig(final DialogCallback callback, boolean isUpgrade) {
        // dialog config
        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        configure(config);

        // Config the contents
        config.title((!isUpgrade ? AppConfigs.get().downloadDialog : AppConfigs.get().upgradeDialog).title);
        // Title and both button names read from one source: the download set when isUpgrade is
        // false, the upgrade set otherwise.
        config.negative((!isUpgrade ? AppConfigs.get().downloadDialog : AppConfigs.get().upgradeDialog).firstButtonName,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        config.positive((!isUpgrade ? AppConfigs.get().downloadDialog : AppConfigs.get().upgradeDialog).secondButtonName,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses first; with a null callback the positive button only closes
                        // the dialog and shows no toast.
                        dialog.dismiss();
                        if (callback != null) {
                            callback.startDownload();
                            Toast2.show(ResourceUtils.string("m4399_download_toast_running"));
                        }
                    }
                });
        return config;
    }

    private OperateConfig getTextConfig() {
        return AppConfigs.get();
    }

    @Override
    public void onResult(Result<String> result) {
        // Passes this dialog along so the dispatcher can act on it while handling the tapped
        // label.
        UrlActionDispatcher.handleJump(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void bindContent() {
        AlignTextView alignTextView = findViewById(ResourceUtils.id("m4399_ope_box_download_dialog_content"));
        alignTextView.setContent(TextUtils.isEmpty(content) ? getTextConfig().downloadDialog.tips : content,
                ResourceUtils.color("m4399_ope_color_de000000"), 2f, 14);
        alignTextView.setOnALabelClick(this);
        if (!CheckUtils.notEmpty(getTextConfig().logoUrl, getTextConfig().cardUrl)) {
            // The card row keeps the visibility set in its layout.
            return;
        }
        // card
        setViewVisible(ResourceUtils.id("m4399_ope_box_download_dialog_card_ll"), true);
        // card logo
        NetworkImageView imageView = findViewById(ResourceUtils.id("m4399_ope_box_download_dialog_NetIv"));
        imageView.loadImage(getTextConfig().logoUrl);
        // card content
        AlignTextView cardTextView = findViewById(ResourceUtils.id("m4399_ope_box_download_dialog_card_content"));
        // cardUrl is shown as text, so labels inside it go through onResult just like labels
        // in the body.
        cardTextView.setContent(getTextConfig().cardUrl, ResourceUtils.color("m4399_ope_color_bind_skip"), 2f, 11);
        cardTextView.setOnALabelClick(this);
    }
}
