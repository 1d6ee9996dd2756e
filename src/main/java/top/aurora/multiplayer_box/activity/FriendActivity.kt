/*
 * A screen showing the signed-in user's friends in a paged list, with a per-friend popup to join
 * that friend's room or open their profile, and a toolbar menu that opens the blacklist or friend
 * requests. loadFriends is the single entry point for fetching: the first load, pull-to-refresh,
 * every resume and scrolling to the end all call it. It asks SocialViewModel for one page and, on
 * the UI thread, appends to or replaces friendList, which the adapter shares. The isLoading,
 * currentPage and hasMore fields tie those callers together so that only one request runs at a
 * time.
 */
package top.aurora.multiplayer_box.activity

import android.content.Intent
import android.os.Bundle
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
import top.aurora.multiplayer_box.adapters.FriendInfoAdapter
import top.aurora.multiplayer_box.models.FriendInfo
import top.aurora.multiplayer_box.viewmodels.SocialViewModel

class FriendActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * The adapter is given this same list object, so items are changed in place here and the
     * adapter is then told to rebind.
     */
    private val friendList = mutableListOf<FriendInfo>()
    /**
     * Built on first access, which is the loadFriends call made from onCreate.
     */
    private val socialViewModel by lazy { SocialViewModel(this) }

    private lateinit var friendAdapter: FriendInfoAdapter

    // 分页核心变量
    private var currentPage = 1
    private var isLoading = false  // 防止重复加载
    private var hasMore = true     // 是否还有更多数据

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend)

        setupToolbar()
        initViews()
        setupRecyclerView()
        setupSwipeRefresh()
        // onResume also requests page 1 right after this call; if this request is still running,
        // the isLoading guard makes that second call return without fetching.
        loadFriends(1,true)
    }

    private fun setupToolbar() {
        supportActionBar?.apply {
            title = "好友列表"
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.friend_recycler_view)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
    }

    private fun setupRecyclerView() {
        friendAdapter = FriendInfoAdapter(friendList) { friend,view ->
            // 创建 PopupMenu，需要传入上下文以及一个锚点视图 (anchorView)
            val popupMenu = PopupMenu(this, view)
            // 填充 (inflate) XML 中定义的菜单布局
            val inflater = popupMenu.menuInflater
            inflater.inflate(R.menu.menu_friend_item_action, popupMenu.menu)

            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_join_game -> {
                        // The check is against the four-letter text "null", not a Kotlin null, so
                        // any other value, including an empty string, is passed on as a room id.
                        if (friend.playingRoom == "null"){
                            Toast.makeText(this, "该好友不在游戏中", Toast.LENGTH_SHORT).show()
                        } else {
                            // 传递邀请信息
                            val intent = Intent(this, MainActivity::class.java).apply {
                                putExtra("action", "joinRoom")
                                putExtra("roomId", friend.playingRoom)
                                // Together these flags bring an existing MainActivity to the top,
                                // finishing the activities above it, and hand this intent to that
                                // instance instead of starting a new one.
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            }
                            startActivity(intent)
                        }
                    }
                    R.id.action_view_profile -> {
                        // 调用查看资料的逻辑
                        val uid = friend.id
                        val nickname = friend.nickname
                        val intent = Intent(this, ProfileActivity::class.java).apply {
                            putExtra("uid", uid)
                            putExtra("nickname", nickname)
                        }
                        startActivity(intent)
                    }
                }
                // Every menu item click is reported as handled, including ids not matched above.
                true
            }
            popupMenu.show()
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = friendAdapter

        // 监听滑到底部加载
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                val lm = rv.layoutManager as LinearLayoutManager
                val lastVisibleItem = lm.findLastVisibleItemPosition()
                // With 20 friends, showing position 19 asks for currentPage + 1. On an empty list
                // both sides are -1, so any scroll callback requests the next page while hasMore
                // is true.
                if (!isLoading && hasMore && lastVisibleItem >= friendList.size - 1) {
                    loadFriends(currentPage + 1)
                }
            }
        })
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener {
            // 下拉刷新：重置分页，加载第一页
            loadFriends(1,true)
        }
    }
    private fun loadFriends(page: Int, isRefresh: Boolean = false) {
        // Drops any call made while a request is pending, including a pull-to-refresh during a
        // scroll load.
        if (isLoading) return
        isLoading = true
        // Only refreshes show the spinner; page loads for scrolling run without a visible
        // indicator.
        if (isRefresh) swipeRefreshLayout.isRefreshing = true

        socialViewModel.getFriendList(page) { friendPage, errorMsg ->
            runOnUiThread {
                // 刷新时清空旧数据
                if (isRefresh) {
                    // The old items stay on screen until the reply arrives and are cleared even
                    // when the reply carries only an error, which leaves the list empty.
                    friendList.clear()
                }

                if (errorMsg != null) {
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                }
                if(friendPage != null){
                    friendList.addAll(friendPage.list)
                    // The page number comes from the reply, so the next scroll load asks for the
                    // page after the one the server returned.
                    currentPage = friendPage.page
                    hasMore = friendPage.hasMore
                }
                friendAdapter.notifyDataSetChanged()

                swipeRefreshLayout.isRefreshing = false
                // Cleared last, after the list and adapter are updated, so a new load cannot start
                // on a half-applied page.
                isLoading = false
            }
        }
    }

    // 处理标题栏返回按钮点击事件
    override fun onSupportNavigateUp(): Boolean {
        // 销毁当前 Activity，返回到上一个 Activity
        finish()
        return true
    }

    // 添加菜单的方法
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // 加载菜单资源
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_friend_action_bar, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // 处理菜单项点击事件
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar back arrow ends up calling finish() through onSupportNavigateUp.
            android.R.id.home -> {
                // 处理返回按钮点击事件
                onSupportNavigateUp()
                true
            }
            R.id.action_blacklist -> {
                val intent = Intent(this, SubListActivity::class.java)
                // The "type" extra tells SubListActivity which list to show; this item and the one
                // below differ only in that value.
                intent.putExtra("type", "blackList")
                startActivity(intent)
                true
            }
            R.id.action_friend_request -> {
                val intent = Intent(this, SubListActivity::class.java)
                intent.putExtra("type", "friendRequest")
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Every return to this screen, for example coming back from a profile, resets paging and
        // reloads from the first page.
        loadFriends(1,true)
    }
}
