/*
 * Hosts the Compose app and tracks microphone permission: it reads the grant at startup, hands it
 * to JizhangApp with a callback that opens the system prompt, and writes the answer back into
 * observable state.
 */
package com.velsadex.jizhang

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {

    // 麦克风运行时权限（RECORD_AUDIO 是危险权限，需要显式申请）
    private var micGranted by mutableStateOf(false)

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts; the result updates micGranted, which recomposes the UI.
     */
    private val micLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> micGranted = granted }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 记录启动时是否已授予麦克风权限
        micGranted = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

        setContent {
            JizhangApp(context = this, micGranted = micGranted, onRequestMic = {
                micLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
            })
        }
    }
}
