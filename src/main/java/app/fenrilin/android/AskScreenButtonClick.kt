package app.fenrilin.android

import androidx.compose.runtime.MutableState

/** Tapping an example question: it goes into the question field and is asked. */
class AskScreenButtonClick(
    private val example: String,
    private val submit: (String) -> Unit,
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        text.value = example
        submit(example)
    }
}
