/*
 * Talks to a printer over HTTP at baseUrl: it polls state as an endless flow and sends print,
 * camera, light and temperature commands as POSTs. Each call blocks on OkHttp's execute() and
 * returns a Result, so network errors, non-2xx replies and decode errors come back as failures
 * rather than being thrown. Camera frames use a second client with no read timeout, so a
 * long-lived stream is not cut off after five seconds.
 */
package com.quararen.data

import android.graphics.Bitmap
import com.quararen.data.model.PrinterState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PrinterRepository(private val baseUrl: String) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    // 摄像头流不设读超时
    private val streamClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Unknown keys are skipped, and values that don't fit a defaulted field fall back to that
     * field's default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * OkHttp's post() needs a body, so one empty JSON body is shared by every bodyless command.
     */
    private val emptyBody = ByteArray(0).toRequestBody("application/json".toMediaType())

    // ── 轮询流 ───────────────────────────────────────────────
    fun stateFlow(pollIntervalMs: Long = 3000): Flow<Result<PrinterState>> = flow {
        // Loops until the collector cancels. Each failed poll is emitted as a failure, so one
        // error doesn't end the flow.
        while (true) {
            emit(fetchState())
            delay(pollIntervalMs)
        }
    }

    private fun fetchState(): Result<PrinterState> = runCatching {
        val req = Request.Builder().url("$baseUrl/api/state").build()
        val body = client.newCall(req).execute().use { resp ->
            check(resp.isSuccessful)
            // A missing body becomes an empty string, which fails decoding and so yields a
            // failure.
            resp.body?.string() ?: ""
        }
        json.decodeFromString<PrinterState>(body)
    }

    // ── 打印控制 ──────────────────────────────────────────────
    fun pause() = post("/printer/print/pause")
    fun resume() = post("/printer/print/resume")
    fun cancel() = post("/printer/print/cancel")

    // ── 摄像头 ───────────────────────────────────────────────
    fun cameraStart() = post("/api/camera/start")
    fun cameraStop() = post("/api/camera/stop")
    /** MJPEG 实时帧流 */
    fun cameraFrames(): Flow<Bitmap> = mjpegFrames("$baseUrl/api/camera/stream", streamClient)

    // ── 灯光 ──────────────────────────────────────────────────
    fun setLight(on: Boolean, brightness: Int) =
        postBody("/api/light", """{"on":$on,"brightness":$brightness}""")

    // ── 温度 ──────────────────────────────────────────────────
    fun setTemperature(nozzle: Double, bed: Double) =
        postBody("/api/temperature", """{"nozzle":$nozzle,"bed":$bed}""")

    // ── 私有工具 ──────────────────────────────────────────────
    private fun post(path: String): Result<Unit> = runCatching {
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(emptyBody)
            .build()
        client.newCall(req).execute().use { check(it.isSuccessful) }
    }

    /**
     * Sends jsonBody unescaped: for example, setTemperature(210.0, 60.0) posts
     * {"nozzle":210.0,"bed":60.0}.
     */
    private fun postBody(path: String, jsonBody: String): Result<Unit> = runCatching {
        val body = jsonBody.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("$baseUrl$path").post(body).build()
        client.newCall(req).execute().use { check(it.isSuccessful) }
    }
}
