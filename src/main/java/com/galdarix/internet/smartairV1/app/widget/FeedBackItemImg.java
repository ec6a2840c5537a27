/*
 * Thumbnail tile for a feedback picture that can remove itself. A long press on the image shows a
 * delete icon, and tapping that icon takes the tile out of its parent layout and drops its path
 * from the shared picture list. Only the four-argument constructor sets the layout, list and path
 * that the delete step needs.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdarix.internet.smartairV1.R;

import java.util.ArrayList;

public class FeedBackItemImg extends LinearLayout {
	private ImageView itemImg;
	private ImageView itemDelete;
	private boolean is_show = false;
	private Context mContext = null;
	private LinearLayout rootLL;
	private String imgPath;
	private ArrayList<String> pictureList;
	public FeedBackItemImg(Context context) {
		//在代码里直接new出该控件时调用
		super(context);
		init(context);
	}
	public FeedBackItemImg(Context context, LinearLayout imgLL, ArrayList<String> picList, String path){
		super(context);
		init(context);
		rootLL = imgLL;
		pictureList = picList;
		imgPath = path;
	}
	private void init(Context context){
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.feedback_img_item, this,true); 
		itemImg = (ImageView) findViewById(R.id.feedback_img_item_img);
		itemDelete = (ImageView) findViewById(R.id.feedback_img_item_delete);
		itemDelete.setVisibility(View.GONE);
		is_show = false;
		itemImg.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
            	show();
                // Returning false leaves the long press unconsumed, so other long-click handling
                // may still run.
                return false;
            }
        });
		itemDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rootLL.removeView(FeedBackItemImg.this);
				// Removes the first path string equal to this one from the list, not an entry by
				// index.
				pictureList.remove(imgPath);
			}
		});
	}
	
	/**
	 * Calling it again while the icon is shown does nothing, while dismiss always hides the icon
	 * and resets the flag.
	 */
	public void show(){
		if (!is_show) {
			itemDelete.setVisibility(View.VISIBLE);
			is_show = true;
		}
		
	}
	
	public void dismiss(){
		itemDelete.setVisibility(View.GONE);
		is_show = false;
	}

    public ImageView getImageView() {
        return itemImg;
    }
	
}
