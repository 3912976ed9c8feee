/*
 * Generic RecyclerView adapter base in which every row is inflated from one layout into a
 * CommonVH. Subclasses implement only the item-level bind, which receives the element at the bound
 * position.
 */
package com.sdk.getidlib.ui.common.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.config.DesignColorSchema

abstract class BaseAdapter<T>(
    private val layoutItemRes: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning a new list triggers a full refresh, but changing the current list in place does
     * not notify the view.
     */
    var itemList: ArrayList<T> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var design: DesignColorSchema? = null

    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder, currentItem: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonVH {
        return CommonVH(
            LayoutInflater.from(parent.context)
                .inflate(layoutItemRes, parent, false)
        )
    }

    override fun getItemCount() = itemList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindViewHolder(holder, itemList[position])
    }
}
