package app.fenrilin.android

internal class MainScreenReminderClick(
    private val activity: MainActivity,
    private val reminder: Reminder,
) : Function0<Unit> {
    override fun invoke() {
        // Records which reminder is open by its id.
        activity.openReminder = reminder.id
    }
}
