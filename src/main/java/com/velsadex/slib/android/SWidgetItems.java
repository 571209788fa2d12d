/*
 * Keeps a persisted list of provider-id, widget-id and item-id triples. One lazily created
 * instance loads it from SConfigsBase as JSON, and every change rewrites the whole list through
 * save. An entry with widget id 0 is a pending choice recorded by add before the widget's id is
 * known. update later gives such an entry its real widget id. Lookups return 0 or null when
 * nothing matches.
 */
package com.velsadex.slib.android;

import com.google.gson.Gson;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SWidgetItems {
    private static final String TAG = "SWidgetItems";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) SLog.log(TAG + ": " + msg);
    }

    private static SWidgetItems sInstance;
    private final List<WidgetItemPair> mWidgetItemPairs = new ArrayList<>();

    // Field names are the JSON keys: d = provider id, w = widget id, t = item id
    public static class WidgetItemPair {
        int d;
        int t;
        int w;

        /**
         * Private, so instances come only from Gson during load and from add or update.
         */
        private WidgetItemPair() {}
    }

    private SWidgetItems() {
        load();
    }

    /**
     * Walks backward so each removal doesn't shift entries still to be visited. It drops pairs
     * whose widget or item id is 0, including pending entries from add, while null entries stay.
     */
    private void clearEmpty() {
        for (int i = mWidgetItemPairs.size() - 1; i >= 0; i--) {
            WidgetItemPair pair = mWidgetItemPairs.get(i);
            if (pair != null) {
                if (pair.w == 0 || pair.t == 0) {
                    mWidgetItemPairs.remove(i);
                }
            }
        }
    }

    public static SWidgetItems getInstance() {
        if (sInstance == null) {
            sInstance = new SWidgetItems();
        }
        return sInstance;
    }

    /**
     * The list is cleared before parsing, so a parse error or a null result leaves it empty. The
     * early return on null skips clearEmpty, which has nothing to do then.
     */
    private void load() {
        String json = SConfigsBase.getWidgetItemPairListJson();
        log("LOAD json: " + json);
        Gson gson = new Gson();
        try {
            mWidgetItemPairs.clear();
            WidgetItemPair[] array = gson.fromJson(json, WidgetItemPair[].class);
            if (array == null) return;
            mWidgetItemPairs.addAll(Arrays.asList(array));
            log("misrobin mWidgetItemPairs " + mWidgetItemPairs.size());
        } catch (Exception e) {
            log("Exception: " + e);
        }
        clearEmpty();
        log("LOAD size: " + mWidgetItemPairs.size());
    }

    /**
     * The array is null only if toArray threw, and in that case nothing is stored.
     */
    private void save() {
        WidgetItemPair[] array = null;
        try {
            array = mWidgetItemPairs.toArray(new WidgetItemPair[0]);
        } catch (Exception e) {
            log("Exception: " + e);
        }
        if (array == null) return;
        Gson gson = new Gson();
        String json = gson.toJson(array);
        log("SAVE json: " + json);
        SConfigsBase.setWidgetItemPairListJson(json);
    }

    /**
     * An item id of 0 is ignored. The provider's existing pending entry is reused, so each
     * provider has at most one. For example, add(5, 7) then add(5, 9) leaves a single {d:5, w:0,
     * t:9}.
     */
    public void add(int providerId, int itemId) {
        if (itemId == 0) return;
        boolean dirty = false;
        for (WidgetItemPair pair : mWidgetItemPairs) {
            if (pair != null && pair.d == providerId && pair.w == 0) {
                pair.t = itemId;
                dirty = true;
                break;
            }
        }
        if (!dirty) {
            WidgetItemPair pair = new WidgetItemPair();
            pair.d = providerId;
            pair.w = 0;
            pair.t = itemId;
            mWidgetItemPairs.add(pair);
        }
        log("ADD at update: " + providerId + ", " + itemId);
        save();
    }

    /**
     * Breaks right after the removal, because continuing a for-each over a list that has just
     * changed would throw. A successful delete also drops pending entries through clearEmpty.
     */
    public void delete(int providerId, int widgetId) {
        boolean dirty = false;
        for (WidgetItemPair pair : mWidgetItemPairs) {
            if (pair != null && pair.d == providerId && pair.w == widgetId) {
                mWidgetItemPairs.remove(pair);
                dirty = true;
                break;
            }
        }
        if (dirty) {
            clearEmpty();
            save();
        }
    }

    public int getItemId(int providerId, int widgetId) {
        for (WidgetItemPair pair : mWidgetItemPairs) {
            if (pair != null && pair.d == providerId && pair.w == widgetId) {
                return pair.t;
            }
        }
        return 0;
    }

    /**
     * An itemId of 0 matches every entry of the provider, pending ones included, which contribute
     * widget id 0. Returns null rather than an empty array.
     */
    public int[] getWidgetIds(int providerId, int itemId) {
        List<Integer> widgetIds = new ArrayList<>();
        for (WidgetItemPair pair : mWidgetItemPairs) {
            if (pair != null && pair.d == providerId) {
                if (itemId == 0 || pair.t == itemId) {
                    widgetIds.add(pair.w);
                }
            }
        }
        if (widgetIds.size() <= 0) return null;

        int[] intIds = new int[widgetIds.size()];
        for (int i = 0; i < widgetIds.size(); i++) {
            intIds[i] = widgetIds.get(i);
        }
        return intIds;
    }

    /**
     * Only positive ids are applied. For example, onUpdate calls update(5, 0, 12, 0): if 12 is
     * already recorded, it becomes the matched widget and nothing changes. Otherwise the pending
     * {5, 0, t} entry is renamed to {5, 12, t} and saved. With no pending entry, nothing is added
     * because widgetId is 0.
     */
    public void update(int providerId, int widgetId, int newWidgetId, int itemId) {
        log("Update: " + providerId + ", " + widgetId + ", " + newWidgetId + ", " + itemId);
        if (widgetId == 0 && newWidgetId == 0 && itemId == 0) return;
        // Equal old and new ids leave nothing to rename, so only the item may change.
        if (widgetId != 0 && widgetId == newWidgetId) {
            newWidgetId = 0;
        }
        if (newWidgetId > 0) {
            // The new id is already recorded: treat it as the current one
            for (WidgetItemPair pair : mWidgetItemPairs) {
                if (pair != null && pair.d == providerId && pair.w == newWidgetId) {
                    widgetId = newWidgetId;
                    newWidgetId = 0;
                    break;
                }
            }
        }
        boolean dirty = false;
        boolean find = false;
        for (WidgetItemPair pair : mWidgetItemPairs) {
            if (pair != null && pair.d == providerId && pair.w == widgetId) {
                if (newWidgetId > 0) {
                    pair.w = newWidgetId;
                    dirty = true;
                }
                if (itemId > 0) {
                    pair.t = itemId;
                    dirty = true;
                }
                find = true;
                break;
            }
        }
        // Adds an entry only when a real widget id is known. Its item may be 0, and clearEmpty
        // drops such an entry on the next load or delete.
        if (!find && widgetId > 0) {
            WidgetItemPair pair = new WidgetItemPair();
            pair.d = providerId;
            pair.w = widgetId;
            pair.t = itemId;
            mWidgetItemPairs.add(pair);
            dirty = true;
        }
        log("Update here: " + providerId + ", " + widgetId + ", " + newWidgetId + ", " + itemId);
        if (dirty) {
            log("SAVE at update: " + widgetId + ", " + newWidgetId + ", " + itemId);
            save();
        }
    }
}
