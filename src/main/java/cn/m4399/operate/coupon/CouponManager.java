/*
 * Fetches a new-coupon offer for the signed-in user from the coupon API and shows it in a dialog
 * whose buttons run actions chosen by the server. fetchNewCoupon builds the request from per-user
 * preferences. CouponResponse saves the returned connects object and parses the payload.
 * CouponDialog renders it and reports each button action with a JSON summary built in bindViews.
 * Two per-uid preference values carry state between calls: the connects JSON, which is sent back
 * only until its cmd.expire passes, and the time of the last popup in seconds.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.m4399.operate.ActionReporter;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.AndroidVersion;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponManager {

  /**
   * The uid is read on each call, so the key follows whichever user is current and each account
   * keeps its own connects value.
   */
  private static String connectsKey() {
    return "key_coupon_connects_" + AccountProvider.getInstance().getUser().uid;
  }

  /**
   * Per-uid key for the epoch-seconds time of the last successful fetch, which is sent back as
   * last_time.
   */
  private static String popTimeKey() {
    return "key_coupon_pop_time_" + AccountProvider.getInstance().getUser().uid;
  }

  /**
   * Returns false while the stored connects JSON is still usable: it has no cmd object, cmd has no
   * expire, or the current epoch second is below expire. In every other case (nothing stored,
   * unparsable JSON, or expire reached) it clears the stored value and returns true. Example: with
   * expire "1000", now 999 gives false, while now 1000 gives true and wipes the value.
   */
  private static boolean isExpired() {
    String connects = Prefs.getString(connectsKey(), "");
    if (!TextUtils.isEmpty(connects)) {
      try {
        JSONObject jsonObject = new JSONObject(connects);
        JSONObject cmdObject = jsonObject.optJSONObject("cmd");
        if (cmdObject == null) {
          return false;
        }
        String expireTime = cmdObject.optString("expire");
        if (TextUtils.isEmpty(expireTime)) {
          return false;
        }
        // expire is compared in seconds, so the milliseconds are divided by 1000.
        long time = System.currentTimeMillis() / 1000;
        if (time < Long.parseLong(expireTime)) {
          return false;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    Prefs.putString(connectsKey(), "");
    return true;
  }

  /**
   * Sends one request, and the callback runs once with the result. Whether the request fails or
   * the shown dialog is dismissed, ActivityUtils.onPopupFinished is called for the current
   * activity.
   */
  public static void fetchNewCoupon() {
    HashMap<String, String> params = new HashMap<>();
    params.put("state", AccountProvider.getInstance().getUser().state);
    params.put("game_key", AppContext.getInstance().getConfig().getGameKey());
    params.put("device", AccountProvider.getInstance().getDevice());
    params.put("type", String.valueOf(1));
    // This is empty on the first fetch for a uid.
    params.put("last_time", Prefs.getString(popTimeKey(), ""));
    // isExpired must run before connects is read, because it may clear the stored value, and in
    // that case connects is left out of the request.
    if (!isExpired()) {
      params.put("connects", Prefs.getString(connectsKey(), ""));
    }
    ApiRequest request = ApiRequest.create();
    request.url("https://m.api.example/openapiv2/gbcoupon-getNew.html");
    request.params(params);
    request.execute(CouponResponse.class, new Callback<CouponResponse>() {
      @Override
      public void onResult(Result<CouponResponse> result) {
        if (result.isSuccess()) {
          // The time is recorded only on success, so a failed request leaves last_time unchanged.
          Prefs.putString(popTimeKey(), String.valueOf(System.currentTimeMillis() / 1000));
          final CouponDialog newCouponDialog =
            new CouponDialog(AccountProvider.getInstance().getActivity(), result.getData());
          // The popup counts as finished only once the user closes the dialog, the same signal the
          // failure branch sends at once.
          newCouponDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              ActivityUtils.onPopupFinished(AccountProvider.getInstance().getActivity());
            }
          });
          newCouponDialog.show();
        } else {
          ActivityUtils.onPopupFinished(AccountProvider.getInstance().getActivity());
        }
      }
    });
  }

  /**
   * Dialog for a single coupon. Clicks read pendingJson, the report payload that bindViews builds
   * and handleAction extends before sending.
   */
  private static class CouponDialog extends BaseDialog {
    // 上报使用的数据
    private String pendingJson;
    private final CouponResponse response;

    private static DialogConfig createConfig() {
      DialogConfig config = new DialogConfig();
      config.setWidth(ResourceUtils.getDimen("m4399_operate_vip_new_dialog_width"));
      config.setTheme(ResourceUtils.getStyle("m4399.Operate.Theme.Dialog.Content.Translucent"));
      config.setLayout(ResourceUtils.getLayout("m4399_ope_coupon_new_dialog"));
      return config;
    }

    private CouponDialog(Activity activity, CouponResponse response) {
      super(activity, createConfig());
      this.response = response;
      setOwnerActivity(activity);
    }

    /**
     * Maps a func name sent by the server to a UI step and a report code: close 38, close_get 39,
     * jump-to-post-coupon 36, jump-to-game-box-activies 37. Any other name returns without
     * reporting. The two jump cases launch the game box but leave the dialog open.
     */
    private void handleAction(String function, String url) {
      int action;
      switch (function) {
        case "close":
          dismiss();
          action = 38;
          break;
        case "close_get":
          try {
            // Adds goto=sdk to the coupon_id/coupon_type/uid payload. On a JSON error the report
            // goes out without it.
            JSONObject json = new JSONObject(pendingJson);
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
            json.put("goto", "box");
            pendingJson = String.valueOf(json);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          GameBoxLauncher launcher = new GameBoxLauncher();
          launcher.setCouponId(String.valueOf(response.id));
          launcher.launch(getOwnerActivity());
          action = 36;
          break;
        case "jump-to-game-box-activies":
          GameBoxLauncher activityLauncher = new GameBoxLauncher();
          // The activity id is the last path segment without .html. For example, a url ending in
          // /act/52.html gives the segment 52.html and page 52.
          String lastSegment = Uri.parse(url).getLastPathSegment();
          activityLauncher.setActivityPage(Integer.parseInt(lastSegment.replace(".html", "")), url);
          activityLauncher.launch(getOwnerActivity());
          action = 37;
          break;
        default:
          return;
      }
      ActionReporter.report(action, pendingJson);
    }

    @Override
    protected void bindViews() {
      MaxHeightScrollView maxHeightScrollView =
        findViewById(ResourceUtils.getId("m4399_ope_id_dialog_max_scroll"));
      maxHeightScrollView.setMaxHeight(ResourceUtils.getDimen("m4399_operate_dialog_max_height"));

      setText(ResourceUtils.getId("m4399_ope_id_tv_coupon_dialog_title"), response.title);
      setText(ResourceUtils.getId("m4399_ope_id_tv_coupon_name"), Html.fromHtml(response.name));
      setText(ResourceUtils.getId("m4399_ope_id_tv_coupon_desc"), response.desc);
      setText(ResourceUtils.getId("m4399_ope_id_tv_coupon_quota"), String.valueOf(response.quota));

      // Types 1 and 2 use the single get button. Type 3 uses the cancel/box pair and a yellow
      // quota style. Any other type shows no action button.
      if (response.type == 1 || response.type == 2) {
        if (response.btnOk != null) {
          setVisible(ResourceUtils.getId("m4399_ope_id_btn_coupon_get"), true);
          setText(ResourceUtils.getId("m4399_ope_id_btn_coupon_get"), response.okName);
        }
      } else if (response.type == 3) {
        Button cancelBtn = findViewById(ResourceUtils.getId("m4399_ope_id_btn_coupon_cancel"));
        Button boxBtn = findViewById(ResourceUtils.getId("m4399_ope_id_btn_coupon_box"));
        if (response.btnCancel != null) {
          setVisible(ResourceUtils.getId("m4399_ope_id_rl_coupon_btn_parent"), true);
          cancelBtn.setText(response.cancelName);
          // When only cancel is configured, box is hidden and cancel is centred alone at 160x37 dp
          // with 16sp text. The block below does the same for box when cancel is missing.
          if (response.btnOk == null) {
            boxBtn.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              ResourceUtils.dip2px(160), ResourceUtils.dip2px(37));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            cancelBtn.setLayoutParams(params);
            cancelBtn.setTextSize(16);
          }
        }
        if (response.btnOk != null) {
          setVisible(ResourceUtils.getId("m4399_ope_id_rl_coupon_btn_parent"), true);
          boxBtn.setText(response.okName);
          if (response.btnCancel == null) {
            cancelBtn.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              ResourceUtils.dip2px(160), ResourceUtils.dip2px(37));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            boxBtn.setLayoutParams(params);
            boxBtn.setTextSize(16);
          }
        }

        // View.setBackground exists only from API 16, so older devices keep the layout's default
        // background.
        if (AndroidVersion.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
          View view = findViewById(ResourceUtils.getId("m4399_ope_id_ll_coupon_quota_bg"));
          view.setBackground(ContextCompat.getDrawable(
            getContext(), ResourceUtils.getDrawable("m4399_ope_coupon_shape_content_bg_left_yellow")));
        }
        TextView viewCouponYuan = findViewById(ResourceUtils.getId("m4399_ope_id_tv_coupon_yuan"));
        TextView viewCouponQuota = findViewById(ResourceUtils.getId("m4399_ope_id_tv_coupon_quota"));
        viewCouponQuota.setTextColor(
          getContext().getResources().getColor(ResourceUtils.colorId("m4399_ope_color_ffffff")));
        viewCouponYuan.setTextColor(
          getContext().getResources().getColor(ResourceUtils.colorId("m4399_ope_color_ffffff")));
      }

      TextView viewIconAbout = findViewById(ResourceUtils.getId("m4399_ope_new_coupon_icon"));
      // A value of 0 hides the badge, 1 uses the exclusive shape, and any other value uses the VIP
      // shape.
      if (response.iconType == 0) {
        viewIconAbout.setVisibility(View.GONE);
      } else {
        viewIconAbout.setText(response.iconTitle);
        if (response.iconType == 1) {
          viewIconAbout.setBackgroundResource(
            ResourceUtils.getDrawable("m4399_ope_coupon_shape_icon_available_exclusive"));
        } else {
          viewIconAbout.setBackgroundResource(
            ResourceUtils.getDrawable("m4399_ope_coupon_shape_icon_available_vip"));
        }
      }

      // The close icon appears only when the config includes btn_x.
      setVisible(ResourceUtils.getId("m4399_ope_id_iv_coupon_close"), response.btnX != null);
      // Builds the base report payload {coupon_id, coupon_type, uid}. If this throws, pendingJson
      // stays null.
      try {
        JSONStringer jsonStringer = new JSONStringer().object();
        jsonStringer.key("coupon_id").value(response.id);
        jsonStringer.key("coupon_type").value(response.type);
        jsonStringer.key("uid").value(AccountProvider.getInstance().getUser().uid);
        jsonStringer.endObject();
        pendingJson = jsonStringer.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    protected void bindButtons() {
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
          ActionReporter.report(38, pendingJson);
        }
      });
    }
  }

  /**
   * Parses the coupon API reply. The button name, func and url fields stay null when their button
   * object or the config block is absent, and bindViews checks the button objects for null to
   * decide what to show.
   */
  public static class CouponResponse implements ResponseParser {
    int id; // 优惠券ID
    int quota;      // 优惠券金额
    int type;       // 优惠券类型
    String name;      // 优惠券名称
    String title;    // 需要显示的标题
    String desc;       // 描述
    JSONObject config; // 优惠券配置

    JSONObject btnCancel; // 取消按钮配置
    String cancelName;
    String cancelFunc; // 点击后client执行的相应action。
    String cancelUrl;  // func执行所需要的URL。

    JSONObject btnOk;   // 确认按钮配置
    String okName;
    String okFunc; // 点击后client执行的相应action。
    String okUrl;  // func执行所需要的URL。

    JSONObject btnX; // 关闭按钮配置
    int iconType;    // 角标图标，0-不展示；1-专属形象；其他-VIP形象
    String iconTitle;// 图标标题

    @Override
    public boolean isSuccess(int status, JSONObject json) {
      // connects is stored before the status check, so it is saved even when the reply counts as a
      // failure.
      JSONObject connects = json.optJSONObject("connects");
      if (connects != null) {
        Prefs.putString(connectsKey(), String.valueOf(connects));
      }
      // Success needs code 200 and a result key that is present and not null.
      return json.optInt("code") == 200 && !json.isNull("result");
    }

    @Override
    public void parse(JSONObject json) {
      // optInt and optString return 0 or an empty string for missing keys instead of throwing.
      id = json.optInt("id");
      quota = json.optInt("quota");
      type = json.optInt("type");
      name = json.optString("name");
      desc = json.optString("desc");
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
      iconType = json.optInt("icon_type");
      iconTitle = json.optString("icon_title");
    }
  }
}
