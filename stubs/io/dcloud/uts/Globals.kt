// Stand-in for the host runtime's script globals (io.dcloud.uts), which the host app provides and
// which can't be had here.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

private val leadingNumber = Regex("^\\s*[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** Script semantics: the number that the text starts with, else NaN. */
fun parseFloat(text: String): Number {
    val match = leadingNumber.find(text) ?: return Double.NaN
    return match.value.trim().toDouble()
}

/** Runs the callback on the main looper after the given milliseconds. */
fun setTimeout(callback: () -> Unit, timeout: Number) {
    Handler(Looper.getMainLooper()).postDelayed(callback, timeout.toLong())
}

operator fun Number.inc(): Number = when (this) {
    is Int -> this + 1
    is Long -> this + 1
    else -> this.toDouble() + 1
}
