// Part of the BannerViewPager stand-in (see BannerViewPager.kt).
package com.zhpan.bannerview.utils

object BannerUtils {
    /** The index in the data of a pager [position]; the stand-in does not loop, so they match modulo [pageSize]. */
    fun getRealPosition(position: Int, pageSize: Int): Int = if (pageSize == 0) 0 else position % pageSize
}
