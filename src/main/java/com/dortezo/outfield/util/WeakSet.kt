package com.dortezo.outfield.util

import java.util.Collections
import java.util.WeakHashMap

/** A set that holds its elements weakly, so an element that nothing else keeps drops out. */
fun <T> buildWeakSet(): MutableSet<T> = Collections.newSetFromMap(WeakHashMap<T, Boolean>())
