/*
 * Registers two step classes under the "step/" prefix with the object returned by
 * DrataviaRoute.Companion.getInstance(): CourseStepActivity as "step/step" and StepLoadFragment as
 * "step/load".
 */
package com.dratavia.annotation.utils;

import com.dratavia.abc.module.step.CourseStepActivity;
import com.dratavia.abc.module.step.StepLoadFragment;
import com.dratavia.module.basic.route.IRoute;
import com.dratavia.module.basic.route.DrataviaRoute;

public class ClazzUtil1623316442056 implements IRoute {
  @Override
  public void addClass() {
    DrataviaRoute.Companion.getInstance().addClass("step/step", CourseStepActivity.class);
    DrataviaRoute.Companion.getInstance().addClass("step/load", StepLoadFragment.class);
  }
}
