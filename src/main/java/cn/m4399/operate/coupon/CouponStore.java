/*
 * Keeps a JSON object of coupon states in preferences under KEY and parses it on the first data()
 * call. Changes made to the returned object persist only once save() writes its text back.
 */
package cn.m4399.operate.coupon;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.Prefs;

/**
 * The coupon states the user-center pages sync ("uid-key" to a state number), kept in the
 * library's preferences. Read on first use, so it is created before the library starts.
 */
public class CouponStore {
    static final String KEY = "key_coupon_store";
    private JSONObject data;

    public JSONObject data() {
        if (data == null) {
            try {
                data = new JSONObject(Prefs.getString(KEY, "{}"));
            } catch (JSONException e) {
                // Unparsable stored text starts an empty store, and the next save overwrites it.
                data = new JSONObject();
            }
        }
        return data;
    }

    public void save() {
        Prefs.putString(KEY, data().toString());
    }
}
