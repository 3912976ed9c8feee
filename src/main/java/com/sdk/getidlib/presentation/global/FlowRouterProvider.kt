/*
 * Supplies the flow router from the shared Cicerone navigation holder; calling it before the
 * factory's di is set throws.
 */
package com.sdk.getidlib.presentation.global

import com.sdk.getidlib.app.navigation.FlowRouter
import com.sdk.getidlib.config.GetIDFactory

internal object FlowRouterProvider : () -> FlowRouter {
    override operator fun invoke(): FlowRouter {
        return GetIDFactory.di!!.ciceroneNavigation.router()
    }
}
