/*
 * Registers two music classes under the "music/" prefix with the object returned by
 * DrataviaRoute.Companion.getInstance(): MusicActivity as "music/music" and FMFragment as
 * "music/fm".
 */
package com.dratavia.annotation.utils;

import com.dratavia.abc.module.music.FMFragment;
import com.dratavia.abc.module.music.MusicActivity;
import com.dratavia.module.basic.route.IRoute;
import com.dratavia.module.basic.route.DrataviaRoute;

public class ClazzUtil1623316435163 implements IRoute {
  @Override
  public void addClass() {
    DrataviaRoute.Companion.getInstance().addClass("music/music", MusicActivity.class);
    DrataviaRoute.Companion.getInstance().addClass("music/fm", FMFragment.class);
  }
}
