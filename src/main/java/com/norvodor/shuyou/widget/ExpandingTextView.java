/*
 * Compound view that pairs a text view with a fold button, both inflated from a layout. A pre-draw
 * listener on the button runs before every frame: text longer than four lines shows the button and
 * sets flag, and shorter text hides it. Clicking the button switches between the full text and
 * four lines, using open as the current state, but only while flag is 1.
 */
package com.norvodor.shuyou.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;

public class ExpandingTextView extends LinearLayout{
	private TextView textView;
	private Button button;
	/**
	 * flag is 1 when the text measured more than four lines at the last pre-draw; open is 1 while
	 * the full text is shown.
	 */
	int flag = 0;
	int open = 0;
	public ExpandingTextView(Context context) {
		this(context, null);
	}
	public ExpandingTextView(Context context,AttributeSet attrs) {
		super(context,attrs);
		LayoutInflater layoutInflater = 
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.expandingtextview, this);
		textView = (TextView)findViewById(R.id.short_text);
		button   = (Button)findViewById(R.id.button);
		// Checked before each draw, so the button follows text or width changes; returning true
		// lets the frame draw.
		button.getViewTreeObserver().addOnPreDrawListener(new myOnPreDrawListener());
		button.setOnClickListener(new clickListener());
	}
	public void setTextViewText(String content){
		textView.setText(content);
	}
	
	public void setTextSize(float Size){
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Size);
	}
	class myOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener{
		@Override
		public boolean onPreDraw() {
			   if(textView.getLineCount() > 4){
			    button.setVisibility(View.VISIBLE);
			    flag = 1;
			   }else{
			    button.setVisibility(View.GONE);
			    flag = 0;
			   }
			   return true;
			  }
	}
	public class clickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(flag == 1){
				if(open == 0){
					// Lifts the line limit so the whole text shows.
					textView.setSingleLine(false);
					button.setText("收起");
					open = 1;
				}else if(open == 1){
					// Restores the four-line limit used for the folded state.
					textView.setMaxLines(4);
					button.setText("全文");
					open = 0;
				}
			}
			
		}
	}
	public void setTextView(SpannableStringBuilder content) {
		textView.setText(content);
	}
	public void setTextView(Spanned content) {
		textView.setText(content);
	}

}
