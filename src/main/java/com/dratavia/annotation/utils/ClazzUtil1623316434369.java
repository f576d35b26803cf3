/*
 * Registers two classes under the "login/" prefix with the object returned by
 * DrataviaRoute.Companion.getInstance(): LoginApplication as "login/application" and Login as
 * "login/login".
 */
package com.dratavia.annotation.utils;

import com.dratavia.module.basic.route.IRoute;
import com.dratavia.module.basic.route.DrataviaRoute;
import com.dratavia.module.login.Login;
import com.dratavia.module.login.LoginApplication;

public class ClazzUtil1623316434369 implements IRoute {
  @Override
  public void addClass() {
    DrataviaRoute.Companion.getInstance().addClass("login/application", LoginApplication.class);
    DrataviaRoute.Companion.getInstance().addClass("login/login", Login.class);
  }
}
