/*
 * Lets the user crop one image file and returns the result to the launching screen. The image path
 * and list position arrive as intent extras. onCreate decodes the image in RGB_565, corrects its
 * EXIF orientation, shrinks it if a side exceeds 1600 px and shows it in a CropImageView. The
 * buttons change the crop mode or rotate the view. The crop button writes the cropped bitmap as a
 * JPEG and finishes with RESULT_OK, the file path and the same position. A read or write failure,
 * or a back press, finishes with RESULT_CANCELED instead.
 */
package my.com.fendatra.sales_assistant.General

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.isseiaoki.simplecropview.CropImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import my.com.fendatra.sales_assistant.R

class CropAction : AppCompatActivity(), View.OnClickListener {
    private val DEFAULT_ASPECT_RATIO_VALUES = 10
    private val ASPECT_RATIO_X = "ASPECT_RATIO_X"
    private val ASPECT_RATIO_Y = "ASPECT_RATIO_Y"
    var bitmap: Bitmap? = null
    var resizedBitmap: Bitmap? = null
    var croppedImage: Bitmap? = null
    var imgPath: String? = null
    var position = 0
    private var mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES
    private var mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES
    var fac_options: BitmapFactory.Options? = null
    var captureBmp: Bitmap? = null
    /**
     * The two aspect-ratio values are stored under the ASPECT_RATIO_X and ASPECT_RATIO_Y keys, and
     * onRestoreInstanceState reads them back from the same keys.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putInt(ASPECT_RATIO_X, mAspectRatioX)
        bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY)
    }

    override fun onRestoreInstanceState(bundle: Bundle) {
        super.onRestoreInstanceState(bundle)
        mAspectRatioX = bundle.getInt(ASPECT_RATIO_X)
        mAspectRatioY = bundle.getInt(ASPECT_RATIO_Y)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.crop_img)
        val extras = intent.extras
        if (extras != null) {
            imgPath = extras.getString(INTENT_IMG_PATH)
            position = extras.getInt(INTENT_IMG_POSITION)
        } else {
            // finish() does not return, so onCreate goes on to loadImage and the button setup
            // after this branch even when the extras are missing.
            setResult(RESULT_CANCELED, Intent())
            finish()
            Toast.makeText(this, "Image cannot be read", Toast.LENGTH_SHORT).show()
        }
        fac_options = BitmapFactory.Options()
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving memory for large
        // photos at the cost of any alpha channel.
        fac_options!!.inPreferredConfig = Bitmap.Config.RGB_565
        loadImage(fac_options!!)
        findViewById<Button>(R.id.square).setOnClickListener(this)
        findViewById<Button>(R.id.freedom).setOnClickListener(this)
        findViewById<Button>(R.id.Button_rotate).setOnClickListener(this)
        findViewById<Button>(R.id.Button_crop).setOnClickListener(this)
    }

    private fun loadImage(fac: BitmapFactory.Options) {
        try {
            // decodeFile returns null for a missing or unreadable path, and a null path also fails
            // at imgPath!!; the NullPointerException handler below turns both into a cancelled
            // result.
            captureBmp = BitmapFactory.decodeFile(imgPath, fac)
            bitmap = correctingOrientation(imgPath!!, captureBmp!!)
            // The limit is checked on the decoded size before rotation. A 90 degree rotation only
            // swaps width and height, so the longer side and the result of this test stay the
            // same.
            if (captureBmp!!.width > 1600 || captureBmp!!.height > 1600) {
                resizedBitmap = ResizeImage(bitmap!!)
                findViewById<CropImageView>(R.id.CropImageView).setImageBitmap(resizedBitmap)
            } else {
                findViewById<CropImageView>(R.id.CropImageView).setImageBitmap(bitmap)
            }
        } catch (e: NullPointerException) {
            setResult(RESULT_CANCELED, Intent())
            finish()
            Toast.makeText(this, "Image Error", Toast.LENGTH_SHORT).show()
            Log.e("crop_get_image", "" + e.message)
        }
    }

    // Scales the image so its longer side is 1600 px, keeping the aspect ratio
    private fun ResizeImage(orientedBit: Bitmap): Bitmap {
        val imageHeight: Int
        // Width defaults to 1600 for the landscape and square branches, and only the portrait
        // branch replaces it. For example, 3200x2400 gives ratio 2.0 and 1600x1200, while
        // 2000x3000 gives ratio 1.875 and a width of 1066.67, truncated to 1066x1600.
        var imageWidth = 1600
        imageHeight = if (orientedBit.width > orientedBit.height) {
            val ratio = orientedBit.width.toFloat() / 1600
            val scaledY = orientedBit.height / ratio
            scaledY.toInt()
        } else if (orientedBit.height > orientedBit.width) {
            val ratio = orientedBit.height.toFloat() / 1600
            val scaledX = orientedBit.width / ratio
            imageWidth = scaledX.toInt()
            1600
        } else {
            1600
        }
        return Bitmap.createScaledBitmap(
            orientedBit,
            imageWidth,
            imageHeight,
            true
        )
    }

    fun correctingOrientation(filePath: String, bitmap: Bitmap): Bitmap {
        // ExifInterface to get Orientation attribute
        var bitmap = bitmap
        val exif: ExifInterface
        try {
            exif = ExifInterface(filePath)


            // Getting Device Photo Orientation
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, 1
            )
            val matrix = Matrix()

            // setting matrix according to the orientation
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    matrix.setRotate(180f)
                    matrix.postScale(-1f, 1f)
                }
                else -> return bitmap
            }
            try {
                // If building the transformed copy runs out of memory, bitmap keeps the unrotated
                // image and that is returned.
                val bmRotated = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height,
                    matrix, true
                )
                bitmap = bmRotated
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Rotation is applied inside the CropImageView, so it affects the later croppedBitmap without
     * touching the bitmap fields of this class.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.Button_rotate) {
            findViewById<CropImageView>(R.id.CropImageView).rotateImage(CropImageView.RotateDegrees.ROTATE_90D)
        } else if (v.id == R.id.square) {
            findViewById<CropImageView>(R.id.CropImageView)
                .cropMode = CropImageView.CropMode.SQUARE
            findViewById<CropImageView>(R.id.CropImageView).setCustomRatio(100, 100)
        } else if (v.id == R.id.freedom) {
            findViewById<CropImageView>(R.id.CropImageView)
                .cropMode = CropImageView.CropMode.FREE
        } else if (v.id == R.id.Button_crop) {
            onAccessWriteStorage()
        }
    }

    fun onAccessWriteStorage() {
        val outStr: OutputStream
        croppedImage = findViewById<CropImageView>(R.id.CropImageView)
            .croppedBitmap
        var root = ""
        var file: File
        val stream = ByteArrayOutputStream()
        // The whole JPEG, at quality 100, is encoded into memory first and then written to the
        // file in one call.
        croppedImage!!.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        // Below API 30 the file goes into a sales_assistant folder at the root of external
        // storage. mkdir creates only that last folder level.
        if (Build.VERSION.SDK_INT < 30) {
            root = Environment.getExternalStorageDirectory().path + File.separator + "sales_assistant"
            val fo = File(root)
            if (!fo.exists()) {
                fo.mkdir()
            }
            // The millisecond timestamp prefix keeps names distinct between saves made at
            // different times.
            file  = File(Environment.getExternalStorageDirectory().path + File.separator + "sales_assistant" + File.separator + System.currentTimeMillis().toString() +"_" +"ImageFromAndroid.jpg")
        }else {
            // From API 30 the file goes into the app-specific Pictures folder. createTempFile adds
            // random characters between the prefix and ".jpg", so each call gets a new name.
            file  = File.createTempFile(System.currentTimeMillis().toString() + "_" + "EDITED", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        }

        try {
            outStr = FileOutputStream(file)
            outStr.write(stream.toByteArray())
            outStr.close()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            if (e.message != null)  Log.i("error",e.message!!)
            setResult(RESULT_CANCELED, Intent())
            finish()
            Toast.makeText(this, "Image cannot be processed", Toast.LENGTH_SHORT).show()
            return
        }
        // The media scanner is asked to index the new JPEG. With a null callback the scan runs
        // asynchronously and the result is returned without waiting.
        MediaScannerConnection.scanFile(
            this,
            arrayOf(file.path),
            arrayOf("image/jpeg"),
            null
        )
        val intent = Intent()
        intent.putExtra(SendBackPath, file.path)
        // The position from the incoming intent is echoed back so the caller can tell which item
        // the cropped file belongs to.
        intent.putExtra(SendBackPosition, position)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * The caller puts the image path and position under the first two keys. The result intent
     * carries the file path and position under the last two.
     */
    companion object {
        var INTENT_IMG_PATH = "cropped_img_path"
        var INTENT_IMG_POSITION = "cropped_img_position"
        var SendBackPath = "sendBackPath"
        var SendBackPosition = "SendBackPosition"
    }
}
