/*
 * Shows the dream diary as a swipeable list, with a search box in the toolbar and a button that
 * opens DreamActivity for a new dream. The view model's dream LiveData feeds the adapter through
 * an observer, and a second observer refreshes the list when ads finish loading for non-pro users.
 * The adapter has to exist before the observers are set up, which is why it is built in
 * onCreateView and subscribed to in onActivityCreated. As the list grows, the fragment sometimes
 * navigates to the app page or asks for a store review. Swiping a row deletes its dream only after
 * the user confirms.
 */
package com.lornebex.lucidlynew.ui.diary

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.preferences.SettingsStore
import com.lornebex.lucidlynew.ui.MainActivity
import com.lornebex.lucidlynew.ui.adapters.DreamsRecyclerAdapter
import com.lornebex.lucidlynew.ui.dream.DreamActivity
import com.lornebex.lucidlynew.ui.dream.sheet.BottomSheetDialog
import com.lornebex.lucidlynew.utils.AdUtils

import kotlinx.coroutines.launch
import kotlin.math.floor

class DiaryFragment : Fragment() {

    private lateinit var viewModel: DiaryViewModel
    private lateinit var searchView: SearchView
    private lateinit var recyclerView: RecyclerView
    private lateinit var dreamsAdapter: DreamsRecyclerAdapter
    /**
     * Latest list sent by the view model; swipe handling uses it to turn an adapter position into
     * the Dream to delete.
     */
    private lateinit var dreamsList: List<Dream>
    private var reviewInfo: ReviewInfo? = null
    private lateinit var queryTextListener: SearchView.OnQueryTextListener
    private lateinit var observerDreams: Observer<List<Dream>>
    private lateinit var observerAds: Observer<Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The factory hands the view model the Application, and the ViewModel is scoped to this
        // fragment, so it survives configuration changes.
        viewModel = ViewModelProvider(this, DiaryViewModelFactory(requireActivity().application)).get(DiaryViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_diary, container, false)
        recyclerView = root.findViewById(R.id.dreams_recycler)
        bindRecyclerView()
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setSubscriber()
        requireView().findViewById<FloatingActionButton>(R.id.floating_button).setOnClickListener {
            val intent = Intent(requireContext(), DreamActivity::class.java)
            // The pro flag is read from the hosting MainActivity and passed on, so the editor
            // knows the user's tier without looking it up again.
            intent.putExtra("isPro", (requireActivity() as MainActivity).isPro)
            startActivity(intent)
        }
    }

    private fun setSubscriber() {
        observerDreams = Observer { dreams ->
            if (dreams.isNullOrEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.empty_layout).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.empty_layout).visibility = View.GONE
            }
            dreamsList = dreams
            // Every fourth dream (after the first load) offers the app page or the rate dialog
            if (dreamsAdapter.itemCount != 0 && dreamsList.isNotEmpty() && dreamsList.size % 4==0) {
                showSomeDialog()
            }
            dreamsAdapter.setDreams(dreams)
        }

        observerAds = Observer { loaded ->
            if (loaded && !(requireActivity() as MainActivity).isPro) {
                // The adapter takes the pro flag when it is built; a full rebind lets rows pick up
                // ads that have just loaded.
                dreamsAdapter.notifyDataSetChanged()
            }
        }
        loadDreams()
    }

    private fun showSomeDialog() {
        when {
            // floor(random * 11) gives a whole number from 0 to 10, so 6 of the 11 values open the
            // app page. For example, 0.4 becomes 4.4 and floors to 4, so control moves to the next
            // branch.
            floor(Math.random() * 11) >= 5 -> showMyApp()
            // The rate dialog is offered only until the user has said yes or no once; if neither
            // branch matches, nothing is shown.
            !SettingsStore(requireContext()).dialogShowed -> showRateDialog()
        }
    }

    private fun showMyApp() {
        // && binds tighter than ||, so non-pro users are always navigated, while pro users are
        // navigated only when the showMyApp setting is on.
        if ((requireActivity() as MainActivity).isPro && SettingsStore(requireContext()).showMyApp ||
                !(requireActivity() as MainActivity).isPro
        ) {
            findNavController().navigate(R.id.navigation_app)
        }
    }

    private fun showRateDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(getString(R.string.rate_text))
                .setPositiveButton(getString(R.string.yes_sure)) { dialog, _ ->
                    launchRateFlow()
                    // Both "yes" and "no" mark the dialog as shown, which keeps showSomeDialog
                    // from offering it again.
                    SettingsStore(requireContext()).dialogShowed = true
                    dialog.dismiss()
                }
                .setNegativeButton(getString(R.string.no_thanks)) { dialog, _ ->
                    SettingsStore(requireContext()).dialogShowed = true
                    dialog.dismiss()
                }
                .setNeutralButton(getString(R.string.maybe_later)) { dialog, _ ->
                    SettingsStore(requireContext()).dialogShowed = false
                    dialog.dismiss()
                }
        builder.show()
    }

    private fun launchRateFlow() {
        val manager = ReviewManagerFactory.create(requireContext())
        // The review request is asynchronous; the flow can be launched only after it returns a
        // ReviewInfo.
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo?> ->
            reviewInfo = if (task.isSuccessful) task.result else null
            if (reviewInfo != null) {
                val flow: Task<Void?> = manager.launchReviewFlow(requireActivity(), reviewInfo!!)
                flow.addOnCompleteListener {
                    // The thank-you toast appears once the launch task completes, whatever the
                    // user did in the review sheet.
                    Toast.makeText(requireContext(), getString(R.string.thank_you), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun loadDreams() {
        lifecycleScope.launch {
            // Using viewLifecycleOwner removes both observers when the view is destroyed, so they
            // never touch a view that no longer exists.
            viewModel.allDreams.observe(viewLifecycleOwner, observerDreams)
            // Pro users never subscribe to ad loading, so ad loads cause no extra rebinds for
            // them.
            if (!(requireActivity() as MainActivity).isPro) {
                AdUtils.loaded.observe(viewLifecycleOwner, observerAds)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.diary, menu)
        val myActionMenuItem = menu.getItem(0)
        if (null != myActionMenuItem) {
            // Only the first menu item's icon is tinted white.
            myActionMenuItem.icon?.let { DrawableCompat.setTint(it, ContextCompat.getColor(requireContext(), R.color.colorWhite)) }
        }
        val searchMenuItem = menu.findItem(R.id.action_search)
        val searchManager =
                requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        if (null != searchMenuItem) {
            // searchView is lateinit, so the menu must contain action_search before the lines
            // below use it.
            searchView = searchMenuItem.actionView as SearchView
        }
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        queryTextListener = object : SearchView.OnQueryTextListener {
            // Only a submitted query reaches the view model; typing alone does not filter the
            // list.
            override fun onQueryTextSubmit(query: String): Boolean {
                viewModel.searchDreams(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return true
            }
        }
        searchView.setOnQueryTextListener(queryTextListener)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                // Returning false leaves the search item unconsumed, so the framework handles it
                // as usual.
                return false
            }
            else -> {
                // Every other item puts the query listener back on the search view before the
                // default handling runs.
                searchView.setOnQueryTextListener(queryTextListener)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun bindRecyclerView() {
        val layoutManager = LinearLayoutManager(requireContext())
        // The adapter starts empty and is filled by the dreams observer; stable ids let
        // RecyclerView keep track of rows when the list is replaced.
        dreamsAdapter = DreamsRecyclerAdapter(ArrayList<Dream>().toMutableList(), requireActivity(), (requireActivity() as MainActivity).isPro)
        dreamsAdapter.setHasStableIds(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = dreamsAdapter

        // Swiping left asks for confirmation before deleting the dream
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val builder = AlertDialog.Builder(requireContext())
                // Records whether deletion was confirmed, so the dismiss listener can tell a
                // confirmed delete from a cancel or back press.
                var deleted = false
                builder.setMessage(getString(R.string.delete_sure))
                        .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                            viewModel.deleteDream(dreamsList[viewHolder.adapterPosition])
                            dreamsAdapter.removeAt(viewHolder.adapterPosition)
                            deleted = true
                            dialog.dismiss()

                        }
                        .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setOnDismissListener {
                            // Restore the swiped row when the deletion was not confirmed
                            if (!deleted) {
                                // Redrawing the row at its position moves the swiped-away view
                                // back into place.
                                dreamsAdapter.notifyItemChanged(viewHolder.adapterPosition)
                            }
                        }
                val alertDialog = builder.create()
                alertDialog.setTitle(getString(R.string.attention))
                alertDialog.show()
            }

        })
        itemTouchHelper.attachToRecyclerView(recyclerView)

        dreamsAdapter.setOnItemClick { dream ->

            val bottomSheet: BottomSheetDialog = BottomSheetDialog()
            // The clicked Dream is placed in the sheet's arguments under the key "dream".
            bottomSheet.arguments = bundleOf("dream" to dream)
            bottomSheet.show(
                    requireActivity().supportFragmentManager,
                    "ModalBottomSheet")
        }

    }
}
