/*
 * Holds the behavior that all guideline presenters share. Subclasses supply the toolbar title and
 * the agree action. This class sets up the toolbar when the screen starts and rewrites fixed
 * colors in guideline SVG markup to match a light design schema.
 */
package com.sdk.getidlib.presentation.features.guidelines

import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

abstract class BaseGuidelinePresenter(
    documentTypeRepository: DocumentTypeRepository
) : BasePresenterImpl<BaseGuidelineContract.View>(),
    BaseGuidelineContract.Presenter {

    override lateinit var view: BaseGuidelineContract.View
    override var formTitleScreen: String? = null

    /**
     * String resource shown as the toolbar title in onStart.
     */
    abstract var titleScreen: Int

    override fun onStart() {
        super.onStart()
        view.changeToolbarMode(ActionBarMode.BACK)
        view.changeTitleToolbar(titleScreen)
        setDesignColorSchema()
    }

    /** Меняем фиолетовые цвета гайдов на цвета светлой темы */
    override fun updateDesignColor(svg: String): String {
        var updatedSvg = svg
        // Without a schema, or with one that is not a light theme, the SVG is returned unchanged.
        designColorSchema?.takeIf { it.isLightTheme }?.apply {
            updatedSvg =
                svg.replace("rgb(156,119,224)", getRGB(primaryColorHex!!)!!)
                    .replace("rgb(76,59,130)", getRGB(primaryColorHex!!)!!)
                    .replace("rgb(48,41,94)", getRGB(primaryColorHex!!)!!)
                    .replace("rgb(28,19,65)", getRGB(primaryDarkColorHex!!)!!)
        }
        return updatedSvg
    }

    /** Converts "#RRGGBB" into "rgb(r,g,b)" */
    private fun getRGB(rgb: String?): String? {
        var ret = "rgb("
        for (i in 0..2) {
            // Skips the leading '#' and reads two hex digits per channel, so "#1A2B3C" yields
            // "rgb(26,43,60)"; input that is shorter or not hex throws.
            ret += rgb!!.substring(i * 2 + 1, i * 2 + 3).toInt(16)
            ret += if (i != 2) "," else ")"
        }
        return ret
    }
}
