/*
 * Runs the coupon popups from start to end against the stub server.
 * VipCouponManager.fetchVipCoupons asks for the VIP list and shows its dialog, and a get on that
 * dialog leads to the request for the new coupon and its own popup. setUp logs in a user whose uid
 * and state appear in the requests and reports. Dialogs appear after the responses are handled, so
 * Started.waitFor polls for them. The second fetch in vipThenNewCoupon depends on what the first
 * run stored.
 */
package cn.m4399.operate.coupon;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.video.Started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VIP coupon popup, then the new-coupon popup, from the started library. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    /**
     * Paths on the stub server that are read: the VIP list, the new coupon and the statistics
     * report.
     */
    private static final String VIP = "/openapiv2/gbcoupon-vipNew.html";
    private static final String NEW = "/openapiv2/gbcoupon-getNew.html";
    private static final String STATS = "/8010/o.jpg";
    private Started started;

    @Before
    public void setUp() throws Exception {
        started = new Started();
        // uid goes into the report data and state into the VIP request, so both are set before any
        // fetch.
        UserModel user = new UserModel();
        user.uid = "u1";
        user.state = "s1";
        AccountProvider.getInstance().setUser(user);
    }

    @After
    public void tearDown() {
        started.stop();
    }

    /**
     * Views are looked up by resource name through ResourceUtils, not by R fields.
     */
    private static View view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtils.id(id));
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    @Test
    public void vipThenNewCoupon() throws Exception {
        VipCouponManager.fetchVipCoupons();
        StubServer.Request request = started.take(VIP);
        // The key matches GameActivity.GAME_KEY, and connects is empty because no VIP popup has
        // been stored yet.
        assertEquals("game-example", request.params.get("game_key"));
        assertEquals("s1", request.params.get("state"));
        assertEquals("", request.params.get("connects"));
        // Polled for, because the dialog appears only once the response has been handled.
        Started.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog vip = ShadowDialog.getLatestDialog();
        assertEquals("VIP coupons of game-example", text(vip, "m4399_ope_id_tv_coupon_dialog_title"));
        ViewPager pager = (ViewPager) view(vip, "m4399_ope_vip_coupon_new_viewPager");
        // Two pages are expected, and with them the line indicator and the button row are visible.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, view(vip, "m4399_ope_vip_coupon_line_indicator").getVisibility());
        assertEquals(View.VISIBLE, view(vip, "m4399_ope_id_rl_coupon_btn_parent").getVisibility());

        // "Get" on the second page: the toast, the report of that coupon, then the new coupon.
        pager.setCurrentItem(1, false);
        assertEquals("VIP 20 off", ((TextView) pager.getChildAt(1)
                .findViewById(ResourceUtils.id("m4399_ope_id_tv_coupon_name"))).getText().toString());
        // The one get button acts on the page now showing, so the report carries the second
        // coupon's id, 602.
        view(vip, "m4399_ope_id_btn_coupon_box").performClick();
        assertFalse(vip.isShowing());
        assertEquals(ResourceUtils.getString("m4399_ope_account_coupon_dialog_get_success"),
                ShadowToast.getTextOfLatestToast());
        StubServer.Request report = started.take(STATS);
        assertEquals("39", report.params.get("action"));
        // The report's data field is itself a JSON string holding the coupon, the target and the
        // user.
        JSONObject data = new JSONObject(report.params.get("data"));
        assertEquals("602", data.getString("coupon_id"));
        assertEquals("sdk", data.getString("goto"));
        assertEquals("u1", data.getString("uid"));

        request = started.take(NEW);
        // last_time is empty because no new-coupon popup has been shown yet.
        assertEquals("1", request.params.get("type"));
        assertEquals("", request.params.get("last_time"));
        // Waits until a dialog other than the VIP one is the latest, which is the new-coupon
        // popup.
        Started.waitFor(() -> ShadowDialog.getLatestDialog() != vip);
        Dialog coupon = ShadowDialog.getLatestDialog();
        assertEquals("10 off", text(coupon, "m4399_ope_id_tv_coupon_name"));
        assertEquals("10", text(coupon, "m4399_ope_id_tv_coupon_quota"));
        assertEquals("Exclusive", text(coupon, "m4399_ope_new_coupon_icon"));
        assertEquals(View.VISIBLE, view(coupon, "m4399_ope_id_rl_coupon_btn_parent").getVisibility());

        // The game-box button opens the coupon page in the game center and the dialog stays.
        Intent router = new Intent("com.m4399.gamecenter.action.ROUTER").setPackage("com.m4399.gamecenter");
        // Lets the router Intent resolve to an Activity, so the box button has something to start.
        started.resolve(router, "com.m4399.gamecenter.Router");
        view(coupon, "m4399_ope_id_btn_coupon_box").performClick();
        Intent opened = shadowOf(started.game).getNextStartedActivity();
        // The started Intent carries the new coupon's id, 501, not the VIP coupon's.
        assertEquals("501", opened.getStringExtra("coupon_id"));
        // Opening the game center leaves the popup up; only cancel closes it.
        assertTrue(coupon.isShowing());
        report = started.take(STATS);
        assertEquals("36", report.params.get("action"));
        assertEquals("box", new JSONObject(report.params.get("data")).getString("goto"));
        view(coupon, "m4399_ope_id_btn_coupon_cancel").performClick();
        assertFalse(coupon.isShowing());
        // Each button reports its own action: 39 for get on the VIP dialog, 36 for the box button
        // and 38 for cancel.
        assertEquals("38", started.take(STATS).params.get("action"));

        // Asked again: the stored connects and pop time say both were shown, so no dialog.
        VipCouponManager.fetchVipCoupons();
        // Both parameters are now filled, carried over from the popups shown in the first run.
        assertFalse(started.take(VIP).params.get("connects").isEmpty());
        assertFalse(started.take(NEW).params.get("last_time").isEmpty());
        // No dialog is expected, so there is nothing to wait for; a fixed sleep and an idle give a
        // late dialog time to appear before the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the closed coupon popup, which proves no new dialog was
        // shown.
        assertSame(coupon, ShadowDialog.getLatestDialog());
    }

    @Test
    public void vipCouponsWithoutConfigShowWithAnEmptyTitle() throws Exception {
        // Changing the logged-in user's fields in place changes what the next fetch sends.
        AccountProvider.getInstance().getUser().uid = "u2";
        AccountProvider.getInstance().getUser().state = "bare";
        VipCouponManager.fetchVipCoupons();
        started.take(VIP);
        Started.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Without config the title is empty rather than made from the game's name.
        assertEquals("", text(ShadowDialog.getLatestDialog(), "m4399_ope_id_tv_coupon_dialog_title"));
    }
}
