package app.fenrilin.android

/** Create a drawing from scratch, or save an edit to one already in the pod. */
suspend fun storeDrawing(
    id: String?,
    server: String,
    token: String,
    title: String,
    doc: DrawingDoc,
): Res<Unit> = if (id == null) TidbitsApi.addDrawing(server, token, title, doc)
              else TidbitsApi.saveDrawing(server, token, id, title, doc)
