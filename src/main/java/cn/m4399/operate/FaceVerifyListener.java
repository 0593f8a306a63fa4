/*
 * Receives one face verification's outcome; RealNameApi calls it after sending its monitor report.
 */
package cn.m4399.operate;

/**
 * Hears the end of a face verification: code 200 when the face was verified, otherwise the
 * error's code, with its message and the verification's token.
 */
public interface FaceVerifyListener {
    void onResult(int code, String message, String token);
}
