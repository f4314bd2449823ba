/*
 * Storage-permission slide whose grant button asks for read and write external storage through
 * Dexter. The result goes both to a snackbar that reports any denial and to a listener that counts
 * grants. When both are granted, it calls the PermissionsListener set by the host activity, which
 * has to be set before the user taps. A second button closes the host activity outright.
 */
package com.fendavo.xapkinstaller.intro;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.fendavo.xapkinstaller.R;

import java.util.List;

public class IntroSecondFragment extends Fragment {
  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_intro_second, null);
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Button button = view.findViewById(R.id.grant_permission);
    // The button is passed along so the denial snackbar attaches to this view.
    button.setOnClickListener(v -> requestPermissionsFromUser(button));

    view.findViewById(R.id.button_finish_activity).setOnClickListener(v -> requireActivity().finish());
  }

  private void requestPermissionsFromUser(Button button) {
    SnackbarOnAnyDeniedMultiplePermissionsListener snackBarPermissionListener =
        SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(button,
            "Both Read & Write permission are needed to install .xapk files on your device")
            .build();

    MultiplePermissionsListener dialogMultiplePermissionsListener = new MultiplePermissionsListener() {
      @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
        // Two matches the two permissions requested below; the null check covers a fragment used
        // without setPermissionListener.
        if (report.getGrantedPermissionResponses().size() == 2 && permissionListener != null) {
          permissionListener.onPermissionsGranted();
        }
      }

      @Override
      public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
          PermissionToken token) {
        Log.e("", "");
      }
    };

    // The composite forwards each report to both listeners, so denial feedback and the grant
    // callback come from one request.
    MultiplePermissionsListener compositePermissionListener = new CompositeMultiplePermissionsListener(
        snackBarPermissionListener, dialogMultiplePermissionsListener);

    Dexter.withContext(getActivity())
        .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .withListener(compositePermissionListener)
        .check();
  }

  /**
   * Set by the host before the slide is shown; it stays null otherwise, and then grants trigger
   * nothing.
   */
  private PermissionsListener permissionListener;

  public void setPermissionListener(PermissionsListener permissionListener) {
    this.permissionListener = permissionListener;
  }

  /**
   * Callback to the host, fired for each check in which both storage permissions come back
   * granted.
   */
  public interface PermissionsListener {
    void onPermissionsGranted();
  }
}
