/*
 * Robolectric tests run PrinterRepository against a MockWebServer, then read back its requests in
 * order and check each one's method, path and body. The MainActivity tests use watchScreen, which
 * runs the activity for a fixed time and reports each new text it shows. Launch points it at the
 * URL in the baseUrl system property and only prints what appears.
 */
package com.quararen

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.quararen.data.PrinterRepository
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrinterRepositoryTest {
    // Answers 200, empty, unless a test queues another
    private val server = MockWebServer().apply { (dispatcher as QueueDispatcher).setFailFast(MockResponse()) }
    private val repository = PrinterRepository(server.url("").toString().removeSuffix("/"))

    /**
     * Takes one recorded request per expected string, in arrival order, and writes it as method,
     * path and body. The result is trimmed, so a request with no body reads like "POST
     * /api/camera/start"; takeRequest waits for a request that has not arrived yet.
     */
    private fun assertRequests(vararg expected: String) = assertEquals(expected.toList(),
        expected.map { server.takeRequest().run { "$method $path ${body.readUtf8()}".trim() } })

    @Test
    fun stateFlowDecodesEachPollAndGoesOnAfterFailures() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"printer_name":null,"print_state":"paused","curr_layer":7,"fan":1}"""))
        // The first poll gets the queued JSON and the next two get the empty fail-fast answer.
        // Both must come out as failures without ending the flow, so three items arrive.
        val (state, failed, next) = repository.stateFlow(pollIntervalMs = 10).take(3).toList()
        assertRequests("GET /api/state")
        assertTrue(failed.isFailure && next.isFailure)
        with(state.getOrThrow()) {
            // A null printer_name comes out as "", a missing total layer count as null and a
            // missing brightness as 80.
            assertEquals(listOf("", 7, null, 80), listOf(printerName, currLayer, totalLayers, lightBrightness))
            assertTrue(isActive && !isPrinting)
        }
    }

    @Test
    fun printControlPostsToItsPaths() {
        repository.pause()
        repository.resume()
        // Pause and resume have already had the empty 200 answer, so this 500 goes only to cancel.
        server.enqueue(MockResponse().setResponseCode(500))
        assertTrue(repository.cancel().isFailure)
        assertRequests("POST /printer/print/pause", "POST /printer/print/resume", "POST /printer/print/cancel")
    }

    @Test
    fun setLightPostsItsValues() {
        server.enqueue(MockResponse().setResponseCode(500))
        assertTrue(repository.setLight(true, 55).isFailure)
        assertRequests("""POST /api/light {"on":true,"brightness":55}""")
    }

    @Test
    fun setTemperaturePostsItsValues() {
        repository.setTemperature(210.0, 60.0)
        assertRequests("""POST /api/temperature {"nozzle":210.0,"bed":60.0}""")
    }

    @Test
    fun cameraStartAndStopPostToTheirPaths() {
        repository.cameraStart()
        repository.cameraStop()
        assertRequests("POST /api/camera/start", "POST /api/camera/stop")
    }

    @Test
    fun cameraFramesYieldsEachJpegOfTheStream() = runBlocking {
        val body = Buffer()
        // Builds two JPEGs, 4 and 5 pixels wide, each behind a multipart header. The stream ends
        // with the body, so toList finishes, and the widths show one bitmap per JPEG, in order.
        for (width in 4..5) {
            body.writeUtf8("--frame\r\nContent-Type: image/jpeg\r\n\r\n")
            ImageIO.write(BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), "jpg", body.outputStream())
        }
        server.enqueue(MockResponse().setBody(body))
        assertEquals(listOf(4, 5), repository.cameraFrames().toList().map { it.width })
        assertRequests("GET /api/camera/stream")
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsEachPolledStateOrItsFailure() {
        val server = MockWebServer()
        // The first poll fails on the 500 and the second succeeds, so two texts are expected.
        // substringBefore keeps only the Failure or Success name from Result's text.
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        server.enqueue(MockResponse().setBody("""{"print_state":"paused"}"""))
        val screens = mutableListOf<String>()
        watchScreen(Intent().putExtra("baseUrl", server.url("").toString().removeSuffix("/")), 6_000) { screens += it }
        assertEquals(listOf("Failure", "Success"), screens.map { it.substringBefore("(") })
        assertTrue("printState=paused" in screens[1])
    }
}

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() = watchScreen(Intent().putExtra("baseUrl", System.getProperty("baseUrl")), 10_000) { println(it) }
}

/** Hands [onChange] each new text that MainActivity shows in [millis]. */
fun watchScreen(intent: Intent, millis: Long, onChange: (String) -> Unit) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val text = shadowOf(controller.get()).contentView as TextView
    var shown = ""
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        // Runs what runOnUiThread has posted to the main looper, so the TextView picks up each new
        // state.
        shadowOf(Looper.getMainLooper()).idle()
        if (text.text.toString() != shown) onChange(text.text.toString().also { shown = it })
        Thread.sleep(50)
    }
    // Destroying the activity cancels its scope, which stops the polling.
    controller.destroy()
}
