/*
 * Reads the client id from AccountProvider's config on every call, so it needs that config to be
 * set first.
 */
package cn.m4399.operate.account.login;

import cn.m4399.operate.provider.AccountProvider;

/**
 * The game's client, as the provider's config gives it at start.
 */
public class ClientInfo {
    private static final ClientInfo INSTANCE = new ClientInfo();

    public static ClientInfo getInstance() {
        return INSTANCE;
    }

    public String getClientId() {
        return AccountProvider.getInstance().getConfig().client.clientId;
    }
}
