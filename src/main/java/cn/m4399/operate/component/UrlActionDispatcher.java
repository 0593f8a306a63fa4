/*
 * Routes a clicked link to an action chosen by its string prefix. handleClick sends customonclick:
 * links back through the callback and hands every other link to handleJump. handleJump tries its
 * prefixes in order: clipboard copy, feedback, customer service, game box pages, identity-card
 * authentication, and otherwise a generic web fragment. Titles and ids are cut out of the raw
 * string with indexOf, substring and replace rather than parsed as a URI, so each branch depends
 * on the exact parameter spelling. Because the checks run top to bottom, a link that matches an
 * earlier prefix never reaches a later branch.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.support.AndroidVersion;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.CheckUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.HtmlFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.AccountProvider;

/**
 * 处理web消息的click事件,按链接前缀分发到对应的操作
 */
public class UrlActionDispatcher {

    /**
     * The callback is used only for customonclick: links and receives a FAILED result; every other
     * link goes to handleJump with bubbleView as caller.
     */
    public static void handleClick(Activity activity, BubbleView bubbleView, String url, Callback<Void> callback) {
        if (url.startsWith("customonclick:")) {
            // 通知cp自定义的回调
            callback.onResult(new Result<Void>(Result.FAILED));
        } else {
            handleJump(activity, bubbleView, url);
        }
    }

    public static void handleJump(Activity activity, Object caller, String url) {
        if (url.startsWith("copy:")) {
            // 拷贝到剪贴板
            CheckUtils.copy(url.replace("copy:", ""));
            // The toast is shown after the text after copy: has been placed on the clipboard.
            Toast2.show(ResourceUtils.getStringId("m4399_ope_auth_copy_success"));
        } else if (url.startsWith("jump-to-feedback")) {
            // open feedback
            FeedbackLauncher.openFeedback(activity, url.contains("fullscreen"));
        } else if (url.startsWith("jump-to-server:") || url.startsWith("jump-to-54-server:")) {
            // open customer service.
            boolean support5_4 = url.startsWith("jump-to-server:");
            // Default title used when the link has no &title= part; jump-to-server: sets
            // support5_4 to true and jump-to-54-server: sets it to false.
            String title = ResourceUtils.getString(ResourceUtils.getStringId("m4399_ope_index_customer_service_web_title"));
            String serverUrl = url.replace(support5_4 ? "jump-to-server:" : "jump-to-54-server:", "");
            if (url.contains("&title=")) {
                String titleSource = url.substring(url.indexOf("&title=")).replace("&title=", "");
                // The title runs from after the first &title= to the next &, e.g.
                // jump-to-server:u?a=1&title=Help&b=2 gives Help.
                title = titleSource.indexOf("&") > 0 ? titleSource.substring(0, titleSource.indexOf("&")) : titleSource;
                if (support5_4) {
                    // Only jump-to-server: links lose the title piece, e.g. u?a=1&title=Help&b=2
                    // becomes u?a=1&b=2; the 54 form keeps it in the URL.
                    serverUrl = serverUrl.replace("&title=" + title, "");
                }
            }
            HtmlFragment.Builder server = CustomerServiceLauncher.newBuilder();
            // jump-to-server: always uses CustomerServiceFragment; jump-to-54-server: uses
            // CustomerServiceFragment54 on Android M or later and the plain fragment below M.
            // CustomerServiceBuilder.start may still replace the target when the URL carries
            // sdk_54kf.
            server.setFragment((support5_4 || AndroidVersion.sdkLevel < Build.VERSION_CODES.M) ?
                    CustomerServiceFragment.class : CustomerServiceFragment54.class);
            server.setTitle(title);
            server.setUrl(serverUrl);
            server.start(activity, OperateActivity.class);
        } else if (url.startsWith("jump-to-circle")) {
            // open circle
            GameBoxLauncher box = new GameBoxLauncher();
            // Each game box branch creates a new GameBoxLauncher, selects one destination and
            // launches it from the activity.
            box.openCircle();
            box.launch(activity);
        } else if (url.startsWith("jump-to-strategy")) {
            // open strategy
            GameBoxLauncher box = new GameBoxLauncher();
            box.openStrategy();
            box.launch(activity);
        } else if (url.startsWith("jump-to-dynamic")) {
            // open dynamic
            GameBoxLauncher box = new GameBoxLauncher();
            box.openDynamic();
            box.launch(activity);
        } else if (url.startsWith("jump-to-gift")) {
            // open gift
            GameBoxLauncher box = new GameBoxLauncher();
            // The gift box id comes from the current account's game box info.
            box.openGift(AccountProvider.getInstance().getAccountInfo().gameBox.giftBoxId);
            box.launch(activity);
        } else if (url.startsWith("jump-to-website")) {
            // open website
            GameBoxLauncher box = new GameBoxLauncher();
            box.openWebsite();
            box.launch(activity);
        } else if (url.startsWith("jump-to-post-detail:")) {
            // open post
            String postId = url.replace("jump-to-post-detail:", "");
            GameBoxLauncher box = new GameBoxLauncher();
            // The text after the prefix is parsed as the integer post id; the board id comes from
            // the account's game box info.
            box.openPostDetail(Integer.parseInt(postId),
                    AccountProvider.getInstance().getAccountInfo().gameBox.postBoardId,
                    "extra_a_label_click");
            box.launch(activity);
        } else if (url.startsWith("jump-to-post-coupon:")) {
            // open coupon
            String couponId = url.replace("jump-to-post-coupon:", "");
            GameBoxLauncher box = new GameBoxLauncher();
            box.openPostCoupon(couponId);
            box.launch(activity);
        } else if (url.startsWith("jump-to-game-box-activies:")) {
            // open board
            String boardUrl = url.replace("jump-to-game-box-activies:", "");
            Uri activityUri = Uri.parse(boardUrl);
            GameBoxLauncher box = new GameBoxLauncher();
            // The activity id is the last path segment without .html, e.g. a board URL ending in
            // /123.html gives 123; the full board URL is passed as well.
            box.openGameBoxActivity(Integer.parseInt(activityUri.getLastPathSegment().replace(".html", "")),
                    boardUrl);
            box.launch(activity);
        } else if (url.startsWith("jump-to-game-box-tool:")) {
            // open tool
            try {
                GameBoxLauncher gameBoxLauncher;
                String toolInfo = url.replace("jump-to-game-box-tool:", "");
                String toolTitle = null;
                String toolName;
                String toolId = "-1";
                if (url.contains("&game-box-tool-id=")) {
                    toolName = toolInfo.substring(0, toolInfo.indexOf("&game-box-tool-id="));
                    // 18 is the length of &game-box-tool-id=, e.g.
                    // calc&game-box-tool-id=7&game-box-tool-title=Calc gives name calc and id 7
                    // after the cut at the next &.
                    toolId = toolInfo.substring(toolInfo.indexOf("&game-box-tool-id=") + 18);
                    if (toolId.contains("&")) {
                        toolId = toolId.substring(0, toolId.indexOf("&"));
                    }
                } else {
                    // Without an id, the name runs up to &game-box-tool-title= or is the whole
                    // remainder, and the id stays -1.
                    toolName = url.contains("&game-box-tool-title=") ? toolInfo.substring(0,
                            toolInfo.indexOf("&game-box-tool-title=")) : toolInfo;
                }
                if (url.contains("&game-box-tool-title=")) {
                    // 21 is the length of &game-box-tool-title=; the title takes everything after
                    // it, including any later & parameters, e.g. Calc in the example above.
                    toolTitle = toolInfo.substring(toolInfo.indexOf("&game-box-tool-title=") + 21);
                }
                gameBoxLauncher = new GameBoxLauncher();
                gameBoxLauncher.setToolTitle(toolTitle);
                gameBoxLauncher.setToolName(toolName);
                gameBoxLauncher.openTool(Integer.parseInt(toolId), toolTitle, toolName);
                gameBoxLauncher.launch(activity);
            } catch (Exception e) {
                // Any parse or launch error is printed, so the click does nothing.
                e.printStackTrace();
            }
        } else if (url.startsWith("jump-to-auth-H5:")) {
            String fragmentUrl = url.replace("jump-to-auth-H5:", "");
            boolean isLX = true;
            // -1 means neither orientation marker is present; landscape maps to 0 and portrait to
            // 1, and the matched marker is removed from the URL.
            int orientation = -1;
            String title = null;
            if (fragmentUrl.contains("&bindIdCardFragmentOrientation=landscape")) {
                fragmentUrl = fragmentUrl.replace("&bindIdCardFragmentOrientation=landscape", "");
                orientation = 0;
            } else if (fragmentUrl.contains("&bindIdCardFragmentOrientation=portrait")) {
                fragmentUrl = fragmentUrl.replace("&bindIdCardFragmentOrientation=portrait", "");
                orientation = 1;
            }
            if (fragmentUrl.contains("&jump-to-auth-H5-title=")) {
                title = fragmentUrl.substring(fragmentUrl.indexOf("&jump-to-auth-H5-title=")).replace("&jump-to-auth-H5-title=", "");
                // The title is everything after &jump-to-auth-H5-title=; the key and then the
                // title text are removed, e.g. x?a=1&jump-to-auth-H5-title=Verify becomes x?a=1
                // with title Verify.
                fragmentUrl = fragmentUrl.replace("&jump-to-auth-H5-title=", "").replace(title, "");
            }
            BindIdCardFragment.launch(activity, isLX, orientation, title, fragmentUrl, new Callback<Void>() {
                // 不需要回调处理
                @Override
                public void onResult(Result<Void> result) {
                }
            });
        } else {
            String customTitle = null;
            if (url.contains("&android-custom-title=")) {
                // Any other link opens in a TranslucentFragment; a custom title takes the rest of
                // the URL after &android-custom-title=.
                customTitle = url.substring(url.indexOf("&android-custom-title=")).replace("&android-custom-title=", "");
            }
            HtmlFragment.Builder web = HtmlFragment.newBuilder();
            web.setFragment(TranslucentFragment.class);
            // Navigation is 1 without a custom title and 0 with one.
            web.setNavigation(customTitle == null ? 1 : 0);
            web.setTitle(customTitle);
            // The key and the title are removed before loading, e.g.
            // p?x=1&android-custom-title=News opens p?x=1 titled News.
            web.setUrl(customTitle != null ? url.replace("&android-custom-title=" + customTitle, "") : url);
            web.start(activity, OperateActivity.class);
        }
    }

}
