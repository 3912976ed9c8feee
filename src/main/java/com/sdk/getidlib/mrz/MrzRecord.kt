package com.sdk.getidlib.mrz

import java.util.Calendar

/**
 * Fields read from a machine readable zone. Names have their '<' fillers turned into spaces;
 * nationality is the three-letter code without fillers.
 */
data class MrzRecord(
    val documentNumber: String,
    // False when the document number does not match its check digit (e.g. an OCR misread)
    val validDocumentNumber: Boolean,
    val surname: String,
    val givenNames: String,
    val nationality: String,
    val sex: MrzSex,
    val dateOfBirth: MrzDate,
    val expirationDate: MrzDate
)

// toString() gives MALE/FEMALE, which the form turns into its localized labels
enum class MrzSex {
    MALE,
    FEMALE,
    UNSPECIFIED
}

/**
 * Holds the six date digits as read. readDate builds it only after the digit, check digit and
 * range tests pass.
 */
class MrzDate(private val yymmdd: String) {

    // YYMMDD as written in the MRZ, the form the chip's access key takes
    override fun toString(): String = yymmdd

    /**
     * yyyy-MM-dd. A year later than the current one is taken as 19xx, so this fits birth dates;
     * "740812" gives "1974-08-12".
     */
    fun toDateString(): String {
        val year = yymmdd.substring(0, 2).toInt()
        // A two-digit year up to the current year's last two digits gives 20yy. A larger one gives
        // 19yy.
        val century = if (year > Calendar.getInstance().get(Calendar.YEAR) % 100) 1900 else 2000
        return "${century + year}-${yymmdd.substring(2, 4)}-${yymmdd.substring(4, 6)}"
    }
}
