/*
 * The Ask screen: a question about the documents in the Storage Pod, answered by the StayPuller
 * server through MainActivity.askQuestion. It shows the question field, a busy line while the
 * answer is on its way, the answer, the documents it comes from (tapping one opens it), example
 * questions, and the error when there is one. The state lives in MainActivity.ask.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/** Questions offered before the first one is asked; tapping one asks it. */
private val EXAMPLES = listOf(
    "When does my car insurance renew?",
    "How much was the last electricity bill?",
    "What is the phone number on the dentist's card?",
    "Which receipts are from this month?",
)

@Composable
fun AskScreen(activity: MainActivity, modifier: Modifier = Modifier) {
    val ask = activity.ask
    // The field starts from the question last asked, so coming back shows it with its answer.
    val text = rememberSaveable { mutableStateOf(ask.query) }
    val submit: (String) -> Unit = remember(activity) { activity::askQuestion }
    LazyColumn(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PageIntro("Ask about the documents in your Storage Pod. The answer names the files it comes from.")
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    label = { Text(stringResource(R.string.ask_hint)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit(text.value) }),
                    enabled = !ask.busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PodButton(onClick = { submit(text.value) }, enabled = !ask.busy && text.value.isNotBlank()) { Text("Ask") }
                    TextButton(onClick = activity::openAskPage) { Text("Open Ask on the web") }
                }
            }
        }
        if (ask.busy) {
            item {
                Row(
                    Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Looking through your documents…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        ask.error?.let { error ->
            item { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
        }
        ask.answer?.let { answer ->
            item {
                PodCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (ask.answering) Overline("Answer")
                        // An answer that found nothing is shown muted, as a note rather than a fact.
                        Text(
                            answer.text,
                            color = if (answer.found) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        val sources = ask.sources
        if (sources.isNotEmpty()) {
            item { SectionHeader("Sources") }
            items(
                count = sources.size,
                key = AskScreenListKeyFn({ (it as IndexEntry).id }, sources) as (Int) -> Any,
                contentType = AskScreenListContentTypeFn(AskScreenListNullFn, sources),
            ) { index -> AskScreenListItem(sources, activity)(this, index) }
        }
        // The examples are offered until there is something else to show.
        if (ask.answer == null && !ask.busy) {
            item { SectionHeader("Try asking") }
            items(
                count = EXAMPLES.size,
                key = AskScreenButtonKeyFn({ it }, EXAMPLES) as (Int) -> Any,
                contentType = AskScreenButtonContentTypeFn(AskScreenButtonNullFn, EXAMPLES),
            ) { index -> AskScreenButtonItem(EXAMPLES, submit, text)(this, index) }
        }
    }
}

/**
 * A source's supporting line: where it is in the pod, then its key facts, with each web address
 * in them opening through [MainActivity.openLink].
 */
@Composable
fun textWithLinks(activity: MainActivity, item: IndexEntry): AnnotatedString {
    val text = listOf(item.path, item.facts).filter { it.isNotEmpty() }.joinToString("\n")
    return remember(activity, text) {
        buildAnnotatedString {
            append(text)
            for (m in Regex("""https?://\S+""").findAll(text)) {
                addLink(LinkAnnotation.Clickable(m.value) { activity.openLink(m.value) }, m.range.first, m.range.last + 1)
            }
        }
    }
}
