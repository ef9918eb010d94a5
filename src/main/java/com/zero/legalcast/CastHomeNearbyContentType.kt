/*
 * Maps a row index to the content type of the item at that index.
 */
package com.zero.legalcast

class CastHomeNearbyContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : kotlin.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
