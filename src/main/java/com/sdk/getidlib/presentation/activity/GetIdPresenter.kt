/*
 * Presenter for the SDK's host activity, which turns a configuration preset into a configured
 * session and an ordered list of screens. setData stores the key or token, the base URL and the
 * preset, and init stores the Context. onStart then pushes the preset into the repositories,
 * builds and filters the screen list, and loads permissions and countries from the backend.
 * Navigation to the first flow screen waits for the countries request. Toolbar mode changes are
 * kept in barMode and replayed to the view through changeMode.
 */
package com.sdk.getidlib.presentation.activity

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Const
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.flow.FlowRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.data.repository.thank_you.ThankYouRepository
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.model.entity.ea.Extension
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.presentation.global.handleRequest
import com.sdk.getidlib.presentation.global.handleRequestData
import com.sdk.getidlib.ui.common.ActionBarMode
import java.util.Locale

class GetIdPresenter(
    private val setupRepository: SetupRepository,
    private val consentRepository: ConsentRepository,
    override val flowRepository: FlowRepository,
    private val livenessRepository: LivenessRepository,
    private val photoRepository: PhotoRepository,
    private val videoRecordingRepository: VideoRecordingRepository,
    private val formRepository: FormRepository,
    private val documentTypeRepository: DocumentTypeRepository,
    private val thankYouRepository: ThankYouRepository,
    private val appPreferences: AppPreferences,
) : BasePresenterImpl<GetIdContract.View>(), GetIdContract.Presenter {
    override lateinit var view: GetIdContract.View
    override var flowScreen: String? = null
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = null
    /**
     * Set only by init. setupThankYouConfig and the NFC adapter lookup in initScreens read it, so
     * init must run before onStart.
     */
    lateinit var context: Context

    /**
     * Only the key-based setData sets this. setupConfig checks isInitialized because the
     * token-based overload leaves it unset.
     */
    internal lateinit var apiKey: String
    /**
     * Both setData overloads set this. Calling onStart before either one throws
     * UninitializedPropertyAccessException in setupConfig.
     */
    private lateinit var url: String
    /**
     * Nullable, but onStart and addMetadata read it through !!, so a non-null preset must be
     * passed to setData before either of them runs.
     */
    private var config: ConfigurationPreset? = null
    /**
     * Null until changeToolbarMode runs. While it is null, changeMode does nothing, so
     * setFirstActionBarMode has no visible effect.
     */
    private var barMode: ActionBarMode? = null
    private var isContentUnderToolbar = false

    /**
     * The order matters. setupConfig pushes the preset into the repositories first, and
     * initScreens then reads from them, for example photoRepository.isShowGuideline. Navigation
     * runs only after the flow list has been stored and the countries request has ended.
     */
    override fun onStart() {
        setupConfig()
        setDesignColorSchema()
        initScreens()

        // Load permissions from backend
        handleRequest(
            request = { setupRepository.getPermissions() },
            returnFun = { permissions ->
                permissions?.let {
                    // Session and trace ids are stored before any other permission-driven setting.
                    // Missing ids are passed through orEmpty instead of null.
                    setupRepository.setIds(it.sessionId.orEmpty(), it.traceId.orEmpty())
                    photoRepository.setVideoPermission(it.sdkPermissions.videoRecording)
                    photoRepository.setVideoDurationPermission(it.sdkPermissions.maxVideoDuration)
                    // Liveness server from permissions
                    if (permissions.sdkConfiguration?.liveness?.servers?.isNotEmpty() == true) {
                        livenessRepository.setLivenessServers(permissions.sdkConfiguration!!.liveness!!.servers)
                        permissions.sdkConfiguration!!.liveness!!.jwt?.let { jwt ->
                            if (jwt.isNotEmpty()) {
                                // The JWT is stored only when it is non-empty, so an empty value
                                // leaves any earlier stored JWT in place.
                                appPreferences.livenessJwt = permissions.sdkConfiguration?.liveness?.jwt
                            }
                        }

                    } else {
                        permissions.sdkPermissions.livenessParams?.let {
                            livenessRepository.setLivenessServers(it.servers)
                        }
                    }
                }
            }
        )

        // Load countries from backend
        handleRequestData(
            request = { documentTypeRepository.getCountries(Locale.getDefault()) },
            returnFun = { countries ->
                val allowCountries = countries.countries
                if (config!!.countryDocumentConfig.acceptableDocuments!!.isNotEmpty()) {
                    setupAcceptableDocuments(countries.countries)
                }
                appPreferences.countries =
                    allowCountries!!.map { country -> country.name!! }.toMutableSet()
            }
        ).invokeOnCompletion { if (it == null) navigateToNextFlowScreen() }
    }

    override fun onStop() {
        // The stop event is sent before the base class teardown runs.
        eventsRepository.sendCommonEvent("on-stop")
        super.onStop()
    }

    override fun init(context: Context) {
        // The relaunch check uses the view, which must already be attached. It runs before the new
        // Context is stored and before view.init.
        checkRelaunchApp()
        this.context = context
        view.init()
    }

    override fun setData(apiKey: String, url: String, config: ConfigurationPreset?) {
        this.apiKey = apiKey
        this.url = url
        this.config = config
    }

    override fun setData(config: ConfigurationPreset?, token: String, url: String) {
        // This overload authenticates with a token and leaves apiKey uninitialized.
        appPreferences.jwt = token
        // The server tells the given token's deadline on first use.
        appPreferences.tokenDeadTime = Const.NOT_VALID_VALUE
        this.url = url
        this.config = config
    }

    override fun backPressed(countOfFragments: Int) {
        // With one fragment left there is no screen to go back to, so the whole flow exits.
        if (countOfFragments == 1) {
            exit()
        } else {
            back()
        }
    }

    override fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        // Only request code 111 counts as handled. The result code and data are ignored.
        val AUTH_REQUEST_CODE = 111
        return when {
            requestCode == AUTH_REQUEST_CODE -> true
            else -> false
        }
    }

    /**
     * Replays the mode stored by the last changeToolbarMode call.
     */
    override fun setFirstActionBarMode() {
        changeMode()
    }

    /**
     * The mode is stored so that a later setFirstActionBarMode can apply it again.
     */
    override fun changeToolbarMode(toolbarMode: ActionBarMode) {
        barMode = toolbarMode
        isContentUnderToolbar = true
        changeMode()
    }

    override fun onClickActionMenu() {
        view.onClickActionMenu()
    }

    override fun addMetadata(version: String?, locale: Locale?, deviceId: String?) {
        // setExtensions reads config!!, so addMetadata must come after setData.
        setupRepository.addMetadata(version, locale, deviceId)
        setExtensions()
    }

    /**
     * Base URL and design are set first, then each feature repository gets its slice of the
     * preset. Thank-you and form settings come last because they read the Context and rewrite
     * parts of the preset.
     */
    private fun setupConfig() {
        if (this::apiKey.isInitialized) setupRepository.setApiKey(apiKey)
        setupRepository.setBaseUrl(url)
        setupRepository.setupDesign(config!!.design)

        photoRepository.configSelfieParams(config!!.selfieConfig)
        livenessRepository.configLivenessState(config!!.livenessConfig)
        videoRecordingRepository.configVideoRecordingParams(config!!.videoRecordingConfig)
        documentTypeRepository.configCountryDocument(config!!.countryDocumentConfig)
        documentTypeRepository.saveAllowDocumentPhotosFromGallery(
            config!!.countryDocumentConfig.allowDocumentPhotosFromGallery
        )
        setupThankYouConfig()
        setupFormConfig()
    }

    /**
     * Blank texts are filled with localized defaults. The preset object is changed in place, so
     * the defaults stay in config.
     */
    private fun setupThankYouConfig() {
        val thankYouConfig = config!!.thankYouConfig
        if (thankYouConfig.title.isEmpty()) {
            thankYouConfig.title = context.getString(R.string.thank_you)
        }
        if (thankYouConfig.detailsText.isEmpty()) {
            thankYouConfig.detailsText = context.getString(R.string.verification_results)
        }
        if (thankYouConfig.buttonTitle.isEmpty()) {
            thankYouConfig.buttonTitle = context.getString(R.string.done)
        }
        thankYouRepository.configThankYouState(thankYouConfig)
    }

    /**
     * For each form title, duplicate field titles collapse to the first occurrence. Categories are
     * set before value types because setValueType reads the category. Example: fields Email, Email
     * and a CUSTOM field with no values become a single Email field of type TEXT. The form map is
     * then rewritten in place.
     */
    private fun setupFormConfig(): FormConfig {
        val formConfig = config!!.formConfig
        consentRepository.onUpdateShowingConsentOnForm(formConfig.isNeedToShowConsentOnForm)

        val formFieldsList = formConfig.formFields

        for (entry in formFieldsList) {
            val formTitle = entry.key
            val fieldsList = entry.value.distinctBy { it.title }

            fieldsList.forEach { setCategory(it) }
            fieldsList.forEach { setValueType(it) }

            val filteredNoDataFields = fieldsList.filter {
                !(it.valueType == FormValueType.CUSTOM && it.customValues.isEmpty())
            }
            // The form keeps one field per title and no custom field without values.
            entry.value.apply { clear(); addAll(filteredNoDataFields) }
        }

        // The repository gets fields only when at least one form exists.
        if (formFieldsList.isNotEmpty()) {
            formRepository.addFormFields(formFieldsList)
        }
        return formConfig
    }

    /**
     * Keys are lists of country codes, and the key listOf("default") holds documents for every
     * country. Without it, only the countries named in keys are kept. With it, every country keeps
     * the default documents, and a second pass replaces the documents of the named countries.
     * Example: default maps to document A and DE, AT map to document B: every country offers A,
     * while DE and AT offer only B.
     */
    private fun setupAcceptableDocuments(countries: List<Country>?) {
        val customConfig = config!!.countryDocumentConfig.acceptableDocuments
        var acceptableCountries = mutableListOf<Country>()
        customConfig?.let {
            val defaultsList = it[listOf("default")]
            if (defaultsList.isNullOrEmpty()) {
                it.entries.forEach {
                    val countryCodes = it.key
                    val documentsList = it.value
                    countryCodes.forEach { countryCode ->
                        val country = countries!!.firstOrNull { it.countryCode == countryCode }
                        if (country != null) {
                            acceptableCountries.add(country)
                        }
                    }
                }
            } else {
                // toMutableList copies the list but not the Country objects, so clearing documents
                // changes the response's countries too.
                acceptableCountries = countries!!.toMutableList()
                acceptableCountries.forEach {
                    it.documents!!.clear()
                    defaultsList.forEach { defaultDocumentEnum ->
                        it.documents!!.add(
                            Document(
                                name = defaultDocumentEnum.documentName,
                                composition = defaultDocumentEnum.composition
                            )
                        )
                    }
                }
            }

            // This pass runs in both branches and overrides each named country's documents. The
            // default key matches no country here unless a country has that code.
            it.entries.forEach {
                val countryCodes = it.key
                val documentsList = it.value
                countryCodes.forEach { countryCode ->
                    val country =
                        acceptableCountries.firstOrNull { it.countryCode == countryCode }
                    country?.let { acceptableCountry ->
                        acceptableCountry.documents!!.clear()
                        documentsList.forEach { documentEnum ->
                            acceptableCountry.documents!!.add(
                                Document(
                                    name = documentEnum.documentName,
                                    composition = documentEnum.composition
                                )
                            )
                        }
                    }
                }
            }
            // The filtered list is wrapped as a response and handed to the repository as if it
            // came from the backend.
            val dataCountry = DataCountry()
            dataCountry.countries = acceptableCountries.toList()
            documentTypeRepository.handleCountries(DataResponse(dataCountry), Locale.getDefault())
        }
    }

    /**
     * The lowercased title is compared with the lowercased localized resource and with fixed
     * English synonyms. The first match wins, and no match gives CUSTOM. Example: Given Names
     * lowers to given names and becomes FIRST_NAME. Nationality has no resource string and matches
     * only its English words.
     */
    private fun setCategory(formField: FormField) {
        val formFieldTitle = formField.title!!.toLowerCase()
        when {
            formFieldTitle.equals(getStringRes(R.string.first_name)!!.toLowerCase()) ||
                    formFieldTitle.equals("name") ||
                    formFieldTitle.equals("given names") -> formField.category =
                CategoryType.FIRST_NAME

            formFieldTitle.equals(getStringRes(R.string.last_name)!!.toLowerCase()) ||
                    formFieldTitle.equals("surname") ||
                    formFieldTitle.equals("family name") ||
                    formFieldTitle.equals("second name") -> formField.category =
                CategoryType.LAST_NAME

            formFieldTitle.equals(getStringRes(R.string.email)!!.toLowerCase()) ||
                    formFieldTitle.equals("e-mail") -> formField.category = CategoryType.EMAIL

            formFieldTitle.equals(getStringRes(R.string.date_of_birth)!!.toLowerCase()) ||
                    formFieldTitle.equals("birth date") ||
                    formFieldTitle.equals("birthdate") ||
                    formFieldTitle.equals("dob") -> formField.category = CategoryType.DATE_OF_BIRTH

            formFieldTitle.equals(getStringRes(R.string.address)!!.toLowerCase()) ||
                    formFieldTitle.equals("home address") ||
                    formFieldTitle.equals("delivery address") -> formField.category =
                CategoryType.ADDRESS

            formFieldTitle.equals(getStringRes(R.string.birth_place)!!.toLowerCase()) ||
                    formFieldTitle.equals("place of birth") -> formField.category =
                CategoryType.BIRTH_PLACE

            formFieldTitle.equals("nationality") ||
                    formFieldTitle.equals("citizenship") -> formField.category =
                CategoryType.NATIONALITY

            formFieldTitle.equals(getStringRes(R.string.personal_number)!!.toLowerCase()) ||
                    formFieldTitle.equals("personal code") -> formField.category =
                CategoryType.PERSONAL_NUMBER

            formFieldTitle.equals(getStringRes(R.string.sex)!!.toLowerCase()) ||
                    formFieldTitle.equals("gender") -> formField.category = CategoryType.SEX
            else -> formField.category = CategoryType.CUSTOM
        }
    }

    /**
     * Runs only for fields with no custom values whose type is not already CUSTOM, so configured
     * choice lists keep their type. Example: a title of DOB gives category DATE_OF_BIRTH and then
     * type DATE. A CUSTOM category keeps whatever type it had.
     */
    private fun setValueType(formField: FormField) {
        if (formField.customValues.isEmpty() &&
            formField.valueType != FormValueType.CUSTOM
        ) {
            when (formField.category) {
                CategoryType.FIRST_NAME,
                CategoryType.LAST_NAME,
                CategoryType.ADDRESS,
                CategoryType.PERSONAL_NUMBER,
                CategoryType.EMAIL,
                -> formField.valueType = FormValueType.TEXT

                CategoryType.DATE_OF_BIRTH -> formField.valueType = FormValueType.DATE
                CategoryType.BIRTH_PLACE,
                CategoryType.NATIONALITY,
                -> formField.valueType = FormValueType.COUNTRY

                CategoryType.SEX -> formField.valueType = FormValueType.SEX
                else -> formField.valueType = formField.valueType
            }
        }
    }

    /**
     * Each configured flow item expands into its screens in the configured order. Each form title
     * adds its own Form screen, so a form flow item can add several screens. Filters for MRZ, NFC,
     * interactive document and guidelines then run before the list is stored.
     */
    private fun initScreens() {
        var screensList = ArrayList<ScreenFlowItem>()
        config?.flowItems?.let { it ->
            it.forEach { flowScreen ->
                val formFieldsList = config!!.formConfig.formFields

                if (flowScreen == FlowScreens.SCREEN_FORM) {
                    val iter = formFieldsList.entries.iterator()
                    while (iter.hasNext()) {
                        val entry = iter.next()
                        val formTitle = entry.key
                        val value = entry.value
                        // A form whose fields are all hidden gets no screen
                        if (flowScreen == FlowScreens.SCREEN_FORM && value.all { it.isHidden }) {
                            continue
                        }
                        screensList.addAll(getScreenFlowItemList(flowScreen, formTitle))
                    }
                } else {
                    screensList.addAll(getScreenFlowItemList(flowScreen))
                }
            }
        }

        config!!.flowItems?.let {
            // indexOf gives -1 for a missing screen. With the document step at 1 and the form at
            // 3, MRZ becomes required. If the form is missing, 1 < -1 is false, and without the
            // document step there is no MRZ to read: MRZ stays unset.
            if (it.contains(FlowScreens.SCREEN_DOCUMENT) &&
                it.indexOf(FlowScreens.SCREEN_DOCUMENT) < it.indexOf(FlowScreens.SCREEN_FORM)) {
                documentTypeRepository.setMrzRequired(true)
            }

            // With the form before the document, for example form at 1 and document at 3, 1 < 3
            // removes NFC. A missing form gives -1, which also removes it. NFC therefore stays
            // only when the device has an adapter and the document step comes before a form.
            var adapter = NfcAdapter.getDefaultAdapter(context)
            if (adapter == null || it.indexOf(FlowScreens.SCREEN_FORM) < it.indexOf(
                    FlowScreens.SCREEN_DOCUMENT
                )
            ) {
                screensList = screensList.filter { it.name != Screens.Nfc.screenKey } as ArrayList<ScreenFlowItem>
            }
        }

        // The interactive step puts PickDocumentImage at the position ChooseDocumentType held, and
        // only when gallery photos are allowed and the flow has that screen. ChooseDocumentType is
        // then removed in either case.
        if (config!!.countryDocumentConfig.interactiveDocumentStep) {
            val screenFlowItem = ScreenFlowItem(Screens.PickDocumentImage.screenKey, true)
            val index = screensList.indexOfFirst { it.name == Screens.ChooseDocumentType.screenKey }
            if (config!!.countryDocumentConfig.allowDocumentPhotosFromGallery && index != -1)
                screensList.add(index, screenFlowItem)

            screensList =
                screensList.filter { it.name != Screens.ChooseDocumentType.screenKey } as ArrayList<ScreenFlowItem>

            // FrontGuideline is removed only in the interactive document branch. Outside it, the
            // guideline screen stays whatever the setting is.
            if (!config!!.countryDocumentConfig.isShowGuideline) {
                screensList =
                    screensList.filter { it.name != Screens.FrontGuideline.screenKey } as ArrayList<ScreenFlowItem>
            }
        }

        // The selfie guideline filter does not depend on the document settings.
        if (!photoRepository.isShowGuideline()) {
            screensList =
                screensList.filter { it.name != Screens.SelfieGuideline.screenKey } as ArrayList<ScreenFlowItem>
        }

        // The list is stored only after every filter has run. Navigation in onStart reads flows
        // stored here.
        flowRepository.onUpdateFlows(screensList)
    }

    /**
     * A flow that is not initialized is treated as a relaunch. Leftover fragments and factory
     * state are cleared before the new session is configured.
     */
    private fun checkRelaunchApp() {
        val hasBeenRelaunch = !flowRepository.isInitFlow
        if (hasBeenRelaunch) {
            view.clearFragmentManager()
            GetIDFactory.onDestroy()
        }
    }

    /**
     * The when is used as an expression, so it must cover every FlowScreens value. A document step
     * expands into four screens in this order, and initScreens later looks up ChooseDocumentType
     * by position and removes Nfc by name. The title is used only for forms.
     */
    private fun getScreenFlowItemList(screen: FlowScreens, title: String? = null): ArrayList<ScreenFlowItem> {
        return when (screen) {
            FlowScreens.SCREEN_CONSENT -> {
                arrayListOf(ScreenFlowItem(Screens.Consent.screenKey, true))
            }

            FlowScreens.SCREEN_FORM -> {
                arrayListOf(
                    ScreenFlowItem(
                        Screens.Form.screenKey,
                        isActive = true,
                        isVisible = true,
                        formTitle = title
                    )
                )
            }

            FlowScreens.SCREEN_DOCUMENT -> {
                arrayListOf(
                    ScreenFlowItem(Screens.ChooseDocumentType.screenKey, true),
                    ScreenFlowItem(Screens.FrontGuideline.screenKey, true),
                    ScreenFlowItem(Screens.FrontPhotoDocument.screenKey, true),
                    ScreenFlowItem(Screens.Nfc.screenKey, isActive = true, isVisible = true)
                )
            }

            FlowScreens.SCREEN_SELFIE -> {
                arrayListOf(
                    ScreenFlowItem(Screens.SelfieGuideline.screenKey, true, true),
                    ScreenFlowItem(Screens.Selfie.screenKey, true, true)
                )
            }

            FlowScreens.SCREEN_VIDEO_RECORDING -> {
                arrayListOf(
                    ScreenFlowItem(Screens.VideoRecording.screenKey, true, true),
                    ScreenFlowItem(Screens.VideoRecordingPreview.screenKey, true, true),
                )
            }

            FlowScreens.SCREEN_LIVENESS -> {
                arrayListOf(ScreenFlowItem(Screens.LivenessCheck.screenKey, true))
            }

            FlowScreens.SCREEN_THANKS -> {
                arrayListOf(ScreenFlowItem(Screens.ThankYou.screenKey, true))
            }
        }
    }

    /**
     * Maps the stored mode to one view call. A null mode leaves the toolbar as it is.
     */
    private fun changeMode() {
        barMode?.let {
            when (it) {
                ActionBarMode.BACK -> {
                    view.backToolbarMode()
                }

                ActionBarMode.PLUS -> {
                    view.plusToolbarMode()
                }

                ActionBarMode.DONE -> {
                    view.doneToolbarMode()
                }

                ActionBarMode.HIDE -> {
                    view.hideToolbarMode()
                }
            }
        }
    }

    /**
     * Each map entry becomes one Extension. With a null map, addExtensions is not called at all.
     */
    private fun setExtensions() {
        val extensions = config!!.extensions
        if (extensions != null) {
            var extensionsList = mutableListOf<Extension>()
            for ((k, v) in extensions) {
                extensionsList.add(Extension(k, v))
            }
            setupRepository.addExtensions(extensionsList)
        }
    }
}
