/*
 * Edits a single dream record on three swipeable pages, or creates a new one when the launching
 * intent carries no "dream" extra. The activity applies the stored language and night-mode
 * settings, shows a banner ad unless the intent's "isPro" flag is set, and keeps a favourite flag
 * shown by a star icon. The pager adapter creates each page fragment lazily and stores it in an
 * activity field. The save paths then read the inputs straight from those fragments and pass a
 * Dream to the view model for update or insert. Back steps to the previous page, and on the first
 * page asks whether to save when changed is set.
 */
package com.lornebex.lucidlynew.ui.dream

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.textfield.TextInputLayout
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.preferences.SettingsStore
import com.lornebex.lucidlynew.ui.dream.description.DreamFragment
import com.lornebex.lucidlynew.ui.dream.info.DreamInfoFragment
import com.lornebex.lucidlynew.ui.dream.lucidity.LucidityFragment
import com.lornebex.lucidlynew.utils.ContextUtils
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import java.util.Locale

/**
 * Page count reported by the adapter; positions 0, 1 and 2 map to the three fragments in
 * createFragment.
 */
private const val NUM_PAGES = 3

class DreamActivity: AppCompatActivity() {

    /**
     * Nullable, but every assignment in this activity is non-null, which the !! in setUpStar
     * relies on.
     */
    private var favourite: Boolean? = false
    /**
     * Set when the star is toggled; onBackPressed reads it to decide whether to ask about saving.
     */
    var changed = false
    var isPro = false
    private lateinit var viewPager: ViewPager2
    lateinit var viewModel: DreamViewModel
    /**
     * Each page field stays null until the adapter creates that page.
     */
    var dreamFrag: DreamFragment? = null
    var lucidityFragment: LucidityFragment? = null
    var dreamInfoFrag: DreamInfoFragment? = null
    /**
     * Non-null means an existing record is being edited, so saving updates it instead of inserting
     * a new one.
     */
    var dream: Dream? = null
    /**
     * Initialised only when isPro is false; reading it on the pro path would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var banner: AdView

    override fun attachBaseContext(newBase: Context){
        // The !! throws if no language is stored; the locale is applied before super so resources
        // load in that language.
        val language = SettingsStore(newBase).language!!
        super.attachBaseContext(
            ContextUtils.updateLocale(newBase, Locale(language))
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pages restored by super.onCreate after a recreation read the view model and the dream, so
        // both come first.
        val factory = DreamViewModelFactory(application)
        viewModel = ViewModelProvider(this, factory).get(DreamViewModel::class.java)

        // When the extra is absent, dream stays null and favourite keeps its initial false.
        if(intent.getParcelableExtra<Parcelable>("dream") != null){
            dream = intent.getParcelableExtra("dream")
            // Falls back to false, so a dream whose favourite is null shows an empty star.
            favourite = if (dream?.favourite != null){
                dream?.favourite
            } else {
                false
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dream)
        isPro = intent.getBooleanExtra("isPro", false)
        // Applies the stored night mode after the layout is set.
        checkTheme()

        if(!isPro){
            banner = findViewById(R.id.adView)
            // The ad is requested and the banner made visible only after initialisation completes.
            MobileAds.initialize(this, object : OnInitializationCompleteListener {
                override fun onInitializationComplete(initializationStatus: InitializationStatus) {
                    val adRequest = AdRequest.Builder().build()
                    banner.visibility = View.VISIBLE
                    banner.loadAd(adRequest)
                }
            })
        }

        viewPager = findViewById(R.id.pager)
        setUpViewPager()
        setUpStar()

        findViewById<Button>(R.id.top_save).setOnClickListener {
            saveDream()
        }

        findViewById<ImageView>(R.id.top_star).setOnClickListener {
            // Passes the current value, which setFavouriteStar inverts: true becomes false with an
            // empty star.
            favourite?.let { isFavourite -> setFavouriteStar(isFavourite) }
        }
    }

    private fun checkTheme(){
        // 0 forces light, 1 forces dark and 2 follows the system; any other value leaves the night
        // mode unchanged.
        when (SettingsStore(this).darkMode){
            0 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                delegate.applyDayNight()
            }
            1 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                delegate.applyDayNight()
            }
            2 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                delegate.applyDayNight()
            }
        }
    }

    private fun setUpStar(){
        if (favourite!!){
            findViewById<ImageView>(R.id.top_star).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_filled))
        } else {
            findViewById<ImageView>(R.id.top_star).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_empty))
        }
    }

    /**
     * Stores the opposite of its argument and marks the dream changed, so leaving from the first
     * page will ask about saving.
     */
    private fun setFavouriteStar(isFavourite: Boolean){
        favourite = if (isFavourite){
            findViewById<ImageView>(R.id.top_star).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_empty))
            false
        } else {
            findViewById<ImageView>(R.id.top_star).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_filled))
            true
        }
        changed = true
    }

    private fun setUpViewPager(){
        val pagerAdapter = ScreenSlidePagerAdapter(this)
        viewPager.adapter = pagerAdapter

        val wormDotsIndicator = findViewById<WormDotsIndicator>(R.id.worm_dots_indicator)
        wormDotsIndicator.setViewPager2(viewPager)
    }

    override fun onBackPressed() {
        // Back leaves the activity only from the first page.
        if (viewPager.currentItem == 0) {
            // On the first page, ask about unsaved changes before leaving.
            if (changed){
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setMessage(getString(R.string.save_changes))
                    .setPositiveButton(getString(R.string.yes)) { dialog, id ->
                        if (dream != null){
                            updateDream()
                        } else {
                            createDream()
                        }
                        dialog.dismiss()
                        super.onBackPressed()
                    }
                    .setNegativeButton(getString(R.string.no)) { dialog, id ->
                        // Dialog will be dismissed
                        dialog.dismiss()
                        // Leaves without writing anything.
                        super.onBackPressed()
                    }
                    .setNeutralButton(getString(R.string.cancel)) { dialog, _ ->
                        dialog.dismiss()
                    }
                val alert = dialogBuilder.create()
                alert.setTitle(getString(R.string.attention))
                alert.show()
            } else {
                super.onBackPressed()
            }
        } else {
            // Otherwise, select the previous step.
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    /**
     * Save button path: unlike back it never asks, always writes, then closes the activity.
     */
    private fun saveDream(){
        if (dream != null){
            updateDream()
        } else {
            createDream()
        }
        finish()
    }

    /**
     * Fragments are created lazily, when a page is first shown or pre-loaded. The activity keeps
     * its own references so the save methods can read each page's inputs; pages restored after a
     * recreation set them from their onCreate. Pages not yet created leave their field null.
     */
    private inner class ScreenSlidePagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        override fun createFragment(position: Int): Fragment {
            return when(position){
                0 -> {
                    dreamFrag = DreamFragment.newInstance()
                    dreamFrag as DreamFragment
                }
                1 -> {
                    dreamInfoFrag = DreamInfoFragment.newInstance()
                    dreamInfoFrag as DreamInfoFragment
                }
                2 -> {
                    lucidityFragment = LucidityFragment.newInstance()
                    lucidityFragment as LucidityFragment
                }
                else -> {
                    // Not reached while getItemCount is 3; this fragment is not stored in any
                    // field.
                    DreamFragment()
                }
            }
        }

        override fun getItemCount(): Int = NUM_PAGES
    }


    /**
     * Writes the inputs into the existing dream object and passes it to the view model; the !!
     * calls throw if the first page was never created.
     */
    private fun updateDream(){

        dream?.title = dreamFrag?.view?.findViewById<TextInputLayout>(R.id.dream_title)?.editText?.text.toString().trim()
        dream?.text = dreamFrag?.view?.findViewById<TextInputLayout>(R.id.dream_text)?.editText?.text.toString().trim()
        dream?.tags = dreamFrag?.tags?.toMutableList()
        dream?.date = dreamFrag!!.dateAndTime.timeInMillis
        dream?.sleepAtTime = dreamFrag!!.sleepAtTime
        dream?.wakeUpTime = dreamFrag!!.wakeUpTime
        // If the info page was never created, the dream keeps its stored factors and mood.
        if(dreamInfoFrag != null){
            dream?.factors = dreamInfoFrag?.factors?.toMutableList()
            dream?.mood = dreamInfoFrag?.mood
        }
        if(lucidityFragment != null) {
            // Lucidity values are copied only when that page exists and its own created flag is
            // true.
            if (lucidityFragment!!.created) {
                dream?.lucid = lucidityFragment?.lucid
                dream?.lucidityLevel = lucidityFragment?.lucidityLevel
            }
        }
        dream?.favourite = favourite
        dream?.recordings = dreamFrag!!.audioRecords

        viewModel.updateDream(dream!!)
    }

    private fun createDream(){
        // When the lucidity page was never created, lucid is false and lucidityLevel is null.
        val lucid = if (lucidityFragment == null) false else lucidityFragment?.lucid
        val title = dreamFrag?.view?.findViewById<TextInputLayout>(R.id.dream_title)?.editText?.text.toString().trim()
        val text = dreamFrag?.view?.findViewById<TextInputLayout>(R.id.dream_text)?.editText?.text.toString().trim()
        val date = dreamFrag!!.dateAndTime.timeInMillis
        val sleepAt = dreamFrag!!.sleepAtTime
        val wakeUp = dreamFrag!!.wakeUpTime
        // Unlike updateDream, tags come through !!, so a missing first page throws here.
        val tags = dreamFrag!!.tags.toMutableList()
        // Factors and mood stay null if the info page was never shown.
        val factors = dreamInfoFrag?.factors?.toMutableList()
        val mood = dreamInfoFrag?.mood
        val lucidityLevel = lucidityFragment?.lucidityLevel
        val recordings = dreamFrag!!.audioRecords

        // Built with a null id, since this record is new.
        val dream = Dream(
            id = null,
            title = title,
            text = text,
            date = date,
            sleepAtTime = sleepAt,
            wakeUpTime = wakeUp,
            tags = tags,
            factors = factors,
            mood = mood,
            lucid = lucid,
            lucidityLevel = lucidityLevel,
            favourite = favourite,
            recordings = recordings
        )

        viewModel.insertDream(dream)

    }
}
