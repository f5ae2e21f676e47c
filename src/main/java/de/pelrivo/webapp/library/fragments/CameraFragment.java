/*
 * Shows a CameraX preview inside a fragment, takes full-quality photos into the app's external
 * Pictures folder and hands each saved file to CropImageUtil with the aspect ratio from the
 * arguments. onCreateView prepares the context and pinch detector. onViewCreated reads the
 * arguments, builds the lens selector and starts an asynchronous bind whose listener creates the
 * use cases on the main thread. Touches feed the pinch detector and, when the finger lifts,
 * trigger tap-to-focus and a double-tap zoom toggle. The switch button flips lensFacing and binds
 * again, while a static field holds one shared instance that onDestroy clears.
 */
package de.pelrivo.webapp.library.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.utils.CropImageUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment to host the Camera
 */
public class CameraFragment extends Fragment implements ScaleGestureDetector.OnScaleGestureListener {
    private final static String TAG = Fragment.class.getSimpleName();
    /**
     * Shared instance handed out by getInstance.
     */
    private static CameraFragment instance = null;
    private Preview preview;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;
    private Camera camera;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    private PreviewView previewView;
    private ImageView captureButton;
    private ImageView switchButton;
    private Context context;
    /**
     * Kept on the fragment rather than the view, so a recreated view reopens the lens last chosen
     * with the switch button.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private CameraInfo cameraInfo;
    private ScaleGestureDetector scaleGestureDetector;
    private String aspectRatio;
    /**
     * Taps counted by handleTapZoom; it only ever holds 0, 1 or 2, since a second tap always
     * resets it to 0 or 1.
     */
    int tapCount = 0;
    long lastTapTime;
    /**
     * Longest gap in milliseconds between two taps that still counts as a double tap, compared
     * against differences of currentTimeMillis.
     */
    public static final int MAX_DURATION = 500;

    private void initTouchListener() {
        // One flag per touch listener, captured by the lambda, so the zoom toggle state lasts
        // across touches and starts false again whenever onViewCreated installs a new listener.
        // Pinch zoom does not update it.
        AtomicBoolean isZoomedIn = new AtomicBoolean(false);
        previewView.setOnTouchListener((v, event) -> onViewfinderTouch(isZoomedIn, v, event));
    }

    private void bindCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        // The provider arrives asynchronously, and the listener binds on the main thread once the
        // future completes. Each call, including every lens switch, queues a fresh bind.
        cameraProviderFuture.addListener(() -> bindUseCases(cameraProviderFuture), ContextCompat.getMainExecutor(context));
    }

    private void takePhoto() {
        // The name is the current time in milliseconds followed by _copy.jpg, placed in the
        // app-specific Pictures directory.
        File photoFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_copy.jpg");
        ImageCapture.OutputFileOptions outputFileOptions =
                new ImageCapture.OutputFileOptions.Builder(photoFile).build();
        // Uses the ImageCapture from the latest bind, so the photo comes from whichever lens is
        // bound; both callbacks run on the main thread.
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(context),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onError(ImageCaptureException error) {
                        error.printStackTrace();
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        Uri savedUri = Uri.fromFile(photoFile);
                        // The file URI and the aspect ratio read in onViewCreated go to
                        // CropImageUtil together with the hosting activity.
                        CropImageUtil.cropImageForCamera(savedUri, getActivity(), aspectRatio);
                    }
                }
        );
    }

    /**
     * Returns one shared instance until it is destroyed and replaces its arguments on every call, so the latest aspect
     * ratio wins. The arguments are only read in onViewCreated.
     */
    public static CameraFragment getInstance(String aspectRatio) {

        if (instance == null) {
            instance = new CameraFragment();
        }
        Bundle args = new Bundle();
        args.putString("aspectRatio", aspectRatio);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        context = getContext();
        // The detector must exist before onViewCreated installs the touch listener that feeds it.
        scaleGestureDetector = new ScaleGestureDetector(context, this);

        return inflater.inflate(R.layout.camera_fragment, container, false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only when it still points to this fragment, so destroying
        // another CameraFragment, such as one recreated by the system, leaves it intact.
        if (instance == this) {
            instance = null;
        }
    }

    private void initClickListeners() {
        captureButton.setOnClickListener(view -> onCaptureClick(view));
        switchButton.setOnClickListener(view -> onSwitchClick(view));
    }

    private void onCaptureClick(View view) {
        takePhoto();
    }

    private void onSwitchClick(View view) {
        // Toggles between back and front, then rebinds; bindUseCases unbinds the old lens before
        // binding the new one.
        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            lensFacing = CameraSelector.LENS_FACING_FRONT;
            cameraSelector = (new CameraSelector.Builder())
                    .requireLensFacing(lensFacing)
                    .build();
        } else {
            lensFacing = CameraSelector.LENS_FACING_BACK;
            cameraSelector = (new CameraSelector.Builder())
                    .requireLensFacing(lensFacing)
                    .build();
        }
        bindCamera();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Zoom state can be null before the camera reports it. Returning false then tells
        // ScaleGestureDetector the event wasn't handled, so it keeps accumulating the scale
        // factor.
        if (cameraInfo.getZoomState().getValue() != null) {
            float currentZoomRatio = cameraInfo.getZoomState().getValue().getZoomRatio();
            // The factor is relative to the previous event, so multiplying gives the new ratio: at
            // 2.0 with a factor of 1.1 the request is 2.2.
            float scaleFactor = detector.getScaleFactor();
            camera.getCameraControl()
                    .setZoomRatio(currentZoomRatio * scaleFactor);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on reporting this gesture to onScale.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    private boolean onViewfinderTouch(AtomicBoolean zoomedIn, View v, MotionEvent event) {

        // Every event reaches the pinch detector first, whatever this method returns.
        scaleGestureDetector.onTouchEvent(event);

        // Consuming ACTION_DOWN keeps the view delivering the rest of the gesture, including
        // ACTION_UP. Other actions, such as moves, return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Tap Control

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Focus on touched area
            MeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(
                    previewView.getWidth(), previewView.getHeight());
            // The factory normalizes by the view size, so a tap at 540, 960 in a 1080 by 1920 view
            // becomes the point 0.5, 0.5.
            MeteringPoint point = factory.createPoint(event.getX(), event.getY());
            FocusMeteringAction focusMeteringAction =
                    new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                            .build();
            // Before the first bind completes there is no camera, so such taps neither focus nor
            // count toward a double tap. The last finger lifting after a pinch also arrives as
            // ACTION_UP and counts as a tap.
            if (camera != null) {
                camera.getCameraControl().startFocusAndMetering(focusMeteringAction);

                // Handle double-tap zoom
                handleTapZoom(zoomedIn);
            }

            // Return true to indicate that the touch event has been consumed
            return true;
        }

        // Return false to indicate that the touch event has not been consumed
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        previewView = view.findViewById(R.id.viewFinder);
        captureButton = view.findViewById(R.id.camera_capture_button);
        switchButton = view.findViewById(R.id.camera_switch_button);

        Bundle bundle = getArguments();
        if (bundle != null) {
            aspectRatio = bundle.getString("aspectRatio");
        }

        // Starts on the lens given by lensFacing, so the first switch goes to the other lens.
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        // Binding is asynchronous, so camera and cameraInfo stay unset until the listener fires,
        // while the touch and click listeners are installed right away.
        bindCamera();
        initTouchListener();
        initClickListeners();
    }

    private void bindUseCases(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            imageCapture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .build();

            imageAnalysis = new ImageAnalysis.Builder().build();

            // get() does not block here, because the listener only runs after the future is done.
            cameraProvider = cameraProviderFuture.get();

            preview = new Preview.Builder().build();

            // Clears use cases from any earlier bind, such as the other lens before a switch, so
            // the new set can be bound.
            cameraProvider.unbindAll();

            // Attached before binding so the first frames reach the view.
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // Bound to the fragment's lifecycle rather than the view's.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);
            cameraInfo = camera.getCameraInfo();
        } catch (Exception e) {
            // Any failure, such as no camera for the chosen lens, is only printed, and camera and
            // cameraInfo keep their earlier values.
            e.printStackTrace();
        }
    }

    private void handleTapZoom(AtomicBoolean zoomedIn) {
        tapCount++;
        // Taps at 0 ms and 300 ms form a double tap, since 300 is at most 500. Taps at 0 ms and
        // 700 ms make the second one a new first tap.
        if (tapCount == 1) {
            // Get the time of the first tap
            lastTapTime = System.currentTimeMillis();
        } else if (tapCount == 2) {
            // Get the time of the second tap
            long currentTapTime = System.currentTimeMillis();

            // Check if the second tap occurred within a certain time interval
            if (currentTapTime - lastTapTime <= MAX_DURATION) {
                // Double-tap detected

                if (cameraInfo.getZoomState().getValue() != null) {
                    // The first double tap zooms to half the maximum ratio, for example 4.0 when
                    // the maximum is 8.0, and the next one returns to 1.0. If the zoom state is
                    // null, the count still resets and the flag stays unchanged.
                    if (!zoomedIn.get()) {
                        // Double-tap to zoom in
                        camera.getCameraControl().setZoomRatio(cameraInfo.getZoomState().getValue().getMaxZoomRatio() / 2);
                        zoomedIn.set(true);
                    } else {
                        // Double-tap to zoom out
                        camera.getCameraControl().setZoomRatio(1f);
                        zoomedIn.set(false);
                    }
                }


                // Reset tap count
                tapCount = 0;
            } else {
                // Second tap occurred too long after the first tap, count it as a new first tap
                tapCount = 1;
                // The late tap becomes the start of a new pair.
                lastTapTime = currentTapTime;
            }
        }
    }
}
