/*
 * Gives Kotlin screens typed calls into the Java Feedback controls of AuraButtonKt. Each wrapper
 * fills in its Material defaults in the caller's composition and forwards every argument in order
 * with the current composer; the first trailing 0 promises nothing about changed arguments, so the
 * Java side compares each itself.
 */
@file:JvmName("FeedbackControls")
@file:Suppress("UNCHECKED_CAST")

package aura.obfuscated

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

// Kotlin callers' form of the Java composables in AuraButtonKt: every argument is passed, so the
// Java side's default mask is 0.

@Composable
fun FeedbackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = AuraButtonKt.FeedbackButton(onClick, modifier, enabled, shape, colors, contentPadding,
    javaLambda(content), currentComposer, 0, 0)

/**
 * Text-style variant: it takes no shape, and its border defaults to null, so nothing is drawn
 * around the text unless a caller passes one.
 */
@Composable
fun FeedbackTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) = AuraButtonKt.FeedbackTextButton(onClick, modifier, enabled, colors, border, contentPadding,
    javaLambda(content), currentComposer, 0, 0)

/**
 * The border default is built from enabled, declared above it, so a disabled button gets the
 * disabled outlined border without the caller passing one.
 */
@Composable
fun FeedbackOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.outlinedShape,
    border: BorderStroke? = ButtonDefaults.outlinedButtonBorder(enabled),
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = AuraButtonKt.FeedbackOutlinedButton(onClick, modifier, enabled, shape, border, colors, contentPadding,
    javaLambda(content), currentComposer, 0, 0)

/**
 * Content has no RowScope receiver, and no colors or padding go across, only the click, modifier
 * and enabled state.
 */
@Composable
fun FeedbackIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) = AuraButtonKt.FeedbackIconButton(onClick, modifier, enabled, javaLambda(content), currentComposer, 0, 0)

/**
 * No content lambda, so javaLambda is not used; the caller owns checked and receives the requested
 * value through onCheckedChange.
 */
@Composable
fun FeedbackSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) = AuraButtonKt.FeedbackSwitch(checked, onCheckedChange, modifier, currentComposer, 0, 0)

/**
 * Card content is laid out in a ColumnScope.
 */
@Composable
fun FeedbackOutlinedCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) = AuraButtonKt.FeedbackOutlinedCard(onClick, modifier, enabled, javaLambda(content),
    currentComposer, 0, 0)
