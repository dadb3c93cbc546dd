package jp.co.weltalin.android.ycommonwidget.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.co.weltalin.android.ycommonwidget.R;

/**
 * 
 * 検索フォームのViewのヘルパークラスです。
 */
public class YSearchBox extends EditText{
    private Context mContext;
    private float mDeleteButtonWidth;
    
    /**
     * コンストラクタ
     * 
     * @param context Contextインスタンス
     */

    public YSearchBox(Context context) {
        // Every constructor chains to the three-argument one, so init always runs. editTextStyle
        // keeps the default EditText look.
        this(context, null);
    }

    /**
     * コンストラクタ
     * @param context  Contextインスタンス
     * @param attrs    AttributeSet
     */
    public YSearchBox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * コンストラクタ
     * @param context  Contextインスタンス
     * @param attrs    AttributeSet
     * @param defStyle デフォルトのスタイル
     */
    public YSearchBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        showDeleteButton();
    }

    /**
     * 検索画面で戻るボタンを押した（KEYCODE_BACK）とき、
     * ソフトキーボードを隠すために呼び出す
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            hideInputMethod();
            // Returning false lets BACK continue through normal dispatch after the keyboard is
            // hidden.
            return false;
        }
        return super.dispatchKeyEventPreIme(event);
    }
    
    /**
     * ソフトキーボードを隠す
     */
    private void hideInputMethod() {
        
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }
    
    /**
     * delete buttonイメージを設定
     */
    private void showDeleteButton() {
        Drawable dr = this.getResources().getDrawable(R.drawable.ycommonwidget_search_clear_icon);
        // The icon width is kept for the tap test in onTouchEvent.
        mDeleteButtonWidth  = dr.getIntrinsicWidth();
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        // The icon is placed as the right-hand compound drawable.
        this.setCompoundDrawables(null, null, dr, null);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        float x = event.getX();
        // Touches that start within the icon width plus 10 px of the right edge clear the text.
        // With width 300 and icon 32, any x above 258 clears. Moves and lifts never clear.
        float width = this.getWidth();
        // delete buttonの領域を押した場合は文字列を消去する
        if (event.getAction() == MotionEvent.ACTION_DOWN && width - mDeleteButtonWidth - 10 < x) {
            this.setText("");
        }
      
        // The event still goes to EditText, so focus and cursor handling work after clearing.
        return super.onTouchEvent(event);
    }
}
