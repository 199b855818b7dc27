package my.com.fendatra.sales_assistant.General

import android.content.Context
import android.graphics.Typeface

object FontManager {
    /**
     * Asset paths are relative to the app's assets folder.
     */
    val FONTAWESOME = "fonts/fa-solid-900.ttf"     //Path of the font inside the assets folder
    val FONTAWESOME_R = "fonts/fa-regular-400.ttf"

    fun getTypeface(context: Context, font: String): Typeface { //This simply creates the typeface to be called when required
        // Each call reads the asset again and builds a new Typeface, with nothing cached.
        return Typeface.createFromAsset(context.assets, font)
    } //font is the path to the file containing the typeface
}
