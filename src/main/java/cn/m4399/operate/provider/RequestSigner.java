/*
 * sign returns the very map it receives and does not read url or secret, so changing the result
 * changes the caller's own parameters.
 */
package cn.m4399.operate.provider;

import java.util.Map;

/**
 * Signs the parameters of a request to url with a secret. The code names no signing scheme, so
 * the parameters go out as given.
 */
public class RequestSigner {

    public static Map<String, String> sign(String url, Map<String, String> params, String secret) {
        return params;
    }
}
