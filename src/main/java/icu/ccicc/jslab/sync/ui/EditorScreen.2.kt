package icu.ccicc.jslab.sync.ui

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButtonKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import icu.ccicc.jslab.sync.EditorDocument
import icu.ccicc.jslab.sync.data.LinkState
import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController

/**
 * These accessors only read or write the given state. A write makes every scope that read the
 * value recompose.
 */
private fun readFirstFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFirstFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSecondFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readTitle(state: MutableState<String>): String {
    return state.value
}

private fun readLabel(state: MutableState<String>): String {
    return state.value
}

private fun readThirdFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeThirdFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFourthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFourthFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFifthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFifthFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readSixthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSixthFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Icon button that is disabled while z is set.
private fun editorScreenIconButton(onClick: () -> Unit, z: Boolean, composer: Composer, flags: Int) {
    ComposerKt.sourceInformation(composer, "C72@4007L101:EditorScreen.kt#p60jff")
    // With unchanged inputs the button is skipped. Otherwise it is redrawn, enabled only while z
    // is false.
    if ((flags and 3) == 2 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1272314660, flags, -1,
                "icu.ccicc.jslab.sync.ui.EditorScreen.<anonymous>.<anonymous> (EditorScreen.kt:72)")
        }
        IconButtonKt.IconButton(onClick, null, !z, null, null,
            `ComposableSingletons$EditorScreenKt`.`lambda$_1114586367$app_release`, composer, 196608,
            26)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}

// Top bar actions: a toggle icon button, the save button and the overflow menu.
private fun editorScreenTopAppBarActions(
    menuExpanded: MutableState<Boolean>, onSave: () -> Unit, z: Boolean,
    z1: Boolean, z2: Boolean, z3: Boolean, linkState: LinkState, dropdownOpen: MutableState<Boolean>, onOpen: () -> Unit,
    controller: JavaScriptEditorController, document: EditorDocument, onFormat: () -> Unit, onRun: () -> Unit,
    onCopy: () -> Unit, onPaste: () -> Unit, onClose: () -> Unit, titleState: MutableState<String>, colors: ColorScheme,
    expandedState: MutableState<Boolean>, topAppBar: RowScope, composer: Composer, flags: Int
) {
    ComposerKt.sourceInformation(composer, "C74@4181L28,74@4160L91,75@4272L137,76@4430L2060:EditorScreen.kt#p60jff")
    // When the flag bits show no input changed and the composer allows skipping, the whole bar is
    // skipped and its previous output kept.
    if ((flags and 0x11) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(116607373, flags, -1,
                "icu.ccicc.jslab.sync.ui.EditorScreen.<anonymous>.<anonymous> (EditorScreen.kt:74)")
        }
        ComposerKt.sourceInformationMarkerStart(composer, 390537161, "CC(remember):EditorScreen.kt#9igjgp")
        // The toggle lambda is keyed on the menuExpanded state object, so a different state
        // instance gets a fresh lambda instead of flipping the old one.
        val changed = composer.changed(menuExpanded)
        var o = composer.rememberedValue()
        if (changed || o == Composer.Empty) {
            o = {
                writeSecondFlag(menuExpanded, !readSecondFlag(menuExpanded))
            }
            composer.updateRememberedValue(o)
        }
        val function7 = o as () -> Unit
        ComposerKt.sourceInformationMarkerEnd(composer)
        IconButtonKt.IconButton(function7, null, false, null, null,
            `ComposableSingletons$EditorScreenKt`.`lambda$_523302320$app_release`, composer, 196608,
            30)
        // Save is enabled only when z is false and z1 and z2 are true. When z3 is true, linkState
        // must also support script storage, so z3=true with storage unsupported keeps Save
        // disabled.
        ButtonKt.TextButton(onSave, null, !z && z1 && z2 && (!z3 || linkState.scriptStorageSupported), null,
            null, null, null, null, null,
            `ComposableSingletons$EditorScreenKt`.`lambda$1428441328$app_release`, composer,
            805306368, 506)
        ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
        val modifier: Modifier = Modifier
        val policy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314,
            "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
        val modifier1 = ComposedModifierKt.materializeModifier(composer, modifier)
        val constructor = ComposeUiNode.Constructor
        ComposerKt.sourceInformationMarkerStart(composer, -692256719,
            "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        // A node can only be emitted under a compatible applier. Any other applier fails here
        // before the tree is touched.
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // A new layout node is created on first composition. Afterwards the existing node is
        // reused and only its changed properties are set.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val composer1 = Updater.constructor_impl(composer)
        Updater.set_impl_2(composer1, policy, ComposeUiNode.SetMeasurePolicy)
        Updater.set_impl_2(composer1, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written to the node only on first insert or when it differs from the
        // remembered one, which avoids redundant node updates.
        if (composer1.inserting || composer1.rememberedValue() != currentCompositeKeyHash) {
            composer1.updateRememberedValue(currentCompositeKeyHash)
            composer1.apply(currentCompositeKeyHash, setCompositeKeyHash)
        }
        Updater.set_impl_2(composer1, modifier1, ComposeUiNode.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
        val scope: BoxScope = BoxScopeInstance
        ComposerKt.sourceInformationMarkerStart(composer, -1860694460,
            "C77@4481L15,77@4460L80,78@4614L16,78@4632L1836,78@4565L1903:EditorScreen.kt#p60jff")
        ComposerKt.sourceInformationMarkerStart(composer, 1048354934, "CC(remember):EditorScreen.kt#9igjgp")
        var o1 = composer.rememberedValue()
        // This lambda is created once for this slot and never rebuilt, so it keeps writing to the
        // dropdownOpen it first captured.
        if (o1 == Composer.Empty) {
            o1 = {
                writeFirstFlag(dropdownOpen, true)
            }
            composer.updateRememberedValue(o1)
        }
        val function8 = o1 as () -> Unit
        ComposerKt.sourceInformationMarkerEnd(composer)
        IconButtonKt.IconButton(function8, null, false, null, null,
            `ComposableSingletons$EditorScreenKt`.`lambda$_1284082742$app_release`, composer, 196614,
            30)
        // Reading the flag here makes this scope recompose whenever the menu is opened or
        // dismissed.
        val z4 = readFirstFlag(dropdownOpen)
        ComposerKt.sourceInformationMarkerStart(composer, 1048359191, "CC(remember):EditorScreen.kt#9igjgp")
        var o2 = composer.rememberedValue()
        if (o2 == Composer.Empty) {
            o2 = {
                writeFirstFlag(dropdownOpen, false)
            }
            composer.updateRememberedValue(o2)
        }
        val function9 = o2 as () -> Unit
        ComposerKt.sourceInformationMarkerEnd(composer)
        // The menu shows while dropdownOpen is true. Dismissing it, such as by tapping outside,
        // runs the remembered lambda that clears the flag.
        AndroidMenu_androidKt.DropdownMenu_IlH_yew(z4, function9, null, 0L, null, null, null, 0L, 0.0f, 0.0f, null,
            ComposableLambdaKt.rememberComposableLambda(-2026657534, true,
                ({ columnScope: ColumnScope, innerComposer: Composer, innerFlags: Int ->
                    editorScreenMenuContent(z, onOpen, controller, z1, z2, document, linkState, z3, onFormat, onRun,
                        onCopy, onPaste, onClose, dropdownOpen, titleState, colors, expandedState, columnScope,
                        innerComposer, innerFlags)
                }) as Function3<ColumnScope, Composer, Int, Unit>, composer, 54),
            composer, 48, 48, 2044)
        // These five end markers close the content, Box-scope, node, Layout and Box groups in
        // reverse order. Each start above needs exactly one matching end here.
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
