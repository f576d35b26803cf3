/*
 * Shows a list of BookEntity records as RecyclerView cells and passes the tapped book to the
 * itemClick lambda. setItems replaces the backing list wholesale, and every other method reads
 * that same list by position, so positions given to scrollToType or getTypeAt refer to the last
 * list passed in.
 */
package com.dratavia.module.home.book

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.view.BasicRoundView
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.BookEntity
import com.dratavia.module.home.lesson.view.CornerImageView

class HomeBookAdapter(val itemClick:(BookEntity)->Unit):RecyclerView.Adapter<HomeBookAdapter.HomeBookViewHolder>() {

    private val items = arrayListOf<BookEntity>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeBookViewHolder {
        return HomeBookViewHolder(parent.inflateView(R.layout.home_book_cell))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: HomeBookViewHolder, position: Int) {
        holder.run {
            val book = items[position]
            image.loadNormal(book.image,R.drawable.basic_image_holder)
            vip.VISIBLE_OR_GONE(book.isVIP)
            // The looking badge shows only for open books with no record; once a record exists,
            // the star pair takes its place.
            looking.VISIBLE_OR_GONE(book.isOpen&&!book.isRecord)
            star.VISIBLE_OR_GONE(book.isRecord)
            starBac.VISIBLE_OR_GONE(book.isRecord)
            // A null star count draws as zero stars.
            star.star = book.star?:0
            // The border shows for every type except exactly "Phonics", a null type included.
            bac.VISIBLE_OR_GONE(book.type != "Phonics")
            itemView.setOnClickListener {
                itemClick(book)
            }
            title?.text = book.title
            readCount?.text = "${book.readFinishCount}人已读"
        }
    }

    fun setItems(list:List<BookEntity>?){
        // A null list is ignored and keeps the current items, while an empty list clears them.
        list?.run {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }
    }

    // Scrolls past the first book of the given type by one visible page, or back to the start
    fun scrollToType(view:RecyclerView?, s: String?) {
        val index = items.indexOfFirst { it.type==s  }
        (view?.layoutManager as? LinearLayoutManager)?.run {
            // Span of fully visible positions, e.g. positions 2 to 5 fully visible gives 3.
            val number = findLastCompletelyVisibleItemPosition()-findFirstCompletelyVisibleItemPosition()
            // Index 0 or a missing type both go to the top; otherwise, e.g. index 4 with number 3,
            // it scrolls to position 7, one window past the type's first book.
            view?.smoothScrollToPosition(if(index == 0 || index == -1 )0 else index+number)
        }
    }

    fun getTypeAt(integer: Int?): String? {
        // A null position gives null; a position outside the list throws from the list lookup.
        return integer?.let { items[it].type }
    }

    class HomeBookViewHolder(view:View):RecyclerView.ViewHolder(view){
        val image = itemView.findViewById<CornerImageView>(R.id.homeBookCellIV)
        val vip = itemView.findViewById<ImageView>(R.id.homeBookCellVip)
        val looking = itemView.findViewById<ImageView>(R.id.homeBookCellLooking)
        val star = itemView.findViewById<HomeBookStarView>(R.id.homeBookCellStar)
        val starBac = itemView.findViewById<BasicRoundView>(R.id.homeBookCellStarBac)

        val bac = itemView.findViewById<HomeBookBorderView>(R.id.homeBookCellBac)
        val title: TextView? = itemView.findViewById<TextView>(R.id.homeBookCellTitle)
        val readCount: TextView? = itemView.findViewById<TextView>(R.id.homeBookCellRead)
    }

}
