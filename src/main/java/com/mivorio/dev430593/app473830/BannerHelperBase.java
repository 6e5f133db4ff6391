package com.mivorio.dev430593.app473830;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad network. show puts a banner into the given layout and returns whether it did.
 */
abstract class BannerHelperBase {

    public abstract boolean show(Activity activity, ViewGroup viewGroup, int space);

    protected abstract boolean attach(Activity activity, View view);

    protected abstract int getHeight();

    protected abstract boolean isEnabled();
}
