/*
 * Public integer codes for print options. They are the values stored in CanonPrintJob
 * configurations and passed to getPrintSize. Codes in each group start at 1, and OptionMapper
 * converts between them and the SDK's own values.
 */
package jp.co.fenrovex.android.print.ij.sdk;

/**
 * 印刷時の設定用パラメータ------<br>
 *
 */
public final class CanonPrintParams {
	/*---------------------------------------------------------------------------
	 * Enums
	 *---------------------------------------------------------------------------
	*/
	// 用紙サイズ
	public static final int PAPERSIZE_LETTER = 1;
	public static final int PAPERSIZE_A5 = 2;
	public static final int PAPERSIZE_A4 = 3;
	public static final int PAPERSIZE_A3 = 4;
	public static final int PAPERSIZE_A3PLUS = 5;
	public static final int PAPERSIZE_B5 = 6;
	public static final int PAPERSIZE_B4 = 7;
	public static final int PAPERSIZE_4X6 = 8;
	public static final int PAPERSIZE_5X7 = 9;
	public static final int PAPERSIZE_8X10 = 10;
	public static final int PAPERSIZE_10X12 = 11;
	public static final int PAPERSIZE_14X17 = 12;
	public static final int PAPERSIZE_L = 13;
	public static final int PAPERSIZE_2L = 14;
	public static final int PAPERSIZE_Hagaki = 15;
	public static final int PAPERSIZE_CreditCard = 16;
	public static final int PAPERSIZE_Card = 17;
	public static final int PAPERSIZE_Wide = 18;
	public static final int PAPERSIZE_Legal = 19;
	public static final int PAPERSIZE_Executive = 20;
	public static final int PAPERSIZE_A6 = 21;
	public static final int PAPERSIZE_Oficio = 22;
	public static final int PAPERSIZE_B_Oficio = 23;
	public static final int PAPERSIZE_M_Oficio = 24;
	public static final int PAPERSIZE_Foolscap = 25;
	public static final int PAPERSIZE_Legal_India = 26;
	public static final int PAPERSIZE_Square127 = 27;

	// イメージの配置方法
	public static final int PAPERORIENTATION_PORTRAIT = 1;
	public static final int PAPERORIENTATION_LANDSCAPE = 2;
	public static final int PAPERORIENTATION_AUTOMATIC = 3;

	// フチなし設定
	public static final int BORDERTYPE_Bordered = 1;   // フチあり
	public static final int BORDERTYPE_Borderless = 2; // フチなし

	// 拡縮設定
	public static final int SCALING_NONE = 1;
	public static final int SCALING_FIT = 2;

	// メディアタイプ
	public static final int MEDIATYPE_Plain = 1;
	public static final int MEDIATYPE_PhotoPaperPlusGlossyII = 2;
	public static final int MEDIATYPE_PhotoPaperProII = 3;
	public static final int MEDIATYPE_PhotoPaperProPlatinumN = 4;
	public static final int MEDIATYPE_PhotoPaperProPlatinum = 5;
	public static final int MEDIATYPE_PhotoPaperPro = 6;
	public static final int MEDIATYPE_PhotoPaperPlusGlossy = 7;
	public static final int MEDIATYPE_PhotoPaperPlusSemigloss = 8;
	public static final int MEDIATYPE_GlossyPhotoPaper = 9;
	public static final int MEDIATYPE_MattePhotoPaper = 10;
	public static final int MEDIATYPE_PhotoPaper = 11;
	public static final int MEDIATYPE_InkjetHagaki = 12;
	public static final int MEDIATYPE_Hagaki = 13;
	public static final int MEDIATYPE_HighResolutionPaper = 14;
	public static final int MEDIATYPE_PhotoPaperProLuster = 15;
	public static final int MEDIATYPE_OtherPhotoPaper = 16;
	public static final int MEDIATYPE_LabelPaper = 17;

	// 色合い設定
	public static final int COLORMODE_Color = 1;
	public static final int COLORMODE_Monochrome = 2;
	public static final int COLORMODE_MonochromeWarm = 3;
	public static final int COLORMODE_MonochromeCold = 4;

	// 両面/片面設定
	public static final int DUPLEXMODE_Simplex = 1;         // 片面
	public static final int DUPLEXMODE_DuplexLongEdge = 3;  // 両面（長辺とじ）
	public static final int DUPLEXMODE_DuplexShortEdge = 4; // 両面（短辺とじ）
}
