/*
 * Covers the three pickers the app opens for a result: the gallery browser with its album list and
 * crop screen, the map that returns a tapped location and its address, and the single-choice list.
 * Robolectric does not chain activities, so each test builds the next screen from the intent the
 * previous one started and passes results back with receiveResult. A @Before step stocks a fake
 * media provider, switches on GPS and network location with one simulated fix, and resets the
 * DeviceGeocoder shadow used in place of the platform geocoder.
 */
package my.com.fendatra.sales_assistant

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import my.com.fendatra.sales_assistant.General.BrowsePicAlbums
import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.CropAction
import my.com.fendatra.sales_assistant.General.GetLocation
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.SpinnerRecyclerView
import my.com.fendatra.sales_assistant.Settings.Setting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * DeviceGeocoder replaces Geocoder.getFromLocation for every test here; its settings live in a
 * companion object and outlast a test, so device() sets them again before each one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class PickersTest {

    @get:Rule
    val server = TestServer()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // The device's gallery (whose decoder gives nothing for an unreadable file) and its
        // location services.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Photos inserted by photo() go into this fake provider, which the browser and album
        // screens then query.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The single simulated fix comes from the network provider; the map tests expect the
        // marker and the returned coordinates to match it.
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 3.1579
            longitude = 101.7116
        })
        // Both fields are reset here because tests change them, such as turning reachable off, and
        // static state would otherwise carry over into the next test.
        DeviceGeocoder.reachable = true
        DeviceGeocoder.addresses = listOf(Address(java.util.Locale.ENGLISH).apply {
            setAddressLine(0, "Jalan Ampang, 50450 Kuala Lumpur")
        })
    }

    // ---- pick an image ----

    @Test
    fun profilePictureFromAnAlbumRotatedAndCroppedSquareReachesSettings() {
        // Two photos in two folders: All Photos must count 2, and the DCIM album must count 1.
        photo("Pictures")
        val picture = photo("DCIM")
        val main = openMain()
        // Waits until both filter dialogs exist, taken here as a sign that the screen has finished
        // loading, before the drawer is used.
        waitUntil { main.dialog_company_filter != null && main.dialog_customer_filter != null }
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_settings))
        // Settings is the fragment tagged "7"; its view appears after the transaction runs, so the
        // test polls before casting and clicking.
        waitUntil { main.supportFragmentManager.findFragmentByTag("7")?.view != null }
        val setting = main.supportFragmentManager.findFragmentByTag("7") as Setting
        setting.requireView().findViewById<View>(R.id.setting_profile_picture).performClick()
        setting.dialog_profile_picture!!.findViewById<ImageView>(R.id.upload_image_profile_picture).performClick()

        val browseIntent = started(main, BrowsePicForOne::class.java)!!.intent
        val browse = Robolectric.buildActivity(BrowsePicForOne::class.java, browseIntent).setup().get()
        assertEquals("All Photos (2)", browse.findViewById<TextView>(R.id.textView_album_name).text.toString())

        browse.findViewById<Button>(R.id.button_albums).performClick()
        val albumsIntent = started(browse, BrowsePicAlbums::class.java)!!.intent
        val albums = Robolectric.buildActivity(BrowsePicAlbums::class.java, albumsIntent).setup().get()
        val albumGrid = albums.findViewById<GridView>(R.id.gridView_photoAlbums)
        waitUntil { albumGrid.childCount == 2 }
        // Albums are found by name rather than by position, since the grid's order is not fixed by
        // this test.
        val dcim = (0 until 2).map { albumGrid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textView_albums_name).text == "DCIM" }
        assertEquals("(1)", dcim.findViewById<TextView>(R.id.textView_number).text.toString())
        albumGrid.performItemClick(dcim, albumGrid.indexOfChild(dcim), 0)
        // The album screen's result is handed back by hand, and the browser is expected to switch
        // to that album and show its count.
        shadowOf(browse).receiveResult(albumsIntent, shadowOf(albums).resultCode, shadowOf(albums).resultIntent)
        assertEquals("DCIM (1)", browse.findViewById<TextView>(R.id.textView_album_name).text.toString())

        val cropIntent = tapPhoto(browse, picture)
        val crop = Robolectric.buildActivity(CropAction::class.java, cropIntent).setup().get()
        crop.findViewById<Button>(R.id.Button_rotate).performClick()
        crop.findViewById<Button>(R.id.square).performClick()
        // The photo is turned a quarter first, so 300 by 200 becomes 200 by 300, and the square
        // crop then keeps 200 by 200, the shorter side either way.
        crop.findViewById<Button>(R.id.Button_crop).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        shadowOf(browse).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        assertTrue(browse.isFinishing)
        // The browser finishes once the crop returns; its own result is then passed on to
        // MainActivity, which gives the Settings fragment its image_path.
        shadowOf(main).receiveResult(browseIntent, shadowOf(browse).resultCode, shadowOf(browse).resultIntent)

        // The 300 x 200 photo cut to its centre square.
        val picked = BitmapFactory.decodeFile(setting.image_path)
        assertEquals(200, picked.width)
        assertEquals(200, picked.height)
    }

    @Test
    fun anAlbumWithoutANameIsLeftOutAndTheOthersShow() {
        photo("DCIM")
        val unnamed = photo("Pictures")
        // Looks up the provider's row id for the Pictures photo by its file path so that its album
        // name can be cleared.
        val id = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
            MediaStore.MediaColumns.DATA + " = ?", arrayOf(unnamed), null)!!.use { it.moveToFirst(); it.getLong(0) }
        app.contentResolver.update(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
            ContentValues().apply { putNull(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME) }, null, null)
        val albums = Robolectric.buildActivity(BrowsePicAlbums::class.java, Intent(app, BrowsePicAlbums::class.java)).setup().get()
        val albumGrid = albums.findViewById<GridView>(R.id.gridView_photoAlbums)
        // Only one album, DCIM, must remain once the unnamed one is left out.
        waitUntil { albumGrid.childCount == 1 }
        assertEquals("DCIM", albumGrid.getChildAt(0).findViewById<TextView>(R.id.textView_albums_name).text.toString())
    }

    @Test
    fun aRotatedPhotoCroppedFreeFromAllPhotosIsKeptWhole() {
        val path = photo("Pictures")
        val browse = Robolectric.buildActivity(BrowsePicForOne::class.java).setup().get()
        val crop = Robolectric.buildActivity(CropAction::class.java, tapPhoto(browse, path)).setup().get()
        crop.findViewById<Button>(R.id.Button_rotate).performClick()
        crop.findViewById<Button>(R.id.freedom).performClick()
        crop.findViewById<Button>(R.id.Button_crop).performClick()
        val cropped = BitmapFactory.decodeFile(shadowOf(crop).resultIntent.getStringExtra(CropAction.SendBackPath))
        // A free crop keeps the whole rotated image, so the 300 by 200 photo comes back 200 wide
        // and 300 tall.
        assertEquals(200, cropped.width)
        assertEquals(300, cropped.height)
    }

    @Test
    fun aPhotoThatCannotBeReadOrBackCancelsThePick() {
        val path = photo("Pictures")
        val browse = Robolectric.buildActivity(BrowsePicForOne::class.java).setup().get()
        val cropIntent = tapPhoto(browse, path)
        // The file is deleted after the crop intent was made but before the crop screen opens, so
        // the decoder finds nothing, as set up in device().
        File(path).delete()
        val crop = Robolectric.buildActivity(CropAction::class.java, cropIntent).setup().get()
        assertEquals("Image Error", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).resultCode)
        assertTrue(crop.isFinishing)

        // Back on the browser must also end its pick with RESULT_CANCELED.
        browse.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browse).resultCode)
        assertTrue(browse.isFinishing)
    }

    // ---- pick a location ----

    @Test
    fun grantingTheLocationPermissionOpensTheMapWhoseTapIsSubmitted() {
        val main = openMain()
        val request = shadowOf(main).lastRequestedPermission
        // Fine location must be asked for first and coarse second.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toList())
        grant(main, request.requestCode)
        val started = started(main, GetLocation::class.java)!!
        // The test expects GetLocation to be started with request code 400.
        assertEquals(400, started.requestCode)

        val map = Robolectric.buildActivity(GetLocation::class.java, started.intent).setup().get()
        assertTrue(map.gMap!!.isMyLocationEnabled)
        // A click on the map view stands for a tap on the map; the marker must land on the
        // simulated location.
        map.map_fragment!!.requireView().performClick()
        assertEquals(3.1579, map.marker!!.position.latitude, 1e-6)
        assertEquals(101.7116, map.marker!!.position.longitude, 1e-6)
        map.findViewById<TextView>(R.id.location_get_submit).performClick()

        val result = shadowOf(map).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)
        // The result carries the coordinates as strings and the address as the first line that
        // DeviceGeocoder returns.
        assertEquals(3.1579, result.getStringExtra("lat")!!.toDouble(), 1e-6)
        assertEquals(101.7116, result.getStringExtra("lng")!!.toDouble(), 1e-6)
        assertEquals("Jalan Ampang, 50450 Kuala Lumpur", result.getStringExtra("address"))
    }

    @Test
    fun aTapWhileTheAddressServiceIsUnreachableIsSubmittedWithoutAnAddress() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With reachable off, getFromLocation throws IOException; the pick must still succeed with
        // the coordinates and an empty address.
        DeviceGeocoder.reachable = false
        val map = Robolectric.buildActivity(GetLocation::class.java).setup().get()
        map.map_fragment!!.requireView().performClick()
        map.findViewById<TextView>(R.id.location_get_submit).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)
        assertEquals(3.1579, shadowOf(map).resultIntent.getStringExtra("lat")!!.toDouble(), 1e-6)
        assertEquals("", shadowOf(map).resultIntent.getStringExtra("address"))
    }

    @Test
    fun aRefusedPermissionOpensNoMap() {
        val main = openMain()
        val request = shadowOf(main).lastRequestedPermission
        // Both permissions are refused, and no GetLocation may then be started.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertNull(started(main, GetLocation::class.java))
    }

    @Test
    fun withGpsOffTheMapAsksForTheSettingAndSubmitWithoutATapReturnsNothing() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only GPS is turned off, while network location stays on from device().
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val map = Robolectric.buildActivity(GetLocation::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Ask for change GPS setting", shadowOf(dialog).title.toString())
        // The dialog's positive button opens the system location settings for a result; idling the
        // looper lets that start happen.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).nextStartedActivityForResult.intent.action)

        // No tap was made on the map, so submitting must cancel the pick and close the screen.
        map.findViewById<TextView>(R.id.location_get_submit).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).resultCode)
        assertTrue(map.isFinishing)
    }

    // ---- pick from a list ----

    @Test
    fun aChosenRowReturnsItsIdAndName() {
        val list = Robolectric.buildActivity(SpinnerRecyclerView::class.java, listIntent()).setup().get()
        assertEquals("Tier", list.findViewById<TextView>(R.id.action_bar_title).text.toString())
        val rows = list.findViewById<RecyclerView>(R.id.spinner_rv)
        // The list shows a None row ahead of the two given rows, so child 2 is Silver, and its id
        // "5" comes from the extras.
        assertEquals(listOf("None", "Gold", "Silver"), (0 until rows.childCount).map {
            rows.getChildAt(it).findViewById<TextView>(R.id.spinner_rv_value).text.toString()
        })
        rows.getChildAt(2).findViewById<TextView>(R.id.spinner_rv_value).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals("5", shadowOf(list).resultIntent.getStringExtra("id"))
        assertEquals("Silver", shadowOf(list).resultIntent.getStringExtra("name"))
        assertTrue(list.isFinishing)
    }

    @Test
    fun backAndTheToolbarBackReturnNone() {
        val list = Robolectric.buildActivity(SpinnerRecyclerView::class.java, listIntent()).setup().get()
        // The back key, like the toolbar back below, must return the None row with id "0".
        list.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("0", shadowOf(list).resultIntent.getStringExtra("id"))
        assertEquals("None", shadowOf(list).resultIntent.getStringExtra("name"))
        assertTrue(list.isFinishing)

        val again = Robolectric.buildActivity(SpinnerRecyclerView::class.java, listIntent()).setup().get()
        again.findViewById<View>(R.id.action_bar_back).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertEquals("None", shadowOf(again).resultIntent.getStringExtra("name"))
    }

    // ---- helpers ----

    /** Signs in and lets Login open MainActivity as it does with a saved session. */
    private fun openMain(): MainActivity {
        // Once the server holds a session, Login starts MainActivity straight away when it is set
        // up, so the started intent is read at once.
        server.signInApp()
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        val started = shadowOf(login).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
    }

    /** The screen of class [screen] that [activity] started for a result, if any. */
    private fun started(activity: Activity, screen: Class<*>): ShadowActivity.IntentForResult? {
        // Each read consumes one started-for-result intent; intents for other screens are thrown
        // away, and null ends the search once the queue is empty.
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: return null
            if (started.intent.component?.className == screen.name) return started
        }
    }

    /** The device's permission dialog answered "allow" for both location permissions. */
    private fun grant(activity: Activity, requestCode: Int) {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Granting on the application first means permission checks made after the callback agree
        // with the results passed to it.
        shadowOf(app).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(requestCode, permissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
    }

    /** A 300 x 200 JPEG taken into the gallery's [folder]; returns its file path. */
    private fun photo(folder: String): String {
        val resolver = app.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "$folder/")
            // BUCKET_ID is derived from the folder name, so photos in the same folder share one
            // album id.
            put(MediaStore.Images.Media.BUCKET_ID, folder.lowercase().hashCode().toLong())
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        val jpeg = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)
        resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
            it.moveToFirst()
            // The provider picks the file path itself; the JPEG, at quality 95, is written there
            // after its folders are made, and that path is returned.
            File(it.getString(0)).apply { parentFile!!.mkdirs() }.writeBytes(jpeg.toByteArray())
            return it.getString(0)
        }
    }

    /** Taps the grid cell showing [path] and returns the CropAction intent it starts. */
    private fun tapPhoto(browse: BrowsePicForOne, path: String): Intent {
        val grid = browse.findViewById<GridView>(R.id.browser_Photo)
        // Waits until every adapter row has a view, so the search below can see the cell for the
        // path.
        waitUntil { grid.childCount == grid.adapter.count }
        val cell = (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<ImageView>(R.id.thumbImage).contentDescription == path }
        grid.performItemClick(cell, grid.indexOfChild(cell), 0)
        val started = started(browse, CropAction::class.java)!!.intent
        assertEquals(path, started.getStringExtra(CropAction.INTENT_IMG_PATH))
        return started
    }

    /**
     * Two rows given as id and name maps, plus the toolbar title; the list adds None on its own.
     */
    private fun listIntent() = Intent(app, SpinnerRecyclerView::class.java)
        .putExtra("array", arrayListOf(hashMapOf("id" to "3", "name" to "Gold"), hashMapOf("id" to "5", "name" to "Silver")))
        .putExtra("title", "Tier")
}

/** The device's geocoder: the addresses its location service knows. */
@Implements(Geocoder::class)
class DeviceGeocoder {
    /**
     * Returns at most maxResults of the stored addresses; while reachable is false, it throws
     * IOException instead.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        if (reachable) addresses.take(maxResults) else throw java.io.IOException("the location service cannot be reached")

    /**
     * Static, so each test sets these values in device() before building any screen that looks up
     * an address.
     */
    companion object {
        var addresses = listOf<Address>()
        var reachable = true
    }
}
