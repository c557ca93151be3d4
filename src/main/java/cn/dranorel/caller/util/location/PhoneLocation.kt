/*
 * Looks up the location and carrier of a mobile number in a binary table read from an app asset.
 * init opens the asset once and passes it to load, which fills the string tables, base array,
 * index arrays and bit widths, then sets the loaded flag. lookup returns null until that flag is
 * set. It normalizes the number, takes its first seven digits as a segment, and decodes location
 * and carrier separately with the same binary search over their own index.
 */
package cn.dranorel.caller.util.location

import android.content.Context
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream

object PhoneLocation {

    /**
     * Written last in load, so a thread that reads true also sees the filled tables.
     */
    @Volatile
    private var loaded = false

    private var locStrings: Array<String> = emptyArray()
    private var carStrings: Array<String> = emptyArray()
    private var eBase: IntArray = intArrayOf()
    private var locIndex: IntArray = intArrayOf()
    private var carIndex: IntArray = intArrayOf()
    /**
     * Defaults only; load replaces both from the stream. The top bitW bits of each index entry
     * hold the range length, and the rest holds the string index and range start.
     */
    private var locBitW: Int = 4
    private var carBitW: Int = 8

    fun isLoaded(): Boolean = loaded

    /** Loads the ye_base.ldb asset into memory; does nothing if already loaded. */
    fun init(context: Context) {
        if (loaded) return
        try {
            context.assets.open("ye_base.ldb").use { load(it) }
        } catch (e: Exception) {
            // A missing or broken asset leaves the flag false, so lookup keeps returning null.
            loaded = false
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun load(input: InputStream) {
        DataInputStream(BufferedInputStream(input)).use { d ->
            d.readInt()
            d.readInt()
            val locLen = d.readInt()
            val locBytes = ByteArray(locLen)
            d.readFully(locBytes)
            // Entries are tab-separated, and index entries refer to them by position.
            locStrings = String(locBytes, Charsets.UTF_8).split("\t").toTypedArray()
            val carLen = d.readInt()
            val carBytes = ByteArray(carLen)
            d.readFully(carBytes)
            carStrings = String(carBytes, Charsets.UTF_8).split("\t").toTypedArray()
            val eLen = d.readInt()
            eBase = IntArray(eLen) { d.readInt() }
            val locIndexLen = d.readInt()
            locIndex = IntArray(locIndexLen) { d.readInt() }
            val carIndexLen = d.readInt()
            carIndex = IntArray(carIndexLen) { d.readInt() }
            locBitW = d.readInt()
            carBitW = d.readInt()
        }
        // A truncated stream throws before this point, so a partial load never marks the tables
        // usable.
        loaded = true
    }

    /**
     * Returns location and carrier for a mobile number, or null if not loaded or not found.
     */
    fun lookup(phone: String?): String? {
        if (!loaded || phone == null) return null
        val num = clean(phone) ?: return null
        if (num.length < 7 || num.length > 11 || num[0] != '1') return null
        return try {
            // For example, 13800138000 gives segment 1380013.
            val segment = num.substring(0, 7).toInt()
            val loc = decode(segment, locIndex, locStrings, locBitW) ?: return null
            val result = StringBuilder()
            // Locations are stored as province|city, and the city is dropped when it repeats the
            // province.
            val sep = loc.indexOf('|')
            if (sep >= 0) {
                val prov = loc.substring(0, sep)
                val city = loc.substring(sep + 1)
                result.append(prov)
                if (city != prov) result.append(city)
            } else {
                result.append(loc)
            }
            val car = decode(segment, carIndex, carStrings, carBitW)
            if (!car.isNullOrEmpty()) result.append(car)
            result.toString()
        } catch (e: Exception) {
            null
        }
    }

    private fun decode(num7: Int, index: IntArray, strings: Array<String>, bitW: Int): String? {
        if (index.isEmpty() || strings.isEmpty() || eBase.isEmpty()) return null
        // With bitW 4, lowMask is 0x0FFFFFFF and highMask is 0xF0000000.
        val lowMask = (-1 shl (32 - bitW)).inv()
        val highMask = -1 shl (32 - bitW)
        // The low part of an entry is strIdx*span+q. With eBase [130,138], span is 20000, and q
        // 10013 gives start 13+138*10000=1380013.
        val span = eBase.size * 10000
        var lo = 0
        var hi = index.size - 1
        // find largest i such that encode(i) <= num7
        while (lo < hi) {
            // Rounding mid up lets lo=mid still make progress, so the loop ends.
            val mid = (lo + hi + 1) shr 1
            val v = index[mid] and lowMask
            val q = v % span
            val start = q % 10000 + eBase[q / 10000] * 10000
            if (num7 < start) hi = mid - 1 else lo = mid
        }
        if (lo != hi) return null
        val v = index[lo]
        val q = (v and lowMask) % span
        val last = (v and highMask).ushr(32 - bitW)
        val start = q % 10000 + eBase[q / 10000] * 10000
        val strIdx = (v and lowMask) / span
        // The segment must fall within start..start+last, where last is the offset of the final
        // number in the range.
        return if (start <= num7 && num7 <= start + last && strIdx < strings.size) {
            strings[strIdx]
        } else null
    }

    private val ipPrefix = setOf("17951", "12593", "17911", "17901", "11801", "12520")

    private val nonDigit = Regex("[^+\\d]")

    private fun clean(raw: String): String? {
        var s = raw.replace(nonDigit, "")
        // A five-digit dialing prefix is removed only when digits follow it.
        if (s.length > 5 && s.substring(0, 5) in ipPrefix) s = s.substring(5)
        when {
            s.startsWith("+86") -> s = s.substring(3)
            s.startsWith("0086") -> s = s.substring(4)
            // A bare 86 is removed only above 11 digits, so an 11-digit number starting with 86 is
            // kept.
            s.startsWith("86") && s.length > 11 -> s = s.substring(2)
        }
        return if (s.length >= 2) s else null
    }
}
