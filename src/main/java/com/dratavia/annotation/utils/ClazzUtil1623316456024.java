/*
 * Registers eight app-level classes, seven activities and AppInitializer, with the object returned
 * by DrataviaRoute.Companion.getInstance(). Each is keyed under the "app/" prefix. A caller must
 * use the exact key strings written here, because a key's suffix does not always match its class
 * name.
 */
package com.dratavia.annotation.utils;

import com.dratavia.core.AppInitializer;
import com.dratavia.abc.nhome.MainActivity;
import com.dratavia.abc.nroom.RoomActivity;
import com.dratavia.abc.set.SettingActivity;
import com.dratavia.abc.set.UserInfoActivity;
import com.dratavia.abc.set.device.DeviceManageActivity;
import com.dratavia.abc.web.X5WebActivity;
import com.dratavia.main_course.CourseActivity;
import com.dratavia.module.basic.route.IRoute;
import com.dratavia.module.basic.route.DrataviaRoute;

public class ClazzUtil1623316456024 implements IRoute {
  @Override
  public void addClass() {
    DrataviaRoute.Companion.getInstance().addClass("app/setting", SettingActivity.class);
    DrataviaRoute.Companion.getInstance().addClass("app/main", MainActivity.class);
    DrataviaRoute.Companion.getInstance().addClass("app/mine", UserInfoActivity.class);
    // Two of these pairings cross over: "app/course" maps to RoomActivity, while "app/cocos" maps
    // to CourseActivity.
    DrataviaRoute.Companion.getInstance().addClass("app/course", RoomActivity.class);
    DrataviaRoute.Companion.getInstance().addClass("app/web", X5WebActivity.class);
    DrataviaRoute.Companion.getInstance().addClass("app/cocos", CourseActivity.class);
    DrataviaRoute.Companion.getInstance().addClass("app/device", DeviceManageActivity.class);
    DrataviaRoute.Companion.getInstance().addClass("app/application", AppInitializer.class);
  }
}
