/*
 * Shows device images from MediaStore in a grid, either every image or one album's, and sends a
 * tapped picture to CropAction before returning the cropped path to its caller. Two cursors run
 * side by side. cursor holds IDs only and gives the grid its count, while cursorData gives each
 * cell its file path. Both use the same selection and DATE_ADDED DESC order, so a row position
 * means the same image in each. onCreate loads all photos, the albums button's result re-queries
 * both cursors, and the crop result is passed back under INTENT_CATEGORY_IMG before the activity
 * finishes.
 */
package my.com.fendatra.sales_assistant.General

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.squareup.picasso.Picasso

import java.io.File

import my.com.fendatra.sales_assistant.R

class BrowsePicForOne : AppCompatActivity(), View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Extra key under which the cropped image path is handed back to the caller in setResult.
     */
    val INTENT_CATEGORY_IMG = "getCategory_Pic"

    var imageAdapter: ImageShowAdapter? = null
    /**
     * ID-only cursor; the adapter's getCount reads its row count, so it must be set before the
     * adapter is asked for its size.
     */
    var cursor: Cursor? = null
    /**
     * Path cursor read in getView at the same position as cursor; columnIndexData is the DATA
     * column's index within it.
     */
    var cursorData: Cursor? = null
    var columnIndexData: Int = 0
    var projection: Array<String>? = null
    var projectionData: Array<String>? = null

    /**
     * Bucket ID of the album being shown; 0 is treated as no album, meaning all photos.
     */
    var chosen_album_id: Long = 0

    var allPhotoMode = 0
    //0: album mode 1:all photo mode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.browse_photo)

        val extras = intent.extras
        if (extras != null) {
            // getLong gives 0 when the key is absent, which keeps the all-photos meaning.
            chosen_album_id = extras.getLong("chosen_album")
        }

        // we need to create main directory if not exist in External Storage Area
        val importFile = File(Environment.getExternalStorageDirectory().path + File.separator + "sales_assistant")
        if (!importFile.exists()) importFile.mkdir()


        // Starts in all-photo mode and loads every image before the buttons are wired.
        allPhotoMode = 1
        showAllImage()

        val iconFont = FontManager.getTypeface(this, FontManager.FONTAWESOME)
        findViewById<Button>(R.id.button_back).typeface = iconFont

        findViewById<Button>(R.id.button_back).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.button_albums).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.button_albums){
            val intent = Intent(this, BrowsePicAlbums::class.java)
            // Request code 300 routes the album picker's answer to the album branch of
            // onActivityResult.
            startActivityForResult(intent, 300)
        } else if (v.id == R.id.button_back){
            finish()
        }
    }

    /**
     * Queries every external image newest first, binds a fresh adapter to the grid and titles it
     * with the count. It then queries the matching file paths and hides the grid when there are
     * none.
     */
    fun showAllImage(){

        projection = arrayOf(MediaStore.Images.Media._ID)

        cursor = contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )

        val libraryPhotoList = findViewById<GridView>(R.id.browser_Photo)
        libraryPhotoList.smoothScrollToPosition(0, 0)
        imageAdapter = ImageShowAdapter(this)
        //set adapter into grid view
        findViewById<GridView>(R.id.browser_Photo).adapter = imageAdapter
        findViewById<GridView>(R.id.browser_Photo).onItemClickListener = this

        // The count comes from cursor, so 42 images gives the title All Photos (42).
        findViewById<TextView>(R.id.textView_album_name).text = "All Photos (${imageAdapter!!.count})"

        // content resolver to query path directory
        projectionData = arrayOf(MediaStore.MediaColumns.DATA)
        cursorData = contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projectionData,
            null,
            null,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )
        if(cursorData != null) {
            // getColumnIndexOrThrow throws if the DATA column is absent instead of returning -1.
            columnIndexData = cursorData!!.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
        }

        // An empty result hides the whole grid layout; any row makes it visible again.
        if (imageAdapter!!.count <= 0){
            //no photo exist
            findViewById<LinearLayout>(R.id.layout_photo_grid).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layout_photo_grid).visibility = View.VISIBLE
        }

    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        // The image path is read from the cell's content description, which getView sets, rather
        // than from the cursors.
        val thumbView = view!!.findViewById<View>(R.id.thumbImage) as ImageView

        val intent = Intent(this, CropAction::class.java)
        val imgPath = thumbView.contentDescription.toString()
        intent.putExtra(CropAction.INTENT_IMG_PATH, imgPath)
        // Sends a fixed position of 1, and request code 700 so the answer lands in the crop branch
        // of onActivityResult.
        intent.putExtra(CropAction.INTENT_IMG_POSITION, 1)
        startActivityForResult(intent, 700)

    }

    /**
     * Adapter whose items and IDs are just positions; each cell's content comes from moving both
     * cursors to that position.
     */
    inner class ImageShowAdapter(private val context: Context) : BaseAdapter() {

        override fun getCount(): Int {
            return cursor!!.count
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView

            val viewHolder: ViewHolder
            // A new cell is inflated and its views cached in a ViewHolder tag only when no
            // recycled view is offered; recycled views reuse the cached holder.
            if (null == convertView) {
                viewHolder = ViewHolder()

                val vi = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                v = vi.inflate(R.layout.galleryitem, parent, false)

                viewHolder.browse_PicShow = v!!.findViewById(R.id.thumbImage)
                viewHolder.cb = v.findViewById(R.id.selectBox)
                v.tag = viewHolder

            } else {
                viewHolder = v!!.tag as ViewHolder
            }

            cursor!!.moveToPosition(position)
            // Both cursors move to the same row; because their queries match, row 3 of each is the
            // same image.
            cursorData!!.moveToPosition(position)

            val imageLocation = cursorData!!.getString(columnIndexData)
            //display full path into Picasso
            Picasso.get().load("file:///$imageLocation").resize(viewHolder.browse_PicShow!!.layoutParams.width, viewHolder.browse_PicShow!!.layoutParams.height).centerCrop().into(viewHolder.browse_PicShow)
            viewHolder.browse_PicShow!!.contentDescription = imageLocation
            viewHolder.cb!!.contentDescription = imageLocation
            // The checkbox is hidden in every cell, since this screen picks a single image.
            viewHolder.cb!!.visibility = View.GONE

            return v
        }

        inner class ViewHolder {
            var browse_PicShow: ImageView? = null
            var cb:CheckBox? = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 300){


            if (resultCode == Activity.RESULT_OK){
                // album id chosen in the album list
                chosen_album_id = data!!.getLongExtra("chosen_album", 0)

                val albumName: String? = data.getStringExtra("chosen_album_name")

                // A non-zero bucket ID re-queries both cursors with BUCKET_ID in the selection and
                // titles the grid with the album name and count.
                if (chosen_album_id != 0L){

                    projection = arrayOf(MediaStore.Images.Media._ID)

                    cursor = contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.Media.BUCKET_ID + " = " + chosen_album_id,
                        null,
                        MediaStore.Images.Media.DATE_ADDED + " DESC"
                    )

                    // Creates and attaches an adapter only if none exists yet; otherwise the
                    // existing one is told its data changed.
                    if (imageAdapter == null){
                        imageAdapter = ImageShowAdapter(this)
                        findViewById<GridView>(R.id.browser_Photo).adapter = imageAdapter
                    }else{
                        imageAdapter!!.notifyDataSetChanged()
                    }

                    // albumName.toString() turns a missing name into the text null.
                    findViewById<TextView>(R.id.textView_album_name).text = "${albumName.toString()} (${imageAdapter!!.count})"

                    // content resolver to query path directory
                    projectionData = arrayOf(MediaStore.MediaColumns.DATA)
                    cursorData = contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projectionData,
                        MediaStore.Images.Media.BUCKET_ID + " = " + chosen_album_id,
                        null,
                        MediaStore.Images.Media.DATE_ADDED + " DESC"
                    )
                    if(cursorData != null) {
                        // Recomputes the DATA index for the new path cursor.
                        columnIndexData = cursorData!!.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                    }

                }else{
                    //all photos

                    allPhotoMode = data.getIntExtra("photo_mode", 0)

                    // A photo_mode of 0, which is also the default when the extra is absent,
                    // reloads all images and sets the mode back to 1.
                    if (allPhotoMode == 0) {
                        showAllImage()
                        allPhotoMode = 1
                    }
                }

            }
        } else if (requestCode == 700){
            if (resultCode == Activity.RESULT_OK){
                try {
                    // Any exception here, such as a null data intent, is printed and the activity
                    // stays open.
                    val path = data!!.getStringExtra(CropAction.SendBackPath)

                    val intent = Intent()
                    intent.putExtra(INTENT_CATEGORY_IMG, path)
                    // On success the cropped path goes back to the caller and this screen closes.
                    setResult(RESULT_OK, intent)
                    finish()
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            // The toolbar home button is handled the same way as the back key.
            onBackPressed()
        }
        return super.onOptionsItemSelected(menuItem)
    }


    override fun onBackPressed() {
        // Back returns RESULT_CANCELED with an empty intent and closes the screen.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }
}
