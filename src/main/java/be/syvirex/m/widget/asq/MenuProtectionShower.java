package be.syvirex.m.widget.asq;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
* Shows a protection which prevents the user from interacting with areas outside the menu. It will be
* fade in and out as needed.
* Purpose: the contactMenuProtection makes sure that the 'floating action fab' and corresponding items
* will get a click when intended, and not another underlying component.
*/
public class MenuProtectionShower implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {


  private final View contactMenuProtectionView;

  private Animator protectionAnimator;

  /**
   * The same duration is used for fading in and fading out.
   */
  private final int PROTECTION_ANIMATION_DURATION_MS = 150;
  private final LinearInterpolator PROTECTION_ANIMATION_INTERPOLATOR = new LinearInterpolator();


  public MenuProtectionShower(View contactMenuProtectionView) {
    this.contactMenuProtectionView = contactMenuProtectionView;
  }


  /**
   * Made visible before the animation starts so the fade runs from alpha 0 and the view blocks
   * touches at once.
   */
  @Override
  public void onMenuExpanded() {
    if (protectionAnimator != null) {
      protectionAnimator.cancel();
    }
    Animator animator = ObjectAnimator.ofFloat(contactMenuProtectionView, "alpha", 0, 1);
    protectionAnimator = animator;
    animator.setInterpolator(PROTECTION_ANIMATION_INTERPOLATOR);
    animator.setDuration(PROTECTION_ANIMATION_DURATION_MS);
    contactMenuProtectionView.setVisibility(View.VISIBLE);
    animator.start();
  }

  /**
   * The view is hidden only when the fade-out ends, so it keeps catching touches while it fades.
   */
  @Override
  public void onMenuCollapsed() {
    if (protectionAnimator != null) {
      protectionAnimator.cancel();
    }
    Animator animator = ObjectAnimator.ofFloat(contactMenuProtectionView, "alpha", 1, 0);
    protectionAnimator = animator;
    animator.setInterpolator(new LinearInterpolator());
    animator.setDuration(PROTECTION_ANIMATION_DURATION_MS);
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        contactMenuProtectionView.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
    animator.start();
  }
}
