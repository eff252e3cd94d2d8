/*
 * Hosts the app's single activity. It applies the stored language before the context is attached,
 * applies the stored night mode, wires the toolbar, side drawer and bottom bar to one navigation
 * controller, and connects to the billing service. Pro status is set through isProPurchase on two
 * paths: the purchase query run once billing setup succeeds, and the listener for purchases that
 * are updated later. Ads are initialised only from the query path, and only when it finds no pro
 * purchase. Until one is clicked, onCreate also shows an image that leads to one of two screens,
 * picked at random.
 */
package com.lornebex.lucidlynew.ui

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.preferences.SettingsStore
import com.lornebex.lucidlynew.utils.AdUtils
import com.lornebex.lucidlynew.utils.ContextUtils
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfig: AppBarConfiguration
    private lateinit var navController: NavController
    private lateinit var billingClient: BillingClient
    private lateinit var drawerLayout: DrawerLayout
    /**
     * Public so other code can read it; within this class it only ever changes from false to true.
     */
    var isPro = false
    /**
     * Replaced by the result of checkPurchases, which may be null; that is why the list is read
     * with a safe call.
     */
    private var purchasesList: List<Purchase>? = arrayListOf()

    /**
     * The billing library calls this for purchases updated after the connection starts. A non-OK
     * result or a null list leaves isPro as it was.
     */
    private val purchasesUpdateListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases?.forEach {
                    if (isProPurchase(it))
                        isPro = true
                }
            }
        }

    /**
     * Runs before onCreate, so the stored language is the locale the activity's resources load
     * with. The stored language must not be null, or the non-null assertion throws.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = SettingsStore(newBase).language!!
        super.attachBaseContext(ContextUtils.updateLocale(newBase, Locale(lang)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        checkTheme()
        // The listener set here is the one that receives later purchase updates.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdateListener)
            .enablePendingPurchases()
            .build()
        drawerLayout = findViewById(R.id.drawerLayout)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // This must run before any navigation, because it assigns navController, which the promo
        // click handlers and onSupportNavigateUp use.
        setupNavigation()
        setUpDrawer()
        // checkPurchases runs only when setup returns OK. On any other result, or after a
        // disconnect, neither purchases nor ads are handled here.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {

            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    checkPurchases()
            }
        })
        // Promote one of the other apps, picked at random
        if (!SettingsStore(this).otherShowed) {
            findViewById<ImageView>(R.id.other_app).visibility = View.VISIBLE
            // The range holds 0 and 1, so each screen is picked about half the time: 0 shows the
            // asleep promo, and 1 shows the affirmations promo.
            if ((0..1).random() == 0) {
                findViewById<ImageView>(R.id.other_app).setImageResource(R.drawable.ic_asleep)
                findViewById<ImageView>(R.id.other_app).setOnClickListener {
                    navController.navigate(R.id.navigation_asleep)
                    findViewById<ImageView>(R.id.other_app).visibility = View.GONE
                    // Persisting the flag makes the next onCreate take the else branch and hide
                    // the image.
                    SettingsStore(this).otherShowed = true
                }
            } else {
                findViewById<ImageView>(R.id.other_app).setImageResource(R.drawable.ic_affirmations)
                findViewById<ImageView>(R.id.other_app).setOnClickListener {
                    navController.navigate(R.id.navigation_affirmations)
                    findViewById<ImageView>(R.id.other_app).visibility = View.GONE
                    SettingsStore(this).otherShowed = true
                }
            }
        } else findViewById<ImageView>(R.id.other_app).visibility = View.GONE
    }

    /**
     * Stored values 0, 1 and 2 map to light, dark and follow-system. Any other value leaves the
     * default night mode unchanged.
     */
    private fun checkTheme() {
        when (SettingsStore(this).darkMode) {
            0 -> {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
                delegate.applyDayNight()
            }
            1 -> {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
                delegate.applyDayNight()
            }
            2 -> {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                )
                delegate.applyDayNight()
            }
        }
    }

    private fun checkPurchases() {
        // The query covers one-time (INAPP) products only, so subscriptions are not checked.
        val pits = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        purchasesList = pits.purchasesList
        purchasesList?.forEach {
            if (isProPurchase(it))
                isPro = true
        }
        if (!isPro) {
            // MobileAds must finish initialising before AdUtils.createAd runs, so the ad is
            // created inside the completion callback.
            MobileAds.initialize(this) {
                AdUtils.createAd(this)
            }
        }
    }

    /**
     * Both conditions must hold: a purchase of the "pro" SKU that is still pending does not count.
     */
    private fun isProPurchase(purchase: Purchase): Boolean {
        return purchase.sku == "pro" &&
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED
    }

    private fun setUpDrawer() {
        // The toolbar is passed so the toggle draws the drawer indicator on it and opens or closes
        // the drawer when the indicator is tapped.
        val drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            findViewById(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(drawerToggle)

        drawerToggle.isDrawerIndicatorEnabled = true
        // Matches the indicator to the drawer's current open or closed state, for example after
        // the activity is recreated.
        drawerToggle.syncState()
    }

    private fun setupNavigation() {
        navController = findNavController(R.id.nav_host_fragment)

        val navView: BottomNavigationView = findViewById(R.id.bottom_nav_view)

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val topLevelDestinations = setOf(
            R.id.navigation_diary,
            R.id.navigation_notifications,
            R.id.navigation_statistics,
            R.id.navigation_advice,
            R.id.navigation_password,
            R.id.navigation_data,
            R.id.navigation_tech,
            R.id.navigation_wiki,
            R.id.navigation_order,
            R.id.navigation_asleep,
            R.id.navigation_settings
        )
        // The action bar shows no Up arrow on these destinations.
        appBarConfig = AppBarConfiguration.Builder(
            topLevelDestinations
        )
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                return@setFallbackOnNavigateUpListener false
            }
            .build()
        setupActionBarWithNavController(navController, appBarConfig)

        val navigationView = findViewById<NavigationView>(R.id.navView)
        // A null tint keeps each icon's own colours. The icons below are then tinted white one by
        // one.
        navigationView.itemIconTintList = null
        val more = navigationView.menu.findItem(R.id.more_apps)
        val s = SpannableString(more.title)
        // The span covers the whole title, from 0 to its length, so the DrawerColor style applies
        // to every character.
        s.setSpan(TextAppearanceSpan(this, R.style.DrawerColor), 0, s.length, 0)
        more.title = s

        navigationView.menu.findItem(R.id.navigation_wiki).icon
            .setTint(ContextCompat.getColor(this, R.color.colorWhite))
        navigationView.menu.findItem(R.id.navigation_tech).icon
            .setTint(ContextCompat.getColor(this, R.color.colorWhite))
        navigationView.menu.findItem(R.id.navigation_advice).icon
            .setTint(ContextCompat.getColor(this, R.color.colorWhite))
        navigationView.menu.findItem(R.id.navigation_order).icon
            .setTint(ContextCompat.getColor(this, R.color.colorWhite))
        navigationView.menu.findItem(R.id.navigation_password).icon
            .setTint(ContextCompat.getColor(this, R.color.colorWhite))
        navigationView.menu.findItem(R.id.navigation_data).icon
            .setTint(ContextCompat.getColor(this, R.color.colorWhite))
        navigationView.menu.findItem(R.id.navigation_settings).icon
            .setTint(ContextCompat.getColor(this, R.color.colorWhite))
        // The drawer and the bottom bar share one controller, so selecting an item in either one
        // moves both to the same destination.
        navigationView.setupWithNavController(navController)
        navView.setupWithNavController(navController)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The superclass runs only when the navigation controller cannot handle Up itself.
        return navController.navigateUp(
            appBarConfig
        ) || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // Back first closes an open drawer, and it leaves the screen only when the drawer is
        // already closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }
}
