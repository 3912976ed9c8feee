/*
 * Lists the supported document kinds, each pairing a composition (single or front-back sides) with
 * a name string.
 */
package com.sdk.getidlib.model.app.document

enum class DocumentEnum(val composition: String, val documentName: String) {
    PASSPORT("single", "passport"),

    DRIVING_LICENCE("front-back", "driving-licence"),

    ID_CARD("front-back", "id-card"),

    RESIDENCE_PERMIT("front-back", "residence-permit"),

    VOTER_CARD("front-back", "voter-card")
}
