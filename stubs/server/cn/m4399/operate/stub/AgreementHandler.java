/*
 * Builds the stub server's JSON answer to an agreement request from its one parameter, protocol,
 * and keeps no state between calls.
 */
package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * The user agreement (UserSession.requestAgreement, /openapiv2/agreement.html): the agreement of
 * the protocol sent, with "ok" and "cancel" buttons; no protocol gets code 404.
 */
class AgreementHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String protocol = request.params.get("protocol");
        // Null and empty are both refused, so a blank protocol never reaches the title or the link
        // built below.
        if (protocol == null || protocol.isEmpty()) {
            return new JSONObject().put("code", 404).put("message", "no agreement");
        }
        return new JSONObject().put("code", 200).put("message", "ok").put("result", new JSONObject()
                .put("title", "User agreement " + protocol)
                .put("content", "Please read the <a href=\"https://m.openapi.example/" + protocol + ".html\">agreement</a>")
                .put("tips", "").put("read", "Agree to go on")
                .put("btn_ok", new JSONObject().put("name", "Agree").put("func", "ok"))
                .put("btn_cancel", new JSONObject().put("name", "Disagree").put("func", "cancel")));
    }
}
