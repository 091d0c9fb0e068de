/*
 * Draws one example suggestion in a lazy list as a TextButton with 12dp horizontal padding,
 * labelled by AskScreenExampleText. Tapping it runs an AskScreenButtonClick built from the
 * example, the submit callback and the shared text state. That handler is stored in the
 * composition and rebuilt when the example or submit changes.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AskScreenButtonItem(
    private val items: List<String>,
    private val submit: (String) -> Unit,
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val example = items[index]
        // Click handler is remembered per example and submit callback
        val onClick = remember(example, submit) { AskScreenButtonClick(example, submit, text) }
        TextButton(
            onClick = onClick,
            modifier = Modifier.padding(horizontal = 12.dp),
        ) { AskScreenExampleText(example)(this) }
    }
}
