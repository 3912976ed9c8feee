/*
 * Hosts the whole verification flow in one activity. onCreate reads the launch extras and hands
 * them, with device metadata, to the presenter; init and onStart run last. The presenter drives
 * the screen back through the View methods: toolbar modes, the loading overlay, errors and
 * colours. Navigation commands reach the fragment container only between onResume and onPause,
 * while the navigator is attached. Back presses and action-menu taps go first to the fragment in
 * the container when it can take them, and otherwise to the presenter.
 */
package com.sdk.getidlib.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.sdk.getidlib.R
import com.sdk.getidlib.app.navigation.SupportFragmentNavigator
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.presentation.activity.GetIdContract
import com.sdk.getidlib.ui.common.ActionBarMode
import com.sdk.getidlib.ui.common.ClickActionMenuListener
import com.sdk.getidlib.ui.dialog.message.MessageDialog
import com.sdk.getidlib.ui.features.nfc.NfcFragment
import com.sdk.getidlib.ui.global.BaseFragment
import java.util.Locale
import kotlinx.android.synthetic.main.activity_get_id.*
import ru.terrakok.cicerone.NavigatorHolder

/**
 * The screen the host starts through GetIDFactory: it hosts the flow's fragments, its toolbar and
 * loading overlay, and hands NFC tags to the NFC screen.
 */
class GetIdActivity : AppCompatActivity(), GetIdContract.View {

    companion object {
        private const val SDK_VERSION = "1.0.0"
    }

    /**
     * Resolved lazily from the DI graph, so it is first fetched in onCreate. GetIDFactory.di must
     * already be set by the host's setup call, or the !! throws.
     */
    private val presenter: GetIdContract.Presenter by lazy { GetIDFactory.di!!.presentation.activity() }
    private lateinit var navigatorHolder: NavigatorHolder
    /**
     * Built lazily on the first onResume and bound to this activity's fragment manager.
     */
    private val navigator by lazy { SupportFragmentNavigator().initNavigator(this, supportFragmentManager, null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_id)
        navigatorHolder = GetIDFactory.di!!.ciceroneNavigation.navigatorHolder()

        // The view is set before setData, addMetadata and init, so anything they call back on the
        // view has a target.
        presenter.view = this
        // The url extra is required, and a missing one throws here. The configuration falls back
        // to a default ConfigurationPreset.
        val url = intent.getStringExtra("url")!!
        val config = intent.getParcelableExtra("configuration") ?: ConfigurationPreset()
        val token = intent.getStringExtra("token")
        // A token, when present, takes the place of the API key. Only when there is no token is
        // the apiKey extra required.
        if (token != null) {
            presenter.setData(config, token, url)
        } else {
            presenter.setData(intent.getStringExtra("apiKey")!!, url, config)
        }
        // Sends the version constant, the default locale and the Secure ANDROID_ID.
        presenter.addMetadata(
            SDK_VERSION,
            Locale.getDefault(),
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        )
        presenter.init(this)
        presenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        navigatorHolder.setNavigator(navigator)
        // Reader mode covers NFC-A and NFC-B tags and skips the NDEF check. Each tag is passed on
        // the UI thread, and only when an NfcFragment is in the container; otherwise the tag is
        // dropped. On a device without NFC the adapter is null and nothing is enabled.
        NfcAdapter.getDefaultAdapter(this)?.enableReaderMode(
            this,
            { tag -> runOnUiThread { (currentFragment() as? NfcFragment)?.startScanNfc(tag) } },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null
        )
    }

    override fun onPause() {
        // This mirrors onResume: reader mode and the navigator are active only while the activity
        // is resumed.
        NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
        navigatorHolder.removeNavigator()
        super.onPause()
    }

    /** The flow ends with this activity: the presenter tells the host and the DI is torn down. */
    override fun finish() {
        super.finish()
        presenter.onStop()
    }

    override fun onBackPressed() {
        val count = supportFragmentManager.backStackEntryCount
        val fragment = currentFragment() as? BaseFragment<*>
        // With more than one back-stack entry, the current screen handles back itself. With one
        // entry or none, or when the container holds no BaseFragment, the presenter decides using
        // the count.
        if (fragment != null && count > 1) fragment.onBackPressed() else presenter.backPressed(count)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After super runs, every result is also passed to the presenter.
        presenter.handleActivityResult(requestCode, resultCode, data)
    }

    override fun init() {
        // The toolbar's navigation icon acts like the system back button. Action-item taps are
        // handed to the presenter.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.setOnMenuItemClickListener {
            presenter.onClickActionMenu()
            true
        }
        presenter.setFirstActionBarMode()
    }

    override fun setupMainContainer(contentUnderToolbar: Boolean) {
        // When content sits under a visible toolbar, the container's top margin is the theme's
        // action bar height converted to pixels; otherwise it is 0.
        val actionBarSize = TypedValue().also { theme.resolveAttribute(R.attr.actionBarSize, it, true) }
        (container.layoutParams as FrameLayout.LayoutParams).topMargin =
            if (contentUnderToolbar) TypedValue.complexToDimensionPixelSize(actionBarSize.data, resources.displayMetrics) else 0
        container.requestLayout()
    }

    override fun clearFragmentManager() {
        // A null name with INCLUSIVE pops every back-stack entry at once, leaving the stack empty.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun backToolbarMode() {
        showToolbar(null)
        // showToolbar clears the navigation icon, so the back arrow must be set after it.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
    }

    override fun plusToolbarMode() {
        // Shows one action item titled "+". Taps on it reach the current fragment through
        // onClickActionMenu when the presenter routes them there.
        showToolbar("+")
    }

    override fun doneToolbarMode() {
        showToolbar(getString(R.string.done))
    }

    override fun hideToolbarMode() {
        toolbar.visibility = View.GONE
        // Hiding the toolbar also removes the top margin, so the content fills the screen.
        setupMainContainer(false)
    }

    override fun onClickActionMenu() {
        (currentFragment() as? ClickActionMenuListener)?.onActionMenuPressed()
    }

    override fun getViewContext(): Context = this

    override fun showLoading() {
        flLoading.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        flLoading.visibility = View.GONE
    }

    override fun showToast(message: String?) {
        // A null or blank message shows nothing.
        if (!message.isNullOrBlank()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showError(message: String) {
        MessageDialog.newInstance(getString(R.string.warning), message)
            .show(supportFragmentManager, MessageDialog::class.java.simpleName)
    }

    override fun changeToolbarMode(mode: ActionBarMode) {
        // Mode requests from fragments arrive here and are handed to the presenter.
        presenter.changeToolbarMode(mode)
    }

    override fun changeTitleToolbar(titleRes: Int) {
        tvToolbarTitle.setText(titleRes)
    }

    override fun changeTitleToolbar(title: String) {
        tvToolbarTitle.text = title
    }

    /** The activity has no agree button of its own; each screen shows its own. */
    override fun setAgreeButtonTitle(title: String) {}

    override fun setDesignColorSchema(design: DesignColorSchema) {
        // Color.parseColor throws on a malformed hex string. A null field leaves that colour
        // unchanged.
        design.backgroundColorHex?.let { root.setBackgroundColor(Color.parseColor(it)) }
        design.textColorHex?.let { tvToolbarTitle.setTextColor(Color.parseColor(it)) }
    }

    private fun showToolbar(actionTitle: String?) {
        toolbar.visibility = View.VISIBLE
        // Every visible mode starts from a bare toolbar with no icon and no items. A non-null
        // title then adds one item that is always shown as an action.
        toolbar.navigationIcon = null
        toolbar.menu.clear()
        actionTitle?.let { toolbar.menu.add(it).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) }
        setupMainContainer(true)
    }

    private fun currentFragment() = supportFragmentManager.findFragmentById(R.id.container)
}
