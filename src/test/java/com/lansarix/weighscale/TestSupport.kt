package com.lansarix.weighscale

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lansarix.weighscale.utils.TokenManager
import java.net.URLDecoder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** One request the app sent: the api name, its query or form fields, and its Authorization. */
data class Sent(val name: String, val fields: Map<String, String>, val auth: String?, val body: String)

/**
 * The back end of the tests. RetrofitClient.instance is built once per JVM, so all tests share this
 * one server; each test sets the replies it needs by api name.
 */
object Backend {
    private val replies = mutableMapOf<String, (Sent) -> String>()
    val sent: MutableList<Sent> = java.util.Collections.synchronizedList(mutableListOf())

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                if (url.encodedPath.contains("/download/")) return MockResponse().setBody("not a signed package")
                val name = url.pathSegments.last().removeSuffix(".php")
                val body = request.body.readUtf8()
                val fields = url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" } +
                    if (body.contains('=') && !body.contains("Content-Disposition")) parseForm(body) else emptyMap()
                val call = Sent(name, fields, request.getHeader("Authorization"), body)
                sent.add(call)
                val reply = synchronized(replies) { replies[name] }?.invoke(call) ?: ok(if (name == "check_version") """{"has_update":false}""" else "[]")
                return MockResponse().setBody(reply)
            }
        }
        start()
        System.setProperty("weighscale.base_url", url("/weigh_scale_api/").toString())
    }

    fun reset() {
        synchronized(replies) { replies.clear() }
        sent.clear()
    }

    fun on(name: String, reply: (Sent) -> String) = synchronized(replies) { replies[name] = reply }

    fun on(name: String, reply: String) = on(name) { reply }

    fun calls(name: String) = sent.filter { it.name == name }

    fun last(name: String): Sent = calls(name).lastOrNull() ?: throw AssertionError("no $name request")

    private fun parseForm(body: String) = body.split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
}

fun ok(data: String, message: String = "ok") = """{"code":200,"message":"$message","data":$data}"""

fun refusal(message: String) = """{"code":400,"message":"$message","data":null}"""

/** Runs the main looper until the condition holds; replies arrive from the server's threads. */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun logIn(orgid: Int = 1) = TokenManager(RuntimeEnvironment.getApplication())
    .saveLoginInfo("tok-1", "1001", "张站长", orgid)

/** Starts home as a logged-in user would reach it, and returns it. */
fun openHome(): MainActivity {
    logIn()
    return Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
}

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

/** Taps a bottom tab. */
fun MainActivity.tab(id: Int) {
    findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
    shadowOf(Looper.getMainLooper()).idle()
}

fun openProfile(): MainActivity = openHome().apply { tab(R.id.navigation_profile) }

/** Opens a screen from the service tab, as the user taps its button. */
fun MainActivity.openService(button: Int): Fragment {
    click(button)
    return shown()!!
}

/** The rows a RecyclerView shows once laid out on a phone-sized screen. */
fun androidx.recyclerview.widget.RecyclerView.rows(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return (0 until childCount).map { getChildAt(it) }
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The dialog shown last, and a tap on one of its buttons. */
fun latestDialog() = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog

fun android.app.AlertDialog.press(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun View.tap(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
