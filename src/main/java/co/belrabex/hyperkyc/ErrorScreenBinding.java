package co.belrabex.hyperkyc;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * 이 클래스는 XML 레이아웃과 Java 코드를 연결해주는 '본드(binding)' 역할.
 * 뷰를 직접 찾을 필요 없이 binding.btnPrimary 처럼 멤버변수로 바로 쓸 수 있음.
 */
public final class ErrorScreenBinding implements ViewBinding {

    // 최상위 레이아웃 (ConstraintLayout)
   public final ConstraintLayout rootLayout;
    
    // ID가 'btnPrimary'인 Material Button을 담을 변수
    public final MaterialButton btnPrimary;

    // 보조 버튼
    public final  MaterialButton btnSecondary;

   
    public final View circularScrim;

    //  카드 에러
    public final CardView cvError;

    //  촬영된 이미지
    public final ShapeableImageView ivCapturedImage;

    // 로딩 스피너
    public final ImageView ivLoadingSpinner;

    // 이미지 컨테이너 (bind()에서 찾은 imageContainer 뷰가 전달됨)
    public final ConstraintLayout imageContainer;

    // 시도 횟수
    public final  TextView tvAttempts;

    // 에러 메시지
    public final  TextView tvError;

    // 에러 서브 타이틀
    public final TextView tvSubtitle;

    // 에러 타이틀
    public final  TextView tvTitle;

    // 생성자: XML 파일의 각 뷰를 전달받아 할당
    public ErrorScreenBinding(ConstraintLayout rootLayout, MaterialButton btnPrimary, MaterialButton btnSecondary, View circularScrim, CardView cvError, ShapeableImageView ivCapturedImage, ImageView ivLoadingSpinner, ConstraintLayout imageContainer, TextView tvAttempts, TextView tvError, TextView tvSubtitle, TextView tvTitle) {
        // No null checks are made here. Only bind guarantees that every argument was found.
        this.rootLayout = rootLayout;
        this.btnPrimary = btnPrimary;
        this.btnSecondary = btnSecondary;
        this.circularScrim = circularScrim;
        this.cvError = cvError; 
        this.ivCapturedImage = ivCapturedImage;
        this.ivLoadingSpinner = ivLoadingSpinner;
        this.imageContainer = imageContainer;
        this.tvAttempts = tvAttempts;
        this.tvError = tvError;
        this.tvSubtitle = tvSubtitle;
        this.tvTitle = tvTitle;
    }

    // 인터페이스에 정의된 getRoot() 구현
    @Override
    public final View getRoot() {
        // 이 바인딩 객체가 대표하는 최상위 뷰(root)를 반환
        return rootLayout;
    }

    // Linking View to Variable
    // 인플레이트 된 뷰에서 실제 뷰 객체들을 찾아 할당
    public static ErrorScreenBinding bind(View rootView) {
        // Set just before each lookup, so after a break it still holds the ID that failed. The
        // first missing view in this order is the one named in the exception.
        int id;

        // A break from this block skips the return and lands on the throw below, so every view
        // checked inside must be present for bind to return a binding.
        missingId: {
            id = R.id.btnPrimary;
            MaterialButton btnPrimary = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnPrimary == null) {
                break missingId;
            }

            id = R.id.btnSecondary;
            MaterialButton btnSecondary = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnSecondary == null) {
                break missingId;  // 문제발생시, 오류 처리로 이동
            }

            id = R.id.circularScrim;
            View circularScrim = ViewBindings.findChildViewById(rootView, id);
            if (circularScrim == null) {
                break missingId;
            }


            id = R.id.cvError;
            CardView cvError = (CardView) ViewBindings.findChildViewById(rootView, id);
            if (cvError == null) {
                break missingId;  
            }

            // The top bar must exist for bind to succeed, but no field holds it. Any exception
            // from TopBarBinding.bind passes through to the caller.
            id = R.id.hkLayoutTopBar;
            View hkLayoutTopBar = ViewBindings.findChildViewById(rootView, id);
            if (hkLayoutTopBar == null) {
                break missingId;  
            }
            TopBarBinding.bind(hkLayoutTopBar);

            // 이미지 컨테이너
            id = R.id.imageContainer;
            // The constructor gets this view in the imageContainer slot.
            ConstraintLayout imageContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
            if (imageContainer == null) {
                break missingId; 
            }
            

            id = R.id.ivCapturedImage;
            ShapeableImageView ivCapturedImage = (ShapeableImageView) ViewBindings.findChildViewById(rootView, id);
            if (ivCapturedImage == null) {
                break missingId; 
            }

            id = R.id.ivLoadingSpinner;
            ImageView ivLoadingSpinner = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (ivLoadingSpinner == null) {
                break missingId; // 못 찾으면 오류 발생
            }

            // A root that is not a ConstraintLayout fails here with a ClassCastException, not the
            // missing-view exception. This happens only after the earlier views have been found.
            ConstraintLayout rootLayout = (ConstraintLayout) rootView; // 최상위 뷰를 ConstraintLayout으로 캐스팅
            id = R.id.tvAttempts;
            TextView tvAttempts = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvAttempts == null) {
                break missingId; 
            }

            id = R.id.tvError;
            TextView tvError = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvError == null) {
                break missingId; 
            }


            // 로딩 설명 (존재 여부만 확인)
            id = R.id.tvLoaderDesc;
            TextView tvLoaderDecc = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvLoaderDecc == null) {
                break missingId; 
            }

            
            id = R.id.tvSubtitle;
            TextView tvSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvSubtitle == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // 모든 ID를 성공적으로 찾으면, 최종적으로 ErrorScreenBinding 객체를 생성하여 반환
            return new ErrorScreenBinding(
                rootLayout, btnPrimary, btnSecondary,
                    circularScrim, cvError, ivCapturedImage, ivLoadingSpinner,
                    imageContainer, tvAttempts, tvError, tvSubtitle,
                    tvTitle
                    
            );
        }

        // 찾지 못한 뷰의 리소스 이름으로 예외 발생
        String resourceName = rootView.getResources().getResourceName(id);
        // The message is built from the resource name of the failed ID. If that ID has no resource
        // name, getResourceName throws Resources.NotFoundException instead.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
