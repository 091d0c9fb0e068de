/*
 * A callback that calls the activity's cancelSignIn on every invocation.
 */
package app.fenrilin.android

internal class SignInDialogCancel2(private val activity: MainActivity) : () -> Unit {
  public override fun invoke() {
    activity.cancelSignIn()
  }
}
