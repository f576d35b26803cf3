/*
 * View contract for EnvPresenter; it only extends Marker.
 */
package com.dratavia.abc.set.env

import com.dratavia.core.Marker

interface EnvView : Marker {
}
