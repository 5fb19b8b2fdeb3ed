/*
 * Supplies a list of DwellData rows, each showing an engine speed and an editable value stored in
 * tenths and displayed with one decimal. getView binds a row, tags its EditText with the position
 * and attaches a new Watcher. The Watcher parses the text, multiplies it by ten and passes the
 * result and the position to the OnValueChanged listener. Entry is limited by a
 * DecimalRangeInputFilter built from DwellAdjustModel's Y range, also divided by ten, and the
 * first row's layout size is recorded through PumpAdapter.setLayoutSize.
 */
package com.obtevia.enigma.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtevia.android.text.DecimalRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.model.DwellAdjustModel;

import java.math.BigDecimal;

public class DwellAdjustAdapter extends PumpAdapter<DwellData> {

    /**
     * ログ用タグ
     */
    private final static String LOG_TAG = "DwellAdjustAdapter";

    /**
     * データ
     */
    DwellData[] datas;

    /**
     * ViewHolder
     */
    class ViewHolder {
        TextView engineSpeedTextView;
        EditText percentEditText;
        TextView unitTextView;
        Watcher watcher;

        /**
         * Called on every getView; a recycled EditText drops its earlier Watcher before it gets a
         * new one. The tag is updated to the current position.
         */
        public void setPercentEditText(EditText editText, int position) {
            this.percentEditText = editText;
            this.percentEditText.setTag(Integer.valueOf(position));
            this.percentEditText.removeTextChangedListener(watcher);
            watcher = new Watcher(editText);
            this.percentEditText.addTextChangedListener(watcher);
        }
    }

    /**
     * 編集の監視
     */
    class Watcher implements TextWatcher {

        /**
         * 監視対象のエディタ
         */
        public EditText editText;

        /**
         * コンストラクタ
         */
        public Watcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Position comes from the tag, which setPercentEditText refreshes on every bind, so
            // the reported index follows the row the field currently shows.
            Integer position = (Integer) this.editText.getTag();
            Integer value = null;
            try {
                // Text is read as a decimal and multiplied by ten, and the cast truncates toward
                // zero: "12.5" gives 125, matching data.percent. Empty or unparsable text such as
                // "" or "." leaves value null.
                value = (int) (Float.valueOf(this.editText.getText().toString()) * 10);
            } catch (NumberFormatException e) {
                // なにもしない
            }
            if (DwellAdjustAdapter.this.onValueChanged != null) {
                // The listener is called even when value is null. Because getView sets the text
                // after attaching the watcher, this also fires while a row is bound, reporting the
                // value just displayed.
                DwellAdjustAdapter.this.onValueChanged.dwellChanged(value, position);
            }
        }
    }

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param layoutId
     *            レイアウトID
     * @param objects
     *            データ
     */
    public DwellAdjustAdapter(Context context, int layoutId, DwellData[] objects) {
        super(context, layoutId, objects);
        this.datas = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A row is inflated only when there is no view to reuse; a recycled view carries its
        // ViewHolder in the tag set below.
        if (convertView == null) {
            convertView = inflater.inflate(this.layoutId, parent, false);
            viewHolder = new ViewHolder();
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DwellData data = getItem(position);

        // ViewHolderにViewの参照を保存
        viewHolder.engineSpeedTextView = (TextView) convertView.findViewById(R.id.dwellEngineSpeedTextView);
        // Views are looked up again on every bind, including recycled ones, and the watcher is
        // replaced before setText below, so the new watcher reports the right position.
        viewHolder.setPercentEditText((EditText) convertView.findViewById(R.id.dwellPercentEditText), position);
        // Filters are rebuilt on every bind, so the limits follow DwellAdjustModel's current Y
        // range.
        viewHolder.percentEditText.setFilters(getInputFilters());
        viewHolder.unitTextView = (TextView) convertView.findViewById(R.id.dwellPercentUnitTextView);

        // リスナーの設定
        setListeners(viewHolder);

        viewHolder.engineSpeedTextView.setText(String.valueOf(data.engineSpeed));
        // Stored tenths are shown with one decimal; for example, percent 125 is shown as "12.5".
        viewHolder.percentEditText.setText(String.format("%.1f", (float) data.percent / 10.0f));

        // Viewにデータを紐付け
        convertView.setTag(viewHolder);

        // ビューのサイズ
        if (position == 0) {
            // Only the first row's layout parameters are recorded; getWidth and getHeight return
            // them.
            this.setLayoutSize(convertView);
        }

        return convertView;
    }

    /**
     * 値が変更されたときのリスナーを設定
     * 
     * @param listener
     *            リスナー
     */
    public void setOnValueChanged(OnValueChanged listener) {
        // May be left null; Watcher checks for null before calling it.
        this.onValueChanged = listener;
    }

    /**
     * フォーカスが変更されたときのリスナーを設定
     */
    public void setOnFocusChangedListener(OnFocusChangedListener listener) {
        this.onFocusChangedListener = listener;
    }

    /**
     * 値が変更されたときのリスナー
     */
    private OnValueChanged onValueChanged;

    /**
     * フォーカスが変更されたときのリスナー
     */
    private OnFocusChangedListener onFocusChangedListener;

    /**
     * 値が変更されたときのリスナー
     */
    public interface OnValueChanged {

        /**
         * % が変更されたときのリスナー
         */
        void dwellChanged(Integer value, int position);
    }

    /**
     * フォーカスが変更されたときのリスナー
     */
    public interface OnFocusChangedListener {

        /**
         * % エディタのフォーカスが変更されたときのリスナー
         */
        void dwellPercentEditorFucusChanged(boolean hasFocus);
    }

    /**
     * リスナーの設定
     * 
     * @param viewHolder
     *            ViewHolder
     */
    private void setListeners(ViewHolder viewHolder) {
    }

    /**
     * 入力フィルタを取得
     * 
     * @return 入力フィルタ
     */
    private InputFilter[] getInputFilters() {

        // Model limits are in tenths, so getYMax() 205 becomes an upper bound of 20.5; the filter
        // receives the upper bound first, then the lower one.
        InputFilter[] ret = new InputFilter[1];

        // 入力値の上限値
        float limitFilterValue = DwellAdjustModel.getYMax() / 10.0f;
        // 入力値の下限値
        float limitFilterValueMin = DwellAdjustModel.getYMin() / 10.0f;

        // [半角数字、小数点1桁]の入力フィルタを追加
        ret[0] = new DecimalRangeInputFilter(BigDecimal.valueOf(limitFilterValue),
                BigDecimal.valueOf(limitFilterValueMin));

        return ret;
    }
}
