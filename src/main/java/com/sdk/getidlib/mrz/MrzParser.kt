package com.sdk.getidlib.mrz

/**
 * Reads ICAO 9303 machine readable zones: TD1 (3 lines of 30), TD2 (2 of 36) and TD3 (2 of 44).
 * The text may hold other lines and spaces; the first run of lines with a readable MRZ wins.
 */
object MrzParser {

    private val WEIGHTS = intArrayOf(7, 3, 1)
    private val MRZ_LINE = Regex("[A-Z0-9<]+")
    private val WHITESPACE = Regex("\\s")

    // Null when no readable MRZ is found. A wrong document number check digit still gives a record
    // (validDocumentNumber = false); wrong or unreadable dates give none.
    fun parse(text: String): MrzRecord? {
        // Whitespace is removed and letters are uppercased before matching, so spaced or lowercase
        // OCR text still counts. Lines with any other character are dropped.
        val lines = text.lines()
            .map { it.replace(WHITESPACE, "").uppercase() }
            .filter { MRZ_LINE.matches(it) }
        // Each line is tried as the first line of an MRZ, and the next lines must have the same
        // length.
        for (i in lines.indices) {
            val record = when (lines[i].length) {
                44 -> lines.getOrNull(i + 1)?.takeIf { it.length == 44 }?.let { parseTd2Td3(lines[i], it) }
                36 -> lines.getOrNull(i + 1)?.takeIf { it.length == 36 }?.let { parseTd2Td3(lines[i], it) }
                // TD1 needs three lines of 30 in a row.
                30 -> if (lines.getOrNull(i + 1)?.length == 30 && lines.getOrNull(i + 2)?.length == 30) {
                    parseTd1(lines[i], lines[i + 1], lines[i + 2])
                } else null
                else -> null
            }
            if (record != null) return record
        }
        return null
    }

    // TD2 and TD3 share the second line up to the optional data; only the name field length differs
    private fun parseTd2Td3(line1: String, line2: String): MrzRecord? {
        // Second line: number 0..9 with its check digit at 9, nationality 10..12, birth 13..19,
        // sex 20, expiry 21..27.
        return createRecord(
            documentNumber = line2.substring(0, 10),
            // TD2 numbers longer than 9 characters go on in the optional data
            optionalData = if (line2.length == 36) line2.substring(28, 35) else "",
            nationality = line2.substring(10, 13),
            dateOfBirth = line2.substring(13, 20),
            sex = line2[20],
            expirationDate = line2.substring(21, 28),
            names = line1.substring(5)
        )
    }

    private fun parseTd1(line1: String, line2: String, line3: String): MrzRecord? {
        return createRecord(
            documentNumber = line1.substring(5, 15),
            optionalData = line1.substring(15),
            nationality = line2.substring(15, 18),
            dateOfBirth = line2.substring(0, 7),
            sex = line2[7],
            expirationDate = line2.substring(8, 15),
            names = line3
        )
    }

    // Number, birth and expiry fields come with their check digit as the last character
    private fun createRecord(
        documentNumber: String,
        optionalData: String,
        nationality: String,
        dateOfBirth: String,
        sex: Char,
        expirationDate: String,
        names: String
    ): MrzRecord? {
        val birth = readDate(dateOfBirth) ?: return null
        val expiry = readDate(expirationDate) ?: return null
        // A '<' in place of the check digit means the number goes on in the optional data, up to
        // the first filler, and the check digit of the whole number comes last there.
        val extension = optionalData.substringBefore('<')
        // Example: number "AB1234567<" and optional data "8901<<" give numberField
        // "AB12345678901", that is number "AB1234567890" with check digit '1'.
        val numberField = if (documentNumber.last() == '<' && extension.isNotEmpty()) {
            documentNumber.dropLast(1) + extension
        } else documentNumber
        val number = numberField.dropLast(1)
        // Trailing fillers go first, then the split happens at the first "<<": "DOE<<JOHN<PAUL<<"
        // gives "DOE" and "JOHN PAUL". With no "<<", the given names are empty.
        val nameParts = names.trimEnd('<').split("<<", limit = 2)
        return MrzRecord(
            documentNumber = number.replace("<", ""),
            validDocumentNumber = isValid(number, numberField.last()),
            surname = nameParts[0].replace('<', ' ').trim(),
            givenNames = nameParts.getOrElse(1) { "" }.replace('<', ' ').trim(),
            nationality = nationality.replace("<", ""),
            sex = when (sex) {
                'M' -> MrzSex.MALE
                'F' -> MrzSex.FEMALE
                else -> MrzSex.UNSPECIFIED
            },
            dateOfBirth = birth,
            expirationDate = expiry
        )
    }

    // YYMMDD plus check digit; null unless the digits form a date and match the check digit
    private fun readDate(field: String): MrzDate? {
        val date = field.substring(0, 6)
        // Example: "7408122" passes, because the check digit of "740812" is 2.
        if (!date.all { it.isDigit() } || !isValid(date, field[6])) return null
        val month = date.substring(2, 4).toInt()
        val day = date.substring(4, 6).toInt()
        // Only the ranges are checked, so day 31 passes in any month.
        return if (month in 1..12 && day in 1..31) MrzDate(date) else null
    }

    private fun isValid(value: String, digit: Char): Boolean {
        // A non-digit in the check position, such as '<', never matches.
        return digit.isDigit() && digit - '0' == checkDigit(value)
    }

    // '<' counts 0, digits themselves, A..Z 10..35; weighted 7, 3, 1 repeating, modulo 10
    private fun checkDigit(value: String): Int {
        // Example for "740812": 7*7 + 4*3 + 0*1 + 8*7 + 1*3 + 2*1 = 122, and 122 % 10 = 2.
        return value.foldIndexed(0) { index, sum, char ->
            val number = when (char) {
                in '0'..'9' -> char - '0'
                in 'A'..'Z' -> char - 'A' + 10
                else -> 0
            }
            sum + number * WEIGHTS[index % 3]
        } % 10
    }
}
