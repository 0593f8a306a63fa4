/*
 * Parses login responses into a code, a message and whichever payload that code carries. isSuccess
 * runs first: it records the code and message, refreshes LoginBindPhone's config from the raw
 * response, and accepts a fixed set of codes. parse then reads the fields for the stored code:
 * user data, a verify model, sync dialog text or login urls. Callers then use isVerifyRequired and
 * isLoginOk, which read the stored code.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements ResponseParser, Serializable {
  int code;
  String message;
  UserModel user;
  VerifyModel verifyModel;
  SyncUi syncUi;
  String webMainUrl, webBackupUrl, smsMainUrl, smsBackupUrl;

  public boolean isVerifyRequired() {
    return code == 101 || code == 103 || code == 104;
  }

  public boolean isLoginOk() {
    return code == 100
        || code == 200;
  }

  @Override public boolean isSuccess(int status, JSONObject server) {
    code = server.optInt("code");
    message = server.optString("message");

    // Runs for every response, including ones rejected below.
    LoginBindPhone.parseBindPhoneConfig(server);

    return (code == 200
        || code == 100
        || code == 101
        || code == 102
        || code == 10219
        || code == 103
        || code == 104
        || code == 607
        || code == 608);
  }

  @Override public void parse(JSONObject json) {
    // A user is always created, so it is non-null after parse, even for codes 607 and 608, which
    // carry no user data.
    user = new UserModel();

    // For codes 100 and 200 the user fields sit at the top level of json; for 101, 102 and 10219
    // they sit under "user".
    if (code == 100 || code == 200) {
      user.parse(json);
    } else if (code == 101) {
      JSONObject data = json.optJSONObject("user");
      if (data != null) user.parse(data);
      verifyModel = new VerifyModel();
      verifyModel.parse(json, message);
    } else if (code == 103
        || code == 104) {
      verifyModel = new VerifyModel();
      verifyModel.parse(json, message);
    } else if (code == 102
        || code == 10219) {
      JSONObject data = json.optJSONObject("user");
      if (data != null) user.parse(data);

      syncUi = new SyncUi();
      JSONObject config = json.optJSONObject("config");
      if (config != null) syncUi.parseConfig(config);
    } else if (code == 607 || code == 608) {
      // Missing keys give empty strings.
      this.webMainUrl = json.optString("login_url");
      this.webBackupUrl = json.optString("login_url_backup");
      this.smsMainUrl = json.optString("login_url_phone");
      this.smsBackupUrl = json.optString("login_url_backup_phone");
    }
  }

  @Override @NonNull public String toString() {
    return "OauthModel{"
        + ", code="
        + code
        + ", user="
        + user
        + ", verifyModel="
        + verifyModel
        + ", syncUiModel="
        + syncUi
        + ", webMainUrl='"
        + webMainUrl
        + '\''
        + ", webBackupUrl='"
        + webBackupUrl
        + '\''
        + ", smsMainUrl='"
        + smsMainUrl
        + '\''
        + ", smsBackupUrl='"
        + smsBackupUrl
        + '\''
        + '}';
  }

  static class SyncUi {
    String confirmText;

    /**
     * Reads several keys, but only confirmText is stored on the object.
     */
    void parseConfig(JSONObject config) {
      String title = config.optString("title", "");
      String content = config.optString("content", "");
      String acc = config.optString("account", "");
      String nick = config.optString("nickname", "");

      JSONObject btn = config.optJSONObject("btn_ok");
      if (btn != null) this.confirmText = btn.optString("name", "");

      // A missing btn_ok or an empty name falls back to the confirm string resource.
      if (!TextUtils.isEmpty(this.confirmText)) return;
      // Using default confirm text.
      this.confirmText = ResourceUtils.getString(ResourceUtils.stringId("m4399_action_confirm"));
    }
  }
}
