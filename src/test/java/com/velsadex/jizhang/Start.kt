/*
 * The start (README): `mvn test -Dtest=Start` launches MainActivity from its launcher intent in
 * Robolectric, the Android host here, prints the texts of the first screen and writes a picture of
 * it to target/start.png. It is not one of the tests.
 */
package com.velsadex.jizhang

import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = startApp()
        println("${activity.javaClass.simpleName} shows:")
        activity.texts().forEach { println("  $it") }
        File("target/start.png").outputStream().use { activity.screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/start.png")
    }
}
