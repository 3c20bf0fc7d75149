/*
 * Shows a membership screen as a RecyclerView of five fixed rows: empty header, product list,
 * banner, notice list and footer, where each row's position equals its ViewType value. The rows
 * exist only while the product list is non-empty. setProducts and setNotices fill the two backing
 * lists and send the matching change notifications. onCreateViewHolder picks a holder class for
 * each view type and gives it the constructor's click callbacks, and onBindViewHolder hands each
 * holder its data. The product and notice rows each hold a nested vertical RecyclerView with its
 * own adapter, and the footer wires its callbacks and hides a divider when its terms links do not
 * fit the width.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice

/**
 * Each constructor callback is passed unchanged to the holder that owns the matching view;
 * onClickPlusService and onClickOpensource default to doing nothing.
 */
class ProductListAdapter(
    private val onClickPurchase: (ProductBundle<*>) -> Unit,
    private val onClickItemAboutDifferences: () -> Unit,
    private val onClickBanner: () -> Unit,
    private val onClickNotice: (String) -> Unit,
    private val onClickHidden: () -> Unit,
    private val onClickContact: () -> Unit,
    private val onClickRestore: () -> Unit,
    private val onClickPinkfongService: () -> Unit,
    private val onClickInteractiveService: () -> Unit,
    private val onClickPlusService: () -> Unit = {},
    private val onClickPrivacy: () -> Unit,
    private val onClickOpensource: () -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Holds no duplicates after setProducts and is non-empty whenever rows exist, so the footer's
    // products.first() in onBindViewHolder always finds an element.
    private val products: MutableList<DrawableProduct> = mutableListOf()

    // Kept across setProducts calls, but its contents are drawn only while products make the rows
    // exist.
    private val notices: MutableList<Notice> = mutableListOf()

    init {
        if (products.isNotEmpty()) products.clear()
        if (notices.isNotEmpty()) notices.clear()
        notifyDataSetChanged()
    }

    // Each constant's value is also its fixed row position. fromInt throws NoSuchElementException,
    // from first, for a value that has no constant.
    enum class ViewType(val value: Int) {
        EMPTY_TYPE(0),
        PRODUCT_TYPE(1),
        BANNER_TYPE(2),
        NOTICE_TYPE(3),
        BOTTOM_AREA_TYPE(4);

        companion object {
            fun fromInt(value: Int) = values().first { it.value == value }
        }
    }

    // Either all five rows or none, so setting notices alone never makes rows appear.
    override fun getItemCount() = if (products.isNotEmpty()) VIEW_TYPE_COUNT else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            // Row 0 reuses ProductViewHolder with the empty layout. onBindViewHolder has no branch
            // for position 0, so this holder's bind, and with it its click listener, is never run.
            ViewType.EMPTY_TYPE.value -> {
                ProductViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.content_product_empty_view, parent, false),
                    onClickPurchase,
                    onClickItemAboutDifferences
                )
            }
            ViewType.PRODUCT_TYPE.value -> {
                ProductViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.content_product_view, parent, false),
                    onClickPurchase,
                    onClickItemAboutDifferences
                )
            }
            ViewType.BANNER_TYPE.value -> {
                ProductBannerViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.content_banner_view, parent, false),
                    onClickBanner
                )
            }
            ViewType.NOTICE_TYPE.value -> {
                NoticeViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.content_notice_view, parent, false),
                    onClickNotice
                )
            }
            ViewType.BOTTOM_AREA_TYPE.value -> {
                FooterViewHolder(
                    onClickHidden = onClickHidden,
                    onClickContact = onClickContact,
                    onClickRestore = onClickRestore,
                    onClickPinkfongService = onClickPinkfongService,
                    onClickInteractiveService = onClickInteractiveService,
                    onClickPlusService = onClickPlusService,
                    onClickPrivacy = onClickPrivacy,
                    onClickOpensource = onClickOpensource,
                    view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.content_footer_view, parent, false)
                )
            }
            else -> throw IllegalArgumentException()
        }

    // Branches on position rather than on the holder's view type. This works because
    // getItemViewType makes the two equal, so each cast meets the holder class created for that
    // type.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (position) {
            ViewType.PRODUCT_TYPE.value -> (holder as ProductViewHolder).bind(products)
            ViewType.BANNER_TYPE.value -> (holder as ProductBannerViewHolder).bind()
            ViewType.NOTICE_TYPE.value -> (holder as NoticeViewHolder).bind(notices)
            ViewType.BOTTOM_AREA_TYPE.value -> (holder as FooterViewHolder).bind(products.first().isPtv)
        }
    }

    // Hosts the nested product list and the link that explains the differences between products.
    class ProductViewHolder(
        view: View,
        private val onClickPurchase: (ProductBundle<*>) -> Unit,
        private val onClickItemAboutDifferences: () -> Unit
    ) : RecyclerView.ViewHolder(view) {

        private val productItemListView: RecyclerView =
            view.findViewById(R.id.product_item_list)

        /**
         * Created once per holder and reused on every bind; a purchase click passes the chosen
         * bundle straight to onClickPurchase.
         */
        private val productItemListAdapter: ProductItemListAdapter = ProductItemListAdapter {
            onClickPurchase(it)
        }

        private val productItemAboutDifferences: TextView =
            view.findViewById(R.id.product_item_about_differences_more)

        /**
         * Gives the whole product list to the inner adapter, then reattaches that adapter and a
         * new vertical layout manager on each bind. setHasFixedSize(false) lets the inner list's
         * size follow its contents.
         */
        fun bind(item: List<DrawableProduct>) {
            productItemListAdapter.setProducts(item)
            productItemListView.apply {
                adapter = productItemListAdapter
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                setHasFixedSize(false)
            }

            productItemAboutDifferences.setOnClickListener {
                onClickItemAboutDifferences()
            }

        }
    }

    class ProductBannerViewHolder(
        view: View,
        private val onClickBanner: () -> Unit
    ) : RecyclerView.ViewHolder(view) {

        private val bannerView: LinearLayout = view.findViewById(R.id.banner_view)

        fun bind() {
            bannerView.setOnClickListener {
                onClickBanner()
            }
        }
    }

    // onClickNotice is captured only by the inner adapter's lambda, so it needs no field.
    class NoticeViewHolder(
        view: View,
        onClickNotice: (String) -> Unit
    ) : RecyclerView.ViewHolder(view) {

        private val noticeList: RecyclerView =
            view.findViewById(R.id.notice_item_list)

        private val noticeListAdapter: NoticeListAdapter = NoticeListAdapter {
            onClickNotice(it)
        }

        /**
         * Replaces the inner adapter's notices, then attaches the adapter and a fresh vertical
         * layout manager, as the product holder does.
         */
        fun bind(notices: List<Notice>) {
            noticeListAdapter.setNotices(notices)
            noticeList.apply {
                adapter = noticeListAdapter
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            }
        }
    }

    // Looks up every footer view once at creation. bind attaches a listener to each clickable
    // view.
    class FooterViewHolder(
        view: View,
        private val onClickHidden: () -> Unit,
        private val onClickContact: () -> Unit,
        private val onClickRestore: () -> Unit,
        private val onClickPinkfongService: () -> Unit,
        private val onClickInteractiveService: () -> Unit,
        private val onClickPlusService: () -> Unit = {},
        private val onClickPrivacy: () -> Unit,
        private val onClickOpensource: () -> Unit = {}
    ) : RecyclerView.ViewHolder(view) {

        private val hiddenArea: View = view.findViewById(R.id.hidden_area)

        private val contact: ImageView = view.findViewById(R.id.contact)

        private val restore: ImageView = view.findViewById(R.id.restore)

        private val pinkfongService: TextView = view.findViewById(R.id.pinkfong_service)

        private val interactiveService: TextView = view.findViewById(R.id.interactive_service)

        private val plusService: TextView = view.findViewById(R.id.plus_service)

        private val privacy: TextView = view.findViewById(R.id.privacy)

        private val opensourceDivider: View = view.findViewById(R.id.divider_3)

        private val opensource: TextView = view.findViewById(R.id.opensource)

        private val tosLine1: View = view.findViewById(R.id.tos_line_1)

        private val tosLine2: View = view.findViewById(R.id.tos_line_2)

        private val tosMidDivider: View = view.findViewById(R.id.divider_2)

        private val tosFlow: View = view.findViewById(R.id.tos_flow)

        init {
            // Hide the middle divider when the terms links do not fit on a single line
            tosFlow.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val resources = itemView.resources
                // Read on each layout change, so the sizes always come from the current resources.
                val dividerMargin = resources.getDimensionPixelSize(R.dimen.content_footer_view_divider_margin_start)
                val dividerWidth = resources.getDimensionPixelSize(R.dimen.content_footer_view_divider_width)

                // Both terms lines with the divider and its margins; a visible opensource link adds
                // its own divider and margins.
                var totalTosWidth = tosLine1.width + dividerMargin + dividerWidth + dividerMargin + tosLine2.width

                // The opensource link adds one more divider with its margin on both sides, besides
                // its own width.
                if (opensource.isVisible) {
                    // opensource view is visible
                    totalTosWidth += (dividerWidth + dividerMargin + dividerMargin + opensource.width)
                }

                // The divider is hidden when the content is wider than the flow.
                val widthDiff = (right - left) - totalTosWidth
                // Worked example: line widths 100 and 120, margin 8 and divider width 1 give 237.
                // A flow 230 wide gives -7, so the divider is GONE. A visible opensource link 60
                // wide adds 77, for 314.
                val newVisibility = if (widthDiff >= 0) View.VISIBLE else View.GONE
                // Writes the visibility only when it changes, so a layout pass does not set a
                // value that is already in place.
                if (tosMidDivider.visibility != newVisibility) {
                    tosMidDivider.visibility = newVisibility
                }
            }
        }

        // Listeners are set again on every bind, each calling the callback of the same name.
        fun bind(isPtv: Boolean) {
            hiddenArea.setOnClickListener {
                onClickHidden()
            }

            contact.setOnClickListener {
                onClickContact()
            }

            restore.setOnClickListener {
                onClickRestore()
            }

            pinkfongService.setOnClickListener {
                onClickPinkfongService()
            }

            interactiveService.setOnClickListener {
                onClickInteractiveService()
            }

            plusService.setOnClickListener {
                onClickPlusService()
            }

            privacy.setOnClickListener {
                onClickPrivacy()
            }

            opensource.setOnClickListener {
                onClickOpensource()
            }

            // The link and its divider are only ever made visible here. Once visible, the init
            // listener counts the link's width in the next layout.
            if (isPtv) {
                opensourceDivider.isVisible = true
                opensource.isVisible = true
            }
        }
    }

    // Null becomes empty. toSet() drops duplicate products but keeps the order of first
    // occurrence. The product row is refreshed, or all rows come or go when the row count changes.
    fun setProducts(items: List<DrawableProduct>?) {
        // The count is read before the list changes so the cases can be told apart. A change from
        // 5 rows to 5 refreshes row 1, from 0 to 5 inserts rows 0 to 4, and from 5 to 0 removes
        // them.
        val oldCount = itemCount
        products.clear()
        products.addAll(items?.toSet() ?: emptySet())
        when {
            oldCount == itemCount -> notifyItemChanged(ViewType.PRODUCT_TYPE.value)
            oldCount == 0 -> notifyItemRangeInserted(0, itemCount)
            else -> notifyItemRangeRemoved(0, oldCount)
        }
    }

    // Null becomes empty. Duplicates are kept here, unlike in setProducts, and only row 3 is
    // refreshed.
    fun setNotices(items: List<Notice>?) {
        notices.clear()
        notices.addAll(items ?: emptyList())
        notifyItemChanged(ViewType.NOTICE_TYPE.value)
    }

    // Positions 0 to 4 map one-to-one onto the ViewType values. Any other position throws, which
    // matches the item count of at most VIEW_TYPE_COUNT.
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                ViewType.EMPTY_TYPE.value
            }
            1 -> {
                ViewType.PRODUCT_TYPE.value
            }
            2 -> {
                ViewType.BANNER_TYPE.value
            }
            3 -> {
                ViewType.NOTICE_TYPE.value
            }
            4 -> {
                ViewType.BOTTOM_AREA_TYPE.value
            }
            else -> {
                throw IllegalArgumentException()
            }
        }
    }

    companion object {
        /**
         * Row count when products exist; it matches the five ViewType constants and the positions
         * getItemViewType accepts.
         */
        private const val VIEW_TYPE_COUNT = 5
    }
}
