/*
 * Shows the call history list with a search box, pull-to-refresh and a count of calls waiting to
 * upload. When the view is created, the list and its listeners are set up first. Then records are
 * fetched from the API on an IO thread, and the pending count is read from the local database.
 * Both loads run again on every resume and every swipe refresh. The fetched list is kept in
 * allRecords, and each search filters that copy locally instead of fetching again. The binding
 * exists only between onCreateView and onDestroyView, so the coroutine error paths check it before
 * touching views.
 */
package cn.dranorel.caller.ui.main

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.CallHistoryItem
import cn.dranorel.caller.databinding.FragmentRecordBinding
import cn.dranorel.caller.ui.call.CallDetailActivity
import cn.dranorel.caller.ui.customer.CustomerDetailActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordFragment : Fragment() {
    private var _binding: FragmentRecordBinding? = null
    /**
     * Throws if read after onDestroyView has cleared _binding, so use it only while the view
     * exists.
     */
    private val binding get() = _binding!!
    private lateinit var recordAdapter: RecordListAdapter
    /**
     * Holds the last full list from the server and is the only source filterRecords reads. Before
     * the first load it is empty, so an early search shows the empty layout.
     */
    private var allRecords: List<CallHistoryItem> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentRecordBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupSwipeRefresh()
        setupSearch()
        loadRecords()
        loadPendingCount()
    }

    private fun setupRecyclerView() {
        // A long press opens call detail with every record field as an extra. A plain click, the
        // trailing lambda, opens customer detail with only the phone and name.
        recordAdapter = RecordListAdapter(onItemLongClick = { r ->
            startActivity(Intent(requireContext(), CallDetailActivity::class.java).putExtra("call_id", r.id)
                .putExtra("phone", r.phone).putExtra("customer_name", r.customer_name).putExtra("call_time", r.call_time)
                .putExtra("duration", r.duration).putExtra("status", r.status).putExtra("fail_reason", r.fail_reason)
                .putExtra("intention", r.intention).putExtra("remark", r.remark))
        }) { record ->
            val intent = Intent(requireContext(), CustomerDetailActivity::class.java)
            intent.putExtra("phone", record.phone)
            intent.putExtra("customer_name", record.customer_name)
            startActivity(intent)
        }
        binding.rvRecords.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = recordAdapter
        }
    }

    private fun setupSwipeRefresh() {
        binding.swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        binding.swipeRefresh.setOnRefreshListener {
            loadRecords()
            loadPendingCount()
        }
    }

    private fun setupSearch() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs on every keystroke, so the list narrows as the user types. Null text
                // becomes an empty keyword, which shows the full list.
                filterRecords(s?.toString()?.trim() ?: "")
            }
        })

        // The search key reruns the same filter and returns true to consume the action. Any other
        // action returns false and falls through.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                filterRecords(binding.etSearch.text.toString().trim())
                true
            } else false
        }
    }

    private fun filterRecords(keyword: String) {
        val shown = if (keyword.isEmpty()) {
            allRecords
        } else {
            // The phone match is a case-sensitive substring and the name match ignores case. For
            // example, keyword "138" keeps phone "13800001111".
            allRecords.filter { record ->
                record.phone.contains(keyword) ||
                record.customer_name.contains(keyword, ignoreCase = true)
            }
        }
        recordAdapter.submitList(shown)
        // submitList diffs off the main thread, so itemCount still holds the old list here; the
        // visibility follows the list just submitted.
        binding.rvRecords.visibility = if (shown.isNotEmpty()) View.VISIBLE else View.GONE
        binding.layoutEmpty.visibility = if (shown.isNotEmpty()) View.GONE else View.VISIBLE
    }

    private fun loadRecords() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    // Requests page 1 with a page size of 100, and no later pages are fetched.
                    App.instance.apiClient.service.getCallHistory(1, 100)
                }
                // The spinner stops on any completed response. If the response failed or had null
                // data, allRecords and the current visibility are left unchanged.
                binding.swipeRefresh.isRefreshing = false

                if (resp.isSuccess && resp.data != null) {
                    allRecords = resp.data.list
                    if (allRecords.isNotEmpty()) {
                        // These are set before filterRecords, which may hide the list again if the
                        // kept search term matches nothing.
                        binding.rvRecords.visibility = View.VISIBLE
                        binding.layoutEmpty.visibility = View.GONE
                        // A search still in the box (e.g. back from a record) filters the new list.
                        filterRecords(binding.etSearch.text.toString().trim())
                    } else {
                        binding.rvRecords.visibility = View.GONE
                        binding.layoutEmpty.visibility = View.VISIBLE
                    }
                }
            } catch (_: Exception) {
                // A tab switch cancels the load and lands here with the view already gone.
                if (_binding == null) return@launch
                binding.swipeRefresh.isRefreshing = false
                binding.rvRecords.visibility = View.GONE
                binding.layoutEmpty.visibility = View.VISIBLE
            }
        }
    }

    private fun loadPendingCount() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val count = withContext(Dispatchers.IO) {
                    App.instance.database.pendingCallDao().getUnuploadedCount()
                }
                if (count > 0) {
                    // The label appears only for a positive count. Zero hides it.
                    binding.tvPendingCount.text = "待上传 $count 条"
                    binding.tvPendingCount.visibility = View.VISIBLE
                } else {
                    binding.tvPendingCount.visibility = View.GONE
                }
            } catch (_: Exception) {
                if (_binding == null) return@launch
                // A failed read hides the label instead of leaving an old number showing.
                binding.tvPendingCount.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On first display this follows onViewCreated, so both loads run twice then.
        loadRecords()
        loadPendingCount()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding drops the view references. Coroutines still finishing rely on this
        // null check to skip view updates.
        _binding = null
    }
}
