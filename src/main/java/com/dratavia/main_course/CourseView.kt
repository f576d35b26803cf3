/*
 * Declares the view type that course presenters take; it adds nothing beyond Marker.
 */
package com.dratavia.main_course

import com.dratavia.core.Marker

interface CourseView : Marker
