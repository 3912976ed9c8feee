/*
 * RecyclerView adapter that shows one text row per rule string, in list order, using the
 * item_guideline_rules layout.
 */
package com.sdk.getidlib.ui.features.guideline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.R

class GuidelineRulesAdapter(
    private val rulesList: List<String>
) : RecyclerView.Adapter<GuidelineRulesAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Throws when the holder is created if the inflated row lacks tv_guideline_rule.
         */
        var ruleTextView: TextView = view.findViewById<TextView>(R.id.tv_guideline_rule)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_guideline_rules, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes rulesList directly; the item count equals its size, so positions
        // stay in range.
        holder.ruleTextView.text = rulesList[position]
    }

    override fun getItemCount(): Int {
        return rulesList.size
    }
}
