/*
 * Shows a titled list of id/name maps passed in the launching intent, with a "None" entry of id
 * "0" placed first, and reports a result back to the caller. The caller must supply a serializable
 * "array" extra and a "title" extra; onCreate fails when the intent has no extras. The list and
 * this activity go to SpinnerRecyclerViewAdapter. Leaving with Back, through the action-bar button
 * or the hardware key, returns RESULT_OK with id "0" and name "None".
 */
package my.com.fendatra.sales_assistant.General

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.spinner_recycler_view.*
import my.com.fendatra.sales_assistant.Adapter.SpinnerRecyclerViewAdapter
import my.com.fendatra.sales_assistant.R
import java.util.ArrayList
import java.util.HashMap

@Suppress("UNCHECKED_CAST")
class SpinnerRecyclerView : AppCompatActivity(), View.OnClickListener {

    var array = arrayListOf<HashMap<String, String>>()
    var title: String? = null
    var srva: SpinnerRecyclerViewAdapter? = null
    /**
     * Intent handed back through setResult, carrying "id" and "name" extras.
     */
    var result: Intent = Intent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.spinner_recycler_view)

        val bundle = intent.extras!!
        array = bundle.getSerializable("array") as ArrayList<HashMap<String, String>>
        title = bundle.getString("title")

        val none = hashMapOf<String, String>(
                "id" to "0",
                "name" to "None"
        )

        // Inserting at index 0 makes None the first row; a list of three entries becomes four,
        // with None at position 0.
        array.add(0, none)

        action_bar_title.text = title

        action_bar_back.typeface = PublicFun.tf
        action_bar_back.setOnClickListener(this)

        action_bar_menu1.visibility = View.GONE

        spinner_rv.setHasFixedSize(true)
        spinner_rv.layoutManager = LinearLayoutManager(applicationContext)
        srva = SpinnerRecyclerViewAdapter(this, this, array)
        spinner_rv.adapter = srva
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.action_bar_back -> {
                result.putExtra("id", "0")
                result.putExtra("name", "None")
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result.putExtra("id", "0")
            result.putExtra("name", "None")
            setResult(Activity.RESULT_OK, result)
            finish()
            return true
        }

        // Keys other than Back are also reported as handled, so they are not passed on to the
        // default handling.
        return true
    }

}
