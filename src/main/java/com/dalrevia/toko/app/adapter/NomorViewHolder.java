/*
 * Caches a row's child views keyed by their view id in a SparseArray, and holds the list position
 * last bound to that row. If a view is added under an id that is already present, the new view
 * replaces the old one. A null view is logged and ignored.
 */
package com.dalrevia.toko.app.adapter;

import android.util.SparseArray;
import android.view.View;

import com.dalrevia.toko.app.network.Logger;

public class NomorViewHolder {
    private static final String logTag = NomorViewHolder.class.getSimpleName();
    private SparseArray<View> views = null;
    private int position;

    public NomorViewHolder() {
        views = new SparseArray<View>();
    }

    public void putView(View v) {
        if (v == null) {
            Logger.logError(logTag, "set(View == null), ignore it !!!");
        } else {
            int id = v.getId();
            // When the id is already present, the last view put under it wins.
            if (views.get(id) != null) {
                Logger.logError(logTag, "set(View), id: " + v.getId() + " is already exist, so delete it.");
                views.delete(id);
            }
            views.put(id, v);
        }
    }

    public View getView(int id) {
        View res = views.get(id);
        // Returns null for an id that was never put; callers cast and use the result directly.
        if (res == null) {
            Logger.logDebug(logTag, "get(" + id + "), View res == NULL");
        }
        return res;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }
}
