// Stand-in for ru.terrakok.cicerone (Cicerone 5): small replacement written for this project, only the
// members the project calls.
package ru.terrakok.cicerone

import ru.terrakok.cicerone.android.support.SupportAppScreen
import ru.terrakok.cicerone.commands.Back
import ru.terrakok.cicerone.commands.BackTo
import ru.terrakok.cicerone.commands.Command
import ru.terrakok.cicerone.commands.Forward

/**
 * Sends navigation commands; they wait in the command buffer while no navigator is set.
 */
open class Router {

    internal val commandBuffer = CommandBuffer()

    /** Opens the screen on top of the current one. */
    fun navigateTo(screen: SupportAppScreen) {
        executeCommands(Forward(screen))
    }

    /** Closes the current screen; on the last one the activity goes back (finishes). */
    fun exit() {
        executeCommands(Back())
    }

    /** Closes every screen of the chain and then the activity. */
    fun finishChain() {
        executeCommands(BackTo(null), Back())
    }

    private fun executeCommands(vararg commands: Command) {
        commandBuffer.executeCommands(arrayOf(*commands))
    }
}
