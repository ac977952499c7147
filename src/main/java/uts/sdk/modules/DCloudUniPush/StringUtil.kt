/*
 * Small helpers that turn pushed payload text into typed values.
 */
package uts.sdk.modules.DCloudUniPush

object StringUtil {
    private val decimal = Regex("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")

    /** Strips one leading and one trailing trim text, so "\"abc\"" becomes abc. */
    fun trimString(str: String, trim: String): String {
        return str.removePrefix(trim).removeSuffix(trim)
    }

    /** The whole text as an Int, or null. */
    fun getInt(str: String): Int? {
        return str.toIntOrNull()
    }

    /** The whole text as a Double, or null. */
    fun getDouble(str: String): Double? {
        return if (decimal.matches(str)) str.toDouble() else null
    }
}
