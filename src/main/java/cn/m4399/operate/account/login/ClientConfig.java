/*
 * Holds the one-key login config returned by the server: per-provider app ids, secrets and API
 * addresses, plus a JSON object of ordered provider-type lists keyed by carrier. parse decrypts
 * the "config" string (Base64, then DES/CBC) and reads its "app", "api" and "provider" sections.
 * getCarrierValue turns a carrier and providerIndex into a provider name, and nextProvider and
 * hasMoreProviders let CarrierType step through that list. getCarrierValue sets carrierKey, which
 * hasMoreProviders reads, so it must be called first.
 */
package cn.m4399.operate.account.login;

import android.util.Base64;

import androidx.annotation.NonNull;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.ParamMap;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig implements ResponseParser,Serializable {
    private String ctKey;   // 天翼
    private String ctSecret;
    private String ctApi;
    private String woKey;    // wo
    private String woSecret;
    private String woApi;
    private String cmKey;
    private String cmSecret;
    private String cmApi;
    /**
     * Alias key last resolved by getCarrierValue; hasMoreProviders checks the list under this key,
     * so it answers for whichever carrier was asked for last.
     */
    private String carrierKey;
    /**
     * Position in the current carrier's provider array. It starts at 0, only grows through
     * nextProvider and returns to 0 through resetProviderIndex.
     */
    private int providerIndex;

    private JSONObject providersByCarrier;

    private static final byte[] ENC_IV;
    /**
     * Keyed by lower-cased carrier name, each entry maps the provider-type strings sent by the
     * server to provider names that CarrierType.createLoginHelper understands.
     */
    private static final ParamMap<String, CarrierMap> carrierHandlers;

    /**
     * Raw-typed map whose append goes through add, casting keys and values to String, so a
     * non-string entry fails with ClassCastException.
     */
    private static final class CarrierMap extends ParamMap {
        @Override
        public ParamMap append(Object key, Object value) {
            add((String) key, (String) value);
            return this;
        }

        public CarrierMap add(String key, String value) {
            super.append(key, value);
            return this;
        }
    }

    static {
        byte[] b = new byte[]{};
        ENC_IV = b;

        carrierHandlers = new ParamMap<String, CarrierMap>();
        final CarrierMap mc = new CarrierMap();
        mc.add("", "CmMobile");
        mc.add("tianyi", "CtMobile");  //天翼
        carrierHandlers.append("mobile", mc);

        final CarrierMap uc = new CarrierMap();
        uc.add("", "CmUnicom");
        uc.add("", "WoUnicom");
        carrierHandlers.append("unicom", uc);

        final CarrierMap tc = new CarrierMap();
        tc.add("", "CmTelecom");
        tc.add("tianyi", "CtTelecom"); //中国电信ct
        carrierHandlers.append("telecom", tc);

    }



    //天翼
    public String getCtKey() {
        return ctKey;
    }

    public String getCtSecret() {
        return ctSecret;
    }

    public String getCtApi() {
        return ctApi;
    }

    // wo

    public String getWoKey() {
        return woKey;
    }

    public String getWoSecret() {
        return woSecret;
    }

    public String getWoApi() {
        return woApi;
    }

    //cm
    public String getCmKey() {
        return cmKey;
    }

    public String getCmSecret() {
        return cmSecret;
    }

    public String getCmApi() {
        return cmApi;
    }


    @Override
    public void parse(JSONObject result) {
        try {
            final JSONObject entry;
            String config = result.optString("config");
            // decrypt returns "{}" on any failure, so a bad payload leaves providersByCarrier
            // null; the loader then reports it as error 180 through hasProviders.
            config = decrypt(config);
            entry = new JSONObject(config);

            JSONObject appObj = entry.optJSONObject("app");
            if (appObj != null) {
                // ct
                JSONObject ctObj = appObj.optJSONObject("tianyi");
                if (ctObj != null) {
                    ctKey = ctObj.optString("appId");
                    ctSecret = ctObj.optString("secret");
                }
                JSONObject woObj = appObj.optJSONObject("");
                if (woObj != null) {
                    woKey = woObj.optString("appId");
                    woSecret = woObj.optString("secret");
                }
                JSONObject cmObj = appObj.optJSONObject("");
                if (cmObj != null) {
                    cmKey = cmObj.optString("appId");
                    cmSecret = cmObj.optString("secret");
                }
            }

            JSONObject apiObj = entry.optJSONObject("api");
            if (apiObj != null) {
                ctApi = apiObj.optString("tianyi");
                woApi = apiObj.optString("");
                cmApi = apiObj.optString("");
            }

            // A missing "provider" section leaves null, which hasProviders reports as false.
            providersByCarrier = entry.optJSONObject("provider");
        } catch (final JSONException e) {
            // Decrypted text that is not valid JSON ends parsing here, leaving every field unset.
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSuccess(int code,JSONObject result){
        JsonChecker checker = new JsonChecker();
        checker.expect(100, "code");
        checker.require("result");
        return checker.check(result);
    }


    private String decrypt(String value) {
        try {
            //过滤\
            value = value.replaceAll("\\\\", "");

            byte[] keyBytes = "".getBytes("utf-8");
            DESKeySpec spec = new DESKeySpec(keyBytes);

            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(spec);
            Cipher decipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            IvParameterSpec iv = new IvParameterSpec(ENC_IV);
            decipher.init(Cipher.DECRYPT_MODE, key, iv);

            byte[] base64 = Base64.decode(value.getBytes("utf-8"), Base64.NO_WRAP);
            byte[] plainText = decipher.doFinal(base64);

            return new String(plainText, "utf-8");
        } catch (final Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Example: for "unicom" it looks up the alias key, the unicom handler map and the array stored
     * under that key. The entry at providerIndex is then translated through the handler map. A
     * missing map or array, or a type not in the map, gives "".
     */
    public String getCarrierValue(final String carrierType) {
        if (providersByCarrier == null) {
            return "";
        }
        String key = CarrierType.carrierAliases.get(carrierType);

        if (key == null || providersByCarrier == null){
            return "";
        }

        // Stored before the array is checked, so a carrier without a list makes hasMoreProviders
        // answer false.
        carrierKey = key;

        final ParamMap options = carrierHandlers.get(carrierType);
        final JSONArray providers = providersByCarrier.optJSONArray(key);

        if (options != null && providers != null && providers.length() > 0) {
            // An index past the end yields the optString default, which is then looked up like any
            // other type.
            String providerType = providers.optString(providerIndex, "");

            return (String) options.opt(providerType, "");
        }
        return "";
    }

    public void nextProvider() {
        ++providerIndex;
    }
    public void resetProviderIndex(){
        this.providerIndex = 0;
    }

    public boolean hasMoreProviders() {
        // True while at least one entry lies beyond providerIndex: a length-3 list at index 1
        // gives 2 > 1, true; at index 2 it gives false.
        return providersByCarrier != null && providersByCarrier.optJSONArray(carrierKey) != null && providersByCarrier.optJSONArray(carrierKey).length()-1 > providerIndex;
    }

    boolean hasProviders() {
        return providersByCarrier != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "ClientConfig{" +
                "ctKey='" + ctKey + '\'' +
                ", ctSecret='***'" +
                ", ctApi='" + ctApi + '\'' +
                ", woKey='" + woKey + '\'' +
                ", woSecret='***'" +
                ", woApi='" + woApi + '\'' +
                ""+cmKey+'\'' +
                ", cmKey='***'" +
                ", cmApi='" + cmApi + '\'' +
                ", providers=" + providersByCarrier +
                '}';
    }
}
