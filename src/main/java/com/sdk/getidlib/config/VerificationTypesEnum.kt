/*
 * Names three verification kinds: face matching, data extraction and watchlist checks.
 */
package com.sdk.getidlib.config

enum class VerificationTypesEnum{
FACE_MATCHING, DATA_EXTRACTION, WATCHLISTS
}
