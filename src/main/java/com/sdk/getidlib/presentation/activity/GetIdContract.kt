/*
 * Declares the view and presenter pair for the main SDK activity. The presenter receives a
 * context, a configuration with either a token or an API key, metadata, back presses and activity
 * results. The view carries out the toolbar mode changes, the main container layout and the
 * fragment clearing that the presenter decides on.
 */
package com.sdk.getidlib.presentation.activity

import android.content.Context
import android.content.Intent
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.presentation.global.BaseContract
import com.sdk.getidlib.ui.common.ActionBarMode
import java.util.Locale

interface GetIdContract {
    interface View : BaseContract.View {

        fun init()

        fun setupMainContainer(contentUnderToolbar: Boolean)

        fun clearFragmentManager()

        fun backToolbarMode()

        fun plusToolbarMode()

        fun doneToolbarMode()

        fun hideToolbarMode()

        fun onClickActionMenu()

    }

    interface Presenter : BaseContract.Presenter<View> {

        fun init(context: Context)

        /**
         * The two setData overloads put their parameters in a different order. This keeps a token
         * call and an API key call distinct on the JVM, even though both take two Strings and a
         * config.
         */
        fun setData(config: ConfigurationPreset?, token: String, url: String)

        fun setData(apiKey: String, url: String, config: ConfigurationPreset?)

        fun backPressed(countOfFragments: Int)

        fun setFirstActionBarMode()

        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

        fun onClickActionMenu()

        fun changeToolbarMode(toolbarMode: ActionBarMode)

        fun addMetadata(version: String?, locale: Locale?, deviceId: String?)
    }
}
