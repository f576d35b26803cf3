package com.dratavia.abc.camera

import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.tracks.AppendTrack

/**
 * Joins the tracks one after another, in list order, into a single track.
 */
fun mergeTracks(tracks: List<Track>): Track = AppendTrack(*tracks.toTypedArray())
