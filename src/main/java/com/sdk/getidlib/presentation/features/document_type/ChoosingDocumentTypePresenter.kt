/*
 * Drives the document-type screen. It loads countries for the phone's locale, lets the user pick a
 * country and then one of that country's documents, and chooses the next photo screen. onStart
 * sends the request, and its callback runs showData to fill the view; selectedCountry and
 * selectedDocument repeat the same steps after each pick. The chosen country and document are kept
 * in DocumentTypeRepository. currentCountry, documentList and docState hold what this screen
 * derives from them. setPhoneLocale must run before onStart, because the request reads the
 * lateinit phoneLocale.
 */
package com.sdk.getidlib.presentation.features.document_type

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.presentation.features.photo_document.DocumentState
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.presentation.global.handleRequestData
import com.sdk.getidlib.ui.common.ActionBarMode
import java.util.Locale

internal class ChoosingDocumentTypePresenter(
    private val repository: DocumentTypeRepository,
    private val photoRepository: PhotoRepository
) : BasePresenterImpl<ChoosingDocumentTypeContract.View>(),
    ChoosingDocumentTypeContract.Presenter {

    override lateinit var view: ChoosingDocumentTypeContract.View
    override var flowScreen: String? = Screens.ChooseDocumentType.screenKey
    override var formTitleScreen: String? = null
    /**
     * Sent as the left-screen event in onClickAgree; when null no event is sent.
     */
    override var eventScreenName: String? = "document-type"

    /**
     * Null until initCurrentCountry runs; its title is either a country name or the choose-country
     * prompt that isCountryTitleDefault tests for.
     */
    private var currentCountry: FormField? = null
    private lateinit var dataCountry: DataCountry
    private var documentList: ArrayList<Document> = arrayListOf()
    private lateinit var phoneLocale: Locale
    /**
     * Changed only by selectedDocument and read by showDocumentImageCamera to pick the guideline
     * screen; stays SINGLE until a document is picked.
     */
    private var docState: DocumentState = DocumentState.SINGLE

    override fun onStart() {
        super.onStart()
        view.changeToolbarMode(ActionBarMode.BACK)
        view.changeTitleToolbar(Screens.ChooseDocumentType.title)
        // Drops front and back photos left from an earlier pass through the flow.
        with(photoRepository) {
            onUpdateFrontDocumentMedia(null)
            onUpdateBackDocumentMedia(null)
        }
        setDesignColorSchema()
        handleRequestData(
            request = { repository.getCountries(phoneLocale) },
            returnFun = {
                this.dataCountry = it
                showData()
            }
        )
        // Remove the document photo screens from the active flow
        flowRepository.apply {
            // addFlowItem may have inserted these on a previous visit, so removing them here keeps
            // a camera choice and a later gallery choice from both staying in the flow.
            val flows = activeFlows.filter { it.name != Screens.FrontPhotoDocument.screenKey &&
                    it.name != Screens.FrontGuideline.screenKey &&
                    it.name != Screens.BackPhotoDocument.screenKey &&
                    it.name != Screens.LibraryPhotoDocument.screenKey
            }
            onUpdateFlows(flows)
        }
    }

    override fun onClickAgree() {
        eventScreenName?.let {
            // The branch below runs right after this call, not from its callback.
            eventsRepository.sendStatusLeavedScreen(it) {
                showDialogEaAlreadyExists()
            }
        }
        if (repository.getAllowDocumentPhotosFromGallery()) {
            view.showPickImageDialog()
        } else {
            showDocumentImageCamera()
        }
    }

    override fun showDocumentImageCamera() {
        addFlowItem(Screens.FrontPhotoDocument.screenKey)
        // The front-photo screen is inserted first, so navigateToNextFlowScreen reaches it. For
        // example, a front-back ID goes to FrontGuideline and a single-page passport to
        // PassportGuideline.
        if (repository.isShowGuideline()) {
            when(docState) {
                DocumentState.SINGLE -> { navigateTo(Screens.PassportGuideline) }
                DocumentState.FRONT_BACK -> { navigateTo(Screens.FrontGuideline) }
                DocumentState.TOP_BOTTOM -> { navigateTo(Screens.FrontGuideline) }
                else -> Unit
            }
        } else {
            navigateToNextFlowScreen()
        }
    }

    override fun showDocumentImageLibrary() {
        addFlowItem(Screens.LibraryPhotoDocument.screenKey)
        navigateToNextFlowScreen()
    }

    private fun addFlowItem(flowItemKey: String) {
        val flowItem = ScreenFlowItem(flowItemKey, true)
        // The cast needs activeFlows to be mutable at runtime. Inserting at indexNextScreen makes
        // the item the very next screen: flows [A, B, C] with index 1 become [A, X, B, C], and an
        // item already present is not added again.
        val flowList = flowRepository.activeFlows as MutableList<ScreenFlowItem>
        if (!flowList.contains(flowItem)) {
            flowList.add(flowRepository.indexNextScreen, flowItem)
        }
        flowRepository.onUpdateFlows(flowList)
    }

    override fun setPhoneLocale(locale: Locale) {
        this.phoneLocale = locale
    }

    override fun selectedCountry(country: String) {
        // Clears the stored document because the new country has its own list; initCurrentCountry
        // then reads the title from the stored country.
        repository.onUpdateCountry(getCountryByName(country))
        repository.onUpdateDocument(Document())
        initCurrentCountry()
        initDocumentList()
        checkToShowDocumentList()
        screenDescriptionShowing()
    }

    override fun selectedDocument(document: String) {
        repository.onUpdateDocument(getDocumentByName(document))
        docState = DocumentConverter.getDocumentComposition(getDocumentByName(document))
        changeAcceptButtonState()
        screenDescriptionShowing()
    }

    private fun showData() {
        // With no countries nothing is shown and currentCountry stays null.
        if (dataCountry.countries.isNullOrEmpty()) {
            return
        }
        initCurrentCountry()
        initDocumentList()
        showCountries()
        checkToShowDocumentList()
        screenDescriptionShowing()
    }

    private fun screenDescriptionShowing() {
        // The country prompt takes precedence over the document prompt; once both are chosen, null
        // is passed.
        val descriptionResId = when {
            isCountryTitleDefault() -> R.string.choose_country_short_description
            repository.getDocument().title.isNullOrBlank() -> R.string.choose_document_short_description
            else -> null
        }
        view.screenDescriptionContent(descriptionResId)
    }

    private fun getCountryByName(countryName: String) =
        dataCountry.countries!!.first { it.name == countryName }

    private fun getDocumentByName(document: String) = documentList.first { it.title == document }

    private fun initCurrentCountry() {
        // Title order is: the stored country name, else the phone locale's country if a listed
        // name contains it, else the prompt. For example, with nothing stored and phone country
        // "Germany" present in the list, the title is "Germany".
        val countryTitle = if (repository.getCountry().name.isNullOrBlank()) {
            if (isContainsPhoneCountry()) getPhoneTranslatedCountry()
            else getStringRes(R.string.choose_country_title)
        } else repository.getCountry().name!!
        currentCountry =
            FormField(title = countryTitle, name = countryTitle, valueType = FormValueType.COUNTRY)
    }

    private fun isContainsPhoneCountry(): Boolean {
        // Case-insensitive substring test; a null list or null names count as no match.
        return dataCountry.countries?.any {
            it.name?.contains(
                getPhoneTranslatedCountry(),
                ignoreCase = true
            ) == true
        }
            ?: false
    }

    private fun getPhoneTranslatedCountry(): String {
        return repository.getDisplayCountry(phoneLocale)
    }

    /**
     * The match is a case-insensitive substring, so the first country whose name contains the
     * title wins; it stands in when no name equals the title, as for a phone locale's country.
     */
    private fun filterCountryCondition(country: Country) =
        country.name?.contains(currentCountry!!.title, ignoreCase = true) ?: false

    private fun initDocumentList() {
        // While only the prompt is shown there is no country to list documents for.
        if (isCountryTitleDefault()) return
        documentList = arrayListOf()
        // A country named exactly as the title comes first, so "Guinea" is not matched by an
        // earlier "Equatorial Guinea".
        val country = dataCountry.countries
            ?.firstOrNull { it.name.equals(currentCountry!!.title, ignoreCase = true) }
            ?: dataCountry.countries?.firstOrNull { filterCountryCondition(it) }
        // Documents whose name DocumentConverter does not recognise are dropped.
        country!!.documents?.forEach {
            val documentField = DocumentConverter.getDocumentField(view.getViewContext()!!, it)
            documentField?.let { documentList.add(documentField) }
        }
        // Storing the matched country makes its full name the title for the next
        // initCurrentCountry.
        repository.onUpdateCountry(country)
    }

    private fun showCountries() {
        // Countries with a null or blank name are left out of the drop-down.
        val countriesList = dataCountry.countries!!.filterNot { it.name.isNullOrBlank() }
            .map(Country::name) as ArrayList<String>
        view.showDropDownView(currentCountry!!)
        view.setCountriesDropDown(countriesList)
    }

    private fun checkToShowDocumentList() {
        if (isCountryTitleDefault()) return
        // Passes the stored document so the view can show the current choice; right after
        // selectedCountry that is the empty Document.
        view.showDocumentList(documentList, repository.getDocument())
        changeAcceptButtonState()
    }

    private fun isCountryTitleDefault() = currentCountry!!.title == getStringRes(
        R.string.choose_country_title
    )

    private fun changeAcceptButtonState() {
        // Enabled only once the stored document has a non-blank title.
        view.changeAcceptButtonState(repository.getDocument().title.isNullOrBlank().not())
    }
}
