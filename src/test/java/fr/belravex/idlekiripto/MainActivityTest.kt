/*
 * Drives MainActivity under Robolectric and checks its WebView, its "Android" JavaScript bridge,
 * file picking, save export, rewarded ads, consent and back handling. Each test builds a fresh
 * activity with start(), then reaches into the WebView's shadow for its clients and the registered
 * bridge object. The stubbed ad and consent classes post their callbacks to the main looper, so a
 * test must idle or step that looper before reading lastScript(). Answers to activities started
 * for a result are fed back through answerLastRequest, which also drains the looper so that the
 * activity's reply script has run.
 */
package fr.belravex.idlekiripto

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.android.ump.ConsentInformation.ConsentStatus
import com.google.android.ump.UserMessagingPlatform
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val page = "https://appassets.androidplatform.net/index.html"
    /**
     * A getter, so every use takes the shadow of the main looper afresh rather than caching one.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var activity: MainActivity
    /**
     * Valid only after activity is assigned; the !! throws if the layout has no view with this id.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.webview)!!

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Builds a WebResourceRequest as a dynamic proxy: only getUrl answers, and every other method
     * returns null, so a client that reads a boolean such as isForMainFrame would get a
     * NullPointerException from unboxing.
     */
    private fun request(url: String) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else null } as WebResourceRequest

    /**
     * Looks the method up by one String parameter per argument, so it finds only public methods
     * taking exactly that many Strings. isAccessible lets the call work even when the bridge's own
     * class is not public. A result that is not a Boolean fails the cast.
     */
    private fun bridge(method: String, vararg args: String): Boolean {
        val bridge = shadowOf(webView).getJavascriptInterface("Android")
        val call = bridge.javaClass.getMethod(method, *args.map { String::class.java }.toTypedArray())
        return call.apply { isAccessible = true }.invoke(bridge, *args) as Boolean
    }

    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    /**
     * For example, hookCall("__onShopAdResult", "rewarded") gives "window.__onShopAdResult &&
     * window.__onShopAdResult('rewarded');", the exact script the activity must evaluate last.
     */
    private fun hookCall(hook: String, status: String) = "window.$hook && window.$hook('$status');"

    /**
     * Fails with a NullPointerException if nothing was started for a result. The started intent is
     * returned so the caller can check its action, type and extras.
     */
    private fun answerLastRequest(resultCode: Int, data: Intent?): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, resultCode, data)
        looper.idle()
        return request
    }

    @Test
    @Suppress("DEPRECATION")
    fun startLoadsTheBundledPageWithTheBridge() {
        start()
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && databaseEnabled)
        }
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"))
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        // The served page must call the bridge. A host other than the app's asset host gets null,
        // so the WebView loads that URL itself.
        val served = client.shouldInterceptRequest(webView, request(page))!!.data.reader().readText()
        assertTrue(served.contains("Android.exportSave"))
        assertNull(client.shouldInterceptRequest(webView, request("https://example.com/index.html")))
    }

    @Test
    fun linksOutsideTheAppOpenInAnotherApp() {
        start()
        val client = shadowOf(webView).webViewClient
        // false keeps in-app pages inside the WebView with nothing started; true hands other hosts
        // to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://appassets.androidplatform.net/a.html")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/", intent.dataString)
    }

    @Test
    @Suppress("DEPRECATION")
    fun pickedFilesGoBackToThePage() {
        start()
        val picked = mutableListOf<List<Uri>>()
        val first = Uri.parse("content://documents/first")
        val second = Uri.parse("content://documents/second")
        // Each pick uses a new callback that appends what it receives as one list, so the three
        // picks give three entries in order.
        fun pick(resultCode: Int, data: Intent?): Intent {
            val callback = ValueCallback<Array<Uri>> { picked += it.toList() }
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, null))
            return answerLastRequest(resultCode, data)
        }
        val chooser = pick(RESULT_OK, Intent().setData(first))
        assertEquals("Choisir un fichier", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val multiple = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) }
        pick(RESULT_OK, Intent().apply { clipData = multiple })
        pick(RESULT_CANCELED, null)
        // A single data Uri gives one entry, clipData gives both items in order, and a cancel
        // passes an empty array rather than null, since toList() would throw on null.
        assertEquals(listOf(listOf(first), listOf(first, second), emptyList()), picked)
    }

    @Test
    fun exportWritesThePayloadToTheChosenDocument() {
        start()
        val document = Uri.parse("content://documents/sauvegarde.json")
        val written = ByteArrayOutputStream()
        // Captures whatever the activity writes to this Uri through the content resolver.
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        // true only means the request was accepted; the payload is written after the chosen
        // document comes back.
        assertTrue(bridge("exportSave", "{\"or\":12}", "sauvegarde.json"))
        val request = answerLastRequest(RESULT_OK, Intent().setData(document))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("application/json", request.type)
        assertEquals("sauvegarde.json", request.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("{\"or\":12}", written.toString("UTF-8"))
        assertEquals(hookCall("__onAndroidExportResult", "success"), lastScript())
    }

    @Test
    fun exportRefusesBlankAndOverlappingRequestsAndReportsCancel() {
        start()
        // A payload of only a space is refused as blank, as is an empty file name. While a.json
        // waits for its document, b.json is refused; once the cancel is delivered, c.json is
        // accepted again.
        assertFalse(bridge("exportSave", " ", "sauvegarde.json"))
        assertFalse(bridge("exportSave", "{}", ""))
        assertTrue(bridge("exportSave", "{}", "a.json"))
        assertFalse(bridge("exportSave", "{}", "b.json"))
        answerLastRequest(RESULT_CANCELED, null)
        assertEquals(hookCall("__onAndroidExportResult", "cancelled"), lastScript())
        assertTrue(bridge("exportSave", "{}", "c.json"))
    }

    @Test
    fun shopAdRewardReachesThePage() {
        start()
        assertTrue(bridge("requestShopAdRefresh"))
        looper.idle()
        assertEquals(hookCall("__onShopAdResult", "rewarded"), lastScript())
    }

    @Test
    fun headquartersAdRewardReachesThePage() {
        start()
        assertTrue(bridge("requestHeadquartersAdRefresh"))
        looper.idle()
        assertEquals(hookCall("__onHeadquartersAdResult", "rewarded"), lastScript())
    }

    @Test
    fun requestWhileTheNextAdLoadsIsUnavailable() {
        start()
        bridge("requestShopAdRefresh")
        looper.runOneTask() // the ad shows and is dismissed; the next one starts loading
        // The next ad's load is posted but has not run yet, so this request finds no ad. Idling
        // then runs the load, and the third request is rewarded.
        bridge("requestShopAdRefresh")
        looper.idle()
        assertEquals(hookCall("__onShopAdResult", "unavailable"), lastScript())
        bridge("requestShopAdRefresh")
        looper.idle()
        assertEquals(hookCall("__onShopAdResult", "rewarded"), lastScript())
    }

    @Test
    fun firstStartAsksConsentBeforeAdsInitialise() {
        // create() without setup(), and no idling, so the consent work stays queued for the loop
        // below to step through.
        activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val adsInitialized = MainActivity::class.java.getDeclaredField("adsInitialized")
        adsInitialized.isAccessible = true
        val consent = UserMessagingPlatform.getConsentInformation(activity)
        // One posted task runs per turn. Until adsInitialized turns true, consent must still read
        // REQUIRED and work must still be queued; otherwise the loop fails rather than hanging.
        while (!adsInitialized.getBoolean(activity)) {
            assertEquals(ConsentStatus.REQUIRED, consent.consentStatus)
            assertFalse(looper.isIdle)
            looper.runOneTask()
        }
        assertEquals(ConsentStatus.OBTAINED, consent.consentStatus)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInThePageElseCloses() {
        start()
        // Two history entries, so the first back press goes back one page instead of finishing.
        // The second press finds no earlier page and finishes the activity.
        shadowOf(webView).pushEntryToHistory(page)
        shadowOf(webView).pushEntryToHistory("https://appassets.androidplatform.net/a.html")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
