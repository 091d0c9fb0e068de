package app.fenrilin.android

import android.os.Build

/** Ask for a new device code, naming this device by its model. */
suspend fun requestDeviceCode(): StayPuller.DeviceCode =
    StayPuller.requestCode(Build.MODEL)
