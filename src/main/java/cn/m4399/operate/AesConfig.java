package cn.m4399.operate;

/**
 * Names of the AES key and IV.
 */
public final class AesConfig {
    /**
     * Name of the AES key.
     */
    public static String keyName = "aes_key";

    /**
     * Name of the AES IV.
     */
    public static String ivName = "aes_iv";
}
