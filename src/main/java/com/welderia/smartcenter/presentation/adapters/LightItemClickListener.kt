package com.welderia.smartcenter.presentation.adapters

import android.view.View
import com.welderia.smartcenter.data.db_entities.DBProgram

/** A tap on a light "most popular" row passes its programme on. */
class LightItemClickListener(private val item: DBProgram, private val listener: (DBProgram) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) = listener(item)
}
