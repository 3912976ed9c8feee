/*
 * Shows a dialog with a header, a message and an optional icon, which the user can only dismiss.
 * newInstance puts the texts into the fragment arguments, and withIcon adds the icon flag and
 * resource to the same bundle. onCreate copies them into fields, and initViews writes the fields
 * into the inflated layout. The OK button only dismisses.
 */
package com.sdk.getidlib.ui.dialog.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.sdk.getidlib.R
import com.sdk.getidlib.ui.global.BaseDialog

class MessageDialog : BaseDialog(), View.OnClickListener {

    private var header: String? = null
    private var message: String? = null
    private var withIcon: Boolean = false

    @DrawableRes
    private var iconRes: Int = 0

    /**
     * Must be called on an instance from newInstance, because it writes into the existing
     * arguments and fails when there are none. It returns this so calls can be chained.
     */
    fun withIcon(@DrawableRes iconRes: Int): MessageDialog {
        arguments!!.run {
            putBoolean(withIconKey, true)
            putInt(iconResKey, iconRes)
            arguments = this
        }
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments take priority over saved state, and the saved-state branch runs only when the
        // fragment has no arguments. A missing header or message becomes an empty string.
        if (arguments != null) {
            header = arguments!!.getString(headerKey, "")
            message = arguments!!.getString(messageKey, "")
            withIcon = arguments!!.getBoolean(withIconKey, false)
            if (withIcon) {
                iconRes = arguments!!.getInt(iconResKey)
            }
        } else if (savedInstanceState != null) {
            header = savedInstanceState.getString(headerKey, "")
            message = savedInstanceState.getString(messageKey, "")
            withIcon = savedInstanceState.getBoolean(withIconKey, false)
            if (withIcon) {
                iconRes = savedInstanceState.getInt(iconResKey)
            }
        }
    }

    /**
     * Saves all four fields so that a dialog without arguments can rebuild itself in onCreate.
     * iconRes is written even when withIcon is false.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(headerKey, header)
        outState.putString(messageKey, message)
        outState.putBoolean(withIconKey, withIcon)
        outState.putInt(iconResKey, iconRes)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initViews(view: View) {
        val textHeader: TextView = view.findViewById(R.id.header)
        val textMessage: TextView = view.findViewById(R.id.message)
        val buttonOk: TextView = view.findViewById(R.id.button_ok)
        val icView: ImageView = view.findViewById(R.id.icon)
        textHeader.text = header
        textMessage.text = message
        buttonOk.setOnClickListener(this@MessageDialog)
        // Without an icon the view is GONE, so it takes no layout space.
        if (withIcon) {
            icView.visibility = View.VISIBLE
            icView.setImageResource(iconRes)
        } else {
            icView.visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.button_ok -> {
                dismiss()
            }
        }
    }

    companion object {
        private const val headerKey: String = "header"
        private const val messageKey: String = "message"
        private const val withIconKey: String = "withIcon"
        private const val iconResKey: String = "iconRes"

        /**
         * Only the header and message go into the arguments; the icon is added afterwards through
         * withIcon, as in newInstance(h, m).withIcon(res).
         */
        fun newInstance(header: String, message: String): MessageDialog {
            val result = MessageDialog()
            val args = Bundle()
            args.putString(headerKey, header)
            args.putString(messageKey, message)
            result.arguments = args
            return result
        }
    }
}
