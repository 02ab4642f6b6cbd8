/*
 * Store entries. PagerData carries the text every entry shows, BookData adds the book's own
 * fields, and CategoryData groups entries under a tab title.
 */
package com.sylanix.apps.en.india.history.data

/** One entry of a store category. */
open class PagerData(val title: String, val desc: String)

class BookData(val id: Int, title: String, val author: String, desc: String, val published: String) : PagerData(title, desc)

class CategoryData(val title: String = "", val pageData: List<PagerData> = listOf())

/** The store's tabs, in the order of store-en.json. */
class StoreData(val categories: List<CategoryData> = listOf())
