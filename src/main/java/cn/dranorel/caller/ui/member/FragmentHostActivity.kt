/*
 * Hosts MemberServiceFragment in a full-screen white FrameLayout built in code, with no XML
 * layout.
 */
package cn.dranorel.caller.ui.member

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

class FragmentHostActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FRAGMENT = "frag"
        const val FRAG_CHAT = "chat"
        private const val CONTAINER_ID = 0xC0FFEE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val frame = FrameLayout(this).apply {
            // The fragment transaction below targets the frame by this id.
            id = CONTAINER_ID
            setBackgroundColor(android.graphics.Color.WHITE)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(frame)

        // After recreation, the fragment manager restores the existing fragment into the same id,
        // so it is added only on first launch.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(CONTAINER_ID, MemberServiceFragment())
                .commit()
        }
    }
}
