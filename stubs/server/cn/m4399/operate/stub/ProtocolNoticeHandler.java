package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The protocol-update notice (AgreementProtocol.checkProtocol, /openapiv2/protocol-notice.html):
 * for type 1 and a stored protocol other than the example game's, the notice with "cancel" and
 * "ok" buttons; none (code 404) when the stored one is current.
 */
class ProtocolNoticeHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String current = ConfigHandler.GAMES.get(ConfigHandler.GAME_KEY).getJSONObject("protocol").getString("name");
        if (!"1".equals(request.params.get("type")) || current.equals(request.params.get("protocol"))) {
            return new JSONObject().put("code", 404).put("message", "no notice");
        }
        return new JSONObject().put("code", 200).put("message", "ok").put("result", new JSONObject()
                .put("title", "The agreement changed").put("content", "Read " + current).put("read", "")
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Disagree").put("func", "cancel"))
                        .put(new JSONObject().put("name", "Agree").put("func", "ok"))));
    }
}
