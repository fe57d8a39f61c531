/*
 * Wraps the system camera so an Activity can capture a photo, store it in a photo directory under
 * a timestamped name, write a small JPEG thumbnail with the same name in a thumbnail directory,
 * have the media scanner index the photo, and report the saved path. The host must forward its
 * onResume, onPause, onDestroy and onActivityResult calls. onResume sets the mounted flag that
 * startCapturePhoto checks, and startCapturePhoto records the request code and listener that
 * onActivityResult matches. The temporary camera output file is shared by capture, result handling
 * and cleanup, and saving runs on a worker thread behind a progress dialog.
 */
package cn.callalin.android.common.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

/**
 * 用于处理照片的拍摄
 * （通过系统自带的照片拍摄功能）
 */
public class CapturePhotoHelper {

    /**
     * Bound to the looper of the thread that constructs the helper; showMessage and
     * onActivityResult post their work through it.
     */
    private Handler handler = new Handler();

    /**
     * Registered only between onResume and onPause; each mount or removal broadcast re-reads the
     * storage state.
     */
    private BroadcastReceiver mExternalStorageReceiver;
    /**
     * Stays false until onResume first checks storage, so startCapturePhoto refuses to launch the
     * camera before that.
     */
    private boolean externalStorageMounted;

    private Activity context;

    //拍照的临时输出文件，需要删除
    private File outputFile;

    //该文件夹存缩略图
    private File thumbnailDir;

    //该文件夹存放照片
    private File photoDir;

    private int thumbnailWidth;
    private int thumbnailHeight;

    private OnCaptureListener onCaptureListener;
    /**
     * Lets onActivityResult ignore results for other requests; it stays 0 until the first
     * successful start.
     */
    private int requestCode;

    public static interface OnCaptureListener {

        /**
         * Receives the path of the saved full-size JPEG and is called on the worker thread, not on
         * the thread that started the capture.
         */
        public void onCaptureSuccessed(String outputFile);

    }

    /**
     * The thumbnail directory may be null, in which case no thumbnail is written.
     */
    public CapturePhotoHelper(Activity context, File photoDir, File thumnbnailDir) {
        this.context = context;
        this.photoDir = photoDir;
        this.thumbnailDir = thumnbnailDir;
        this.thumbnailWidth = MiscUtils.getPxByDip(65);
        // Square by default; changing width or height later affects only the Bitmap-extras path,
        // because the Uri path uses its own fixed 65dip box.
        this.thumbnailHeight = thumbnailWidth;

        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.i("ExampleUser", "Storage: " + intent.getData());
                updateExternalStorageState();
            }
        };
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public void setThumbnailWidth(int thumbnailWidth) {
        this.thumbnailWidth = thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public void setThumbnailHeight(int thumbnailHeight) {
        this.thumbnailHeight = thumbnailHeight;
    }

    public void onResume() {
        startWatchingExternalStorage();
    }

    /**
     * Must follow an onResume, since it unregisters the receiver that onResume registered.
     */
    public void onPause() {
        stopWatchingExternalStorage();
    }

    /**
     * Only the temporary camera output is removed; saved photos and thumbnails stay.
     */
    public void onDestroy() {
        //删除临时输出文件
        if (outputFile != null) {
            DataUtils.deleteFile(outputFile);
        }
    }

    /**
     * Returns true once the camera is launched, and false with a toast when storage is not mounted
     * or no activity handles image capture. The request code and listener are stored only after a
     * successful launch, so a failed start keeps the earlier ones.
     */
    public boolean startCapturePhoto(int requestCode, OnCaptureListener listener) {
        try {
            if (externalStorageMounted) {
                prepareOutputFile();

                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                // Asks the camera to write the full-size image to this file; doHandlePhotoBack
                // prefers that file when it exists.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
                context.startActivityForResult(intent, requestCode);

                this.requestCode = requestCode;
                this.onCaptureListener = listener;
                return true;
            } else {
                showMessage("SD卡不可用，无法使用拍照功能！");
            }
        } catch (ActivityNotFoundException e) {
            showMessage("很抱歉，当前手机不支持拍摄照片！");
        }

        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Cancelled captures and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && this.requestCode == requestCode) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    doHandlePhotoBack(data);
                }
            };

            if (task != null) {
                // Posting defers the handling to a later turn of the handler's message loop
                // instead of running it inside this callback.
                handler.post(task);
            }
        }
    }

    private void prepareOutputFile() {
        //先删除上次生成的文件
        if (outputFile != null) {
            // If deletion fails, deleteOnExit at least schedules the file for removal when the VM
            // exits.
            boolean succ = outputFile.delete();
            if (!succ) {
                outputFile.deleteOnExit();
            }
        }

        //在临时目录中生成新的输出文件
        outputFile = new File(DataUtils.getTempDir(), UUID.randomUUID().toString());
    }

    /**
     * Registers a receiver to listen for ACTION_MEDIA_MOUNTED
     * and ACTION_MEDIA_REMOVED notifications.
     */
    private void startWatchingExternalStorage() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        context.registerReceiver(mExternalStorageReceiver, filter);
        // The receiver reports only changes, so the current state is read once right after
        // registering.
        updateExternalStorageState();
    }

    /**
     * Removes the external storage receiver
     */
    private void stopWatchingExternalStorage() {
        context.unregisterReceiver(mExternalStorageReceiver);
    }

    /**
     * Updates the mounted flag according to the status of
     * the external storage.
     */
    private void updateExternalStorageState() {
        if (DataUtils.isExternalStorageMounted()) {
            externalStorageMounted = true;
        } else {
            externalStorageMounted = false;
            // Shown on each onResume while storage is absent, as well as on removal broadcasts.
            showMessage("ＳＤ卡被移除，将不能使用拍照，摄像，录音功能！");
        }
    }

    /**
     * 执行文件扫描器
     */
    private void doScanFile(String... paths) {
        CompatibleUtils.scanFile(context, paths, null);
    }

    /**
     * Used when the camera returns only a Bitmap in the result extras; the bitmap is recycled at
     * the end unless the thumbnail step throws.
     */
    private void savePhoto(Bitmap data, File outputFile, File thumbnailFile) {
        if (data == null) {
            return;
        }

        FileOutputStream outputStream = null;
        try {
            //保存照片
            outputStream = new FileOutputStream(outputFile);
            // A failure here is only printed, and the thumbnail step still runs.
            data.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DataUtils.close(outputStream);
            outputStream = null;
        }

        //保存缩略图
        try {
            if (thumbnailFile != null) {
                int thumbnailWidth = this.thumbnailWidth;
                int thumbnailHeight = this.thumbnailHeight;

                thumbnailFile.getParentFile().mkdirs();
                outputStream = new FileOutputStream(thumbnailFile);

                Matrix matrix = new Matrix();
                float scaleX = ((float) thumbnailWidth) / data.getWidth();
                float scaleY = ((float) thumbnailHeight) / data.getHeight();
                // The smaller factor fits the whole image inside the box and keeps its aspect
                // ratio. For example, a 160x120 bitmap in a 130x130 box gives 0.8125 and about
                // 1.083, so 0.8125 yields about 130x98; a source smaller than the box is enlarged.
                float scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);

                Bitmap dest = Bitmap.createBitmap(data, 0, 0, data.getWidth(), data.getHeight(), matrix, false);
                dest.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                dest.recycle();
                dest = null;
            }

            data.recycle();
            data = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DataUtils.close(outputStream);
            outputStream = null;
        }
    }

    /**
     * The full image is streamed from the Uri into the photo file without being decoded; only the
     * thumbnail is decoded, from a fresh stream on the same Uri.
     */
    private void savePhoto(Uri dataUri, File outputFile, File thumbnailFile) {
        if (dataUri == null) {
            return;
        }

        //保存照片
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(dataUri);
            outputFile.getParentFile().mkdirs();
            outputStream = new FileOutputStream(outputFile);
            DataUtils.copy(inputStream, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DataUtils.close(outputStream);
            DataUtils.close(inputStream);
            inputStream = null;
            outputStream = null;
        }

        //保存缩略图
        InputStream fullImageStream = null;
        OutputStream thumbnailStream = null;
        if (thumbnailFile != null) {
            try {
                thumbnailFile.getParentFile().mkdirs();
                inputStream = context.getContentResolver().openInputStream(dataUri);
                thumbnailStream = new FileOutputStream(thumbnailFile);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
                // allocated; the stream is consumed, so the full decode opens a new one.
                BitmapFactory.decodeStream(inputStream, null, options);

                // This path uses a fixed 65dip box, not thumbnailWidth or thumbnailHeight.
                int thumbWidth = MiscUtils.getPxByDip(65);
                int thumbHeight = MiscUtils.getPxByDip(65);
                int outWidth = options.outWidth;
                int outHeight = options.outHeight;
                int inMaxSize = 1;

                // Halves both sides while the result still covers the 65dip box in both
                // directions. Example: 4000x3000 with a 130px target halves four times to 250x187,
                // leaving inMaxSize at 16.
                while ((outWidth / 2) >= thumbWidth && (outHeight / 2) >= thumbHeight) {
                    outWidth /= 2;
                    outHeight /= 2;
                    inMaxSize *= 2;
                }

                options.inSampleSize = inMaxSize;
                options.inJustDecodeBounds = false;

                fullImageStream = context.getContentResolver().openInputStream(dataUri);
                // The sampled bitmap is written at quality 50 with no further scaling, so the
                // 4000x3000 example yields a thumbnail of about 250x187.
                Bitmap srcBitmap = BitmapFactory.decodeStream(fullImageStream, null, options);
                srcBitmap.compress(Bitmap.CompressFormat.JPEG, 50, thumbnailStream);
                srcBitmap.recycle();
                srcBitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DataUtils.close(inputStream);
                DataUtils.close(fullImageStream);
                DataUtils.close(thumbnailStream);
                inputStream = null;
                fullImageStream = null;
                thumbnailStream = null;
            }
        }
    }

    /**
     * Runs on the handler thread and shows a non-cancelable dialog. All file work runs on a new
     * thread, and the dialog is dismissed in finally whether or not saving succeeded.
     */
    private void doHandlePhotoBack(final Intent data) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setCancelable(false);
        progress.setMessage("正在处理照片，请稍侯...");
        progress.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    Uri dataUri;

                    //优先使用自己指定的输出文件
                    if (outputFile != null && outputFile.exists()) {
                        dataUri = Uri.fromFile(outputFile);
                    } else {
                        dataUri = data.getData();
                    }

                    // Names have one-second resolution, so two photos saved within the same second
                    // get the same file name.
                    String fileName = MiscUtils.format(new Date(), "yyyyMMddHHmmss");
                    File outputFile = new File(photoDir, fileName + ".jpg");

                    File thumbnailFile = null;
                    if (thumbnailDir != null) {
                        thumbnailFile = new File(thumbnailDir, outputFile.getName());
                    }

                    // With neither the temp file nor a result Uri available, the Bitmap the camera
                    // returns under the "data" extra is used.
                    if (dataUri == null) {
                        //通过data获取bitmap
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                        //保存照片
                        savePhoto(bitmap, outputFile, thumbnailFile);

                    } else {
                        savePhoto(dataUri, outputFile, thumbnailFile);
                    }

                    //扫描文件
                    doScanFile(outputFile.getPath());

                    if (onCaptureListener != null) {
                        onCaptureListener.onCaptureSuccessed(outputFile.getPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("当前获取照片失败，请使用系统自带相机进行拍摄！");
                } finally {
                    progress.dismiss();
                }
            }
        }.start();
    }

    /**
     * Posting through the handler lets the worker thread show toasts.
     */
    private void showMessage(final String showMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, showMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
