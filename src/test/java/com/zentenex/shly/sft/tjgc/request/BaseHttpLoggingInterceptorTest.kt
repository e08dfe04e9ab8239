/*
 * JVM tests of BaseHttpLoggingInterceptor with no Android involved. exchange builds an OkHttp
 * client whose second interceptor answers every call itself, so nothing goes over the network. The
 * logging interceptor in front writes each line into a StringBuilder. Tests compare that log at
 * each Level, check that a gzip answer is unzipped only for the log, and check how the default
 * logger splits a long message.
 */
package com.zentenex.shly.sft.tjgc.request

import com.zentenex.shly.sft.tjgc.request.interceptor.BaseHttpLoggingInterceptor
import com.zentenex.shly.sft.tjgc.request.interceptor.BaseHttpLoggingInterceptor.Level

import java.io.ByteArrayOutputStream
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.zip.GZIPOutputStream

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BaseHttpLoggingInterceptorTest {

    private val json = MediaType.get("application/json; charset=utf-8")

    /** Sends one POST through the interceptor to a server that answers [body]; returns the log and the answer's bytes. */
    private fun exchange(level: Level, body: ByteArray, gzip: Boolean = false): Pair<String, ByteArray> {
        val logs = StringBuilder()
        val client = OkHttpClient.Builder()
                .addInterceptor(BaseHttpLoggingInterceptor { logs.append(it).append('\n') }.setLevel(level))
                .addInterceptor { chain ->
                    Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                            .apply { if (gzip) header("Content-Encoding", "gzip") }
                            .body(ResponseBody.create(json, body)).build()
                }.build()
        val request = Request.Builder().url("http://localhost/wechat/login").post(RequestBody.create(json, """{"mobile":"1"}""")).build()
        // use closes the response once its bytes are read, after the log has its END line.
        return client.newCall(request).execute().use { logs.toString() to it.body()!!.bytes() }
    }

    @Test
    fun logsAsMuchAsItsLevelSays() {
        val answer = """{"code":"200"}""".toByteArray()
        // NONE writes nothing at all.
        assertEquals("", exchange(Level.NONE, answer).first)

        val basic = exchange(Level.BASIC, answer).first
        // The request body {"mobile":"1"} is 14 bytes, and BASIC puts that size on the request
        // line but logs no headers.
        assertTrue(basic, basic.contains("--> POST http://localhost/wechat/login (14-byte body)"))
        assertTrue(basic, basic.contains("<-- 200 OK http://localhost/wechat/login ("))
        assertFalse(basic.contains("Content-Type"))

        // HEADERS adds the headers and the END POST marker, but still no body.
        val headers = exchange(Level.HEADERS, answer).first
        assertTrue(headers.contains("Content-Type: application/json; charset=utf-8"))
        assertTrue(headers.contains("--> END POST\n"))
        assertFalse(headers.contains("""{"mobile":"1"}"""))

        // BODY logs both 14-byte bodies with their sizes, and the caller still gets exactly the
        // bytes the server sent.
        val (body, received) = exchange(Level.BODY, answer)
        assertTrue(body.contains("""{"mobile":"1"}""" + "\n--> END POST (14-byte body)"))
        assertTrue(body.contains("""{"code":"200"}""" + "\n<-- END HTTP (14-byte body)"))
        assertArrayEquals(answer, received)
    }

    @Test
    fun gzipAnswerIsDecodedForTheLogAndHandedOnAsItCame() {
        // Gzip-compresses the JSON answer; exchange marks it with a Content-Encoding header.
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("""{"code":"200"}""".toByteArray()) } }.toByteArray()
        val (log, received) = exchange(Level.BODY, zipped, gzip = true)
        assertTrue(log, log.contains("""{"code":"200"}"""))
        // The log shows the unzipped JSON but ends with "encoded body omitted", and the caller
        // receives the zipped bytes unchanged.
        assertTrue(log.contains("<-- END HTTP (encoded body omitted)"))
        assertArrayEquals(zipped, received)
    }

    @Test
    fun defaultLoggerSplitsLongMessagesInto3500CharPieces() {
        val pieces = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                pieces.add(record.message)
            }

            override fun flush() {}
            override fun close() {}
        }
        // DEFAULT writes through the java.util.logging logger named RxNetwork, so a handler on it
        // collects each piece.
        Logger.getLogger("RxNetwork").addHandler(handler)
        try {
            BaseHttpLoggingInterceptor.Logger.DEFAULT.log("x".repeat(8000))
        } finally {
            Logger.getLogger("RxNetwork").removeHandler(handler)
        }
        // 8000 characters come out as 3500 + 3500 + 1000.
        assertEquals(listOf(3500, 3500, 1000), pieces.map { it.length })
    }
}
