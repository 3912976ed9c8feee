/*
 * Shows a two-button dialog with a header, a message, optional button labels and an optional
 * image, and reports the user's choice through two callbacks. The texts and image live in the
 * fragment arguments; onCreate reads them into fields and initViews writes them into the layout.
 * The callbacks are held only in fields. A button press sets clicked, dismisses the dialog and
 * runs its callback, while any other dismissal runs the negative callback from onDismiss.
 */
package com.sdk.getidlib.ui.dialog.permission

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.sdk.getidlib.R
import com.sdk.getidlib.ui.global.BaseDialog

class PermissionDialog : BaseDialog(), View.OnClickListener {

    private var header: String? = null
    private var message: String? = null
    private var positive: String? = null
    private var negative: String? = null
    private var withImage: Boolean = false

    @DrawableRes
    private var imageRes: Int = 0
    /**
     * The callbacks are set only by newInstance and are not saved with the state. A dialog the
     * system recreates therefore has null blocks, and its buttons only dismiss it.
     */
    private var positiveBlock: (() -> Unit)? = null
    private var negativeBlock: (() -> Unit)? = null
    /**
     * Either button sets this before dismiss() so that onDismiss, which runs for every dismissal,
     * does not fire negativeBlock again, for example after a positive press.
     */
    private var clicked: Boolean = false

    /**
     * Adds the image flag and resource to the existing arguments. If the dialog has no arguments,
     * nothing is stored and the image stays hidden. It returns this so calls can be chained.
     */
    fun withIcon(@DrawableRes imageRes: Int): PermissionDialog {
        val b = arguments
        b?.run {
            putBoolean(withImageKey, true)
            putInt(imageResKey, imageRes)
        }
        arguments = b
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments take priority over saved state. A missing header or message becomes an empty
        // string, while missing labels stay null so the layout's own button texts remain.
        if (arguments != null) {
            header = arguments!!.getString(headerKey, "")
            message = arguments!!.getString(messageKey, "")
            positive = arguments!!.getString(positiveKey)
            negative = arguments!!.getString(negativeKey)
            withImage = arguments!!.getBoolean(withImageKey, false)
            // imageRes defaults to 0 when absent and is used only when withImage is true.
            imageRes = arguments!!.getInt(imageResKey)
        } else if (savedInstanceState != null) {
            header = savedInstanceState.getString(headerKey, "")
            message = savedInstanceState.getString(messageKey, "")
            positive = savedInstanceState.getString(positiveKey)
            negative = savedInstanceState.getString(negativeKey)
            withImage = savedInstanceState.getBoolean(withImageKey, false)
            imageRes = savedInstanceState.getInt(imageResKey)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putString(headerKey, header)
            putString(messageKey, message)
            // Null labels and an unused image resource are left out, so on restore they read back
            // as null and 0, which matches their defaults.
            if (positive != null) putString(positiveKey, positive)
            if (negative != null) putString(negativeKey, negative)
            putBoolean(withImageKey, withImage)
            if (withImage) putInt(imageResKey, imageRes)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_permission, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initViews(view: View) {
        val textHeader: TextView = view.findViewById(R.id.header)
        val textMessage: TextView = view.findViewById(R.id.message)
        val buttonPositive: TextView = view.findViewById(R.id.button_positive)
        val buttonNegative: TextView = view.findViewById(R.id.button_negative)
        val imView: ImageView = view.findViewById(R.id.image)
        if (withImage) {
            imView.visibility = View.VISIBLE
            imView.setImageResource(imageRes)
        } else imView.visibility = View.GONE
        textHeader.text = header
        textMessage.text = message
        if (positive != null) buttonPositive.text = positive
        if (negative != null) buttonNegative.text = negative
        buttonPositive.setOnClickListener(this@PermissionDialog)
        buttonNegative.setOnClickListener(this@PermissionDialog)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.button_positive -> {
                clicked = true
                dismiss()
                positiveBlock?.invoke()
            }
            R.id.button_negative -> {
                clicked = true
                dismiss()
                negativeBlock?.invoke()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Dismissing without pressing a button counts as a negative answer
        if (!clicked) negativeBlock?.invoke()
        super.onDismiss(dialog)
    }

    companion object {
        private const val headerKey: String = "header"
        private const val messageKey: String = "message"
        private const val positiveKey: String = "positive"
        private const val negativeKey: String = "negative"
        private const val withImageKey: String = "withImage"
        private const val imageResKey: String = "imageRes"

        fun newInstance(
            header: String,
            message: String,
            positiveBlock: () -> Unit,
            negativeBlock: (() -> Unit)? = null
        ): PermissionDialog {
            val result = PermissionDialog()
            result.arguments = Bundle().apply {
                putString(headerKey, header)
                putString(messageKey, message)
            }
            // negativeBlock may be null, and in that case declining or dismissing runs nothing.
            result.positiveBlock = positiveBlock
            result.negativeBlock = negativeBlock
            return result
        }

        /**
         * Works like the first overload but adds custom button labels. The first overload always
         * sets arguments, so the label block always runs.
         */
        fun newInstance(
            header: String,
            message: String,
            positive: String,
            negative: String,
            positiveBlock: () -> Unit,
            negativeBlock: (() -> Unit)? = null
        ): PermissionDialog {
            return newInstance(header, message, positiveBlock, negativeBlock).apply {
                arguments?.apply {
                    putString(positiveKey, positive)
                    putString(negativeKey, negative)
                    arguments = this
                }
            }
        }
    }
}
