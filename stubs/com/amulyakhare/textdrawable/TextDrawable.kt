// Stand-in for com.amulyakhare:textdrawable: a ShapeDrawable that draws a text glyph in a given typeface, size and colour.
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import kotlin.math.ceil

/**
 * Draws [text] centred in its bounds in the given colour; the rectangle behind it is transparent,
 * so only the glyph shows. The intrinsic size is the measured glyph at the configured font size,
 * at least font size square (with no font size there is none, and the glyph takes half the bounds).
 */
class TextDrawable private constructor(
    private val text: String,
    color: Int,
    typeface: Typeface?,
    private val fontSize: Int
) : ShapeDrawable(RectShape()) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        paint.color = Color.TRANSPARENT
        textPaint.color = color
        textPaint.textAlign = Paint.Align.CENTER
        if (typeface != null) textPaint.typeface = typeface
        if (fontSize > 0) textPaint.textSize = fontSize.toFloat()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val r = bounds
        if (fontSize <= 0) textPaint.textSize = minOf(r.width(), r.height()) / 2f
        val x = r.exactCenterX()
        val y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, x, y, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        super.setAlpha(alpha)
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        super.setColorFilter(colorFilter)
        textPaint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int =
        if (fontSize > 0) maxOf(fontSize, ceil(textPaint.measureText(text).toDouble()).toInt()) else -1

    override fun getIntrinsicHeight(): Int {
        if (fontSize <= 0) return -1
        val fm = textPaint.fontMetrics
        return maxOf(fontSize, ceil((fm.descent - fm.ascent).toDouble()).toInt())
    }

    /** One builder serves every step of the chain: beginConfig() … endConfig().rect().build(text, color). */
    class Builder internal constructor() {
        private var typeface: Typeface? = null
        private var fontSize = -1

        fun beginConfig(): Builder = this

        fun fontSize(size: Int): Builder {
            fontSize = size
            return this
        }

        fun useFont(font: Typeface?): Builder {
            typeface = font
            return this
        }

        fun endConfig(): Builder = this

        /** The shape behind the glyph is a rectangle. */
        fun rect(): Builder = this

        fun build(text: String, color: Int): TextDrawable = TextDrawable(text, color, typeface, fontSize)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
