package com.example.sadas.dialog

import com.example.sadas.R
import com.example.sadas.utils.putSpValue

/** Asks to agree to the agreements before ads may load; the agreement is remembered. */
class PrivacyPolicyAgreeDialogFragment :
    SimpleDialogFragment(R.string.read_and_agree_policy_text, R.string.privacy_agree_content, R.string.read_and_agree_text) {

    override fun onConfirm() = putSpValue("agree_privacy_policy_key", true)

    companion object {
        fun newInstance() = PrivacyPolicyAgreeDialogFragment()
    }
}
