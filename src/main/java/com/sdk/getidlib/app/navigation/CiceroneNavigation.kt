/*
 * Holds one lazily created Cicerone built on FlowRouter, so that its router and navigator holder
 * are connected.
 */
package com.sdk.getidlib.app.navigation

import ru.terrakok.cicerone.Cicerone

/**
 * Configure Cicerone navigation
 * */
internal class CiceroneNavigation {

    fun navigatorHolder() = cicerone.navigatorHolder

    fun router() = cicerone.router

    private val cicerone: Cicerone<FlowRouter> by lazy {
        Cicerone.create(FlowRouter())
    }
}
