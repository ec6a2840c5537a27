/*
 * Grid of device items in a group dialog, where the user can drag an item out of the dialog to
 * take it out of the group. setAdapter must receive a DialogAdapter; it caches that adapter's data
 * list and group, and the touch handling edits them. On down the touched item is copied into a
 * bitmap. The first move hides the item and puts the bitmap in a floating window that then follows
 * the finger. On up the window is removed, and if the finger ended outside the dialog area and the
 * adapter has a group id, the item is taken out of the list and reported to the listener.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.galdarix.internet.smartairV1.app.adapter.DialogAdapter;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.listener.OnRemoveDevListener;

import java.util.List;

public class DialogGroupGridView extends GridView {
    private View        dragView;

    private long        downTime;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private int         dragViewWidth;
    private int         dragViewHeight;
    private Bitmap      bitmap;
    private View        dragImageView;
    private int        downIndex = -1;
    private int        upIndex = -1;
    private DialogAdapter mAdapter ;
    private List<DevStInfo> data;
    private Group group;
    private OnRemoveDevListener onRemoveDevListener;

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast throws ClassCastException for any other adapter type. data and group are read
        // only here, so a later change of the adapter's list reference is not seen until
        // setAdapter runs again.
        this.mAdapter = (DialogAdapter)adapter;
        this.data = mAdapter.getData();
        this.group = mAdapter.getGroup();
    }
    public DialogGroupGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DialogGroupGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogGroupGridView(Context context) {
        super(context);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        
        // Down, up and move return true without calling super, so GridView's own click, scroll and
        // selection handling never sees them.
        boolean handled = true;
        // Raw coordinates are screen-relative and place the floating window; getTouchItemIndex and
        // isOutDialog use view-relative coordinates instead.
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                downIndex = getTouchItemIndex(ev);
                // downIndex is an adapter position, and subtracting the first visible position
                // gives the child index. When no item is hit (-1), the index is negative,
                // getChildAt returns null, and no bitmap is made.
                dragView = getChildAt(downIndex - getFirstVisiblePosition());
                System.out.println("downIndex : "+downIndex);
                if(dragView!=null){
                    // 获取item的长宽
                    dragViewHeight = dragView.getHeight();
                    dragViewWidth = dragView.getWidth();
                    dragView.destroyDrawingCache();
                    dragView.setDrawingCacheEnabled(true);
                    //bitmap为拖拽过程中浮现在手指上的 图片
                    Bitmap bm = Bitmap.createBitmap(dragView.getDrawingCache(true));
                    // The snapshot loses 2 pixels on the top and left and 4 on the right and
                    // bottom; e.g. a 100x80 cache gives a 94x74 bitmap taken from offset (2,2).
                    bitmap = Bitmap.createBitmap(bm, 2, 2, bm.getWidth() - 6, bm.getHeight() - 6);
                }
                break;

            case MotionEvent.ACTION_UP:
                upIndex = getTouchItemIndex(ev);
                // The floating window is removed before the drop position is checked, so it goes
                // away in every branch.
                stopDrag();
                //手指滑动到对话框之外
                if(isOutDialog(ev)){
                    //没有分组id时不移除，恢复item显示
                    if(mAdapter.getGroupId() == null){
                        if (dragView != null) {
                            dragView.setVisibility(View.VISIBLE);
                        }
                        // This break skips the index reset below; the next ACTION_DOWN sets
                        // downIndex again.
                        break;
                    }else{
                        if(data!=null&&downIndex!=-1){
                            //从现有列表删掉被移出对话框的项
                            DevStInfo dev = data.remove(downIndex);
                            //至此出就需要刷新原来的组界面（将移出该组的设备  在gridview中显示）
                            if(dev!=null&&onRemoveDevListener!=null){
                                // Only a non-null removed item is reported, and only when a
                                // listener is set; the list removal and the adapter refresh happen
                                // either way.
                                onRemoveDevListener.removeDev(group,dev);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    
                }else{
                    // 停止拖动后item显示
                    if (dragView != null) {
                        dragView.setVisibility(View.VISIBLE);
                    }
                }
                // Resetting to -1 means an up without a matching down cannot remove a stale
                // position, because data.remove is guarded by downIndex != -1.
                downIndex = upIndex = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                onDrag(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag ends as a drop inside the dialog: the floating window goes and
                // the item shows again. GridView then ends its own gesture.
                stopDrag();
                if (dragView != null) {
                    dragView.setVisibility(View.VISIBLE);
                }
                handled = super.onTouchEvent(ev);
                break;
            default:
                // Other actions go to GridView unchanged.
                handled = super.onTouchEvent(ev);
                break;
        }
        return handled;
    }
    
    /**
     * Scans only the visible children and returns the adapter position of the first child whose
     * bounds strictly contain the point. A point on an edge, in a gap or outside every child gives
     * -1. Example: with first visible position 6, a hit on child 2 returns 8.
     */
    public int getTouchItemIndex(MotionEvent e){
        int position = -1;
        float x = e.getX();
        float y = e.getY();
        View view;
          for (int i = 0; i < getChildCount(); i++) {
            view = getChildAt(i);
            if(view.getLeft()<x&&x<view.getRight()
            		&&view.getTop()<y&&y<view.getBottom()){
                position = getFirstVisiblePosition() + i;
                break;
            }
        }
        return position;
    }

    private void stopDrag() {
        // Clearing bitmap keeps onDrag from creating another floating window until the next down
        // makes a new snapshot.
        bitmap = null;
        if (dragImageView != null) {
            // windowManager is assigned in startDrag before dragImageView is set, so it is
            // non-null whenever this branch runs.
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    private void startDrag(Bitmap bm, int x, int y) {
        // Removes any earlier floating view first, so at most one exists.
        stopDrag();
        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Centres the floating image on the finger: a 200x160 item at raw (500, 900) is placed at
        // (400, 820).
        windowParams.x = x - dragViewWidth / 2;
        windowParams.y = y - dragViewHeight / 2;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT; // 窗口的属性
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.alpha = 0.8f;
        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(bm);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(iv, windowParams);
        dragImageView = iv;
    }

    //拖动手指时 移动浮在手指上的拖动view
    private void onDrag(int x,int y){
    	
    	// bitmap is non-null only on the first move after a down that hit an item. startDrag then
    	// hides the item and creates the window, and its own stopDrag call clears the field after
    	// the bitmap has been passed in, so later moves only reposition.
    	if(bitmap!=null){
    		 dragView.setVisibility(View.INVISIBLE);
             startDrag(bitmap, x, y);
    	}
    	// Moves the existing window; on the first move this repeats the position startDrag just
    	// set.
    	if(dragImageView!=null){
        	// 改变浮在手指上的拖动view的透明度
            windowParams.alpha = 0.8f;
            windowParams.x = x - dragViewWidth / 2;
            windowParams.y = y - dragViewHeight / 2;
            windowManager.updateViewLayout(dragImageView, windowParams); // 时刻记得更新view
           
    	}
    }
    
    //判定手指是否移到对话框外
    private boolean  isOutDialog(MotionEvent ev){
        // The parent must be a LinearLayout. A drop counts as outside when its view-relative y is
        // more than 200 pixels above the grid, or below the parent's bottom minus half an item
        // height; e.g. with parent bottom 600 and item height 160, any y above 520 counts. x is
        // not checked.
        LinearLayout parent = (LinearLayout) getParent();
        //此处相当与视图中的对话框
        if (ev.getY() < -200.0 || ev.getY()>parent.getBottom()-dragViewHeight/2) {
            return true;
        }
        return false;
    }
    
    public void setOnRemoveDevListener(OnRemoveDevListener onRemoveDevListener) {
        this.onRemoveDevListener = onRemoveDevListener;
    }
    
}
