/*
 * Slide whose button opens the system screen for allowing this package to install unknown apps. It
 * only launches that settings screen and never reads the outcome, so the slide itself does not
 * check whether the user allowed it.
 */
package com.fendavo.xapkinstaller.intro;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendavo.xapkinstaller.R;

public class IntroThirdFragment extends Fragment {
  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_intro_third, null);
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Button button = view.findViewById(R.id.grant_permission);
    button.setOnClickListener(v -> requestPermissionsFromUser());
  }

  private void requestPermissionsFromUser() {
    // The settings action exists only from Android O; older versions do nothing here, and the host
    // adds this slide only from O.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.fendavo.xapkinstaller")));
    }
  }
}
