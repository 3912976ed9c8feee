// Stand-in for ru.terrakok.cicerone (Cicerone 5): small replacement written for this project, only the
// members the project calls.
package ru.terrakok.cicerone.commands

import ru.terrakok.cicerone.android.support.SupportAppScreen

/** A navigation step the navigator applies. */
interface Command

/** Opens the screen on top of the current one (added to the back stack under its key). */
class Forward(val screen: SupportAppScreen) : Command

/** Closes the current screen, or the activity when no screen is left. */
class Back : Command

/** Goes back to the screen with this key; a null screen, or one not in the stack, means the root. */
class BackTo(val screen: SupportAppScreen?) : Command
