package cn.m4399.operate.stub;

import org.json.JSONObject;

/**
 * The agree report (AgreementProtocol.agreeProtocol, /openapiv2/protocol-agree.html): code 200
 * for a device and a protocol, 400 without.
 */
class ProtocolAgreeHandler implements StubServer.Handler {
    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        String device = request.params.get("device");
        String protocol = request.params.get("protocol");
        if (device == null || device.isEmpty() || protocol == null || protocol.isEmpty()) {
            return new JSONObject().put("code", 400).put("message", "no device or protocol");
        }
        return new JSONObject().put("code", 200).put("message", "agreed " + protocol);
    }
}
