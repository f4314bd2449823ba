/*
 * Shows a dialog whose whole content is the dialog_success layout, inflated without a parent so no
 * container layout params apply.
 */
package com.fendavo.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class DialogSuccess extends DialogFragment {
  @Nullable
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_success, null);
  }
}
