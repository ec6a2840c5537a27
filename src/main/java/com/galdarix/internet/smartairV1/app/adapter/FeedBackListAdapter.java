/*
 * Shows a feedback conversation as a list. The constructor reorders the items so that each user
 * suggestion is followed by its replies. getView then styles each row by its flag: flag 1 is shown
 * with the right-hand author and the user's background plus an optional picture grid, and flag 2
 * with the left-hand author and the reply background. Picture grids get a FeedBackGvImageAdapter
 * that shares this adapter's session id, which that adapter uses to download the images.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.bean.FeedBackItem;
import com.galdarix.internet.smartairV1.app.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class FeedBackListAdapter extends BaseAdapter {
  
	private final Context mContext;
	/**
	 * This holds the reordered list built once in the constructor, not the caller's list. It stays
	 * null when the caller passed null.
	 */
	private List<FeedBackItem>  FeedBacks = null;
	private String sessionid = null;
	
	public FeedBackListAdapter(Context context,List<FeedBackItem> list,String sid) {
		   mContext = context;
		   FeedBacks = sortByRelationship(list);
		   this.sessionid = sid;
	}
	
	private static class FeedBackItemHolder {
		public TextView feedbackItemLeftAuthor;
		public TextView feedbackItemRightAuthor;
		public LinearLayout feedbackItemConetn;
		public TextView feedbackItemWriting;
		public TextView feedbackItemDate;
		public MyGridView feedbackItemPicGv;
	}
	
	/**
	 * The display order is each flag-1 item in input order, directly followed by every flag-2 item
	 * with the same suggestion_id, also in input order. Items with other flags, and replies with
	 * no matching suggestion, are dropped. A null input gives null, so getCount returns 0. For
	 * example, the input [reply A, suggestion A, suggestion B, reply B, reply A2] becomes
	 * [suggestion A, reply A, reply A2, suggestion B, reply B].
	 */
	private List<FeedBackItem> sortByRelationship(List<FeedBackItem> list) {
		ArrayList<FeedBackItem> temp;
		if (list == null) {
			temp = null;
		} else {
			temp = new ArrayList<FeedBackItem>();// 新建
			for (FeedBackItem fb : list) {// 关系排序
				if (fb.flag == 1) {// 为提交意见
					temp.add(fb);// 添加
					addFeedback4Suggestion(fb.suggestion_id, temp, list);
				}
			}
		}
		return temp;
	}
	
    /**
     * This scans the whole original list for each suggestion, so the cost grows with the square of
     * the list size. equals is called on each item's suggestion_id, so every item needs a non-null
     * id. If two suggestions share an id, their replies are added after each of them.
     */
    private void addFeedback4Suggestion(String suggestion_id,ArrayList<FeedBackItem> targetList,List<FeedBackItem> originalList) {
		   for (FeedBackItem f : originalList) {
			   if (f.suggestion_id.equals(suggestion_id) && f.flag==2) {
				   targetList.add(f);
		       } 
		   }
     }

	@Override
	public int getCount() {
		return  (FeedBacks == null) ?  0 :  FeedBacks.size();
	}

	@Override
	public FeedBackItem getItem(int position) {
		return  (FeedBacks != null && FeedBacks.size() > 0 && position >=0 && position < FeedBacks.size()) ? FeedBacks.get(position) : null ;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 
		FeedBackItemHolder mFeedBackItemHolder = null;
		View view = convertView;
		FeedBackItem  mFeedBackItem = null;
		
		// A convertView without a holder tag is replaced by a fresh inflation, so a view that was
		// not built here is never cast to FeedBackItemHolder.
		if ((view == null) || (view.getTag() == null)) {
			mFeedBackItemHolder = new FeedBackItemHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.feedback_list_item, null);
			mFeedBackItemHolder.feedbackItemLeftAuthor = (TextView) view.findViewById(R.id.feedback_list_item_left_author);
			mFeedBackItemHolder.feedbackItemRightAuthor = (TextView) view.findViewById(R.id.feedback_list_item_right_author);
			mFeedBackItemHolder.feedbackItemConetn = (LinearLayout) view.findViewById(R.id.feedback_list_item_content);
			mFeedBackItemHolder.feedbackItemWriting = (TextView) view.findViewById(R.id.feedback_list_item_content_writing);
			mFeedBackItemHolder.feedbackItemDate = (TextView) view.findViewById(R.id.feedback_list_item_date);
			mFeedBackItemHolder.feedbackItemPicGv = (MyGridView) view.findViewById(R.id.feedback_list_item_content_picture_gv);
			view.setTag(mFeedBackItemHolder);
		} else {
			mFeedBackItemHolder = (FeedBackItemHolder) view.getTag();
		}

		mFeedBackItem = getItem(position);
		// A null item from an out-of-range position leaves the row's views as they were inflated
		// or recycled.
		if (mFeedBackItem != null) {
			int flag = mFeedBackItem.flag;
			// Each branch sets both author views, the background and the grid visibility, because
			// a recycled row may last have shown the other kind of message.
			if (flag == 1) {// 用户反馈内容
				mFeedBackItemHolder.feedbackItemLeftAuthor.setVisibility(View.GONE);
				mFeedBackItemHolder.feedbackItemRightAuthor.setVisibility(View.VISIBLE);
				mFeedBackItemHolder.feedbackItemConetn.setBackgroundResource(R.drawable.feedback_my_idea_bg);
				
				if (mFeedBackItem.picList != null && mFeedBackItem.picList.size() > 0) {
					mFeedBackItemHolder.feedbackItemPicGv.setVisibility(View.VISIBLE);
					FeedBackGvImageAdapter mFeedBackGvImageAdapter = new FeedBackGvImageAdapter(mContext, mFeedBackItem.picList, sessionid);
					mFeedBackItemHolder.feedbackItemPicGv.setAdapter(mFeedBackGvImageAdapter);
				} else {
					mFeedBackItemHolder.feedbackItemPicGv.setVisibility(View.GONE);
				}
			} else if (flag == 2) {// 海尔回复内容
				mFeedBackItemHolder.feedbackItemLeftAuthor.setVisibility(View.VISIBLE);
				mFeedBackItemHolder.feedbackItemRightAuthor.setVisibility(View.GONE);
				mFeedBackItemHolder.feedbackItemConetn.setBackgroundResource(R.drawable.feedback_haier_msg_bg);
				mFeedBackItemHolder.feedbackItemPicGv.setVisibility(View.GONE);
			}
			
			// String.valueOf turns a null message into the text "null" rather than throwing.
			mFeedBackItemHolder.feedbackItemWriting.setText(String.valueOf(mFeedBackItem.message_info));
			
			String createDate = mFeedBackItem.createdate;
			// The literal string "null" is treated like a missing date. Otherwise only the first
			// 16 characters of the date text are shown.
			if (createDate != null && createDate.length() > 0 && !"null".equals(createDate)) {
				mFeedBackItemHolder.feedbackItemDate.setText(createDate.substring(0, 16));
			} else {
				mFeedBackItemHolder.feedbackItemDate.setText("");
			}
			
		} 
			
		return view;
	} 

}
