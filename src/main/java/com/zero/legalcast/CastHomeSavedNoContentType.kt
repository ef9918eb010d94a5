package com.zero.legalcast

// Default content type: no item has one.
object CastHomeSavedNoContentType : kotlin.Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so no item has a content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
