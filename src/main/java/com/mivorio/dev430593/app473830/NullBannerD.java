/*
 * Banner helper where every operation declines: show and attach return false, height is zero and
 * isEnabled is false.
 */
package com.mivorio.dev430593.app473830;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerD extends BannerHelperBase {
    @Override
    public final boolean show(final Activity activity, final ViewGroup viewGroup, final int space) {
        return false;
    }
    @Override
    protected final boolean attach(final Activity activity, final View view) {
        return false;
    }
    @Override
    protected final int getHeight() {
        // A zero height leaves no space for this banner.
        return 0;
    }
    @Override
    protected final boolean isEnabled() {
        return false;
    }
}
