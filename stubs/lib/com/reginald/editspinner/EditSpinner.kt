// Stand-in for com.reginald.editspinner.EditSpinner: small replacement written for this project, only
// the members the project calls.
package com.reginald.editspinner

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ListAdapter
import android.widget.ListPopupWindow
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

/**
 * A text field with a drop-down list of an adapter's items: a tap opens the list when it has
 * items, and a picked item's text goes into the field (text watchers see it as any other edit).
 */
class EditSpinner(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private var adapter: ListAdapter? = null
    private var isEditable = true

    private val popup: ListPopupWindow by lazy {
        ListPopupWindow(context).apply {
            anchorView = this@EditSpinner
            isModal = true
            setOnItemClickListener { parent, _, position, _ ->
                setText(parent.getItemAtPosition(position)?.toString())
                dismiss()
            }
        }
    }

    fun setAdapter(adapter: ListAdapter?) {
        this.adapter = adapter
        popup.setAdapter(adapter)
    }

    fun setDropDownBackgroundResource(resId: Int) {
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, resId))
    }

    /** Shown at the end of the field; null removes it. */
    fun setDropDownDrawable(drawable: Drawable?) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
    }

    /** A field that is not editable takes no typing (no soft keyboard, no input connection). */
    fun setEditable(editable: Boolean) {
        isEditable = editable
        showSoftInputOnFocus = editable
        isCursorVisible = editable
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        return if (isEditable) super.onCreateInputConnection(outAttrs) else null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP && isEnabled && (adapter?.count ?: 0) > 0) {
            popup.show()
        }
        return handled
    }
}
