/*
 * Shows a paged list of notices with pull-to-refresh and automatic loading when the list is
 * scrolled to its end, and clears the unread count by broadcasting zero when it opens. loadNotices
 * is the one path for both the first page and later pages. It shares currentPage, hasMore and
 * isLoading with the scroll listener, and isLoading keeps requests from overlapping. Taps on
 * non-system notices open a screen chosen by the exact message text.
 */
package top.aurora.multiplayer_box.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import top.aurora.multiplayer_box.R
import top.aurora.multiplayer_box.adapter.NoticeAdapter
import top.aurora.multiplayer_box.models.NoticeItem
import top.aurora.multiplayer_box.viewmodels.NoticeViewModel

class NoticeActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var noticeAdapter: NoticeAdapter
    /**
     * Changed in place and never reassigned; the scroll check compares against its size.
     */
    private val noticeList = mutableListOf<NoticeItem>()

    private val noticeViewModel by lazy {
        NoticeViewModel(this)
    }
    /**
     * Holds the page number reported by the last successful response, not the number that was
     * requested.
     */
    private var currentPage = 1
    private var hasMore = true
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
        setupToolbar()
        initViews()
        setupRecyclerView()
        setupSwipeRefresh()
        loadNotices(1, true) // 界面打开时加载第一页数据
        // Sent right after the first load starts, so it does not wait for the notices to arrive.
        val intent = Intent("ACTION_UNREAD_NOTICE")
        intent.putExtra("unread_count", 0) // 发送未读消息数量
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun setupToolbar() {
        supportActionBar?.apply {
            title = "消息通知"
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.notice_recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
    }

    private fun setupRecyclerView() {
        noticeAdapter = NoticeAdapter(noticeList) { notice, itemView ->
            // 点击消息进行跳转，系统通知直接忽略
            if (!notice.isSystem){
                // Matching uses the exact message text; any other non-system message does nothing
                // when tapped.
                if (notice.message == "已同意你的好友请求" || notice.message == "已拒绝你的好友请求") {
                    val intent = Intent(this, FriendActivity::class.java)
                    startActivity(intent)
                    return@NoticeAdapter
                }
                if (notice.message == "向你发送了好友请求") {
                    val intent = Intent(this, SubListActivity::class.java)
                    intent.putExtra("type", "friendRequest") // 传递类型
                    startActivity(intent)
                    return@NoticeAdapter
                }
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = noticeAdapter

        // 添加滚动监听（自动加载更多）
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                val layoutManager = rv.layoutManager as LinearLayoutManager
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                // 当滑动到底部且有更多数据时加载下一页
                if (!isLoading && hasMore &&
                    lastVisibleItem >= noticeList.size - 1) {
                    // For example, with 20 notices a last visible index of 19 meets 19 >= 19 and
                    // requests currentPage + 1.
                    loadNotices(currentPage + 1)
                }
            }
        })
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener {
            loadNotices(1, true)
        }
    }

    private fun loadNotices(page: Int, isRefresh: Boolean = false) {
        // A swipe made while a page is loading is dropped here, but the spinner still clears when
        // the pending request finishes.
        if (isLoading) return

        isLoading = true
        if (isRefresh) swipeRefreshLayout.isRefreshing = true

        noticeViewModel.getNoticeList(page) { data, error ->
            runOnUiThread {
                if (isRefresh && data != null) {
                    // On refresh the list is cleared only when the new page arrived; a failed
                    // request keeps the notices on screen.
                    noticeList.clear()
                }

                data?.let {
                    noticeList.addAll(it.list)
                    // Taken from the response, so the next scroll asks for the page after the one
                    // the server returned.
                    currentPage = it.page
                    hasMore = it.hasMore
                }


                noticeAdapter.notifyDataSetChanged()
                swipeRefreshLayout.isRefreshing = false
                // Reset on failure as well, so a later scroll or swipe can try again.
                isLoading = false
            }
        }
    }
}
