/*
 * Builds TextMate grammar-and-theme bundles for a JavaScript editor, caches them by the dark flag,
 * and uses them to set up a CodeEditor. `apply` asks `bundle` for the cached or newly built
 * bundle, then sets the editor's color scheme and a JavaScript TextMate language from it. The
 * first build also registers an asset file provider once for the whole process. `highlightPreview`
 * tokenizes every line on the calling thread, so it needs `apply` to have run first.
 */
package icu.ccicc.jslab.sync.ui.editor

import android.content.Context
import io.github.rosemoe.sora.lang.styling.MappedSpans
import io.github.rosemoe.sora.lang.styling.Styles
import io.github.rosemoe.sora.langs.textmate.MyState
import io.github.rosemoe.sora.langs.textmate.TextMateAnalyzer
import io.github.rosemoe.sora.langs.textmate.TextMateColorScheme
import io.github.rosemoe.sora.langs.textmate.TextMateLanguage
import io.github.rosemoe.sora.langs.textmate.registry.FileProviderRegistry
import io.github.rosemoe.sora.langs.textmate.registry.GrammarRegistry
import io.github.rosemoe.sora.langs.textmate.registry.ThemeRegistry
import io.github.rosemoe.sora.langs.textmate.registry.model.ThemeModel
import io.github.rosemoe.sora.langs.textmate.registry.provider.AssetsFileResolver
import io.github.rosemoe.sora.widget.CodeEditor
import org.eclipse.tm4e.core.registry.IThemeSource

/** Lazily-initialised TextMate language bundles for the JavaScript editor, one per light/dark theme. */
object JavaScriptLanguages {
    private data class Bundle(val grammars: GrammarRegistry, val themes: ThemeRegistry, val theme: ThemeModel)

    /**
     * Set after the first build so the asset resolver is added to the process-wide
     * FileProviderRegistry once, not once per theme.
     */
    private var providerAdded = false
    /**
     * Keyed by the dark flag, so at most two bundles exist; each is built on first request and
     * reused after that.
     */
    private val bundles = mutableMapOf<Boolean, Bundle>()

    /**
     * Synchronized so concurrent callers can neither build the same bundle twice nor both register
     * the provider.
     */
    @Synchronized
    private fun bundle(context: Context, dark: Boolean): Bundle = bundles.getOrPut(dark) {
        if (!providerAdded) {
            // Uses the application context's assets because the global registry keeps the resolver
            // after the calling context is gone.
            FileProviderRegistry.getInstance().addFileProvider(AssetsFileResolver(context.applicationContext.assets))
            providerAdded = true
        }
        val name = if (dark) "jslab-dark" else "jslab-light"
        val themeRegistry = ThemeRegistry()
        val model = context.assets.open("textmate/$name.json").use { input ->
            ThemeModel(IThemeSource.fromInputStream(input, "$name.json", null), name).apply {
                isDark = dark
                themeRegistry.loadTheme(this, true)
            }
        }
        val grammars = GrammarRegistry(null)
        // The theme is set before the grammars are loaded, so the grammars are read with it
        // already in place.
        grammars.setTheme(model)
        grammars.loadGrammars("textmate/languages.json")
        Bundle(grammars, themeRegistry, model)
    }

    fun apply(editor: CodeEditor, dark: Boolean) {
        val bundle = bundle(editor.context, dark)
        editor.colorScheme = TextMateColorScheme(bundle.themes, bundle.theme)
        // The scope name "source.js" must match a grammar declared in textmate/languages.json, or
        // no language can be created.
        editor.setEditorLanguage(TextMateLanguage.create("source.js", bundle.grammars, bundle.themes, true).apply {
            setTabSize(2)
            useTab(false)
            setCompleterKeywords(KEYWORDS)
        })
    }

    /** Tokenizes the whole document synchronously and applies the resulting styles. */
    fun highlightPreview(editor: CodeEditor) {
        // The cast throws a ClassCastException unless the editor's language is the TextMate one
        // set by `apply`.
        val analyzer = editor.editorLanguage.analyzeManager as TextMateAnalyzer
        // Each line's end state feeds the next line, so constructs that span lines, such as block
        // comments, stay styled across them.
        var state: MyState? = analyzer.initialState
        val builder = MappedSpans.Builder(editor.lineCount)
        for (line in 0 until editor.lineCount) {
            val result = analyzer.tokenizeLine(editor.text.getLine(line), state, line)
            result.spans?.forEach { builder.add(line, it) }
            state = result.state as MyState?
        }
        builder.determine(editor.lineCount - 1)
        editor.setStyles(Styles(builder.build()))
    }

    /**
     * The completer offers JavaScript reserved words plus several global names, such as console,
     * ui, Promise and setTimeout.
     */
    private val KEYWORDS = arrayOf(
        "async", "await", "break", "case", "catch", "class", "const", "continue", "debugger", "default",
        "delete", "do", "else", "export", "extends", "false", "finally", "for", "from", "function", "if",
        "import", "in", "instanceof", "let", "new", "null", "of", "return", "static", "super", "switch",
        "this", "throw", "true", "try", "typeof", "undefined", "var", "void", "while", "yield",
        "console", "ui", "dialog", "script", "system", "Promise", "JSON", "Math", "Date", "setTimeout", "clearTimeout",
    )
}
