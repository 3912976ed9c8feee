// Stand-in for ru.terrakok.cicerone (Cicerone 5): small replacement written for this project, only the
// members the project calls.
package ru.terrakok.cicerone

/**
 * Ties a router to the holder its navigator is set on; both share the router's command buffer.
 */
class Cicerone<T : Router> private constructor(val router: T) {

    val navigatorHolder: NavigatorHolder
        get() = router.commandBuffer

    companion object {
        fun <T : Router> create(customRouter: T): Cicerone<T> = Cicerone(customRouter)
    }
}
