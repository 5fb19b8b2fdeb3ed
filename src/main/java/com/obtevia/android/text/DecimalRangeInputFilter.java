/*
 * Text input filter that accepts an edit only when the resulting text is a decimal with at most
 * one fractional digit, within an inclusive range; the constructor takes max before min, and min
 * defaults to 0.
 */
package com.obtevia.android.text;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

public class DecimalRangeInputFilter implements InputFilter
{
  private BigDecimal minValue;
  private BigDecimal maxValue;

  public DecimalRangeInputFilter(BigDecimal maxValue, BigDecimal minValue){
	  this.setMaxValue(maxValue);
	  this.setMinValue(minValue);
  }
  
  public DecimalRangeInputFilter(BigDecimal maxValue){
	  this(maxValue, BigDecimal.valueOf(0));
  }
  
  public void setMaxValue(BigDecimal maxValue){
	  this.maxValue = maxValue;
  }
  
  public void setMinValue(BigDecimal minValue){
	  this.minValue = minValue;
  }
  
  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
  {
    // Replace the range of destination with the new input
    String destValue = dest.toString();
    String newValue = destValue.substring(0, dstart) + source + destValue.substring(dend);
    // 12.5 and 12. match, 12.55 does not; the check applies to the whole edited text.
    if (newValue.toString().matches("^\\-{0,1}[0-9]+(\\.{0,1}[0-9]{0,1}){0,1}?$")){
        BigDecimal value;
        try {
      	  value = new BigDecimal(newValue);
      		  if(   value.compareTo(this.minValue) >= 0 
      	          && value.compareTo(this.maxValue) <= 0) {
      			  return source;
      	  	}
        }
        catch (NumberFormatException nfe) { }
    }
    // Returning empty drops the typed text; a deletion already has an empty source, so it passes.
    return "";
  }
}
