/*
 * A no-argument callable that hides the given button and layout and dismisses the soft keyboard
 * tied to the input's window, so it can be passed wherever a () -> Unit action is expected.
 */
package app.agent.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.minevel.agent.BlockActivity

class BlockScreenHider(
    val button: Button,
    val layout: LinearLayout,
    val activity: BlockActivity,
    val input: EditText
) : () -> Unit {
    override fun invoke() {
        button.visibility = View.GONE
        layout.visibility = View.GONE
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(input.windowToken, 0)
    }
}
