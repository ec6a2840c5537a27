package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.adapter.MyBaseAdapter;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;
import com.galdarix.internet.smartairV1.app.listener.OnOperatorGroupListener;
import com.galdarix.internet.smartairV1.app.ui.GroupDevFragment;

/**
 * The grid of groups and ungrouped units of one module (GroupDevAdapter data).
 * <ul>
 * <li>A long press on an item turns the adapter's edit mode on; this is the only way into it.</li>
 * <li>In edit mode a unit can be dragged: dropped on another unit it makes a group of the two
 * (createGroup), dropped on a group it joins it (addDev2Group); dropped anywhere else it goes
 * back.</li>
 * <li>In edit mode a tap on a group opens the fragment's group dialog.</li>
 * </ul>
 * The dragged picture is drawn by the grid itself, so it stays inside the grid.
 */
public class GroupDevGridView extends GridView {
	private GroupDevFragment fragment;
	private OnOperatorGroupListener onOperatorGroupListener;

	private int touchSlop;
	private int downX;
	private int downY;
	/** Adapter position of the unit under the finger at DOWN in edit mode, or INVALID_POSITION. */
	private int dragPosition = INVALID_POSITION;
	private boolean isDragging;
	private View dragItemView;
	private Bitmap dragBitmap;
	private int dragOffsetX;
	private int dragOffsetY;
	private int dragX;
	private int dragY;
	private View hoverView;
	private final Paint dragPaint = new Paint();

	public GroupDevGridView(Context context) {
		super(context);
		init(context);
	}

	public GroupDevGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GroupDevGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		dragPaint.setAlpha(200);
		super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				MyBaseAdapter adapter = getMyAdapter();
				if (adapter == null || adapter.isEditMode()) {
					return false;
				}
				adapter.setEditMode(true);
				adapter.notifyDataSetChanged();
				return true;
			}
		});
	}

	public void setFragment(GroupDevFragment fragment) {
		this.fragment = fragment;
	}

	public void setOnOperatorGroup(OnOperatorGroupListener listener) {
		this.onOperatorGroupListener = listener;
	}

	private MyBaseAdapter getMyAdapter() {
		return (MyBaseAdapter) getAdapter();
	}

	private boolean isEditMode() {
		MyBaseAdapter adapter = getMyAdapter();
		return adapter != null && adapter.isEditMode();
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		boolean handled = super.performItemClick(view, position, id);
		if (isEditMode() && fragment != null) {
			Object item = getAdapter().getItem(position);
			if (item instanceof Group) {
				fragment.showGroupDialog((Group) item);
				return true;
			}
		}
		return handled;
	}

	/**
	 * A group card holds its own grid of units, which would take the touch; the touch is taken
	 * here instead, so the card can be tapped and long-pressed. Its delete icon keeps its touches.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && getAdapter() != null) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION && getAdapter().getItem(position) instanceof Group) {
				View item = getChildAt(position - getFirstVisiblePosition());
				View delete = item == null ? null : item.findViewById(R.id.iv_delete);
				if (delete == null || !delete.isShown() || !isOnView(delete, ev)) {
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private static boolean isOnView(View v, MotionEvent ev) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		float x = ev.getRawX();
		float y = ev.getRawY();
		return x >= location[0] && x < location[0] + v.getWidth() && y >= location[1]
				&& y < location[1] + v.getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			dragPosition = INVALID_POSITION;
			if (isEditMode()) {
				int position = pointToPosition(x, y);
				if (position != INVALID_POSITION && getAdapter().getItem(position) instanceof DevStInfo) {
					dragPosition = position;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isDragging) {
				dragX = x;
				dragY = y;
				updateHover();
				invalidate();
				return true;
			}
			if (dragPosition != INVALID_POSITION
					&& (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
				if (startDrag(x, y)) {
					// The rest of the gesture is the drag: the grid's own click, long press and
					// scrolling are cancelled.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isDragging) {
				drop(x, y);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (isDragging) {
				stopDrag();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean startDrag(int x, int y) {
		View item = getChildAt(dragPosition - getFirstVisiblePosition());
		if (item == null || item.getWidth() <= 0 || item.getHeight() <= 0) {
			dragPosition = INVALID_POSITION;
			return false;
		}
		dragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(dragBitmap));
		dragItemView = item;
		dragOffsetX = downX - item.getLeft();
		dragOffsetY = downY - item.getTop();
		dragX = x;
		dragY = y;
		// An invisible child is skipped by pointToPosition, so the unit's own slot is no target.
		item.setVisibility(View.INVISIBLE);
		isDragging = true;
		invalidate();
		return true;
	}

	/** Dims the item under the finger that the unit would be dropped on. */
	private void updateHover() {
		int position = pointToPosition(dragX, dragY);
		View target = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		if (target != hoverView) {
			if (hoverView != null) {
				hoverView.setAlpha(1f);
			}
			if (target != null) {
				target.setAlpha(0.5f);
			}
			hoverView = target;
		}
	}

	private void drop(int x, int y) {
		int target = pointToPosition(x, y);
		Object dragged = getAdapter().getItem(dragPosition);
		stopDrag();
		if (target == INVALID_POSITION || onOperatorGroupListener == null || !(dragged instanceof DevStInfo)) {
			return;
		}
		Object item = getAdapter().getItem(target);
		if (item instanceof DevStInfo) {
			onOperatorGroupListener.createGroup((DevStInfo) dragged, (DevStInfo) item);
		} else if (item instanceof Group) {
			onOperatorGroupListener.addDev2Group((Group) item, (DevStInfo) dragged);
		} else {
			return;
		}
		// The listener has changed the data (before its request runs); show it.
		getMyAdapter().notifyDataSetChanged();
	}

	private void stopDrag() {
		if (dragItemView != null) {
			dragItemView.setVisibility(View.VISIBLE);
		}
		if (hoverView != null) {
			hoverView.setAlpha(1f);
		}
		dragItemView = null;
		hoverView = null;
		isDragging = false;
		dragPosition = INVALID_POSITION;
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isDragging && dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, dragX - dragOffsetX, dragY - dragOffsetY, dragPaint);
		}
	}
}
