/*
 * Shared base for the guideline screens, where each subclass supplies an SVG asset name, rule
 * texts and an agree action. When the activity is created, it fills the rules list, loads the SVG
 * into a transparent WebView with JavaScript enabled and wires both next controls. It then
 * attaches itself to the presenter and starts it. When the presenter sends a design, the same
 * asset is read as text, recoloured by the presenter and loaded into the WebView again.
 */
package com.sdk.getidlib.ui.features.guideline

import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.R
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.presentation.features.guidelines.BaseGuidelineContract
import com.sdk.getidlib.ui.global.BaseFragment
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

abstract class BaseGuidelineFragment : BaseFragment<BaseGuidelineContract.Presenter>(),
    BaseGuidelineContract.View {

    override val layoutRes: Int = R.layout.fragment_selfie_guideline

    /**
     * Views are set up before the presenter gets the view and starts, so any callbacks the
     * presenter makes from onStart find the list and WebView in place.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setViews()
        presenter.view = this
        presenter.onStart()

    }

    private fun setViews() {
        val rulesAdapter: GuidelineRulesAdapter = GuidelineRulesAdapter(getRules())
        requireView().findViewById<RecyclerView>(R.id.rulesList).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = rulesAdapter
        }
        requireView().findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
        }
        requireView().findViewById<WebView>(R.id.webView).addJavascriptInterface(
            WebAppInterface(),
            "Android"
        )
        // This first load shows the raw asset; it is replaced once a design arrives.
        requireView().findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/${getSvg()}")
        // Fully transparent ARGB, so the screen background shows around the image.
        requireView().findViewById<WebView>(R.id.webView).setBackgroundColor(0x00000000)
        requireView().findViewById<AppCompatImageView>(R.id.ivGuidelineNext).setOnClickListener {
            clickAgree()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvGuidelineNext).setOnClickListener {
            clickAgree()
        }
    }

    // The presenter knows the design only from here on, so the guideline image is shown again
    // with its colours.
    override fun setDesignColorSchema(design: DesignColorSchema) {
        super.setDesignColorSchema(design)
        loadSvg()?.let {
            requireView().findViewById<WebView>(R.id.webView)
                .loadDataWithBaseURL("file:///android_asset/", it, "image/svg+xml", "utf-8", null)
        }
    }

    abstract fun getSvg(): String

    abstract fun getRules(): List<String>

    abstract fun clickAgree()

    // Bridge object exposed to the page's JavaScript under the name "Android".
    class WebAppInterface {
        @JavascriptInterface
        fun showToast(toast: String?) {
        }
    }

    // Reads the SVG asset and lets the presenter apply the design colors to it.
    private fun loadSvg(): String? {
        // On IOException this returns null, so setDesignColorSchema keeps the uncoloured image.
        return try {
            val sb = StringBuilder()
            val reader =
                BufferedReader(InputStreamReader(requireActivity().assets.open(getSvg())))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                sb.append(line).append('\n')
            }
            reader.close()
            // The presenter's returned string is the value of the try and becomes the WebView
            // content.
            presenter.updateDesignColor(sb.toString())
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

}
