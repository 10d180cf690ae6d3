/*
 * Binds the consent screen. prepare themes the texts and buttons, and setupViews fills the title
 * and description and enables Accept only while the checkbox is ticked. setupListeners wires the
 * checkbox and the four buttons, and observeState collects consent state through
 * collectConsentState. showLoading, showContent and showRetryState each make exactly one of the
 * loader, content and retry layouts visible. bindConsentText places the privacy-policy link in the
 * checkbox label.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import co.belrabex.hyperkyc.BaseBindingView
import co.belrabex.hyperkyc.ConsentRetryBinding
import co.belrabex.hyperkyc.UrlClickableSpan
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.face.FaceCaptureViewModel
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState

/**
 * Biometric consent screen: the consent text with its privacy-policy link, Accept (enabled once
 * the box is ticked) and Decline, or a retry panel when the consent service failed.
 */
internal class FaceConsentView(
    binding: ConsentRetryBinding,
    viewModel: FaceCaptureViewModel,
    val consent: FaceModuleState.Consent,
    uiConfigUtil: ThemeStyler,
) : BaseBindingView<ConsentRetryBinding>(binding, viewModel, uiConfigUtil) {

    override fun prepare() {
        uiConfigUtil.applyPrimaryTextStyle(binding.title)
        uiConfigUtil.applySecondaryTextStyle(binding.subtitle)
        uiConfigUtil.applyButtonTheme(binding.btnAccept)
        uiConfigUtil.applySecondaryButtonTheme(binding.btnDecline)
    }

    override fun setupViews() {
        binding.title.text = consent.title
        binding.subtitle.text = consent.description
        // Accept starts out matching the checkbox, and the listener in setupListeners keeps it in
        // step afterwards.
        binding.btnAccept.isEnabled = binding.cbConsent.isChecked
    }

    override fun setupListeners() {
        binding.cbConsent.setOnCheckedChangeListener { _, checked -> binding.btnAccept.isEnabled = checked }
        binding.btnAccept.setOnClickListener(onAcceptClick())
        binding.btnDecline.setOnClickListener(onDeclineClick())
        binding.btnCancel.setOnClickListener(onCancelClick())
        binding.btnRetry.setOnClickListener(onRetryClick())
    }

    override fun observeState() {
        launchOnLifecycle { collectConsentState(this@FaceConsentView) }
    }

    fun showLoading() {
        binding.lavConsentLoader.visibility = View.VISIBLE
        binding.contentLayout.visibility = View.GONE
        binding.retryLayout.visibility = View.GONE
    }

    /** The link text inside the consent text (or appended to it) opens the privacy policy. */
    fun bindConsentText(consentText: String, linkText: String, privacyPolicyUrl: String) {
        val start = consentText.indexOf(linkText)
        val text = if (start >= 0) consentText else "$consentText $linkText"
        val linkStart = if (start >= 0) start else consentText.length + 1
        val spannable = SpannableString(text)
        // When the link text or the URL is empty, the label is still set, only without a clickable
        // span.
        if (linkText.isNotEmpty() && privacyPolicyUrl.isNotEmpty()) {
            spannable.setSpan(
                UrlClickableSpan(privacyPolicyUrl, this),
                linkStart,
                linkStart + linkText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        binding.cbConsent.text = spannable
        // ClickableSpan clicks in a TextView are delivered only while LinkMovementMethod is set.
        binding.cbConsent.movementMethod = LinkMovementMethod.getInstance()
    }

    fun showContent() {
        binding.lavConsentLoader.visibility = View.GONE
        binding.retryLayout.visibility = View.GONE
        binding.contentLayout.visibility = View.VISIBLE
        // Accept is re-synced to the checkbox each time the content becomes visible again.
        binding.btnAccept.isEnabled = binding.cbConsent.isChecked
    }

    /** With retries exhausted only Cancel is left. */
    fun showRetryState(exhausted: Boolean) {
        binding.lavConsentLoader.visibility = View.GONE
        binding.contentLayout.visibility = View.GONE
        binding.retryLayout.visibility = View.VISIBLE
        binding.btnRetry.visibility = if (exhausted) View.GONE else View.VISIBLE
    }
}
