/*
 * Two-argument function object that forwards a drive candidate and its label unchanged to
 * activity.addDrive.
 */
package app.fenrilin.android

internal class AddDriveAction(private val activity: MainActivity) : (Drives.Candidate, String) -> Unit {
    override fun invoke(candidate: Drives.Candidate, label: String) {
        activity.addDrive(candidate, label)
    }
}
