/*
 * Runs MrzParser.parse on machine readable zone text and checks the extracted fields, the
 * document-number check flag, and the cases where parse returns null. One sample is a passport
 * zone of two 44-character lines; the other is an identity card zone of three 30-character lines.
 */
package com.sdk.getidlib.mrz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// Samples are the ICAO 9303 specimen zones (UTOPIA, ERIKSSON ANNA MARIA)
class MrzParserTest {

    @Test
    fun td3WithOtherLinesAndSpaces() {
        // The leading PASSPORT line and the space inside the second line do not stop the zone from
        // being found.
        val record = MrzParser.parse(
            "PASSPORT\nP<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n" +
                "L898902C36UTO7408122F1204159 ZE184226B<<<<<10"
        )!!
        assertEquals("L898902C3", record.documentNumber)
        assertTrue(record.validDocumentNumber)
        assertEquals("ERIKSSON", record.surname)
        assertEquals("ANNA MARIA", record.givenNames)
        assertEquals("UTO", record.nationality)
        assertEquals("FEMALE", record.sex.toString())
        // Dates stay as the zone's YYMMDD digits until toDateString turns 74 into 1974.
        assertEquals("740812", record.dateOfBirth.toString())
        assertEquals("1974-08-12", record.dateOfBirth.toDateString())
        assertEquals("120415", record.expirationDate.toString())
    }

    @Test
    fun td1WithWrongCheckDigits() {
        val line2 = "7408122F1204159UTO<<<<<<<<<<<6"
        val line3 = "ERIKSSON<<ANNA<MARIA<<<<<<<<<<"
        // Document number check digit 8 instead of 7: the record comes back, marked invalid
        val record = MrzParser.parse("I<UTOD231458908<<<<<<<<<<<<<<<\n$line2\n$line3")!!
        assertEquals("D23145890", record.documentNumber)
        // The number is still extracted in full; only the flag records the failed check.
        assertFalse(record.validDocumentNumber)
        assertEquals("ANNA MARIA", record.givenNames)
        assertEquals("120415", record.expirationDate.toString())
        // Birth date check digit 3 instead of 2: no record
        assertNull(MrzParser.parse("I<UTOD231458907<<<<<<<<<<<<<<<\n${line2.replaceRange(6, 7, "3")}\n$line3"))
    }

    @Test
    fun unreadableTextGivesNull() {
        // Empty text, a filler-only line before the name line, and a filler-only second line all
        // give null.
        assertNull(MrzParser.parse(""))
        assertNull(MrzParser.parse("<<<\nP<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"))
        assertNull(MrzParser.parse("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n" + "<".repeat(44)))
    }
}
