/*
 * Every size helper here turns dp into pixels from this context's display density, so views built
 * by one Ui instance all share one scale.
 */
package `in`.qrkey.webclient.ui.kit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

import `in`.qrkey.webclient.R

/** Programmatic view factory: builds views in code and styles them all
 *  from one place. */
@Suppress("TooManyFunctions")
class Ui(val ctx: Context) {

    /**
     * Multiplies by density and truncates toward zero with toInt; at density 2.75, dp(3) gives
     * 8.25, stored as 8 px, and at density 0.75, dp(1) gives 0.
     */
    fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
    /**
     * Keeps the fraction, for corner radii, where rounding to whole pixels is not needed.
     */
    fun dpf(v: Float) = v * ctx.resources.displayMetrics.density

    /**
     * Each call returns a new GradientDrawable, so views never share one background object;
     * radiusDp goes through dpf, so 20 means 20 dp on every screen.
     */
    fun rounded(color: Int, radiusDp: Int = 20) = GradientDrawable().apply {
        setColor(color); cornerRadius = dpf(radiusDp.toFloat())
    }

    fun oval(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(color)
    }

    /**
     * This is the base for title, heading, body, small, section and badge, which differ only in
     * the size, colour, weight and padding they pass or add.
     */
    fun text(
        s: CharSequence, sizeSp: Float = 15f, color: Int = 0xFF16130F.toInt(),
        bold: Boolean = false, lines: Int = 0,
    ) = TextView(ctx).apply {
        text = s
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        // A non-bold call keeps the TextView's default typeface.
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setLineSpacing(0f, 1.15f)
        // A value of 0 or less leaves the line count unlimited; with lines = 2, a longer text
        // stops at two lines and ends in an ellipsis.
        if (lines > 0) {
            maxLines = lines; ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * The apply runs after text() has set spacing to 1.15, so this tighter 1.05 spacing replaces
     * it.
     */
    fun title(s: CharSequence) = text(s, 26f, bold = true).apply { setLineSpacing(0f, 1.05f) }
    fun heading(s: CharSequence) = text(s, 18f, bold = true)
    fun body(s: CharSequence) = text(s, 15f, 0xFF6B6459.toInt())
    fun small(s: CharSequence, color: Int = 0xFF6B6459.toInt()) = text(s, 13f, color)
    /**
     * The larger top padding (22 dp against 8 dp below) separates a section label from the content
     * above it.
     */
    fun section(s: CharSequence) = text(s, 14f, 0xFF6B6459.toInt(), bold = true).apply {
        setPadding(dp(4), dp(22), dp(4), dp(8))
    }

    // ---- layout --------------------------------------------------------

    fun column() = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    fun row() = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    /** Rounded white "card" container. */
    fun card(paddingDp: Int = 16) = column().apply {
        // The fixed 20 dp radius is used here, not the card's padding value.
        background = rounded(Color.WHITE, 20)
        setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp))
        // These are LinearLayout params, so a card is meant to sit in a LinearLayout such as
        // column(); the 10 dp bottom margin spaces stacked cards apart.
        layoutParams = lp(bottomDp = 10)
    }

    /**
     * Width and height are raw layout values or MATCH_PARENT/WRAP_CONTENT, not dp; only the two
     * margins are converted with dp.
     */
    fun lp(
        w: Int = LinearLayout.LayoutParams.MATCH_PARENT,
        h: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
        topDp: Int = 0, bottomDp: Int = 0,
    ) =
        LinearLayout.LayoutParams(w, h).also { it.topMargin = dp(topDp); it.bottomMargin = dp(bottomDp) }

    /**
     * Width 0 with weight 1 lets the view take whatever space its horizontal row has left over
     * after its siblings.
     */
    fun weight1() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

    /**
     * The gap is 1 px wide and hDp tall, so it works as vertical spacing in a column; listRow
     * replaces its params to make a horizontal gap.
     */
    fun space(hDp: Int): View = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(1, dp(hDp))
    }

    // ---- icons ---------------------------------------------------------

    fun icon(res: Int, tint: Int = 0xFF16130F.toInt(), sizeDp: Int = 24) = ImageView(ctx).apply {
        // mutate gives this view its own drawable state, so changes made here do not spread to
        // other views using the same resource.
        setImageDrawable(ContextCompat.getDrawable(ctx, res)?.mutate())
        imageTintList = ColorStateList.valueOf(tint)
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    }

    /** A tonal circular "avatar" with a centred glyph. */
    fun iconCircle(res: Int, bg: Int = 0xFFFFF1CC.toInt(), tint: Int = 0xFF16130F.toInt(), sizeDp: Int = 44, iconDp: Int = 22): FrameLayout {
        // The oval background fills a square of sizeDp, so the circle's diameter equals sizeDp.
        val fl = FrameLayout(ctx).apply { background = oval(bg); layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)) }
        val iv = ImageView(ctx).apply {
            setImageDrawable(ContextCompat.getDrawable(ctx, res)?.mutate())
            imageTintList = ColorStateList.valueOf(tint)
        }
        // Centring a smaller icon (22 dp in 44 dp by default) inside the frame leaves a ring of
        // the background colour around the glyph.
        fl.addView(iv, FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER))
        return fl
    }

    /**
     * The 48 dp frame is the tap area, and the 24 dp icon is centred in it; contentDescription
     * gives screen readers a label for a control with no visible text.
     */
    fun iconButton(res: Int, description: String, onClick: () -> Unit): FrameLayout {
        val fl = FrameLayout(ctx).apply {
            contentDescription = description
            isClickable = true
            isFocusable = true
            val ripple = TypedValue()
            // The theme attribute is resolved to a resource id, so the borderless ripple follows
            // the current theme.
            ctx.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)
            background = ContextCompat.getDrawable(ctx, ripple.resourceId)
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
        }
        fl.addView(icon(res), FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
        fl.setOnClickListener { onClick() }
        return fl
    }

    // ---- buttons -------------------------------------------------------

    private fun baseButton(label: String, bg: Int, fg: Int, onClick: () -> Unit): MaterialButton =
        MaterialButton(ctx).apply {
            text = label
            isAllCaps = false
            textSize = 16f
            setTextColor(fg)
            backgroundTintList = ColorStateList.valueOf(bg)
            cornerRadius = dp(14)
            minHeight = dp(52)
            // Removing MaterialButton's default top and bottom insets makes the 52 dp minHeight
            // the visible height, not the height plus extra space.
            setInsetTop(0); setInsetBottom(0)
            // The icon takes the text colour, so an icon added later through withIcon matches the
            // label.
            iconTint = ColorStateList.valueOf(fg)
            rippleColor = ColorStateList.valueOf(0x22000000)
            // Each button gets 6 dp above and below, so two stacked buttons end up 12 dp apart.
            layoutParams = lp(topDp = 6, bottomDp = 6)
            setOnClickListener { onClick() }
        }

    fun primary(label: String, onClick: () -> Unit) = baseButton(label, 0xFFFFB000.toInt(), 0xFF16130F.toInt(), onClick)
    fun tonal(label: String, onClick: () -> Unit) = baseButton(label, 0xFFEDEAE3.toInt(), 0xFF16130F.toInt(), onClick)
    fun outline(label: String, onClick: () -> Unit) = baseButton(label, Color.WHITE, 0xFF16130F.toInt(), onClick)

    fun textButton(label: String, color: Int = 0xFF16130F.toInt(), onClick: () -> Unit): MaterialButton =
        baseButton(label, Color.TRANSPARENT, color, onClick).apply {
            // Zero elevation and no state list animator stop a shadow from showing on press, so
            // the transparent button stays flat.
            elevation = 0f; stateListAnimator = null
        }

    /**
     * Changes the given button in place and returns it, so it can wrap a call such as
     * primary(...).
     */
    fun withIcon(b: MaterialButton, res: Int): MaterialButton = b.apply {
        icon = ContextCompat.getDrawable(ctx, res)
        iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
        iconPadding = dp(8)
        iconSize = dp(20)
    }

    /** Small rounded action pill. */
    fun pill(label: String, bg: Int = 0xFFFFB000.toInt(), fg: Int = 0xFF16130F.toInt(), onClick: () -> Unit): MaterialButton =
        MaterialButton(ctx).apply {
            text = label; isAllCaps = false; textSize = 14f
            setTextColor(fg)
            backgroundTintList = ColorStateList.valueOf(bg)
            cornerRadius = dp(20)
            minHeight = dp(40)
            minWidth = dp(72)
            setInsetTop(0); setInsetBottom(0)
            setPadding(dp(16), 0, dp(16), 0)
            // Fixed 40 dp height and wrap width; the start margin separates the pill from the view
            // before it in a row.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40)).also { it.marginStart = dp(8) }
            setOnClickListener { onClick() }
        }

    /** Rounded status chip. */
    fun badge(label: String, bg: Int = 0xFFFFF1CC.toInt(), fg: Int = 0xFF16130F.toInt()) = text(label, 12f, fg, bold = true).apply {
        // A smaller 10 dp radius than cards use, on bold 12 sp text.
        background = rounded(bg, 10)
        setPadding(dp(8), dp(3), dp(8), dp(3))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).also { it.marginStart = dp(8) }
    }

    /** Green "allowed" check mark. */
    fun tick() = iconCircle(R.drawable.ic_check, 0xFFE3F3E7.toInt(), 0xFF1E8E3E.toInt(), sizeDp = 36, iconDp = 20).apply {
        contentDescription = "Allowed"
        // Replaces the 36 dp params set by iconCircle with the same size plus an 8 dp start
        // margin.
        layoutParams = LinearLayout.LayoutParams(dp(36), dp(36)).also { it.marginStart = dp(8) }
    }

    /** A list row: leading circle icon, title + optional subtitle,
     *  optional trailing view. */
    fun listRow(
        iconRes: Int?, title: CharSequence, subtitle: CharSequence?,
        trailing: View? = null, iconBg: Int = 0xFFFFF1CC.toInt(), onClick: (() -> Unit)? = null,
    ): LinearLayout = row().apply {
        minimumHeight = dp(64)
        setPadding(0, dp(8), 0, dp(8))
        // A null iconRes drops both the circle and its 14 dp gap, so the text starts at the row's
        // edge.
        if (iconRes != null) {
            addView(iconCircle(iconRes, iconBg))
            addView(space(1).apply { layoutParams = LinearLayout.LayoutParams(dp(14), 1) })
        }
        // The weighted column takes the leftover width, which pushes any trailing view to the far
        // end.
        val col = column().apply { layoutParams = weight1() }
        col.addView(text(title, 16f, bold = true))
        // Both null and an empty string skip the subtitle, so the title alone fills the column.
        if (!subtitle.isNullOrEmpty()) {
            col.addView(small(subtitle).apply { setPadding(0, dp(2), 0, 0) })
        }
        addView(col)
        if (trailing != null) addView(trailing)
        if (onClick != null) {
            isClickable = true
            val ripple = TypedValue()
            ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
            // The ripple is set as foreground, so it draws over the children; rows without onClick
            // get no ripple and are not clickable.
            foreground = ContextCompat.getDrawable(ctx, ripple.resourceId)
            setOnClickListener { onClick() }
        }
    }

    // ---- inputs / segmented -------------------------------------------

    fun input(hint: String, value: String = "", type: Int = android.text.InputType.TYPE_CLASS_TEXT): EditText =
        EditText(ctx).apply {
            this.hint = hint
            setText(value)
            // Single line first: set after the input type, it would replace a password's masking.
            isSingleLine = true
            inputType = type
            setTextColor(0xFF16130F.toInt()); setHintTextColor(0xFF6B6459.toInt())
            textSize = 16f
            background = rounded(0xFFEDEAE3.toInt(), 14)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            layoutParams = lp(topDp = 6, bottomDp = 6)
        }

    /** Segmented button over [options]; [onSelect] gets the chosen index. */
    fun segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit): MaterialButtonToggleGroup {
        // Single selection with selection required means exactly one option is checked, and
        // tapping the checked button does not uncheck it.
        val group = MaterialButtonToggleGroup(ctx).apply {
            isSingleSelection = true
            isSelectionRequired = true
        }
        // ids follows the order of options, so ids.indexOf maps a checked button back to its
        // option index.
        val ids = options.map { label ->
            MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                id = View.generateViewId()
                text = label
                isAllCaps = false
                textSize = 14f
                minHeight = dp(48)
                minWidth = 0
                setPadding(dp(4), 0, dp(4), 0)
                maxLines = 1
                setTextColor(0xFF16130F.toInt())
                strokeColor = ColorStateList.valueOf(0xFFEDEAE3.toInt())
                backgroundTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(0xFFFFB000.toInt(), Color.WHITE),
                )
                // Equal weight with zero width splits the group's width evenly among all options.
                group.addView(this, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }.id
        }
        // options must not be empty, since coerceIn(0, -1) throws for an empty range; an
        // out-of-range selected is clamped, so 5 with three options checks index 2.
        group.check(ids[selected.coerceIn(0, ids.size - 1)])
        // The listener is added after the first check, so the initial selection does not call
        // onSelect; uncheck events (isChecked false) are ignored.
        group.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) onSelect(ids.indexOf(checkedId))
        }
        group.layoutParams = lp(topDp = 6, bottomDp = 6)
        return group
    }
}

/**
 * A value of 0 or below means no time was recorded. Any gap under a minute, including a time in
 * the future (negative gap), gives "just now"; otherwise DateUtils formats at minute resolution,
 * so a gap of 300000 ms reads as five minutes ago.
 */
fun relativeTime(at: Long, now: Long = System.currentTimeMillis()): String =
    if (at <= 0) "never" else if (now - at < 60_000) "just now"
    else DateUtils.getRelativeTimeSpanString(at, now, DateUtils.MINUTE_IN_MILLIS).toString()
