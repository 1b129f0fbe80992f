/*
 * Checks and holds the names of assets an asset manager must supply: a pair of ICC profile names
 * and, optionally, an array of font file names. Each name is checked by opening and closing it
 * through the AssetManager. A null or empty input, or an asset that cannot be opened, raises
 * IllegalArgumentException. FontResource and IccResource are inner, non-static classes that read
 * the outer assetManager_, so they can only be built once that field is set. Package-private
 * getters hand the stored values back out.
 */
package jp.co.fenrovex.android.genie;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * クラス引数を保持するための簡易なオブジェクトです。
 * 
 */

public class ResourceInAssets
{
	private AssetManager assetManager_;
	private IccResource iccResource_;
	/**
	 * Set only by the four-argument constructor and null otherwise.
	 */
	private FontResource fontResource_;

	private ResourceInAssets(){}

	/**
	 *
	 * @param assetManager 入力情報を読み込むAsset
	 * @param icc_rgb RGB ICC ファイル名
	 * @param icc_cmyk CMYK ICC ファイル名
	 */
	public ResourceInAssets(AssetManager assetManager, String icc_rgb, String icc_cmyk)
	{

		if (assetManager == null)
		{
			throw new IllegalArgumentException("Invalid asset manager");
		}

		// Must come before building IccResource, whose existence checks open files through this
		// field.
		assetManager_ = assetManager;

		iccResource_ = new IccResource(icc_rgb, icc_cmyk);

	}

	/**
	 *
	 * @param assetManager 入力情報を読み込むAsset
	 * @param fontFileNames フォントファイル名
	 * @param icc_rgb RGB ICC ファイル名
	 * @param icc_cmyk CMYK ICC ファイル名
	 */
	public ResourceInAssets(AssetManager assetManager, String fontFileNames[], String icc_rgb, String icc_cmyk)
	{
		// ICC names are validated before fonts, so a bad ICC name is reported even when the font
		// array is also bad.
		this(assetManager, icc_rgb, icc_cmyk);
		fontResource_ = new FontResource(fontFileNames);
	}

	AssetManager getAssetManager()
	{
		return assetManager_;
	}

	String[] getFontFileNames()
	{
		// Returns the caller's original array, since it is stored by reference.
		return fontResource_.fontFileNames_;
	}

	String getIccCmyk()
	{
		return iccResource_.icc_cmyk_;
	}

	String getIccRgb()
	{
		return iccResource_.icc_rgb_;
	}

	/**
	 * フォントファイルを保持します。
	 *
	 */
	public class FontResource
	{
		private String[] fontFileNames_;

		/**
		 * フォントファイルを指定します。
		 * @param fontFileNames フォントファイル名
		 */
		public FontResource(String[] fontFileNames)
		{

			if (fontFileNames == null || fontFileNames.length == 0)
			{
				throw new IllegalArgumentException("Invalid font filename array (empty)");
			}

			// Stops at the first name that cannot be opened; the message does not say which one.
			for (String font : fontFileNames)
			{
				try
				{
					/**
					 * Check file exist
					 */
					assetManager_.open(font).close();

				}
				catch (IOException e)
				{
					throw new IllegalArgumentException("Invalid font filename array (not exist file)");
				}
			}

			fontFileNames_ = fontFileNames;
		}
	}

	public class IccResource
	{

		private String icc_rgb_;
		private String icc_cmyk_;

		public IccResource(String icc_rgb, String icc_cmyk)
		{

			// Both names are checked for null and emptiness before any asset is opened.
			if (icc_rgb == null || icc_rgb.length() == 0 || icc_cmyk == null || icc_cmyk.length() == 0)
			{
				throw new IllegalArgumentException("Invalid icc filepath (empty)");
			}

			try
			{
				/**
				 * Check file exist
				 */
				assetManager_.open(icc_rgb).close();
				// Runs only if the RGB profile opened; either failure gives the same message.
				assetManager_.open(icc_cmyk).close();

			}
			catch (IOException e)
			{
				throw new IllegalArgumentException("Invalid icc filepath (not exist file)");
			}


			icc_rgb_ = icc_rgb;
			icc_cmyk_ = icc_cmyk;

		}
	}
}
