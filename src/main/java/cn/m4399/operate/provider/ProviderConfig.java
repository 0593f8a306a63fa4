/*
 * Parses the config answer into one immutable object per section. Each section is built from a
 * JSON object that is never null, so every field gets a value. isSuccess accepts only code 200,
 * and parse then fills every field at once.
 */
package cn.m4399.operate.provider;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * The server-given config that the provider loads at start, one section per part of the
 * library. A section the answer lacks is read as empty.
 */
public class ProviderConfig implements ResponseParser {
    public Game game;
    public Client client;
    public Box box;
    public GameBox gameBox;
    public Login login;
    public Features features;
    public Protocol protocol;
    public Activation activation;
    public Prompt activationPrompt;
    public UserCenter userCenter;
    /** The operate texts, read by OperateConfig.parse (AppConfigs.get). */
    public JSONObject operate;

    /**
     * Only code 200 counts as success; the JSON body is not checked.
     */
    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return code == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // Each section reads only its own key, so the order of these lines does not matter.
        game = new Game(section(json, "game"));
        client = new Client(section(json, "client"));
        box = new Box(section(json, "box"));
        gameBox = new GameBox(section(json, "gameBox"));
        login = new Login(section(json, "login"));
        features = new Features(section(json, "features"));
        protocol = new Protocol(section(json, "protocol"));
        activation = new Activation(section(json, "activation"));
        activationPrompt = new Prompt(section(json, "activationPrompt"));
        userCenter = new UserCenter(section(json, "userCenter"));
        // Kept as raw JSON so that its reader can parse it later; it is an empty object when
        // absent.
        operate = section(json, "operate");
    }

    /**
     * optJSONObject gives null when the key is missing or not an object, so an empty object is
     * used instead. A missing string then becomes "", an int 0 and a boolean false. For example,
     * {"login":{"webLogin":true}} gives login.webLogin true, login.popupEnabled false and game.key
     * "".
     */
    private static JSONObject section(JSONObject json, String name) {
        JSONObject section = json.optJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    public static class Game {
        public final String key, id;

        Game(JSONObject json) {
            key = json.optString("key");
            id = json.optString("id");
        }
    }

    public static class Client {
        public final String clientId, team;

        Client(JSONObject json) {
            clientId = json.optString("clientId");
            team = json.optString("team");
        }
    }

    public static class Box {
        public final String boxId, forumId, circleId;

        Box(JSONObject json) {
            boxId = json.optString("boxId");
            forumId = json.optString("forumId");
            circleId = json.optString("circleId");
        }
    }

    public static class GameBox {
        public final String packageName, downloadUrl;
        /**
         * Both are 0 when the answer leaves them out.
         */
        public final int giftBoxId, postBoardId;

        GameBox(JSONObject json) {
            packageName = json.optString("packageName");
            downloadUrl = json.optString("downloadUrl");
            giftBoxId = json.optInt("giftBoxId");
            postBoardId = json.optInt("postBoardId");
        }
    }

    public static class Login {
        /**
         * All three are false when the answer has no login section.
         */
        public final boolean popupEnabled, loginOptional, webLogin;

        Login(JSONObject json) {
            popupEnabled = json.optBoolean("popupEnabled");
            loginOptional = json.optBoolean("loginOptional");
            webLogin = json.optBoolean("webLogin");
        }
    }

    /** The comment prompt, and the activation checks that the start runs. */
    public static class Features {
        /**
         * All three default to false, so with no features section the start runs no activation
         * check and the comment prompt is off.
         */
        public final boolean commentEnabled, cdkeyActivation, exclusiveActivation;

        Features(JSONObject json) {
            commentEnabled = json.optBoolean("commentEnabled");
            cdkeyActivation = json.optBoolean("cdkeyActivation");
            exclusiveActivation = json.optBoolean("exclusiveActivation");
        }
    }

    public static class Protocol {
        public final String name;

        Protocol(JSONObject json) {
            name = json.optString("name");
        }
    }

    /** How the "get CD key" button opens its target (launchType 1-5). */
    public static class Activation {
        /**
         * Becomes 0 when the answer lacks it, which is outside the 1-5 range.
         */
        public final int launchType;
        public final String detailId, detailType, targetPackage, miniGameId, miniGamePackage,
                scheme, schemePackage, dialogTitle, getCdkText, confirmText;

        Activation(JSONObject json) {
            launchType = json.optInt("launchType");
            detailId = json.optString("detailId");
            detailType = json.optString("detailType");
            targetPackage = json.optString("targetPackage");
            miniGameId = json.optString("miniGameId");
            miniGamePackage = json.optString("miniGamePackage");
            scheme = json.optString("scheme");
            schemePackage = json.optString("schemePackage");
            dialogTitle = json.optString("dialogTitle");
            getCdkText = json.optString("getCdkText");
            confirmText = json.optString("confirmText");
        }
    }

    public static class Prompt {
        public final String message, buttonText, link;
        /**
         * Defaults to false.
         */
        public final boolean checkEnabled;

        Prompt(JSONObject json) {
            message = json.optString("message");
            buttonText = json.optString("buttonText");
            link = json.optString("link");
            checkEnabled = json.optBoolean("checkEnabled");
        }
    }

    public static class UserCenter {
        /**
         * An empty string when absent; FloatButton passes it on as it is.
         */
        public final String url;

        UserCenter(JSONObject json) {
            url = json.optString("url");
        }
    }
}
