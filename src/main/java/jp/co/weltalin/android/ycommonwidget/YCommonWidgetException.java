package jp.co.weltalin.android.ycommonwidget;

/**
 * YahooCommonWidgetで発生したExceptionのラッパー 
 */
public class YCommonWidgetException extends Exception {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -3838526731603143740L;

	/**
	 * コンストラクタ
	 */
	public YCommonWidgetException() {
		super();
	}

	/**
	 * コンストラクタ
	 * @param message メッセージ
	 */
	public YCommonWidgetException(String message) {
		super(message);
	}

	/**
	 * コンストラクタ
	 * @param message メッセージ
	 * @param cause エクセプション
	 */
	public YCommonWidgetException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * コンストラクタ
	 * @param cause エクセプション
	 */
	public YCommonWidgetException(Throwable cause) {
		super(cause);
	}
}
