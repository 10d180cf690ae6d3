/*
 * Holds a nested, optional set of theming values: colors, fonts, sizes, weights, spacing,
 * alignment, radii, gradients, animations, logos, icons and a background image. Every field
 * defaults to null, so a partly filled config is valid. Grouped values live in nested data
 * classes, and DarkModeConfig carries a subset of those groups as overrides. withDarkMode combines
 * the two, returning either the receiver unchanged or a new UIConfig whose overridden groups are
 * rebuilt field by field. All properties are val, so callers get a dark-mode view by calling
 * withDarkMode rather than editing a config in place.
 */
package co.belrabex.hyperkyc.ui.config

/**
 * Each group is nullable, and withDarkMode treats a null base group as an empty group of the same
 * type when merging dark values over it. As a data class, two configs with equal values compare
 * equal and can be copied with changed fields.
 */
data class UIConfig(
    val colors: Colors? = null,
    val fontSize: FontSize? = null,
    val font: Font? = null,
    val fontWeight: FontWeight? = null,
    val lineHeight: LineHeight? = null,
    val characterSpacing: CharacterSpacing? = null,
    val alignment: Alignment? = null,
    val borderRadius: BorderRadius? = null,
    val gradient: Gradient? = null,
    val animation: Animation? = null,
    val logos: Logos? = null,
    val icons: Icons? = null,
    val backgroundImage: String? = null,
    val dark: DarkModeConfig? = null
) {
    /**
     * Colors are kept as raw strings with no parsing or format check, so a malformed value passes
     * through withDarkMode untouched. In the dark merge an empty string counts as set and
     * overrides the base color, unlike logos and animations.
     */
    data class Colors(
        val titleTextColor: String? = null,
        val descriptionTextColor: String? = null,
        val statusTextColor: String? = null,
        val primaryButtonBackgroundColor: String? = null,
        val primaryButtonTextColor: String? = null,
        val primaryButtonBorderColor: String? = null,
        val primaryButtonDisabledBackgroundColor: String? = null,
        val primaryButtonDisabledBorderColor: String? = null,
        val secondaryButtonBackgroundColor: String? = null,
        val secondaryButtonTextColor: String? = null,
        val secondaryButtonBorderColor: String? = null,
        val alertTextBoxTextColor: String? = null,
        val alertTextBoxBackgroundColor: String? = null,
        val alertTextBoxBorderColor: String? = null,
        val captureButtonColor: String? = null,
        val retakeMessageColor: String? = null,
        val retakeMessageCardBackgroundColor: String? = null,
        val brandingColor: String? = null,
        val loaderTextColor: String? = null,
        val animationPrimaryColor: String? = null,
        val successAnimationPrimaryColor: String? = null,
        val errorAnimationPrimaryColor: String? = null,
        val captureScreenTitleTextColor: String? = null,
        val captureScreenDescriptionTextColor: String? = null,
        val captureScreenStatusTextColor: String? = null,
        val sdkBackgroundColor: String? = null
    )
    
    /**
     * Fonts for each text role are plain strings, and the dark merge checks only for null, so any
     * non-null dark value, even an empty one, replaces the base font.
     */
    data class Font(
        val titleTextFont: String? = null,
        val descriptionTextFont: String? = null,
        val statusTextFont: String? = null,
        val retakeMessageFont: String? = null,
        val primaryButtonTextFont: String? = null,
        val secondaryButtonTextFont: String? = null,
        val alertTextBoxTextFont: String? = null,
        val loaderTextFont: String? = null
    )
    
    /**
     * Null means unset and lets withDarkMode fall back to the base size, while 0f is a real value
     * and is kept.
     */
    data class FontSize(
        val titleTextSize: Float? = null,
        val descriptionTextSize: Float? = null,
        val statusTextSize: Float? = null,
        val primaryButtonTextSize: Float? = null,
        val secondaryButtonTextSize: Float? = null,
        val alertTextBoxTextSize: Float? = null,
        val retakeMessageTextSize: Float? = null,
        val loaderTextSize: Float? = null
    )
    
    /**
     * Weights are strings that are not interpreted here, and the dark merge treats them like
     * fonts, overriding on any non-null value.
     */
    data class FontWeight(
        val titleTextWeight: String? = null,
        val descriptionTextWeight: String? = null,
        val statusTextWeight: String? = null,
        val retakeMessageWeight: String? = null,
        val primaryButtonTextWeight: String? = null,
        val secondaryButtonTextWeight: String? = null,
        val alertTextBoxTextWeight: String? = null,
        val loaderTextWeight: String? = null
    )
    
    /**
     * DarkModeConfig has no matching group, so withDarkMode always carries this object over from
     * the base config unchanged.
     */
    data class CharacterSpacing(
        val titleTextCharSpacing: Float? = null,
        val descriptionTextCharSpacing: Float? = null,
        val statusTextCharSpacing: Float? = null,
        val retakeMessageCharSpacing: Float? = null,
        val primaryButtonTextCharSpacing: Float? = null,
        val secondaryButtonTextCharSpacing: Float? = null,
        val alertTextBoxTextCharSpacing: Float? = null,
        val loaderTextCharSpacing: Float? = null
    )
    
    /**
     * Like CharacterSpacing, line heights have no dark variant, and the base object is reused as
     * is in dark mode.
     */
    data class LineHeight(
        val titleTextLineHeight: Float? = null,
        val descriptionTextLineHeight: Float? = null,
        val statusTextLineHeight: Float? = null,
        val retakeMessageLineHeight: Float? = null,
        val primaryButtonTextLineHeight: Float? = null,
        val secondaryButtonTextLineHeight: Float? = null,
        val alertTextBoxTextLineHeight: Float? = null,
        val loaderTextLineHeight: Float? = null
    )
    
    /**
     * Only title, description and status text carry an alignment, and withDarkMode never overrides
     * it.
     */
    data class Alignment(
        val titleTextAlignment: String? = null,
        val descriptionTextAlignment: String? = null,
        val statusTextAlignment: String? = null
    )
    
    /**
     * The dark merge falls back per button, so a dark config may set one radius and inherit the
     * other.
     */
    data class BorderRadius(
        val primaryButtonRadius: Float? = null,
        val secondaryButtonRadius: Float? = null
    )
    
    /**
     * In the dark merge each slot is replaced as a whole IconProps object rather than merged field
     * by field.
     */
    data class Icons(
        val backButtonIcon: IconProps? = null,
        val closeButtonIcon: IconProps? = null,
        val captureScreenBackButtonIcon: IconProps? = null,
        val primaryButtonIcon: IconProps? = null
    )
    
    /**
     * shouldShow defaults to true, so an IconProps built with only a url is visible. Because a
     * dark icon replaces the base one whole, a dark entry giving only a url shows the icon even
     * when the base entry set shouldShow to false.
     */
    data class IconProps(
        val url: String? = null,
        val shouldShow: Boolean = true
    )
    
    /**
     * In the dark merge a blank value, whether empty or whitespace only, counts as unset, so a
     * dark entry of " " falls back to the base animation.
     */
    data class Animation(
        val faceInstructionLottie: String? = null,
        val faceProcessingLottie: String? = null,
        val faceSuccessLottie: String? = null,
        val faceFailureLottie: String? = null,
        val documentInstructionFrontSideLottie: String? = null,
        val documentInstructionBackSideLottie: String? = null,
        val loaderLottie: String? = null,
        val qrInstruction: String? = null,
        val nfcLottie: String? = null,
        val nfcInstructionAndroid: String? = null
    )
    
    /**
     * Gradients cover enabled and disabled button states and have no dark variant, so withDarkMode
     * passes the base Gradient through.
     */
    data class Gradient(
        val primaryButtonEnabledGradient: GradientProperties? = null,
        val primaryButtonDisabledGradient: GradientProperties? = null,
        val secondaryButtonEnabledGradient: GradientProperties? = null,
        val secondaryButtonDisabledGradient: GradientProperties? = null,
        val captureScreenEnabledButtonGradient: GradientProperties? = null,
        val captureScreenDisabledButtonGradient: GradientProperties? = null
    )
    
    /**
     * A gradient is described here only by an image reference string.
     */
    data class GradientProperties(
        val imageUrl: String? = null
    )
    
    /**
     * In the dark merge, blank logo strings count as unset, the same as animations.
     */
    data class Logos(
        val clientLogo: String? = null,
        val captureScreenClientLogo: String? = null
    )
    
    /**
     * lineHeight, characterSpacing, alignment and gradient have no counterpart here. A null group
     * means the base group is kept unchanged.
     */
    data class DarkModeConfig(
        val colors: Colors? = null,
        val font: Font? = null,
        val fontWeight: FontWeight? = null,
        val fontSize: FontSize? = null,
        val borderRadius: BorderRadius? = null,
        val icons: Icons? = null,
        val logos: Logos? = null,
        val animation: Animation? = null,
        val backgroundImage: String? = null
    )

    // Merges the dark-mode overrides over this config; unset dark values (and blank strings for
    // logos, animations and the background image) fall back to the regular ones.
    fun withDarkMode(isDarkMode: Boolean): UIConfig {
        // The early return hands back the same instance, so light mode and configs without a dark
        // block allocate nothing, and DEFAULT stays DEFAULT.
        if (!isDarkMode || dark == null) return this
        // Each overridable group follows one pattern. If the dark group is null, the base group is
        // reused by reference. Otherwise a new group is built in which every field takes the dark
        // value unless it is null, using an empty group when the base one is null. Because dark is
        // kept in the result, calling withDarkMode(true) on it again yields equal values: dark
        // fields still win, and the fallbacks resolve to the same base values.
        return UIConfig(
            colors = dark.colors?.let { darkColors ->
                val base = this.colors ?: Colors()
                // Worked case: dark titleTextColor null with base "A" gives "A". Dark "B" gives
                // "B" regardless of base. Dark "" also wins, because only null triggers the
                // fallback.
                Colors(
                    titleTextColor = darkColors.titleTextColor ?: base.titleTextColor,
                    descriptionTextColor = darkColors.descriptionTextColor ?: base.descriptionTextColor,
                    statusTextColor = darkColors.statusTextColor ?: base.statusTextColor,
                    primaryButtonBackgroundColor = darkColors.primaryButtonBackgroundColor ?: base.primaryButtonBackgroundColor,
                    primaryButtonTextColor = darkColors.primaryButtonTextColor ?: base.primaryButtonTextColor,
                    primaryButtonBorderColor = darkColors.primaryButtonBorderColor ?: base.primaryButtonBorderColor,
                    primaryButtonDisabledBackgroundColor = darkColors.primaryButtonDisabledBackgroundColor ?: base.primaryButtonDisabledBackgroundColor,
                    primaryButtonDisabledBorderColor = darkColors.primaryButtonDisabledBorderColor ?: base.primaryButtonDisabledBorderColor,
                    secondaryButtonBackgroundColor = darkColors.secondaryButtonBackgroundColor ?: base.secondaryButtonBackgroundColor,
                    secondaryButtonTextColor = darkColors.secondaryButtonTextColor ?: base.secondaryButtonTextColor,
                    secondaryButtonBorderColor = darkColors.secondaryButtonBorderColor ?: base.secondaryButtonBorderColor,
                    alertTextBoxTextColor = darkColors.alertTextBoxTextColor ?: base.alertTextBoxTextColor,
                    alertTextBoxBackgroundColor = darkColors.alertTextBoxBackgroundColor ?: base.alertTextBoxBackgroundColor,
                    alertTextBoxBorderColor = darkColors.alertTextBoxBorderColor ?: base.alertTextBoxBorderColor,
                    captureButtonColor = darkColors.captureButtonColor ?: base.captureButtonColor,
                    retakeMessageColor = darkColors.retakeMessageColor ?: base.retakeMessageColor,
                    retakeMessageCardBackgroundColor = darkColors.retakeMessageCardBackgroundColor ?: base.retakeMessageCardBackgroundColor,
                    brandingColor = darkColors.brandingColor ?: base.brandingColor,
                    loaderTextColor = darkColors.loaderTextColor ?: base.loaderTextColor,
                    animationPrimaryColor = darkColors.animationPrimaryColor ?: base.animationPrimaryColor,
                    successAnimationPrimaryColor = darkColors.successAnimationPrimaryColor ?: base.successAnimationPrimaryColor,
                    errorAnimationPrimaryColor = darkColors.errorAnimationPrimaryColor ?: base.errorAnimationPrimaryColor,
                    captureScreenTitleTextColor = darkColors.captureScreenTitleTextColor ?: base.captureScreenTitleTextColor,
                    captureScreenDescriptionTextColor = darkColors.captureScreenDescriptionTextColor ?: base.captureScreenDescriptionTextColor,
                    captureScreenStatusTextColor = darkColors.captureScreenStatusTextColor ?: base.captureScreenStatusTextColor,
                    sdkBackgroundColor = darkColors.sdkBackgroundColor ?: base.sdkBackgroundColor
                )
            } ?: this.colors,
            fontSize = dark.fontSize?.let { darkSize ->
                val base = this.fontSize ?: FontSize()
                // Sizes merge on null only, so a dark size of 0f overrides a base size of 14f
                // because 0f is not null.
                FontSize(
                    titleTextSize = darkSize.titleTextSize ?: base.titleTextSize,
                    descriptionTextSize = darkSize.descriptionTextSize ?: base.descriptionTextSize,
                    statusTextSize = darkSize.statusTextSize ?: base.statusTextSize,
                    primaryButtonTextSize = darkSize.primaryButtonTextSize ?: base.primaryButtonTextSize,
                    secondaryButtonTextSize = darkSize.secondaryButtonTextSize ?: base.secondaryButtonTextSize,
                    alertTextBoxTextSize = darkSize.alertTextBoxTextSize ?: base.alertTextBoxTextSize,
                    retakeMessageTextSize = darkSize.retakeMessageTextSize ?: base.retakeMessageTextSize,
                    loaderTextSize = darkSize.loaderTextSize ?: base.loaderTextSize
                )
            } ?: this.fontSize,
            font = dark.font?.let { darkFont ->
                val base = this.font ?: Font()
                // Fonts merge on null only, with no blank check, so this group differs from logos,
                // animations and backgroundImage.
                Font(
                    titleTextFont = darkFont.titleTextFont ?: base.titleTextFont,
                    descriptionTextFont = darkFont.descriptionTextFont ?: base.descriptionTextFont,
                    statusTextFont = darkFont.statusTextFont ?: base.statusTextFont,
                    retakeMessageFont = darkFont.retakeMessageFont ?: base.retakeMessageFont,
                    primaryButtonTextFont = darkFont.primaryButtonTextFont ?: base.primaryButtonTextFont,
                    secondaryButtonTextFont = darkFont.secondaryButtonTextFont ?: base.secondaryButtonTextFont,
                    alertTextBoxTextFont = darkFont.alertTextBoxTextFont ?: base.alertTextBoxTextFont,
                    loaderTextFont = darkFont.loaderTextFont ?: base.loaderTextFont
                )
            } ?: this.font,
            fontWeight = dark.fontWeight?.let { darkWeight ->
                val base = this.fontWeight ?: FontWeight()
                // Weights use the same null-only fallback as fonts, and the strings are copied
                // without validation.
                FontWeight(
                    titleTextWeight = darkWeight.titleTextWeight ?: base.titleTextWeight,
                    descriptionTextWeight = darkWeight.descriptionTextWeight ?: base.descriptionTextWeight,
                    statusTextWeight = darkWeight.statusTextWeight ?: base.statusTextWeight,
                    retakeMessageWeight = darkWeight.retakeMessageWeight ?: base.retakeMessageWeight,
                    primaryButtonTextWeight = darkWeight.primaryButtonTextWeight ?: base.primaryButtonTextWeight,
                    secondaryButtonTextWeight = darkWeight.secondaryButtonTextWeight ?: base.secondaryButtonTextWeight,
                    alertTextBoxTextWeight = darkWeight.alertTextBoxTextWeight ?: base.alertTextBoxTextWeight,
                    loaderTextWeight = darkWeight.loaderTextWeight ?: base.loaderTextWeight
                )
            } ?: this.fontWeight,
            lineHeight = lineHeight,
            characterSpacing = characterSpacing,
            alignment = alignment,
            borderRadius = dark.borderRadius?.let { darkRadius ->
                val base = this.borderRadius ?: BorderRadius()
                // Example: base radii 8f and 12f with dark primary 4f and dark secondary null give
                // 4f and 12f.
                BorderRadius(
                    primaryButtonRadius = darkRadius.primaryButtonRadius ?: base.primaryButtonRadius,
                    secondaryButtonRadius = darkRadius.secondaryButtonRadius ?: base.secondaryButtonRadius
                )
            } ?: this.borderRadius,
            gradient = gradient,
            animation = dark.animation?.let { darkAnim ->
                val base = animation ?: Animation()
                // base comes from the receiver's animation property. takeIf turns a blank dark
                // string into null so the elvis falls back. For example, dark loaderLottie "" with
                // base "L" yields "L", and with a null base it yields null.
                Animation(
                    faceInstructionLottie = darkAnim.faceInstructionLottie?.takeIf { it.isNotBlank() } ?: base.faceInstructionLottie,
                    faceProcessingLottie = darkAnim.faceProcessingLottie?.takeIf { it.isNotBlank() } ?: base.faceProcessingLottie,
                    faceSuccessLottie = darkAnim.faceSuccessLottie?.takeIf { it.isNotBlank() } ?: base.faceSuccessLottie,
                    faceFailureLottie = darkAnim.faceFailureLottie?.takeIf { it.isNotBlank() } ?: base.faceFailureLottie,
                    documentInstructionFrontSideLottie = darkAnim.documentInstructionFrontSideLottie?.takeIf { it.isNotBlank() } ?: base.documentInstructionFrontSideLottie,
                    documentInstructionBackSideLottie = darkAnim.documentInstructionBackSideLottie?.takeIf { it.isNotBlank() } ?: base.documentInstructionBackSideLottie,
                    loaderLottie = darkAnim.loaderLottie?.takeIf { it.isNotBlank() } ?: base.loaderLottie,
                    qrInstruction = darkAnim.qrInstruction?.takeIf { it.isNotBlank() } ?: base.qrInstruction,
                    nfcLottie = darkAnim.nfcLottie?.takeIf { it.isNotBlank() } ?: base.nfcLottie,
                    nfcInstructionAndroid = darkAnim.nfcInstructionAndroid?.takeIf { it.isNotBlank() } ?: base.nfcInstructionAndroid
                )
            } ?: this.animation,
            logos = dark.logos?.let { darkLogos ->
                val base = this.logos ?: Logos()
                // Logos use the same blank-as-unset rule as animations, checked per logo, so one
                // can be overridden while the other is inherited.
                Logos(
                    clientLogo = darkLogos.clientLogo?.takeIf { it.isNotBlank() } ?: base.clientLogo,
                    captureScreenClientLogo = darkLogos.captureScreenClientLogo?.takeIf { it.isNotBlank() } ?: base.captureScreenClientLogo
                )
            } ?: this.logos,
            icons = dark.icons?.let { darkIcons ->
                val base = this.icons ?: Icons()
                // The elvis picks the whole dark IconProps when present, so its url and shouldShow
                // replace the base ones together. After icons, backgroundImage applies the
                // blank-as-unset rule directly to the top-level string.
                Icons(
                    backButtonIcon = darkIcons.backButtonIcon ?: base.backButtonIcon,
                    closeButtonIcon = darkIcons.closeButtonIcon ?: base.closeButtonIcon,
                    captureScreenBackButtonIcon = darkIcons.captureScreenBackButtonIcon ?: base.captureScreenBackButtonIcon,
                    primaryButtonIcon = darkIcons.primaryButtonIcon ?: base.primaryButtonIcon
                )
            } ?: this.icons,
            backgroundImage = dark.backgroundImage?.takeIf { it.isNotBlank() } ?: this.backgroundImage,
            dark = dark
        )
    }

    companion object {
        /**
         * DEFAULT is a shared config with every group null. withDarkMode on it returns it
         * unchanged because its dark is null.
         */
        val DEFAULT: UIConfig = UIConfig()
    }
}
