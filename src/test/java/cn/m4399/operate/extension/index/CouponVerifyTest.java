/*
 * Tests CouponVerifyDialog, the prompt shown when a coupon needs a bound phone, together with the
 * full-screen bind page it opens. The bind page reports through the JavaScript interface it
 * registers, which the test calls by reflection, and on code 1 the prompt's callback gets success.
 * A second prompt, without a link, checks its layout and that a login change through
 * AccountProvider closes it.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The coupon's bind-phone prompt and the bind page it opens. */
@RunWith(RobolectricTestRunner.class)
public class CouponVerifyTest {

    @Test
    public void bindResultAnswersOkAndALoginChangeCloses() throws Exception {
        // Only Setup.init is run; the dialogs are built on a plain Activity without the started
        // library.
        Setup.init(new Setup.Options(RuntimeEnvironment.getApplication()).gameKey("test-game"));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Holds the last result the prompt's callback got; null means it never answered.
        final AtomicReference<Result<Void>> answer = new AtomicReference<>();
        // Unlike the second prompt below, this one has a link and true, and it shows both the
        // confirm button and the close icon.
        CouponVerifyDialog dialog = new CouponVerifyDialog(game, "Bind first", "The coupon needs a phone", "Bind",
                "https://bind.example/phone", true, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                answer.set(result);
            }
        });
        dialog.show();
        assertEquals("Bind first", ((TextView) dialog.findViewById(R.id.m4399_ope_id_atv_coupon_verify_title)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.m4399_ope_id_iv_close).getVisibility());
        Button confirm = dialog.findViewById(R.id.m4399_ope_id_btn_coupon_verify_confirm);
        assertEquals("Bind", confirm.getText().toString());

        // Confirm opens the full-screen bind page on the button's link; a second tap at once
        // opens nothing more.
        confirm.performClick();
        // The cast keeps the full-screen page typed as BindPhoneDialog, so its result field can be
        // read below.
        BindPhoneDialog bind = (BindPhoneDialog) ShadowDialog.getLatestDialog();
        assertTrue(bind instanceof BindPhoneFullScreenDialog && bind.isShowing());
        confirm.performClick();
        // The latest dialog is still the same bind page, so the second tap opened nothing.
        assertEquals(bind, ShadowDialog.getLatestDialog());
        WebView page = bind.findViewById(R.id.m4399_native_webview);
        assertEquals("https://bind.example/phone", shadowOf(page).getLastLoadedUrl());

        // The page reports code 1 and closes: the prompt answers OK and closes too.
        Object bridge = shadowOf(page).getJavascriptInterface("bindPhoneCallback");
        // The interface class is not named here, so onResult(int, String) is found and called by
        // reflection, as the page's script would call it.
        bridge.getClass().getMethod("onResult", int.class, String.class).invoke(bridge, 1, "");
        // The close is posted to the main looper, and idle runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bind.isShowing());
        // The bind page keeps the code it was given.
        assertEquals(1, bind.result);
        assertTrue(answer.get().isSuccess());
        assertFalse(dialog.isShowing());

        // Without a link there is no button; a login change closes the prompt unanswered.
        answer.set(null);
        // Empty link, false and no callback.
        dialog = new CouponVerifyDialog(game, "T", "C", "Bind", "", false, null);
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.m4399_ope_id_btn_coupon_verify_confirm).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.m4399_ope_id_iv_close).getVisibility());
        // Setting a new user closes the prompt at once, with no looper idle.
        AccountProvider.getInstance().setUser(new UserModel());
        assertFalse(dialog.isShowing());
        assertNull(answer.get());
    }
}
