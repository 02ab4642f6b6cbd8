/*
 * Shows one store tab as a list: the books of the category at tabIndex, or, for the category
 * titled "Our Games", promoted apps loaded from a JSON feed. onCreate resolves the category from
 * the application's store data, sets up the shared image loader and casts the host activity to
 * both delegate interfaces. onCreateView then picks the adapter. The promo path flattens the
 * feed's sections into one AppDataPromo list, in which each section title is followed by its apps,
 * and view types 0 and 1 choose the layout per row. In both lists a tap plays a scale animation
 * and calls the delegate only when the animation ends.
 */
package com.sylanix.apps.en.india.history.view

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.en.india.history.R
import com.sylanix.apps.en.india.history.ReaderApplication
import com.sylanix.apps.en.india.history.data.BookData
import com.sylanix.apps.en.india.history.data.CategoryData
import com.sylanix.apps.en.india.history.data.PagerData
import com.sylanix.apps.en.india.history.delegates.LaunchBookDelegate
import com.sylanix.apps.en.india.history.delegates.LaunchPromoDelegate
import com.sylanix.apps.en.india.history.dpToPixel
import com.sylanix.apps.en.india.history.httpGetJSON
import com.sylanix.apps.en.india.history.showImage
import org.json.JSONObject

class CategoryFragment : Fragment() {

    /**
     * A value of -1 means unset; newInstance assigns it directly.
     */
    private var tabIndex = -1
    private var category = CategoryData()
    private var hideAdBanner = false
    /**
     * Lazy, so the first read happens in onCreate once the fragment has an activity; the cast
     * throws if the application is not a ReaderApplication.
     */
    private val app by lazy {activity?.application as ReaderApplication}
    private var imageOptions: DisplayImageOptions? = null
    private val imageLoader = ImageLoader.getInstance()
    private var delegateBook: LaunchBookDelegate? = null
    /**
     * Public and mutable, but onCreate overwrites it with the host activity.
     */
    var delegateAppPromo: LaunchPromoDelegate? =  null

    companion object {
        /**
         * The index goes both into the field and into the "INDEX" argument, because the field
         * resets when the system recreates the fragment and only the arguments survive.
         */
        fun newInstance(index: Int): CategoryFragment {
            val fragment = CategoryFragment()
            fragment.tabIndex = index
            val bundle = Bundle().apply { putInt("INDEX", index) }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment recreated by the system starts with tabIndex at -1, so the index is read back
        // from the arguments.
        if(tabIndex == -1){
            tabIndex = requireArguments().getInt("INDEX")
        }
        // This throws if tabIndex is beyond the loaded categories.
        category = app.storeData.categories[tabIndex]

        // ImageLoader is a process-wide singleton, so it is initialised only if no earlier caller
        // has done so.
        if (!imageLoader.isInited) {
            imageLoader.init(ImageLoaderConfiguration.Builder(activity).build())
        }
        // Bitmaps are cached in memory and on disk and decoded at full 32-bit colour.
        imageOptions =
            DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build()

        // The banner stays hidden if either ads flag is set.
        hideAdBanner = app.adsRemovedBannerPref || app.adsRemoved

        // Both casts throw ClassCastException unless the host activity implements
        // LaunchBookDelegate and LaunchPromoDelegate.
        delegateBook = activity as LaunchBookDelegate
        delegateAppPromo = activity as LaunchPromoDelegate
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val fragmentView = inflater.inflate(R.layout.fragment_category, container, false)
        val checkConnectionLayout = fragmentView.findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout)
        val mRecyclerView = fragmentView.findViewById<RecyclerView>(R.id.fragment_category_home_list)
        // The view is rebuilt on each onCreateView, so the banner must be hidden again here
        // whenever the flag is set.
        if (hideAdBanner) fragmentView.findViewById<RelativeLayout>(R.id.fragment_category_remove_ads_banner).visibility = View.GONE
        // An exact title match is the only route to the promo list; every other category shows
        // books.
        if(app.storeData.categories[tabIndex].title == "Our Games"){
            if(app.isDeviceOnline()) {
                // Posting to the main looper defers the request until after this method has
                // returned the view. If the request fails, returns a status other than 200 or
                // yields no body, no adapter is set.
                Handler(Looper.getMainLooper()).post {
                    activity?.let {
                        httpGetJSON(appContext = it, url = "https://books-cdn.example/books/store/promo_reader_en.json") { httpSuccess, statusCode, response, _ ->
                            if (httpSuccess && statusCode == 200 && response != null) {
                                // response JSON
                                val mListOfApps = mutableListOf<AppDataPromo>()
                                // The feed is expected to be an object with a "sections" array,
                                // where each section has a "title" and an "apps" array.
                                val sections = response.getJSONArray("sections")
                                for (i in 0 until sections.length()) {
                                    val section = sections.getJSONObject(i)
                                    // Worked example: sections A with two apps and B with one app
                                    // give the list [A, app, app, B, app], which has five rows.
                                    val promo = AppDataPromo()
                                    promo.setSection(section.getString("title"))
                                    mListOfApps.add(promo)
                                    val apps = section.getJSONArray("apps")
                                    for (j in 0 until apps.length()) {
                                        val appPromo = AppDataPromo()
                                        // This local shadows the fragment's app property inside
                                        // the loop.
                                        val app = apps.getJSONObject(j)
                                        appPromo.setApp(app)
                                        mListOfApps.add(appPromo)
                                    }
                                }
                                populateAppListView(mListOfApps, fragmentView)
                            }
                        }
                    }

                }
            }else{
                // When offline, only the connection notice is shown and the list gets no adapter.
                checkConnectionLayout.visibility = View.VISIBLE
            }
        }else{
            checkConnectionLayout.visibility = View.GONE
            // delegateBook is set in onCreate, so the adapter is normally created here.
            mRecyclerView.adapter = delegateBook?.let {BookPreviewListAdapter(delegates = it) }
        }

        return fragmentView
    }

    /**
     * Inner, so it reads the fragment's category, imageOptions, tabIndex and activity at bind time
     * rather than copying them.
     */
    private inner class BookPreviewListAdapter(private val delegates: LaunchBookDelegate) :
        RecyclerView.Adapter<BookPreviewViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookPreviewViewHolder {
            return BookPreviewViewHolder(
                LayoutInflater.from(
                    context
                ).inflate(R.layout.fragment_book_view, parent, false),
                category,
                delegates,
                activity
            )
        }

        override fun onBindViewHolder(holderBookPreview: BookPreviewViewHolder, position: Int) {
            // The position indexes category.pageData directly, matching getItemCount.
            val pageData = category.pageData[position]
            // If the options are null or the fragment is detached, binding is skipped and the row
            // keeps whatever it showed before.
            imageOptions?.let{ opts ->
                activity?.let {
                    holderBookPreview.setData(pageData, tabIndex, imageLoader, opts, it)
                }
            }
        }

        override fun getItemCount(): Int = category.pageData.size
    }

    /**
     * Nested rather than inner, so the category and delegate come in through the constructor.
     */
    class BookPreviewViewHolder(
        rootView: View,
        category: CategoryData,
        delegate: LaunchBookDelegate,
        activity: FragmentActivity?
    ) : RecyclerView.ViewHolder(rootView) {

        var thumbnail: ImageView = rootView.findViewById(R.id.fragment_book_thumbnail_img)
        var titleTextView: TextView = rootView.findViewById(R.id.fragment_book_title_txt)
        var authorTextView: TextView = rootView.findViewById(R.id.fragment_book_author_txt)
        var descTextView: TextView = rootView.findViewById(R.id.fragment_book_desc_txt)
        var readNowTextView: TextView = rootView.findViewById(R.id.fragment_book_readNow_Txt)

        init {
            // The listener is attached once per holder. adapterPosition is read when the animation
            // ends, so it reflects the row the holder shows at that moment.
            rootView.setOnClickListener {
                val animScale = AnimationUtils.loadAnimation(activity, R.anim.button_click)
                animScale.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        delegate.bookClicked(category, adapterPosition)
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })

                rootView.startAnimation(animScale)
            }
        }

        fun setData(
            pageData: PagerData,
            tabIndex: Int,
            imageLoader: ImageLoader,
            imageOptions: DisplayImageOptions,
            activity: FragmentActivity
        ) {
            // The "read now" label appears only in the first tab.
            readNowTextView.visibility = if (tabIndex == 0) View.VISIBLE else View.GONE
            titleTextView.text = pageData.title
            descTextView.text = pageData.desc
            // This default author stays only for entries that are not BookData; book rows
            // overwrite it on the next lines.
            authorTextView.text = "Alex Writer"
            when (pageData) {
                is BookData -> {
                    authorTextView.text = pageData.author
                    // The thumbnail URL is the book id with ".png" appended.
                    imageLoader.displayImage(
                        "https://books-cdn.example/books/store/english/" + pageData.id + ".png",
                        thumbnail,
                        imageOptions
                    )
                    // The existing layout params are changed in place to 80 by 105 dp converted to
                    // pixels, and requestLayout makes the change take effect.
                    val params: ViewGroup.LayoutParams = thumbnail.layoutParams
                    params.height = activity.dpToPixel(dp = 105F).toInt()
                    params.width = activity.dpToPixel(dp = 80F).toInt()
                    thumbnail.requestLayout()
                }
                else -> {}
            }
        }
    }

    /**
     * The adapter is attached on the UI thread. Nothing happens if the fragment is no longer
     * attached to an activity.
     */
    private fun populateAppListView(mListOfApps: MutableList<AppDataPromo>, fragmentView: View) {
        activity?.runOnUiThread {
            val listView =
                fragmentView.findViewById<RecyclerView>(R.id.fragment_category_home_list)
            listView.adapter = object :
                RecyclerView.Adapter<AppPromoViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): AppPromoViewHolder {
                    // Type 0 inflates the app row and any other type inflates the section title,
                    // matching getItemViewType below.
                    return if (viewType == 0) {
                        AppPromoViewHolder(
                            LayoutInflater.from(
                                context
                            ).inflate(R.layout.fragment_promo_app, parent, false),
                            viewType,
                            activity!!,
                            delegateAppPromo,
                            mListOfApps
                        )
                    } else {
                        AppPromoViewHolder(
                            LayoutInflater.from(
                                context
                            ).inflate(R.layout.fragment_promo_title, parent, false),
                            viewType,
                            activity!!,
                            delegateAppPromo,
                            mListOfApps
                        )
                    }
                }

                override fun onBindViewHolder(holder: AppPromoViewHolder, position: Int) {
                    val appData = mListOfApps[position]
                    // activity!! throws if a row binds after the fragment has detached.
                    holder.setAppData(appData, activity!!)

                }

                override fun getItemCount(): Int = mListOfApps.size
                override fun getItemViewType(position: Int): Int {
                    // App entries are type 0 and section titles are type 1.
                    return if (mListOfApps[position].isApp()) 0
                    else 1
                }
            }
        }
    }

    /**
     * Only promoTitle is assigned for title rows (type 1). The other three fields exist only for
     * app rows, and reading them on a title holder throws UninitializedPropertyAccessException.
     * setAppData reads them only when isApp is true, which lines up because the view type comes
     * from isApp.
     */
    class AppPromoViewHolder(
        rootView: View,
        viewType: Int,
        activity: FragmentActivity,
        delegateAppPromo: LaunchPromoDelegate?,
        mListOfApps: MutableList<AppDataPromo>
    ) :
        RecyclerView.ViewHolder(rootView) {
        lateinit var promoTitle: TextView
        lateinit var promoSubTitle: TextView
        lateinit var promoAppRating: ImageView
        lateinit var promoAppIcon: ImageView

        init {
            if (viewType == 1) {
                promoTitle = rootView.findViewById<TextView>(R.id.promoTitle)
            } else {
                promoTitle = rootView.findViewById<TextView>(R.id.fragment_promo_app_title)
                promoSubTitle = rootView.findViewById<TextView>(R.id.fragment_promo_app_subtitle)
                promoAppRating = rootView.findViewById<ImageView>(R.id.fragment_promo_app_rating)
                promoAppIcon = rootView.findViewById<ImageView>(R.id.fragment_promo_app_icon)
            }
            rootView.setOnClickListener {
                val animScale = AnimationUtils.loadAnimation(activity, R.anim.button_click)
                animScale.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // Title rows get this listener as well and pass whatever id their entry
                        // holds; only setApp(JSONObject) ever fills the id.
                        delegateAppPromo?.promoClicked(mListOfApps[adapterPosition].getId())

                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })

                rootView.startAnimation(animScale)
            }
        }

        fun setAppData(
            appDataPromo: AppDataPromo,
            activity: FragmentActivity,
        ) {
            if (appDataPromo.isApp()) {
                promoTitle.text = appDataPromo.getTitle()
                promoSubTitle.text = appDataPromo.getSubTitle()
                activity.showImage(
                    url = "https://books-cdn.example/promo/" + appDataPromo.getImg(), promoAppIcon
                )
                // Ratings 9 and 10 have their own drawables; any other value, higher or lower,
                // shows the rating-eight image.
                when(appDataPromo.getRating()){
                    9 -> promoAppRating.setImageResource(R.drawable.rating_nine)
                    10 -> promoAppRating.setImageResource(R.drawable.rating_ten)
                    else -> promoAppRating.setImageResource(R.drawable.rating_eight)
                }

            } else {
                promoTitle.text = appDataPromo.getTitle()
            }
        }
    }

    /**
     * One row of the promo list. setSection marks it as a title, and setApp(JSONObject) fills
     * every app field from the required keys "title", "subtitle", "id", "img_url" and "rating",
     * each of which throws JSONException if it is absent.
     */
    class AppDataPromo {
        private var title = ""
        private var subTitle = ""
        private var isApp = false
        private var id: String = ""
        private var img_url = ""
        /**
         * Defaults to 10 until setApp reads "rating".
         */
        private var rating: Int = 10
        fun setApp(app: JSONObject) {
            this.isApp = true
            this.title = app.getString("title")
            this.subTitle = app.getString("subtitle")
            this.id = app.getString("id")
            this.img_url = app.getString("img_url")
            this.rating = app.getInt("rating")
        }

        fun setSection(title: String) {
            this.isApp = false
            this.title = title
        }

        fun getRating(): Int = this.rating

        fun setRating(rating: Int) {
            this.rating = rating
        }

        fun getImg(): String = this.img_url

        fun setImg(img: String) {
            this.img_url = img
        }

        fun getId(): String = this.id

        fun setId(id: String) {
            this.id = id
        }

        fun isApp(): Boolean = this.isApp

        /**
         * This overload only flips the flag and leaves the other fields as they were.
         */
        fun setApp(isApp: Boolean) {
            this.isApp = isApp
        }

        fun getTitle(): String = this.title

        fun setTitle(title: String) {
            this.title = title
        }

        fun getSubTitle(): String = this.subTitle

        fun setSubTitle(subTitle: String) {
            this.subTitle = subTitle
        }

    }

    /**
     * Sets the flag and hides the banner only while the view exists; without a view nothing
     * changes and the call returns null.
     */
    fun hideRemoveAdBanner() = view?.let {
        hideAdBanner = true
        it.findViewById<RelativeLayout>(R.id.fragment_category_remove_ads_banner).visibility =
            View.GONE
    }
}
