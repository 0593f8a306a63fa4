/*
 * Wraps the outcome of the face verification SDK in one flat object with a numeric code, a success
 * flag and string details. The two factories map SDK results onto codes: 200 for success, the
 * SDK's numeric error code or 421 for an error, and 422 when the SDK returned nothing.
 * describeError and toMap turn the fields into a log string and request parameters.
 */
package cn.m4399.operate;

import static cn.m4399.operate.support.ResourceUtils.getString;
import static cn.m4399.operate.support.ResourceUtils.stringId;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import cn.m4399.operate.support.ParamMap;

/**
 * The wrapper of the result of the face verification.
 */
public class FaceVerifyResult {
    /**
     * Code 0 with success true, unlike the 200 set by fromVerifyResult and markSuccess.
     */
    static FaceVerifyResult SUCCESS_DEFAULT = new FaceVerifyResult(0, true);

    public int code;
    private boolean success;
    /**
     * String fields start empty rather than null, so describeError and toMap see empty values when
     * a factory leaves them unset.
     */
    public String liveRate = "";
    public String similarity = "";
    public String errorDomain = "";
    public String errorCode = "";
    public String errorDesc = "";
    public String errorReason = "";

    private FaceVerifyResult() {
    }

    private FaceVerifyResult(int code, boolean success) {
        this.code = code;
        this.success = success;
    }

    static FaceVerifyResult fromError(@Nullable WbFaceError error) {
        FaceVerifyResult result = new FaceVerifyResult();
        result.success = false;
        if (error != null) {
            result.errorDomain = error.getDomain();
            result.errorCode = error.getCode();
            result.errorDesc = error.getDesc();
            result.errorReason = error.getReason();
            // 421 is written before parsing so it remains when the SDK code is not numeric: code
            // "12" gives 12, code "abc" gives 421.
            result.code = 421;
            try {
                result.code = Integer.parseInt(error.getCode());
            } catch (Throwable e) { // Not numeric: keep 421.
            }
        } else {
            // A null error is treated like a missing SDK result: code 422 with a localized
            // placeholder description.
            result.code = 422;
            result.errorDesc = getString(stringId("fv_error_3rd_dummy"));
        }
        return result;
    }

    static FaceVerifyResult fromVerifyResult(@Nullable WbFaceVerifyResult verifyResult) {
        FaceVerifyResult result = new FaceVerifyResult();
        if (verifyResult == null) {
            result.success = false;
            result.code = 422;
            result.errorDesc = getString(stringId("fv_error_3rd_dummy"));
        } else if (!verifyResult.isSuccess()) {
            // SDK failures reuse the error path, so a failed result and a direct error produce the
            // same fields.
            return fromError(verifyResult.getError());
        } else {
            result.code = 200;
            result.success = true;
            result.liveRate = verifyResult.getLiveRate();
            result.similarity = verifyResult.getSimilarity();
        }
        return result;
    }

    public String describeError() {
        if (success) return "OK";

        // Segments are joined in a fixed order: domain, code, description, reason.
        String[] error = {errorDomain, errorCode, errorDesc, errorReason};

        StringBuilder desc = new StringBuilder();
        for (String seg : error) {
            // Empty or null segments are skipped without leaving a separator: domain "A", code "",
            // desc "x" gives "A:x".
            if (!TextUtils.isEmpty(seg)) {
                if (desc.length() != 0) desc.append(":");
                desc.append(seg);
            }
        }

        return desc.toString();
    }

    public void markSuccess() {
        code = 200;
        success = true;

        // Only errorDesc is cleared; domain, code and reason keep any earlier values and still
        // appear in toMap.
        errorDesc = "";
    }

    public boolean isSuccess() {
        return success;
    }

    public ParamMap<String, String> toMap() {
        // The numeric code is not included; only the success flag and the string fields are sent.
        ParamMap<String, String> map = new ParamMap<>();
        map.add("isSuccess", String.valueOf(success));
        map.add("liveRate", liveRate);
        map.add("similarity", similarity);
        map.add("errorDomain", errorDomain);
        map.add("errorCode", errorCode);
        map.add("errorDesc", errorDesc);
        map.add("errorReason", errorReason);
        return map;
    }

    @NonNull
    @Override
    public String toString() {
        return "FvResult{" +
                "code=" + code +
                ", success=" + success +
                ", liveRate='" + liveRate + '\'' +
                ", similarity='" + similarity + '\'' +
                ", errorDomain='" + errorDomain + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorDesc='" + errorDesc + '\'' +
                ", errorReason='" + errorReason + '\'' +
                '}';
    }
}
