/*
 * Hosts a game page bundled in the app's assets inside a WebView and links it to native features:
 * saving an export file, picking files and showing rewarded ads. Pages are served from the assets
 * by WebViewAssetLoader under the appassets.androidplatform.net host, and any other link is handed
 * to an external app. Page scripts call the Android bridge, which starts a native flow and later
 * reports the outcome by running a window hook such as __onAndroidExportResult, __onShopAdResult
 * or __onHeadquartersAdResult. Ads start only after the consent step finishes or fails: consent
 * update, then an optional form, then MobileAds initialization and a first rewarded ad load. One
 * rewarded ad is cached at a time and refilled after it is shown, after it fails to show, or on
 * resume when the cache is empty.
 */
package fr.belravex.idlekiripto

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "IdleKiriptoAds"
    }

    /**
     * Chooses which JavaScript hook receives an ad result, so the shop and headquarters buttons
     * get separate callbacks from the same ad flow.
     */
    private enum class RewardTarget {
        SHOP,
        HEADQUARTERS
    }

    private var webView: WebView? = null
    /**
     * Kept from onShowFileChooser until the picker result arrives, then cleared, so each chooser
     * request is answered by fileChooserLauncher.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    private val rewardedAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    private var consentInformation: ConsentInformation? = null
    /**
     * Set once initializeAds runs; until then every ad request from the page is answered
     * "unavailable".
     */
    private var adsInitialized = false
    private var rewardedAd: RewardedAd? = null
    /**
     * Stops a second load from starting while one is in flight; both load callbacks reset it.
     */
    private var loadingRewarded = false
    /**
     * Reset before each show and set by the reward callback, so the dismiss callback can tell a
     * watched ad from one closed early.
     */
    private var rewardGranted = false

    /**
     * Turns the picker result into the Uri array the WebView expects: a single data Uri wins over
     * clipData, a multi-select yields one Uri per clip item, and a cancel or missing data yields
     * an empty array.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uris = if (result.resultCode == RESULT_OK && result.data != null) {
            when {
                result.data?.data != null -> {
                    arrayOf(result.data!!.data!!)
                }
                result.data?.clipData != null -> {
                    val clip = result.data!!.clipData!!
                    Array(clip.itemCount) { index -> clip.getItemAt(index).uri }
                }
                else -> emptyArray()
            }
        } else {
            emptyArray()
        }

        // An empty array is still sent to the page, which ends the pending chooser instead of
        // leaving it waiting.
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    /**
     * Holds the save text between exportSave and the document-creation result; non-null means an
     * export is in progress, and exportSave refuses a second one.
     */
    private var pendingExport: ExportRequest? = null
    private val exportLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val request = pendingExport
            // Cleared before any check so every outcome, including cancel and error, frees the
            // slot for the next export.
            pendingExport = null

            if (result.resultCode != RESULT_OK || request == null) {
                notifyJsExportResult("cancelled")
                return@registerForActivityResult
            }

            val outputUri = result.data?.data
            if (outputUri == null) {
                notifyJsExportResult("cancelled")
                return@registerForActivityResult
            }

            // Opening and writing are chained in one Result: a null stream or any exception while
            // writing becomes a failure reported as "error", and use closes the stream either way.
            val writeResult = runCatching {
                contentResolver.openOutputStream(outputUri)
                    ?: error("Unable to open output stream")
            }.mapCatching { stream ->
                stream.use { output ->
                    output.write(request.payload.toByteArray(Charsets.UTF_8))
                    output.flush()
                }
            }

            if (writeResult.isSuccess) {
                notifyJsExportResult("success")
            } else {
                notifyJsExportResult("error")
            }
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Create and discard a WebView so the provider is loaded before the real one is used
        runCatching { WebView(this).destroy() }

        // Logs the provider package and version, or a warning when no provider is installed or
        // enabled.
        logWebViewProvider()

        webView = findViewById(R.id.webview)
        val wv = webView!!

        // Enables scripts plus DOM and database storage for the page; turning off multiple windows
        // keeps links that ask for a new window inside this WebView.
        with(wv.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            databaseEnabled = true
            @Suppress("DEPRECATION")
            setSupportMultipleWindows(false)
        }

        // Maps paths under the appassets.androidplatform.net host to files in the app's assets
        // folder, so index.html loads from a regular https origin.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        wv.webViewClient = object : WebViewClientCompat() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // The loader returns null for requests it does not handle, leaving them to the
                // WebView's normal loading.
                return assetLoader.shouldInterceptRequest(request.url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // For example, a link to any other https site fails this prefix test, opens in an
                // external app through ACTION_VIEW, and returns true so the WebView does not load
                // it.
                val isAppAsset = url.startsWith("https://appassets.androidplatform.net/")
                if (!isAppAsset) {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    return true
                }
                return false
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Stored so the launcher result can answer this request; returning true tells the
                // WebView the app will deliver the result.
                filePathCallback = callback

                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // Any openable file type can be picked; the accept types and multiple flag in
                    // fileChooserParams are not read.
                    type = "*/*"
                }

                fileChooserLauncher.launch(Intent.createChooser(intent, "Choisir un fichier"))
                return true
            }
        }

        // Exposed to page scripts as window.Android; only methods marked @JavascriptInterface can
        // be called.
        wv.addJavascriptInterface(JsBridge(), "Android")
        wv.loadUrl("https://appassets.androidplatform.net/index.html")

        // Runs while the page loads; ad requests are answered "unavailable" until this flow
        // reaches initializeAds.
        requestConsentThenInitAds()
    }

    /**
     * Bridge methods are called on a WebView background thread rather than the UI thread, so the
     * ad methods post their work with runOnUiThread.
     */
    private inner class JsBridge {
        @JavascriptInterface
        fun exportSave(payload: String, fileName: String): Boolean {
            // Returns false for blank input or when an export is already waiting, so the page
            // knows no picker opened; true means the create-document screen was launched and the
            // outcome will come through __onAndroidExportResult.
            if (payload.isBlank() || fileName.isBlank()) return false
            if (pendingExport != null) return false

            pendingExport = ExportRequest(payload = payload, fileName = fileName)

            val createDocumentIntent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/json"
                putExtra(Intent.EXTRA_TITLE, fileName)
            }

            exportLauncher.launch(createDocumentIntent)
            return true
        }

        @JavascriptInterface
        fun requestShopAdRefresh(): Boolean {
            runOnUiThread {
                showRewardedAdFor(RewardTarget.SHOP)
            }
            // True only means the request was queued; the real outcome arrives later through the
            // target's hook.
            return true
        }

        @JavascriptInterface
        fun requestHeadquartersAdRefresh(): Boolean {
            runOnUiThread {
                showRewardedAdFor(RewardTarget.HEADQUARTERS)
            }
            return true
        }
    }

    /**
     * Starts one asynchronous load; success stores the ad in rewardedAd, while failure leaves it
     * null so the next show request or onResume tries again.
     */
    private fun loadRewardedAd() {
        if (loadingRewarded) return
        loadingRewarded = true
        RewardedAd.load(
            this,
            rewardedAdUnitId,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    loadingRewarded = false
                    Log.d(TAG, "Rewarded ad loaded")
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    rewardedAd = null
                    loadingRewarded = false
                    Log.w(
                        TAG,
                        "Rewarded ad failed to load: ${error.message} (code=${error.code}, domain=${error.domain})"
                    )
                }
            }
        )
    }

    private fun showRewardedAdFor(target: RewardTarget) {
        // Answers "unavailable" when ads are not initialized or no ad is cached, and in the second
        // case also starts a load for the next request.
        if (!adsInitialized) {
            notifyJsRewardResult(target, "unavailable")
            return
        }

        val ad = rewardedAd
        if (ad == null) {
            notifyJsRewardResult(target, "unavailable")
            loadRewardedAd()
            return
        }
        rewardGranted = false

        // A rewarded ad object is shown once, so both ending paths drop it and start loading the
        // next one.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                rewardedAd = null
                loadRewardedAd()
                notifyJsRewardResult(target, "error")
                Log.w(TAG, "Rewarded ad failed to show: ${adError.message}")
            }

            override fun onAdDismissedFullScreenContent() {
                rewardedAd = null
                loadRewardedAd()
                // If the reward already sent "rewarded", nothing more is sent; otherwise the page
                // hears "closed", so each show ends with one status: rewarded, closed or error.
                if (!rewardGranted) {
                    notifyJsRewardResult(target, "closed")
                }
                Log.d(TAG, "Rewarded ad dismissed, rewarded=$rewardGranted")
            }
        }

        // This lambda runs when the user earns the reward, which marks the show as rewarded for
        // the dismiss callback.
        ad.show(this) {
            rewardGranted = true
            notifyJsRewardResult(target, "rewarded")
        }
    }

    /**
     * Builds a call such as window.__onShopAdResult('closed') guarded by a presence check, so a
     * page without the hook ignores it.
     */
    private fun notifyJsRewardResult(target: RewardTarget, status: String) {
        val hook = when (target) {
            RewardTarget.SHOP -> "__onShopAdResult"
            RewardTarget.HEADQUARTERS -> "__onHeadquartersAdResult"
        }
        if (webView == null) return
        // Single quotes in the status are escaped so the value stays inside the quoted JavaScript
        // string.
        val safeStatus = status.replace("'", "\\'")
        val script = "window.$hook && window.$hook('$safeStatus');"
        webView!!.post { webView!!.evaluateJavascript(script, null) }
    }

    private fun logWebViewProvider() {
        val provider = WebViewCompat.getCurrentWebViewPackage(this)
        if (provider == null) {
            Log.w(TAG, "Aucun WebView provider détecté (Chrome/System WebView absent ou désactivé)")
            return
        }
        Log.d(TAG, "WebView provider: ${provider.packageName} v${provider.versionName}")
    }

    private fun notifyJsExportResult(status: String) {
        val wv = webView ?: return
        val safeStatus = status.replace("'", "\\'")
        wv.post {
            wv.evaluateJavascript(
                "window.__onAndroidExportResult && window.__onAndroidExportResult('$safeStatus');",
                null
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Refills the ad cache when the app comes back after an earlier load failed or the cached
        // ad was used.
        if (adsInitialized && rewardedAd == null && !loadingRewarded) {
            loadRewardedAd()
        }
    }

    override fun onBackPressed() {
        val wv = webView
        // Back first walks the WebView history; only at the first page does the activity handle
        // it.
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView?.destroy()
    }

    /**
     * Ads are initialized whether the consent update succeeds or fails, so a consent error skips
     * the form but does not block ads.
     */
    private fun requestConsentThenInitAds() {
        val consentRequestParameters = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation?.requestConsentInfoUpdate(
            this,
            consentRequestParameters,
            {
                loadFormIfNeededThen {
                    initializeAds()
                }
            },
            {
                Log.w(TAG, "Consent info update failed: ${it.message}")
                initializeAds()
            }
        )
    }

    /**
     * Shows the form while the status is REQUIRED and calls itself again after each dismissal to
     * check again; once no form is available, the status is not REQUIRED, or loading fails,
     * onFinished runs.
     */
    private fun loadFormIfNeededThen(onFinished: () -> Unit) {
        val ci = consentInformation ?: run {
            onFinished()
            return
        }

        if (!ci.isConsentFormAvailable) {
            onFinished()
            return
        }

        UserMessagingPlatform.loadConsentForm(
            this,
            { consentForm ->
                if (ci.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(this) {
                        loadFormIfNeededThen(onFinished)
                    }
                } else {
                    onFinished()
                }
            },
            {
                Log.w(TAG, "Failed to load consent form: ${it.message}")
                onFinished()
            }
        )
    }

    private fun initializeAds() {
        // The flag is set before initialize, so repeated calls do nothing; the first ad load waits
        // for the SDK's initialization callback.
        if (adsInitialized) return
        adsInitialized = true
        MobileAds.initialize(this) {
            loadRewardedAd()
        }
    }

    /**
     * Holds one export until the user picks a location, after which the payload is written as
     * UTF-8.
     */
    private data class ExportRequest(
        val payload: String,
        val fileName: String
    )
}
