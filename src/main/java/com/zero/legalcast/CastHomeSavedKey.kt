/*
 * Maps a row index to the key of the item at that index.
 */
package com.zero.legalcast

class CastHomeSavedKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : kotlin.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
