/*
 * Opens the customer service screen and chooses between the plain customer service fragment and
 * the v5.4 fragment by looking for a marker in the URL. openCustomerService builds a marked URL
 * from an optional JSON config and hands it to CustomerServiceBuilder.start. start splits the
 * marker back out, copies query values into the launch arguments, reports an action code through
 * ActionReporter and launches the chosen fragment. The static orientation and customerVip fields
 * carry values between these steps and to other code, so they hold whatever the last call set.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.ActionReporter;
import cn.m4399.operate.support.AndroidVersion;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.support.ui.HtmlFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 客服的 Controller，识别 v5.4 以及更高版本的客服。
 */
public class CustomerServiceLauncher extends TranslucentFragment {
    /**
     * Reset to empty on each start and set to the URL's orientation value only when the v5.4 page
     * is chosen; it is null if that parameter is absent.
     */
    public static String orientation;
    /**
     * Set only when openCustomerService receives a config; it picks which code is reported for a
     * valid v5.4 link.
     */
    private static boolean customerVip = false;

    /**
     * 获取客服 Builder，配置且启动客服界面
     */
    public static CustomerServiceBuilder newBuilder() {
        return new CustomerServiceBuilder();
    }

    public void openCustomerService(Activity activity, String url, JSONObject config) {
        String title = ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_index_customer_service_web_title"));
        int navigation = 0;
        if (null != config) {
            // optString and optInt return empty text and 0 for missing keys, so a config without a
            // title replaces the default title with an empty one.
            title = config.optString("title");
            navigation = config.optInt("navigation");
            // Appends the ?sdk_54kf marker plus the encoded orientation and alternate_link, e.g.
            // URL u with orientation landscape and no fallback becomes
            // u?sdk_54kf&orientation=landscape&alternate_link=; without a config the URL stays
            // unmarked and start opens the plain fragment.
            url = url + "?sdk_54kf" + "&orientation=" + Uri.encode(config.optString("orientation")) + "&alternate_link=" + Uri.encode(config.optString("alternate_link"));
            customerVip = config.optBoolean("customer_vip");
        }

        HtmlFragment.Builder builder = CustomerServiceLauncher.newBuilder();
        builder.setFragment(CustomerServiceFragment.class);
        builder.setTitle(title);
        builder.setNavigation(navigation);
        builder.setUrl(url);
        builder.start(activity, OperateActivity.class);
    }

    public static class CustomerServiceBuilder extends Builder {
        /**
         * Stores everything before ?sdk_54kf under the key url, then adds every query parameter by
         * name; a parameter literally named url replaces the stripped link.
         */
        private Map<String, String> parseQuery(String url) {
            Map<String, String> query = new HashMap<>();

            String cardUrl = url.split("\\?sdk_54kf")[0];
            query.put("url", cardUrl);

            Uri uri = Uri.parse(url);
            for (String name : uri.getQueryParameterNames()) {
                query.put(name, uri.getQueryParameter(name));
            }
            return query;

        }

        @Override
        public void start(Activity activity, Class<? extends ActivityLauncher> launcher) {
            // 首先判断是否是5.4客服地址，判断标志为"sdk_54kf"
            boolean isValidLink = false;
            String link = args.getString(KEY_ENTRY_URL);
            orientation = "";
            // Only links that carry sdk_54kf are parsed; any other link launches fragmentClass
            // with the arguments left unchanged.
            if (!TextUtils.isEmpty(link) && link.contains("sdk_54kf")) {
                Map<String, String> urlQuery = parseQuery(link);
                // 如果 5.4 不支持，但是配置了兜底链接，则打开兜底链接
                if (AndroidVersion.sdkLevel < Build.VERSION_CODES.M && !TextUtils.isEmpty(urlQuery.get("alternate_link"))) {
                    // Below Android M, when a fallback link is given, it becomes the entry URL and
                    // the link is not counted as valid, so the caller's fragment opens instead of
                    // the v5.4 one.
                    args.putString(KEY_ENTRY_URL, urlQuery.get("alternate_link"));
                } else {
                    isValidLink = true;
                    // On M or later, or when there is no fallback, the marker and its parameters
                    // are cut off and the bare link is used.
                    args.putString(KEY_ENTRY_URL, urlQuery.get("url"));
                    if (!TextUtils.isEmpty(urlQuery.get("navigation"))
                            && urlQuery.get("navigation").matches("-?\\d+")) {
                        args.putInt(KEY_NAVIGATION, Integer.parseInt(urlQuery.get("navigation")));
                    }
                    if (!TextUtils.isEmpty(urlQuery.get("title"))) {
                        args.putString(KEY_FRAGMENT_TITLE, urlQuery.get("title"));
                    }

                    //屏幕方向控制
                    orientation = urlQuery.get("orientation");
                }
            }
            // Reports one of three fixed codes: for a valid link, customerVip picks between two of
            // them, and an invalid link reports the third.
            ActionReporter.report(isValidLink ? customerVip ? 61 : 100 : 98);

            // 有效且支持，直接打开5.4客服
            ActivityLauncher.LaunchBuilder builder = ActivityLauncher.with(activity, launcher);
            //  设置对应的Target
            builder.setTarget(isValidLink ? CustomerServiceFragment54.class : fragmentClass);
            // The arguments changed above are what the target fragment receives.
            builder.setArguments(args);
            builder.launch();
        }
    }

}
