/*
 * Draws a vertical wheel picker of LabelCount labels. The item at selectedIndex sits at the
 * centre, and rows above and below shrink and fade with their distance from it. A drag adds to
 * moveOffset. Each time the offset passes half a row, the data list is rotated by one and the
 * offset moved back by a full row, so selectedIndex stays fixed while the items move under it. On
 * release a Timer ticks every 10 ms and posts to a Handler. The Handler eases the offset back to
 * zero 2px at a time and then reports the centred item. onMeasure derives the text sizes from the
 * view height, and nothing is drawn until it has run.
 */
package com.torrorix.kd.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torrorix.kd.bean.LabelCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义选择器View
 * 
 */
@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class PickerScrollView extends View
{
    public static final String TAG = "PickerView";

    /**
     * text之间间距和minTextSize之比
     */
    public static final float ITEM_SPACING_RATIO = 2.8f;

    /**
     * 自动回滚到中间的速度
     */
    public static final float MIN_SCROLL_DISTANCE = 2.0f;

    /**
     * 选择结果监听
     */
    private OnSelectListener onSelectListener;

    /**
     * 定时器
     */
    private Timer timer;

    /**
     * 装文字对象的数组
     */
    private List<LabelCount> dataList;

    /**
     * 滑动的距离
     */
    private float moveOffset = 0f;

    /**
     * 选中的文字对象
     */
    private int selectedIndex;

    /**
     * 画笔对象
     */
    private Paint paint;

    /**
     * 控件高度
     */
    private int viewHeight;

    /**
     * 控件宽度
     */
    private int viewWidth;

    /**
     * 上一次点击的坐标
     */
    private float lastTouchY;

    /**
     * 是否初始化完毕
     */
    private boolean initialized = false;

    /**
     * 滚动效果类
     */
    private ScrollTask scrollTask;

    /**
     * 要绘制的文字最大值
     */
    private float maxTextSize = 30;

    /**
     * 绘制文字最小值
     */
    private float minTextSize = 12;

    /**
     * 最大透明度
     */
    private float maxAlpha = 255;

    /**
     * 最小透明度
     */
    private float minAlpha = 120;

    /**
     * 字体颜色
     */
    private int textColor = 0x333333;

    /**
     * 初始化PickerScrollView
     * 
     * @param context
     */
    public PickerScrollView(Context context) {
        super(context);
        // Sets up the timer, an empty list and a paint centred on x, so drawText takes the
        // horizontal centre directly.
        initPaint();
    }

    /**
     * 初始化PickerScrollView
     * 
     * @param context
     * @param attrs
     */
    public PickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * 设置监听
     * 
     * @param onSelectListener
     */
    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * 通知监听者
     */
    private void notifySelected() {
        // An empty list has nothing selected to report.
        if (onSelectListener != null && dataList.size() >= 1) {
            // Called only when the settle animation finishes, so the listener gets the item that
            // ended up centred.
            onSelectListener.onSelected(dataList.get(selectedIndex));
        }
    }

    /**
     * 设置显示的数据
     * 
     * @param data
     */
    public void setData(List<LabelCount> data) {
        // The caller's list is stored by reference, and later rotations reorder that same list.
        dataList = data;
        // Starts in the middle: 5 items give index 2, with two rows on each side.
        selectedIndex = data.size() / 2;
        invalidate();
    }

    /**
     * 选择选中的item的index
     * 
     * @param position
     */
    public void setSelected(int position) {

        // The list is rotated until the chosen item sits at size/2. For example, with 5 items and
        // position 4 the offset is -2: two forward rotations turn [a,b,c,d,e] into [c,d,e,a,b],
        // and e, with the index, ends at 2.
        selectedIndex = position;
        int offset = dataList.size() / 2 - selectedIndex;
        if (offset < 0) {
            for (int i = 0; i < -offset; i++) {
                rotateDataForward();
                selectedIndex--;
            }
        } else if (offset > 0) {
            for (int i = 0; i < offset; i++) {
                rotateDataBackward();
                selectedIndex++;
            }
        }
        invalidate();
    }

    /**
     * 直接设置当前显示的position
     * 
     * @param position
     */
    public void setSelectedPosition(int position) {
        // No rotation happens here, so the item may be drawn centred with uneven numbers of rows
        // above and below.
        selectedIndex = position;
        invalidate();
    }

    public void setSelected(String selected) {

        for (int i = 0; i < dataList.size(); i++) {

            if (dataList.get(i).equals(selected)) {
                setSelected(i);
                break;
            }
        }
    }

    /**
     * 获取当前选择的值
     * 
     * @return
     */
    public LabelCount getCurrentData() {
    	// Returns null when the list is empty.
    	if(dataList != null && dataList.size() >= 1){
    		 return dataList.get(selectedIndex);
    	}else{
    		return null;
    	}
    }

    /**
     * 循环滚动
     */
    private void rotateDataForward() {
        // Every item moves up one index, so the item that was just below the fixed selectedIndex
        // becomes selected.
        LabelCount first = dataList.get(0);
        dataList.remove(0);
        dataList.add(first);
    }

    private void rotateDataBackward() {
        // The opposite of rotateDataForward: the last item goes to the front and the item above
        // the selection moves into it.
        LabelCount last = dataList.get(dataList.size() - 1);
        dataList.remove(dataList.size() - 1);
        dataList.add(0, last);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // 按照View的高度计算字体大小
        maxTextSize = viewHeight / 8.0f;
        minTextSize = maxTextSize / 2f;
        // Until this runs, the height and width are 0, and onDraw skips drawing.
        initialized = true;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow cancels and drops the timer. A cancelled Timer cannot schedule
        // again, so a new one is made on reattach.
        if (timer == null) {
            timer = new Timer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        timer.cancel();
        timer = null;
        super.onDetachedFromWindow();
    }

    private void initPaint() {

        timer = new Timer();
        dataList = new ArrayList<LabelCount>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
        paint.setFakeBoldText(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 根据index绘制view
        if (initialized) {
            drawItems(canvas);
        }
    }

    private void drawItems(Canvas canvas) {

        // 根据创建居中的字体
        float scale = computeScale(viewHeight / 4.0f, moveOffset);
        // Scale 1 at zero offset gives the maximum size and an alpha of 255. At a quarter of the
        // height or more, it falls to the minimum size and an alpha of 120.
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        paint.setTextSize(size);
        paint.setAlpha((int) (scale * (maxAlpha - minAlpha) + minAlpha));
        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + moveOffset);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // Shifting by the midpoint of the top and bottom metrics centres the glyphs vertically on
        // y.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        // In edit mode or with no data, nothing is drawn and the neighbour loops are skipped.
        if (!isInEditMode() && dataList.size() >= 1) {
            canvas.drawText(dataList.get(selectedIndex).getLabel(), x, baseline, paint);
        } else
            return;

        // 根据当前的index，绘制上下
        for (int i = 1; (selectedIndex - i) >= 0; i++) {
            // Every item above and below is drawn. Items past a quarter of the height just stay at
            // the minimum size and alpha.
            drawItem(canvas, i, -1);
        }
        // 下半边text
        for (int i = 1; (selectedIndex + i) < dataList.size(); i++) {
            drawItem(canvas, i, 1);
        }
    }

    private void drawItem(Canvas canvas, int rowNumber, int direction) {

        // Each row is 2.8 × minTextSize from the centre, and the drag offset is added in that
        // row's direction. For example, with 70px spacing and moveOffset 10, row 1 above gets 70 -
        // 10 = 60 and is drawn at centre - 60. The whole column moves down 10 with the centre
        // item.
        float distance = ITEM_SPACING_RATIO * minTextSize * rowNumber
                + direction * moveOffset;

        float scale = computeScale(viewHeight / 4.0f, distance);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        paint.setTextSize(size);
        paint.setAlpha((int) (scale * (maxAlpha - minAlpha) + minAlpha));
        float y = (float) (viewHeight / 2.0 + direction * distance);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        int index = selectedIndex + direction * rowNumber;
        
        canvas.drawText(dataList.get(index).getLabel(),
                (float) (viewWidth / 2.0), baseline, paint);
    }

    /**
     * 根据距离计算ratio
     * 
     * @param quarterHeight
     *            控件高度的四分之一
     * @param distance
     *            距离
     */
    private float computeScale(float quarterHeight, float distance) {

        // For example, a quarter height of 100 and a distance of 60 give 1 - 0.36 = 0.64. With
        // sizes 25 to 50 that makes 41px text and an alpha of 0.64 × 135 + 120 = 206.
        float scale = (float) (1.0 - Math.pow(distance / quarterHeight, 2));
        return (scale < 0) ? 0 : scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        	onActionDown(event);
            break;

        case MotionEvent.ACTION_UP:
        	onActionUp(event);
            break;

        case MotionEvent.ACTION_MOVE:
        	 onActionMove(event);
            break;

        default:
            break;
        }
        // Always consuming the event keeps the move and up events of the gesture coming to this
        // view.
        return true;
    }

    private void onActionDown(MotionEvent event) {
    	//按下
        if (scrollTask != null) {
            // A new touch stops any running settle animation, so it does not fight the drag.
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void onActionMove(MotionEvent event) {
        moveOffset += (event.getY() - lastTouchY);
        // Past half a row the list rotates and a full row is taken off, so the drawing stays
        // continuous. With 70px rows, an offset of 36 becomes -34 after a backward rotation, and
        // the item above becomes the centre.
        if (moveOffset > ITEM_SPACING_RATIO * minTextSize / 2) {
            //move down
            if (dataList != null && dataList.size() >= 1) {
                rotateDataBackward();
                moveOffset -= ITEM_SPACING_RATIO * minTextSize;
            }
           
        } else if (moveOffset < -ITEM_SPACING_RATIO * minTextSize / 2) {
            // up
            if (dataList != null && dataList.size() >= 1) {
                rotateDataForward();
                moveOffset += ITEM_SPACING_RATIO * minTextSize;
            }
        }
        lastTouchY = event.getY();
        invalidate();
    }

    private void onActionUp(MotionEvent event) {
        //抬起
        if (Math.abs(moveOffset) < 0.0001) {
            moveOffset = 0;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        // The timer thread only runs ScrollTask, which posts a message. moveOffset is changed and
        // redrawn on the handler's thread.
        scrollTask = new ScrollTask(handler);
        timer.schedule(scrollTask, 0, 10);
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick moves 2px toward zero. An offset of -34 needs 17 ticks to reach 0 and one
            // more to stop, about 180 ms. Notification happens only while a task exists, so it
            // fires once per settle.
            if (Math.abs(moveOffset) < MIN_SCROLL_DISTANCE) {
                moveOffset = 0;
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    // 回滚动完成后就通知选择结果
                    notifySelected();
                }
            } else
                // 这里是不断更新绘制
                moveOffset -= moveOffset / Math.abs(moveOffset)
                        * MIN_SCROLL_DISTANCE;
            invalidate();
        }
    };

    /**
     * 选择结果监听接口
     * 
     */
    public interface OnSelectListener {
        void onSelected(LabelCount value);
    }

    /**
     * 用计时器不断触发绘制，位移跟随
     */
    class ScrollTask extends TimerTask {
        Handler handler;

        public ScrollTask(Handler handler) {
            this.handler = handler;
        }
        @Override
        public void run() {
            // Runs on the Timer's thread every 10 ms until cancelled.
            handler.sendMessage(handler.obtainMessage());
        }

    }
}
