// Stand-in for ru.terrakok.cicerone (Cicerone 5): small replacement written for this project, only the
// members the project calls. In Java, as the library is, so Kotlin reads getScreenKey() as screenKey.
package ru.terrakok.cicerone.android.support;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;

/**
 * A navigation target: a fragment, or an activity intent when getActivityIntent returns one.
 */
public abstract class SupportAppScreen {

    public String getScreenKey() {
        return getClass().getName();
    }

    public Fragment getFragment() {
        return null;
    }

    public Intent getActivityIntent(Context context) {
        return null;
    }
}
