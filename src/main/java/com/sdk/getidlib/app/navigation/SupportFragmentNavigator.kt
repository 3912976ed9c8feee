/*
 * Builds a Cicerone support navigator that places fragments in the container view. It reports each
 * created screen's key to an optional listener. It runs pending fragment transactions right after
 * each command batch. It also sets custom animations on each transaction it sets up.
 */
package com.sdk.getidlib.app.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.sdk.getidlib.R
import ru.terrakok.cicerone.android.support.SupportAppNavigator
import ru.terrakok.cicerone.android.support.SupportAppScreen
import ru.terrakok.cicerone.commands.Command

/**
 * Specific support fragment configurations
 * */
internal class SupportFragmentNavigator {

    fun initNavigator(
        activity: FragmentActivity,
        fragmentManager: FragmentManager,
        navigatorListener: NavigatorListener?
    ): SupportAppNavigator {
        return object : SupportAppNavigator(
            activity,
            fragmentManager,
            R.id.container
        ) {

            override fun createFragment(screen: SupportAppScreen?): Fragment {
                val screenKey = screen?.screenKey
                // A null or blank key is not reported, but the superclass still creates the
                // fragment.
                if (!screenKey.isNullOrBlank()) {
                    navigatorListener?.currentScreen(screenKey)
                }
                return super.createFragment(screen)
            }

            override fun applyCommands(commands: Array<Command>?) {
                super.applyCommands(commands)
                // This forces the batch's committed transactions to run now, so the fragment
                // manager's state is current when applyCommands returns.
                fragmentManager.executePendingTransactions()
            }

            override fun setupFragmentTransaction(
                command: Command?,
                currentFragment: Fragment?,
                nextFragment: Fragment?,
                fragmentTransaction: FragmentTransaction?
            ) {
                super.setupFragmentTransaction(
                    command, currentFragment,
                    nextFragment, fragmentTransaction
                )

                // The four animators are set after the superclass setup, in the order enter, exit,
                // pop enter and pop exit.
                fragmentTransaction?.setCustomAnimations(
                    R.animator.enter_from_end,
                    R.animator.exit_to_start,
                    R.animator.enter_from_start,
                    R.animator.exit_to_end
                )
            }
        }
    }
}
