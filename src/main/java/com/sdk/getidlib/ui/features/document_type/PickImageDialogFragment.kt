/*
 * Bottom sheet with a camera option and a library option, whose actions are given by the caller
 * through two function properties. A tap runs the matching function only if it has been assigned.
 * A tap on an unassigned option does nothing.
 */
package com.sdk.getidlib.ui.features.document_type

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.sdk.getidlib.R

class PickImageDialogFragment : BottomSheetDialogFragment() {


    /**
     * These are plain fields set by the caller, not read from savedInstanceState, so they must be
     * assigned on each instance before the sheet is used.
     */
    lateinit var pickImageFromCameraClicked: () -> Unit
    lateinit var pickImageFromLibraryClicked: () -> Unit

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog framework attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_pick_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews reads view, so it must run here, once the layout exists.
        initViews()
    }

    private fun initViews() {
        view!!.findViewById<TextView>(R.id.document_image_camera).apply {
            setOnClickListener {
                // The isInitialized check skips the call rather than throwing
                // UninitializedPropertyAccessException when no callback was set.
                if (::pickImageFromCameraClicked.isInitialized) pickImageFromCameraClicked()
            }
        }
        view!!.findViewById<TextView>(R.id.document_image_library).apply {
            setOnClickListener {
                if (::pickImageFromLibraryClicked.isInitialized) pickImageFromLibraryClicked()
            }
        }
    }
}
