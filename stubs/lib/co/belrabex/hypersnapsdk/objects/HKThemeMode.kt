// Stand-in for the maker's capture library co.belrabex.hypersnapsdk (not available): only its
// theme-mode enum, with the constants data/models/HKThemeMode.kt maps one to one.
package co.belrabex.hypersnapsdk.objects

enum class HKThemeMode { LIGHT, DARK, SYSTEM }
