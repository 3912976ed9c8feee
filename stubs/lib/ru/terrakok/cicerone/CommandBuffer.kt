// Stand-in for ru.terrakok.cicerone (Cicerone 5): small replacement written for this project, only the
// members the project calls.
package ru.terrakok.cicerone

import android.os.Handler
import android.os.Looper
import ru.terrakok.cicerone.commands.Command

/**
 * Keeps the router's commands until a navigator is set, then hands them on in arrival order.
 * Everything runs on the main thread: commands sent from another thread are posted there.
 */
internal class CommandBuffer : NavigatorHolder {

    private var navigator: Navigator? = null
    private val pendingCommands = ArrayDeque<Array<Command>>()
    private var isApplying = false

    override fun setNavigator(navigator: Navigator?) {
        this.navigator = navigator
        applyPendingCommands()
    }

    override fun removeNavigator() {
        navigator = null
    }

    fun executeCommands(commands: Array<Command>) {
        val mainLooper = Looper.getMainLooper()
        if (Looper.myLooper() == mainLooper) {
            pendingCommands.addLast(commands)
            applyPendingCommands()
        } else {
            Handler(mainLooper).post { executeCommands(commands) }
        }
    }

    /**
     * A command sent while a batch is being applied (for example from a fragment the batch just
     * created) waits for that batch to end, then is applied by the same loop.
     */
    private fun applyPendingCommands() {
        if (isApplying) return
        isApplying = true
        try {
            while (pendingCommands.isNotEmpty()) {
                val currentNavigator = navigator ?: break
                currentNavigator.applyCommands(pendingCommands.removeFirst())
            }
        } finally {
            isApplying = false
        }
    }
}
