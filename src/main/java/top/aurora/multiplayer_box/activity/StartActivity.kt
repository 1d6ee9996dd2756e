package top.aurora.multiplayer_box.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import top.aurora.multiplayer_box.R

class StartActivity : AppCompatActivity() {
    private lateinit var skipButton: Button
    private lateinit var countView: TextView
    private var countThread: Thread? = null
    // 控制线程的标志
    @Volatile
    private var threadFlag = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        // 设置不显示头栏
        supportActionBar?.hide()
        skipButton = findViewById(R.id.skip_button)
        countView = findViewById(R.id.count)
        skipButton.setOnClickListener {
            launchMain()
        }
        countThread = Thread {
            var count = 3
            // Shows 2, 1, 0 at 500 ms steps and opens main at 0, about 1 s in.
            while (count > 0 && threadFlag) {
                count--
                runOnUiThread {
                    countView.text = count.toString()
                }
                if (count == 0) launchMain()
                Thread.sleep(500)
            }
        }
        countThread!!.start()
    }

    @Synchronized
    private fun launchMain(){
        // Stops the countdown loop so a skip tap is not followed by a second launch, and only the
        // first call, from the skip button or the countdown, opens main.
        if (!threadFlag) return
        threadFlag = false
        val intent = Intent(this,MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
