/*
 * Robolectric tests of shared Compose widgets. Each test hosts its content in a fresh
 * ComponentActivity and drives the classic Android views those widgets put on screen. show() sets
 * the content and drains the main looper so the views exist before they are searched. tree()
 * flattens the view hierarchy so tests can pick out EditText, CoreButton and TextView instances.
 * The tests check that the text field keeps only input its validator accepts and fires its IME
 * action, that styleSubstrings splits and styles matches, and that three button composables show
 * their labels and react to a tap.
 */
package com.brivitra.patientengagement.core.compose

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.ImeAction
import com.brivitra.patientengagement.core.compose.button.ComposeCoreButtonWithIcon
import com.brivitra.patientengagement.core.compose.button.ComposeCoreButtonWithImage
import com.brivitra.patientengagement.core.compose.button.PlainCoreButton
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreComposeTest {
    private fun show(content: @Composable () -> Unit): View {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        // This drains queued main-looper work, the first composition included. Without it, the
        // tree may not yet hold the EditText or CoreButton views.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.window.decorView
    }

    /**
     * The order is pre-order: a view comes before its children, and children come in index order.
     * The label and click assertions below rely on that order following the Column.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    @Test
    fun textFieldKeepsOnlyValidTextAndRunsItsImeAction() {
        val accepted = mutableListOf<String>()
        var actions = 0
        // single() fails the test unless the field puts exactly one EditText on screen.
        val field = show {
            MyChartTextField(
                onTextChangedCallback = { accepted += it },
                startingValue = "12",
                validator = Validator { text -> text.all(Char::isDigit) },
                imeAction = ImeAction.Go,
                onEditorAction = { actions++ }
            )
        }.tree().filterIsInstance<EditText>().single()
        assertEquals("12", field.text.toString())

        // Appending 3 gives 123, which passes the digit validator. Appending a gives 123a, which
        // it rejects, so the field goes back to 123.
        field.append("3")
        field.append("a")
        assertEquals("123", field.text.toString())
        // putting the valid text back reports it again, never the rejected one
        assertEquals(setOf("123"), accepted.toSet())

        // The configured action, Go, is passed directly, so onEditorAction should be counted
        // exactly once.
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(1, actions)
    }

    @Test
    fun styleSubstringsStylesEachMatch() {
        // Both templates have empty text. styleSubstrings supplies each result's text, and every
        // other property must come from plain or link.
        val plain = MyChartTextSegment("", FontRamp.Body, overrideColor = Color.BLACK, overrideFontSizeRef = FontRamp.H1)
        val link = MyChartTextSegment("", FontRamp.Subtle, listOf(MyChartTextSegmentAttribute.UNDERLINE), Color.BLUE)
        // the split is case-sensitive ("HERE" stays inside the plain text), the match of a whole piece is not
        val segments = MyChartTextSegment.styleSubstrings("Tap here, not HERE", "here", plain, link) +
            MyChartTextSegment.styleSubstrings("HERE", "here", plain, link)
        // The first string has one lowercase here, which splits it into three pieces. The lone
        // HERE string is a single piece that still matches here ignoring case, so it is styled as
        // a link.
        assertEquals(listOf("Tap ", "here", ", not HERE", "HERE"), segments.map { it.text })
        // Blanking the text with copy leaves font, attributes and colors to be compared against
        // the templates.
        assertEquals(listOf(plain, link, plain, link), segments.map { it.copy(text = "") })
    }

    @Test
    fun coreButtonComposablesShowTheirTextAndClick() {
        val clicks = mutableListOf<String>()
        val buttons = show {
            Column {
                PlainCoreButton(onClick = { clicks += "plain" }, text = "Plain")
                ComposeCoreButtonWithIcon(onClick = { clicks += "icon" }, text = "Icon", drawable = ColorDrawable(Color.RED))
                // A small in-memory bitmap wrapped as a local image source gives the image button
                // something to draw.
                ComposeCoreButtonWithImage(
                    onClick = { clicks += "image" },
                    text = "Image",
                    imageSource = LocalImageDataSource(BitmapDrawable(null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
                )
            }
        }.tree().filterIsInstance<CoreButton>()
        // Each CoreButton's subtree must hold exactly one TextView, and its text is the button's
        // label.
        assertEquals(listOf("Plain", "Icon", "Image"), buttons.map { it.tree().filterIsInstance<TextView>().single().text.toString() })

        // one tap each, as a finger gives it
        buttons.forEach {
            val time = SystemClock.uptimeMillis()
            // A down and an up at the same point inside the button, 50 ms apart, form a tap. The
            // looper is then idled so the click callback has run before the next button is tapped.
            it.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            it.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("plain", "icon", "image"), clicks)
    }
}
