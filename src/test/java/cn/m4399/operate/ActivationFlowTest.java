/*
 * Drives the start against the local server inside Started, which each test creates fresh and
 * stops afterwards. The first test restarts with the exclusive-game key and checks the device sent
 * to the check path and that the provider stays uninitialized. It then restarts again with the
 * host pointed at an unreachable port, so the start reports a failure. The second test shows
 * DownloadDialog and the upgrade prompt and follows their link, their buttons, the download
 * manager and the toasts.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.stub.ConfigHandler;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.ui.HtmlFragment;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exclusive activation check that the start runs for a game whose config turns it on, and its download prompt. */
@RunWith(RobolectricTestRunner.class)
public class ActivationFlowTest {
    /**
     * take(path, timeout) gives the next recorded request to a path, or null when there is none,
     * which the drain loop relies on.
     */
    private static final String CHECK_PATH = "/openapiv2/dujia-check.html";
    private static final String CONFIG_PATH = "/openapiv2/config-index.html";
    private Started started;

    @Before
    public void setUp() throws Exception {
        started = new Started();
    }

    @After
    public void tearDown() {
        // Running stop in @After happens even when an assert fails, so no test inherits another's
        // server or game.
        started.stop();
    }

    /**
     * Reads a TextView's text by id; the cast fails if the id names another kind of view.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void exclusiveActivationGatesTheStart() throws Exception {
        // The stand-in of this activation check never allows the game: the request carries the
        // device, and the intercept dialog stops at its first view looked up by a blank id.
        List<Result<ProviderConfig>> start = started.restart(ConfigHandler.EXCLUSIVE_GAME_KEY);
        // A condition that never holds makes waitFor end in a NullPointerException instead of
        // returning, which is asserted here.
        assertThrows(NullPointerException.class, () -> Started.waitFor(() -> false));
        // The check request carries the same device id the provider reports.
        assertEquals(AccountProvider.getInstance().getDeviceId(), started.server.take(CHECK_PATH, 0).params.get("device"));
        // No result reached the start's list and the provider did not initialize, so the check
        // holds the start back.
        assertTrue(start.isEmpty());
        assertFalse(AccountProvider.getInstance().isInitialized());

        // A failed check request ends the start with the check's failure (the earlier starts'
        // config requests are taken first).
        while (started.server.take(CONFIG_PATH, 0) != null) {
        }
        // Restarting only after the drain means the config request taken next belongs to this
        // start.
        start = started.restart(ConfigHandler.EXCLUSIVE_GAME_KEY);
        started.server.take(CONFIG_PATH, 5000);
        // The host is switched only after this start's config request has arrived. The config load
        // still reaches the local server, while the later check request is sent to port 1 on the
        // loopback, where a connection is expected to fail.
        System.setProperty(ApiRequest.HOST_PROPERTY, "http://127.0.0.1:1");
        // Copied into an effectively final local so the lambda can read it; start itself is
        // reassigned and cannot be captured.
        List<Result<ProviderConfig>> heard = start;
        Started.waitFor(() -> !heard.isEmpty());
        // The first result heard carries Result.FAILURE's code, so a failed check ends the start
        // as a failure instead of letting it through.
        assertEquals(Result.FAILURE.code(), start.get(0).code());
        assertFalse(AccountProvider.getInstance().isInitialized());
    }

    @Test
    public void downloadPrompt() throws Exception {
        // texts supplies every expected label, so the asserts follow whatever the config holds
        // rather than fixed strings.
        OperateConfig texts = AppConfigs.get();
        String path = new File(started.game.getCacheDir(), "box.apk").getPath();
        // DialogCallback receives the download URL from the config and a target file in the game's
        // cache dir. The positive button later hands it to the download manager.
        DownloadDialog dialog = new DownloadDialog(started.game, new DialogCallback(texts.apkDownloadUrl, path), false);
        dialog.show();
        assertEquals(texts.downloadDialog.title, text(dialog, R.id.m4399_id_tv_dialog_title));
        assertEquals(texts.downloadDialog.firstButtonName, text(dialog, R.id.m4399_ope_id_btn_negative));
        assertEquals(texts.downloadDialog.secondButtonName, text(dialog, R.id.m4399_ope_id_btn_positive));
        // The card layout is expected to be visible in this dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.m4399_ope_box_download_dialog_card_ll).getVisibility());

        // A tapped link is a URL action (here a plain page).
        TextView content = dialog.findViewById(R.id.m4399_ope_box_download_dialog_content);
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        // Clicking the first ClickableSpan starts an Activity whose entry-URL extra is the link's
        // address.
        assertEquals("https://m.openapi.example/gamecenter.html",
                shadowOf(started.game).getNextStartedActivity().getStringExtra(HtmlFragment.KEY_ENTRY_URL));

        // Positive: dismissed, the download starts, a toast says so.
        dialog.findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        assertFalse(dialog.isShowing());
        DownloadManager manager = (DownloadManager) started.game.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request was enqueued by the positive button.
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(ResourceUtils.getString("m4399_download_toast_running"), ShadowToast.getTextOfLatestToast());

        // The upgrade prompt with a given text (AppConfigs.show); negative only dismisses.
        new AppConfigs().show(started.game, "Install it", true);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals(texts.upgradeDialog.title, text(upgrade, R.id.m4399_id_tv_dialog_title));
        // show puts the given text into the same content view the download dialog uses, under the
        // upgrade title.
        assertEquals("Install it", text(upgrade, R.id.m4399_ope_box_download_dialog_content));
        upgrade.findViewById(R.id.m4399_ope_id_btn_negative).performClick();
        assertFalse(upgrade.isShowing());
        // Still one request: the upgrade prompt's negative button only dismisses and enqueues
        // nothing.
        assertEquals(1, shadowOf(manager).getRequestCount());
    }
}
