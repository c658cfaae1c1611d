package icepick;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for Icepick's Injector (icepick 3.x runtime), the base of the tree's hand-written
 * <Class>$$Icepick classes.
 */
public class Injector {

    /**
     * Base of every <Class>$$Icepick class. A class with no state of its own saves and restores
     * nothing.
     */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /**
     * Reads and writes the bundle under the injector's key prefix, so that fields of the same
     * name in different classes keep apart.
     */
    public static class Helper {
        private final String baseKey;

        /** No injector of the tree registers a bundler, so the map is not kept. */
        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(baseKey + key);
        }

        public void putInt(Bundle state, String key, int x) {
            state.putInt(baseKey + key, x);
        }

        public boolean getBoolean(Bundle state, String key) {
            return state.getBoolean(baseKey + key);
        }

        public void putBoolean(Bundle state, String key, boolean x) {
            state.putBoolean(baseKey + key, x);
        }

        public String getString(Bundle state, String key) {
            return state.getString(baseKey + key);
        }

        public void putString(Bundle state, String key, String x) {
            state.putString(baseKey + key, x);
        }

        public ArrayList<Integer> getIntegerArrayList(Bundle state, String key) {
            return state.getIntegerArrayList(baseKey + key);
        }

        public void putIntegerArrayList(Bundle state, String key, ArrayList<Integer> x) {
            state.putIntegerArrayList(baseKey + key, x);
        }
    }
}
