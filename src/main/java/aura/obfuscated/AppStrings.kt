@file:JvmName("AppStrings")

package aura.obfuscated

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer

/** Kotlin callers' form of the Java composable AppStringsKt.rememberAppStrings. */
@Composable
fun rememberAppStrings(): LocalizedStrings = AppStringsKt.rememberAppStrings(currentComposer, 0)

/** Same strings as rememberAppStrings, under the name some screens use. */
@Composable
fun currentAppStrings(): LocalizedStrings = rememberAppStrings()
