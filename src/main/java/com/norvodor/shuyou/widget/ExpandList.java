/*
 * Builds rows for a list of maps straight into a ViewGroup, with no adapter. Each map gets a fresh
 * inflation of the layout, and the value under dataKeys[i] goes into the TextView whose id is
 * tplKeys[i]. renderReply writes "label:" plus HTML rows with 5 dp spacers between them, and turns
 * the first row into an earlier-replies prompt once there are seven or more items. renderPraise
 * writes plain rows, with a more-praise row first once there are five or more. The listener and
 * the detail flag are read only while rendering, so they must be set before a render call.
 */
package com.norvodor.shuyou.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.util.DensityUtil;

import java.util.List;
import java.util.Map;

public class ExpandList {

    private Context         context     = null;
    private int             resourceId  = -1;
    private LayoutInflater  layout      = null;
    private List< ? extends Map<String,?>> dataList = null;

    /**
     * Parallel arrays: index i pairs a map key with a TextView id. The loops run to
     * dataKeys.length, so tplKeys must be at least that long.
     */
    private String[]        dataKeys    = new String[]{};
    private int[]           tplKeys     = new int[]{};
    
    private OnItemClickListener itemClickListener = null;
    /**
     * When true, renderReply writes every row and never shows the earlier-replies prompt.
     */
    private boolean isForDetailInfo = false;
    
    public ExpandList(Context context, List< ? extends Map<String, ?>> data, int resource,
                      String[] from, int[] to) {
        this.context    = context;
        this.layout     = LayoutInflater.from(context);
        
        this.resourceId = resource;   
        this.dataList   = data;
        dataKeys        = from;
        tplKeys         = to;
    }

    public View getView() {
        // Inflates with no parent, so each call returns a new detached row for the caller to add.
        return layout.inflate(resourceId, null);
    }

    public boolean isForDetailInfo() {
        return isForDetailInfo;
    }

    public void setForDetailInfo(boolean isForDetailInfo) {
        this.isForDetailInfo = isForDetailInfo;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
    
    public void renderReply(ViewGroup vg) {
        int dataPos   = 0;
        int dataSize  = dataList.size();
        // With 7 or more items, row 0 shows the prompt instead of its own data.
        boolean isOver = (dataSize >= 7);
        for (Map<String,?> data : dataList) {
            final View v = getView();
            for (int i = 0; i < dataKeys.length; i++) {
                String dataKey = dataKeys[i];
                int    tplKey  = tplKeys[i];

                final TextView tv = (TextView) v.findViewById(tplKey);
                
                // A final copy of the current index, so each listener reports its own row.
                final int pos = dataPos;
                if (null != itemClickListener) {
                    // Column 0 listens on its TextView and reports that TextView. Column 1 listens
                    // on the whole row and reports the row view.
                    if (i == 0) {
                        tv.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                itemClickListener.onItemClick(tv, pos);
                            }
                        });
                    } else if (i == 1){
                        v.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                itemClickListener.onItemClick(v, pos);
                            }
                        });
                    }
                }
                
                if (isForDetailInfo) {
                    if (i == 0) {
                        // A label "Tom" is shown as "Tom:", and the second column is parsed as
                        // HTML.
                        tv.setText(data.get(dataKey).toString() + ":");
                    } else {
                        tv.setText(Html.fromHtml(data.get(dataKey).toString()));
                    }
                } else {
                    if (isOver && dataPos == 0) {
                        if (i == 0) {
                            Drawable drawable = context.getResources().getDrawable(R.drawable.ico_advetisment);
                            // setCompoundDrawables draws with the bounds already set, so the icon
                            // is sized here to 14×12 dp in pixels.
                            drawable.setBounds(0, 0, DensityUtil.dip2px(context, 14), DensityUtil.dip2px(context, 12));
                            tv.setCompoundDrawables(drawable, null, null, null);
                            tv.setText("更早评论回复...");
                            tv.setTextColor(0xFF5197EF);
                            tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5));
                            tv.setGravity(Gravity.CENTER_VERTICAL);
                        }
                    } else {
                        // With 9 items, row 0 is the prompt, rows 1–6 get their text, and rows 7–8
                        // keep the layout's own text.
                        if (dataPos < 7 && dataPos >= 0) {
                            if (i == 0) {
                                tv.setText(data.get(dataKey).toString() + ":");
                            } else {
                                tv.setText(Html.fromHtml(data.get(dataKey).toString()));
                            }
                        }                       
                    }                   
                }
            }
            vg.addView(v);
            dataPos ++;
            
            // Spacers go only between rows, so 3 rows get 2 spacers.
            if (dataPos < dataSize) {
                TextView d = new TextView(context, null);
                d.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtil.dip2px(context, 5)));                
                vg.addView(d);
            }
        }
    }
    
    public void renderPraise(ViewGroup vg) {
    	int dataPos   = 0;
    	// The more-praise row reuses the row layout, sets only tplKeys[0], and reports position
    	// -1. Data rows are still numbered from 0 because dataPos is not advanced here.
    	if (dataList.size() >= 5) {
    		final View vMore = getView();
			TextView tv = (TextView) vMore.findViewById(tplKeys[0]);
			tv.setText("更多赞...");
			tv.setTextColor(0xFF5197EF);
			if (null != itemClickListener) {
				vMore.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						itemClickListener.onItemClick(vMore, -1);
					}
				});
			}
			vg.addView(vMore);
		}
    	
        for (Map<String,?> data : dataList) {
            final View v = getView();
            for (int i = 0; i < dataKeys.length; i++) {
                String dataKey = dataKeys[i];
                int    tplKey  = tplKeys[i];

                TextView tv = (TextView) v.findViewById(tplKey);
                // Plain text with no colon or HTML, unlike renderReply.
                tv.setText(data.get(dataKey).toString());                
            }            
            
            {
                final int pos = dataPos;
                if (null != itemClickListener) {
                    v.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onItemClick(v, pos);
                        }
                    });
                }                
            }
            
            vg.addView(v);
            
            dataPos ++;
        }
    }
    
    /**
     * position is the row's index in the data list, or -1 for the more-praise row.
     */
    public interface OnItemClickListener {
        
        void onItemClick (View view, int position);
    }
}
