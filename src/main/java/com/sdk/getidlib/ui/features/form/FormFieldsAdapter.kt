/*
 * Binds each FormField to a recycled form row and writes the user's edits back to the item list.
 * Each value type decides the row's behaviour: it sets the trailing icon and whether the field is
 * editable, which dropdown list is used, and whether a tap opens a date picker or asks
 * actionListener for a file. Every text change goes through one SimpleTextWatcher to updateItem,
 * which stores the text in itemList and calls actionListener.onUpdateData. sexList, countryList
 * and actionListener are lateinit, so they must be assigned before rows that use them are bound.
 * sdf is shared by date parsing and the picker, so every date is stored as yyyy-MM-dd.
 */
package com.sdk.getidlib.ui.features.form

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.helpers.InputValidator
import com.sdk.getidlib.helpers.SimpleTextWatcher
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.helpers.multiValidateWithErrorTextView
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.ui.common.recycler.BaseAdapter
import com.sdk.getidlib.ui.common.recycler.RecyclerActionListener

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal class FormFieldsAdapter : BaseAdapter<FormField>(R.layout.recycler_form_field_item) {

    /**
     * Used as the dropdown entries for SEX fields; countryList below plays the same role for
     * COUNTRY fields.
     */
    lateinit var sexList: ArrayList<String>
    lateinit var countryList: ArrayList<String>
    private val dateFormat = "yyyy-MM-dd"
    private val sdf = SimpleDateFormat(dateFormat, Locale.US)
    lateinit var actionListener: RecyclerActionListener

    /**
     * Created once on first use and shared by every required email row.
     */
    private val emailFieldValidators: Array<InputValidator> by lazy { createEmailFieldValidators() }
    private val nameFieldValidators: Array<InputValidator> by lazy { createNameFieldValidators() }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, currentItem: FormField) {
        val item = currentItem
        val textInputLayout = holder.itemView.findViewById<TextInputLayout>(R.id.textInputLayout)
        // There is no separator, so a title "Phone" becomes "Phone(optional)".
        val title = if (item.isOptional) item.title + "(optional)" else item.title
        textInputLayout.hint = title
        // A row that already has a value keeps its hint floating instead of animating it.
        textInputLayout.isHintAnimationEnabled = item.value.isBlank()
        design?.textColorHex?.let {
            val hintTextColor = ColorStateList.valueOf(ColorTransparentUtils.transparentColor50(it))
            textInputLayout.setHintTextColor(hintTextColor)
            textInputLayout.setDefaultHintTextColor(hintTextColor)
        }
        design?.primaryColorHex?.let {
            // ColorStateList takes the first matching state set. Focused and hovered boxes get the
            // full primary colour, and the empty set last catches every other state with the 30%
            // transparent variant.
            textInputLayout.setBoxStrokeColorStateList(ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_hovered),
                    intArrayOf()
                ),
                intArrayOf(Color.parseColor(it), Color.parseColor(it), ColorTransparentUtils.transparentColor30(it))
            ))
        }

        if (item.valueType == FormValueType.FILE) {
            setFileImage(holder.itemView, item.file)
        }

        val eSField = holder.itemView.findViewById<EditSpinner>(R.id.eSField)
        // A recycled row drops the watcher of the field it showed before and can take focus again;
        // file, sex and custom fields turn focus off below.
        (eSField.tag as? TextWatcher)?.let { eSField.removeTextChangedListener(it) }
        eSField.isFocusableInTouchMode = true
        eSField.setText(item.value)

        design?.textColorHex?.let {
            eSField.setTextColor(Color.parseColor(it))
        }

        // Rows with an attached file keep their current icon; the icon and editability are set
        // only while no file is present.
        item.file ?: setFieldType(eSField, item.valueType, item.value.isNotBlank())

        // initDate clears any touch listener for non-date rows, so initFile must run after it or a
        // file row would lose its tap handler.
        setSpinner(eSField, item.valueType, item.customValues)
        initDate(eSField, item.value, item.valueType, holder.adapterPosition)
        initFile(eSField, holder.itemView, item.valueType, holder.adapterPosition)

        // The watcher reads holder.adapterPosition when the text changes, not when the row is
        // bound, so an edit goes to the row's current position. Storing the watcher in tag lets
        // the next bind remove it.
        eSField.tag = SimpleTextWatcher(afterChanged = {
            if (item.file == null) {
                setFieldType(eSField, item.valueType, !it.isNullOrBlank())
            }
            updateItem(eSField, holder.adapterPosition)
        }).also { eSField.addTextChangedListener(it) }

        // Gaining focus shows the icon in full colour. Losing focus dims it again only if the
        // item's value is blank.
        eSField.setOnFocusChangeListener { view, hasFocus ->
            if (item.file == null) {
                setFieldType(view as EditSpinner, item.valueType, hasFocus || item.value.isNotBlank())
            }
        }

        // Validators are attached only to required plain-text email fields; optional ones accept
        // any text.
        if (item.valueType == FormValueType.TEXT && item.category == CategoryType.EMAIL && !item.isOptional) {
            eSField.multiValidateWithErrorTextView(emailFieldValidators)
        }

        if (item.valueType == FormValueType.TEXT &&
            (item.category == CategoryType.FIRST_NAME || item.category == CategoryType.LAST_NAME) &&
            !item.isOptional
        ) {
            eSField.multiValidateWithErrorTextView(nameFieldValidators)
        }

        // Set after initFile so a file row never takes focus; taps still reach its touch listener.
        if (item.valueType == FormValueType.FILE) {
            eSField.isFocusable = false
        }
    }

    /**
     * The decoder is chosen by a substring anywhere in the path, checked in the order jpg, png,
     * pdf. A path containing none of them sets no image, but the field is still made
     * non-focusable.
     */
    private fun setFileImage(itemView: View, file: File?) {
        itemView.apply {
            file ?: return@apply
            if (file.path.contains("jpg")) {
                BitmapFactory.decodeFile(file.path).also { findViewById<AppCompatImageView>(R.id.file_image).setImageBitmap(it) }
            } else if (file.path.contains("png")) {
                BitmapFactory.decodeFile(file.path).also { findViewById<AppCompatImageView>(R.id.file_image).setImageBitmap(it) }
            } else if (file.path.contains("pdf")) {
                // A PDF that renders no page shows no image.
                pdfToBitmap(context, file)?.firstOrNull()?.also { findViewById<AppCompatImageView>(R.id.file_image).setImageBitmap(it) }
            }
            findViewById<EditSpinner>(R.id.eSField).isFocusable = false
        }
    }

    private fun initFile(eSField: EditSpinner, itemView: View, valueType: FormValueType, adapterPosition: Int) {
        if (valueType == FormValueType.FILE) {
            val fileDescription = itemView.findViewById<TextView>(R.id.file_description)
            fileDescription.show()
            // Returning false lets EditSpinner still handle the event. Clearing the text fires the
            // watcher, so the stored value becomes empty before the file request. The position
            // passed is the one captured at bind time.
            eSField.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    eSField.setText(String.empty)
                    actionListener.getFile(adapterPosition)
                }
                false
            }
        }
    }

    /**
     * Looks the field up by position, so position must be a valid index into itemList when the
     * text changes.
     */
    internal fun updateItem(eSField: EditSpinner, position: Int) {
        val field = itemList[position]
        field.value = eSField.text?.toString()!!
        actionListener.onUpdateData()
    }

    private fun initDate(eSField: EditSpinner, data: String?, valueType: FormValueType, position: Int) {
        // A recycled row may still carry a date row's touch listener, so non-date rows clear it
        // here.
        if (valueType != FormValueType.DATE) {
            eSField.setOnTouchListener(null)
            return
        }

        val calendar = Calendar.getInstance()
        if (data.isNullOrEmpty().not()) {
            // A value containing "." or longer than six characters is parsed as yyyy-MM-dd, with
            // dots read as dashes; anything else is taken as six-digit yyMMdd, so "950412" becomes
            // 1995-04-12 and is rewritten to that form.
            val date: Date = if (data!!.contains(".") || data.length > 6) sdf.parse(data.replace('.', '-')) else SimpleDateFormat("yyMMdd", Locale.US).parse(data)
            // Seeding the calendar makes the picker open on the stored date. The reformatted text
            // is written back to the model through updateItem. A value that fits neither pattern
            // makes parse throw ParseException, which nothing here catches.
            calendar.time = date
            eSField.setText(sdf.format(date))
            updateItem(eSField, position)
        }

        // One dialog is built per bind and reused for every tap on this row.
        val datePickerDialog = initDatePickerDialog(eSField, calendar)
        eSField.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                datePickerDialog.show()
            }
            false
        }
    }

    private fun initDatePickerDialog(eSField: EditSpinner, calendar: Calendar): DatePickerDialog {
        return DatePickerDialog(
            eSField.context,
            initDateChangeListener(eSField, calendar),
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).also {
            // Limits choices to today or earlier.
            it.datePicker.maxDate = Date().time
        }
    }

    /**
     * The listener changes the same calendar the dialog was built from. Calendar.MONTH and the
     * picker's month are both zero-based, so monthOfYear passes through as is. setText fires the
     * row's watcher, which saves the formatted date.
     */
    private fun initDateChangeListener(eSField: EditSpinner, calendar: Calendar): DatePickerDialog.OnDateSetListener {
        return object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, monthOfYear)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                eSField.setText(sdf.format(calendar.time))
            }
        }
    }

    /**
     * Types without a list get an empty adapter, so a recycled row shows no options left over from
     * another field.
     */
    private fun setSpinner(eSField: EditSpinner, valueType: FormValueType, customValues: ArrayList<String>?) {
        var adapter: ArrayAdapter<String>? = null
        when (valueType) {
            FormValueType.SEX -> adapter = initAdapterWithList(eSField, sexList)
            FormValueType.COUNTRY -> adapter = initAdapterWithList(eSField, countryList)
            FormValueType.CUSTOM -> adapter = initAdapterWithList(eSField, customValues)
            else -> adapter = ArrayAdapter(eSField.context, R.layout.simple_spinner_item_white)
        }
        // SEX and CUSTOM rows can only be picked from the list. COUNTRY keeps the focusability set
        // during bind.
        if (valueType == FormValueType.SEX || valueType == FormValueType.CUSTOM) {
            eSField.isFocusable = false
        }
        eSField.setAdapter(adapter)
        eSField.setDropDownBackgroundResource(R.color.colorPrimary)

    }

    private fun initAdapterWithList(eSField: EditSpinner, contentList: ArrayList<String>?): ArrayAdapter<String> {
        return ArrayAdapter(eSField.context, R.layout.simple_spinner_item_white, (contentList))
    }

    internal fun setFieldType(eSField: EditSpinner, fieldType: FormValueType, isActive: Boolean) {
        val drawable = getDrawableType(eSField, fieldType, isActive)
        setFieldType(eSField, drawable)
    }


    /**
     * Only TEXT maps to no icon. Every other type gets one, tinted in the full text colour when
     * active and in its 30% transparent variant otherwise. Without design.textColorHex the icon
     * stays untinted.
     */
    private fun getDrawableType(eSField: EditSpinner, fieldType: FormValueType, isActive: Boolean): Drawable? {
        val drawableResId: Int? = when (fieldType) {
            FormValueType.TEXT -> null
            FormValueType.DATE -> R.drawable.ic_calendar
            FormValueType.SEX -> R.drawable.ic_arrow_down_white
            FormValueType.COUNTRY -> R.drawable.ic_arrow_down_white
            FormValueType.FILE -> R.drawable.ic_upload_file
            FormValueType.CUSTOM -> R.drawable.ic_arrow_down_white
        }
        val drawable = drawableResId?.let { ContextCompat.getDrawable(eSField.context, it)!! }
        drawable?.also {
            design?.textColorHex?.let { textColorHex ->
                val color = when (isActive) {
                    true -> Color.parseColor(textColorHex)
                    false -> ColorTransparentUtils.transparentColor30(textColorHex)
                }
                it.setTint(color)
            }
        }
        return drawable
    }

    /**
     * A null drawable means free text entry; any icon makes the field non-editable and shows that
     * icon.
     */
    private fun setFieldType(eSField: EditSpinner, drawable: Drawable?) {
        if (drawable == null) {
            eSField.setEditable(true)
            eSField.setDropDownDrawable(null)
        } else {
            eSField.setEditable(false)
            eSField.setDropDownDrawable(drawable)
        }
    }

    /**
     * Renders every page, each scaled by densityDpi / 72 in integer arithmetic. At 420 dpi the
     * factor is 5, so a 612 by 792 point page becomes 3060 by 3960 pixels.
     */
    private fun pdfToBitmap(context: Context, pdfFile: File): ArrayList<Bitmap>? {
        val bitmaps = ArrayList<Bitmap>()
        try {
            val renderer =
                PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY))
            val pageCount = renderer.pageCount
            var bitmap: Bitmap? = null
            for (i in 0 until pageCount) {
                val page = renderer.openPage(i)
                val width = context.resources.displayMetrics.densityDpi / 72 * page.width
                val height = context.resources.displayMetrics.densityDpi / 72 * page.height
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                page.render(bitmap!!, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmaps.add(bitmap)
                // close the page
                page.close()
            }

            // close the renderer
            renderer.close()
        } catch (ex: Exception) {
            // After any other exception, the pages rendered so far are still returned, possibly an
            // empty list. Only OutOfMemoryError yields null.
            ex.printStackTrace()
        } catch (ex: OutOfMemoryError) {
            ex.printStackTrace()
            return null
        }
        return bitmaps
    }
}
