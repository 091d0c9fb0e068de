/*
 * Carries a sign-in through StayPuller's device-code flow, then waits for a storage pod, in
 * coroutines tied to the activity's lifecycle. resumeSignIn restarts whichever stage the saved
 * state in store points to. runSignIn gets or resumes a code, saves it as pendingSignIn, polls
 * until approval and then hands off to waitForPod. waitForPod saves the pod, clears the legacy
 * token and calls afterConnect. All three read and write store, and signInJob keeps two flows from
 * running at once.
 */
package app.fenrilin.android

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Holds the running flow so that resumeSignIn starts nothing new while it is still active.
     */
    private var signInJob: Job? = null

    /**
     * Picks up a sign-in that was left pending: waits for a pod if
     * StayPuller is already in use, otherwise goes back to polling the
     * saved code.
     */
    private fun resumeSignIn() {
        if (store.connected()) return
        val active = signInJob
        if (active != null && active.isActive) return

        val pending = store.pendingSignIn
        // When store reports StayPuller in use, this branch wins over a pending code, and the
        // pending code is left in store.
        if (store.usingStayPuller()) {
            setSignIn(SignIn.NeedsPod)
            signInJob = lifecycleScope.launch { waitForPod() }
        } else if (pending != null) {
            setSignIn(SignIn.Code(pending))
            signInJob = lifecycleScope.launch { runSignIn(pending) }
        }
    }

    /**
     * Runs the device-code flow: fetch a code, have the user approve
     * it in the browser, poll until StayPuller approves it, then wait
     * for the pod. Gives up after three codes.
     *
     * Resuming goes straight to polling, without opening the browser
     * again.
     */
    private suspend fun runSignIn(resume: StayPuller.DeviceCode? = null) {
        var code: StayPuller.DeviceCode? = resume
        var tries = 0
        // The count is checked before it is raised, so the body runs for tries 0, 1 and 2: at most
        // three codes, and a resumed code counts as the first.
        while (tries++ < 3) {
            val fresh = code == null
            val current = code ?: try {
                withContext(Dispatchers.IO) {
                    StayPuller.requestDeviceCode()
                }
            } catch (error: IOException) {
                setSignIn(SignIn.Failed(error.message ?: "Couldn't start the sign-in."))
                return
            }
            // Clearing code makes every later round request a fresh code and open the browser for
            // it.
            code = null

            store.pendingSignIn = current
            setSignIn(SignIn.Code(current))
            if (fresh) openInBrowser(current.completeUrl)

            // Each SlowDown adds five seconds for this code only, so an intervalSec of 5 becomes a
            // 10 second wait after one SlowDown.
            var interval = current.intervalSec
            while (System.currentTimeMillis() < current.expiresAtMs) {
                delay(interval * 1000L)
                val poll = try {
                    withContext(Dispatchers.IO) { StayPuller.pollDeviceCode(current) }
                } catch (_: IOException) {
                    // A failed poll is retried while the code lasts.
                    continue
                }
                when (poll) {
                    is StayPuller.Poll.Approved -> {
                        store.setStayPuller(StayPuller.serverUrl, poll.deviceToken)
                        waitForPod()
                        return
                    }
                    StayPuller.Poll.Pending -> Unit
                    StayPuller.Poll.SlowDown -> interval += 5
                    StayPuller.Poll.Denied -> {
                        store.pendingSignIn = null
                        setSignIn(SignIn.Failed("The sign-in was denied on accounts.example."))
                        return
                    }
                    // This leaves only the polling loop, as reaching expiresAtMs does, so the
                    // outer loop asks for a new code if tries remain.
                    StayPuller.Poll.Expired -> break
                }
            }
        }
        store.pendingSignIn = null
        setSignIn(SignIn.Failed("That code expired. Try again."))
    }

    /**
     * Polls for the pod StayPuller holds, until it appears or the grant
     * is lost. Opens the connections page once while nothing is there.
     */
    private suspend fun waitForPod() {
        // With no saved server or token there is nothing to poll, so it returns and leaves the
        // sign-in state as it was.
        val server = store.stayPullerServer ?: return
        val token = store.stayPullerToken() ?: return
        var prompted = false

        while (true) {
            try {
                // A null result means no pod yet, so control falls through to the prompt and the
                // wait.
                HttpClient.fetchPod(server, token)?.let { pod ->
                    store.setPod(pod.provider, pod.place, pod.driveId)
                    store.clearLegacyToken()
                    setSignIn(SignIn.Idle)
                    afterConnect()
                    return
                }
            } catch (lost: StayPuller.Failure) {
                // A StayPuller.Failure ends the loop and drops the stored grant, while an
                // IOException only waits and retries.
                store.clearStayPuller()
                setSignIn(SignIn.Failed(lost.message ?: "You're signed out of StayPuller."))
                return
            } catch (_: IOException) {
                // Retried below.
            }

            if (!prompted) {
                setSignIn(SignIn.NeedsPod)
                openInBrowser("$server/connections")
                prompted = true
            }
            // There is no limit on rounds, so the loop ends only on a pod, a lost grant or the
            // cancellation of lifecycleScope.
            delay(5000)
        }
    }

}
