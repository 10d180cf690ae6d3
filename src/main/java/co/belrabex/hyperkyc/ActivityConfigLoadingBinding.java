/*
 * Holds the config loading screen's views: the Lottie loader, the retry title, and the Retry and
 * Cancel buttons. They sit in final fields set once by the constructor, and getRoot returns the
 * root. The constructor looks nothing up and checks nothing, so whoever builds it must pass views
 * from an already inflated layout.
 */
package co.belrabex.hyperkyc;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

/**
 * Views of hk_activity_config_loading; HKConfigLoadingActivity inflates the layout and looks them
 * up. The root doubles as workflowLoadingContent.
 */
public final class ActivityConfigLoadingBinding implements ViewBinding {
    public final ConstraintLayout rootView;
    public final MaterialButton btnCancel;
    public final MaterialButton btnRetry;
    public final LottieAnimationView lavWorkflowLoader;
    public final MaterialTextView tvRetryTitle;
    public final ConstraintLayout workflowLoadingContent;

    /**
     * Arguments are stored as given; a null view only fails when something later uses it.
     */
    public ActivityConfigLoadingBinding(ConstraintLayout rootView, MaterialButton btnCancel, MaterialButton btnRetry,
            LottieAnimationView lavWorkflowLoader, MaterialTextView tvRetryTitle, ConstraintLayout workflowLoadingContent) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnRetry = btnRetry;
        this.lavWorkflowLoader = lavWorkflowLoader;
        this.tvRetryTitle = tvRetryTitle;
        this.workflowLoadingContent = workflowLoadingContent;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}
