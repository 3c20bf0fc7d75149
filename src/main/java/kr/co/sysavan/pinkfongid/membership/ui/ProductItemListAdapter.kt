/*
 * Shows a list of DrawableProducts, each row with the title and a purchase button labelled with
 * the price. A button tap hands that product's ProductBundle to the callback. setProducts replaces
 * the list and redraws all rows, so an empty list clears them.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.R

/**
 * One row a product: its title and a purchase button with its price.
 */
class ProductItemListAdapter(
    private val onClickPurchase: (ProductBundle<*>) -> Unit
) : RecyclerView.Adapter<ProductItemListAdapter.ViewHolder>() {

    private var products: List<DrawableProduct> = emptyList()

    fun setProducts(products: List<DrawableProduct>) {
        this.products = products
        notifyDataSetChanged()
    }

    override fun getItemCount() = products.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val product = products[position]
        holder.title.text = product.title
        holder.purchase.text = product.price
        // Rebound each time a holder is reused, so the click carries the bundle of the product now
        // shown.
        holder.purchase.setOnClickListener { onClickPurchase(product.bundle) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both views are looked up once per holder, not on every bind; item_product must contain
         * both ids.
         */
        val title: TextView = view.findViewById(R.id.product_item_title)
        val purchase: Button = view.findViewById(R.id.product_item_purchase)
    }
}
