/*
 * Turns the remote UI configuration into concrete Android styling by reading it and applying
 * colours, fonts, sizes, spacing, gradients, icons and logos to views. Every apply method reads
 * the uiConfig getter afresh, which takes the configured theme mode and returns a dark-adjusted
 * copy of the held config. The mutable isDarkMode flag is separate from that theme mode: it only
 * decides whether the capture-screen variants of text colours, the back icon and the logo are
 * preferred. Typefaces are found once per instance by scanning the assets tree, then cached per
 * family and weight. Images and button icons are loaded asynchronously through Coil or the
 * project's loaders.
 */
package co.belrabex.hyperkyc.ui.config

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import co.belrabex.hyperkyc.AppContext
import co.belrabex.hyperkyc.ButtonIconTarget
import co.belrabex.hyperkyc.ButtonImageLoadListener
import co.belrabex.hyperkyc.ImageViewLoader.loadImageInto
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.data.models.HKThemeMode as ThemeMode
import co.belrabex.hyperkyc.isSystemInDarkMode
import co.belrabex.hyperkyc.themedContext
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.button.MaterialButton
import java.io.IOException
import org.koin.core.Koin
import org.koin.core.component.inject

/**
 * Both injected fields are lazy Koin delegates, resolved through getKoin on first access, so a
 * ThemeStyler can be constructed before they are needed.
 */
internal class ThemeStyler : KoinComponentHolder {
    private val themeConfigHolder: UIConfigHolder by inject()
    private val settingsProvider: FeatureConfig by inject()

    // Set by callers to pick the capture-screen variants of colors, icons and logos
    internal var isDarkMode: Boolean = false

    /**
     * Recomputed on each read, so a theme-mode or config change shows up on the next apply call
     * without any cache to clear.
     */
    internal val uiConfig: UIConfig
        get() {
            val baseConfig = themeConfigHolder.uiConfig
            val themeMode = settingsProvider.hyperKycConfig.themeMode

            val darkMode =
                when (themeMode) {
                    ThemeMode.DARK -> true
                    ThemeMode.LIGHT -> false
                    // SYSTEM asks the application context at call time, so the result follows the
                    // device setting as of this read.
                    ThemeMode.SYSTEM -> AppContext.appCtx.isSystemInDarkMode()
                }

            return baseConfig.withDarkMode(darkMode)
        }

    internal val accentColor: String?
        get() = uiConfig.colors?.animationPrimaryColor

    /**
     * Only #RRGGBB or #RRGGBBAA strings are accepted here; a blank, short or malformed value falls
     * through to the hk_background resource.
     */
    internal fun getBackgroundColor(context: Context): Int {
        val fromTheme =
            uiConfig.colors?.sdkBackgroundColor
                ?.takeIf { it.isNotBlank() }
                ?.takeIf { it.matches("^#(?:[\\da-fA-F]{6}|[\\da-fA-F]{8})$".toRegex()) }
                ?.let {
                    parseColorOrNull(it)
                }

        // The fallback is resolved in a context themed by the configured mode, so a
        // night-qualified hk_background is used when that mode calls for it.
        return fromTheme ?: ContextCompat.getColor(
            context.themedContext(settingsProvider.hyperKycConfig.themeMode),
            R.color.hk_background
        )
    }

    override fun getKoin(): Koin = KoinInstance.koin

    /**
     * The colour is set first so the view has a background while the image loads, and keeps it if
     * loading yields no bitmap.
     */
    internal fun applyBackground(view: ViewGroup) {
        view.setBackgroundColor(getBackgroundColor(view.context))

        val backgroundImage =
            uiConfig.backgroundImage
                ?.takeIf { it.isNotBlank() }
                ?: return
        view.loadImageInto(backgroundImage) { bitmap ->
            bitmap?.let { view.background = BitmapDrawable(view.resources, it) }
        }
    }

    /**
     * Unlike applyBackground, the loaded bitmap is not set as the background here; every callback
     * gets it, even when it is null.
     */
    internal fun applyBackgroundWithImage(
        view: ConstraintLayout,
        vararg onLoaded: (Bitmap?) -> Unit,
    ) {
        view.setBackgroundColor(getBackgroundColor(view.context))

        val backgroundImage =
            uiConfig.backgroundImage
                ?.takeIf { it.isNotBlank() }
                ?: return

        view.loadImageInto(backgroundImage) { bitmap ->
            onLoaded.forEach { callback -> callback(bitmap) }
        }
    }

    /**
     * Keyed by "<family>_<weight>" in lowercase; an entry may be null when no font was found.
     */
    private val typefaceCache = mutableMapOf<String, Typeface?>()
    private val fontAssetPaths = mutableSetOf<String>()
    /**
     * Guards scanFontAssets so the whole assets tree is walked at most once per ThemeStyler
     * instance.
     */
    private var fontsScanned = false

    /**
     * Tries three sources in order: scanned asset paths, conventional file names under fonts/ or
     * the assets root, then a font resource. The first one that loads wins. For ("Roboto", null)
     * the key is "roboto_regular".
     */
    private fun loadTypeface(fontFamily: String?, weight: String?): Typeface? {
        if (fontFamily.isNullOrBlank()) return null

        val style = weight?.lowercase() ?: "regular"
        val cacheKey = "${fontFamily.lowercase()}_$style"

        // A stored null does not return here, so a failed family and weight is searched again on
        // later calls (without a rescan).
        typefaceCache[cacheKey]?.let { return it }

        if (!fontsScanned) {
            scanFontAssets("")
            fontsScanned = true
        }

        val fontName = fontFamily.lowercase()
        val weightName = style.lowercase()

        var typeface: Typeface? = null
        // Sorting by file-name length makes "Roboto-Bold.ttf" win over "Roboto-BoldItalic.ttf"
        // when both contain the search words.
        for (path in fontAssetPaths.sortedBy { it.substringAfterLast('/').length }) {
            val pathLower = path.lowercase()
            // Matching is by substring on the lowercased path, so "roboto"/"bold" matches both
            // "fonts/Roboto-Bold.ttf" and "Roboto-BoldItalic.ttf"; the shortest file name wins.
            if (!pathLower.contains(fontName) || !pathLower.contains(weightName)) continue
            // createFromAsset throws a RuntimeException for an unreadable font, which moves the
            // search on to the next candidate.
            try {
                typeface = Typeface.createFromAsset(AppContext.appCtx.assets, path)
                break
            } catch (_: RuntimeException) {
            }
        }

        // Fall back to conventional asset file names
        if (typeface == null) {
            // The configured spelling is tried before the lowercased one, so case-sensitive asset
            // names in either form can match.
            val altPaths = listOf(
                "fonts/${fontFamily}_$style.ttf",
                "fonts/${fontFamily}-$style.ttf",
                "fonts/${fontFamily}_$style.otf",
                "fonts/${fontFamily}-$style.otf",
                "fonts/${fontName}_$weightName.ttf",
                "fonts/${fontName}-$weightName.ttf",
                "${fontFamily}_$style.ttf",
                "${fontFamily}-$style.ttf"
            )
            for (path in altPaths) {
                try {
                    typeface = Typeface.createFromAsset(AppContext.appCtx.assets, path)
                    break
                } catch (_: RuntimeException) { }
            }
        }

        // Last resort: a font resource named "<family>_<weight>"
        if (typeface == null) {
            val fontResName = "${fontFamily.lowercase()}_${style.lowercase()}"
            // getIdentifier returns 0 when no such font resource exists, which skips the load.
            val resId = AppContext.appCtx.resources.getIdentifier(
                fontResName, "font", AppContext.appCtx.packageName
            )
            if (resId != 0) {
                try {
                    typeface = ResourcesCompat.getFont(AppContext.appCtx, resId)
                } catch (_: Exception) { }
            }
        }

        // The outcome is stored even when it is null, so the key shows the lookup has run.
        typefaceCache[cacheKey] = typeface
        return typeface
    }

    /**
     * Recursively collects .ttf and .otf paths relative to the assets root, starting from "" for
     * the root itself.
     */
    private fun scanFontAssets(path: String) {
        try {
            val files = AppContext.appCtx.assets.list(path) ?: return
            for (file in files) {
                val fullPath = if (path.isEmpty()) file else "$path/$file"
                // A name with no dot is treated as a directory and descended into; for a plain
                // file, list returns an empty array and the recursion ends.
                if (!file.contains(".")) {
                    scanFontAssets(fullPath)
                } else {
                    val ext = file.substringAfterLast(".", "").lowercase()
                    if (ext == "ttf" || ext == "otf") {
                        fontAssetPaths.add(fullPath)
                    }
                }
            }
        } catch (_: IOException) {
        }
    }

    /**
     * Leaves the view's current typeface as it is when no font can be found.
     */
    internal fun applyTypeface(textView: TextView, fontFamily: String?, weight: String?) {
        loadTypeface(fontFamily, weight)?.let { textView.typeface = it }
    }

    internal fun applyButtonTheme(button: MaterialButton) = applyButtonStyle(this, button)

    /**
     * Each setting is applied only when present, so missing config keeps the view's XML styling.
     */
    internal fun applyPrimaryTextStyle(textView: TextView) {
        val config = uiConfig
        config.colors?.let { colors ->
            val color =
                if (isDarkMode) {
                    // In dark mode the capture-screen colour is preferred and the plain title
                    // colour is the fallback; an invalid hex string leaves the text colour
                    // unchanged.
                    colors.captureScreenTitleTextColor ?: colors.titleTextColor
                } else {
                    colors.titleTextColor
                }
            parseColorOrNull(color)?.let { textView.setTextColor(it) }
        }

        // The textSize setter takes scaled pixels (sp), so the configured number is treated as sp.
        config.fontSize?.titleTextSize?.let { textView.textSize = it }
        config.alignment?.titleTextAlignment?.let { textView.gravity = parseGravity(it) }
        applyTypeface(textView, config.font?.titleTextFont, config.fontWeight?.titleTextWeight)
        applyLineHeight(textView, config.lineHeight?.titleTextLineHeight)
        applyLetterSpacing(textView, config.characterSpacing?.titleTextCharSpacing)
    }

    internal fun applySecondaryTextStyle(textView: TextView) {
        val config = uiConfig
        config.colors?.let { colors ->
            val color =
                if (isDarkMode) {
                    // Same fallback rule as the title: capture-screen description colour first,
                    // then the plain one.
                    colors.captureScreenDescriptionTextColor ?: colors.descriptionTextColor
                } else {
                    colors.descriptionTextColor
                }
            parseColorOrNull(color)?.let { textView.setTextColor(it) }
        }

        config.fontSize?.descriptionTextSize?.let { textView.textSize = it }
        config.alignment?.descriptionTextAlignment?.let { textView.gravity = parseGravity(it) }
        applyTypeface(textView, config.font?.descriptionTextFont, config.fontWeight?.descriptionTextWeight)
        applyLineHeight(textView, config.lineHeight?.descriptionTextLineHeight)
        applyLetterSpacing(textView, config.characterSpacing?.descriptionTextCharSpacing)
    }

    internal fun applyHintTextStyle(textView: TextView) {
        val config = uiConfig
        config.colors?.let { colors ->
            val color =
                if (isDarkMode) {
                    // Hint text is driven by the status colour, size, font and alignment entries.
                    colors.captureScreenStatusTextColor ?: colors.statusTextColor
                } else {
                    colors.statusTextColor
                }
            parseColorOrNull(color)?.let { textView.setTextColor(it) }
        }

        config.fontSize?.statusTextSize?.let { textView.textSize = it }
        config.alignment?.statusTextAlignment?.let { textView.gravity = parseGravity(it) }
        applyTypeface(textView, config.font?.statusTextFont, config.fontWeight?.statusTextWeight)
        applyLineHeight(textView, config.lineHeight?.statusTextLineHeight)
        applyLetterSpacing(textView, config.characterSpacing?.statusTextCharSpacing)
    }

    /** The loader's text colour. */
    internal fun styleLoadingText(textView: TextView) {
        // Shares loaderTextColor with applyCaptionTextStyle but sets only the colour.
        parseColorOrNull(uiConfig.colors?.loaderTextColor)?.let { textView.setTextColor(it) }
    }

    /**
     * No alignment entry is read for the retake message, so its gravity stays as laid out.
     */
    internal fun applyErrorTextStyle(textView: TextView) {
        val config = uiConfig
        config.colors?.retakeMessageColor?.let { parseColorOrNull(it) }?.let { textView.setTextColor(it) }
        config.fontSize?.retakeMessageTextSize?.let { textView.textSize = it }
        applyTypeface(textView, config.font?.retakeMessageFont, config.fontWeight?.retakeMessageWeight)
        applyLineHeight(textView, config.lineHeight?.retakeMessageLineHeight)
        applyLetterSpacing(textView, config.characterSpacing?.retakeMessageCharSpacing)
    }

    internal fun applyCaptionTextStyle(textView: TextView) {
        val config = uiConfig
        config.colors?.loaderTextColor?.let { parseColorOrNull(it) }?.let { textView.setTextColor(it) }
        config.fontSize?.loaderTextSize?.let { textView.textSize = it }
        applyTypeface(textView, config.font?.loaderTextFont, config.fontWeight?.loaderTextWeight)
        applyLineHeight(textView, config.lineHeight?.loaderTextLineHeight)
        applyLetterSpacing(textView, config.characterSpacing?.loaderTextCharSpacing)
    }

    /**
     * Mirrors applyButtonStyle for the secondary button, except that the gradient follows the
     * enabled state and the icon tint is not touched.
     */
    internal fun applySecondaryButtonTheme(button: MaterialButton) {
        val config = uiConfig

        // The gradient depends on whether the button is currently enabled
        val gradientUrl =
            if (button.isEnabled) {
                // The state is read once at call time, so the method must be called again after
                // the enabled flag changes for the other gradient to be used.
                config.gradient?.secondaryButtonEnabledGradient?.imageUrl
            } else {
                config.gradient?.secondaryButtonDisabledGradient?.imageUrl
            }
        val borderColor =
            config.colors?.secondaryButtonBorderColor
        val cornerRadius =
            config.borderRadius?.secondaryButtonRadius ?: 0f

        if (!gradientUrl.isNullOrBlank()) {
            // The gradient is handed to a global-layout listener; while a gradient URL is set, the
            // solid background colour below is not applied.
            button.viewTreeObserver.addOnGlobalLayoutListener(
                ButtonImageLoadListener(
                    button,
                    gradientUrl,
                    this,
                    cornerRadius,
                    borderColor
                )
            )
        } else {
            config.colors?.secondaryButtonBackgroundColor
                ?.let { parseColorOrNull(it) }
                ?.let {
                    button.backgroundTintList = ColorStateList.valueOf(it)
                }
        }

        config.colors?.secondaryButtonTextColor
            ?.let { parseColorOrNull(it) }
            ?.let { button.setTextColor(it) }

        borderColor?.let { parseColorOrNull(it) }
            ?.let { button.strokeColor = ColorStateList.valueOf(it) }

        config.borderRadius?.secondaryButtonRadius
            ?.let { radius ->
                val scale =
                    AppContext.appCtx.resources.displayMetrics.density
                // The radius is scaled by screen density: 8 at density 2.75 gives 22 px, with the
                // fraction dropped.
                button.cornerRadius = (radius * scale).toInt()
            }

        config.fontSize?.secondaryButtonTextSize?.let { button.textSize = it }
        applyTypeface(button, config.font?.secondaryButtonTextFont, config.fontWeight?.secondaryButtonTextWeight)
        applyLineHeight(button, config.lineHeight?.secondaryButtonTextLineHeight)
        applyLetterSpacing(button, config.characterSpacing?.secondaryButtonTextCharSpacing)
    }

    /**
     * A hidden icon clears both the icon and its tint; a shown icon with a blank or missing URL
     * leaves the button as it is.
     */
    internal fun applyButtonIcon(button: MaterialButton) {
        val iconConfig =
            uiConfig.icons?.primaryButtonIcon ?: return

        if (!iconConfig.shouldShow) {
            button.icon = null
            button.iconTint = null
            return
        }

        iconConfig.url?.takeIf { it.isNotBlank() }?.let { iconUrl ->
            val request =
                ImageRequest
                    .Builder(AppContext.appCtx)
                    .data(iconUrl)
                    .target(ButtonIconTarget(button))
                    .build()
            // Loaded asynchronously, with ButtonIconTarget delivering the result to the button.
            Coil.imageLoader(AppContext.appCtx).enqueue(request)
        }
    }

    internal fun applyIconImage(imageView: ImageView) {
        val iconUrl =
            uiConfig.icons
                ?.let { icons ->
                    if (isDarkMode) {
                        // The dark variant is chosen before its URL is read, so if it exists with
                        // a blank URL the method returns without falling back to backButtonIcon.
                        icons.captureScreenBackButtonIcon ?: icons.backButtonIcon
                    } else {
                        icons.backButtonIcon
                    }
                }?.url
                ?.takeIf { it.isNotBlank() }
                ?: return

        val imageLoader = Coil.imageLoader(imageView.context)
        val request =
            ImageRequest
                .Builder(imageView.context)
                .data(iconUrl)
                .target(imageView)
                .build()
        imageLoader.enqueue(request)
    }

    /**
     * No dark-mode variant is consulted for the close icon.
     */
    internal fun applySecondaryIcon(imageView: ImageView) {
        val iconUrl =
            uiConfig.icons
                ?.closeButtonIcon
                ?.url
                ?.takeIf { it.isNotBlank() }
                ?: return
        val imageLoader = Coil.imageLoader(imageView.context)
        val request =
            ImageRequest
                .Builder(imageView.context)
                .data(iconUrl)
                .target(imageView)
                .build()
        imageLoader.enqueue(request)
    }

    internal fun applyLogo(imageView: ImageView) {
        val logoUrl =
            uiConfig.logos
                ?.let { logos ->
                    if (isDarkMode) {
                        // As with the back icon, a present but blank capture-screen logo stops the
                        // load instead of falling back to clientLogo.
                        logos.captureScreenClientLogo ?: logos.clientLogo
                    } else {
                        logos.clientLogo
                    }
                }?.takeIf { it.isNotBlank() } ?: return
        val imageLoader = Coil.imageLoader(imageView.context)
        val request =
            ImageRequest
                .Builder(imageView.context)
                .data(logoUrl)
                .target(imageView)
                .build()
        imageLoader.enqueue(request)
    }

    companion object {

        /**
         * Takes the styler explicitly because it needs its uiConfig and instance typeface cache;
         * only the enabled-state gradient is used for the primary button.
         */
        fun applyButtonStyle(
            styler: ThemeStyler,
            button: MaterialButton,
        ) {
            val config = styler.uiConfig

            val gradientUrl =
                config.gradient?.primaryButtonEnabledGradient?.imageUrl
            val borderColor =
                config.colors?.primaryButtonBorderColor
            val cornerRadius =
                config.borderRadius?.primaryButtonRadius ?: 0f

            if (!gradientUrl.isNullOrBlank()) {
                button.viewTreeObserver.addOnGlobalLayoutListener(
                    ButtonImageLoadListener(
                        button,
                        gradientUrl,
                        styler,
                        cornerRadius,
                        borderColor
                    )
                )
            } else {
                config.colors?.primaryButtonBackgroundColor
                    ?.let { parseColorOrNull(it) }
                    ?.let {
                        button.backgroundTintList = ColorStateList.valueOf(it)
                    }
            }

            config.colors?.primaryButtonTextColor
                ?.let { parseColorOrNull(it) }
                ?.let {
                    button.setTextColor(it)
                    // The text colour also tints the button icon, so an icon set by
                    // applyButtonIcon follows the label colour when this runs after it.
                    button.iconTint = ColorStateList.valueOf(it)
                }

            borderColor?.let { parseColorOrNull(it) }
                ?.let { button.strokeColor = ColorStateList.valueOf(it) }

            config.borderRadius?.primaryButtonRadius
                ?.let { radius ->
                    val scale =
                        AppContext.appCtx.resources.displayMetrics.density
                    button.cornerRadius = (radius * scale).toInt()
                }

            config.fontSize?.primaryButtonTextSize?.let { button.textSize = it }
            styler.applyTypeface(button, config.font?.primaryButtonTextFont, config.fontWeight?.primaryButtonTextWeight)
            applyLineHeight(button, config.lineHeight?.primaryButtonTextLineHeight)
            applyLetterSpacing(button, config.characterSpacing?.primaryButtonTextCharSpacing)
        }

        /**
         * Null, zero and negative values are ignored; the rest are read as dp and converted with
         * screen density.
         */
        fun applyLineHeight(
            view: TextView,
            lineHeight: Float?,
        ) {
            if (lineHeight != null && !(lineHeight <= 0f)) {
                val scale = AppContext.appCtx.resources.displayMetrics.density
                val lineHeightPx = (lineHeight * scale).toInt()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    view.setLineHeight(lineHeightPx)
                } else {
                    // Before API 28 there is no setLineHeight, so the value is added as extra
                    // spacing on top of the font's own line spacing rather than setting the total
                    // height.
                    view.setLineSpacing(lineHeight * scale, 1.0f)
                }
            }
        }

        /**
         * Letter spacing is in ems, and only positive values are applied.
         */
        fun applyLetterSpacing(
            view: TextView,
            letterSpacing: Float?,
        ) {
            if (letterSpacing != null && !(letterSpacing <= 0f)) {
                view.letterSpacing = letterSpacing
            }
        }

        /**
         * Case-insensitive; an unknown value such as "justify" maps to CENTER, the same as
         * "center".
         */
        fun parseGravity(alignment: String): Int =
            when (alignment.lowercase()) {
                "center" -> android.view.Gravity.CENTER
                "left", "start" -> android.view.Gravity.START
                "right", "end" -> android.view.Gravity.END
                else -> android.view.Gravity.CENTER
            }

        /**
         * Accepts only #RRGGBB or #RRGGBBAA and returns null for anything else, so callers can
         * skip applying a colour.
         */
        fun parseColorOrNull(colorString: String?): Int? {
            if (colorString.isNullOrBlank()) return null

            if (!colorString.matches("^#(?:[\\da-fA-F]{6}|[\\da-fA-F]{8})$".toRegex())) {
                return null
            }

            return try {
                when (colorString.length) {
                    7 -> android.graphics.Color.parseColor(colorString) // #RRGGBB
                    9 -> {
                        val rgb = colorString.substring(1, 7)
                        val alpha = colorString.substring(7, 9)
                        // Android expects the alpha first, so "#FF000080" becomes "#80FF0000", red
                        // at half opacity.
                        android.graphics.Color.parseColor("#$alpha$rgb") // #RRGGBBAA -> #AARRGGBB
                    }
                    else -> null
                }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Builds a request with no target, so nothing is displayed; the image is only fetched
         * through the shared Coil loader.
         */
        fun loadImage(imageUrl: String) {
            val request =
                ImageRequest
                    .Builder(AppContext.appCtx)
                    .data(imageUrl)
                    .build()
            Coil.imageLoader(AppContext.appCtx).enqueue(request)
        }
    }
}
