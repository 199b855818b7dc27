/*
 * Checks the note editor reached from a customer's view. It covers saving new text, saving an
 * empty note, saving after the session has ended, and saving offline. Each test opens the view
 * through `CustomerViewRun`, starts `EditNotes` for a result with the view's notes button, and
 * saves with the toolbar's `action_bar_menu1`. When saving succeeds, the result is handed back to
 * the view, and the view's note is compared with the `note` the server's details endpoint returns.
 */
package my.com.fendatra.sales_assistant

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import my.com.fendatra.sales_assistant.Customer.CustomerView.CustomerView
import my.com.fendatra.sales_assistant.Customer.CustomerView.EditNotes.EditNotes
import my.com.fendatra.sales_assistant.General.PublicFun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomerNotesTest {

    @get:Rule
    val server = TestServer()

    /**
     * Reads the customer's stored note straight from the server, using the app's own session.
     */
    private fun serverNote(view: CustomerView): String =
        server.post("sales_person/customer/${view.obj.id}/details", "device_id" to PublicFun.device_id,
            "token" to PublicFun.token).getJSONObject("data").getString("note")

    /** Opens Farid's note from his view, saves [text] and hands the result back. */
    private fun saveNote(text: String): CustomerView {
        val view = CustomerViewRun.openCustomer(server, "Farid Hassan").view
        val (intent, notes) = CustomerViewRun.tapAndStart(view, R.id.customer_make_appointment_notes, EditNotes::class.java)
        // Precondition: the editor opens holding the seeded note.
        assertEquals("Prefers morning meetings", notes.findViewById<EditText>(R.id.edit_notes_text).text.toString())
        notes.findViewById<EditText>(R.id.edit_notes_text).setText(text)
        notes.findViewById<View>(R.id.action_bar_menu1).performClick()
        // The editor closes itself once the save request returns, so its finishing is the signal
        // to continue.
        waitUntil { notes.isFinishing }
        assertEquals("Notes Added", ShadowToast.getTextOfLatestToast())
        // Handing the result back is what lets the customer's view show the new note.
        CustomerViewRun.handBack(view, intent, notes)
        return view
    }

    @Test
    fun editTheNoteShowsItOnTheCustomersViewAndTheServerHoldsIt() {
        val view = saveNote("Meet after 10 am, bring the catalogue")
        assertEquals("Meet after 10 am, bring the catalogue",
            view.findViewById<TextView>(R.id.customer_make_appointment_notes_detail).text.toString())
        assertEquals("Meet after 10 am, bring the catalogue", serverNote(view))
    }

    @Test
    fun anEmptyNoteIsSentAsItIs() {
        // An empty note is still sent, and both the view and the server end up with "".
        val view = saveNote("")
        assertEquals("", view.findViewById<TextView>(R.id.customer_make_appointment_notes_detail).text.toString())
        assertEquals("", serverNote(view))
    }

    @Test
    fun savingAfterTheSessionEndedClosesWithActionOne() {
        val view = CustomerViewRun.openCustomer(server, "Farid Hassan").view
        val (intent, notes) = CustomerViewRun.tapAndStart(view, R.id.customer_make_appointment_notes, EditNotes::class.java)
        // Logs out on the server before saving, so the save meets an ended session.
        server.post("sales_person/logout", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
        notes.findViewById<EditText>(R.id.edit_notes_text).setText("Lost")
        notes.findViewById<View>(R.id.action_bar_menu1).performClick()
        waitUntil { notes.isFinishing }
        assertEquals("Your session has ended, please sign in again", ShadowToast.getTextOfLatestToast())
        // The editor closes as cancelled. The view then closes with action "1", and its note still
        // shows the old text.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(notes).resultCode)
        CustomerViewRun.handBack(view, intent, notes)
        assertEquals("1", shadowOf(view).resultIntent.getStringExtra("action"))
        assertEquals("Prefers morning meetings", view.findViewById<TextView>(R.id.customer_make_appointment_notes_detail).text.toString())
    }

    @Test
    fun savingOfflineKeepsTheNoteOnTheScreen() {
        val view = CustomerViewRun.openCustomer(server, "Farid Hassan").view
        val (_, notes) = CustomerViewRun.tapAndStart(view, R.id.customer_make_appointment_notes, EditNotes::class.java)
        notes.findViewById<EditText>(R.id.edit_notes_text).setText("Call after lunch")
        // Goes offline only after typing, so just the save request fails.
        offline()
        notes.findViewById<View>(R.id.action_bar_menu1).performClick()
        letTheRequestsEnd()
        // The editor stays open, and the typed text is kept so it can be saved again.
        assertFalse(notes.isFinishing)
        assertEquals("Call after lunch", notes.findViewById<EditText>(R.id.edit_notes_text).text.toString())
    }
}
