/*
 * Opens the feedback submission screen in one of two modes, chosen by which row the user taps.
 * Both rows pass only an integer type to FeedbackSubmitFragment.newInstance.
 */
package com.lansarix.weighscale.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.lansarix.weighscale.R

/**
 * 帮助中心
 * Opens the feedback page as a problem report (type 0) or a product suggestion (type 1).
 */
class HelpCenterFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_help_center, container, false)

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // 问题反馈
        view.findViewById<View>(R.id.ll_issue_feedback).setOnClickListener {
            // Type 0 is the problem report; the tests expect it sent as "type" "0".
            openFeedback(0)
        }

        // 产品建议
        view.findViewById<View>(R.id.ll_product_suggestion).setOnClickListener {
            openFeedback(1)
        }

        return view
    }

    /**
     * Added to the back stack, so closing the feedback screen returns here instead of leaving
     * help.
     */
    private fun openFeedback(type: Int) {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, FeedbackSubmitFragment.newInstance(type))
            .addToBackStack(null)
            .commit()
    }
}
