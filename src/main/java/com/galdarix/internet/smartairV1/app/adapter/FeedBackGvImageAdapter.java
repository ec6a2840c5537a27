/*
 * Shows the pictures attached to one feedback item in a grid. A picture already in
 * ImageCacheManager is shown at once. Otherwise, tapping the cell requests it from the server
 * through RequestSender with the session id, parses the XML reply on a worker thread, and decodes
 * the Base64 image. The result is then posted back through mHandler to display and cache it. The
 * tag "show" on an ImageView marks a loaded picture so later taps do nothing.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.cache.ImageCacheManager;
import com.galdarix.internet.smartairV1.app.utils.ImageBase64;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FeedBackGvImageAdapter extends BaseAdapter {

	private final Context mContext;
	private List<String> pics = null;
	private String sessionid = null;

	public FeedBackGvImageAdapter(Context context, List<String> list, String sid) {
		mContext = context;
		pics = list;
		this.sessionid = sid;
	}
	
	/**
	 * A Handler made with no Looper argument binds to the thread that builds the adapter. All
	 * posted image updates run on that thread, so the adapter must be constructed on the main
	 * thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	public int getCount() {
		return (pics == null) ? 0 : pics.size();
	}

	@Override
	public String getItem(int position) {
		// Positions outside the list, or an empty or null list, give null instead of throwing.
		// getView then skips installing the click listener for such a cell.
		return (pics != null && pics.size() > 0 && position >= 0 && position < pics
				.size()) ? pics.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.feedback_gv_img_item, null);
		ImageView feedbackGvItemPic = (ImageView) view
				.findViewById(R.id.feedback_gv_item_img);
		
		final String picUrl = getItem(position);
		Bitmap bm = ImageCacheManager.getInstance(mContext).find(pics.get(position));
		
		if (bm != null) {
			feedbackGvItemPic.setImageBitmap(bm);
			feedbackGvItemPic.setTag("show");
		}
		
		if (!StringUtils.isEmpty(picUrl)) {
			feedbackGvItemPic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only an untagged image starts a download. Both a cache hit in getView and a
					// successful showResult set the tag, but a failure never does, so tapping a
					// failed picture tries again.
					if (v.getTag() == null) {
						((ImageView) v)
								.setImageResource(R.drawable.feedback_load);
						getPicture(((ImageView) v), pics.get(position));
					}
				}
			});
			
		}
		
		return view;
	}
	
	private void showResult(ImageView iv, String picUrl, ArrayList<String> resultAL) {
		
		// The parsed list is expected to hold a status string at index 0 and, when that is
		// "ERROR_OK", Base64 image text at index 2. A failed decode shows the failure picture and
		// leaves the tag unset.
		if (resultAL.get(0).equals("ERROR_OK")) {
			Bitmap bmp = ImageBase64.stringtoBitmap(resultAL.get(2));
			if (bmp != null) {
				iv.setImageBitmap(bmp);
				iv.setTag("show");
				// The cache key is the same URL string that getView passes to find, so the picture
				// appears without a tap the next time its cell is built.
				ImageCacheManager.getInstance(mContext).add(picUrl, bmp);
			} else {
				iv.setImageResource(R.drawable.feedback_fail);
			}
		} else {
			iv.setImageResource(R.drawable.feedback_fail);
		}
	}
	
    private void getPicture(final ImageView iv, final String pic_url) {
    	RequestSender.getFeedBackPicture(mContext, sessionid, pic_url, new ReqDataTask.RequestInterface() {
			
			@Override
			public void onReqSuccess(final InputStream result) {
				// Reading and parsing the response stream happens on this new thread. The
				// ImageView is touched only inside runnables posted to mHandler.
				new  Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final ArrayList<String> resultAL = XMLParserUtil
									.getFeedBackPictureResult(result);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Any exception from showResult ends in the failure picture.
									// One example is a list that says "ERROR_OK" but has fewer
									// than three entries, which makes get(2) throw.
									try {
										showResult(iv, pic_url, resultAL);
									} catch (Exception e) {
										iv.setImageResource(R.drawable.feedback_fail);
										e.printStackTrace();
									}
								}
							});
						} catch (Exception e) {
							// 界面只能在主线程更新
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									iv.setImageResource(R.drawable.feedback_fail);
								}
							});
							e.printStackTrace();
						}

					}
				}).start();
			}
			
			@Override
			public void onReqError(AppException e) {
				iv.setImageResource(R.drawable.feedback_fail);
				e.printStackTrace();
			}
		});
        
    }
}
