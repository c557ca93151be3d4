/*
 * Reads a phone number, checks that it is 7 to 12 digits, and opens MarkResultActivity with it.
 * The view binding lives in _binding from onCreateView until onDestroyView. The six chips only
 * move the user back to the input field.
 */
package cn.dranorel.caller.ui.member

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import cn.dranorel.caller.R
import cn.dranorel.caller.databinding.FragmentMemberQueryBinding
import cn.dranorel.caller.ui.mark.MarkResultActivity

/**
 * 会员查询Fragment
 * 独立界面：输入手机号或座机号，跳转到查询结果页。
 */
class MemberQueryFragment : Fragment() {

    private var _binding: FragmentMemberQueryBinding? = null
    /**
     * The !! throws if this is read before onCreateView or after onDestroyView, so it must only be
     * used while the view exists.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMemberQueryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupInputFocusBorder()
        setupQueryButton()
        setupChips()
    }

    private fun setupInputFocusBorder() {
        binding.etPhone.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            binding.etPhone.setBackgroundResource(
                if (hasFocus) R.drawable.bg_mark_input_focused else R.drawable.bg_mark_input
            )
        }
    }

    private fun setupQueryButton() {
        binding.btnQuery.setOnClickListener {
            // Missing text becomes an empty string, and only leading and trailing whitespace is
            // removed.
            val phone = binding.etPhone.text?.toString()?.trim().orEmpty()
            // Example: "1234567" passes with 7 digits, "12345" fails as too short, and "123 4567"
            // fails because inner spaces are not digits.
            if (!phone.matches(Regex("^\\d{7,12}$"))) {
                Toast.makeText(requireContext(), "请输入 7-12 位手机号或座机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            launchResult(phone)
        }
    }

    private fun setupChips() {
        listOf(binding.chipHarass, binding.chipAd, binding.chipExpress, binding.chipSuspect, binding.chipRealestate, binding.chipCompany).forEach { chip ->
            chip.setOnClickListener {
                // A chip does not fill in its own label; focusing the field and selecting all of
                // its text means the next keystroke replaces what was typed.
                binding.etPhone.requestFocus()
                binding.etPhone.selectAll()
            }
        }
    }

    private fun launchResult(phone: String) {
        val intent = Intent(requireContext(), MarkResultActivity::class.java)
        // The result screen receives the number under the literal key "phone".
        intent.putExtra("phone", phone)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the old view hierarchy be freed while the fragment itself
        // stays alive.
        _binding = null
    }
}
