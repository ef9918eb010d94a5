package com.zero.legalcast

// Default content type: no item has one.
object CastHomeDeviceNoContentType : kotlin.Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, including a null item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
