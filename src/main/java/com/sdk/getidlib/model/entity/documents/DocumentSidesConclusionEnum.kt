package com.sdk.getidlib.model.entity.documents

/**
 * Represents a enum for document sides conclusion types.
 */
enum class DocumentSidesConclusionEnum(val value: String) {
    /**
     * All sides of the document has been provided.
     */
    ALL_SIDES_PROVIDED("all-sides-provided"),

    /**
     * Only front side of the document has been provided.
     */
    BACK_SIDE_MISSING("back-side-missing"),

    /**
     * Only back side of the document has been provided.
     */
    FRONT_SIDE_MISSING("front-side-missing"),

    /**
     * Each document side is related to a different document type.
     */
    DIFFERENT_DOCUMENTS("different-documents"),

    /**
     * It is impossible to determine which document sides have been provided
     */
    UNKNOWN_SIDES("unknown-sides")
}
