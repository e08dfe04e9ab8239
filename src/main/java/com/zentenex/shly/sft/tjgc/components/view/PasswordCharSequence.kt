/*
 * Masks text for display: it reports the wrapped text's length but returns '*' at every index, and
 * sub-sequences stay masked by wrapping the sliced source.
 */
package com.zentenex.shly.sft.tjgc.components.view

class PasswordCharSequence constructor(source: CharSequence) : CharSequence {
    var source: CharSequence = ""

    init {
        this.source = source
    }

    override val length: Int
        get() {
            return source.length
        }

    override fun get(index: Int): Char {
        return '*'
    }

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
        return PasswordCharSequence(source.subSequence(startIndex, endIndex))
    }
}
