/*
 * Wraps banner entries; banners is nullable, so callers must handle a null list.
 */
package com.dratavia.module.home.bean

data class PathBanner( val banners: List<PathBannerBean>?)
