package `in`.qrkey.webclient.print

import java.io.ByteArrayOutputStream
import java.io.OutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a JSON command list into a raw ESC/POS byte stream.
 *
 * A command is a `{type, value}` object. Only `type` is required. Unsupported types are
 * silently skipped.
 *
 * Text is written one byte per code point; characters above 0xFF become '?'.
 */
class EscPosEncoder(width: Int? = null) {

    private val out = ByteArrayOutputStream()
    private var width = width ?: 48            // a `font` command sets it (A=42col, B/C=56col) unless pinned
    // When `width` was given explicitly, a `font` command must NOT recompute it.
    private val widthFromSettings = width != null

    fun toByteArray(): ByteArray = out.toByteArray()

    fun commands(data: JSONArray?): EscPosEncoder {
        if (data == null) return this
        for (i in 0 until data.length()) {
            // Entries that are not objects are skipped. A missing or non-string type becomes ""
            // and hits the no-op branch.
            val c = data.opt(i) as? JSONObject ?: continue
            command((c.opt("type") as? String).orEmpty(), c.opt("value"))
        }
        return this
    }

    fun command(kind: String, v: Any?) {
        when (kind) {
            "font" -> {
                val family = string(v).uppercase()
                // Any family other than B or C, including an empty one, selects font 0.
                out.raw(ESC, 77, if (family == "B") 1 else if (family == "C") 2 else 0)
                // Only recompute the usable width when it wasn't pinned from settings.
                if (!widthFromSettings) width = if (family == "A") 42 else 56
            }
            "align" -> out.raw(ESC, 97, mapOf("CT" to 1, "RT" to 2).getOrDefault(string(v).uppercase(), 0))
            "style" -> out.write(styleBytes(string(v)))
            "size" -> {
                val arr = (v as? JSONArray)
                // Width goes in the high nibble and height in the low nibble of GS ! n. [2,3]
                // gives 2*16+3 = 35. A missing entry or a non-array value means 0.
                val w = ((arr?.takeIf { it.length() > 0 }?.let { num(it.opt(0), 0) } ?: 0L).coerceIn(0, 7)).toInt()
                val h = ((arr?.takeIf { it.length() > 1 }?.let { num(it.opt(1), 0) } ?: 0L).coerceIn(0, 7)).toInt()
                out.raw(GS, 33, w * 16 + h)
            }
            "text" -> text(string(v))
            "feed" -> feed(num(v, 1).coerceIn(1, 255).toInt())
            "cut" -> { feed(3); out.raw(GS, 86, 0) } // feed, then GS V 0
            "barcode" -> barcode(v)
            "qrimage", "qrcode" -> qrcode(string(v))
            "cashdraw" -> out.raw(ESC, 112, if (num(v, 2) == 5L) 1 else 0, 25, 250)
            "raw" -> raw(v)
            // `marginleft` sends ESC l n; `marginbottom`/`marginright` are ignored.
            "marginleft" -> out.raw(ESC, 108, num(v, 0).coerceIn(0, 255).toInt())
            "drawline" -> {
                // One full-width rule of '-' characters.
                for (i in 0 until width) out.write('-'.code)
                out.write('\n'.code)
            }
            "tableCustom" -> tableCustom(v)
            "table" -> table(v)
            "setCharacterCodeTable" -> out.raw(ESC, 116, num(v, 0).toInt())
            "model", "encode", "marginbottom", "marginright", "marginright " -> { }
            else -> { } // unknown op — skip, don't fail the job
        }
    }

    /**
     * Each value is masked to its low 8 bits, so 256 is written as 0.
     */
    private fun OutputStream.raw(vararg b: Int) { for (x in b) write(x and 0xff) }
    private fun feed(n: Int) { for (i in 0 until n) out.write('\n'.code) }

    private fun text(s: String) { encodeStr(s, out); out.write('\n'.code) }

    private fun table(v: Any?) {
        val arr = v as? JSONArray ?: return
        val cells = (0 until arr.length()).map { cellText(arr.opt(it)) }
        if (cells.isEmpty()) return
        // Cells longer than their share are not cut, so the line can run past `width`.
        val cell = width / cells.size
        val line = StringBuilder()
        for (c in cells) {
            line.append(c)
            val pad = (cell - c.cpLen()).coerceAtLeast(0)
            repeat(pad) { line.append(' ') }
        }
        text(line.toString())
    }

    // Custom-width table: {column:[{text,width,align,style,cols}...]} where width is a
    // 0..1 fraction of the line (or `cols` a char count). Proportional cells + L/C/R
    // in-cell alignment; styles are emitted around the cell text.
    private fun tableCustom(v: Any?) {
        val col = when (v) {
            is JSONObject -> v.opt("column") as? JSONArray
            is JSONArray -> v
            else -> null
        } ?: return
        if (col.length() == 0) return
        val total = width
        // Integer division drops the remainder, so 48 over 5 columns gives 9 each.
        val fallback = total / col.length()                // if a column has no width, split evenly
        val line = ByteArrayOutputStream()
        for (i in 0 until col.length()) {
            val c = col.opt(i) as? JSONObject
            val cellStr = cellText(c?.takeIf { it.has("text") }?.opt("text"))
            val w = c?.opt("width")
            val cs = c?.opt("cols")
            val cell = when {
                // The fraction is floored and clamped. With width 48, 0.25 gives 12, 1.5 gives 48
                // and -0.2 gives 0. Column widths are not forced to add up to the line width.
                w is Number -> kotlin.math.floor(total * w.toDouble()).toInt().coerceIn(0, total)
                // JSON integers may arrive as Int or Long. Negative or fractional `cols` fall back
                // to the even split.
                cs is Int && cs >= 0 -> cs.coerceAtMost(total)
                cs is Long && cs >= 0 -> cs.coerceAtMost(total.toLong()).toInt()
                else -> fallback
            }
            // Truncating by code points keeps the cell text within `cell` bytes once encoded.
            val text = cellStr.takeCodePoints(cell)
            val pad = (cell - text.cpLen()).coerceAtLeast(0)
            val align = c?.opt("align") as? String
            // Per-cell alignment within the cell width:
            val left: Int; val right: Int
            when {
                // Odd padding puts the extra space on the right. A pad of 5 gives 2 left and 3
                // right.
                align.equals("CENTER", true) -> { left = pad / 2; right = pad - pad / 2 }
                align.equals("RIGHT", true) -> { left = pad; right = 0 }
                else -> { left = 0; right = pad }
            }
            repeat(left) { line.write(' '.code) }
            val st = c?.opt("style") as? String
            if (st != null) line.write(styleBytes(st))
            encodeStr(text, line)
            // Resetting after every styled cell keeps a style from leaking into later cells. It
            // also clears any style that was active before the table.
            if (st != null) line.write(styleBytes("NORMAL"))
            repeat(right) { line.write(' '.code) }
        }
        out.write(line.toByteArray()); out.write('\n'.code)
    }

    // Barcode: GS h 162 (height 162 dots) · GS H 2 (HRI below) · GS k 73 n data.
    private fun barcode(v: Any?) {
        val text = if (v is JSONObject && v.has("text")) cellText(v.opt("text")) else cellText(v)
        val data = text.toByteArray(Charsets.UTF_8)
        if (data.isEmpty() || data.size > 253) return
        // n counts the two bytes 123, 66 written before the data, so the 253-byte cap keeps n at
        // or below 255. Empty data emits nothing at all.
        out.raw(GS, 104, 162, GS, 72, 2, GS, 107, 73, data.size + 2, 123, 66)
        out.write(data)
    }

    // QR: GS ( k <size> <model=2> 1 A … ; GS ( k … 1 C 6 (module) ; GS ( k … 1 E 49 (ECC M) ;
    // GS ( k len 1 P (store); then GS ( k 3 0 1 Q 48 (print). Bytes, not chars (non-ASCII-safe).
    private fun qrcode(text: String) {
        val data = text.toByteArray(Charsets.UTF_8)
        if (data.isEmpty() || data.size > 7000) return
        val len = data.size + 3
        out.raw(GS, 40, 107, 4, 0, 49, 65, 50, 0)     // model 2
        out.raw(GS, 40, 107, 3, 0, 49, 67, 6)         // module size (6)
        out.raw(GS, 40, 107, 3, 0, 49, 69, 49)        // error correction M
        // pL/pH count the 49, 80, 48 bytes as well as the data, low byte first. For 300 data bytes
        // len is 303, sent as 47, 1. The 7000 cap keeps len within two bytes.
        out.raw(GS, 40, 107, len and 0xff, len shr 8, 49, 80, 48) // store data
        out.write(data)
        out.raw(GS, 40, 107, 3, 0, 49, 81, 48)        // print
    }

    // Emit arbitrary ESC/POS bytes. Value may be a JSON array of byte values (0-255/int)
    // or a hex string ("1B4A01"). Skips unparseable hex.
    private fun raw(v: Any?) {
        if (v is JSONArray) {
            for (i in 0 until v.length()) {
                when (val n = v.opt(i)) {
                    is Int -> if (n >= 0) out.write(n and 0xff)
                    is Long -> if (n >= 0) out.write((n and 0xff).toInt())
                }
            }
            return
        }
        // Whitespace and colons are stripped, so "1B 4A:01" decodes. An odd length or any non-hex
        // digit drops the whole value.
        val hex = string(v).filter { !it.isWhitespace() && it != ':' }
        val bytes = decodeHex(hex) ?: return
        out.write(bytes)
    }
    private fun decodeHex(hex: String): ByteArray? {
        if (hex.length % 2 != 0) return null
        val b = ByteArray(hex.length / 2)
        for (i in b.indices) {
            val hi = Character.digit(hex[i * 2], 16); val lo = Character.digit(hex[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) return null
            b[i] = ((hi shl 4) or lo).toByte()
        }
        return b
    }

    companion object {
        private const val ESC = 27
        private const val GS = 29

        /**
         * Self-test ticket: ESC @ (printer reset) then a small header, the test lines
         * and a cut.
         */
        @JvmStatic
        fun testTicket(lines: List<String>): ByteArray {
            val data = JSONArray().apply {
                add("font", "a")
                add("align", "ct")
                add("style", "b")
                add("text", "--------------------------------")
                add("text", "QRKEY TEST PRINT")
                add("style", "normal")
                for (l in lines) add("text", l)
                add("text", "--------------------------------")
                add("cut")
            }
            // ESC @ (reset) + the encoded bytes.
            return byteArrayOf(27, 64) + encode(data, 48)
        }

        // Appends a {type, value} command; `value` is omitted when null.
        private fun JSONArray.add(type: String, value: Any? = null): JSONArray =
            put(JSONObject().put("type", type).also { if (value != null) it.put("value", value) })

        /** Encodes a pre-parsed `commands` array; `width` pins the line width when given. */
        @JvmStatic
        fun encode(data: JSONArray?, width: Int?): ByteArray =
            EscPosEncoder(width).commands(data).toByteArray()

        // ── Per-style byte sequence ─────────────────────────────────────────
        // Bold = ESC E n; italic on/off = ESC 4 / ESC 5; underline = ESC - n.
        // Any other style (e.g. NORMAL) turns all three off.
        fun styleBytes(s: String): ByteArray {
            val u = s.uppercase()
            val bold = u in setOf("B", "BI", "BIU", "BIU2", "BU", "BU2")
            val italic = u in setOf("I", "BI", "BIU", "BIU2", "IU", "IU2")
            val ul = when (u) {
                "U", "BU", "IU", "BIU" -> 1
                "U2", "BU2", "IU2", "BIU2" -> 2
                else -> 0
            }
            return byteArrayOf(
                27, 69, if (bold) 1 else 0,    // ESC E
                27, if (italic) 52 else 53,    // ESC 4 / ESC 5
                27, 45, ul.toByte(),           // ESC - {ul}
            )
        }

        // ── Helpers ─────────────────────────────────────────────────────────
        private fun encodeStr(s: String, to: ByteArrayOutputStream) {
            var i = 0
            while (i < s.length) {
                val cp = s.codePointAt(i)
                // A surrogate pair advances two chars but yields a single '?'. This keeps the byte
                // count equal to cpLen().
                to.write(if (cp <= 0xFF) cp else '?'.code)
                i += Character.charCount(cp)
            }
        }
        // Code point count, so cell widths match the one byte per code point that
        // encodeStr writes.
        private fun String.cpLen(): Int = this.codePointCount(0, this.length)
        // Prefix of at most n code points.
        private fun String.takeCodePoints(n: Int): String {
            if (n <= 0) return ""
            if (this.cpLen() <= n) return this
            return this.substring(0, this.offsetByCodePoints(0, n))
        }
        /**
         * JSONObject.NULL maps to "" here, not "null".
         */
        internal fun string(v: Any?): String = if (v == null || v == JSONObject.NULL) "" else v.toString()
        private fun cellText(v: Any?): String =
            if (v == null || v == JSONObject.NULL) "" else v.toString()
        /**
         * Fractional numbers truncate toward zero, so 2.9 becomes 2. NaN, blank strings and "2.5"
         * all fall back to `d`.
         */
        internal fun num(v: Any?, d: Long): Long = when (v) {
            is Int -> v.toLong()
            is Long -> v
            is Number -> { val dd = v.toDouble(); if (dd.isNaN()) d else dd.toLong() }
            is String -> v.trim().toLongOrNull() ?: d
            else -> d
        }
    }
}
