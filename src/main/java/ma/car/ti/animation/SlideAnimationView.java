/*
 * Horizontally paged carousel for Titanium: a HorizontalScrollView wraps one LinearLayout that
 * holds every added child page. Finger movement scrolls natively, while the touch listener records
 * where each gesture starts. When the gesture ends, the listener measures the horizontal travel
 * and moves currentPage one step left or right. It then smooth-scrolls so that page is centred,
 * zooms it and fires events. The pageWidth and width properties set the layout's side padding as
 * pages are added, and zoomAnim switches the zoom on or off. touchStartEvent, isScrolling and
 * currentPage carry state from one touch event to the next.
 */
package ma.car.ti.animation;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiC;
import org.appcelerator.titanium.TiDimension;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

public class SlideAnimationView extends TiUIView {

    private static final String TAG = "SlideAnimationView";

    /**
     * Property key for the width of every page.
     */
    public static final String PROPERTY_PAGE_WIDTH = "pageWidth";


    /* Event name key */
    private static final String EVENT_SLIDE_ANIMATION_STARTED = "slide.animation.started";
    /**
     * The started event fires once per gesture, on the first touch event that shows horizontal
     * travel after a start was recorded. The end event fires at every gesture end, even for a tap
     * that never fired a start.
     */
    private static final String EVENT_SLIDE_ANIMATION_END = "slide.animation.end";

    /* Property key */
    private static final String ITEM_CHANGED = "touchMoveEnd";
    /**
     * Key under which the touchMoveEnd event carries the new page index.
     */
    private static final String PAGE_INDEX = "currentPage";

    /* Enable/Disable zoom animation key */
    private static final String ZOOM_ANIMATION_AT_END = "zoomAnim";

    /**
     * Minimum horizontal travel, in dips, for a gesture to count as a page swipe.
     * calcMotionMeasureInPixes converts it with the display density; for example, 1 dip is 3
     * pixels at density 3.
     */
    public static final float DEFAULT_MOTION_MEASURE_DPS = 1;

    /**
     * Pixel threshold used instead when no activity is available to supply display metrics.
     */
    public static final float DEFAULT_MOTION_MEASURE_PIXES = 20;





    /**
     * Holds the page views in order, so a child's index in this layout is its page number.
     */
    private final LinearLayout layout;

    /* Default current page */
    private int currentPage = 0;

    /**
     * Set from the zoomAnim property. When false, a page change resets both pages to normal scale
     * instead of enlarging the new one.
     */
    private boolean isAllowZoomAnimation = true;


    /**
     * Both dimensions are read only when a child is added, so changing them later does not redo
     * the padding for pages already added.
     */
    private TiDimension pageWidth;

    private TiDimension width;

    /* Listener on slide all of events */
    private final View.OnTouchListener onTouchListener = newOnTouchListener();


    /* Maybe this page is sliding */
    private boolean isScrolling = false;

    /**
     * Private copy of the gesture's first event, with its action forced to ACTION_DOWN; it is
     * owned here and recycled when the gesture ends.
     */
    private MotionEvent touchStartEvent;


    /**
     * @see org.appcelerator.titanium.view.TiUIView#registerForTouch()
     */
    @Override
    public void registerForTouch() {
        // Overrides the base registration so the native view gets only this class's paging
        // listener; the constructor sets the same listener.
        View view = getNativeView();
        if(null != view){
            view.setOnTouchListener(onTouchListener);
        }
    }

    /**
     * @see org.appcelerator.titanium.view.TiUIView#processProperties(org.appcelerator.kroll.KrollDict)
     */
    @Override
    public void processProperties(KrollDict d) {
        super.processProperties(d);
        if(d.containsKey(PROPERTY_PAGE_WIDTH)){
            // Converted as width-type dimensions and turned into pixels only when add runs.
            pageWidth = TiConvert.toTiDimension(d.get(PROPERTY_PAGE_WIDTH),TiDimension.TYPE_WIDTH);
        }
        if(d.containsKey(TiC.PROPERTY_WIDTH)){
            width = TiConvert.toTiDimension(d.get(TiC.PROPERTY_WIDTH),TiDimension.TYPE_WIDTH);
        }

        if(d.containsKey(ZOOM_ANIMATION_AT_END)){
            isAllowZoomAnimation = TiConvert.toBoolean(d.get(ZOOM_ANIMATION_AT_END));
        }
    }




    /**
     * @see org.appcelerator.titanium.view.TiUIView#propertyChanged(java.lang.String, java.lang.Object, java.lang.Object, org.appcelerator.kroll.KrollProxy)
     */
    @Override
    public void propertyChanged(String key, Object oldValue, Object newValue,
                                KrollProxy proxy) {
        super.propertyChanged(key, oldValue, newValue, proxy);

        if(Log.isDebugModeEnabled()){
            Log.d(TAG, "Property: " + key + " old: " + oldValue + " new: " + newValue, Log.DEBUG_MODE);
        }

        // Keys are matched case-insensitively here, unlike processProperties, which looks them up
        // exactly.
        if(PROPERTY_PAGE_WIDTH.equalsIgnoreCase(key)){
            pageWidth = TiConvert.toTiDimension(newValue,TiDimension.TYPE_WIDTH);
        }

        if(TiC.PROPERTY_WIDTH.equalsIgnoreCase(key)){
            width = TiConvert.toTiDimension(newValue,TiDimension.TYPE_WIDTH);
        }

        if(ZOOM_ANIMATION_AT_END.equalsIgnoreCase(key)){
            isAllowZoomAnimation = TiConvert.toBoolean(newValue);
        }
    }




    /**
     * @see org.appcelerator.titanium.view.TiUIView#add(org.appcelerator.titanium.view.TiUIView)
     */
    @Override
    public void add(TiUIView child) {
        // Without width or pageWidth the pages get no padding.
        if(child == null) throw new NullPointerException(TiUIView.class.getSimpleName()+" can not be null.");

        // The child's native view goes into the inner layout, not the scroll view, because a
        // HorizontalScrollView can hold only one direct child.
        layout.addView(child.getNativeView());
        int viewWidth = null == width ? 0 : width.getAsPixels(getNativeView());
        int childWidth = null == pageWidth ? viewWidth : pageWidth.getAsPixels(layout);
        // The padding is half the leftover width, so the first and last pages can sit centred.
        // Example: width 360 px and pageWidth 300 px give 30 px on each side; a page wider than
        // the view gets no padding.
        int paddingLeft = (viewWidth < childWidth) ? 0 : (viewWidth - childWidth) / 2;
        int paddingRight = paddingLeft;
        int childCount = layout.getChildCount();
        boolean isFirstItem = childCount == 1;
        // Only the first child sets the left padding. Later children keep that left padding and
        // only refresh the right padding from the current dimensions.
        if(isFirstItem){
            layout.setPadding(paddingLeft, layout.getPaddingTop(), paddingRight, layout.getPaddingBottom());
        }else{
            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), paddingRight, layout.getPaddingBottom());
        }
    }




    public SlideAnimationView(TiViewProxy proxy) {
        super(proxy);
        Log.d(TAG, "Create a slide animation view." ,Log.DEBUG_MODE);
        HorizontalScrollView nativeView = new HorizontalScrollView(proxy.getActivity());
        nativeView.setHorizontalScrollBarEnabled(false);
        nativeView.setVerticalScrollBarEnabled(false);
        // LinearLayout defaults to horizontal orientation. Wrap_content lets it grow wider than
        // the screen as each page is added, which gives the scroll view something to scroll.
        this.layout = new LinearLayout(proxy.getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        this.layout.setLayoutParams(layoutParams);
        nativeView.addView(layout);

        nativeView.setOnTouchListener(onTouchListener);

        setNativeView(nativeView);
    }



    /**
     * Create a new slide listener to listen to do slide.
     */
    private View.OnTouchListener newOnTouchListener(){
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onHorizontalScrollViewTouch(v, event);
            }
        };
    }


    /**
     * Handle touch event on {@link HorizontalScrollView}
     * @param view the specify view on which the touch action happened.
     * @param event the motion event of user's touch.
     * @return true for this touch action is consumed at this view,
     *         or it will spread to the sub views.
     */
    private boolean onHorizontalScrollViewTouch(View view, MotionEvent event) {
        boolean isEventConsumed = false;

        // Runs before the filter below, so MOVE events, which are otherwise ignored, can still
        // trigger the started event.
        checkMotionEvent(event);

        // Returning false leaves every ignored event, including each MOVE after the start, to the
        // scroll view, which is what makes the content follow the finger.
        if(layout.getChildCount() == 0 || !doWeCare(event)){
            return isEventConsumed;
        }

        if(isGestureStarted(event)){
            // obtain makes a copy because the framework may reuse the event passed in after this
            // call returns.
            touchStartEvent = MotionEvent.obtain(event);
            // Forcing ACTION_DOWN matters because Motion.calc only measures a swipe when the start
            // event is a DOWN. Without it, a gesture first seen as a MOVE would always count as
            // standing still.
            touchStartEvent.setAction(MotionEvent.ACTION_DOWN);
        }else{
            scrollToCenter(calcMotionMode(event));

            if(null != touchStartEvent){
                touchStartEvent.recycle();
                touchStartEvent = null;
            }

            fireEvent(EVENT_SLIDE_ANIMATION_END,KrollDict.EMPTY);
            isScrolling = false;

            // Consuming the UP or CANCEL keeps the scroll view from finishing the gesture itself,
            // for example by flinging, so the snap to a page centre decides the final position.
            isEventConsumed = true;
        }

        return isEventConsumed;
    }



    /**
     * Check if {@link MotionEvent} is belong to some one gesture.
     */
    private void checkMotionEvent(MotionEvent event) {
        if ((!isScrolling) && hasIntendToScroll(event)) {
            isScrolling = true;
            fireEvent(EVENT_SLIDE_ANIMATION_STARTED,KrollDict.EMPTY);
        }
    }



    /**
     * Used to check if user has intend to do slide.
     */
    private boolean hasIntendToScroll(MotionEvent event) {
        if(null == touchStartEvent || null == event) return false;

        float startX = touchStartEvent.getX();
        // Uses the last pointer's x; any non-zero travel counts as intent to scroll, well below
        // the page-change threshold.
        float endX = event.getX(event.getPointerCount() - 1);
        return Math.abs(endX - startX) > 1e-06;
    }



    /**
     * Used to get the motion mode of user's touch.
     * @param endEvent
     */
    private Motion calcMotionMode(MotionEvent endEvent){
        if(null == touchStartEvent){
            // A gesture end with no recorded start, such as an UP for a gesture this listener
            // never saw begin, changes no page.
            return Motion.STAND_STILL;
        }else{
            return Motion.calc(touchStartEvent,endEvent,calcMotionMeasureInPixes());
        }
    }




    /**
     * check if we care about this motion event
     */
    private boolean doWeCare(MotionEvent event) {
        return isGestureStarted(event) || isGestureEnd(event);
    }



    /**
     * Judge the motion event is for the first gesture ?
     * The MotionEvent.ACTION_MOVE event is fired simply when the first event not fired.
     */
    private boolean isGestureStarted(MotionEvent event) {
        // A MOVE with no recorded start counts as a start, so a gesture whose DOWN never reached
        // this listener still gets a starting point.
        return null !=  event
                && (event.getAction() == MotionEvent.ACTION_DOWN
                	|| (event.getAction() == MotionEvent.ACTION_MOVE && touchStartEvent == null));
    }

    /**
     * Judge the motion event is for the last gesture ?
     */
    private boolean isGestureEnd(MotionEvent event) {
        return null !=  event
                && (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL);
    }

    /**
     * @param mode used to decide target position to scroll
     */
    private void scrollToCenter(Motion mode) {
        int nextPage = calcNextPage(mode);

        // The caller has already checked that the layout is not empty, so calcNextPage returns a
        // valid index here.
        View view = layout.getChildAt(nextPage);
        HorizontalScrollView scrollView = (HorizontalScrollView) getNativeView();

        // Example: a page at left 330 px that is 300 px wide has its centre at 480. With scrollX 0
        // and a 360 px wide scroll view, the screen centre is 180, so the view scrolls by 300 px.
        int viewCenter = view.getLeft() + view.getWidth()/2;
        int screenCenter = scrollView.getScrollX()+scrollView.getWidth()/2;
        int distance = viewCenter - screenCenter;


        scrollView.smoothScrollBy(distance, 0);

        // Zoom and the item-changed event happen only on a real page change. A swipe past the
        // first or last page is clamped back to the same page and just re-centres it.
        if(nextPage != currentPage){
            scalePage(nextPage,currentPage);
            fireItemChangedEvent(nextPage);

        }
        currentPage = nextPage;
    }






    private void scalePage(int nextPage,int currentPage){
        if(isAllowZoomAnimation){
            // Each animation starts from scale 1.0, and setFillAfter keeps the end scale, so the
            // page left behind goes back to 1.0.
            doScalePage(nextPage,1.12f,1.12f);
            doScalePage(currentPage,1f,1f);
        }else{
            doScalePage(nextPage,1f,1f);
            doScalePage(currentPage,1f,1f);
        }
    }



    private void doScalePage(int page,float scaleX,float scaleY){
        if(page < 0 || page >= layout.getChildCount()) return;
        View view = layout.getChildAt(page);
        // The pivot is the page's centre in pixels, so the page grows evenly about its middle;
        // out-of-range indexes were already skipped above.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F,scaleX,1.0F,scaleY,view.getWidth()/2,view.getHeight()/2);
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(100L);
        view.startAnimation(scaleAnimation);
    }




    private int calcNextPage(Motion mode){
        int childCount = layout.getChildCount();
        int nextPage = currentPage;
        // STAND_STILL has no case and keeps the current page. Example: with 3 pages and
        // currentPage 2, RIGHT_TO_LEFT gives 3, which is clamped to 2; LELF_TO_RIGHT from page 0
        // gives -1, which is clamped to 0.
        switch (mode){
            case LELF_TO_RIGHT:nextPage = currentPage - 1;break;
            case RIGHT_TO_LEFT:nextPage = currentPage + 1;break;
        }
        if(nextPage < 0){
            nextPage = 0;
        }else if(nextPage >= childCount){
            nextPage = childCount - 1;
        }
        return nextPage;
    }



    /**
     * @param position the current item(child) position
     */
    private void fireItemChangedEvent(int position){
        KrollDict properties = new KrollDict();
        properties.put(PAGE_INDEX,position);
        fireEvent(ITEM_CHANGED,properties);
    }




    /**
     * @return return the default description of phone window
     */
    private DisplayMetrics getDisplayMetrics(){
        Activity activity = getProxy().getActivity();
        if(null == activity){
            return null;
        }else{
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics;
        }
    }


    /**
     * Get the minimum slide distance in pixels, converted from dips.
     */
    private float calcMotionMeasureInPixes(){
        DisplayMetrics displayMetrics = getDisplayMetrics();
        // Without an activity there are no display metrics, so the fixed pixel fallback applies.
        if(null == displayMetrics) return DEFAULT_MOTION_MEASURE_PIXES;

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MOTION_MEASURE_DPS, displayMetrics);
    }


    private enum Motion{
        LELF_TO_RIGHT,
        RIGHT_TO_LEFT,
        STAND_STILL;

        /**
         * Only an UP that ends a gesture started with a DOWN is measured. CANCEL or any other
         * pairing gives STAND_STILL, so a cancelled gesture snaps back to the current page.
         */
        public static Motion calc(MotionEvent startEvent,MotionEvent endEvent, float minMeasure){
            if(null == startEvent || null == endEvent) throw new IllegalArgumentException();
            Motion motion = STAND_STILL;

            boolean isGestureEnd = endEvent.getAction() == MotionEvent.ACTION_UP;
            boolean isGestureStartIsDown = startEvent.getAction() == MotionEvent.ACTION_DOWN;
            if(isGestureEnd && isGestureStartIsDown){
                float distance = endEvent.getX() - startEvent.getX();
                boolean isStandStill = Math.abs(distance) < minMeasure;
                // Positive travel means the finger moved right, which goes to the previous page.
                // Example: with a 2-pixel threshold, start x 100 and end x 40 give -60, which is
                // RIGHT_TO_LEFT, so the view moves to the next page.
                motion = isStandStill ? STAND_STILL : (distance > 0 ? LELF_TO_RIGHT : RIGHT_TO_LEFT);
            }
            return motion;
        }
    }

}
