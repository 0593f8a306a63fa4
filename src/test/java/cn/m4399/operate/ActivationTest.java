/*
 * Runs the CD-key activation that a start with the CD-key game key triggers, against the local
 * server inside a fresh Started per test. It checks the input dialog's toasts for an empty key and
 * a malformed key, and the get-key button with and without a launchable target. It also checks the
 * server request for a well-formed key and its refusal, the re-check of a saved key at the next
 * start, and that a cancelled CdkeyActivation shows and answers nothing. Views are found by
 * resource name through ResourceUtils.viewId.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.stub.ConfigHandler;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The CD-key check that the start runs for a game whose config turns it on. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private static final String CDKEY_PATH = "/openapi/cdkey-check.html";
    private Started started;
    /**
     * Collects the results of the CdkeyActivation built directly near the end; it stays empty when
     * cancel is honoured.
     */
    private final List<Result<Void>> heard = new ArrayList<>();
    private final Callback<Void> callback = heard::add;

    @Before
    public void setUp() throws Exception {
        started = new Started();
    }

    @After
    public void tearDown() {
        started.stop();
    }

    /**
     * Builds a key that passes the format check: the rest, then the first char of
     * FileVerifier.digest of the rest.
     */
    private static String wellFormedKey() {
        String rest = "ACTIVATE01";
        return rest + FileVerifier.digest(rest).charAt(0);
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(ResourceUtils.viewId(id)).performClick();
    }

    private static void enter(Dialog dialog, String key) {
        ((TextView) dialog.findViewById(ResourceUtils.viewId("m4399_ea_activation_id_cdk_edt_dialog_input"))).setText(key);
        click(dialog, "m4399_ea_activation_id_btn_dialog_confirm");
    }

    @Test
    public void cdkeyActivationGatesTheStart() throws Exception {
        List<Result<ProviderConfig>> start = started.restart(ConfigHandler.CDKEY_GAME_KEY);
        // The start opens the input dialog on its own schedule, so the test waits until exactly
        // one is shown.
        Started.waitFor(() -> inputDialogs() == 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Activation", ((TextView) dialog.findViewById(
                ResourceUtils.viewId("m4399_ea_activation_id_tv_dialog_title"))).getText().toString());

        // An empty key gets its own toast. "ACTIVATE01x" ends in x, which is not a hex digit and
        // so can never match the digest's first char, so it gets the invalid toast.
        enter(dialog, "");
        assertEquals(ResourceUtils.getString("m4399_ea_activation_empty"), ShadowToast.getTextOfLatestToast());
        enter(dialog, "ACTIVATE01x");
        assertEquals(ResourceUtils.getString("m4399_ea_activation_invalid"), ShadowToast.getTextOfLatestToast());

        // "Get CD key": launch type 1 opens the game center; not installed, it toasts the error.
        click(dialog, "m4399_ea_activation_id_btn_dialog_get_cdk");
        // Nothing resolves the launcher intent yet, so the launch fails with the error toast.
        assertEquals(ResourceUtils.getString("m4399_ea_activation_launch_error"), ShadowToast.getTextOfLatestToast());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.m4399.gamecenter");
        // Registers an Activity for that launcher intent so the second click can open it. The
        // opened intent must carry FLAG_ACTIVITY_NEW_TASK.
        started.resolve(main, "com.m4399.gamecenter.Main");
        click(dialog, "m4399_ea_activation_id_btn_dialog_get_cdk");
        Intent opened = shadowOf(started.game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter", opened.getComponent().getPackageName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A well-formed key goes to the server with the device and a sign. The stand-in of this
        // licence check refuses every key: its message shows, the dialog stays, nothing is saved
        // and the start has heard no success.
        String key = wellFormedKey();
        enter(dialog, key);
        // The request carries the key as entered, the device id and a sign.
        StubServer.Request request = started.server.take(CDKEY_PATH, 5000);
        assertEquals(key, request.params.get("cd_key"));
        assertEquals(AccountProvider.getInstance().getDeviceId(), request.params.get("device"));
        assertNotNull(request.params.get("sign"));
        // The server's refusal message appears as a toast, and waiting for it is how the test
        // knows the answer arrived.
        Started.waitFor(() -> "not activated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialog.isShowing() && start.isEmpty());
        assertFalse(AccountProvider.getInstance().isInitialized());
        // A refused key is not saved under ea_activated_cdk.
        assertNull(Prefs.getString("ea_activated_cdk", null));

        // A saved key is checked again at start; refused, the input dialog shows again.
        dialog.dismiss();
        // Saving the key by hand makes the next start send it to the check path before asking for
        // input.
        Prefs.putString("ea_activated_cdk", key);
        start = started.restart(ConfigHandler.CDKEY_GAME_KEY);
        assertEquals(key, started.take(CDKEY_PATH).params.get("cd_key"));
        // inputDialogs counts every dialog shown in this test, the dismissed one included, so 2
        // means one new input dialog after the refusal.
        Started.waitFor(() -> inputDialogs() == 2);
        assertTrue(start.isEmpty());

        // Cancelled while checking, it shows nothing more and answers nothing.
        CdkeyActivation cancelled = new CdkeyActivation(started.game, callback);
        cancelled.start();
        // cancel runs right after start, while the check request is still outstanding.
        cancelled.cancel();
        assertNotNull(started.server.take(CDKEY_PATH, 5000));
        // The sleep and the main looper idle let any late answer post and run. A count still at 2
        // and an empty heard show the answer was dropped.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, inputDialogs());
        assertTrue(heard.isEmpty());
    }

    /**
     * Counts shown dialogs that contain the key input field, whichever CdkeyActivation showed
     * them.
     */
    private static int inputDialogs() {
        int count = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(ResourceUtils.viewId("m4399_ea_activation_id_cdk_edt_dialog_input")) != null) {
                count++;
            }
        }
        return count;
    }
}
