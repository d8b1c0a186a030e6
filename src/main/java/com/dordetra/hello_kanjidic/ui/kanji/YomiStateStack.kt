/*
 * Keeps a process-wide stack of YomiSelector snapshots, reached through a singleton that the
 * companion creates on first access. The list lives in the companion, so any instance shares it.
 * Callers push selectors, read the top with last and take it off with pop. On an empty stack, pop
 * and last return a fresh NoMode selector whose only possible selection is the full list of mode
 * names, instead of throwing.
 */
package com.dordetra.hello_kanjidic.ui.kanji

class YomiStateStack private constructor() {
    companion object {
        private var _yomiStateStack: YomiStateStack?  = null
        private val theStack = mutableListOf<YomiSelector>()

        val yomiStateStack
            get() : YomiStateStack {
                if (_yomiStateStack == null)
                    _yomiStateStack = YomiStateStack()

                return _yomiStateStack!!
            }
    }

    fun push(value: YomiSelector): YomiSelector {
        theStack.add(value)
        return value
    }

    /**
     * On an empty stack nothing is removed and size stays 0; the caller gets last's default
     * selector.
     */
    fun pop(): YomiSelector {
        return if (theStack.isNotEmpty())
            theStack.removeLast()
        else
            this.last()
    }

    fun clear() = theStack.clear()

    fun size() = theStack.size

    /**
     * The default is rebuilt on every call, so edits made to it are not kept.
     */
    fun last() : YomiSelector {
        return if (theStack.isNotEmpty())
            theStack.last()
        else
            YomiSelector(YomiMode.NoMode, YomiMode.NoMode.spinnerName,
                            mutableMapOf(YomiMode.NoMode.spinnerName to modeNames.toMutableSet()) )
    }
    fun isEmpty() = theStack.isEmpty()

    fun isNotEmpty() = theStack.isNotEmpty()
}

// Possible mode selections for the mode spinner
val modeNames = listOf(
    YomiMode.NoMode.spinnerName,
    YomiMode.KunMode.spinnerName,
    YomiMode.MixedMode.spinnerName,
    YomiMode.OnMode.spinnerName
)
