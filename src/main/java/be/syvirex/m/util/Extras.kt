/*
 * Property delegate that stores a String as an Intent extra keyed by the property's name, and
 * returns `defaultValue` when that extra is missing.
 */
package be.syvirex.m.util

import android.content.Intent

import kotlin.reflect.KProperty

class Extras(private val defaultValue: String = IcasAnalytics.VALUE_NOT_SET) {

  operator fun getValue(thisRef: Intent, property: KProperty<*>): String =
      thisRef.getStringExtra(property.name) ?: defaultValue

  operator fun setValue(thisRef: Intent, property: KProperty<*>, value: String) {
    thisRef.putExtra(property.name, value)
  }

}
