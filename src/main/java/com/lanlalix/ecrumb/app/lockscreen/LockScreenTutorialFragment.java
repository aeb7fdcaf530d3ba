/*
 * Shows the instructions and attaches a LockScreenTutorialFragmentClickListener holding this
 * fragment to the gallery button. launchImageGallery opens the image whose path
 * LockScreenPreviewFragment stored, through the app's FileProvider.
 */
package com.lanlalix.ecrumb.app.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.classes.Constants;
import com.lanlalix.ecrumb.app.misc.BaseFragment;

import java.io.File;

/**
 * How to set the saved card as the lock screen, and a button that opens it in the gallery.
 */
public class LockScreenTutorialFragment extends BaseFragment {

    public static LockScreenTutorialFragment newInstance() {
        return new LockScreenTutorialFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lockscreen_tutorial, container, false);
        view.findViewById(R.id.galleryButton).setOnClickListener(new LockScreenTutorialFragmentClickListener(this));
        return view;
    }

    void launchImageGallery() {
        File image = new File(getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS)
                .getString(Constants.LockScreenImage, ""));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared for the app; a content URI is handed
        // out instead of a file path, and the read grant below lets the viewing app open it.
        intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "com.lanlalix.ecrumb.app.fileprovider", image), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
