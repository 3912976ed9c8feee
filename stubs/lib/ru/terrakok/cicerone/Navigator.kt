// Stand-in for ru.terrakok.cicerone (Cicerone 5): small replacement written for this project, only the
// members the project calls.
package ru.terrakok.cicerone

import ru.terrakok.cicerone.commands.Command

/**
 * Applies navigation commands to the screen, in the order given.
 */
interface Navigator {
    fun applyCommands(commands: Array<Command>?)
}
