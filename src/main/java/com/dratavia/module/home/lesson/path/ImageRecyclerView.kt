/*
 * Shows one large downloaded image as an endless strip of 15 tiles, decoding only the tiles being
 * shown through a BitmapRegionDecoder. loadImage either shows a fallback ImageView or has Glide
 * download the file, then loadRegionDecoder builds the decoder and hands it to ImageAdapter, which
 * sizes each item from the image's proportions. Each ImageViewHolder decodes its tile on the IO
 * dispatcher and sets the bitmap on the main thread. On pad the strip runs horizontally and tiles
 * are columns; otherwise it runs vertically and tiles are rows.
 */
package com.dratavia.module.home.lesson.path

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.dratavia.core.AppSession
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.VISIBLE
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        adapter = ImageAdapter()
        // Scroll direction must match the tile axis used in setDecoder and bind.
        layoutManager = LinearLayoutManager(context, if (!AppSession.isPad()) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL, false)
    }

    /**
     * Index passed to the last loadRegionDecoder call; -1 means none, and any failure resets it to
     * -1 so that index can be loaded again.
     */
    private var lastIndex = -1

    fun recycleDecoder() {
        // Recycling runs on a background coroutine and may finish after this returns; bind skips a
        // decoder that is already recycled.
        GlobalScope.launch {
            (adapter as ImageAdapter).recycle()
        }
    }

    private fun loadRegionDecoder(file: File?, config: Bitmap.Config, index: Int, dx: Int) {
        // the same index was already loaded
        if (lastIndex == index) return
        // Set before the async work starts, so repeated calls for the same index during loading
        // are dropped.
        lastIndex = index
        file?.apply {
            GlobalScope.launch {
                kotlin.runCatching {
                    // The decoder is created inside use, so the stream stays open while it is read
                    // and is closed afterwards.
                    FileInputStream(this@apply).use { inStream ->
                        withContext(Dispatchers.Main) {
                            kotlin.runCatching {
                                val decoder = BitmapRegionDecoder.newInstance(inStream, false)
                                (adapter as ImageAdapter).setDecoder(decoder, config)
                                // 1500 is a multiple of 15, so this lands on tile 0 far from
                                // position 0, which leaves room to scroll backwards; dx then
                                // offsets along the strip axis.
                                scrollToPosition(300 * 5)
                                if (AppSession.isPad()) scrollBy(dx, 0) else scrollBy(0, dx)
                            }.onFailure {
                                it.printStackTrace()
                                lastIndex = -1
                            }
                        }
                    }
                }.onFailure {
                    it.printStackTrace()
                    lastIndex = -1
                }
            }
        }
    }

    fun loadImage(url: String?, config: Bitmap.Config, index: Int, dx: Int = 0, ivSvgaTeach: ImageView? = null, failAvatar: String? = null) {
        // Plain string comparison: "2099" and "10000" sort below "2100", but "999" does not.
        if (AppSession.getUserType() < "2100") {
            ivSvgaTeach?.VISIBLE()
            ivSvgaTeach?.loadNormal(failAvatar)
        } else {
            // Glide downloads the image to a file without using the memory cache. Both callbacks
            // return false, so a failed download does nothing further here.
            Glide.with(this).applyDefaultRequestOptions(RequestOptions().skipMemoryCache(true)).downloadOnly().listener(object : RequestListener<File> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean): Boolean = false
                override fun onResourceReady(resource: File?, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    loadRegionDecoder(resource, config, index, dx)
                    return false
                }
            }).load(url).submit()
        }
    }

    class ImageAdapter : RecyclerView.Adapter<ImageViewHolder>() {

        private var decoder: BitmapRegionDecoder? = null
        /**
         * Tile length along the scroll axis: image height / 15 on phone, width / 15 on pad.
         */
        private var tileSize = 0
        /**
         * Image size across the scroll axis, used to scale a tile to the list's cross size.
         */
        private var tileExtent: Int = 0
        private val decodeOptions = BitmapFactory.Options()

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) = bindHolder(holder, position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createHolder(parent, viewType)

        fun createHolder(parent: ViewGroup, viewType: Int) = ImageViewHolder(ImageView(parent.context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            try {
                // Keeps the tile's aspect ratio. For a 1080x15000 image on a phone, tileSize is
                // 1000, and a 540 px wide list gives rows of 1000 / 1080 * 540 + 0.5, which
                // truncates to 500 px.
                layoutParams =
                    if (AppSession.isPad()) RecyclerView.LayoutParams((tileSize.toFloat() / tileExtent * parent.height + 0.5f).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
                    else RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (tileSize.toFloat() / tileExtent * parent.width + 0.5f).toInt())
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        })

        // the 15 tiles repeat endlessly once a decoder is set
        override fun getItemCount(): Int = if (decoder == null) 0 else Integer.MAX_VALUE

        fun bindHolder(holder: ImageViewHolder, position: Int) = holder.bind(position, decoder, decodeOptions, tileSize, tileExtent)

        suspend fun setDecoder(decoder: BitmapRegionDecoder?, config: Bitmap.Config) {
            withContext(Dispatchers.IO) {
                // Recycles the old decoder before replacing it. The rest runs on the caller's
                // thread, which is Main when called from loadRegionDecoder.
                recycle()
            }
            try {
                this.decoder = decoder
                val w = this.decoder?.width ?: 0
                val h = this.decoder?.height ?: 0
                tileExtent = if (AppSession.isPad()) h else w
                tileSize = if (AppSession.isPad()) w / 15 else h / 15
                decodeOptions.inPreferredConfig = config
                if (AppSession.isPad()) decodeOptions.inSampleSize = 2 //降低分辨率，加载平板大图时应用
                notifyDataSetChanged()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }

        fun recycle() {
            decoder?.recycle()
        }
    }

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val region = Rect()

        private var loadJob: Job? = null

        fun bind(pos: Int, decoder: BitmapRegionDecoder?, ops: BitmapFactory.Options, tileSize: Int, tileExtent: Int) {
            // Selects tile pos % 15. For example, position 1502 on a phone is tile 2, which covers
            // rows 2000 to 3000 of the image above across its full width.
            if (AppSession.isPad()) region.set((pos % 15) * tileSize, 0, (pos % 15 + 1) * tileSize, tileExtent)
            else region.set(0, (pos % 15) * tileSize, tileExtent, (pos % 15 + 1) * tileSize)
            // Stops a reused view from receiving its previous position's tile. decodeRegion itself
            // is not interrupted, but withContext checks for cancellation before the tile is set.
            loadJob?.cancel()
            loadJob = GlobalScope.launch(Dispatchers.IO) {
                try {
                    if (decoder != null && !decoder.isRecycled) {
                        val bmp = decoder.decodeRegion(region, ops)
                        withContext(Dispatchers.Main) {
                            bmp?.let {
                                (itemView as ImageView).setImageBitmap(it)
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    // Failures, including a decoder recycled mid-decode, are only printed, and the
                    // view keeps its previous bitmap.
                    ex.printStackTrace()
                }
            }
        }
    }
}
