/*
 * Declares no members of its own and only extends Marker.
 */
package com.dratavia.abc.nhome

import com.dratavia.core.Marker

interface NhomeCallback : Marker {
}
