/*
 * Stand-in for org.webrtc.audio (Google's WebRTC for Android), whose native library can't load on
 * the JVM: only the builder voz/Canal.kt calls. The module it makes records and plays nothing.
 */
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule {
    fun release()
}

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    override fun release() {}

    class Builder internal constructor(private val ctx: Context) {
        fun setAudioSource(audioSource: Int) = this
        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean) = this
        fun setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor: Boolean) = this
        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder(context)
    }
}
