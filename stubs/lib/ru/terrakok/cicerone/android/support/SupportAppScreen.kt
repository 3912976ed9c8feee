// Stand-in for ru.terrakok.cicerone (Cicerone 5): small replacement written for this project, only the
// members the project calls.
package ru.terrakok.cicerone.android.support

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * A navigation target: a fragment, or an activity intent when getActivityIntent returns one.
 */
abstract class SupportAppScreen {

    /**
     * The key read as a property (`screen.screenKey`); callers also call and override
     * getScreenKey(), which the library offers as a Java getter, so both forms are kept.
     */
    val screenKey: String
        @JvmName("screenKeyValue") get() = getScreenKey()

    open fun getScreenKey(): String = javaClass.name

    open fun getFragment(): Fragment? = null

    open fun getActivityIntent(context: Context?): Intent? = null
}
