/*
 * Builds the onboarding slides: an intro slide, then a slide for the unknown-sources setting on
 * Android O and later, then the storage-permission slide. Next stays hidden until the permission
 * slide reports that both permissions are granted. Pressing Next then closes the activity rather
 * than moving on.
 */
package com.fendavo.xapkinstaller;

import android.os.Build;
import android.os.Bundle;

import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;
import com.fendavo.xapkinstaller.intro.IntroFirstFragment;
import com.fendavo.xapkinstaller.intro.IntroSecondFragment;
import com.fendavo.xapkinstaller.intro.IntroThirdFragment;

public class IntroActivity extends com.heinrichreimersoftware.materialintro.app.IntroActivity {

  /**
   * Handed to the permission slide through setPermissionListener, so that slide can reveal Next
   * once both grants arrive.
   */
  private IntroSecondFragment.PermissionsListener permissionListener = () -> setButtonNextVisible(true);

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setButtonBackVisible(false);
    setButtonNextVisible(false);
    IntroSecondFragment secondFragment = new IntroSecondFragment();
    secondFragment.setPermissionListener(permissionListener);

    addSlide(new FragmentSlide.Builder().background(R.color.colorAccent)
        .backgroundDark(R.color.colorAccentDark)
        .fragment(new IntroFirstFragment())
        .build());

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      addSlide(new FragmentSlide.Builder().background(R.color.colorAccent)
          .backgroundDark(R.color.colorAccentDark)
          .fragment(new IntroThirdFragment())
          .canGoForward(true)
          .build());
    }

    addSlide(
        new FragmentSlide.Builder().background(R.color.colorAccent).backgroundDark(R.color.colorAccentDark)
            .fragment(secondFragment)
            .canGoForward(false)
            .build()
    );

    // Next closes the activity instead of moving to another slide.
    setButtonNextOnClickListener(view -> finish());
  }
}
