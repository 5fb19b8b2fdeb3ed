/*
 * Text input filter that accepts an edit only when the whole resulting text is an integer within
 * an inclusive range; the constructor takes max before min, and min defaults to 0.
 */
package com.obtevia.android.text;

import android.text.InputFilter;
import android.text.Spanned;

public class IntRangeInputFilter implements InputFilter
{
  private int minValue;
  private int maxValue;

  public IntRangeInputFilter(int maxValue, int minValue){
	  this.setMaxValue(maxValue);
	  this.setMinValue(minValue);
  }
  
  public IntRangeInputFilter(int maxValue){
	  this(maxValue, 0);
  }
  
  public void setMaxValue(int maxValue){
	  this.maxValue = maxValue;
  }
  
  public void setMinValue(int minValue){
	  this.minValue = minValue;
  }
  
  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
  {
    // Replace the range of destination with the new input
    String destValue = dest.toString();
    String newValue = destValue.substring(0, dstart) + source + destValue.substring(dend);
    if (newValue.toString().matches("^-{0,1}[0-9]+$")){
        int value;
        try {
    	  // Digit strings beyond int range throw here and are rejected.
    	  value = Integer.valueOf(newValue);
    		  if(   value >= this.minValue 
    	          && value <= this.maxValue) {
    			  return source;
    	  	}
        }
        catch (NumberFormatException nfe) { }
    }
    // Returning empty drops the typed text; deletions have an empty source and pass.
    return "";
  }
}
