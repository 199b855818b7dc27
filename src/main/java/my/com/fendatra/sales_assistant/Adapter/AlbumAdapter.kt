/*
 * Fills a list-style view with one row per AlbumModel. Each row shows the album name, its photo
 * count in parentheses, and a cover image loaded from the device's MediaStore by photo id. getView
 * reuses a recycled row when one is passed in. It caches the row's three child views in a
 * ViewHolder kept as the row's tag, so findViewById runs only when a row is first inflated.
 * Picasso loads the cover asynchronously, decodes it as RGB_565 and center-crops it to the
 * ImageView's layout size.
 */
package my.com.fendatra.sales_assistant.Adapter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import my.com.fendatra.sales_assistant.Object.AlbumModel
import my.com.fendatra.sales_assistant.R

class AlbumAdapter(internal var context: Context, private val arrayListAlbums: ArrayList<AlbumModel>) : BaseAdapter() {

    override fun getCount(): Int {
        return arrayListAlbums.size
    }

    override fun getItem(position: Int): Any {
        return arrayListAlbums[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        var mHolder: ViewHolder? = null
        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mHolder = ViewHolder()
            convertView = inflater.inflate(R.layout.album_custom, parent, false)
            mHolder.txtAlbumName = convertView.findViewById(R.id.textView_albums_name)
            mHolder.txtTotal = convertView.findViewById(R.id.textView_number)
            mHolder.imgViewCover = convertView.findViewById(R.id.imageView_latest_photo)
            convertView!!.tag = mHolder
        } else {
            mHolder = convertView.tag as ViewHolder
        }
        val item = getItem(position) as AlbumModel

        // Picasso's resize needs non-negative sizes, so imageView_latest_photo must have fixed
        // width and height in album_custom; MATCH_PARENT or WRAP_CONTENT would pass negative
        // values here.
        val width = mHolder.imgViewCover.layoutParams.width
        val height = mHolder.imgViewCover.layoutParams.height

        // The photo id is appended as a path segment to the external images collection, so
        // photo_id 42 gives the content URI of image 42 in MediaStore.
        val myUri = Uri.withAppendedPath(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.photo_id.toString() + "")

        //populate the item name and number of photos
        mHolder.txtAlbumName.text = item.album
        mHolder.txtAlbumName.setContentDescription(item.album)
        mHolder.txtTotal.text = "(" + item.total_per_album + ")"

        //use Picasso to resize the cover photo to the size of its view
        Picasso.get()
                .load(myUri)
                .config(Bitmap.Config.RGB_565)
                .resize(width, height)
                .centerCrop()
                .into(mHolder.imgViewCover)

        return convertView
    }


    private inner class ViewHolder {
        lateinit var txtAlbumName: TextView
        lateinit var txtTotal: TextView
        lateinit var imgViewCover: ImageView

    }


}
