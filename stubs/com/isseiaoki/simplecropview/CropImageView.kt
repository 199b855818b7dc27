// Stand-in for com.isseiaoki:simplecropview: an ImageView that holds a bitmap, rotates it and returns it cropped (square, custom ratio or free).
package com.isseiaoki.simplecropview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Shows the held bitmap fitted in the view with the crop frame drawn over it. The frame is the
 * largest centred rectangle of the mode's ratio (1:1 for SQUARE, x:y for CUSTOM); in FREE mode it
 * is the whole image. [croppedBitmap] cuts the frame out of the (rotated) bitmap.
 */
class CropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    enum class CropMode { FREE, SQUARE, CUSTOM }

    enum class RotateDegrees(val value: Int) { ROTATE_90D(90) }

    private var source: Bitmap? = null
    private var ratioX = 1
    private var ratioY = 1

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2f * context.resources.displayMetrics.density
    }
    private val overlayPaint = Paint().apply { color = 0xBB000000.toInt() }

    var cropMode: CropMode = CropMode.SQUARE
        set(value) {
            field = value
            if (value == CropMode.SQUARE) {
                ratioX = 1
                ratioY = 1
            }
            invalidate()
        }

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    override fun setImageBitmap(bm: Bitmap?) {
        source = bm
        super.setImageBitmap(bm)
    }

    /** Switches to CUSTOM mode with a frame of ratio [ratioX]:[ratioY]. */
    fun setCustomRatio(ratioX: Int, ratioY: Int) {
        if (ratioX <= 0 || ratioY <= 0) return
        cropMode = CropMode.CUSTOM
        this.ratioX = ratioX
        this.ratioY = ratioY
        invalidate()
    }

    /** Turns the held bitmap by the given degrees (clockwise for positive values). */
    fun rotateImage(degrees: RotateDegrees) {
        val bm = source ?: return
        val matrix = Matrix()
        matrix.setRotate(degrees.value.toFloat())
        setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true))
    }

    /** The frame cut out of the held bitmap, or null when there is no bitmap. */
    val croppedBitmap: Bitmap?
        get() {
            val bm = source ?: return null
            val frame = frameRect(bm.width, bm.height)
            return Bitmap.createBitmap(bm, frame.left, frame.top, frame.width(), frame.height())
        }

    private fun frameRect(width: Int, height: Int): Rect {
        if (cropMode == CropMode.FREE) return Rect(0, 0, width, height)
        var w = width
        var h = (width.toLong() * ratioY / ratioX).toInt()
        if (h > height) {
            h = height
            w = (height.toLong() * ratioX / ratioY).toInt()
        }
        w = w.coerceIn(1, width)
        h = h.coerceIn(1, height)
        val left = (width - w) / 2
        val top = (height - h) / 2
        return Rect(left, top, left + w, top + h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bm = source ?: return
        val image = RectF(0f, 0f, bm.width.toFloat(), bm.height.toFloat())
        val frame = RectF(frameRect(bm.width, bm.height))
        val toView = Matrix(imageMatrix)
        toView.postTranslate(paddingLeft.toFloat(), paddingTop.toFloat())
        toView.mapRect(image)
        toView.mapRect(frame)
        canvas.drawRect(image.left, image.top, image.right, frame.top, overlayPaint)
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, overlayPaint)
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, overlayPaint)
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, overlayPaint)
        canvas.drawRect(frame, framePaint)
    }
}
