/*
 * Maps the device's SIM operator code to a carrier constant and supplies each carrier's label,
 * privacy-text and logo resources. It also drives one-key login. login loads the client config,
 * asks it for the provider name that applies to the current carrier, builds that provider,
 * initialises it and, on a zero status, starts its login. A failure other than cancel or
 * switch-method advances the config's provider index and recurses until the list runs out. Other
 * has no resources and builds no provider, so login on an unrecognised SIM ends with 80103.
 */
package cn.m4399.operate.account.login;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.CmLoginHelper;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginUiConfig;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.TianyiLoginManager;
import cn.m4399.operate.account.login.core.LoginManager;
import cn.m4399.operate.account.login.core.LoginProvider;
import cn.m4399.operate.account.onekey.wo.WoLoginSdk;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ParamMap;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;

public enum CarrierType {
    Mobile {
        @Override
        public int getSpLoginRes() {
            return ResourceUtils.stringId("m4399_login_sp_mobile");
        }

        @Override
        public int getPrivacyRes() {
            return ResourceUtils.stringId("m4399_login_privacy_protocol_mobile");
        }

        @Override
        public int getDefaultLogoRes() {
            return ResourceUtils.drawableId("m4399_mobile_account_default_app_logo");
        }
    },
    Unicom {
        @Override
        public int getSpLoginRes() {
            return ResourceUtils.stringId("m4399_login_sp_unicom");
        }

        @Override
        public int getPrivacyRes() {
            return ResourceUtils.stringId("m4399_login_privacy_protocol_unicom");
        }

        @Override
        public int getDefaultLogoRes() {
            return ResourceUtils.drawableId("unicom_account_default_app_logo");
        }
    },
    Telecom {
        @Override
        public int getSpLoginRes() {
            return ResourceUtils.stringId("m4399_login_sp_telecom");
        }

        @Override
        public int getPrivacyRes() {
            return ResourceUtils.stringId("m4399_login_privacy_protocol_telecom");
        }

        @Override
        public int getDefaultLogoRes() {
            return ResourceUtils.drawableId("ct_account_default_app_logo");
        }
    },
    Other {
        @Override
        public int getSpLoginRes() {
            return 0;
        }

        @Override
        public int getPrivacyRes() {
            return 0;
        }

        @Override
        public int getDefaultLogoRes() {
            return 0;
        }

        @Override
        public LoginProvider createLoginHelper(String carrierValue) {
            return null;
        }
    };

    /**
     * Resource ids are looked up by name on each call; Other returns 0 from all three getters.
     */
    public abstract int getSpLoginRes();

    public abstract int getPrivacyRes();

    public abstract int getDefaultLogoRes();

    /**
     * Turns a provider name from the client config into a new provider instance; any name not
     * listed gives null, which login reports as 80103.
     */
    public LoginProvider createLoginHelper(String carrierValue) {
        switch (carrierValue) {
            case "CmUnicom":
            case "CmMobile":
            case "CmTelecom":
                return new CmLoginHelper(carrierValue);
            case "CtTelecom":
            case "CtMobile":
                return new TianyiLoginManager(carrierValue);
            case "WoUnicom":
                return new WoLoginSdk();
            default:
                break;
        }
        return null;
    }

    /**
     * The one-key login of the SIM's carrier: loads the client config and tries its providers for
     * the carrier in turn. The listener hears the user, or the failure that ends it: the config's
     * (180 when it can't be decoded), 80103 without a provider, 80200 cancel, 80201 another way.
     */
    public static void login(final Activity activity, final LoginListener listener) {
        new ClientConfigLoader().loadCached(new Callback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                if (result.isSuccess()) {
                    login(activity, result.getData(), listener);
                } else {
                    LoginManager.notifyFailure(listener, result.getCode(), result.getMessage());
                }
            }
        });
    }

    /**
     * Makes one attempt with the provider at the config's current index. The index lives on the
     * config object, so the recursive retries below step through the same list.
     */
    private static void login(final Activity activity, final ClientConfig config, final LoginListener listener) {
        final CarrierType carrier = getCurrent();
        // The lower-cased enum name ("mobile", "unicom", "telecom", "other") keys both the alias
        // table and the handler table inside getCarrierValue.
        final LoginProvider provider = carrier.createLoginHelper(config.getCarrierValue(carrier.name().toLowerCase()));
        if (provider == null) {
            LoginManager.notifyFailure(listener, 80103, ResourceUtils.getString("m4399_login_error_not_init"));
            return;
        }
        // Wraps the caller's listener to add fallback. Example: a carrier list of three entries,
        // index 0 fails with 180, so hasMoreProviders sees 2 > 0, the index moves to 1 and login
        // recurses. At index 2, 2 > 2 is false and the failure reaches the caller. Codes 80200 and
        // 80201 always go straight to the caller.
        final LoginListener next = new LoginListener() {
            @Override
            public void onResult(Result<UserModel> result) {
                int code = result.getCode();
                if (!result.isSuccess() && code != 80200 && code != 80201 && config.hasMoreProviders()) {
                    config.nextProvider();
                    login(activity, config, listener);
                } else {
                    listener.onResult(result);
                }
            }
        };
        // Registers the provider and the wrapping listener with the shared login manager before
        // init starts.
        LoginManager.getInstance().setProvider(provider, next);
        provider.init(config, new StatusCallback() {
            // init reports a missing key (180) or its pre-login status: the first status decides
            private boolean heard;

            @Override
            public void onStatus(long code, String message) {
                // Later status reports are dropped, so each attempt starts login at most once.
                if (heard) {
                    return;
                }
                heard = true;
                if (code == 0) {
                    // Results go to the wrapper rather than the caller, so a failed provider login
                    // can still fall back to the next provider.
                    provider.login(activity, config, new LoginUiConfig(), next, null);
                } else {
                    // The long status is narrowed to int and routed through the wrapper, so an
                    // init failure may also trigger the next provider.
                    LoginManager.notifyFailure(next, (int) code, message);
                }
            }
        });
    }

    /**
     * Keyed by lower-cased carrier name and giving the key under which the config stores that
     * carrier's provider list; "other" has no entry.
     */
    public static final ParamMap<String, String> carrierAliases;

    static {
        carrierAliases = new ParamMap<>();
        carrierAliases.append("mobile", "");
        carrierAliases.append("unicom", "");
        carrierAliases.append("telecom", "tianyi");
    }

    /**
     * Falls back to "unknown" for Other, which has no alias entry.
     */
    public static String getCarrierName() {
        final String carrier = getCurrent().name().toLowerCase();
        return carrierAliases.opt(carrier, "unknown");
    }

    /**
     * Operator codes are MCC+MNC strings. Any code not listed, including the empty string returned
     * when there is no telephony service, gives Other.
     */
    public static CarrierType getCurrent() {
        String operator = getSimOperator();
        Logger.verbose("", operator);
        // CM 中国移动：46000/46002/46004/46007；
        if ("46000".equals(operator) || "46002".equals(operator)
                || "46004".equals(operator) || "46007".equals(operator)) {
            return Mobile;
        } // 中国联通：46001/46006/46009
        else if ("46001".equals(operator) || "46006".equals(operator)
                || "46009".equals(operator)) {
            return Unicom;
        } // 中国电信：46003/46005/46011
        else if ("46003".equals(operator) || "46005".equals(operator)
                || "46011".equals(operator)) {
            return Telecom;
        } else {
            return Other;
        }
    }

    /**
     * Uses the same code groups as getCurrent but returns the alias string for a raw operator
     * code; unlisted codes give "unknown".
     */
    public static String getCarrierCode(String operator) {
        final String code;
        // CM 中国移动：46000/46002/46004/46007；
        if ("46000".equals(operator) || "46002".equals(operator)
                || "46004".equals(operator) || "46007".equals(operator)) {
            code = "";
        } // 中国联通：46001/46006/46009
        else if ("46001".equals(operator) || "46006".equals(operator)
                || "46009".equals(operator)) {
            code = "";
        } // 中国电信：46003/46005/46011
        else if ("46003".equals(operator) || "46005".equals(operator)
                || "46011".equals(operator)) {
            code = "tianyi";
        } else {
            code = "unknown";
        }
        return code;
    }

    /**
     * Returns an empty string when the telephony service is unavailable, which getCurrent then
     * treats as Other.
     */
    public static String getSimOperator() {
        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = "";
        if (tm != null) {
            operator = tm.getSimOperator();
        }
        return operator;
    }

    /**
     * Logs the current carrier's label and the message from resource info, formatted through the
     * m4399_login_3rd_info string.
     */
    public static void logCarrierInfo(Activity activity, int info) {
        final String carrier = ResourceUtils.getString(getCurrent().getSpLoginRes());
        final String message = ResourceUtils.getString(info);

        Logger.info(ResourceUtils.formatString(ResourceUtils.stringId("m4399_login_3rd_info"),carrier,message));
    }

}
