/*
 * Registers eight home-screen fragments with the object returned by
 * DrataviaRoute.Companion.getInstance(). Each is keyed by a string under the "main/" prefix.
 * Lookups by any of these keys then resolve to the fragment class paired with it here.
 */
package com.dratavia.annotation.utils;

import com.dratavia.module.basic.route.IRoute;
import com.dratavia.module.basic.route.DrataviaRoute;
import com.dratavia.module.home.book.HomeBookFragment;
import com.dratavia.module.home.expand.ExpendFragment;
import com.dratavia.module.home.home.HomeFragment;
import com.dratavia.module.home.home.HomePadFragment;
import com.dratavia.module.home.lesson.LessonFragment;
import com.dratavia.module.home.lesson.path.HomeCoursePathFragment;
import com.dratavia.module.home.lesson.subject.HomeSubjectFragment;
import com.dratavia.module.home.special.SpecialFragment;

public class ClazzUtil1623316420513 implements IRoute {
  @Override
  public void addClass() {
    // getInstance() is called again for every registration rather than held in a local. The eight
    // keys here are all distinct. Whether a key registered elsewhere would replace one of these
    // depends on DrataviaRoute.addClass.
    DrataviaRoute.Companion.getInstance().addClass("main/theme", HomeSubjectFragment.class);
    DrataviaRoute.Companion.getInstance().addClass("main/expend", ExpendFragment.class);
    DrataviaRoute.Companion.getInstance().addClass("main/special", SpecialFragment.class);
    DrataviaRoute.Companion.getInstance().addClass("main/lesson", LessonFragment.class);
    DrataviaRoute.Companion.getInstance().addClass("main/book_pad", HomeBookFragment.class);
    DrataviaRoute.Companion.getInstance().addClass("main/path", HomeCoursePathFragment.class);
    DrataviaRoute.Companion.getInstance().addClass("main/home_pad", HomePadFragment.class);
    DrataviaRoute.Companion.getInstance().addClass("main/home", HomeFragment.class);
  }
}
