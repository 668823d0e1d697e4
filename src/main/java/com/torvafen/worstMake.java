package com.torvafen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class worstMake extends WebChromeClient
{
    String TAG = "unity";

    private Activity _activity;
    /**
     * Holds "file:" plus the absolute path of the latest file onShowFileChooser created;
     * handleActivityResult returns it when a successful result has no data.
     */
    String mCameraPhotoPath="";
    /**
     * Single-Uri callback stored by openFileChooser and answered on pre-Lollipop results.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Uri[] callback stored by onShowFileChooser and answered on Lollipop and later.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Where openFileChooser asks the camera to write; returned when the result has no data.
     */
    private Uri mCapturedImageURI = null;

    public void Init(Activity activity)
    {
        _activity = activity;
    }
    @Override
    public void onPermissionRequest(final PermissionRequest request)
    {
        Log.d(TAG, "onPermissionRequest");
        // The grant or deny decision is posted to the activity's UI thread.
        _activity.runOnUiThread(new Runnable()
        {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void run()
            {
                Log.d(TAG, request.getOrigin().toString());
                // only local pages get the requested resources
                if (request.getOrigin().toString().equals("file:///"))
                {
                    Log.d(TAG, "GRANTED");
                    request.grant(request.getResources());
                }
                else
                {
                    Log.d(TAG, "DENIED");
                    request.deny();
                }
            }
        });
        return;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams)
    {
        // This returns early only when both permissions are missing: it requests both with code
        // 105 and returns false, so filePath is not stored and no chooser opens.
        if (!checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                && !checkPermission("android.permission.CAMERA"))
        {
            ActivityCompat.requestPermissions(_activity, new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 105);
            return false;
        }
        Log.d(TAG, ">>>>>openFileChooser ");
        // A still-pending earlier callback gets null before being replaced, so each callback is
        // answered once.
        if (mFilePathCallback != null)
        {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePath;

        Log.d(TAG, "FileChooserParams m:" + fileChooserParams.getMode() + "Types: " + fileChooserParams.getAcceptTypes() + "Capture: " + Boolean.toString(fileChooserParams.isCaptureEnabled()));
        // When the page asks for capture, this flag later selects the camera intent alone.
        boolean force = fileChooserParams.isCaptureEnabled();
        String type = "image/*";
        String[] types = fileChooserParams.getAcceptTypes();
        if (types.length > 0)
        {
            type = fileChooserParams.getAcceptTypes()[0];
        }

        Intent takePictureIntent = new Intent(getAcceptTypeCameraAction(type));
        // The camera intent is used only if some installed app resolves it.
        boolean cameraApp = takePictureIntent.resolveActivity(_activity.getPackageManager()) != null;
        if (cameraApp)
        {
            File photoFile = null;
            try
            {
                photoFile = createMediaFile(type.equalsIgnoreCase("image/*"));
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            }
            catch (IOException ex)
            {
                Log.e(TAG, "Unable to create Image File", ex);
            }
            if (photoFile != null)
            {
                // The "file:" prefix lets handleActivityResult turn the path back into a file URI
                // with Uri.parse.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
        }
        Intent intent;
        // With capture requested and a camera app resolved, the camera intent is started directly,
        // even when no file was created. Without a camera app the picker is offered.
        if (force && cameraApp)
        {
            intent = takePictureIntent;
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        else
        {
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType(type);

            Intent[] intentArray;
            // The camera intent is offered as an initial entry beside the content picker, even
            // when no camera app resolved.
            if (takePictureIntent != null)
            {
                intentArray = new Intent[]{takePictureIntent};
            }
            else
            {
                intentArray = new Intent[0];
            }
            intent = new Intent(Intent.ACTION_CHOOSER);
            intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            intent.putExtra(Intent.EXTRA_TITLE, fileChooserParams.getTitle());
        }


        // Without storage permission nothing starts: filePath is answered with null at once.
        if (checkPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            // 102 is the code liprik's onActivityResult checks before forwarding the result here.
            _activity.startActivityForResult(intent, 102);
        }
        else
        {
            _activity.requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        return true;
    }
    /**
     * Checks the app's own grant of the named permission.
     */
    private boolean checkPermission(String permission)
    {
        return _activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Answers the pending callback once and clears it. With no intent, or one without data, the
     * camera file is returned; otherwise the intent's data.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 102)
        {
            // Picks the callback by SDK level. For example, on API 21+, a RESULT_OK intent without
            // a data string yields the stored "file:…jpg" path as a one-element array, while any
            // other result code yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data == null || data.getDataString() == null)
                    {
                        if (mCameraPhotoPath != null)
                        {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    }
                    else
                    {
                        String dataString = data.getDataString();
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                // Clearing the callback means a later onShowFileChooser will not answer it again.
                mFilePathCallback = null;
            }
            else if (mUploadMessage != null)
            {
                Uri result = null;

                try
                {
                    // Any result code other than RESULT_OK sends null to the callback.
                    if (resultCode != Activity.RESULT_OK)
                    {
                        result = null;
                    }
                    else
                    {
                        // retrieve from the private variable if the intent has no data
                        result = data == null || data.getData() == null ? mCapturedImageURI : data.getData();
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.getLocalizedMessage());
                }

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }
    /**
     * These overloads are not part of WebChromeClient's public API; older WebView releases call
     * them by name for upload fields.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
    {
        // Same check as onShowFileChooser: when both permissions are missing, it requests them and
        // returns without answering or storing uploadMsg.
        if (!checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                && !checkPermission("android.permission.CAMERA"))
        {
            ActivityCompat.requestPermissions(_activity, new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 105);
            return;
        }
        mUploadMessage = uploadMsg;
        try
        {
            File file = createMediaFile(acceptType.equalsIgnoreCase("image/*"));
            mCapturedImageURI = Uri.fromFile(file); // save to the private variable

        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            // If the file cannot be created, Uri.EMPTY keeps the capture extra and a data-less
            // result non-null.
            mCapturedImageURI = Uri.EMPTY;
        }

        final Intent captureIntent = new Intent(getAcceptTypeCameraAction(acceptType));
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(acceptType);

        // The camera intent goes in as an extra initial option next to the picker titled "Image
        // Chooser".
        Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

        if (checkPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            _activity.startActivityForResult(chooserIntent, 102);
        }
        else
        {
            _activity.requestPermissions
                    (new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }
    public void openFileChooser(ValueCallback<Uri> uploadMsg)
    {
        this.openFileChooser(uploadMsg, "");
    }
    /**
     * The capture argument is ignored.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
    {
        this.openFileChooser(uploadMsg, acceptType);
    }

    private String getAcceptTypeCameraAction(String _requested)
    {
        return "video/*".equals(_requested) ?
                MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE;
    }

    private File createImageFile() throws IOException
    {
        // The timestamp has second resolution, and createTempFile adds its own digits, so two
        // calls in one second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }
    private File createMediaFile(boolean image) throws IOException
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Both kinds use the "JPEG_" prefix and the public Pictures directory, so a video comes
        // out as JPEG_<timestamp>_<digits>.mp4.
        String ext = image ? ".jpg" : ".mp4";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ext, storageDir);
        return imageFile;
    }
}
