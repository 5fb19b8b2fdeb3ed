/*
 * Rejects any edit that would leave the field not matching a signed decimal pattern: at most
 * maxFigure digits before the point and, when scale is above zero, at most scale digits after it.
 */
package com.obtevia.android.widget.table;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {
    private int scale   = 0;
	private int maxFigure;
	
	public DecimalInputFilter(int maxFigure, int scale){
	   this.maxFigure = maxFigure;
	   this.scale = scale;
	}
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {
    	String destValue = dest.toString();
    	// Builds the text as it would read after the edit, e.g. dest "12" with "3" inserted at 2
    	// gives "123"; an empty result or a lone "-" also matches.
    	String newValue = destValue.substring(0,dstart)+source+destValue.substring(dend);
    	
        if (scale == 0) {
        	// With scale 0 the second pattern still allows any count of fraction digits.
        	if (newValue.toString().matches("^-{0,1}[0-9]{0,"+ this.maxFigure +"}$") || newValue.toString().matches("^-{0,1}[0-9]{0,"+ this.maxFigure +"}\\.[0-9]+$")){
            } else {
                // Returning an empty string drops the typed text; returning source unchanged
                // accepts it.
                source = "";
            }
        } else {
        	if (newValue.toString().matches("^-{0,1}[0-9]{0,"+ this.maxFigure +"}$") || newValue.toString().matches("^-{0,1}[0-9]{0,"+ this.maxFigure +"}\\.[0-9]{0,"+this.scale+"}+$")){
            } else {
                source = "";
            }
        }
        return source;
    }
}
