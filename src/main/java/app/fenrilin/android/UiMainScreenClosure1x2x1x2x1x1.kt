package app.fenrilin.android

internal class UiMainScreenClosure1x2x1x2x1x1(
    private val activity: MainActivity,
    private val reminder: Reminder,
) : Function0<Unit> {
    override fun invoke() {
        // Records which reminder is open by its id.
        activity.openReminder = reminder.id
    }
}
