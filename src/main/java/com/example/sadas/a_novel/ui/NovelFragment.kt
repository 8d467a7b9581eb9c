/*
 * Hosts a NovelStoreFlexibleFragment in flNovelStore, built for the tab id passed to newInstance.
 */
package com.example.sadas.a_novel.ui

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.example.sadas.R

/** Home tab 2 (小说): the novel store of that tab. */
class NovelFragment : Fragment(R.layout.fragment_novel) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs only on a first creation; after a restore, the child fragment manager restores the
        // existing child itself.
        if (savedInstanceState == null) childFragmentManager.beginTransaction()
            .replace(R.id.flNovelStore, NovelStoreFlexibleFragment.newInstance(requireArguments().getInt(TAB_ID))).commit()
    }

    companion object {
        private const val TAB_ID = "tabId"

        fun newInstance(tabId: Int) = NovelFragment().apply { arguments = bundleOf(TAB_ID to tabId) }
    }
}
