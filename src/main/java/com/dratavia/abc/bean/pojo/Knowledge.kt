package com.dratavia.abc.bean.pojo

/**
 * A knowledge point of an action; it is only passed on to the answer report.
 */
class Knowledge
