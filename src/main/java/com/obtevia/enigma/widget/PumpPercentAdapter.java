/*
 * Supplies a list of PumpPercentData rows, each showing an engine speed and an editable
 * whole-number percentage. getView binds a row, tags its EditText with the position and attaches a
 * new Watcher. The Watcher parses the text as an integer and passes it with the position to the
 * OnValueChanged listener. Entry is limited by an IntRangeInputFilter built from
 * PumpPercentModel's maximum, and the first row's layout size is recorded through
 * PumpAdapter.setLayoutSize.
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

import com.obtevia.android.text.IntRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.PumpPercentData;
import com.obtevia.enigma.model.PumpPercentModel;

public class PumpPercentAdapter extends PumpAdapter<PumpPercentData> {

    /**
     * ログ用タグ
     */
    private final static String LOG_TAG = "PumpPercentAdapter";

    /**
     * データ
     */
    PumpPercentData[] datas;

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
            // The position is taken from the tag refreshed on each bind, so it follows whichever
            // row the field currently shows.
            Integer position = (Integer) this.editText.getTag();
            Integer value = null;
            try {
                // Integer parse with no scaling: "45" gives 45, while empty text or a decimal such
                // as "4.5" throws and leaves value null.
                value = Integer.valueOf(this.editText.getText().toString());
            } catch (NumberFormatException e) {
                // なにもしない
            }
            if (PumpPercentAdapter.this.onValueChanged != null) {
                // The listener receives null for unparsable text, and it is also called during
                // getView, because setText runs after the new watcher is attached.
                PumpPercentAdapter.this.onValueChanged.pumpPercentChanged(value, position);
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
    public PumpPercentAdapter(Context context, int layoutId, PumpPercentData[] objects) {
        super(context, layoutId, objects);
        this.datas = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A view is inflated only when none is offered for reuse; a recycled view already holds
        // its ViewHolder in its tag.
        if (convertView == null) {
            // レイアウトファイルからviewを取得
            convertView = inflater.inflate(this.layoutId, parent, false);
            // レイアウトデータを保持するViewHolderクラスの作成
            viewHolder = new ViewHolder();
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PumpPercentData data = getItem(position);

        // ViewHolderにViewの参照を保存
        viewHolder.engineSpeedTextView = (TextView) convertView.findViewById(R.id.pumpEngineSpeedTextView);
        // The watcher is replaced before the text is set below, so the text set while binding is
        // reported with this row's position.
        viewHolder.setPercentEditText((EditText) convertView.findViewById(R.id.pumpPercentEditText), position);
        // Filters are rebuilt on every bind from the current PumpPercentModel maximum.
        viewHolder.percentEditText.setFilters(getInputFilters());
        viewHolder.unitTextView = (TextView) convertView.findViewById(R.id.pumpPercentUnitTextView);

        // リスナーの設定
        setListeners(viewHolder);

        viewHolder.engineSpeedTextView.setText(String.valueOf(data.engineSpeed));
        // Shown as a plain integer, for example 45 as "45", matching the unscaled parse in
        // Watcher.
        viewHolder.percentEditText.setText(String.valueOf(data.percent));

        // Viewにデータを紐付け
        convertView.setTag(viewHolder);

        if (position == 0) {
            // Only the first row's layout parameters are recorded, for getWidth and getHeight.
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
        void pumpPercentChanged(Integer value, int position);
    }

    /**
     * フォーカスが変更されたときのリスナー
     */
    public interface OnFocusChangedListener {

        /**
         * % エディタのフォーカスが変更されたときのリスナー
         */
        void pumpPercentEditorFucusChanged(boolean hasFocus);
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

        // A single filter with only an upper limit, read from PumpPercentModel on each call.
        InputFilter[] ret = new InputFilter[1];

        // [半角数字]の入力フィルタを追加
        ret[0] = new IntRangeInputFilter(PumpPercentModel.getYMax());

        return ret;
    }
}
