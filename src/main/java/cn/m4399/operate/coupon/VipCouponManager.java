/*
 * Fetches the monthly VIP coupons for the signed-in user and shows them in a swipeable dialog,
 * then hands over to the regular new-coupon flow. fetchVipCoupons sends the stored per-uid
 * connects value. VipCouponResponse saves the reply's connects and parses the coupon list and
 * button config. VipCouponDialog pages through the coupons and reports button actions, tracking
 * the selected page so that actions carry that coupon's id. CouponManager.fetchNewCoupon runs when
 * the request fails and again on each dismiss of the dialog.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cn.m4399.operate.ActionReporter;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.BaseDialog.DialogConfig;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * VIP 月券
 */
public class VipCouponManager {
  /**
   * This per-uid key is separate from the regular coupon flow's key, so the two connects values do
   * not overwrite each other.
   */
  private static String vipConnectsKey() {
    return "key_vip_coupon_connects_" + AccountProvider.getInstance().getUser().uid;
  }

  public static void fetchVipCoupons() {
    HashMap<String, String> params = new HashMap<>();
    params.put("state", AccountProvider.getInstance().getUser().state);
    params.put("game_key", AppContext.getInstance().getConfig().getGameKey());
    params.put("device", AccountProvider.getInstance().getDevice());
    // Unlike the regular flow, the stored value is sent without an expiry check. It is empty for a
    // uid with nothing stored.
    params.put("connects", Prefs.getString(vipConnectsKey(), ""));
    ApiRequest request = ApiRequest.create();
    request.url("https://m.api.example/openapiv2/gbcoupon-vipNew.html");
    request.params(params);
    request.execute(VipCouponResponse.class, new Callback<VipCouponResponse>() {
      @Override public void onResult(Result<VipCouponResponse> result) {
        if (result.isSuccess()) {
          VipCouponDialog newCouponDialog =
            new VipCouponDialog(AccountProvider.getInstance().getActivity(), result.getData());
          newCouponDialog.show();
        } else {
          // On failure the regular coupon request runs straight away.
          CouponManager.fetchNewCoupon();
        }
      }
    });
  }

  /**
   * Parses the VIP reply. coupons holds one JSON object per page, and the button fields follow the
   * same null-when-absent rule as CouponResponse.
   */
  private static class VipCouponResponse implements ResponseParser {
    JSONArray coupons; // 优惠券列表
    JSONObject config;
    String title;
    JSONObject btnCancel;
    String cancelName;
    String cancelFunc; // 点击后client执行的相应action。
    String cancelUrl;  // func执行所需要的URL。
    JSONObject btnOk;
    String okName;
    String okFunc; // 点击后client执行的相应action。
    String okUrl;  // func执行所需要的URL。
    JSONObject btnX; // 关闭按钮配置

    @Override
    public boolean isSuccess(int status, JSONObject json) {
      // Saved before the status check, so a reply that fails still updates connects.
      JSONObject connects = json.optJSONObject("connects");
      if (connects != null) {
        Prefs.putString(vipConnectsKey(), String.valueOf(connects));
      }

      return json.optInt("code") == 200 && !json.isNull("result");
    }

    @Override
    public void parse(JSONObject json) {
      coupons = json.optJSONArray("coupons");

      config = json.optJSONObject("config");
      if (config != null) {
        title = config.optString("title");
        btnCancel = config.optJSONObject("btn_cancel");
        if (btnCancel != null) {
          cancelName = btnCancel.optString("name");
          cancelFunc = btnCancel.optString("func");
          cancelUrl = btnCancel.optString("url");
        }
        btnOk = config.optJSONObject("btn_ok");
        if (btnOk != null) {
          okName = btnOk.optString("name");
          okFunc = btnOk.optString("func");
          okUrl = btnOk.optString("url");
        }
        btnX = config.optJSONObject("btn_x");
      }
    }
  }

  private static class VipCouponDialog extends BaseDialog {
    /**
     * This field is static, so it holds the response last passed to any constructor, and the
     * handlers of every instance read that one.
     */
    private static VipCouponResponse response;
    /**
     * Index into coupons for the page on screen. It starts at 0 and changes only in
     * onPageSelected.
     */
    private int currentPage;
    // 上报使用的数据
    private String pendingJson;

    private static DialogConfig createConfig() {
      DialogConfig config = new DialogConfig();
      config.setLayout(ResourceUtils.getLayout("m4399_ope_vip_coupon_new_dialog"));
      config.setWidth(ResourceUtils.getDimen("m4399_operate_vip_new_dialog_width"));
      config.setTheme(ResourceUtils.getStyle("m4399.Operate.Theme.Dialog.Content.Translucent"));
      return config;
    }

    private VipCouponDialog(Activity activity, VipCouponResponse response) {
      super(activity, createConfig());
      VipCouponDialog.response = response;
      setOwnerActivity(activity);
    }

    /**
     * Uses the same report codes as the regular dialog, but coupon_id is taken from
     * coupons[currentPage] at click time. Example: after a swipe to the second page, currentPage
     * is 1 and the id comes from the second coupon object.
     */
    private void handleAction(String function, String url) {
      int action;
      switch (function) {
        case "close":
          // dismiss here also starts the regular coupon fetch through the override below.
          dismiss();
          action = 38;
          break;
        case "close_get":
          try {
            JSONObject json = new JSONObject(pendingJson);
            json.put("coupon_id", response.coupons.optJSONObject(currentPage).optString("id"));
            json.put("goto", "sdk");
            pendingJson = String.valueOf(json);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          Toast2.show(ResourceUtils.getString("m4399_ope_account_coupon_dialog_get_success"));
          dismiss();
          action = 39;
          break;
        case "jump-to-post-coupon":
          try {
            JSONObject json = new JSONObject(pendingJson);
            json.put("coupon_id", response.coupons.optJSONObject(currentPage).optString("id"));
            json.put("goto", "box");
            pendingJson = String.valueOf(json);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          GameBoxLauncher launcher = new GameBoxLauncher();
          launcher.setCouponId(response.coupons.optJSONObject(currentPage).optString("id"));
          launcher.launch(getOwnerActivity());
          action = 36;
          break;
        case "jump-to-game-box-activies":
          GameBoxLauncher activityLauncher = new GameBoxLauncher();
          String lastSegment = Uri.parse(url).getLastPathSegment();
          // The page number is the last path segment with .html removed, parsed as an int.
          activityLauncher.setActivityPage(Integer.parseInt(lastSegment.replace(".html", "")), url);
          activityLauncher.launch(getOwnerActivity());
          action = 37;
          break;
        default:
          return;
      }
      ActionReporter.report(action, pendingJson);
    }

    /**
     * Each call to dismiss, from the actions and from the close icon alike, leads into the regular
     * coupon fetch.
     */
    @Override public void dismiss() {
      super.dismiss();
      CouponManager.fetchNewCoupon();
    }

    @Override
    protected void bindViews() {
      MaxHeightScrollView maxHeightScrollView =
        findViewById(ResourceUtils.getId("m4399_ope_id_dialog_max_scroll"));
      maxHeightScrollView.setMaxHeight(ResourceUtils.getDimen("m4399_operate_dialog_max_height"));

      ViewPager viewPager = findViewById(ResourceUtils.getId("m4399_ope_vip_coupon_new_viewPager"));
      CouponPagerAdapter adapter = new CouponPagerAdapter();
      // Adds one pager item per coupon object, in array order.
      int size = response.coupons.length();
      for (int i = 0; i < size; i++) {
        adapter.addItem(new CouponPagerAdapter.CouponItem(response.coupons.optJSONObject(i)));
      }
      viewPager.setAdapter(adapter);
      viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override public void onPageScrolled(int position, float positionOffset,
          int positionOffsetPixels) {
        }

        @Override public void onPageSelected(int position) {
          currentPage = position;
        }

        @Override public void onPageScrollStateChanged(int state) {
        }
      });
      // Keeps every page alive off screen so that swiping does not rebuild them.
      viewPager.setOffscreenPageLimit(size);
      UnderlinePageIndicator lineIndicator =
        findViewById(ResourceUtils.getId("m4399_ope_vip_coupon_line_indicator"));
      // The indicator is hidden when there are zero or one coupons.
      if (size <= 1) {
        lineIndicator.setVisibility(View.GONE);
      } else {
        lineIndicator.setViewPager(viewPager);
      }

      // A missing title renders as empty text instead of passing null to Html.fromHtml.
      setText(ResourceUtils.getId("m4399_ope_id_tv_coupon_dialog_title"), Html.fromHtml(response.title == null ? "" : response.title));
      // The click listeners are set here, which is why bindButtons is empty.
      setClickListener(ResourceUtils.getId("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
        @Override public void onClick(View v) {
          handleAction(response.okFunc, response.okUrl);
        }
      });
      setClickListener(ResourceUtils.getId("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener() {
        @Override public void onClick(View v) {
          handleAction(response.cancelFunc, response.cancelUrl);
        }
      });
      setClickListener(ResourceUtils.getId("m4399_ope_id_btn_coupon_box"), new View.OnClickListener() {
        @Override public void onClick(View v) {
          handleAction(response.okFunc, response.okUrl);
        }
      });
      setClickListener(ResourceUtils.getId("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
        @Override public void onClick(View v) {
          dismiss();
        }
      });

      // When both buttons are configured, the cancel/box row is shown. When only ok is configured,
      // the single get button is shown. When only cancel, or neither, is configured, no button is
      // shown.
      if (response.btnCancel != null && response.btnOk != null) {
        setVisible(ResourceUtils.getId("m4399_ope_id_rl_coupon_btn_parent"), true);
        setText(ResourceUtils.getId("m4399_ope_id_btn_coupon_cancel"), response.cancelName);
        setText(ResourceUtils.getId("m4399_ope_id_btn_coupon_box"), response.okName);
      } else if (response.btnOk != null) {
        setVisible(ResourceUtils.getId("m4399_ope_id_btn_coupon_get"), true);
        setText(ResourceUtils.getId("m4399_ope_id_btn_coupon_get"), response.okName);
      }

      if (response.btnX == null) {
        setVisible(ResourceUtils.getId("m4399_ope_id_iv_coupon_close"), false);
      }

      // Base report payload {vip_month:1, uid}. handleAction adds coupon_id and goto per action.
      try {
        JSONStringer jsonStringer = new JSONStringer().object();
        jsonStringer.key("vip_month").value(1);
        jsonStringer.key("uid").value(AccountProvider.getInstance().getUser().uid);
        jsonStringer.endObject();
        pendingJson = jsonStringer.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    protected void bindButtons() {
    }
  }
}
