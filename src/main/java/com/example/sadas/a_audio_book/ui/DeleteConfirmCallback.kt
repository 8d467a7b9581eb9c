package com.example.sadas.a_audio_book.ui

/** The shelf's delete confirmation: takes the checked albums off the shelf, then reloads it. */
class DeleteConfirmCallback(private val fragment: PlayShelfFragment) : () -> Unit {
    override fun invoke() {
        fragment.mViewModel.deleteMediaShelf(fragment.mViewModel.dataList.filter { it.isCheck }, RefreshIfIdle(fragment))
    }
}
