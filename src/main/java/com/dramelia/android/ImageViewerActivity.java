/*
 * Full-screen viewer for one image; the toolbar title and the image URL come from the launching
 * intent's "title" and "imageUrl" extras. Progress is shown before Picasso starts and is hidden by
 * either callback, so a failed load also clears it.
 */
package com.dramelia.android;

import android.os.Bundle;

import com.dramelia.android.custom.MyActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageViewerActivity extends MyActivity {

  @Override
  protected int getLayoutResourceId() {
    return R.layout.activity_image_viewer;
  }

  @Override
  protected String getToolbarTitle() {
    return getIntent().getStringExtra("title");
  }

  @Override
  public void onPermissionsGranted(int requestCode) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    showProgress();
    String imageUrl = getIntent().getStringExtra("imageUrl");
    Picasso.get().load(imageUrl).into(findViewById(R.id.imageviewer_image), new Callback() {
      @Override
      public void onSuccess() {
        hideProgress();
      }

      @Override
      public void onError(Exception e) {
        hideProgress();
      }
    });
  }
}
