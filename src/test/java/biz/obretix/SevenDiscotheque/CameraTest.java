/*
 * Tests the QR scanner against Robolectric's camera. frame builds an NV21 preview frame with or
 * without a code, and camera and size reach the activity's private camera by reflection. The tests
 * feed frames through the preview callback and check the shown text, whether the preview runs, the
 * Scan button, and the release on pause.
 */
package biz.obretix.SevenDiscotheque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import robohost.Device;
import robohost.HostRunner;

@RunWith(HostRunner.class)
public class CameraTest {

	/** A camera preview frame (NV21) that shows the text as a QR code, or nothing. */
	static byte[] frame(Camera.Size size, String text) throws Exception {
		// NV21 holds a width times height luminance plane followed by half as many chroma bytes; a
		// 4 by 2 frame has 8 plus 4, so 12 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 0xff);
		// White luma with neutral chroma of 128 gives a blank white frame; dark modules then set
		// luma to 0.
		Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
		if (text != null) {
			// The code is drawn at the full frame size, so each matrix cell maps to exactly one
			// luma byte.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
			for (int y = 0; y < size.height; y++)
				for (int x = 0; x < size.width; x++)
					if (code.get(x, y)) nv21[y * size.width + x] = 0;
		}
		return nv21;
	}

	static ShadowCamera camera(CameraTestActivity scanner) {
		return shadowOf((Camera) ReflectionHelpers.getField(scanner, "mCamera"));
	}

	static Camera.Size size(CameraTestActivity scanner) {
		return ((Camera) ReflectionHelpers.getField(scanner, "mCamera")).getParameters().getPreviewSize();
	}

	@Test
	public void qrLinkOpensTheScannerWhichReadsACode() throws Exception {
		Device.install();
		WebKitShell shell = ShellTest.shell(new Intent(RuntimeEnvironment.getApplication(), WebKitShell.class));
		// Opening the qrcoderreader link in the shell's WebView starts the scanner, whose intent
		// is taken next.
		shadowOf(shell.engine).getWebViewClient().shouldOverrideUrlLoading(shell.engine, "http://qrcoderreader");
		Intent started = shadowOf(shell).getNextStartedActivity();
		CameraTestActivity scanner = Robolectric.buildActivity(CameraTestActivity.class, started).setup().get();
		assertEquals(1, ((FrameLayout) scanner.findViewById(R.id.cameraPreview)).getChildCount());
		assertTrue(camera(scanner).isPreviewing());

		camera(scanner).invokePreviewCallback(frame(size(scanner), "SEVEN-VIP-42"));
		assertEquals("SEVEN-VIP-42", ((TextView) scanner.findViewById(R.id.scanText)).getText().toString());
		assertFalse(camera(scanner).isPreviewing());
	}

	@Test
	public void scanningGoesOnWithoutACodeAndScanRestartsIt() throws Exception {
		ActivityController<CameraTestActivity> controller = Robolectric.buildActivity(CameraTestActivity.class).setup();
		CameraTestActivity scanner = controller.get();
		TextView result = scanner.findViewById(R.id.scanText);
		String before = result.getText().toString();
		// A frame with no code takes the ReaderException path, so the text stays and the preview
		// keeps running.
		camera(scanner).invokePreviewCallback(frame(size(scanner), null));
		assertEquals(before, result.getText().toString());
		assertTrue(camera(scanner).isPreviewing());

		camera(scanner).invokePreviewCallback(frame(size(scanner), "first"));
		// After the first code the callback is cleared, so the second frame changes nothing.
		camera(scanner).invokePreviewCallback(frame(size(scanner), "ignored"));
		assertEquals("first", result.getText().toString());

		scanner.findViewById(R.id.ScanButton).performClick();
		assertTrue(camera(scanner).isPreviewing());
		camera(scanner).invokePreviewCallback(frame(size(scanner), "second"));
		assertEquals("second", result.getText().toString());

		// The shadow is saved before pausing, because releaseCamera sets mCamera to null.
		ShadowCamera shadow = camera(scanner);
		controller.pause();
		assertFalse(shadow.isPreviewing());
		assertNull(ReflectionHelpers.getField(scanner, "mCamera"));
	}
}
