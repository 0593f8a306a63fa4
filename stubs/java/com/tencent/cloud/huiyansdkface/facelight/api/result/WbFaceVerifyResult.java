package com.tencent.cloud.huiyansdkface.facelight.api.result;

/**
 * Stand-in for the face SDK's verification result (Tencent Cloud huiyansdkface): success only
 * when it was set, the live and similarity scores, and the error of a failed verification.
 */
public class WbFaceVerifyResult {
    private boolean success;
    private String liveRate, similarity;
    private WbFaceError error;

    public boolean isSuccess() {
        return success;
    }

    public void setIsSuccess(boolean success) {
        this.success = success;
    }

    public String getLiveRate() {
        return liveRate;
    }

    public void setLiveRate(String liveRate) {
        this.liveRate = liveRate;
    }

    public String getSimilarity() {
        return similarity;
    }

    public void setSimilarity(String similarity) {
        this.similarity = similarity;
    }

    public WbFaceError getError() {
        return error;
    }

    public void setError(WbFaceError error) {
        this.error = error;
    }
}
