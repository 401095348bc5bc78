/*
 * These names are persisted, so renaming a constant resets saved choices to System.
 */
package icu.ccicc.jslab.sync.data

enum class ThemeMode {
    System,
    Light,
    Dark,
}
