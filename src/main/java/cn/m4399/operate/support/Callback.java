package cn.m4399.operate.support;

/**
 * The one answer type of the library's asynchronous work.
 */
public interface Callback<T> {
    void onResult(Result<T> result);
}
