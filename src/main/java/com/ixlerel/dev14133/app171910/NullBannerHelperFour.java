/*
 * Banner helper that never displays anything: it reports zero height and is never loaded.
 */
package com.ixlerel.dev14133.app171910;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerHelperFour extends BannerHelperBase {

    @Override
    protected final int getHeight() {
        return 0;
    }

    @Override
    public final boolean showBanner(Activity activity, ViewGroup topLayout, int scrollFlagsType) {
        // Returns false for any activity, layout or scroll flags, so the banner always counts as
        // not shown.
        return false;
    }

    @Override
    protected final boolean hideBanner(final Activity activity, final View view) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }
}
