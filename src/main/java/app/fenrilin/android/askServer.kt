package app.fenrilin.android

/**
 * Ask the Pod a question; the result holds either the answer and the files behind it,
 * or the error message.
 */
internal suspend fun askServer(server: String, device: String, q: String): MainActivity.AskState =
    when (val asked = ServerAi.ask(server, device, q)) {
        is ServerAi.Asked.Ok -> MainActivity.AskState(
            query = q,
            answer = asked.answer,
            sources = asked.sources,
            answering = true,
        )

        is ServerAi.Asked.Error -> MainActivity.AskState(
            query = q,
            error = asked.message,
        )
    }
