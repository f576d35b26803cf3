/*
 * Shows a two-step picker over the given GiftUnit list: one row of distinct levels and one row of
 * the distinct units at the chosen level. Tapping a level rebuilds the unit adapter for that
 * level. Tapping a unit reports the level currently marked in LevelAdapter plus that unit to the
 * listener, then dismisses. Placement, starting level and preselected unit are read from the
 * "top", "level" and "unit" arguments, which must be set before initViews runs.
 */
package com.dratavia.module.gift

import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.gift.bean.GiftUnit
import kotlinx.android.synthetic.main.gift_dialog_level.*

class GiftLevelDialog : BaseDialog<List<GiftUnit>>() {

    // Receives (level, unit). It is cleared in releaseViews so the dialog drops the caller's
    // lambda once its views are released.
    private var onSelectListener: ((Int, Int) -> Unit)? = null
    private var selectedUnit = 0

    override fun getLayoutId(): Int {
        return R.layout.gift_dialog_level
    }

    override fun initViews() {
        dialog?.window?.setDimAmount(0f)
        val layoutParams = basicRoundView2.layoutParams as ConstraintLayout.LayoutParams
        // The "top" argument becomes the panel's top margin as given, with no unit conversion, and
        // 0 when absent.
        layoutParams.setMargins(0, arguments?.getInt("top", 0) ?: 0, 0, 0)
        basicRoundView2.layoutParams = layoutParams

        val currentLevel = arguments?.getInt("level", 0) ?: 0
        selectedUnit = arguments?.getInt("unit", 1) ?: 1

        data?.run {
            // distinct keeps first-seen order, so units with levels [1, 1, 3, 1] give the level
            // row [1, 3].
            val levels = map { it.level }.distinct()
            giftDialogLevel.adapter = LevelAdapter(levels, currentLevel) { level ->
                // The previously chosen unit stays marked only on its own level
                giftDialogUnit.adapter = UnitAdapter(filter {
                    it.level == level
                }.map { it.unit }.distinct(), if (currentLevel == level) selectedUnit else -1) { unit ->
                    onSelectListener?.invoke(
                        (giftDialogLevel.adapter as LevelAdapter).selectedLevel,
                        unit
                    )
                    dismiss()
                }
            }
            // The first unit list follows the starting level. If no unit has that level, the row
            // is empty until a level is tapped.
            giftDialogUnit.adapter = UnitAdapter(filter {
                it.level == currentLevel
            }.map { it.unit }.distinct(), selectedUnit) { unit ->
                onSelectListener?.invoke(
                    (giftDialogLevel.adapter as LevelAdapter).selectedLevel,
                    unit
                )
                dismiss()
            }
        }
    }

    fun setOnSelectListener(listener: ((Int, Int) -> Unit)): GiftLevelDialog {
        this.onSelectListener = listener
        return this
    }

    override fun releaseViews() {
        onSelectListener = null
    }

    override fun isCancelable(): Boolean {
        return true
    }

    override fun isImmersive(): Boolean {
        return true
    }

    class LevelAdapter(
        val array: List<Int>,
        currentLevel: Int,
        val onClick: ((Int) -> Unit)
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Set on each tap before onClick runs, so a later unit tap reports the newly tapped level
         * rather than the starting one.
         */
        var selectedLevel = currentLevel

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(parent.inflateView(R.layout.gift_item_level)) {}
        }

        override fun getItemCount(): Int {
            return array.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemView = holder.itemView as RoundTextView
            itemView.text = if (array[position] == 0) "Level K" else "Level ${array[position]}"
            itemView.isSelected = selectedLevel == array[position]
            itemView.setOnClickListener {
                selectedLevel = array[position]
                // A full rebind is needed so the previously selected item also redraws and loses
                // its selected state.
                notifyDataSetChanged()
                onClick.invoke(array[position])
            }
        }
    }

    class UnitAdapter(
        val array: List<Int>,
        private val selectedUnit: Int,
        val onUnitClick: ((Int) -> Unit)
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(parent.inflateView(R.layout.gift_item_unit)) {}
        }

        override fun getItemCount(): Int {
            return array.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemView = holder.itemView as RoundTextView
            itemView.text = "Unit ${array[position]}"
            // Only an exact match is marked. For levels other than the starting one the dialog
            // passes -1, so no unit is marked there.
            itemView.isSelected = selectedUnit == array[position]
            itemView.setOnClickListener {
                onUnitClick.invoke(array[position])
            }
        }
    }
}
