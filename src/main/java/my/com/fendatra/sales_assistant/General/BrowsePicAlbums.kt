/*
 * Shows the device's photo albums in a grid and returns the one the user picks to the calling
 * activity. onCreate starts ImageAlbumAsync, which queries the media store off the main thread,
 * groups images by bucket and fills arrayListAlbums. onPostExecute then shows either the grid or a
 * "no album" message. A tap on an album puts its bucket id and name in the result. The all-images
 * button returns album 0 with photoListMode. The back button closes with no result set.
 */
package my.com.fendatra.sales_assistant.General

import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import my.com.fendatra.sales_assistant.Adapter.AlbumAdapter
import my.com.fendatra.sales_assistant.Object.AlbumModel
import my.com.fendatra.sales_assistant.R

class BrowsePicAlbums : AppCompatActivity(), AdapterView.OnItemClickListener, View.OnClickListener {
    var adapter: AlbumAdapter? = null
    /**
     * Holds the media store cursor. It is set and closed inside the background task.
     */
    var cur: Cursor? = null
    /**
     * Shared by the background task, which appends to it, and by onItemClick, which looks up the
     * bucket id at the tapped position; grid positions map to it because the adapter is built on
     * this same list.
     */
    var arrayListAlbums: ArrayList<AlbumModel>? = null
    /**
     * Sent back unchanged as "photo_mode" when all images are chosen.
     */
    var photoListMode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.browse_pic_albums)

        arrayListAlbums = ArrayList<AlbumModel>()
        arrayListAlbums = java.util.ArrayList()
        // The task starts before the grid gets its click listener, but its results reach the grid
        // only in onPostExecute on the main thread, after onCreate has returned.
        ImageAlbumAsync().execute()

        val typeface = FontManager.getTypeface(this, FontManager.FONTAWESOME)
        val hd_button_back = findViewById<View>(R.id.button_back) as Button
        hd_button_back.typeface = typeface
        hd_button_back.setOnClickListener(this)
        val btn_all = findViewById<AppCompatButton>(R.id.btn_all_images)
        btn_all.setOnClickListener(this)
        val gv = findViewById<GridView>(R.id.gridView_photoAlbums)
        gv.onItemClickListener = this
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_all_images) {
            val returnIntent = Intent()
            // Zero in "chosen_album" means all images rather than one bucket.
            returnIntent.putExtra("chosen_album", 0)
            returnIntent.putExtra("photo_mode", photoListMode)
            setResult(RESULT_OK, returnIntent)
            finish()
        } else if (v.id == R.id.button_back) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, l: Long) {
        // The bucket id comes from the list model, while the name is taken from the tapped cell's
        // text view content description.
        val bucket_id = arrayListAlbums!![position].album_id
        val album_name = view.findViewById<TextView>(R.id.textView_albums_name)
        val returnIntent = Intent()
        returnIntent.putExtra("chosen_album", bucket_id)
        returnIntent.putExtra("chosen_album_name", album_name.contentDescription.toString())
        setResult(AppCompatActivity.RESULT_OK, returnIntent)
        finish()
    }

    // To retrieve images(albums) from SDCard.
    inner class ImageAlbumAsync : AsyncTask<String, Void, Int?>() {

        override fun doInBackground(vararg voids: String): Int? {
            try {
                // "count" is how many images fall in each group, since the query groups rows by
                // album.
                val projection = arrayOf(MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID, "COUNT(1) AS count")
                val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                // The selection closes the WHERE clause early to group the rows per album
                cur = contentResolver.query(uri, projection, "1) GROUP BY 1,(2", null, "MAX(" + MediaStore.Files.FileColumns.DATE_ADDED + ") DESC")
                if (cur != null) {
                    if (cur!!.moveToFirst()) {

                        val dispNameIndex = cur!!.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
                        val bucketIdIndex = cur!!.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
                        // Looked up by the alias given in the projection, not by a MediaStore
                        // constant.
                        val countIndex = cur!!.getColumnIndex("count")
                        val photoIndex = cur!!.getColumnIndex(MediaStore.Images.ImageColumns._ID)
                        do {
                            val albumName = cur!!.getString(dispNameIndex)
                            val bucketId = cur!!.getLong(bucketIdIndex)
                            val numImages = cur!!.getInt(countIndex)
                            val photoId = cur!!.getInt(photoIndex)
                            // An album with no display name is skipped; the scan goes on with the
                            // next one.
                            if (albumName == null || albumName.isEmpty()) {
                                continue
                            }
                            val photoAlbums = AlbumModel()
                            photoAlbums.album = albumName
                            photoAlbums.album_id = bucketId
                            photoAlbums.total_per_album = numImages
                            photoAlbums.photo_id = photoId
                            arrayListAlbums!!.add(photoAlbums)
                        } while (cur!!.moveToNext())
                    }
                    cur!!.close()
                }
                // Also returns 1 when the cursor is null, so the grid is shown with no albums in
                // it.
                return 1
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure during the query is reported as 0, which onPostExecute turns into
                // the "no album" message.
                return 0
            }
        }

        override fun onPostExecute(iSuccessCode: Int?) {
            super.onPostExecute(iSuccessCode)
            if (iSuccessCode != null) {
                if (iSuccessCode == 1) {
                    findViewById<TextView>(R.id.textView_no_album).setVisibility(View.GONE)
                    findViewById<LinearLayout>(R.id.layout_album_grid).visibility = View.VISIBLE
                    // An empty list leaves the grid visible but with no adapter set.
                    if (arrayListAlbums!!.size > 0) {
                        // The adapter is created once and bound to arrayListAlbums; a later run
                        // only notifies it of changes.
                        if (adapter == null) {
                            // Move the album with this bucket id to the front of the list
                            for (x in arrayListAlbums!!.indices) {
                                if (arrayListAlbums!![x].album_id == -1739773001L) {
                                    val model = AlbumModel()
                                    model.album = arrayListAlbums!![x].album
                                    model.album_id= arrayListAlbums!![x].album_id
                                    model.total_per_album= arrayListAlbums!![x].total_per_album
                                    model.photo_id= arrayListAlbums!![x].photo_id
                                    // Inserting at 0 shifts the original entry from x to x+1, so
                                    // removeAt(x+1) drops the original. For example, with the
                                    // match at index 3, the copy goes to 0, the original moves to
                                    // 4 and is removed, and the entries formerly at 0 to 2 shift
                                    // to 1 to 3.
                                    arrayListAlbums!!.add(0,model)
                                    arrayListAlbums!!.removeAt(x+1)
                                }
                            }
                            adapter = AlbumAdapter(this@BrowsePicAlbums,arrayListAlbums!!)
                            val gv = findViewById<GridView>(R.id.gridView_photoAlbums)
                            gv.adapter = adapter
                        } else {
                            adapter!!.notifyDataSetChanged()
                        }
                    }
                } else {
                    // A result of 0 hides the grid and shows the message.
                    findViewById<TextView>(R.id.textView_no_album).setVisibility(View.VISIBLE)
                    findViewById<LinearLayout>(R.id.layout_album_grid).setVisibility(View.GONE)
                }
            } else {
                // A null result is treated the same way as a failure.
                findViewById<TextView>(R.id.textView_no_album).setVisibility(View.VISIBLE)
                findViewById<LinearLayout>(R.id.layout_album_grid).setVisibility(View.GONE)
            }
        }
    }

}
