/*
 * Shows one diet plan or notice passed in the launching intent, chosen by its "type" extra, and
 * for a notice with a file it offers the attachment. An image attachment is loaded inline with
 * Picasso. Any other file gets a tap target that asks for storage permissions and, once they are
 * granted, queues a DownloadManager request into the public Downloads folder. The download id and
 * manager are kept in fields so the completion receiver can look the download up and then open it
 * or point to the downloads list.
 */
package com.dramelia.android;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dramelia.android.custom.MyActivity;
import com.dramelia.android.helper.RESTClient;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.DietPlan;
import com.dramelia.android.model.Notice;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class DetailsActivity extends MyActivity {

  /**
   * Request code passed to requestAppPermissions; onPermissionsGranted ignores its code because
   * this is the only request the activity makes.
   */
  private final int PERMISSION_STORAGE = 777;
  DietPlan dietPlan;
  Notice notice;
  String type;
  /**
   * Full attachment URL built from the notice's file; the image load, the download request and the
   * receiver's MIME lookup all read it.
   */
  String downloadUrl;

  @Override
  protected int getLayoutResourceId() {
    return R.layout.activity_details;
  }

  @Override
  protected String getToolbarTitle() {
    // type is assigned only here, and onCreate reads it after super.onCreate, so onCreate depends
    // on this method having run by then.
    type = getIntent().getStringExtra("type");
    return Utils.beautifyString(type);
  }

  @Override
  public void onPermissionsGranted(int requestCode) {
    startDownload();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // All three text views are blanked first, so a field the item does not fill stays empty
    // instead of showing the layout's text.
    TextView titleTextView = findViewById(R.id.details_title);
    titleTextView.setText("");
    TextView subtitleTextView = findViewById(R.id.details_subtitle);
    subtitleTextView.setText("");
    TextView detailsTextView = findViewById(R.id.details_content);
    detailsTextView.setText("");

    if (type.equals("diet_plan")) {
      dietPlan = getIntent().getParcelableExtra("diet_plan");
      titleTextView.setText(dietPlan.getTitle());
      // A plan with 0 calories leaves the subtitle blank; one with 350 shows "Calories: 350".
      if (dietPlan.getCalories() > 0) {
        subtitleTextView.setText("Calories: " + dietPlan.getCalories());
      }
      detailsTextView.setText(dietPlan.getContent());
    } else if (type.equals("notice")) {
      notice = getIntent().getParcelableExtra("notice");
      titleTextView.setText(notice.getTitle());
      subtitleTextView.setVisibility(View.GONE);
      detailsTextView.setText(notice.getMessage());

      if (notice.getFile() != null) {
        downloadUrl = RESTClient.getUploadPath(notice.getFile());
        String mimeType = getMimeType(downloadUrl);
        // The type comes from the URL's extension alone: ".../photo.jpg" gives "image/jpeg" and is
        // shown inline, while ".../report.pdf" gives "application/pdf" and takes the download
        // path, as does an unknown extension that yields null.
        if (mimeType != null && mimeType.contains("image")) {
          handleImageAttachment();
        } else {
          handleFileAttachment();
        }
      }
    }
  }

  private void handleFileAttachment() {
    findViewById(R.id.details_attachment).setVisibility(View.VISIBLE);
    findViewById(R.id.details_attachment).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onDownload();
      }
    });
  }

  private void handleImageAttachment() {
    findViewById(R.id.details_image).setVisibility(View.VISIBLE);

    // Both callbacks hide the progress indicator, so a failed load clears it too.
    Picasso.get().load(downloadUrl).into(findViewById(R.id.details_image), new Callback() {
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

  private void onDownload() {
    requestAppPermissions(new String[]{
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    }, R.string.permissions_storage, PERMISSION_STORAGE);
  }

  /**
   * Runs once storage permission is granted. It shows progress, builds the request and stores the
   * manager and the returned id in fields for the receiver. Progress is hidden only by the
   * receiver.
   */
  private void startDownload() {
    //Progress
    showProgress();

    //Download
    DownloadManager.Request r = new DownloadManager.Request(Uri.parse(downloadUrl));

    // This will get the the file name from the url
    String filename = URLUtil.guessFileName(downloadUrl, null, null);
    Utils.logger("filename: " + filename);
    File folder = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS);
    // The path matches the destination set below, so an older file with the same guessed name,
    // such as "report.pdf" from ".../uploads/report.pdf", is removed before the new copy is
    // written.
    String file = folder.getPath() + "/" + filename;
    File myFile = new File(file);
    if (myFile.exists()) {
      Utils.logger("file deleted");
      myFile.delete();
    }

    r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

    // Let the media scanner index the downloaded file
    r.allowScanningByMediaScanner();
    dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    downloadId = dm.enqueue(r);
  }

  /**
   * Returns null when the URL has no extension MimeTypeMap can read, or when it knows no type for
   * that extension.
   */
  public String getMimeType(String url) {
    String type = null;
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    if (extension != null) {
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    return type;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This pairs with the unregister in onPause, so completion broadcasts are handled only while
    // the activity is in the foreground. The pair must stay balanced, since unregistering a
    // receiver that is not registered throws.
    registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }

  @Override
  protected void onPause() {
    unregisterReceiver(receiver);
    super.onPause();
  }

  long downloadId;
  DownloadManager dm;
  /**
   * Hides progress on any broadcast it gets. For a completed download it then either opens the
   * file or offers the downloads list, depending on the platform level.
   */
  BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Utils.logger("onReceive Download");

      hideProgress();

      String action = intent.getAction();
      if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {


        // Below Android N the downloaded file is opened directly from its local URI; on N and
        // later the user is sent to the system downloads list instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
          DownloadManager.Query query = new DownloadManager.Query();

          // Filters to the id from the last enqueue, so the cursor has at most one row, and none
          // if that download was removed.
          query.setFilterById(downloadId);
          dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
          Cursor c = dm.query(query);
          if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

              String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
              Intent newIntent = new Intent(Intent.ACTION_VIEW);
              // As in onCreate, the type comes from the source URL's extension, and that type
              // decides which viewer app is picked. If no app handles it, the catch shows a toast.
              String mimeType = getMimeType(downloadUrl);
              newIntent.setDataAndType(Uri.parse(uriString), mimeType);
              newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              try {
                context.startActivity(newIntent);
              } catch (ActivityNotFoundException e) {
                Utils.toaster(myContext, "No app found to open this type of file.");
              }
            }
          }
          c.close();
        } else {
          new MaterialDialog.Builder(myContext)
              .content("Download complete")
              .positiveText(android.R.string.ok)
              .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                  DetailsActivity.this.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                }
              })
              .cancelable(true)
              .show();
        }
      }
    }
  };
}
