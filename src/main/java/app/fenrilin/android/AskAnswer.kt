package app.fenrilin.android

/** An answer's [text], and whether an answer was [found]. */
class AskAnswer(val text: String, val found: Boolean)
