/*
 * Holds the agreement dialog's texts and two buttons parsed from a JSON response; a response
 * counts as successful only when JsonChecker accepts code 200 with a result entry.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * Agreement request result structure
 */
class AgreementInfo implements ResponseParser {
    String title;
    String content;
    String read;
    String okName;
    String okFunc;
    String cancelName;
    String cancelFunc;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        JsonChecker checker = new JsonChecker();
        checker.expect(200, "code");
        checker.require("result");
        return checker.check(json);
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        // The tips value is read but not kept.
        json.optString("tips");
        read = json.optString("read");

        JSONObject ok = json.optJSONObject("btn_ok");
        // With no btn_ok object both ok fields stay null, and the dialog then gets a null label.
        okName = ok == null ? null : ok.optString("name");
        okFunc = ok == null ? null : ok.optString("func");

        JSONObject cancel = json.optJSONObject("btn_cancel");
        cancelName = cancel == null ? null : cancel.optString("name");
        cancelFunc = cancel == null ? null : cancel.optString("func");
    }
}
