/*
 * Collects event parameters in insertion order; toString prints them like {a=1, b=2}.
 */
package core.report

/** Parameters of one reported event. */
class TipData {
    private val params = LinkedHashMap<String, Any?>()

    fun put(k: String, v: Any?): TipData {
        params[k] = v
        return this
    }

    override fun toString(): String = params.toString()
}
