// Stand-in for ru.terrakok.cicerone (Cicerone 5): small replacement written for this project, only the
// members the project calls.
package ru.terrakok.cicerone

/**
 * Where the activity attaches its navigator while it can show screens (setNavigator in onResume,
 * removeNavigator in onPause).
 */
interface NavigatorHolder {
    fun setNavigator(navigator: Navigator?)

    fun removeNavigator()
}
