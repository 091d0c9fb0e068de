/*
 * Two-argument function object that forwards a drive candidate and a string unchanged to
 * activity.addDrive.
 */
package app.fenrilin.android

internal class AddDriveAction(private val activity: MainActivity) : (Drives.Candidate, String) -> Unit {
    override fun invoke(p1: Drives.Candidate, p2: String) {
        activity.addDrive(p1, p2)
    }
}
