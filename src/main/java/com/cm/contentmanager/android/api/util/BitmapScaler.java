package com.cm.contentmanager.android.api.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Scales an image file to a given width, keeping its aspect ratio. The file is first decoded with
 * the largest sample size that still leaves it at least that wide, so the full-size image is never
 * held in memory.
 */
public class BitmapScaler {
	private File mFile;
	private int mWidth;
	
	public BitmapScaler(File pFile, int pWidth) {
		mFile = pFile;
		mWidth = pWidth;
	}
	
	/**
	 * @return the image, mWidth pixels wide
	 * @throws IOException when the file is missing or is not an image
	 */
	public Bitmap getScaled() throws IOException {
		try {
			if (Logger.isLogEnabled()) Logger.log("Entering");
			if (!mFile.isFile()) {
				throw new FileNotFoundException(mFile.getAbsolutePath());
			}
			BitmapFactory.Options lOptions = new BitmapFactory.Options();
			lOptions.inJustDecodeBounds = true;
			// Bounds only: this fills outWidth and outHeight without allocating pixels, and the
			// check below relies on them being positive.
			BitmapFactory.decodeFile(mFile.getAbsolutePath(), lOptions);
			if (lOptions.outWidth <= 0 || lOptions.outHeight <= 0) {
				throw new IOException("Not an image: " + mFile.getAbsolutePath());
			}
			// Powers of two, as the decoder rounds other sample sizes down to one.
			int lSampleSize = 1;
			// For example, 1000 wide scaled to 300: sample 2 gives 500, which is at least 300,
			// while 4 gives 250, so 2 is used and the decoded image stays at least mWidth wide.
			while (lOptions.outWidth / (lSampleSize * 2) >= mWidth) {
				lSampleSize *= 2;
			}
			lOptions.inJustDecodeBounds = false;
			lOptions.inSampleSize = lSampleSize;
			Bitmap lSampled = BitmapFactory.decodeFile(mFile.getAbsolutePath(), lOptions);
			if (lSampled == null) {
				throw new IOException("Unable to decode " + mFile.getAbsolutePath());
			}
			// Height follows the sampled aspect ratio, with a minimum of 1: a 500x250 sample
			// scaled to width 300 gives 150.
			int lHeight = Math.max(1, Math.round((float) lSampled.getHeight() * mWidth / lSampled.getWidth()));
			return Bitmap.createScaledBitmap(lSampled, mWidth, lHeight, true);
		} finally {
			if (Logger.isLogEnabled()) Logger.log("Exiting");
		}
	}
}
