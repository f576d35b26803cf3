/*
 * Binds each LevelSelect to a level card: three images from its first level config, title texts,
 * word, sentence and feature name/number/unit texts, a rebuilt set of description rows, and a
 * current-level marker. The list and the current level index are fixed when the adapter is
 * constructed. When attached, the adapter turns off child clipping and overscroll on the pager's
 * RecyclerView.
 */
package com.dratavia.module.home.lesson.level

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.LevelSelect

/**
 * index is compared with each item's level field, not with its position in array.
 */
class PathLevelAdapter(private val array: List<LevelSelect>
                       , private val index: Int) : RecyclerView.Adapter<PathLevelAdapter.LevelViewHolder>() {


  override fun onBindViewHolder(holder: LevelViewHolder, position: Int) {
    val levelSelect = array[position]
    // Only the first level config is used, and an empty levelConfigs list throws here.
    val config = levelSelect.courseLevelSelectPage.levelConfigs[0]

    holder.backgroundImage.loadNormal(config.cardBackgroundImage)
    holder.middleImage.loadNormal(config.cardMiddleImage)
    holder.bottomImage.loadNormal(config.cardBottomImage)

    val levelInfo = levelSelect.levelInfo

    holder.title.text = levelInfo.title
    holder.subTitle.text = levelInfo.subTitle

    holder.wordName.text = levelInfo.wordName
    holder.sentenceName.text = levelInfo.sentenceName
    holder.featureName.text = levelInfo.featureName

    holder.wordNum.text = levelInfo.wordNum
    holder.wordUnit.text = levelInfo.wordUnits

    holder.sentenceNum.text = levelInfo.sentenceNum
    holder.sentenceUnit.text = levelInfo.sentenceUnits

    holder.featureNum.text = levelInfo.featureNum
    holder.featureUnit.text = levelInfo.featureUnits

    // Holders are recycled, so rows from an earlier item must be removed before this item's rows
    // are added.
    holder.descriptionContainer.removeAllViews()

    levelSelect.levelDescription.forEach {
      // With a null root the row's own XML layout params are not applied. The explicit params give
      // a fixed width from pt_280 and a wrap-content height.
      holder.descriptionContainer.addView(LayoutInflater.from(holder.descriptionContainer.context).inflate(R.layout.home_level_des, null).apply {
        findViewById<TextView>(R.id.homeLevelDesTitle).text = it
      }, ViewGroup.LayoutParams(holder.itemView.context.dimenInt(R.dimen.pt_280), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // The marker is shown only on the card whose level equals the current level index; every other
    // card hides it.
    holder.currentIndicator.VISIBLE_OR_GONE(index == levelSelect.level)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LevelViewHolder {
    return LevelViewHolder(parent.inflateView(R.layout.home_fragment_level))
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    // Turning off clipping lets content drawn outside a child's bounds, such as shifted or scaled
    // neighbour pages, stay visible.
    recyclerView.clipChildren = false
    recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
  }

  override fun getItemCount(): Int {
    return array.size
  }

  /**
   * Every view is looked up once per holder, so binding does no tree searches.
   */
  class LevelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val backgroundImage = view.findViewById<ImageView>(R.id.homeLevelItemBac)
    val middleImage = view.findViewById<ImageView>(R.id.homeLevelItemMiddleImage)
    val bottomImage = view.findViewById<ImageView>(R.id.homeLevelBottomImage)
    val title = view.findViewById<TextView>(R.id.homeLevelItemTitle)
    val subTitle = view.findViewById<TextView>(R.id.homeLevelItemSubTitle)

    val wordName = view.findViewById<TextView>(R.id.homeLevelItemWordName)
    val sentenceName = view.findViewById<TextView>(R.id.homeLevelItemSentenceName)
    val featureName = view.findViewById<TextView>(R.id.homeLevelItemFeatureName)

    val wordNum = view.findViewById<TextView>(R.id.homeLevelItemWordNum)
    val wordUnit = view.findViewById<TextView>(R.id.homeLevelItemWordUnit)

    val sentenceNum = view.findViewById<TextView>(R.id.homeLevelItemSentenceNum)
    val sentenceUnit = view.findViewById<TextView>(R.id.homeLevelItemSentenceUnit)

    val featureNum = view.findViewById<TextView>(R.id.homeLevelItemFeatureNum)
    val featureUnit = view.findViewById<TextView>(R.id.homeLevelItemFeatureUnit)

    val descriptionContainer = view.findViewById<LinearLayout>(R.id.homeLevelItemDes)

    val currentIndicator = view.findViewById<ImageView>(R.id.homeLevelCurrent)
  }
}
