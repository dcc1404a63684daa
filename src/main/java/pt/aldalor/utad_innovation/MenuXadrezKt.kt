@file:JvmName("MenuXadrezKt")

package pt.aldalor.utad_innovation

val ORADORES_GROUP = "Group"
/**
 * Each theme is a fixed position in THEMES_ARRAY_NOT_PARSED; fewer than five entries would throw
 * when these values are first read.
 */
val ORADORES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val INNOVATION = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]
val PARCEIROS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]
val CONTACTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[4]
