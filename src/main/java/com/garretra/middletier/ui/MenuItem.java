/*
 * A plain holder filled through setters; the icon id, name and listener start as 0, null and null
 * until set, and the getters return exactly what was stored.
 */
package com.garretra.middletier.ui;

import android.view.View;

/**
 * One entry of an about-screen menu: an icon, a name and what a click does.
 */
public class MenuItem {
    private int iconId;
    private String name;
    private View.OnClickListener onClickListener;

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
