/*
 * Feeds an ExpandableListView from BookMeta and draws the current section and chapter bold in a
 * highlight colour. The setters only store the ids and notify nothing, so the rows change only
 * when the list next binds them. Group and child ids are plain positions, not stable ids.
 */
package com.sylanix.apps.en.india.history.view

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.sylanix.apps.en.india.history.data.BookMeta

/** Drawer contents: sections as groups, chapter titles as children; ids are 1-based. */
class NavMenuAdapter(private val activity: Activity, private val bookMeta: BookMeta,
                     private var sectionId: Int, private var chapterId: Int) : BaseExpandableListAdapter() {

    fun setSectionId(sectionId: Int) {
        this.sectionId = sectionId
    }

    fun setChapterId(chapterId: Int) {
        this.chapterId = chapterId
    }

    override fun getGroupCount() = bookMeta.sections.size
    override fun getChildrenCount(groupPosition: Int) = bookMeta.sections[groupPosition].chapters.size
    override fun getGroup(groupPosition: Int): Any = bookMeta.sections[groupPosition].title
    override fun getChild(groupPosition: Int, childPosition: Int): Any = bookMeta.sections[groupPosition].chapters[childPosition]
    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()
    override fun hasStableIds() = false
    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View =
        row(android.R.layout.simple_expandable_list_item_1, convertView, parent,
                bookMeta.sections[groupPosition].title, groupPosition + 1 == sectionId)

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View =
        row(android.R.layout.simple_list_item_1, convertView, parent, bookMeta.sections[groupPosition].chapters[childPosition],
                groupPosition + 1 == sectionId && childPosition + 1 == chapterId)

    private fun row(layout: Int, convertView: View?, parent: ViewGroup?, text: String, current: Boolean): View {
        // The framework rows are a bare TextView; its tag keeps its own colours.
        val view = (convertView ?: activity.layoutInflater.inflate(layout, parent, false).also {
            // The tag is set only on first inflation, and recycled rows keep it, so the original
            // colours stay at hand.
            it.tag = (it as TextView).textColors
        }) as TextView
        view.text = text
        view.typeface = if (current) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // Plain rows get the saved colours back, which clears a highlight left on a recycled row.
        view.setTextColor(if (current) ColorStateList.valueOf(HIGHLIGHT) else view.tag as ColorStateList)
        return view
    }

    companion object {
        private val HIGHLIGHT = Color.parseColor("#C2185B")
    }
}
