package app.fenrilin.android

/** Poll for the sign-in result of a device code. */
suspend fun pollReply(code: StayPuller.DeviceCode): StayPuller.Poll =
    StayPuller.poll(code.deviceCode)
