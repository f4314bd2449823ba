/*
 * Static first intro slide that only inflates fragment_intro_first, passing no parent so the
 * layout's root params are not resolved against a container.
 */
package com.fendavo.xapkinstaller.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendavo.xapkinstaller.R;

public class IntroFirstFragment extends Fragment {
  @Nullable
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_intro_first, null);
  }
}
