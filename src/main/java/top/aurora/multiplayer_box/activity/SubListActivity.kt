/*
 * Shows one of two lists, picked by the "type" intent extra: pending friend requests or the
 * blacklist, with the blacklist as the default. onCreate sets the title, runs the first load and
 * ties swipe-to-refresh to the same loader. Each loader turns on the refresh spinner, asks
 * SocialViewModel for data, and then, on the UI thread, puts a new FriendRequestAdapter on the
 * RecyclerView whose row clicks open a popup menu. Popup actions call the view model again and, on
 * success, rerun the loader. The pending-request loader also caches sent requests, which the
 * action-bar dialog shows.
 */
package top.aurora.multiplayer_box.activity

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.adapter.FriendRequestAdapter
import top.aurora.multiplayer_box.models.FriendRequestInfo
import top.aurora.multiplayer_box.viewmodels.SocialViewModel

class SubListActivity : AppCompatActivity() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var socialViewModel: SocialViewModel
    private lateinit var recyclerView: RecyclerView
    /**
     * Set once in onCreate. Only "friendRequest" and "blackList" are handled. Any other value
     * leaves the title unset, loads nothing and adds no refresh listener.
     */
    private lateinit var type: String
    /**
     * Starts empty, so the sent-requests dialog has no rows until getPendingFriendRequests
     * succeeds. A failed load keeps the previous list.
     */
    private var sentRequests: List<FriendRequestInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_list)
        
        // A missing extra falls back to the blacklist view, so type is never null after this line.
        type = intent.getStringExtra("type") ?: "blackList"
        
        // Built directly with the activity, so every onCreate, including one after recreation,
        // gets a new instance.
        socialViewModel = SocialViewModel(this)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        recyclerView = findViewById(R.id.friend_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        
        // The branch decides both the initial load and what a swipe reloads. The two loaders fill
        // the same RecyclerView with different adapters.
        if (type == "friendRequest") {
            this.supportActionBar?.title = "好友请求"
        // Fetch friend requests
            getPendingFriendRequests()
        
        // Set up swipe refresh
            swipeRefreshLayout.setOnRefreshListener {
                // The loader sets isRefreshing to true itself, and every callback branch clears
                // it, so the spinner always stops.
                getPendingFriendRequests()
            }
        } else if (type == "blackList") {
            this.supportActionBar?.title = "黑名单"
            // Blacklist entries use the same adapter class as friend requests. The popup menu is
            // what differs.
            getBlacklist()
            // Set up swipe refresh
            swipeRefreshLayout.setOnRefreshListener {
                getBlacklist()
            }
        }
        
        // Set up the ActionBar back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu for the action bar
        if (type == "friendRequest") {
            // Only the friend-request view gets the menu that holds action_sent_request. Returning
            // true still shows an empty menu for the blacklist.
            menuInflater.inflate(R.menu.menu_friend_request_action_bar, menu)
        }
        return true
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow is enabled at the end of onCreate and simply closes the activity.
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_sent_request -> {
                // Show sent friend requests in a dialog
                showSentFriendRequestsDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    private fun showSentFriendRequestsDialog() {
        // A null parent is enough here because the view becomes the dialog's content rather than
        // being attached to a container.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_recycle_view, null)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.main)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Sent requests are read-only, so the row-click handler does nothing and no popup is
        // shown.
        recyclerView.adapter = FriendRequestAdapter(sentRequests) { _, _ -> 
            // No action for sent requests
        }
        
        // The list comes from the sentRequests field, so the dialog shows whatever the last
        // successful pending-request load stored.
        val dialog = AlertDialog.Builder(this)
            .setTitle("已发送的好友请求")
            .setView(dialogView)
            .setNegativeButton("关闭") { dialog, _ -> dialog.dismiss() }
            .create()
            
        dialog.show()
    }

    /**
     * Get pending friend requests using SocialViewModel
     */
    fun getPendingFriendRequests() {
        // Turned on for both the first load and swipe refreshes. Each result path below turns it
        // off.
        swipeRefreshLayout.isRefreshing = true
        
        // The thread this callback runs on is not known here, so every view update is posted
        // through runOnUiThread. A null result counts as failure, and the error text is optional.
        socialViewModel.getPendingFriendRequests { requests, error ->
            if (requests != null) {
                runOnUiThread {
                    swipeRefreshLayout.isRefreshing = false
                    // Each load builds a new adapter instead of changing the old one, so the shown
                    // list is always exactly the latest result.
                    val adapter =
                        FriendRequestAdapter(requests.pendingRequests) { request, anchor ->
                            // Show the action menu for this entry
                            val popup = PopupMenu(this, anchor)
                            val inflater: MenuInflater = popup.menuInflater
                            inflater.inflate(R.menu.menu_friend_request, popup.menu)
                            popup.setOnMenuItemClickListener { item ->
                                when (item.itemId) {
                                    // The entry's targetUid is the only thing sent to the view
                                    // model. The response comes back later through the callback.
                                    R.id.accept -> {
                                        // Accept friend request
                                        socialViewModel.acceptFriendRequest(request.targetUid) { success, error ->
                                            if (success) {
                                                // On success the whole list is fetched again rather
                                                // than removing the row locally, so the screen
                                                // matches the view model's data.
                                                runOnUiThread {
                                                    Toast.makeText(
                                                        this,
                                                        "已接受好友请求",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                    // Refresh the friend requests list
                                                    getPendingFriendRequests()
                                                }
                                            } else {
                                                // On failure the list is left unchanged and the
                                                // error text is shown, with a generic message when
                                                // the error is null.
                                                runOnUiThread {
                                                    Toast.makeText(
                                                        this,
                                                        error ?: "操作失败",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }
                                        }
                                        // Returns at once to mark the click handled. The accept
                                        // result arrives later through the callback above.
                                        true
                                    }

                                    // Works the same as accept: on success it reloads the list, on
                                    // failure it shows a toast.
                                    R.id.reject -> {
                                        // Reject friend request
                                        socialViewModel.rejectFriendRequest(request.targetUid) { success, error ->
                                            if (success) {
                                                runOnUiThread {
                                                    Toast.makeText(
                                                        this,
                                                        "已拒绝好友请求",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                    // Refresh the friend requests list
                                                    getPendingFriendRequests()
                                                }
                                            } else {
                                                runOnUiThread {
                                                    Toast.makeText(
                                                        this,
                                                        error ?: "操作失败",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }
                                        }
                                        true
                                    }

                                    else -> true
                                }
                            }
                            popup.show()
                        }
                    recyclerView.adapter = adapter
                    // Only set after a successful fetch, together with the new adapter.
                    sentRequests = requests.sentRequests
                }
            } else {
                runOnUiThread {
                    swipeRefreshLayout.isRefreshing = false
                    // A null error falls back to a fixed message. The adapter from the last
                    // successful load stays in place.
                    Toast.makeText(this, error ?: "获取好友请求失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * Same pattern as getPendingFriendRequests, but the result is the list itself and is given
     * straight to the adapter. Nothing is cached.
     */
    fun getBlacklist() {
        swipeRefreshLayout.isRefreshing = true

        socialViewModel.getBlacklist { requests, error ->
            if (requests != null) {
                runOnUiThread {
                    swipeRefreshLayout.isRefreshing = false
                    val adapter =
                        FriendRequestAdapter(requests) { request, anchor ->
                            // Show the action menu for this entry
                            val popup = PopupMenu(this, anchor)
                            val inflater: MenuInflater = popup.menuInflater
                            // The blacklist popup offers a single action, removing the tapped
                            // entry.
                            inflater.inflate(R.menu.menu_remove_black_list, popup.menu)
                            popup.setOnMenuItemClickListener { item ->
                                when (item.itemId) {
                                    R.id.remove_black_list -> {
                                        // Remove from blacklist
                                        socialViewModel.removeFromBlacklist(request.targetUid) { success, error ->
                                            if (success) {
                                                runOnUiThread {
                                                    Toast.makeText(
                                                        this,
                                                        "已从黑名单移除",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                    // Refresh the blacklist
                                                    getBlacklist()
                                                }
                                            } else {
                                                runOnUiThread {
                                                    Toast.makeText(
                                                        this,
                                                        error ?: "操作失败",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }
                                        }
                                        // Returns true right away. Menu items not matched below
                                        // return false, so the click is reported as unhandled.
                                        true
                                    }

                                    else -> false
                                }
                            }
                            popup.show()
                        }
                    recyclerView.adapter = adapter
                }
            } else {
                runOnUiThread {
                    swipeRefreshLayout.isRefreshing = false
                    // On failure the spinner stops and the current list stays on screen.
                    Toast.makeText(this, error ?: "获取黑名单失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
