/*
 * Invoking this callback calls cancelSignIn on the held activity, nothing more.
 */
package app.fenrilin.android

internal class SignInDialogCancel3(private val activity: MainActivity) : () -> Unit {
  public override fun invoke() {
    activity.cancelSignIn()
  }
}
