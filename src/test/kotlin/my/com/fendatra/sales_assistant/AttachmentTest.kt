/*
 * Drives the customer attachment screen under Robolectric against the TestServer rule. Each test
 * opens a customer, taps its attachment entry to start Attachment, and adds a picture from the
 * camera or from a fake gallery, following it through CropAction to the upload. A camera capture
 * is played by writing a generated JPEG at the capture intent's EXTRA_OUTPUT and replaying results
 * with receiveResult. Gallery picks go through BrowsePicForOne, which reads GalleryProvider's
 * static photo list. The checks read the app's views, the server's own attachment list, and the
 * customer view's counter once Attachment hands its result back.
 */
package my.com.fendatra.sales_assistant

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import my.com.fendatra.sales_assistant.Customer.CustomerView.Attachment.Attachment
import my.com.fendatra.sales_assistant.Customer.CustomerView.CustomerView
import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.CropAction
import my.com.fendatra.sales_assistant.General.PublicFun
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO

/** The device's photo gallery: the media provider's images, each with its file path. */
class GalleryProvider : ContentProvider() {
    /**
     * Returning true reports the provider as ready, so Robolectric can register it.
     */
    override fun onCreate() = true
    /**
     * The answer depends only on the projection and the photos list; uri, selection, args and sort
     * are ignored.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        // Each photo becomes one row: the _ID column gets its index plus one and every other
        // requested column gets the file path. For example, projection [_ID, DATA] with one photo
        // gives the row (1, path). The projection must not be null here.
        for ((i, file) in photos.withIndex()) cursor.addRow(projection!!.map { if (it == MediaStore.Images.Media._ID) i + 1L else file.path })
        return cursor
    }
    /**
     * Only query is served; type, insert, delete and update answer null or 0 and change nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * This list is shared through the companion, so the storage test clears it before adding
         * its one photo and the album then counts exactly one.
         */
        val photos = mutableListOf<File>()
    }
}

private object DeviceStorage {
    /**
     * The temporary directory is created once, on first use of DeviceStorage, so every test in the
     * run points shared storage at the same root.
     */
    val root: java.nio.file.Path = java.nio.file.Files.createTempDirectory("device-storage")
}

@RunWith(RobolectricTestRunner::class)
class AttachmentTest {

    /**
     * TestServer backs every request the screens make and is also called directly through post,
     * ask and log.
     */
    @get:Rule
    val server = TestServer()

    /**
     * Encodes a 64×48 RGB image as JPG, with one colour for x below 32 and another for the rest.
     * Upload checks compare against the saved file's bytes, not against this output.
     */
    private fun jpeg(): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, if (x < 32) 0x3366cc else 0xffcc00)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * Opens the customer, taps the attachment entry, and waits until the list has at least one
     * child and the loading dialog is closed. The intent is returned so that handBack can later
     * deliver Attachment's result to the customer view.
     */
    private fun openAttachments(): Triple<CustomerView, Intent, Attachment> {
        val view = CustomerViewRun.openCustomer(server, "Farid Hassan").view
        val (intent, attachment) = CustomerViewRun.tapAndStart(view, R.id.customer_make_appointment_attachment, Attachment::class.java)
        waitUntil { attachment.findViewById<RecyclerView>(R.id.attachment_rv).childCount > 0 && !attachment.loadingDialog!!.isShowing }
        return Triple(view, intent, attachment)
    }

    /**
     * The action bar button shows a PopupMenu; the shadow's listener is then fired with the wanted
     * item, because the popup's rows are not clicked through the UI.
     */
    private fun chooseFromMenu(attachment: Attachment, item: Int) {
        attachment.findViewById<View>(R.id.action_bar_menu1).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    /** Crops with CropAction as the user does and hands its result back to [caller]. */
    private fun crop(caller: Activity): File {
        // The caller must have started CropAction for result just before; the next started intent
        // is consumed here, so crop works only once per started crop.
        val started = shadowOf(caller).nextStartedActivityForResult.intent
        assertEquals(CropAction::class.java.name, started.component!!.className)
        // CropAction is built from the same intent the caller sent, so it receives the picture
        // path the caller chose.
        val crop = Robolectric.buildActivity(CropAction::class.java, started).setup().get()
        crop.findViewById<Button>(R.id.Button_crop).performClick()
        // The crop's result is passed back to the caller, which is what starts the caller's next
        // step.
        CustomerViewRun.handBack(caller, started, crop)
        // The cropped file's path comes from the SendBackPath extra of CropAction's result.
        return File(shadowOf(crop).resultIntent.getStringExtra(CropAction.SendBackPath)!!)
    }

    private fun serverAttachments(id: String): List<JSONObject> {
        // Asks the server directly with the device id and token and returns each object of the
        // "data" array.
        val list = server.post("customer/$id/attachments", "device_id" to PublicFun.device_id, "token" to PublicFun.token).getJSONArray("data")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    /** Checks the upload: "Success", the grid and the server hold the file, the customer's count goes up. */
    private fun assertUploaded(view: CustomerView, intent: Intent, attachment: Attachment, file: File) {
        waitUntil { ShadowToast.getTextOfLatestToast() == "Success" }
        // single() fails if the server holds no attachment or more than one, so the test also
        // proves that exactly one upload happened.
        val held = serverAttachments(view.obj.id).single()
        assertEquals(file.name, held.getString("name"))
        // Downloads the stored file from its url and compares it byte for byte with the cropped
        // file sent.
        assertArrayEquals(file.readBytes(), URL(held.getString("url")).readBytes())
        val rv = attachment.findViewById<RecyclerView>(R.id.attachment_rv)
        waitUntil { CustomerViewRun.rowWith(rv, file.name) != null }
        assertEquals(1, rv.childCount)
        // Pressing back and then handing the result to the customer view is what refreshes its
        // attachment counter, which must read 1.
        attachment.findViewById<View>(R.id.action_bar_back).performClick()
        CustomerViewRun.handBack(view, intent, attachment)
        assertEquals("1", view.findViewById<TextView>(R.id.customer_make_appointment_attachment_drawable).text.toString())
    }

    /**
     * The device's camera app, and its shared storage with the pictures folder inside it, kept at
     * one place for the whole run as a device keeps it (the app's FileProvider remembers the roots it saw).
     */
    private fun deviceCamera() {
        val app = RuntimeEnvironment.getApplication()
        // Grants camera and storage permissions and registers an activity for ACTION_IMAGE_CAPTURE
        // so that the capture intent resolves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.camera"; name = "Camera" } })
        // Both external and public storage point at the same root, which is where cameraPhoto
        // writes the captured file.
        ShadowEnvironment.setExternalStorageDirectory(DeviceStorage.root)
        ShadowEnvironment.setExternalStoragePublicDirectory(DeviceStorage.root)
    }

    @Test
    fun theGridShowsTheServersAttachments() {
        // Uploads a file over a raw multipart POST before the list is opened, so the list must
        // show what the server already holds.
        val id = CustomerViewRun.openCustomer(server, "Farid Hassan").view.obj.id
        val boundary = "----attachment"
        val conn = URL(PublicFun.api_link + "customer/$id/attachment/upload").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.outputStream.use {
            // The body carries a token field and a JPEG file part named attachment with filename
            // site_visit.jpg; the closing boundary is written after the image bytes.
            it.write(("--$boundary\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n${PublicFun.token}\r\n" +
                "--$boundary\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"site_visit.jpg\"\r\n" +
                "Content-Type: image/jpeg\r\n\r\n").toByteArray())
            it.write(jpeg())
            it.write("\r\n--$boundary--\r\n".toByteArray())
        }
        // A status of 1 in the JSON reply is taken as the server having accepted the upload.
        assertEquals(1, JSONObject(conn.inputStream.bufferedReader().readText()).getInt("status"))

        val (view, _, attachment) = openAttachments()
        // The customer view's counter already reads 1 before anything is added in the app.
        assertEquals("1", view.findViewById<TextView>(R.id.customer_make_appointment_attachment_drawable).text.toString())
        val rv = attachment.findViewById<RecyclerView>(R.id.attachment_rv)
        assertEquals(1, rv.childCount)
        assertEquals("site_visit.jpg", rv.getChildAt(0).findViewById<TextView>(R.id.attachment_rv_row_name).text.toString())
    }

    /** Takes a photo with the camera from the "+" menu and crops it; the crop is then uploaded. */
    private fun cameraPhoto(attachment: Attachment): File {
        chooseFromMenu(attachment, R.id.action_attachment_add_from_camera)
        val capture = shadowOf(attachment).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera writes its photo at EXTRA_OUTPUT and answers RESULT_OK.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output Uri's path starts with /external_files/. That prefix is stripped so the path
        // maps under DeviceStorage.root, for example "/external_files/a/b.jpg" becomes
        // root/a/b.jpg.
        File(DeviceStorage.root.toFile(), output.path!!.removePrefix("/external_files/")).writeBytes(jpeg())
        // An empty result Intent is enough, since the photo is already at the output location.
        shadowOf(attachment).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        return crop(attachment)
    }

    @Test
    fun addFromTheCameraThroughCropActionUploadsIt() {
        // The camera and storage must be set up before Attachment opens, so its capture intent
        // resolves and writes under the shared root.
        deviceCamera()
        val (view, intent, attachment) = openAttachments()
        assertUploaded(view, intent, attachment, cameraPhoto(attachment))
    }

    @Test
    fun twoUploadsInOneVisitAddTwoToTheCustomersCount() {
        deviceCamera()
        val (view, intent, attachment) = openAttachments()
        val rv = attachment.findViewById<RecyclerView>(R.id.attachment_rv)
        // Each pass waits for its photo's row and for the row count to equal n, so the second
        // upload starts only after the first is shown.
        for (n in 1..2) {
            val photo = cameraPhoto(attachment)
            waitUntil { CustomerViewRun.rowWith(rv, photo.name) != null && rv.childCount == n }
        }
        assertEquals(2, serverAttachments(view.obj.id).size)
        attachment.findViewById<View>(R.id.action_bar_back).performClick()
        CustomerViewRun.handBack(view, intent, attachment)
        // After two uploads in one visit, the counter handed back to the customer view must read
        // 2.
        assertEquals("2", view.findViewById<TextView>(R.id.customer_make_appointment_attachment_drawable).text.toString())
    }

    @Test
    fun addFromStorageThroughBrowsePicForOneUploadsIt() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val photo = File(app.cacheDir, "gallery_photo.jpg").apply { writeBytes(jpeg()) }
        GalleryProvider.photos.clear()
        GalleryProvider.photos.add(photo)
        // Registering under MediaStore.AUTHORITY routes the media queries made by BrowsePicForOne
        // to GalleryProvider.
        Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        val (view, intent, attachment) = openAttachments()

        chooseFromMenu(attachment, R.id.action_attachment_add_from_storage)
        val browseIntent = shadowOf(attachment).nextStartedActivityForResult.intent
        val browse = Robolectric.buildActivity(BrowsePicForOne::class.java, browseIntent).setup().get()
        // The album label counts the provider's rows, which is one here.
        assertEquals("All Photos (1)", browse.findViewById<TextView>(R.id.textView_album_name).text.toString())
        val grid = browse.findViewById<GridView>(R.id.browser_Photo)
        waitUntil { grid.childCount == 1 }
        grid.performItemClick(grid.getChildAt(0), 0, 0)

        // The crop result goes first to BrowsePicForOne, and only then does BrowsePicForOne hand
        // its own result to Attachment; that order is what starts the upload.
        val cropped = crop(browse)
        CustomerViewRun.handBack(attachment, browseIntent, browse)
        assertUploaded(view, intent, attachment, cropped)
    }

    @Test
    fun leavingTheCropSendsNothing() {
        deviceCamera()
        val (_, _, attachment) = openAttachments()
        chooseFromMenu(attachment, R.id.action_attachment_add_from_camera)
        val capture = shadowOf(attachment).nextStartedActivityForResult.intent
        // The camera answers RESULT_OK without writing any file, and the crop that follows is then
        // cancelled.
        shadowOf(attachment).receiveResult(capture, Activity.RESULT_OK, Intent())
        val cropIntent = shadowOf(attachment).nextStartedActivityForResult.intent
        shadowOf(attachment).receiveResult(cropIntent, Activity.RESULT_CANCELED, Intent())
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please Try Again!" }
        // The server log must not record any upload request.
        assertFalse(server.log.contains("attachment/upload"))
    }

    @Test
    fun anEndedSessionClosesTheListAndTheCustomersView() {
        val opened = CustomerViewRun.openCustomer(server, "Farid Hassan")
        // Logging out on the server ends the token before the attachment list asks for data.
        server.post("sales_person/logout", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
        val (intent, attachment) = CustomerViewRun.tapAndStart(opened.view, R.id.customer_make_appointment_attachment, Attachment::class.java)
        waitUntil { attachment.isFinishing }
        assertEquals("Your session has ended, please sign in again", ShadowToast.getTextOfLatestToast())
        // Attachment finishes with an "action" extra of "1", and after handBack the customer view
        // must finish with the same extra.
        assertEquals("1", shadowOf(attachment).resultIntent.getStringExtra("action"))
        CustomerViewRun.handBack(opened.view, intent, attachment)
        assertTrue(opened.view.isFinishing)
        assertEquals("1", shadowOf(opened.view).resultIntent.getStringExtra("action"))
    }

    @Test
    fun theListOpenedOfflineClosesItsLoadingWindow() {
        val view = CustomerViewRun.openCustomer(server, "Farid Hassan").view
        // Going offline after the customer is open makes only the attachment list's requests fail.
        offline()
        val (_, attachment) = CustomerViewRun.tapAndStart(view, R.id.customer_make_appointment_attachment, Attachment::class.java)
        letTheRequestsEnd()
        // Once the requests end, the loading dialog must be closed while the activity stays open.
        assertFalse(attachment.loadingDialog!!.isShowing)
        assertFalse(attachment.isFinishing)
    }
}
