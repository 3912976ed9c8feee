/*
 * Turns a hex colour string into an Android ARGB colour int whose alpha is given as a percentage.
 * The fixed-percent helpers all call convertIntoColor. It keeps the last six hex digits, puts a
 * two-digit alpha byte in front of them and parses the result with Color.parseColor.
 */
package com.sdk.getidlib.app.utils

import android.graphics.Color
import kotlin.math.roundToInt

object ColorTransparentUtils {

    fun transparentColor10(colorCode: String): Int {
        return convertIntoColor(colorCode, 10)
    }

    fun transparentColor20(colorCode: String): Int {
        return convertIntoColor(colorCode, 20)
    }

    fun transparentColor30(colorCode: String): Int {
        return convertIntoColor(colorCode, 30)
    }

    fun transparentColor40(colorCode: String): Int {
        return convertIntoColor(colorCode, 40)
    }

    fun transparentColor50(colorCode: String): Int {
        return convertIntoColor(colorCode, 50)
    }

    fun transparentColor60(colorCode: String): Int {
        return convertIntoColor(colorCode, 60)
    }

    fun transparentColor70(colorCode: String): Int {
        return convertIntoColor(colorCode, 70)
    }

    fun transparentColor80(colorCode: String): Int {
        return convertIntoColor(colorCode, 80)
    }

    fun transparentColor90(colorCode: String): Int {
        return convertIntoColor(colorCode, 90)
    }

    fun transparentColor100(colorCode: String): Int {
        return convertIntoColor(colorCode, 100)
    }

    @Throws(IllegalArgumentException::class)
    fun convertIntoColor(colorHex: String, transCode: Int): Int {
        var colorStr = colorHex
        // An empty string, or a transCode above 100, skips the alpha step and parses the input as
        // it stands, so it must then already be a colour string that parseColor accepts.
        if (colorStr.isNotEmpty() && transCode <= 100) {
            // Keeping the last six characters drops a leading "#" or an existing alpha pair, e.g.
            // "#80FF0000" becomes "FF0000".
            if (colorStr.length > 6) {
                colorStr = colorStr.takeLast(6)
            }
            colorStr = applyTransparent(colorStr, transCode)
        }
        return Color.parseColor(colorStr)
    }

    private fun applyTransparent(colorStr: String, transCode: Int): String {
        return "#${convert(transCode)}${colorStr}"
    }

    private fun convert(trans: Int): String {
        // Maps a percent to an alpha byte, rounded: 50 gives 127.5, which becomes 128 and then
        // "80"; 10 gives 25.5, then 26 and "1a"; 100 gives 255 and "ff".
        val hexString = Integer.toHexString(((255 * trans).toFloat() / 100).roundToInt())
        // Pads one-digit results so the alpha stays two characters, e.g. 0 becomes "00" and 5
        // (12.75, rounded to 13, "d") becomes "0d".
        return if (hexString.length < 2) "0$hexString" else hexString

    }
}
