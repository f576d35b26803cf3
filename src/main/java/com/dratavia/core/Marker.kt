/*
 * Declares an empty interface with no members to implement.
 */
package com.dratavia.core

interface Marker
