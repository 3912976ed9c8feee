/*
 * Shows a screen offering two ways to supply a document image, from the gallery or from the
 * camera, and hands each tap to the presenter. The presenter comes from GetIDFactory's dependency
 * container, receives this fragment as its view, and is started before any click listeners are
 * attached.
 */
package com.sdk.getidlib.ui.features.document_type

import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.sdk.getidlib.R
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.features.document_type.PickDocumentImageContract
import com.sdk.getidlib.ui.global.BaseFragment

class PickDocumentImageFragment :
    BaseFragment<PickDocumentImageContract.Presenter>(),
    PickDocumentImageContract.View {

    override val layoutRes: Int = R.layout.fragment_pick_document_image
    /**
     * Resolved on first access, which is in onActivityCreated; if GetIDFactory.di is still null
     * then, the !! throws a NullPointerException.
     */
    override val presenter: PickDocumentImageContract.Presenter by lazy {
        GetIDFactory.di!!
                .presentation
                .pickDocumentImage()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view is assigned before onStart so the presenter can call back into this fragment
        // while starting.
        presenter.view = this
        presenter.onStart()
        setViews()
    }

    private fun setViews() {
        view!!.findViewById<AppCompatTextView>(R.id.tvPickDocumentFromGallery).setOnClickListener {
            presenter.showDocumentImageLibrary()
        }
        // The camera icon and the camera label both call showDocumentImageCamera, so either one
        // works as a tap target.
        view!!.findViewById<AppCompatImageView>(R.id.ivPickDocumentFromCamera).setOnClickListener {
            presenter.showDocumentImageCamera()
        }
        view!!.findViewById<AppCompatTextView>(R.id.tvPickDocumentFromCamera).setOnClickListener {
            presenter.showDocumentImageCamera()
        }
    }
}
