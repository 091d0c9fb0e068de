/*
 * Answers a question from the indexed documents. It searches the local index first, and only when
 * there are hits does it send the question, the key and those hits to ClaudeAsk. The result is an
 * AskState holding either the answer with its cited sources or an error message.
 */
package app.fenrilin.android

import kotlinx.coroutines.CoroutineScope

internal class MainActivityAskQuestion(
    private val activity: MainActivity,
    private val q: String,
    private val key: String
) : suspend (CoroutineScope) -> MainActivity.AskState {
    override suspend fun invoke(scope: CoroutineScope): MainActivity.AskState {
        val hits = SearchIndex.search(activity, q)
        // With no hits, no request is made, and the reply gives the indexed-document count.
        if (hits.isEmpty()) return MainActivity.AskState(q, answer = AskAnswer(
            "I couldn't find anything about that in your ${SearchIndex.count(activity)} indexed documents. Try different words, or scan the document.", false))
        return when (val r = ClaudeAsk.ask(key, q, hits)) {
            // Cited ids that aren't among the search hits are dropped.
            is ClaudeAsk.Result.Ok -> MainActivity.AskState(q, answer = AskAnswer(r.answer.text, r.answer.found), sources = r.answer.sourceIds.mapNotNull { id -> hits.firstOrNull { it.id == id } }, answering = true)
            is ClaudeAsk.Result.Error -> MainActivity.AskState(q, error = r.message)
        }
    }
}
