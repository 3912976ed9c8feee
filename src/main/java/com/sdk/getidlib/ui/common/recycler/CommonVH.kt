/*
 * Plain view holder that only wraps an inflated item view.
 */
package com.sdk.getidlib.ui.common.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CommonVH(itemView: View) : RecyclerView.ViewHolder(itemView)
