// Stand-in for ru.terrakok.cicerone (Cicerone 5): small replacement written for this project, only the
// members the project calls.
package ru.terrakok.cicerone.android.support

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import ru.terrakok.cicerone.Navigator
import ru.terrakok.cicerone.commands.Back
import ru.terrakok.cicerone.commands.BackTo
import ru.terrakok.cicerone.commands.Command
import ru.terrakok.cicerone.commands.Forward

/**
 * Applies commands with fragment transactions into the container: each opened screen is a back
 * stack entry named by its screen key.
 */
open class SupportAppNavigator(
    private val activity: FragmentActivity,
    private val fragmentManager: FragmentManager,
    private val containerId: Int
) : Navigator {

    /**
     * Back stack names as they will be once the transactions of this batch run (commit is
     * asynchronous, so the fragment manager's own count lags behind within a batch).
     */
    private val localStack = mutableListOf<String>()

    override fun applyCommands(commands: Array<Command>?) {
        fragmentManager.executePendingTransactions()
        localStack.clear()
        for (index in 0 until fragmentManager.backStackEntryCount) {
            localStack.add(fragmentManager.getBackStackEntryAt(index).name.orEmpty())
        }
        commands?.forEach { applyCommand(it) }
    }

    protected open fun createFragment(screen: SupportAppScreen?): Fragment {
        return screen?.getFragment()
            ?: throw IllegalArgumentException("Screen ${screen?.screenKey} gives no fragment")
    }

    /**
     * Called before the fragment is put in the transaction, so animations set here apply to it.
     */
    protected open fun setupFragmentTransaction(
        command: Command?,
        currentFragment: Fragment?,
        nextFragment: Fragment?,
        fragmentTransaction: FragmentTransaction?
    ) {
    }

    private fun applyCommand(command: Command) {
        when (command) {
            is Forward -> forward(command)
            is Back -> back()
            is BackTo -> backTo(command)
        }
    }

    private fun forward(command: Forward) {
        val screen = command.screen
        val activityIntent = screen.getActivityIntent(activity)
        if (activityIntent != null) {
            activity.startActivity(activityIntent)
            return
        }
        val fragment = createFragment(screen)
        val transaction = fragmentManager.beginTransaction()
        setupFragmentTransaction(command, fragmentManager.findFragmentById(containerId), fragment, transaction)
        transaction
            .replace(containerId, fragment)
            .addToBackStack(screen.screenKey)
            .commit()
        localStack.add(screen.screenKey)
    }

    private fun back() {
        if (localStack.isNotEmpty()) {
            fragmentManager.popBackStack()
            localStack.removeAt(localStack.lastIndex)
        } else {
            activity.finish()
        }
    }

    private fun backTo(command: BackTo) {
        val screenKey = command.screen?.screenKey
        val index = if (screenKey == null) -1 else localStack.lastIndexOf(screenKey)
        if (index >= 0) {
            // Pops every entry above the last one with this name.
            fragmentManager.popBackStack(screenKey, 0)
            while (localStack.size > index + 1) {
                localStack.removeAt(localStack.lastIndex)
            }
        } else if (localStack.isNotEmpty()) {
            // A null name with INCLUSIVE pops the whole back stack.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            localStack.clear()
        }
    }
}
