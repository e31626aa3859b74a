// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase, not served by the
// registry): shows its showcases one after the other. Only what the app calls.
package me.toptas.fancyshowcase

class FancyShowCaseQueue {
    private val queue = ArrayDeque<FancyShowCaseView>()

    /** The showcase now on screen, or null. */
    var current: FancyShowCaseView? = null
        private set

    fun add(showCaseView: FancyShowCaseView): FancyShowCaseQueue = apply { queue.addLast(showCaseView) }

    fun show() {
        val next = queue.removeFirstOrNull()
        current = next
        next?.show { show() }
    }
}
