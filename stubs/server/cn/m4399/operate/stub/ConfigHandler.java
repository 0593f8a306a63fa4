/*
 * Keeps a static table of config JSON by game key, filled once when the class loads, and answers
 * each config request by looking up the game_key parameter in that table. The two gated games are
 * deep copies of game-example's config with a changed key and one extra feature flag, so the
 * example entry has to be stored before them. The table is a ConcurrentHashMap, so tests can add
 * games while requests are being answered.
 */
package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The provider's config at start (AccountProvider.start, /openapiv2/config-index.html): the
 * stand-in's own config for the game key sent; an unknown key gets code 404.
 */
public class ConfigHandler implements StubServer.Handler {
    /**
     * The key of the full example config. The gated games' configs are copied from this entry.
     */
    public static final String GAME_KEY = "game-example";
    /** Games whose config turns one activation check on. */
    public static final String CDKEY_GAME_KEY = "game-cdkey", EXCLUSIVE_GAME_KEY = "game-exclusive";
    /** Config by game key; tests may add games of their own. */
    public static final Map<String, JSONObject> GAMES = new ConcurrentHashMap<>();

    static {
        // JSONObject.put declares the checked JSONException, so the whole fill is wrapped. A
        // failure becomes an IllegalStateException, which stops the class from initializing.
        try {
            // The example config names its own key inside "game", so the key in the table and the
            // key in the answer agree.
            GAMES.put(GAME_KEY, new JSONObject()
                    .put("game", new JSONObject().put("key", GAME_KEY).put("id", "1001"))
                    .put("client", new JSONObject().put("clientId", "2001").put("team", "example"))
                    .put("box", new JSONObject().put("boxId", "3001").put("forumId", "3002").put("circleId", "3003"))
                    .put("gameBox", new JSONObject().put("packageName", "com.m4399.gamecenter")
                            .put("downloadUrl", "https://download.example/gamecenter.apk")
                            .put("giftBoxId", 4001).put("postBoardId", 4002))
                    .put("login", new JSONObject().put("popupEnabled", true).put("loginOptional", false).put("webLogin", true))
                    .put("features", new JSONObject().put("commentEnabled", true))
                    .put("protocol", new JSONObject().put("name", "protocol-1"))
                    .put("activation", new JSONObject().put("launchType", 1).put("dialogTitle", "Activation")
                            .put("getCdkText", "Get a key").put("confirmText", "Activate"))
                    .put("activationPrompt", new JSONObject().put("message", "Activate the game first")
                            .put("buttonText", "Go").put("link", "https://m.openapi.example/activation.html")
                            .put("checkEnabled", false))
                    .put("userCenter", new JSONObject().put("url", "https://m.openapi.example/usercenter/index.html"))
                    .put("operate", new JSONObject().put("apk_download_url", "https://download.example/gamecenter.apk")
                            .put("logo", "https://img.example/gamecenter.png").put("card", "Game center")
                            .put("tips", new JSONObject().put("game_box_switch", "Install the game center to switch accounts"))
                            .put("download", prompt("Download the game center", "Get the <a href=\"https://m.openapi.example/gamecenter.html\">game center</a> for more"))
                            .put("upgrade", prompt("Upgrade the game center", "A new game center is out"))));
            // This line must come after the example entry is stored. Otherwise gated would get
            // null from GAMES.get(GAME_KEY), and its toString call would throw a
            // NullPointerException.
            GAMES.put(CDKEY_GAME_KEY, gated(CDKEY_GAME_KEY, "cdkeyActivation"));
            GAMES.put(EXCLUSIVE_GAME_KEY, gated(EXCLUSIVE_GAME_KEY, "exclusiveActivation"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** game-example's config under another key, with the named activation check on. */
    private static JSONObject gated(String key, String check) throws Exception {
        // Going through text gives a deep copy, so setting the key and the flag below leaves
        // game-example's nested "game" and "features" objects unchanged.
        JSONObject config = new JSONObject(GAMES.get(GAME_KEY).toString());
        config.getJSONObject("game").put("key", key);
        // The copy's features then hold commentEnabled plus the named flag, for example
        // cdkeyActivation true for game-cdkey.
        config.getJSONObject("features").put(check, true);
        return config;
    }

    /** A download / upgrade prompt's texts: title, tips and its two buttons. */
    private static JSONObject prompt(String title, String tips) throws Exception {
        // The buttons carry names only, in the order Later, then Download.
        return new JSONObject().put("title", title).put("tips", tips).put("buttons", new JSONArray()
                .put(new JSONObject().put("name", "Later")).put(new JSONObject().put("name", "Download")));
    }

    @Override
    public JSONObject answer(StubServer.Request request) throws Exception {
        // String.valueOf turns a null game_key into the text "null". That text finds no entry
        // unless a test adds one under that name, and ConcurrentHashMap.get is never handed a null
        // key, which would make it throw.
        JSONObject config = GAMES.get(String.valueOf(request.params.get("game_key")));
        if (config == null) {
            return new JSONObject().put("code", 404).put("message", "unknown game key");
        }
        // The stored object is put into the answer without a copy, so a test that edits a GAMES
        // entry changes what later requests get.
        return new JSONObject().put("code", 200).put("message", "ok").put("result", config);
    }
}
