/*
 * Fetches the one-key login ClientConfig from the server and caches it in this loader instance.
 * loadCached and loadCurrent both return the cached config when it has a provider table and
 * otherwise request it. reset clears the cache and requests again with reset=true. A successful
 * response without providers becomes failure 180. That failure, like any other, is reported as a
 * get_config error before the callback runs.
 */
package cn.m4399.operate.account.login;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.Reporter;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResourceUtils;

class ClientConfigLoader {
    /**
     * Built on the first request and then reused; the host, client id and package name are read
     * only at that moment.
     */
    private String configUrl;
    private ClientConfig cachedConfig;

    void reset() {
        this.cachedConfig = null;
        requestConfig(new Callback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                // Logs the field, which holds the new config only if the request succeeded with
                // providers; otherwise it stays null.
                Logger.verbose("****** 6 reset client config: %s", cachedConfig);
            }
        }, true);
    }

    void loadCached(Callback<ClientConfig> callback) {
        if (cachedConfig != null && cachedConfig.hasProviders()) {
            Logger.verbose("1.1.2 ****** Use cached client config: %s", cachedConfig);
            Logger.note("1.1.2 ====== Use cached client config");
            // A cache hit completes synchronously on the caller's thread with code 0.
            callback.onResult(new Result<ClientConfig>(0, true, "", cachedConfig));
        } else {
            requestConfig(callback, false);
        }
    }

    void loadCurrent(Callback<ClientConfig> callback) {
        if (cachedConfig != null && cachedConfig.hasProviders()) {
            Logger.verbose("****** 1.1.3 Use current client config: %s", cachedConfig);
            Logger.note("====== 1.1.3 Use current client config");
            callback.onResult(new Result<ClientConfig>(0, true, "", cachedConfig));
        } else {
            requestConfig(callback, false);
        }
    }

    private void requestConfig(final Callback<ClientConfig> callback, boolean reset) {
        final ApiRequest api = ApiRequest.create();
        api.setUrl(buildConfigUrl());
        api.addParam("reset", String.valueOf(reset));
        api.request(ClientConfig.class, new Callback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                Logger.verbose("****** 1.1.1 Init config callback: %s", result);
                Logger.trace("====== 1.1.1 Init config callback: %s", result.isSuccess());
                if (result.isSuccess()) {
                    ClientConfig data = result.getData();
                    if (data.hasProviders()) {
                        // Only configs with a provider table are cached, so after a failed or
                        // empty fetch the next load requests again.
                        cachedConfig = data;
                    } else {
                        result = new Result<>(180, false, ResourceUtils.stringId("m4399_login_error_config_miss"));
                        notifyError(result);
                    }
                } else {
                    notifyError(result);
                }
                // The callback runs on every path, after the cache update or the error report.
                callback.onResult(result);
            }
        });
    }

    private void notifyError(Result<?> result) {
        ErrorReport errorReport = new ErrorReport();
        errorReport.setAction("get_config");
        errorReport.setResult(result);
        Reporter.report(errorReport.build());
    }

    private String buildConfigUrl() {
        if (configUrl == null) {
            final ClientInfo info = ClientInfo.getInstance();
            final String clientId = info.getClientId();
            final String pkg = ApiUtil.getPackageName();

            // The signature covers clientId followed by the package name, in that order.
            configUrl = ApiUtil.resolveApiHost()
                    + "/user/sdk/android/v1.0/oneKey-config.html"
                    + "?clientId=" + clientId
                    + "&packageName=" + pkg
                    + "&sign=" + ApiUtil.sign(clientId, pkg);
        }
        return configUrl;
    }
}
