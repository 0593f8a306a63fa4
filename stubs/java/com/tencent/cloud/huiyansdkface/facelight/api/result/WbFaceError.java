package com.tencent.cloud.huiyansdkface.facelight.api.result;

/**
 * Stand-in for the face SDK's error (Tencent Cloud huiyansdkface): where it happened (domain),
 * its code, description and reason.
 */
public class WbFaceError {
    private final String domain, code, desc, reason;

    public WbFaceError(String domain, String code, String desc, String reason) {
        this.domain = domain;
        this.code = code;
        this.desc = desc;
        this.reason = reason;
    }

    public String getDomain() {
        return domain;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getReason() {
        return reason;
    }
}
