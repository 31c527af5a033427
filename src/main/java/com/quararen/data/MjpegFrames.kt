package com.quararen.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString.Companion.decodeHex

/** Each JPEG of an MJPEG stream as a Bitmap, cut at its FF D8 and FF D9 markers. */
fun mjpegFrames(url: String, client: OkHttpClient): Flow<Bitmap> = flow {
    client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        val source = resp.body!!.source()
        while (true) {
            val start = source.indexOf("ffd8".decodeHex())
            if (start < 0) break
            source.skip(start)
            val end = source.indexOf("ffd9".decodeHex())
            if (end < 0) break
            val jpeg = source.readByteArray(end + 2)
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.let { emit(it) }
        }
    }
}
