/*
 * Launches MainActivity under Robolectric with native graphics and lets the main looper run its
 * queued work. It then draws the window's decor view into a bitmap and writes it out as a PNG.
 * Switchboard.start is called before the activity is built, so whatever it starts is already
 * running when setup takes the activity through its lifecycle.
 */
package network.handsoff.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.switchboard.Switchboard

/**
 * The app's start in its host, Robolectric: `mvn -B test -Dtest=Start`. Robolectric creates HonApplication and
 * MainActivity from the manifest, as a launcher would; the screen it shows is written to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test fun start() {
        Switchboard.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs posted work such as layout, so the decor view has a measured width and
        // height before it is drawn; a zero size would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File("target/start.png")
        // PNG is lossless, so the quality of 100 is ignored; use closes the file stream even if
        // compress throws.
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: the screen is in ${file.absolutePath}")
    }
}
