/*
 * Scans QR codes from the camera preview with ZXing and shows the decoded text. onResume opens the
 * camera and starts scanning, previewCb decodes each frame until one holds a code, and onPause
 * releases the camera. The previewing flag is shared by the button, the callback and
 * releaseCamera, so the Scan button restarts only a scan that has stopped.
 */
package biz.obretix.SevenDiscotheque;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class CameraTestActivity extends Activity {
	private Camera mCamera;
	private SurfaceView preview;
	TextView scanText;
	Button scanButton;
	/**
	 * Starts true, so a tap during the first scan does nothing; the callback and releaseCamera set
	 * it false.
	 */
	boolean previewing = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maincam);

		preview = new SurfaceView(this);
		FrameLayout cameraPreview = (FrameLayout) findViewById(R.id.cameraPreview);
		cameraPreview.addView(preview);

		scanText = (TextView) findViewById(R.id.scanText);
		scanButton = (Button) findViewById(R.id.ScanButton);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!previewing) {
					scanText.setText("Scanning...");
					startScanning();
				}
			}
		});
	}

	public void onResume() {
		super.onResume();
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(preview.getHolder());
		} catch (IOException e) {
			Log.e("CameraTestActivity", "Preview display error " + e);
		}
		// Runs after setPreviewDisplay, so the preview is drawn on the SurfaceView added in
		// onCreate.
		startScanning();
	}

	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void startScanning() {
		mCamera.setPreviewCallback(previewCb);
		mCamera.startPreview();
		previewing = true;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			// The callback is cleared before the preview stops, so no frame reaches it after
			// release.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	// Decodes each preview frame until a QR code is found
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// Only the luminance plane is read, the first width times height bytes, over the whole
			// frame with no crop.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
			try {
				Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
				previewing = false;
				// With the callback cleared, later frames are not decoded, so the first code found
				// stays shown until Scan is tapped.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				scanText.setText(result.getText());
			} catch (ReaderException e) {
				// no code in this frame: keep scanning
			}
		}
	};
}
