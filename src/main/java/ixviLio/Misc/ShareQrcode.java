/*
 * Shows a screen with a QR code for sharing the app, along with a title, a body text and a close
 * button. The encoded text comes from Const.getQrcodeShareAppForServer, using the activity's musId
 * and lang. zxing's QRCodeEncoder turns that text into a bitmap for the image view.
 */
package ixviLio.Misc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import ixviLio.BaseActivity;
import ixviLio.Const;
import ixviLio.Util.Andr.TextViewEx;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

public class ShareQrcode extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.qrcode_main);

			initTopLogo();
			initTextAndListeners();
			// Runs after the texts are set. Anything it throws other than WriterException is
			// caught by the catch below.
			setQrcodeImage();

		} catch (Throwable e) {
			U.dumpException(this, e);
		}
	}

	// GA
	@Override
	public void onStart() {
		super.onStart();
		U.startEasyTracker(this, true); // start tracking
	}

	@Override
	protected void onStop() {
		super.onStop();
		U.startEasyTracker(this, false); // end tracking
	}

	private void initTextAndListeners() {
		setTopLogoTitle(Msg.load(this, R.array.msg_QrcodeShareAppTitle,
				this.lang));

		((TextViewEx) findViewById(R.id.text)).setText(Msg.load(this,
				R.array.msg_QrcodeShareAppBody, this.lang));

		((Button) findViewById(R.id.bottom_btn)).setText(Msg.load(this,
				R.array.msg_close, this.lang));
		findViewById(R.id.bottom_btn).setOnClickListener(onExitClick);
	}

	private void setQrcodeImage() {

		String contents = Const.getQrcodeShareAppForServer(this, musId, lang);
		// Side length of the bitmap requested from the encoder.
		int qrCodeDimention = 500;

		// This intent is not started. It only carries the format, the text type and the data that
		// QRCodeEncoder reads.
		Intent intent = new Intent();
		intent.setAction("com.google.zxing.client.android.ENCODE");
		intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
		intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
		intent.putExtra("ENCODE_DATA", contents);

		try {
			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(this, intent,
					qrCodeDimention, false);

			Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();

			ImageView view = (ImageView) this.findViewById(R.id.imageview);
			view.setImageBitmap(bitmap);
			view.invalidate();

		} catch (WriterException e) {
			U.dumpException(this, e);
		}
	}

}
