/*
 * Collects expectations about a JSON answer, then tests them all in check. Each kind of rule has
 * its own list, and check runs them in a fixed order: exact ints, then required non-null keys,
 * then true flags. The first failing rule returns false. A null answer fails, while a checker with
 * no rules passes any non-null object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a server answer: the values it must hold under given keys and the keys it must have.
 */
public class JsonChecker {
    /**
     * intKeys and intValues are parallel lists filled together in expect; index i of one pairs
     * with index i of the other.
     */
    private final List<String> intKeys = new ArrayList<>();
    private final List<Integer> intValues = new ArrayList<>();
    private final List<String> requiredKeys = new ArrayList<>();
    private final List<String> trueKeys = new ArrayList<>();

    /** The answer must hold the number under the key. */
    public void expect(int value, String key) {
        intKeys.add(key);
        intValues.add(value);
    }

    public void expectInt(int value, String key) {
        expect(value, key);
    }

    /** The answer must hold true under the key. */
    public void expectTrue(String key) {
        trueKeys.add(key);
    }

    /** The answer must have a non-null value under the key. */
    public void require(String key) {
        requiredKeys.add(key);
    }

    public void requireKey(String key) {
        require(key);
    }

    /** The key of the answer's data, which must be there. */
    public void dataKey(String key) {
        require(key);
    }

    public void resultKey(String key) {
        require(key);
    }

    public boolean check(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (int i = 0; i < intKeys.size(); i++) {
            String key = intKeys.get(i);
            // has() is needed because optInt gives 0 for a missing key, which would otherwise pass
            // an expected 0.
            if (!json.has(key) || json.optInt(key) != intValues.get(i)) {
                return false;
            }
        }
        for (String key : requiredKeys) {
            // isNull is true both for a missing key and for JSON null, so either one fails the
            // check.
            if (json.isNull(key)) {
                return false;
            }
        }
        for (String key : trueKeys) {
            // optBoolean is false for a missing key or a non-boolean value; the string "true"
            // still passes.
            if (!json.optBoolean(key)) {
                return false;
            }
        }
        return true;
    }
}
