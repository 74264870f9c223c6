package com.brivitra.patientengagement.core.compose

import android.text.Editable
import android.text.TextWatcher
import android.text.method.TransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.ui.MyChartEditTextView

/**
 *  This Composable handle displaying an editable TextView
 *  @param modifier [Modifier]? : This parameter is optional and will allow you to apply various modifiers to the Composable
 *  @param hintRes Int? : String resource that will act as the hint
 *  @param hint String? : String that will act as the hint
 *  @param contentDescription String? : String that describes the contents of the TextField, for accessibility
 *  @param startingValue String : this is the value that be displayed by the textField on load
 *  @param singleLine Boolean? : If true this will make sure that the textfield will only have one line.
 *  @param transformationMethod TransformationMethod? : This value can alter the text's characters to be something other than the default
 *  @param inputType Int? : InputTypes can apply constraints and capabilities to the editable text
 *  @param autofillHints List<String>? : Autofill hints applied to the TextField; if not empty, the TextField is marked important for autofill
 *  @param validator Validator : This allows you to provide a validator which allows you to customize what content is accepted in the TextField.
 *  @param imeAction ImeAction? : This parameter defines the IME action offered by the on-screen keyboard
 *  @param onEditorAction (() -> Unit)? : This will be executed on the event the input method is done
 */
@Composable
fun MyChartTextField(
    modifier: Modifier = Modifier,
    hintRes: Int? = null,
    hint: String? = null,
    contentDescription: String? = null,
    onTextChangedCallback: (String) -> Unit,
    startingValue: String,
    singleLine: Boolean? = null,
    transformationMethod: TransformationMethod? = null,
    inputType: Int? = null,
    autofillHints: List<String>? = null,
    validator: Validator = Validator.None,
    imeAction: ImeAction? = null,
    onEditorAction: (() -> Unit)? = null
)
{
    val context = LocalContext.current
    // getSystemService can return null here, which is why every autofill call below uses a safe
    // call.
    val autofillManager = context.getSystemService(AutofillManager::class.java)

    AndroidView(
        modifier = modifier,
        factory = { androidContext ->
            /**
             * Perform this logic in factory to ensure only performed once and to allow use
             * of captured data for other processing
             */
            val textField = MyChartEditTextView(androidContext)
            if (hintRes != null)
            {
                textField.setHint(hintRes)
            }
            else if (hint != null)
            {
                textField.setHint(hint)
            }
            else
            {
                // contentDescription is only applied when neither hintRes nor hint is given; a
                // supplied hint leaves it unset.
                textField.setHint("")
                textField.editText.contentDescription = contentDescription
                    ?: "" // required for accessibility
            }

            textField.editText.setText(startingValue)
            singleLine?.let {
                textField.editText.isSingleLine = it
            }

            var lastText = startingValue

            textField.editText.addTextChangedListener(object : TextWatcher
            {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                )
                {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
                {
                }

                override fun afterTextChanged(newStr: Editable?)
                {
                    val textValidator = validator.validator
                    // Only the full resulting text is validated, not the inserted characters. With
                    // Validator.None every change is accepted.
                    if (textValidator != null && !textValidator.validate(newStr.toString()))
                    {
                        // Read before setText, which replaces the content and can move the cursor.
                        val selectionStart = textField.editText.selectionStart
                        //invalid string, stop this text from being entered
                        textField.editText.setText(lastText)
                        // Puts the cursor back where it stood before the rejected change. With
                        // "12" accepted, typing "a" at the end gives selection 3, so the cursor
                        // moves to 2; typed between the digits it gives 2, so it moves to 1.
                        textField.editText.setSelection((selectionStart - (newStr.toString().length - lastText.length)).coerceIn(0, lastText.length))
                    }
                    else
                    {
                        // Advanced only for accepted text, so a later rejection restores the most
                        // recent valid value.
                        lastText = newStr.toString()
                        onTextChangedCallback(newStr.toString())
                    }
                }
            })
            inputType?.let {
                textField.editText.inputType = it
            }
            autofillHints?.let {
                // A non-null list always sets hints, even an empty one. Importance for autofill is
                // raised only for a non-empty list.
                textField.editText.setAutofillHints(*autofillHints.toTypedArray())
            }
            if (!autofillHints.isNullOrEmpty())
            {
                textField.editText.importantForAutofill =
                    View.IMPORTANT_FOR_AUTOFILL_YES
            }

            textField.editText.onFocusChangeListener =
                View.OnFocusChangeListener { view, hasFocus ->
                    if (hasFocus)
                    {
                        // Asks for autofill suggestions as soon as the field gains focus.
                        autofillManager?.requestAutofill(view)
                    }
                }

            onEditorAction?.let {
                textField.editText.setOnEditorActionListener { v, actionId, event ->
                    val keyPressed =
                        event != null && event.action == KeyEvent.ACTION_DOWN
                    val imeActionPressed = when
                    {
                        // When an event is present, only keyPressed decides. The IME action id is
                        // judged only for event-less callbacks.
                        event != null ->
                        {
                            false
                        }
                        (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) ->
                        {
                            true
                        }

                        imeAction != null ->
                        {
                            // ImeAction.Default maps to IME_NULL (0), so an action id of 0 matches
                            // it.
                            actionId == imeActionIndex(imeAction)
                        }

                        else ->
                        {
                            false
                        }
                    }

                    if (keyPressed || imeActionPressed)
                    {
                        /*
                         * When an editorAction is requested, we will let the autofill manager know that
                         * it should finish any autofill in progress and close any popups.
                         */
                        if (!autofillHints.isNullOrEmpty())
                        {
                            // Ends any autofill session and popups before the action runs, but
                            // only when hints were given.
                            autofillManager?.notifyViewExited(textField.editText)
                        }

                        it.invoke()
                        // Returning true consumes the action; false leaves the platform's default
                        // handling, such as moving focus on NEXT.
                        true
                    }
                    else
                    {
                        false
                    }
                }
            }

            textField.editText.transformationMethod = transformationMethod
            imeAction?.let {
                textField.editText.imeOptions = imeActionIndex(it)
            }

            textField
        },
        update =
        {
            val currentSelectionStart = it.editText.selectionStart

            it.editText.transformationMethod = transformationMethod

            //If the selection start if different, update to match it
            if (it.editText.selectionStart != currentSelectionStart)
            {
                it.editText.setSelection(currentSelectionStart)
            }
        }
    )
}

/**
 * Maps a Compose ImeAction to the EditorInfo constant used for imeOptions and for matching action
 * ids. Default and any unlisted value give IME_NULL.
 */
fun imeActionIndex(imeAction: ImeAction) : Int
{
    return when (imeAction)
    {
        ImeAction.Default ->
        {
            EditorInfo.IME_NULL
        }
        ImeAction.None ->
        {
            EditorInfo.IME_ACTION_NONE
        }
        ImeAction.Go ->
        {
            EditorInfo.IME_ACTION_GO
        }
        ImeAction.Search ->
        {
            EditorInfo.IME_ACTION_SEARCH
        }
        ImeAction.Send ->
        {
            EditorInfo.IME_ACTION_SEND
        }
        ImeAction.Previous ->
        {
            EditorInfo.IME_ACTION_PREVIOUS
        }
        ImeAction.Next ->
        {
            EditorInfo.IME_ACTION_NEXT
        }
        ImeAction.Done ->
        {
            EditorInfo.IME_ACTION_DONE
        }
        else ->
        {
            EditorInfo.IME_NULL
        }
    }
}
